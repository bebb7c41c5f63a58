/*
 * Shows one student's lessons as cards loaded once from Firebase Realtime Database, and lets the
 * signed-in user remove that student. onCreate applies the stored theme, reads the student key and
 * name from the launching intent, sets up the grid and progress bar, then calls loadLessons.
 * loadLessons records the current Firebase user in `user`, reads gep/tarefas/<userKey> once, turns
 * each child into an AulaItem in `items`, adds a certificate card after "aula14", then attaches
 * LessonCardAdapter and hides the progress bar. The removal menu action uses the `user` that
 * loadLessons stored, and a card click opens the answers screen or the certificate screen
 * depending on its position.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal

import android.app.backup.BackupManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.PorterDuff
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.pelnevio.bibleoffline_pt_kja.R
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

import app.model.AulaItem
import app.model.GepModel

@Suppress("NAME_SHADOWING")
class SalListaAlunosAulasActivity : AppCompatActivity() {

    private var preferences: SharedPreferences? = null

    /**
     * Theme mode from the "modo" preference. At 0 the default theme is kept; at 1 or more it goes
     * to ThemeHelper.themeFor in onCreate, and it goes to ThemeHelper.isDarkMode when the menu is
     * built.
     */
    private var modo: Int = 0

    /**
     * Set only in loadLessons from FirebaseAuth. If it stays null, no lessons load and the removal
     * writes are skipped.
     */
    var user: FirebaseUser? = null
    /**
     * Filled by onDataChange and handed to the adapter. Each load appends to it and does not clear
     * it.
     */
    val items = ArrayList<AulaItem>()
    /**
     * Student key from the "userkey" extra. It is the path segment for both the lesson read and
     * the removal writes.
     */
    var userKey = ""
    var studentName = ""


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val mBackupManager = BackupManager(this)
        val settings = getSharedPreferences("Options", Context.MODE_PRIVATE)
        preferences = settings
        val editorPreferences = settings.edit()
        settings.getBoolean("compra_noads", false)
        modo = settings.getInt("modo", 0)

        settings.getString("versaob", getString(R.string.versaob))

        // The theme must be set before setContentView so the inflated views pick it up.
        if (modo >= 1)
            setTheme(ThemeHelper.themeFor(modo, true))

        setContentView(R.layout.activity_profetizando_main)
        val intent = intent
        intent.also { intent ->
            val extras = intent.extras
            // Without extras, userKey and studentName keep their initial values.
            if (extras != null) {

                val x = extras.getString("userkey", "")
                userKey = x
                val y = extras.getString("nomealuno", "")
                studentName = y
            }
        }

        val mRecyclerView = findViewById<RecyclerView>(R.id.recyclerView)

        mRecyclerView.setHasFixedSize(true)
        // One column in portrait, replaced below by two columns in landscape.
        var mLayoutManager: LinearLayoutManager = GridLayoutManager(this, 1)
        val res = this.resources
        val config = res.configuration

        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mLayoutManager = GridLayoutManager(this, 2)
        }
        // The value 1 is LinearLayoutManager.VERTICAL, so cards scroll vertically.
        mLayoutManager.setOrientation(1)
        mRecyclerView.layoutManager = mLayoutManager
        val prog = findViewById<ProgressBar>(R.id.progressBar)
        // Stays visible until the single read either delivers data or is cancelled.
        prog.visibility = View.VISIBLE
        loadLessons()

    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {

        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.history, menu)
        // The local Boolean shadows the field. In dark mode every menu icon is tinted white.
        val modo = ThemeHelper.isDarkMode(modo)
        if (modo) {
            val size = menu.size()
            for (i in 0..size - 1) {
                val mitem = menu.getItem(i)
                val m = mitem.icon
                if (m != null) {
                    // mutate() gives this icon its own drawable state, so the tint does not spread
                    // to other users of the same drawable.
                    m.mutate()
                    m.setColorFilter(
                        ContextCompat.getColor(
                            this!!,
                            R.color.white
                        ), PorterDuff.Mode.SRC_ATOP
                    )
                }
            }
        }
        return true
    }


    public override fun onDestroy() {
        super.onDestroy()
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {

            // Asks for confirmation before removing the student, with studentName inserted into
            // the message's format string.
            R.id.erasehistory -> {
                val dlgAlert = AlertDialog.Builder(this@SalListaAlunosAulasActivity)
                dlgAlert.setTitle(getString(R.string.sal_remover_alun_title))
                var m = getString(R.string.sal_remover_alun_message)
                m = String.format(m, studentName)
                dlgAlert.setMessage(m)
                dlgAlert.setPositiveButton(
                    getString(R.string.sal_remover)
                ) { _, _ ->
                    val root = FirebaseDatabase.getInstance("https://gep-database.example/")
                        .getReference("")
                    // user comes from loadLessons. When it is null no write happens, but the
                    // screen still closes.
                    val me = user
                    val uid = me?.getUid()

                    if (uid != null) {
                        // Marks the student as cancelled in the current user's listaalunos, then
                        // deletes the student's own referred_by entry. Neither write is awaited,
                        // so onBackPressed runs right away.
                        root.child("gep")
                            .child("users").child(uid).child("listaalunos")
                            .child(userKey).child("cancelado").setValue(true)

                        root.child("gep")
                            .child("users")
                            .child(userKey).child("referred_by")
                            .removeValue()
                    }

                    onBackPressed()
                }
                dlgAlert.setNegativeButton(
                    getString(android.R.string.cancel),
                    DismissClickListener
                )

                dlgAlert.show()
            }


            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    public override fun onPause() {
        super.onPause()

    }


    override fun onResume() {
        super.onResume()
    }

    /**
     * The cancel button does nothing extra, because AlertDialog dismisses itself after a button
     * click.
     */
    private object DismissClickListener :
        DialogInterface.OnClickListener {

        override fun onClick(di: DialogInterface, i: Int) {

        }
    }

    /**
     * Needs userKey already set, since it builds the query path from it. It reads the tasks once
     * and builds the card list.
     */
    fun loadLessons() {


        val root = FirebaseDatabase.getInstance("https://gep-database.example/")
            .getReference("")
        val auth = FirebaseAuth.getInstance()
        user = auth.currentUser

        // Prefix for the card image URLs, which take the form basefire + "/gep/aulas/<n>.jpg".
        val basefire = ThemeHelper.baseUrl()

        if (user != null) {
            // Titles are matched to children by position, so there must be at least as many titles
            // as children.
            val strTitulos: Array<String> = resources.getStringArray(R.array.sal_titulos)

            // A single-value read, so later changes in the database do not refresh the list.
            root.child("gep")
                .child("tarefas").child(userKey)
                .addListenerForSingleValueEvent(object : ValueEventListener {

                    // If the read is cancelled, only the progress bar is hidden and the list stays
                    // without an adapter.
                    override fun onCancelled(error: DatabaseError) {
                        val prog = findViewById<ProgressBar>(R.id.progressBar)
                        prog.visibility = View.GONE

                    }

                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        Log.v("Entrei", "3")
                        // y is read for the title before the increment and for the image after it.
                        // For example, the first child gets strTitulos[0] and 1.jpg, and the
                        // second gets strTitulos[1] and 2.jpg. Children arrive in key order.
                        var y = 0
                        for (postSnapshot in dataSnapshot.children) {
                            // Every child must map to a GepModel with a non-null ativo, because
                            // the !! below throws otherwise.
                            val message = postSnapshot.getValue(GepModel::class.java)
                            val myItemDto = AulaItem(

                                postSnapshot.key,
                                userKey,
                                strTitulos[y],
                                postSnapshot.key,
                                basefire + "/gep/aulas/" + ++y + ".jpg",
                                (message?.ativo!!)
                            )
                            items.add(myItemDto)
                            // Right after "aula14", an extra "aula15" certificate card is added.
                            // Its flag is the certificado value, or false when that is absent.
                            if (postSnapshot.key?.contentEquals("aula14")!!) {
                                val certificado = message.certificado
                                if (certificado != null) {

                                    val myItemDto = AulaItem(
                                        "aula15",
                                        userKey,
                                        getString(R.string.sal_certificado),
                                        "aula15",
                                        basefire + "/gep/aulas/15.jpg",
                                        certificado
                                    )
                                    items.add(myItemDto)

                                } else {
                                    val myItemDto = AulaItem(
                                        "aula15",
                                        userKey,
                                        getString(R.string.sal_certificado),
                                        "aula15",
                                        basefire + "/gep/aulas/15.jpg",
                                        false
                                    )
                                    items.add(myItemDto)

                                }
                            }

                        }

                        // Positions 0 to 13 open SalRepostasAlunosActivity with the item's videoID
                        // as "aulakey". Any later position opens CertificadoSal. If the fourteen
                        // lessons fill positions 0 to 13, the certificate card lands at position
                        // 14.
                        val mAdapter = LessonCardAdapter(items, this@SalListaAlunosAulasActivity
                        ) { itemDto: AulaItem, position: Int ->
                            Log.e(
                                "MyActivity", "Clicked on item  " + itemDto.videoID +
                                        " at position $position"
                            )
                            if (position < 14) {
                                val intent =
                                    Intent(
                                        this@SalListaAlunosAulasActivity,
                                        SalRepostasAlunosActivity::class.java
                                    )
                                intent.putExtra("userkey", itemDto.commentLabel)
                                intent.putExtra("aulakey", itemDto.videoID)
                                startActivity(intent)
                            } else {
                                val intent =
                                    Intent(
                                        this@SalListaAlunosAulasActivity,
                                        CertificadoSal::class.java
                                    )


                                intent.putExtra("tipo", false)
                                // The certificate screen gets the student name taken from the
                                // launching intent, not from Firebase.
                                intent.putExtra("nomeAluno", studentName)
                                intent.putExtra("userkey", itemDto.commentLabel)
                                startActivity(intent)
                            }

                        }
                        // The adapter is attached only after the data arrives, so the list stays
                        // empty until then.
                        val mRecyclerView = findViewById<RecyclerView>(R.id.recyclerView)
                        mRecyclerView.adapter = mAdapter
                        val prog = findViewById<ProgressBar>(R.id.progressBar)
                        prog.visibility = View.GONE

                    }
                })
        }
    }


}
