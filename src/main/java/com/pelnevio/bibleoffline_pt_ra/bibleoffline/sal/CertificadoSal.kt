/*
 * Shows a course certificate screen that takes its theme from the "Options" preferences, fills in
 * the current date, loads the certificate artwork with Picasso and asks in a dialog for the two
 * names printed on it. When started with the "tipo" extra set to true, it first reads the current
 * user's "referred_by" key from Firebase Realtime Database, then that user's questionario/nome,
 * and hands the name on as the second name. Otherwise it displays the certificate at once with the
 * "nomeAluno" extra. The share menu item renders the shareImage layout to a PNG and sends it
 * through a FileProvider URI.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal

import android.app.backup.BackupManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.pelnevio.bibleoffline_pt_kja.R
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.squareup.picasso.Picasso
import android.widget.ProgressBar
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Activity whose certificate texts stay hidden until displayCertificate runs, either directly from
 * onCreate or after the two database reads.
 */
class CertificadoSal : AppCompatActivity() {
    // Views of the layout (looked up each time, as kotlinx synthetic properties did).
    private val progressBar8: ProgressBar get() = findViewById(R.id.progressBar8)
    /**
     * Taken from the "userkey" extra, defaulting to empty; the dialog's switch uses it as the
     * child key under listaalunos.
     */
    private lateinit var studentId: String
    private lateinit var teacherText: TextView
    private lateinit var nameText: TextView
    private lateinit var subtitleText: TextView
    private lateinit var titleText: TextView
    private lateinit var dateText: TextView
    private lateinit var certificateImage: ImageView
    /**
     * Both this and referredBy are assigned only inside the database callbacks in fetchReferredBy.
     */
    private lateinit var teacherName: String
    private lateinit var referredBy: String

    /**
     * Theme mode from the "modo" preference; 0 keeps the default theme, and onCreateOptionsMenu
     * also checks it to tint the menu icons.
     */
    private var mode: Int = 0
    private lateinit var prefs: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        val backupManager = BackupManager(this)
        prefs = this.getSharedPreferences("Options", Context.MODE_PRIVATE)

        val editor = prefs.edit()
        mode = prefs.getInt("modo", 0)

        // setTheme has to run before setContentView, or the views already inflated keep the
        // default theme.
        if (mode >= 1)
            setTheme(ThemeHelper.themeFor(mode, true))
        setContentView(R.layout.activity_certificado)

        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
        }

        certificateImage = this.findViewById(R.id.imageCertificado) as ImageView
        dateText = this.findViewById(R.id.data) as TextView
        nameText = this.findViewById(R.id.nome) as TextView
        teacherText = this.findViewById(R.id.professor) as TextView
        subtitleText = this.findViewById(R.id.textosub) as TextView
        titleText = this.findViewById(R.id.textotit) as TextView


        subtitleText.text = getString(R.string.certificate_aulas)
        try {
            val locale: String = Locale.getDefault().language
            if (locale.startsWith("pt")) {
            } else {
            }
        } catch (e: Exception) {
        }

        val intent = intent
        // Without extras no lookup starts, no dialog opens and the image and date are never
        // filled.
        if (intent.extras != null) {
            val tipo = intent.extras!!.getBoolean("tipo", false)
            val nomeAluno = intent.extras!!.getString("nomeAluno", "")
            studentId = intent?.extras?.getString("userkey", "") ?: ""

            // A true tipo needs an asynchronous lookup of the referring user's name, while false
            // can show the certificate at once.
            if (tipo) {
                fetchReferredBy(tipo, nomeAluno)
            } else {
                displayCertificate(tipo, nomeAluno)
            }
        }
    }

    /**
     * Makes the five text views visible, opens the name dialog, then sets the date and starts the
     * image load, which finishes asynchronously.
     */
    private fun displayCertificate(tipo: Boolean, nomeAluno: String) {
        dateText.visibility = View.VISIBLE
        nameText.visibility = View.VISIBLE
        subtitleText.visibility = View.VISIBLE
        titleText.visibility = View.VISIBLE
        teacherText.visibility = View.VISIBLE
        showNameDialog(tipo, nomeAluno)
        val locale: Locale = this.resources.configuration.locale
        // "d" prints the day without a leading zero, so day 5 shows as "5", and "MMMM" gives the
        // full month name in the configuration locale.
        val format = SimpleDateFormat("d MMMM yyyy", locale)
        val date = format.format(Calendar.getInstance().time)
        // The certificate_date string is used as a format pattern, with the formatted date as its
        // single argument.
        dateText.text = String.format(getString(R.string.certificate_date), date)
        val URLfiles = ThemeHelper.baseUrl()
        Picasso.get().load(URLfiles + "/gep/certificado/certificado.png")
            .into(certificateImage)


    }

    /**
     * Chains two reads: the second path depends on the value the first one returns.
     */
    private fun fetchReferredBy(tipo: Boolean, nomeAluno: String) {

        // The progress bar stays visible until the inner read delivers the name.
        progressBar8.visibility = View.VISIBLE
        val database: FirebaseDatabase = FirebaseDatabase.getInstance("https://gep-database.example/")
        val reference = database.getReference("")

        // Looks up who referred the current user, then that user's name
        val user = FirebaseAuth.getInstance().currentUser

        // addValueEventListener stays attached, so any later change to referred_by runs this
        // callback, and the inner read, again.
        reference.child("gep").child("users").child(user?.uid.toString()).child("referred_by").addValueEventListener(object : ValueEventListener {
            override fun onCancelled(databaseError: DatabaseError) {
            }

            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // A missing value becomes an empty string and is used as the child key of the
                // second read.
                referredBy = dataSnapshot.getValue(String::class.java) ?: ""
                reference.child("gep").child("users").child(referredBy).child("questionario").child("nome").addValueEventListener(object : ValueEventListener {
                    override fun onCancelled(databaseError: DatabaseError) {
                    }

                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        teacherName = dataSnapshot.getValue(String::class.java) ?: ""
                        // The fetched name is passed in the nomeAluno slot, so with tipo true
                        // showNameDialog places it in the second input (the teacher line). The
                        // signed-in user's display name goes into the first input.
                        displayCertificate(tipo, teacherName)
                        progressBar8.visibility = View.GONE
                    }
                })
            }

        })
    }

    /**
     * Builds the dialog whose two inputs become the name and teacher texts, and whose switch is
     * shown only when tipo is false.
     */
    private fun showNameDialog(tipo: Boolean, nomeAluno: String?) {
        val alert = AlertDialog.Builder(this)
        // The content root's first child is used only as the parent for layout parameters, since
        // attachToRoot is false.
        val v = (findViewById<View>(android.R.id.content) as ViewGroup).getChildAt(0) as ViewGroup
        val inflater = LayoutInflater.from(this)
        val v2 = inflater.inflate(R.layout.name_input, v, false)
        val inputName = v2.findViewById<View>(R.id.input) as EditText

        val inputName2 = v2.findViewById<View>(R.id.input2) as EditText
        val titulotip = v2.findViewById<View>(R.id.nomebatizmo) as TextView
        val switch = v2.findViewById<View>(R.id.switchbatizmo) as Switch

        // Each toggle writes its state at once to
        // gep/users/<uid>/listaalunos/<studentId>/batizado, independent of OK or Cancel.
        switch.setOnCheckedChangeListener(object: CompoundButton.OnCheckedChangeListener{
            override fun onCheckedChanged(p0: CompoundButton?, p1: Boolean) {
                val database: FirebaseDatabase = FirebaseDatabase.getInstance("https://gep-database.example/")
                val aRef = database.getReference("")
                val user = FirebaseAuth.getInstance().currentUser
                aRef.child("gep").child("users").child(user?.uid.toString()).child("listaalunos").child(
                    studentId
                ).child("batizado").setValue(p1)

            }

        })

        val user = FirebaseAuth.getInstance().currentUser


        // For tipo true, the user's own name goes on the first line; for false, the student's name
        // goes first and the user's name second.
        if (tipo) {
            inputName.setText(user?.displayName)
            inputName2.setText(nomeAluno)
            titulotip.visibility = View.GONE
            switch.visibility = View.GONE
        } else {
            inputName.setText(nomeAluno)
            inputName2.setText(user?.displayName)
            titulotip.visibility = View.VISIBLE
            switch.visibility = View.VISIBLE
        }

        alert.setView(v2)

        // Names are copied into the certificate only on OK; Cancel leaves the text views as they
        // are.
        alert.setPositiveButton(android.R.string.ok) { dialog, _ ->
            kotlin.run {
                dialog.dismiss()
                nameText.text = inputName.text.toString()
                teacherText.text = inputName2.text.toString()
            }
        }
        alert.setNegativeButton(android.R.string.cancel, CancelClickListener)
        alert.show()
    }

    /**
     * Stateless singleton, so one instance serves every dialog.
     */
    private object CancelClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.cancel()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.menu_share, menu)
        // In dark modes each icon is tinted white; mutate() keeps the tint from affecting other
        // users of the same drawable resource.
        if (ThemeHelper.isDarkMode(mode)) {
            val m: Int = menu.size()
            for (i in 0 until m) {
                val item: MenuItem = menu.getItem(i)

                val drawable: Drawable? = item.getIcon()
                if (drawable != null) {
                    drawable.mutate()
                    drawable.setColorFilter(ContextCompat.getColor(this,
                        R.color.white),
                        PorterDuff.Mode.SRC_ATOP)
                }
            }
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Returns true for the handled share and home items, and defers anything else to the
        // superclass.
        return when (item.itemId) {
            R.id.menu_item_share -> {
                shareCertificate(); true
            }
            android.R.id.home -> {
                onBackPressed(); true
            }
            else -> {

                super.onOptionsItemSelected(item)
            }
        }
    }

    /**
     * Captures the certificate view as a bitmap, writes it to external cache and opens a share
     * chooser.
     */
    protected fun shareCertificate() {

        try {
            val v: View = findViewById(R.id.shareImage)
            v.isDrawingCacheEnabled = true
            val container = findViewById<View>(R.id.shareImage) as ConstraintLayout
            // Forces a layout 100 px wider than the container's first child and as tall as it,
            // before the drawing cache is built.
            v.layout(0, 0, container.getChildAt(0).width + 100, container.getChildAt(0).height)
            v.buildDrawingCache(true)
            // The bitmap is copied because the drawing cache is released when caching is turned
            // off on the next line.
            val b = Bitmap.createBitmap(v.drawingCache)
            v.isDrawingCacheEnabled = false

            // The file name is fixed, so each share overwrites the previous image.
            val fileImage = File(applicationContext.externalCacheDir, "toshare.png")
            // The authority is the package name plus ".provider", which must match a FileProvider
            // declared for this package.
            val uri = FileProvider.getUriForFile(applicationContext,
                applicationContext.packageName + ".provider", fileImage)
            FileOutputStream(fileImage).use { os ->
                b.compress(Bitmap.CompressFormat.PNG, 100, os)
                os.flush()
            }
            val share = Intent(Intent.ACTION_SEND)
            share.type = "image/*"
            share.putExtra(Intent.EXTRA_STREAM, uri)
            // Lets the receiving app read the content URI without holding storage permission.
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startActivity(Intent.createChooser(share, getString(R.string.share)))


        } catch (e: Exception) {
            // Any failure in capture, writing or sharing is only printed, and no chooser appears.
            e.printStackTrace()
        }
    }
}
