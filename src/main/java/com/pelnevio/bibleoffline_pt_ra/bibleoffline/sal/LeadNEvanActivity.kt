/*
 * Shows a lead screen whose message, toggle and button depend on the "tipo" extra of the starting
 * intent. With the default "naoevan" type, or another type while the toggle is off, tapping the
 * button opens an external page in a browser. With another type and the toggle on, it marks the
 * signed-in user as professor in two Realtime Database locations and logs an analytics event. It
 * then saves professor flags in the "Options" preferences, signals a backup and opens
 * SalMainActivity. The theme must be applied from the saved mode before the layout is set.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal

import android.app.backup.BackupManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.Spanned
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.pelnevio.bibleoffline_pt_kja.R
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.FirebaseDatabase
import android.widget.CompoundButton
import android.widget.TextView

class LeadNEvanActivity : AppCompatActivity() {
    // Views of the layout (looked up each time, as kotlinx synthetic properties did).
    private val sal_lead_orel: TextView get() = findViewById(R.id.sal_lead_orel)
    private val mensagem: TextView get() = findViewById(R.id.mensagem)
    private val labelSal: TextView get() = findViewById(R.id.labelSal)
    private val toggleButton: CompoundButton get() = findViewById(R.id.toggleButton)

    private var prefs: SharedPreferences? = null
    private var prefsEditor: SharedPreferences.Editor? = null
    private var backupManager: BackupManager? = null
    /**
     * Theme mode read from the "modo" preference; 0 keeps the manifest theme, any value of 1 or
     * more selects a theme through ThemeHelper.
     */
    private var mode = 0
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    /**
     * Stays "naoevan" when the intent has no extras, so the button then opens the first external
     * page.
     */
    var tipo = "naoevan"
        private set

    /**
     * Uses the flag-taking Html.fromHtml on API 24 and up and the deprecated one-argument form
     * below that.
     */
    fun htmlToSpanned(html: String): Spanned {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
        } else
            @Suppress("DEPRECATION")
            Html.fromHtml(html)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        backupManager = BackupManager(this)
        prefs = getSharedPreferences("Options", Context.MODE_PRIVATE)
        prefsEditor = prefs?.edit()
        val compraNoAds = prefs?.getBoolean("compra_noads", false)
        // A missing key yields 0, so a fresh install keeps the default theme.
        mode = prefs?.getInt("modo", 0)!!
        val myTranslation = prefs?.getString("versaob", getString(R.string.versaob))

        // setTheme has to run before setContentView, or the views inflate with the old theme.
        if (mode >= 1) {
            setTheme(ThemeHelper.themeFor(mode, true))
        }

        setContentView(R.layout.activity_lead_nevan)

        // Obtain the FirebaseAnalytics instance.
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)

        val intent = intent
        val bundle = intent.extras
        // Starts with the default label; the toggle listener swaps it later.
        sal_lead_orel.text = getString(R.string.sal_lead_botao)
        // Without extras the message text and the visibility of the label and toggle are left as
        // the layout defines them.
        if (bundle != null) {
            tipo = bundle.getString("tipo", "naoevan")
            if (tipo.contentEquals("naoevan")) {
                mensagem.text = htmlToSpanned(getString(R.string.sal_lead_text_orel))
                labelSal.visibility = View.GONE
                toggleButton.visibility = View.GONE
            } else {
                mensagem.text = htmlToSpanned(getString(R.string.sal_lead_text_evangelicos))
                labelSal.visibility = View.VISIBLE
                toggleButton.visibility = View.VISIBLE
            }
        }
        // Only the button label changes here; the click handler reads the checked state itself.
        toggleButton.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                sal_lead_orel.text = getString(R.string.sal_lead_botao_pro)
            } else {
                sal_lead_orel.text = getString(R.string.sal_lead_botao)
            }
        }

        sal_lead_orel.setOnClickListener {
            if (tipo.contentEquals("naoevan")) {
                val browserIntent = Intent(Intent.ACTION_VIEW)
                browserIntent.data = Uri.parse("https://messenger.example/page-a")
                startActivity(browserIntent)
            } else {
                // Read at click time, so the toggle position when tapping decides the branch.
                val makeMeQualify = toggleButton.isChecked
                if (makeMeQualify) {
                    // Register the current user as a qualified professor and open the professor area

                    val database = FirebaseDatabase.getInstance("https://gep-database.example/")

                    val referenceGep = database.getReference("")
                    val auth: FirebaseAuth = FirebaseAuth.getInstance()
                    val user: FirebaseUser? = auth.currentUser
                    val referenceGepUsers =
                        referenceGep.child("gep").child("users").child(user?.uid ?: "")
                    // updateChildren merges just these keys into gep/users/<uid>, leaving other
                    // children of that node unchanged.
                    val qualificated: MutableMap<String, Any> = HashMap()
                    qualificated["professor"] = true
                    qualificated["codigo"] = "qualificado"
                    // Write a message to the database
                    if (user != null) referenceGepUsers.updateChildren(qualificated)
                    val sercLeaderBundle = Bundle()
                    sercLeaderBundle.putString("codigo", "qualificado")
                    sercLeaderBundle.putInt("religiao", 0)
                    sercLeaderBundle.putInt("temporel", 0)
                    // Logged whether or not a user is signed in, unlike the database writes.
                    firebaseAnalytics.logEvent("salentra", sercLeaderBundle)

                    // Write a message to the database
                    val database2 = FirebaseDatabase.getInstance()
                    // This second write goes to the default database instance, not the one opened
                    // above.
                    val myRef2 = database2.reference
                    val cNet6 = myRef2.child("users").child(user?.uid ?: "")
                    val joinMap: MutableMap<String, Any> = HashMap()
                    joinMap["professor"] = true
                    if (user != null) cNet6.updateChildren(joinMap)
                    // The shared editor is applied after each put, so the three values are
                    // committed separately.
                    prefsEditor!!.putInt("salqualificado", 0).apply()
                    prefsEditor!!.putBoolean("sal_professor", true).apply()
                    // Stores null as the key when no user is signed in.
                    prefsEditor!!.putString("sal_professor_key", user?.uid).apply()
                    // Tells the backup service that the preferences changed so a backup can be
                    // scheduled.
                    backupManager!!.dataChanged()
                    val professorIntent =
                        Intent(this@LeadNEvanActivity, SalMainActivity::class.java)
                    professorIntent.putExtra("tipo", "Professor")
                    startActivity(professorIntent)
                    // Finishing keeps Back from returning to this lead screen after entering the
                    // professor area.
                    finish()
                } else {
                    val browserIntent = Intent(Intent.ACTION_VIEW)
                    browserIntent.data = Uri.parse("https://messenger.example/page-b")
                    startActivity(browserIntent)
                }
            }
        }
    }
}
