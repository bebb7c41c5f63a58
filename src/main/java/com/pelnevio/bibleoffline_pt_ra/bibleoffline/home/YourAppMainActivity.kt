/*
 * Hosts the main screen of the reading app. It reads saved options, applies the theme, builds the
 * navigation graph with one of two reader screens as its start, and wires the bottom tabs to it.
 * onCreate then runs topic subscription, launch-URI parsing and dynamic link handling. These
 * record reading position and flags in the "Options" preferences through one shared editor, open
 * other screens, or offer enrolment dialogs. Accepting an enrolment either registers the user at
 * once or starts sign-in, whose result returns through onActivityResult, records the device, then
 * finishes the same registration using the referral code stored earlier by the link handler.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.home

import android.app.Activity
import android.app.backup.BackupManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.navigation.NavArgument
import androidx.navigation.NavOptions
import androidx.navigation.NavType
import androidx.navigation.Navigation
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController

import com.pelnevio.bibleoffline_pt_kja.R
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica.model.UserApostolica
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica.subscribe.SubApostolicaActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.bookmark.CardBookmark
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.busca.NewBuscaActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.devocional.DevocionaisActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.dicionario.DicionarioActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.game.GameMainActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.igrejas.ShowEventActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.inbox.InboxMainActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.lang.LangNewActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.mapa.MapaActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.nivlivebuy.NivLiveBuyActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.notes.CardNote
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.profetizando.ProfetizandoMainActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal.SalAulasActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal.SalIntroActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal.SalMainActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.talmidim.TalmidimActivityAnimation
import com.facebook.appevents.AppEventsLogger
import com.firebase.ui.auth.AuthUI
import com.firebase.ui.auth.ErrorCodes
import com.firebase.ui.auth.IdpResponse
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.google.firebase.messaging.FirebaseMessaging

import org.json.JSONObject

import java.util.ArrayList
import java.util.HashMap
import java.util.Locale

/**
 * Every field is filled in onCreate. Most methods below assume prefs, prefsEditor and
 * backupManager are already set, since they dereference them with !! or skip work through safe
 * calls when they are null.
 */
class YourAppMainActivity : AppCompatActivity() {

    private var prefs: SharedPreferences? = null
    /**
     * One editor is shared by every method here. Edits made by different methods pile up in it and
     * are written by whichever commit or apply runs next, even if that call comes from another
     * method.
     */
    private var prefsEditor: SharedPreferences.Editor? = null
    /**
     * Used only to ask the platform backup service to back up preferences after the enrolment
     * flags are committed.
     */
    private var backupManager: BackupManager? = null
    /**
     * Theme index read from "modo". A value of 0 keeps the manifest theme, and 1 or more is passed
     * to ThemeHelper.themeFor. Only exactly 1 also recolours the bottom tabs in applyNavColors,
     * and setToolbarTitle and startSignIn read it again.
     */
    private var mode = 0
    /**
     * When true, the graph starts at the split reader instead of the single reader. The Bible tab
     * reads the preference again on every press rather than using this field.
     */
    private var split = false
    /**
     * Referral code from the last invitedby or codsal dynamic link. registerAluno requires it to
     * be non-null, while registerProfessor falls back to "qualificado" without it.
     */
    private var referredBy: String? = null
    /**
     * Loaded once in onCreate. The register methods write the preference but do not change these
     * fields, so isProfessor and isAluno report the state as it was when the activity was created.
     */
    private var salProfessor = false
    private var salAluno = false
    private var bottomNav: BottomNavigationView? = null
    private var compraApostolica: Boolean? = false
    /**
     * Defaults to true, so the first launch runs the full topic subscription. subscribeToTopics
     * then stores false, and later launches skip that block.
     */
    private var newPush = true
    /**
     * Version label sent with the device record. onCreate replaces it with the "versaob"
     * preference or, if that is missing, the string resource of the same name.
     */
    private var appVersion: String = "acf"

    /**
     * Request codes for the sign-in flow. They must differ so onActivityResult and
     * routeAfterSignIn can tell which enrolment to finish after sign-in returns.
     */
    private val requestCodeAluno = 109
    private val requestCodeProfessor = 110

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        backupManager = BackupManager(this)
        prefs = getSharedPreferences(
            "Options", Context.MODE_PRIVATE
        )
        mode = prefs?.getInt("modo", 0) ?: 0
        prefs?.getBoolean("salvarads", false)
        split = prefs?.getBoolean("split", false) ?: false
        compraApostolica = prefs?.getBoolean("compra_apostolica", false)
        prefsEditor = prefs?.edit()
        newPush = prefs?.getBoolean("newPush", true) ?: true
        salProfessor = prefs?.getBoolean("sal_professor", false) ?: false
        salAluno = prefs?.getBoolean("sal_aluno", false) ?: false
        appVersion = prefs?.getString("versaob", getString(R.string.versaob)) ?: getString(R.string.versaob)
        Log.v("Sub - Your APP Main", compraApostolica.toString())

        // The theme must be set before setContentView inflates the layout; otherwise the views
        // would take the manifest theme.
        if (mode >= 1) {
            setTheme(ThemeHelper.themeFor(mode, false))
        }
        // The two paid flavors store "compra_noads" as true on every launch. With FLAVOR fixed to
        // "pt_kja" in the companion, neither name matches and the else branch runs.
        if (FLAVOR == "pt_ra_paid") {
            prefsEditor?.putBoolean("compra_noads", true)
            prefs?.getBoolean("compra_noads", true)
            prefsEditor?.apply()
        } else if (FLAVOR == "pt_ra_paid_bemobi") {
            prefsEditor?.putBoolean("compra_noads", true)
            prefs?.getBoolean("compra_noads", true)
            prefsEditor?.apply()
        } else {
            prefs?.getBoolean("compra_noads", false)
        }
        setContentView(R.layout.activity_main)
        val toolbar =
            findViewById<View>(R.id.toolbar) as Toolbar
        // If making the toolbar the action bar throws, the exception is dropped and setup goes on
        // with the rest of the screen.
        try {
            setSupportActionBar(toolbar)
        } catch (ignored: Exception) {
        }
        // On API 19 and lower the toolbar's scroll flags are cleared, so it stays fixed instead of
        // collapsing as content scrolls.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            val layoutParams = toolbar.layoutParams as AppBarLayout.LayoutParams
            layoutParams.scrollFlags = 0
            toolbar.layoutParams = layoutParams
        }

        bottomNav = findViewById(R.id.nav_view)
        val navController = Navigation.findNavController(this, R.id.nav_host_fragment)
        val navInflater = navController.navInflater
        val navGraph = navInflater.inflate(R.navigation.mobile_navigation)
        // The graph is inflated in code rather than attached by the layout, so its start
        // destination can follow the saved "split" option before the controller receives it.
        if (split) {
            navGraph.startDestination = R.id.biblia_split
        } else {
            navGraph.startDestination = R.id.biblia_menu
        }

        // Assigning the graph navigates to the chosen start destination. The tab options below
        // read that start id, so they must be built after this assignment.
        navController.graph = navGraph

        // These destinations (both readers among them) are top level, so the action bar shows no Up arrow on them.
        val appBarConfiguration = AppBarConfiguration(
            setOf(R.id.biblia_menu, R.id.plano_menu, R.id.temas_menu, R.id.perfil_menu, R.id.more_menu, R.id.biblia_split)
        )
        // Both the action bar and the bottom tabs follow the same controller, so titles, the Up
        // arrow and the checked tab change together with the destination.
        setupActionBarWithNavController(navController, appBarConfiguration)
        bottomNav?.setupWithNavController(navController)
        // Each tab press pops back to the start destination, keeping it, and reuses the top entry
        // if it already is the target. Switching tabs therefore never grows the back stack beyond
        // start plus one tab, and a repeated press does not push a copy.
        val tabNavOptions = NavOptions.Builder()
            .setPopUpTo(navController.graph.startDestination, false)
            .setLaunchSingleTop(true)
            .build()
        // Setting this listener replaces the one installed by setupWithNavController, so each tab
        // navigates itself here. Returning true for every id marks the pressed item as selected.
        bottomNav?.setOnNavigationItemSelectedListener { item ->
            when (item.itemId) {
                R.id.biblia_menu -> {
                    // The "split" option is read again on each press, so a change made while
                    // running takes effect here even though the start destination was fixed in
                    // onCreate.
                    navController.navigate(if (prefs?.getBoolean("split", false) == true) R.id.biblia_split else R.id.biblia_menu, null, tabNavOptions)
                }
                R.id.perfil_menu -> {
                    // The four other tabs show the shared progress bar before navigating. Nothing
                    // in this listener hides it again; showProgress(false) is the method that
                    // does.
                    val progressBar =
                        findViewById<View>(R.id.progressBar6) as ProgressBar
                    progressBar.visibility = View.VISIBLE
                    navController.navigate(R.id.perfil_menu, null, tabNavOptions)
                }
                R.id.plano_menu -> {
                    val progressBar =
                        findViewById<View>(R.id.progressBar6) as ProgressBar
                    progressBar.visibility = View.VISIBLE
                    navController.navigate(R.id.plano_menu, null, tabNavOptions)
                }
                R.id.more_menu -> {
                    val progressBar =
                        findViewById<View>(R.id.progressBar6) as ProgressBar
                    progressBar.visibility = View.VISIBLE
                    navController.navigate(R.id.more_menu, null, tabNavOptions)
                }
                R.id.temas_menu -> {
                    val progressBar =
                        findViewById<View>(R.id.progressBar6) as ProgressBar
                    progressBar.visibility = View.VISIBLE
                    navController.navigate(R.id.temas_menu, null, tabNavOptions)
                }
            }
            true
        }
        // Order matters: subscribeToTopics and handleDeepLink dereference prefsEditor with !!, so
        // these calls must come after it is created above.
        subscribeToTopics()
        handleDeepLink()
        handleDynamicLinks()
        applyNavColors()
    }

    /**
     * Enrols the signed-in user as a student. It commits the flags, marks the user in two database
     * locations, then opens the lessons screen. It requires a signed-in user and a non-null
     * referredBy, both taken with !!.
     */
    private fun registerAluno() {
        val auth = FirebaseAuth.getInstance()
        val user = auth.currentUser

        prefsEditor!!.putBoolean("sal_aluno", true)
        prefsEditor!!.putString("sal_aluno_key", user!!.uid)
        // commit writes synchronously, so the flags are stored before the backup service is told
        // that data changed.
        prefsEditor!!.commit()
        backupManager!!.dataChanged()

        val valores: MutableMap<String, Any> = HashMap()
        valores["aluno"] = true
        // updateChildren sets only the listed keys, so the rest of the user's record under
        // users/uid is left as it was.
        val databaseRef = FirebaseDatabase.getInstance().reference.child("users").child(user.uid)
        databaseRef.updateChildren(valores)

        // A second database instance keeps its own record under gep/users/uid. There the code is
        // always "aluno" and the referral code is saved as referred_by.
        val databaseRefNew =
            FirebaseDatabase.getInstance("https://gep-database.example/").reference.child("gep").child("users").child(user.uid)
        val valoresNew: MutableMap<String, Any> = HashMap()
        valoresNew["aluno"] = true
        valoresNew["codigo"] = "aluno"
        valoresNew["referred_by"] = referredBy!!
        databaseRefNew.updateChildren(valoresNew)

        val intent = Intent(this, SalAulasActivity::class.java)
        intent.putExtra("tipo", "Aluno")
        startActivity(intent)
    }

    /**
     * Enrols the signed-in user as a teacher, following the same steps as registerAluno. It also
     * resets "salqualificado" to 0 and copies the account's name and email into the second
     * database. It then opens the main course screen with tipo "Professor".
     */
    private fun registerProfessor() {

        val auth = FirebaseAuth.getInstance()
        val user = auth.currentUser

        // This apply writes the pending edits right away. The three edits after it are written by
        // the commit that follows them.
        prefsEditor!!.putInt("salqualificado", 0).apply()
        prefsEditor!!.putBoolean("sal_professor", true)
        prefsEditor!!.putString("sal_professor_key", user!!.uid)
        prefsEditor!!.commit()
        backupManager!!.dataChanged()

        val valores: MutableMap<String, Any> = HashMap()
        valores["professor"] = true
        val databaseRef = FirebaseDatabase.getInstance().reference.child("users").child(user.uid)
        databaseRef.updateChildren(valores)

        val databaseRefNew =
            FirebaseDatabase.getInstance("https://gep-database.example/").reference.child("gep").child("users").child(user.uid)
        val valoresNew: HashMap<String, Any> = HashMap()
        valoresNew["professor"] = true
        // Falls back to "qualificado" when no referral code was stored, so this method, unlike
        // registerAluno, still runs with a null referredBy.
        valoresNew["codigo"] = referredBy ?: "qualificado"
        // Keys containing slashes are paths relative to the user node. These two write nome and
        // email inside a questionario child while leaving its other children untouched. A missing
        // name or email is stored as an empty string.
        valoresNew["questionario/nome/"] = user.getDisplayName() ?: ""
        valoresNew["questionario/email/"] = user.getEmail() ?: ""
        databaseRefNew.updateChildren(valoresNew)


        val intent = Intent(this, SalMainActivity::class.java)
        intent.putExtra("tipo", "Professor")
        startActivity(intent)
    }

    /**
     * Parses the launch intent's URI. Event links open the event screen, reader links store book,
     * chapter and verse for the reader, and other web links open through ThemeHelper. Links meant
     * for handleDynamicLinks are skipped. Any exception, such as a non-numeric chapter segment, is
     * caught and ends handling without a message.
     */
    private fun handleDeepLink() {
        try {
            var intent = intent
            // Reset before parsing, so the flag is true only when a reader link is parsed in this
            // launch. The reset is written only if a URI is present, by the commit at the end.
            prefsEditor!!.putBoolean("deep_link", false)

            Log.v("App Links", intent.data.toString())
            if (intent.data != null) {

                // Splitting on "/" gives "https:", an empty string, the host, then the path
                // segments. The first path segment therefore sits at index 3, and later checks
                // rely on that layout.
                val url = intent.data.toString().split("/").toTypedArray()

                if (intent.data.toString().contains("eventos.php")) {
                    // For "...eventos.php?x=1&id=42&url=abc", splitting on "&id=" and then on
                    // "&url=" leaves "42" as the event id. An empty id opens nothing.
                    val eventID =
                        intent.data.toString().split("&id=").toTypedArray()
                    val eventID2 = eventID[1].split("&url=").toTypedArray()
                    Log.v("App Links", eventID2[0])
                    if (eventID2[0].length != 0) {
                        val intentEvento =
                            Intent(this, ShowEventActivity::class.java)
                        val extras = Bundle()
                        extras.putString("id", eventID2[0])
                        intentEvento.putExtras(extras)
                        startActivity(intentEvento)
                    }
                } else if (intent.data.toString().contains("/app/") || intent.data.toString().contains("/appkja/")) {
                    // Indices are visited in ascending order, and each writes only the key for its
                    // own position. For "https:", "", host, "app", any, BOOK, 3, 16: index 5 sets
                    // the book with chapter and verse 1, index 6 sets chapter 3, index 7 sets
                    // verse 16. Missing trailing segments leave those defaults.
                    for (i in url.indices) {
                        if (url[0].contentEquals("http:") || url[0].contentEquals("https:")) {
                            if (url[3].contentEquals("appkja") || url[3].contentEquals("app")) {
                                Log.v("App Links", "Entrei APP")

                                if (i == 5) {
                                    prefsEditor!!.putInt("ver", 1)
                                    prefsEditor!!.putInt("cap", 1)
                                    prefsEditor!!.putString("livro", ThemeHelper.bookFromLink(url[5]))
                                }
                                if (i == 6) {
                                    prefsEditor!!.putInt("ver", 1)
                                    prefsEditor!!.putInt("cap", url[6].toInt())
                                }
                                if (i == 7) {
                                    prefsEditor!!.putInt("ver", url[7].toInt())
                                }
                                prefsEditor!!.putBoolean("App Links", true)
                            } else {
                                Log.v("App Links", "Entrei Biblia")
                                if (i == 4) {
                                    prefsEditor!!.putInt("ver", 1)
                                    prefsEditor!!.putInt("cap", 1)
                                    prefsEditor!!.putString("livro", ThemeHelper.bookFromLink(url[4]))
                                }
                                if (i == 5) {
                                    prefsEditor!!.putInt("ver", 1)
                                    prefsEditor!!.putInt("cap", url[5].toInt())
                                    prefsEditor!!.putString("livro", ThemeHelper.bookFromLink(url[4]))
                                }
                                prefsEditor!!.putBoolean("deep_link", true)
                            }
                        } else if (url[0].contentEquals("bibliajfa:")) {
                            if (i == 3) {
                                prefsEditor!!.putInt("ver", 1)
                                prefsEditor!!.putInt("cap", 1)
                                prefsEditor!!.putString("livro", ThemeHelper.bookFromLink(url[3]))
                            }
                            if (i == 4) {
                                prefsEditor!!.putInt("ver", 1)
                                prefsEditor!!.putInt("cap", url[4].toInt())
                                prefsEditor!!.putString("livro", ThemeHelper.bookFromLink(url[3]))
                            }
                            prefsEditor!!.putBoolean("deep_link", true)
                        }
                        Log.v("App Links", "$i: ${url[i]}")
                    }
                } else if (!intent.data.toString().contains("invitedby")
                    && !intent.data.toString().contains("codsal")
                    && !intent.data.toString().contains("/plano/")
                    && !intent.data.toString().contains("/gepsal/")
                    && !intent.data.toString().contains(".page.link/")) {
                    // Links containing invitedby, codsal, /plano/, /gepsal/ or .page.link/ are
                    // left to handleDynamicLinks. Any other http or https link is opened through
                    // ThemeHelper.openUrl.
                    if (intent.data.toString().contains("http") || intent.data.toString()
                            .contains("https")
                    ) {

                        val link = intent.data.toString()
                        // The app name resource is passed as the third argument of
                        // ThemeHelper.openUrl for these plain web links.
                        val packageName = getString(R.string.app_name)
                        ThemeHelper.openUrl(this, link, packageName)
                    }
                }
                // All reader keys, and the deep_link reset, are written together here, only when
                // the intent carried a URI.
                prefsEditor!!.commit()
            }
            // Report the opened push notification to Facebook app events
            val pushBundle = intent.getBundleExtra("push")
            // Only intents carrying a "push" bundle extra are logged as opened notifications;
            // other launches skip this.
            if (pushBundle != null) {
                AppEventsLogger.newLogger(this)
                    .logPushNotificationOpen(pushBundle, intent.action)
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Facebook sign-in asks for the email permission only.
     */
    private fun facebookScopes(): List<String> {
        val scopes: MutableList<String> = ArrayList()
        scopes.add("email")
        return scopes
    }

    /**
     * An empty list, so Google sign-in asks for no scopes beyond what FirebaseUI requests by
     * default.
     */
    private fun googleScopes(): List<String> {
        val scopes: MutableList<String> = ArrayList()
        return scopes
    }

    /**
     * Asks Firebase Dynamic Links for a link carried by the launch intent. The success callback is
     * tied to this activity and is removed when the activity stops. Links with invitedby lead to
     * student enrolment and links with codsal to teacher enrolment. Any other link is routed by
     * substring to a tab or screen.
     */
    private fun handleDynamicLinks() {
        FirebaseDynamicLinks.getInstance().getDynamicLink(intent)
            .addOnSuccessListener(this) { pendingDynamicLinkData ->
                var deepLink: Uri? = null
                // With no dynamic link the callback receives null. deepLink then stays null and,
                // at the end of the chain, only a log line runs.
                if (pendingDynamicLinkData != null) {
                    deepLink = pendingDynamicLinkData.link
                }

                // getBooleanQueryParameter is true when the parameter is present with any value
                // other than "false" or "0". So "?invitedby=abc" takes this branch, while a link
                // without the parameter falls through.
                if (deepLink != null && deepLink.getBooleanQueryParameter("invitedby", false)) {
                    // Stored before the dialog opens, so registerAluno finds it whether it runs at
                    // once or after sign-in completes.
                    setReferredBy(deepLink.getQueryParameter("invitedby"))

                    if (isProfessor()) {
                        showSnackbar(R.string.sal_ja_professor)
                    } else {
                        val builder = AlertDialog.Builder(this)
                        builder.setTitle(getString(R.string.sal_convidado_titulo))
                        builder.setMessage(getString(R.string.sal_convidado_texto))
                        builder.setPositiveButton("Aceito",
                            { _, _ ->
                                val auth = FirebaseAuth.getInstance()
                                val currentUser = auth.currentUser
                                if (currentUser != null) {
                                    registerAluno()
                                } else {
                                    // Without a signed-in user, sign-in starts with the student
                                    // code. On success, routeAfterSignIn calls registerAluno with
                                    // the referral code stored above.
                                    startSignIn(requestCodeAluno)
                                }
                            })
                        builder.setNegativeButton("Cancelar",
                            DialogInterface.OnClickListener
                            { dialogInterface, i ->
                            })
                        builder.show()

                    }

                } else if (deepLink != null && deepLink.getBooleanQueryParameter(
                        "codsal",
                        false
                    )
                ) {

                    setReferredBy(deepLink.getQueryParameter("codsal"))
                    // Users already enrolled either way get no dialog and nothing else happens,
                    // although the stored referral code has already been replaced by this link's
                    // value.
                    if (isProfessor() || isAluno()) {

                    } else {
                        val builder = AlertDialog.Builder(this)
                        builder.setTitle(getString(R.string.sal_convidado_titulo))
                        builder.setMessage(getString(R.string.sal_convidado_texto_prof))
                        builder.setPositiveButton("Aceito",
                            { _, _ ->
                                val auth = FirebaseAuth.getInstance()
                                val currentUser = auth.currentUser
                                if (currentUser != null) {
                                    // A signed-in user becomes a teacher straight away. Otherwise
                                    // the teacher request code carries the choice through sign-in
                                    // to routeAfterSignIn.
                                    registerProfessor()
                                } else {
                                    startSignIn(requestCodeProfessor)
                                }
                            })
                        builder.setNegativeButton("Cancelar",
                            DialogInterface.OnClickListener
                            { dialogInterface, i ->

                            })
                        builder.show()
                    }
                } else {
                    Log.v("Dynamic TESTE", "Entrei 12")
                    if (deepLink != null) {
                        Log.v("Dynamic TESTE", deepLink.toString())
                        val link = deepLink.toString()
                        // Here the link text itself is the third argument to ThemeHelper.openUrl,
                        // unlike handleDeepLink, which passes the app name.
                        val packageName = deepLink.toString()
                        // The checks run top to bottom and the first substring found wins. A link
                        // containing both "/blog/" and "/app/" therefore opens as a web page, and
                        // new routes must be placed with this order in mind.
                        if (link.contains("/blog/")) {
                            ThemeHelper.openUrl(this, link, packageName)
                        } else if (link.contains("/app/")) {
                            val url = link.split("/").toTypedArray()
                            for (i in url.indices) {
                                // The segment layout is the same as in handleDeepLink, but only
                                // "app" is accepted at index 3. Text after "?" is cut before
                                // parsing, so "3?src=x" gives chapter 3. A non-numeric segment
                                // leaves that key unset instead of throwing.
                                if (url[0].contentEquals("http:") || url[0].contentEquals("https:")) {
                                    if (url[3].contentEquals("app")) {
                                        Log.v("Dynamic", "Entrei APP")

                                        if (i == 5) {
                                            prefsEditor?.putInt("ver", 1)
                                            prefsEditor?.putInt("cap", 1)
                                            prefsEditor?.putString(
                                                "livro",
                                                ThemeHelper.bookFromLink(url[5])
                                            )
                                        }
                                        if (i == 6) {
                                            prefsEditor?.putInt("ver", 1)
                                            url[6].substringBefore("?").toIntOrNull()?.let { prefsEditor?.putInt("cap", it) }
                                        }
                                        if (i == 7) {
                                            url[7].substringBefore("?").toIntOrNull()?.let { prefsEditor?.putInt("ver", it) }
                                        }
                                    }
                                }
                                Log.v("Dynamic", "$i: ${url[i]}")
                            }
                            // Writes the book, chapter and verse edits at once, together with any
                            // other edits pending in the shared editor.
                            prefsEditor?.commit()
                        } else if (link.contains("/plano/")) {

                            var planoID = "";

                            // Without a codplano parameter, the plan tab receives an empty code as
                            // its cod_plano default.
                            if (deepLink.getBooleanQueryParameter("codplano", false)) {
                                planoID = deepLink.getQueryParameter("codplano") ?: ""
                            } else {
                                planoID = ""
                            }

                            // The code is added as a default argument of the plan destination,
                            // then the tab is selected. Its listener navigates while the default
                            // is present, which passes the code to that destination. The argument
                            // is removed afterwards, so later plain tab presses carry no code.
                            val planoDestination =
                                Navigation.findNavController(this, R.id.nav_host_fragment)
                                    .graph.findNode(R.id.plano_menu)
                            if (planoDestination != null) {
                                val args = NavArgument.Builder()
                                args.setType(NavType.StringType)
                                args.setDefaultValue(planoID)
                                planoDestination.addArgument("cod_plano", args.build())
                            }
                            val nav_view = findViewById<BottomNavigationView>(R.id.nav_view)
                            nav_view.setSelectedItemId(R.id.plano_menu)
                            planoDestination?.removeArgument("cod_plano")

                        } else if (link.contains("/gepsal/")) {
                            val intent = Intent(this, SalIntroActivity::class.java)
                            startActivity(intent)
                        } else if (link.contains("/temas/")) {
                            val nav_view = findViewById<BottomNavigationView>(R.id.nav_view)
                            nav_view.setSelectedItemId(R.id.temas_menu)
                        } else if (link.contains("/perfil/")) {
                            val nav_view = findViewById<BottomNavigationView>(R.id.nav_view)
                            nav_view.setSelectedItemId(R.id.perfil_menu)
                        } else if (link.contains("/more/")) {
                            val nav_view = findViewById<BottomNavigationView>(R.id.nav_view)
                            nav_view.setSelectedItemId(R.id.more_menu)
                        } else if (link.contains("land")) {
                            // The activity's own intent extras are replaced with an empty bundle
                            // before the subscription screen opens.
                            getIntent().replaceExtras(Bundle())
                            val intent2 = Intent(this, SubApostolicaActivity::class.java)
                            startActivity(intent2)
                        } else if (link.contains("/nivlivebuy/")) {
                            // For the "huaapp" flavor, the purchase screen class is looked up by
                            // name at runtime instead of being referenced directly. Other flavors
                            // use NivLiveBuyActivity.
                            if (FLAVOR == "huaapp") {
                                val intent = Intent(
                                    this, Class.forName(
                                        "com.pelnevio.bibleoffline_pt_ra.bibleoffline.nivlivebuy.NivLiveBuyActivityHuapp"
                                    )
                                )
                                startActivity(intent)
                            } else {
                                val intent = Intent(this, NivLiveBuyActivity::class.java)
                                startActivity(intent)
                            }
                        } else if (link.contains("/devocional/")) {
                            val intent =
                                Intent(
                                    this,
                                    DevocionaisActivity::class.java
                                )
                            startActivity(intent)
                        } else if (link.contains("/mapa/")) {
                            if (FLAVOR == "huaapp") {
                                val intent = Intent(this, Class.forName(
                                    "com.pelnevio.bibleoffline_pt_ra.bibleoffline.mapa.MapaHuappActivity"
                                ))
                                startActivity(intent)
                            } else {
                                val intent = Intent(this, MapaActivity::class.java);
                                startActivity(intent)
                            }
                        } else if (link.contains("/lang/")) {
                            val intent =
                                Intent(this, LangNewActivity::class.java)
                            startActivity(intent)
                        } else if (link.contains("/bookmark/")) {
                            val intent =
                                Intent(this, CardBookmark::class.java);
                            startActivity(intent);
                        } else if (link.contains("/busca/")) {
                            val intent = Intent(this, NewBuscaActivity::class.java);
                            startActivity(intent);
                        } else if (link.contains("/dicionario/")) {
                            val intent =
                                Intent(this, DicionarioActivity::class.java)
                            startActivity(intent)
                        } else if (link.contains("/notes/")) {
                            val intent =
                                Intent(this, CardNote::class.java)
                            startActivity(intent)
                        } else if (link.contains("/inbox/")) {
                            val intent =
                                Intent(this, InboxMainActivity::class.java)
                            startActivity(intent)
                        } else if (link.contains("/games/")) {
                            val intent = Intent(this, GameMainActivity::class.java)
                            startActivity(intent)
                        } else if (link.contains("/profetizando/")) {
                            val intent =
                                Intent(
                                    this,
                                    ProfetizandoMainActivity::class.java
                                )
                            // One screen serves four routes, "/profetizando/", "/miaf/", "/lumo/"
                            // and "/nmm/". The "tipo" extra chooses which content it opens.
                            intent.putExtra("tipo", "profetizando")
                            startActivity(intent)
                        } else if (link.contains("/talmidim/")) {
                            val intent =
                                Intent(
                                    this,
                                    TalmidimActivityAnimation::class.java
                                )
                            startActivity(intent)
                        } else if (link.contains("/miaf/")) {
                            val intent =
                                Intent(
                                    this,
                                    ProfetizandoMainActivity::class.java
                                )
                            intent.putExtra("tipo", "miaf")
                            startActivity(intent)
                        } else if (link.contains("/lumo/")) {
                            val intent =
                                Intent(
                                    this,
                                    ProfetizandoMainActivity::class.java
                                )
                            intent.putExtra("tipo", "lumo")
                            startActivity(intent)
                        } else if (link.contains("/nmm/")) {
                            val intent =
                                Intent(
                                    this,
                                    ProfetizandoMainActivity::class.java
                                )
                            intent.putExtra("tipo", "tab_devocionais_nmn_1")
                            startActivity(intent)
                        }
                    }
                }
            }
    }

    // Sign-in providers offered depend on the build flavor
    private fun buildIdpProviders(): List<AuthUI.IdpConfig> {
        // With FLAVOR "pt_kja", this yields Google and email. Google is left out only for
        // "huaapp", and Facebook is added only for "pt_ra" and "huaapp". Email sign-in always
        // requires a name and allows new accounts.
        val providers: MutableList<AuthUI.IdpConfig> =
            ArrayList()
        if (FLAVOR != "huaapp") {
            providers.add(
                AuthUI.IdpConfig.GoogleBuilder()
                    .setScopes(googleScopes())
                    .build()
            )
        }
        if (FLAVOR == "pt_ra" || FLAVOR == "huaapp") {
            providers.add(
                AuthUI.IdpConfig.FacebookBuilder()
                    .setPermissions(facebookScopes()).build()
            )
        }
        providers.add(
            AuthUI.IdpConfig.EmailBuilder()
                .setRequireName(true)
                .setAllowNewAccounts(true)
                .build()
        )
        return providers
    }

    /**
     * On RESULT_OK it records the device token and finishes the enrolment named by requestCode.
     * Otherwise a null response means the flow was left without finishing. A NO_NETWORK error and
     * any other error each show their own message.
     */
    private fun handleSignInResult(resultCode: Int, data: Intent?, requestCode: Int) {
        val response = IdpResponse.fromResultIntent(data)
        if (resultCode == Activity.RESULT_OK) {
            registerFcmToken()
            routeAfterSignIn(requestCode)
        } else {
            // Sign in failed
            if (response == null) {
                // User pressed back button
                showSnackbar(R.string.sign_in_cancelled)
                return
            }
            if (response.error!!.errorCode == ErrorCodes.NO_NETWORK) {
                showSnackbar(R.string.no_internet_connection)
                return
            }
            showSnackbar(R.string.unknown_error)
        }
    }

    private fun subscribeToTopics() {
        // Any language code not containing "pt" uses the "en" group. An exception while reading
        // the locale keeps "pt".
        var PTgroup = "pt"
        try {
            if (Locale.getDefault().language != null) {
                if (!Locale.getDefault().language.contains("pt")) {
                    PTgroup = "en"
                }
            }
        } catch (e: Exception) {
        }

        // Runs while newPush is true. After subscribing, it stores newPush as false and sets the
        // five per-type push options to 1, so the block runs once per install unless the
        // preference is reset.
        if (newPush) {
            // The "apostolica" flavor subscribes to its own data and news topics and unsubscribes
            // from the general ones for the same language. "fbc" ignores the language group
            // entirely.
            if (FLAVOR == "apostolica") {
                if (PTgroup.equals("pt")) {
                    FirebaseMessaging.getInstance().subscribeToTopic("PTplano")
                    FirebaseMessaging.getInstance().subscribeToTopic("PTdataApo")
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("PTdata")
                    FirebaseMessaging.getInstance().subscribeToTopic("PTdomingo")
                    FirebaseMessaging.getInstance().subscribeToTopic("PTnewsApo")
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("PTnews")
                } else {
                    FirebaseMessaging.getInstance().subscribeToTopic("ENplano")
                    FirebaseMessaging.getInstance().subscribeToTopic("ENdataApo")
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("ENdata")
                    FirebaseMessaging.getInstance().subscribeToTopic("ENdomingo")
                    FirebaseMessaging.getInstance().subscribeToTopic("ENnewsApo")
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("ENnews")
                }
            } else if (FLAVOR == "fbc") {
                FirebaseMessaging.getInstance().subscribeToTopic("FBCplano")
                FirebaseMessaging.getInstance().subscribeToTopic("FBCdata")
                FirebaseMessaging.getInstance().subscribeToTopic("FBCdomingo")
                FirebaseMessaging.getInstance().subscribeToTopic("FBCnews")
            } else {
                if (PTgroup.equals("pt")) {
                    FirebaseMessaging.getInstance().subscribeToTopic("PTplano")
                    FirebaseMessaging.getInstance().subscribeToTopic("PTdata")
                    FirebaseMessaging.getInstance().subscribeToTopic("PTdomingo")
                    FirebaseMessaging.getInstance().subscribeToTopic("PTnews")
                    FirebaseMessaging.getInstance().subscribeToTopic("PTblog")
                } else {
                    FirebaseMessaging.getInstance().subscribeToTopic("ENplano")
                    FirebaseMessaging.getInstance().subscribeToTopic("ENdata")
                    FirebaseMessaging.getInstance().subscribeToTopic("ENdomingo")
                    FirebaseMessaging.getInstance().subscribeToTopic("ENnews")
                    FirebaseMessaging.getInstance().subscribeToTopic("ENblog")
                }
            }

            // All flavors join these three topics. PTgroup itself names the bare language topic,
            // "pt" or "en".
            FirebaseMessaging.getInstance().subscribeToTopic("global")
            FirebaseMessaging.getInstance().subscribeToTopic("verseday")
            FirebaseMessaging.getInstance().subscribeToTopic(PTgroup)
            prefsEditor!!.putInt("pushdayF", 1)
            prefsEditor!!.putInt("pushplanoF", 1)
            prefsEditor!!.putInt("pushdataF", 1)
            prefsEditor!!.putInt("pushdomingoF", 1)
            prefsEditor!!.putInt("pushnewsF", 1)
            prefsEditor!!.putBoolean("newPush", false)
            prefsEditor!!.commit()
        }

        // Runs on every launch, outside the newPush block, for every flavor except "apostolica".
        // The other flavors already join the blog topic inside that block too.
        if (FLAVOR != "apostolica") {
            if (PTgroup.equals("pt")) {
                FirebaseMessaging.getInstance().subscribeToTopic("PTblog")
            } else {
                FirebaseMessaging.getInstance().subscribeToTopic("ENblog")
            }
        }
    }

    /**
     * Any exception while building or showing the message is dropped, so a missing container view
     * produces no message and no crash.
     */
    private fun showSnackbar(errorMessageRes: Int) {
        try {
            Snackbar.make(findViewById<ConstraintLayout>(R.id.container), errorMessageRes, Snackbar.LENGTH_LONG).show()
        } catch (ignored: Exception) {
        }
    }

    /**
     * Fetches the instance ID token asynchronously, then writes profile, device and version fields
     * under users/uid. The callback takes the current user with !!, so it must run while someone
     * is signed in; here it is called only after a successful sign-in.
     */
    private fun registerFcmToken() {
        val instanceID = FirebaseInstanceId.getInstance()
        instanceID.instanceId
            .addOnSuccessListener(OnSuccessListener<InstanceIdResult> { instanceIdResult ->
                val auth: FirebaseAuth = FirebaseAuth.getInstance()
                val user = auth.currentUser
                val deviceToken: String
                val uid = user!!.uid
                deviceToken = instanceIdResult.token
                val language = Locale.getDefault().language
                var country: String
                try {
                    // The country is the network's ISO code from the telephony service. It is an
                    // empty string when the service is missing or the call throws, and is then
                    // left out of the update.
                    val telephonyManager: TelephonyManager? =
                        getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
                    country = if (telephonyManager != null) {
                        telephonyManager.getNetworkCountryIso()
                    } else {
                        ""
                    }
                } catch (e: Exception) {
                    country = ""
                }

                // Save device token and user id to database
                val databaseRef = FirebaseDatabase.getInstance().reference.child("users").child(uid);
                // Empty values are skipped instead of written as blanks, so any value already
                // stored under those keys stays as it was.
                val valores: MutableMap<String, Any> = HashMap()

                if (!TextUtils.isEmpty(user.getDisplayName())) {
                    valores["username"] = user.getDisplayName()!!
                }

                if (!TextUtils.isEmpty(user.getEmail())) {
                    valores["email"] = user.getEmail()!!
                }

                if (!TextUtils.isEmpty(language)) {
                    valores["language"] = language!!
                }

                if (!TextUtils.isEmpty(deviceToken)) {
                    valores["tokenid"] = deviceToken
                    // Keys starting with "/" are paths below users/uid. Every token the user signs
                    // in with accumulates under notificationTokens, while tokenid holds only the
                    // latest one. The versions node builds up the same way.
                    valores["/notificationTokens/$deviceToken"] = "true"
                }

                if (!TextUtils.isEmpty(country)) {
                    valores["country"] = country
                }

                if (!TextUtils.isEmpty(appVersion)) {
                    valores["version"] = appVersion
                    valores["/versions/$appVersion"] = "true"
                }

                valores["os"] = "android"

                databaseRef.updateChildren(valores)

                // Stored purchase JSON is copied to apostolica/uid with setValue, which replaces
                // that whole node. acknowledged is always true and token is the device token. A
                // missing field or malformed JSON throws, and the write is skipped without a
                // message.
                val purchaseData = prefs!!.getString("purchaseData", null)
                if (purchaseData != null && purchaseData != "") {
                    try {
                        val jsonObject = JSONObject(purchaseData)
                        val orderId = jsonObject.getString("orderId")
                        val packageName = jsonObject.getString("packageName")
                        val productId = jsonObject.getString("productId")
                        val purchaseTime = jsonObject.getLong("purchaseTime")
                        val purchaseState = jsonObject.getInt("purchaseState")
                        val purchaseToken = jsonObject.getString("purchaseToken")
                        val autoRenewing = jsonObject.getBoolean("autoRenewing")
                        val os = "android"
                        val acknowledged = true
                        val token = deviceToken
                        val userApostolica =
                            UserApostolica(
                                orderId,
                                packageName,
                                productId,
                                purchaseTime,
                                purchaseState,
                                purchaseToken,
                                autoRenewing,
                                os,
                                acknowledged,
                                token
                            )

                        val databaseRef2 =
                            FirebaseDatabase.getInstance().reference.child("apostolica").child(uid);
                        databaseRef2.setValue(userApostolica)
                    } catch (e: Exception) {
                    }
                }
            })
    }

    /**
     * Both this and updateToolbar only invalidate the options menu. The framework then calls
     * onCreateOptionsMenu again before the menu next appears.
     */
    fun refreshOptionsMenu() {
        invalidateOptionsMenu()
    }

    fun updateToolbar() {
        invalidateOptionsMenu()
    }

    /** Shows or hides the action bar; the profile tab hides it for its own header, until another tab opens. */
    fun showHeader(show: Boolean) {
        if (show) {
            supportActionBar?.show()
        } else {
            supportActionBar?.hide()
            // Each hide registers a new listener. It removes itself on the first destination other
            // than the profile tab, after showing the bar again, and stays registered while
            // navigation remains on the profile tab.
            Navigation.findNavController(this, R.id.nav_host_fragment).addOnDestinationChangedListener(
                object : androidx.navigation.NavController.OnDestinationChangedListener {
                    override fun onDestinationChanged(controller: androidx.navigation.NavController, destination: androidx.navigation.NavDestination, arguments: Bundle?) {
                        if (destination.id != R.id.perfil_menu) {
                            supportActionBar?.show()
                            controller.removeOnDestinationChangedListener(this)
                        }
                    }
                })
        }
    }

    /**
     * Launches FirebaseUI sign-in with the theme for mode, the launcher logo, the flavor's
     * providers, and the terms and privacy links from ThemeHelper. Both Smart Lock flags are on
     * except for "huaapp". The result comes back to onActivityResult with the same requestCode.
     */
    protected fun startSignIn(requestCode: Int) {
        val tosAndPrivacyPolicy =
            if (FLAVOR == "huaapp") false else true
        // Create and launch sign-in intent
        val startIntent = AuthUI.getInstance()
            .createSignInIntentBuilder()
            .setTheme(ThemeHelper.themeFor(mode, false))
            .setLogo(R.mipmap.ic_launcher)
            .setAvailableProviders(buildIdpProviders())
            .setTosUrl(ThemeHelper.termsUrl())
            .setPrivacyPolicyUrl(ThemeHelper.privacyUrl())
            .setIsSmartLockEnabled(tosAndPrivacyPolicy,
                tosAndPrivacyPolicy
            )
            .build()
        startActivityForResult(startIntent, requestCode)
    }

    /**
     * Only the two enrolment codes are handled. Both take the same path, and requestCode is passed
     * on so routeAfterSignIn can pick the registration to run.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == requestCodeAluno) {
            handleSignInResult(resultCode, data, requestCode)
        } else if (requestCode == requestCodeProfessor) {
            handleSignInResult(resultCode, data, requestCode)
        }
    }

    /**
     * The checks are independent, but the two codes differ, so at most one registration runs. Any
     * other code does nothing.
     */
    private fun routeAfterSignIn(requestCode: Int) {
        if (requestCode == requestCodeAluno) {
            registerAluno()
        }
        if (requestCode == requestCodeProfessor) {
            registerProfessor()
        }
    }

    /**
     * Both menu callbacks defer to the default behaviour, and no menu is inflated here.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return super.onOptionsItemSelected(item)
    }

    fun getAppVersion(): String {
        return appVersion
    }

    fun isAluno(): Boolean {
        return salAluno
    }

    fun isProfessor(): Boolean {
        return salProfessor
    }

    /**
     * The title colour follows ThemeHelper.isDarkMode(mode): white when it returns true, black
     * otherwise.
     */
    fun setToolbarTitle(title: String) {
        findViewById<Toolbar>(R.id.toolbar).setTitle(title)
        val noturno = ThemeHelper.isDarkMode(mode)
        if (noturno) {
            findViewById<Toolbar>(R.id.toolbar).setTitleTextColor(Color.WHITE)
        } else {
            findViewById<Toolbar>(R.id.toolbar).setTitleTextColor(Color.BLACK)
        }
    }

    fun applyNavColors() {
        // Only mode 1 recolours the tabs; other theme values keep the layout's colours. API 23 and
        // later use the overload that takes the theme, while older versions use the one-argument
        // call, which has no theme parameter.
        if (mode == 1) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (bottomNav != null) {
                    bottomNav!!.setItemTextColor(
                        resources.getColorStateList(
                            R.color.bottom_nav_color_noturno,
                            this.theme
                        )
                    )
                }
                if (bottomNav != null) {
                    bottomNav!!.setItemIconTintList(
                        resources.getColorStateList(
                            R.color.bottom_nav_color_noturno,
                            this.theme
                        )
                    )
                }
            } else {
                if (bottomNav != null) {
                    bottomNav!!.setItemTextColor(
                        resources.getColorStateList(R.color.bottom_nav_color_noturno)
                    )
                }
                if (bottomNav != null) {
                    bottomNav!!.setItemIconTintList(
                        resources.getColorStateList(R.color.bottom_nav_color_noturno)
                    )
                }
            }
        }
    }

    /**
     * GONE also removes the bar from layout, whereas VISIBLE shows it over the same spot the tab
     * listener uses.
     */
    fun showProgress(on: Boolean) {
        if (on) {
            findViewById<View>(R.id.progressBar6).visibility = View.VISIBLE
        } else {
            findViewById<View>(R.id.progressBar6).visibility = View.GONE
        }
    }

    /**
     * Called by the dynamic link handlers before enrolment. A later call overwrites any earlier
     * code, and passing null clears it.
     */
    fun setReferredBy(invitedby: String?) {
        referredBy = invitedby
    }

    /**
     * FLAVOR is compared in onCreate, buildIdpProviders, startSignIn, subscribeToTopics and the
     * dynamic link routes. With "pt_kja", every equality test against another flavor name is false
     * and every inequality test is true.
     */
    companion object {
        // Build flavor this code is compiled for
        private const val FLAVOR = "pt_kja"
    }
}
