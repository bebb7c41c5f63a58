/*
 * Hosts the app's main screen. It is a drawer with a navigation graph for the Bible reader, plans
 * and themes, and menu entries that open other activities, web pages, dynamic feature modules or a
 * sign-in flow. onCreate reads the "Options" SharedPreferences into fields, builds the graph and
 * wires the drawer. It then handles push topics, app links, dynamic links, the profile header and
 * bookmark counts, and onResume rereads the same preferences and reshapes the menu. One
 * SharedPreferences.Editor is shared by every method, so puts left pending by one method are saved
 * by whichever commit or apply runs next. Login-gated screens go through startLoginFlow with a
 * request code, and onActivityResult maps that code back to the screen to open.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.homedrawer

import android.app.Activity
import android.app.backup.BackupManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceActivity
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.navigation.NavArgument
import androidx.navigation.NavController
import androidx.navigation.NavType
import androidx.navigation.Navigation
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.NavigationUI
import androidx.navigation.ui.setupActionBarWithNavController
import com.pelnevio.bibleoffline_pt_kja.R
import com.pelnevio.bibleoffline_pt_ra.android.resources.CircleTransform
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.ads.RemoveAdsActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica.dicionario.DicionarioMainActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica.estudos.EstudosMainActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica.introducao.IntroducaoAPOActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica.model.UserApostolica
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica.ofertas.OfertasMainActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica.oracao.OracaoAPOActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica.personagens.PersonagensMainActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica.planos.PlanosApoActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica.rpraise.RPraiseMainActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica.subscribe.ApostolicaMainActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica.subscribe.SubApostolicaActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.auth.BackupActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.auth.LoginProfileActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.bookmark.CardBookmark
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.busca.NewBuscaActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.contact.ContactActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.contact.WebViewHelperActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.devocional.DevocionaisActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.dicionario.DicionarioActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.game.GameMainActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.history.HistoryActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.igrejas.MainIgrejasActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.igrejas.ShowEventActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.inbox.InboxMainActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.lang.LangNewActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.mapa.MapaActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.mensagem.BuyMsgActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.meusplanos.MeusPlanosActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.meusplanos.MeusPlanosNewsActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.nivlivebuy.NivLiveBuyActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.notes.CardNote
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.podcast.PodcastActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.profetizando.ProfetizandoMainActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.progress.ProgressActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal.SalAulasActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal.SalIntroActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal.SalMainActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.settings.SettingsActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.talmidim.TalmidimActivityAnimation
import com.facebook.appevents.AppEventsLogger
import com.firebase.ui.auth.AuthUI
import com.firebase.ui.auth.ErrorCodes
import com.firebase.ui.auth.IdpResponse
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.Snackbar
import com.google.android.play.core.splitinstall.SplitInstallManager
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory
import com.google.android.play.core.splitinstall.SplitInstallRequest
import com.google.android.play.core.splitinstall.SplitInstallStateUpdatedListener
import com.google.android.play.core.splitinstall.model.SplitInstallSessionStatus
import com.google.android.youtube.player.YouTubeIntents
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONObject
import java.util.Locale
import java.util.Random

/**
 * Needs drawer_layout, nav_view, toolbar, progressBar6 and nav_host_fragment in
 * activity_main_drawer, because these views are looked up by id and used without null checks.
 * Several menu taps set selectedMenuId and go through showAdOrSkip. That path may show an
 * interstitial first, and openSelectedScreen then starts the screen, either directly or when the
 * ad closes. isSplit and getPlanCode are called from inside this class. The other public getters
 * and setters only expose cached preference values and plain fields.
 */
class YourAppMainActivityDrawer : AppCompatActivity() {

    /**
     * Holds the drawer entry that openSelectedScreen starts once any ad step is over.
     * openSelectedScreen knows six entries plus fechar_menu. The starting imagebusca id matches
     * none of them, so nothing opens until a drawer tap assigns one of those ids.
     */
    private var selectedMenuId = R.id.imagebusca
    /**
     * Holds the plan code from a /plano/ dynamic link's codplano parameter. An empty string means
     * none, and processDynamicLink only attaches the cod_plano argument when the code is
     * non-empty.
     */
    private var planCode: String = ""
    private lateinit var appBarConfiguration: AppBarConfiguration
    /**
     * Assigned only in loadInterstitialAd, which onCreate calls only when noAds is false. If it
     * was never assigned, reading it in showInterstitialAd throws
     * UninitializedPropertyAccessException, and that method's catch then opens the selected screen
     * directly.
     */
    lateinit var interstitial: InterstitialAd
    private var prefs: SharedPreferences? = null
    /**
     * A single editor shared by all methods and created in onCreate. Every later !! use relies on
     * onCreate having run first. Puts from different methods pile up in it until one of them calls
     * commit or apply.
     */
    private var prefsEditor: SharedPreferences.Editor? = null
    /**
     * dataChanged is called after the SAL professor or student flags change, so the platform
     * backup service schedules a backup of the updated preferences.
     */
    private var backupManager: BackupManager? = null
    /**
     * Theme index read from the "modo" preference. Values of 1 or more are passed to
     * ThemeHelper.themeFor before the layout is inflated. 0 keeps the manifest theme and is the
     * only value for which applyNavTint tints the drawer.
     */
    private var mode: Int = 0
    /**
     * True when compra_noads is stored, and forced on in onCreate for the pt_ra_paid and
     * pt_ra_paid_bemobi names. When true, no interstitial is loaded and showAdOrSkip always opens
     * the screen directly.
     */
    private var noAds: Boolean = false
    /**
     * Mirrors the "split" preference. It picks the start destination and the target of the Bible
     * entry: biblia_split when true, biblia_menu when false.
     */
    private var split: Boolean = false
    /**
     * Created on first access, so the split install service is only touched when a module-backed
     * entry is opened. The same instance must be used to register and unregister listeners, or an
     * unregister would not remove the listener that was added.
     */
    private val splitManagerLazy: SplitInstallManager by lazy { SplitInstallManagerFactory.create(this) }
    /**
     * Stays true until subscribeTopics has run its one-time subscriptions and stored
     * newPush=false. Every later subscribeTopics call then only subscribes the blog topic.
     */
    private var newPush: Boolean = true
    /**
     * Set from an invitedby or codsal dynamic link parameter. registerStudent stores it as
     * referred_by, and registerProfessor stores it as codigo, or "qualificado" when it is null.
     */
    private var invitedBy: String? = null
    /**
     * Cached SAL roles read from sal_professor and sal_aluno. updateNavigationMenu clears the
     * stored flag when the signed-in uid differs from the saved key, but these fields keep their
     * old value until the next onResume reads the preferences again.
     */
    private var professor: Boolean = false
    private var student: Boolean = false
    private var meusPlanos: Boolean = false
    /**
     * Read with getBoolean and a default of false, so it is never null after onCreate or onResume.
     * Callers unwrap it with !!.
     */
    private var apostolicaPurchase: Boolean? = false
    /**
     * Bible version key read from "versaob", falling back to the versaob string resource. It
     * decides whether the hymn entry is offered, and saveUserToDatabase writes it to the user
     * record.
     */
    private var version: String = "acf"
    /**
     * Request codes for startActivityForResult. Each login-gated feature has its own code, so
     * handleSignInResult can open the matching screen after sign-in. requestSignIn marks screens
     * whose return only refreshes the drawer header. The values must stay distinct: a duplicate
     * would send a result down the wrong branch of onActivityResult or startRequestedActivity.
     */
    private val requestLogin = 101
    private val requestSignIn = 111
    private val requestBackup = 102
    private val requestIntroducao = 103
    private val requestEstudos = 104
    private val requestOfertas = 105
    private val requestPersonagens = 106
    private val requestOracao = 107
    private val requestGame = 108
    private val requestAluno = 109
    private val requestProfessor = 110
    /**
     * Drives the "new" badge on sal_menu. It comes from newflag4, which is stored as false the
     * first time the SAL entry is tapped, and the badge disappears on the next onResume.
     */
    private var newFlag: Boolean = true
    /**
     * Chance out of ten that a gated menu tap shows an interstitial. With 6, a random draw from 1
     * to 10 shows the ad for draws 1 through 6. onCreate overrides the value with the
     * ninterstitial remote config string when it is non-empty and numeric.
     */
    private var interstitialEvery: Int = 6


    /**
     * Fills the drawer header from the signed-in Firebase user and makes the name, email, photo
     * and container open the profile or the login flow. Any missing view, failed cast or other
     * exception is caught and only logged, which leaves the header as inflated. onCreate calls it,
     * and onActivityResult calls it again for requestSignIn results, so changes made on the
     * profile or follow-up screens show on return.
     */
    protected fun updateProfileHeader(navigationView: NavigationView) {

        try{
            val relativeSign =  navigationView.getHeaderView(0).findViewById<View>(R.id.relativeSign) as RelativeLayout
            val imgInbox =  navigationView.getHeaderView(0).findViewById<View>(R.id.inbox) as ImageView
            val signInName =  navigationView.getHeaderView(0).findViewById<View>(R.id.nomeSignIn) as TextView
            val signInEmail = navigationView.getHeaderView(0).findViewById<View>(R.id.emailSignIn) as TextView
            val imgSignIn =  navigationView.getHeaderView(0).findViewById<View>(R.id.imgSignIn) as ImageView

            signInName.setOnClickListener {
                openProfileOrLogin()
            }
            relativeSign.setOnClickListener {
                openProfileOrLogin()
            }
            signInEmail.setOnClickListener {
                openProfileOrLogin()
            }
            imgSignIn.setOnClickListener {
                openProfileOrLogin()
            }
            // The inbox opens with no sign-in check, unlike the other header views.
            imgInbox.setOnClickListener {
                val intent = Intent(this, InboxMainActivity::class.java)
                this.startActivity(intent)
            }

            // user
            // check if signed in


            val auth = FirebaseAuth.getInstance()

            if (auth.currentUser != null) {

                var photoUrl = auth.currentUser!!.photoUrl
                val email = auth.currentUser!!.email
                val displayName = auth.currentUser!!.displayName
                // For accounts with a facebook.com provider, that provider's photo replaces the
                // account photo unless the account photo URL contains "storage.example". When
                // there are several facebook.com entries, the last one wins. A null photoUrl
                // prints as "null", so in that case the provider photo is always taken.
                for (profile in auth.currentUser!!.providerData) {
                    val providerId = profile.providerId
                    if (providerId.contains("facebook.com")) {
                        if (!photoUrl.toString().contains("storage.example")) {
                            photoUrl = profile.photoUrl
                        }

                    }
                }
                // Empty or null name and email fall back to string resources, so a signed-in
                // header never shows blank text.
                if (!TextUtils.isEmpty(displayName)) {
                    signInName.text = displayName
                } else {
                    signInName.text = getString(R.string.app_name)
                }

                if (!TextUtils.isEmpty(email)) {
                    signInEmail.text = email
                } else {
                    signInEmail.text = getString(R.string.email)
                }

                // With no photo URL the image view keeps what it already shows. A failed Picasso
                // load swaps in the launcher icon, and a successful one needs no extra step.
                if (photoUrl != null) {

                    Picasso.get().load(photoUrl).transform(CircleTransform()).into(imgSignIn, object : Callback {
                        override fun onSuccess() {
                        }

                        override fun onError(e: Exception?) {
                            imgSignIn.setImageResource(R.mipmap.ic_launcher)
                        }
                    })


                }

            } else {
                // The signed-out state resets all three views, so a refresh after sign-out removes
                // the previous user's name, email and photo.
                signInName.text = getString(R.string.header_title)
                signInEmail.text = getString(R.string.header_email)
                imgSignIn.setImageResource(R.mipmap.ic_launcher)
            }
        }catch (e:Exception){
            Log.d("Profile", "error auth:" + e.localizedMessage)
        }

    }

    /**
     * Signed-in users get LoginProfileActivity with requestSignIn, whose result refreshes the
     * header. Everyone else goes through the AuthUI flow with requestLogin, and after a successful
     * sign-in startRequestedActivity opens the same profile screen.
     */
    protected  fun openProfileOrLogin(){
        val auth = FirebaseAuth.getInstance()

        if (auth.currentUser != null) {
            val intent = Intent(this, LoginProfileActivity::class.java)

            this.startActivityForResult(intent, requestSignIn)
        } else {
            startLoginFlow(requestLogin)
        }
    }


    /**
     * Shows a long snackbar anchored on the drawer layout. Any exception is swallowed, so a
     * callback such as an install listener that fires after the layout is gone does not crash the
     * screen.
     */
    private fun showSnackbar( id: Int) {
        try {

            Snackbar.make(findViewById<DrawerLayout>(R.id.drawer_layout), id, Snackbar.LENGTH_LONG).show()
        } catch (exception: Exception) {

        }

    }

    /**
     * Maps the request code of a finished sign-in to the screen that asked for it. Screens are
     * started with requestSignIn, so returning from them refreshes the header. requestAluno and
     * requestProfessor instead call the SAL registration methods, which need the user that sign-in
     * just set. Any code not listed here does nothing.
     */
    private fun startRequestedActivity(requestSign: Int) {
        if (requestSign == requestLogin) {
            val intent = Intent(this, LoginProfileActivity::class.java)

            this.startActivityForResult(intent, requestSignIn)
        }
        if (requestSign == requestBackup) {
            val intent = Intent(this, BackupActivity::class.java)

            this.startActivityForResult(intent, requestSignIn)
        }

        if (requestSign == requestPersonagens) {
            val intent = Intent(this, PersonagensMainActivity::class.java)

            this.startActivityForResult(intent, requestSignIn)
        }
        if (requestSign == requestOracao) {
            val intent = Intent(this, OracaoAPOActivity::class.java)

            this.startActivityForResult(intent, requestSignIn)
        }
        if (requestSign == requestOfertas) {
            val intent = Intent(this, OfertasMainActivity::class.java)

            this.startActivityForResult(intent, requestSignIn)
        }
        if (requestSign == requestEstudos) {
            val intent = Intent(this, EstudosMainActivity::class.java)

            this.startActivityForResult(intent, requestSignIn)
        }

        if (requestSign == requestIntroducao) {
            val intent = Intent(this, IntroducaoAPOActivity::class.java)

            this.startActivityForResult(intent, requestSignIn)
        }

        if (requestSign == requestGame) {
            val intent = Intent(this, GameMainActivity::class.java)

            this.startActivityForResult(intent, requestSignIn)
        }

        if (requestSign == requestAluno) {
            this.registerStudent()
        }

        if (requestSign == requestProfessor) {
            this.registerProfessor()
        }

    }

    /**
     * Writes the signed-in user's profile to users/<uid> once the instance ID token arrives, then
     * copies a stored purchase record to apostolica/<uid>. The work runs inside a success
     * listener, so it completes after handleSignInResult has already returned. It relies on
     * currentUser still being set at that point.
     */
    private fun saveUserToDatabase() {

        val instanceId = FirebaseInstanceId.getInstance()
        instanceId.instanceId.addOnSuccessListener { instanceIdResult ->
            val auth = FirebaseAuth.getInstance()
            val user = auth.currentUser


            val userId = user!!.uid
            val refreshedToken = instanceIdResult.token
            Log.v("token", "token received")
            val localeDevice = Locale.getDefault().language
            // The country comes from the network operator's ISO code. A missing telephony service
            // or any exception leaves it empty, and an empty value is not written.
            var simCountryIso = ""
            try {
                val tm = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?


                if (tm != null)
                    simCountryIso = tm.networkCountryIso
            }catch (e:Exception) {
                simCountryIso = ""
            }

            val database = FirebaseDatabase.getInstance()
            val firebaseRef = database.reference
            val userRef = firebaseRef.child("users").child(userId)

            // Only non-empty values go into the map, and updateChildren only touches the keys it
            // is given, so existing fields are never blanked. Keys that contain slashes are paths
            // below users/<uid>. For example, token t1 also sets users/<uid>/notificationTokens/t1
            // to "true", and version acf sets users/<uid>/versions/acf.
            val childUpdates = HashMap<String, Any>()
            if (!TextUtils.isEmpty(user.displayName)) {
                childUpdates["username"] = user.displayName!!
            }
            if (!TextUtils.isEmpty(user.email)) {
                childUpdates["email"] = user.email!!
            }
            if (!TextUtils.isEmpty(localeDevice)) {
                childUpdates["language"] = localeDevice
            }


            if (!TextUtils.isEmpty(refreshedToken)) {
                childUpdates["tokenid"] = refreshedToken
                childUpdates["/notificationTokens/$refreshedToken"] = "true"
            }

            if (!TextUtils.isEmpty(simCountryIso)) {
                childUpdates["country"] = simCountryIso
            }

            if (!TextUtils.isEmpty(getVersion())) {
                childUpdates["version"] = getVersion()
                childUpdates["/versions/${getVersion()}"] = "true"
            }


            // "os" is always written, even when every other value was empty.
            childUpdates["os"] = "android"
            userRef.updateChildren(childUpdates)

            // Purchase data
            val json = prefs!!.getString("purchaseData", null)
            // purchaseData holds a JSON purchase receipt, and all seven fields read below must be
            // present. A missing field or malformed JSON throws, the empty catch swallows it, and
            // nothing is written to apostolica.
            if (json != null && json != "") {
                try {
                    val jsonData = JSONObject(json)

                    val orderId = jsonData.getString("orderId")
                    val packageName = jsonData.getString("packageName")
                    val productId = jsonData.getString("productId")
                    val purchaseTime: Long = jsonData.getLong("purchaseTime")
                    val purchaseState = jsonData.getInt("purchaseState")
                    val purchaseToken = jsonData.getString("purchaseToken")
                    val autoRenewing = jsonData.getBoolean("autoRenewing")

                    // setValue replaces the whole apostolica/<uid> node with this object, which
                    // pairs the receipt fields with the current token.
                    val userApostolica = UserApostolica(orderId, packageName, productId, purchaseTime, purchaseState, purchaseToken, autoRenewing, "android", true, refreshedToken)

                    firebaseRef.child("apostolica").child(userId).setValue(userApostolica)

                } catch (e: Exception) { }
            }


        }
    }

    /**
     * Offers three hymnals and a hymn search when ThemeHelper.hasHinario accepts the current
     * version. Otherwise a snackbar says the feature is Portuguese only. The chosen hymnal code is
     * saved as "hino" before the hymnal screen starts. The target screens are started by class
     * name, and openModuleOrDownload only calls this method once the hinario module reports as
     * installed.
     */
    private fun showHinarioDialog() {
        try{
            if(ThemeHelper.hasHinario(version)) {
                val items = arrayOfNulls<CharSequence>(4)
                items[0] = getString(R.string.cc_menu)
                items[1] = getString(R.string.nc_menu)
                items[2] = getString(R.string.hcc_menu)
                items[3] = getString(R.string.pesquisa_hino_menu)

                val builder = AlertDialog.Builder(this)
                builder.setTitle(getString(R.string.hinarios_menu))
                builder.setItems(items) { dlg, item ->
                    if (item == 0) {
                        prefsEditor!!.putString("hino", "cc")
                        prefsEditor!!.commit()
                        val intent = Intent().setClassName(this.packageName,
                                "com.pelnevio.hinario.HinarioTabMainActivity")
                        startActivity(intent)
                        dlg?.cancel()
                    }
                    if (item == 1) {
                        prefsEditor!!.putString("hino", "nc")
                        prefsEditor!!.commit()
                        val intent = Intent().setClassName(this.packageName,
                                "com.pelnevio.hinario.HinarioTabMainActivity")
                        startActivity(intent)
                        dlg?.cancel()
                    }
                    if (item == 2) {
                        prefsEditor!!.putString("hino", "hcc")
                        prefsEditor!!.commit()
                        val intent = Intent().setClassName(this.packageName,
                                "com.pelnevio.hinario.HinarioTabMainActivity")
                        startActivity(intent)
                        dlg?.cancel()
                    }

                    // The search entry stores nothing and opens the hymn search screen directly.
                    if (item == 3) {
                        val intent = Intent().setClassName(this.packageName,
                                "com.pelnevio.hinario.HinarioBuscaActivity")
                        startActivity(intent)
                        dlg?.cancel()
                    }
                }

                val alert = builder.create()
                alert.show()
            }else{
                Snackbar.make(findViewById<DrawerLayout>(R.id.drawer_layout), "For now this is only available in Portuguese, if you want a Hym in another language please send us a e-mail", Snackbar.LENGTH_LONG).show()
            }

        }catch (exception:Exception) {

        }
    }

    /**
     * Any language code containing "pt" gets the Portuguese blog, and every other language gets
     * the English one. Exceptions are ignored, so a failed open leaves the drawer as it was.
     */
    private fun openBlog() {

        try{
            val localeDevice = Locale.getDefault()
            if (localeDevice.language != null) {
                val language = Locale.getDefault().language
                if (language.contains("pt")) {
                    ThemeHelper.openUrl(this, "https://blog-pt.example/posts/", "Blog")
                } else {
                    ThemeHelper.openUrl(this, "https://blog-en.example/blog/", "Blog")
                }
            }

        }catch (e:Exception) { }

    }

    /**
     * Enrols the current user as a SAL student. It saves the flag and the uid as sal_aluno_key,
     * which updateNavigationMenu later checks against the signed-in uid, and asks for a backup. It
     * then marks the user in the default database and at gep/users/<uid> in the second database,
     * and opens the lessons screen. Both the current user and invitedBy are unwrapped with !!, so
     * a signed-in user and an invitation code are preconditions.
     */
    private fun registerStudent() {

        val auth = FirebaseAuth.getInstance()
        val currentUser = auth.currentUser

        prefsEditor!!.putBoolean("sal_aluno", true)
        prefsEditor!!.putString("sal_aluno_key", currentUser!!.uid)
        prefsEditor!!.commit()
        backupManager!!.dataChanged()

        val childUpdates = HashMap<String, Any>()
        childUpdates["aluno"] = true

        val database = FirebaseDatabase.getInstance()
        val firebaseRef = database.reference
        firebaseRef.child("users").child(currentUser.uid).updateChildren(childUpdates)

        val databaseBible = FirebaseDatabase.getInstance("https://gep-database.example/")
        val rootRef = databaseBible.reference
        val userRef =  rootRef.child("gep").child("users").child(currentUser.uid)

        val childUpdatesGep = HashMap<String, Any>()
        childUpdatesGep["aluno"] = true
        childUpdatesGep["codigo"] = "aluno"
        childUpdatesGep["referred_by"] = invitedBy!!
        userRef.updateChildren(childUpdatesGep)


        val intent = Intent(this, SalAulasActivity::class.java)
        intent.putExtra("tipo", "Aluno")
        this.startActivityForResult(intent, requestSignIn)

    }

    /**
     * Enrols the current user as a SAL professor with the same steps, resetting salqualificado to
     * 0. Without an invitation code, codigo becomes "qualificado". Name and email default to empty
     * strings and are written under questionario/ in the second database. The screen opened is
     * SalMainActivity with tipo Professor.
     */
    private fun registerProfessor() {

        val auth = FirebaseAuth.getInstance()
        val currentUser = auth.currentUser

        // apply saves salqualificado at once, and the commit below writes the remaining puts from
        // the same shared editor.
        prefsEditor!!.putInt("salqualificado", 0).apply()
        prefsEditor!!.putBoolean("sal_professor", true)
        prefsEditor!!.putString("sal_professor_key", currentUser!!.uid)
        prefsEditor!!.commit()
        backupManager!!.dataChanged()

        val childUpdates = HashMap<String, Any>()
        childUpdates["professor"] = true
        val database = FirebaseDatabase.getInstance()
        val firebaseRef = database.reference
        firebaseRef.child("users").child(currentUser.uid).updateChildren(childUpdates)

        val databaseBible = FirebaseDatabase.getInstance("https://gep-database.example/")
        val rootRef = databaseBible.reference
        val userRef =  rootRef.child("gep").child("users").child(currentUser.uid)
        val childUpdatesGep = HashMap<String, Any>()
        childUpdatesGep["professor"] = true
        childUpdatesGep["codigo"] = invitedBy ?: "qualificado"
        childUpdatesGep["questionario/nome/"] = currentUser.displayName ?: ""
        childUpdatesGep["questionario/email/"] = currentUser.email ?: ""
        userRef.updateChildren(childUpdatesGep)

        val intent = Intent(this, SalMainActivity::class.java)
        intent.putExtra("tipo", "Professor")
        this.startActivityForResult(intent, requestSignIn)
    }

    /**
     * Picks pt or en from the device language: any code containing "pt" gives pt, any other gives
     * en, and an exception falls back to pt. Then it subscribes to FCM topics. The full set runs
     * only while newPush is true and ends by storing newPush=false, so it happens once per stored
     * preferences. The blog topic is subscribed again on every call, which FCM treats as a repeat
     * of an existing subscription.
     */
    private fun subscribeTopics(){

        var language: String
        try {
            if (Locale.getDefault().language != null) {
                val localeDevice = Locale.getDefault().language
                if (localeDevice.contains("pt")) {
                    language = "pt"
                } else {
                    language = "en"
                }
            } else {
                language = "pt"
            }
        } catch (e: Exception) {
            language = "pt"
        }

        if(newPush){

            // These branches compare the literal "pt_kja" with other names. As written, the
            // apostolica and fbc branches never run, and the final branch subscribes the PT or EN
            // set for the chosen language.
            if("pt_kja" == "apostolica"){
                if (language == "pt") {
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

            }else if("pt_kja" == "fbc"){
                FirebaseMessaging.getInstance().subscribeToTopic("FBCplano")
                FirebaseMessaging.getInstance().subscribeToTopic("FBCdata")
                FirebaseMessaging.getInstance().subscribeToTopic("FBCdomingo")
                FirebaseMessaging.getInstance().subscribeToTopic("FBCnews")

            }else{

                if (language == "pt") {
                    FirebaseMessaging.getInstance().subscribeToTopic("PTplano")
                    FirebaseMessaging.getInstance().subscribeToTopic("PTdata")
                    FirebaseMessaging.getInstance().subscribeToTopic("PTdomingo")
                    FirebaseMessaging.getInstance().subscribeToTopic("PTnews")

                } else {
                    FirebaseMessaging.getInstance().subscribeToTopic("ENplano")
                    FirebaseMessaging.getInstance().subscribeToTopic("ENdata")
                    FirebaseMessaging.getInstance().subscribeToTopic("ENdomingo")
                    FirebaseMessaging.getInstance().subscribeToTopic("ENnews")

                }

            }
            // global, verseday and the bare language code ("pt" or "en") are subscribed whichever
            // branch ran.
            FirebaseMessaging.getInstance().subscribeToTopic("global")
            FirebaseMessaging.getInstance().subscribeToTopic("verseday")
            FirebaseMessaging.getInstance().subscribeToTopic(language)
            // These values are saved in the same commit as newPush=false, so they and the one-time
            // guard are written together.
            prefsEditor!!.putInt("pushdayF", 1)
            prefsEditor!!.putInt("pushplanoF", 1)
            prefsEditor!!.putInt("pushdataF", 1)
            prefsEditor!!.putInt("pushdomingoF", 1)
            prefsEditor!!.putInt("pushnewsF", 1)
            prefsEditor!!.putBoolean("newPush", false)
            prefsEditor!!.commit()
        }

        if("pt_kja" != "apostolica"){
            if (language == "pt") {
                FirebaseMessaging.getInstance().subscribeToTopic("PTblog")

            } else {

                FirebaseMessaging.getInstance().subscribeToTopic("ENblog")

            }
        }

    }

    /**
     * Reads the launch intent's URI. It stores the book, chapter and verse a reader link names,
     * opens an event, or passes any other http link to ThemeHelper.openUrl. It also reports an
     * opened push notification to the Facebook logger. A parse error such as a non-numeric chapter
     * is caught and logged. Puts made before the error then stay pending on the shared editor
     * until some later commit.
     */
    private fun handleAppLinks(){
        Log.v("deep", "entrei 1")
        try {
            val appLinkIntent = intent
            // deep_link starts as false. Only the reader-link branches set it back to true before
            // the commit.
            prefsEditor!!.putBoolean("deep_link", false)
            Log.v("App Links", "" + appLinkIntent.data)

            if (appLinkIntent.data != null)
            {
                val branchDeepLink = appLinkIntent.data!!.toString()
                val branchSplit = branchDeepLink.split("/").toTypedArray()

               // Event links carry the id between "&id=" and "&url=". For
               // "…eventos.php?x=1&id=42&url=y", eventos[0] is "42". Without "&id=", reading index
               // 1 throws, and the outer catch logs it.
               if(appLinkIntent.data!!.toString().contains("eventos.php")){
                   val eventoId = appLinkIntent.data!!.toString().split("&id=").toTypedArray()
                   val eventos = eventoId[1].split("&url=").toTypedArray()
                   Log.v("App Links", eventos[0])
                   if(eventos[0].isNotEmpty()) {
                       val intent = Intent(this, ShowEventActivity::class.java)
                       val bundle = Bundle()
                       bundle.putString("id", eventos[0])
                       intent.putExtras(bundle)
                       this.startActivity(intent)
                   }
               }else if(appLinkIntent.data!!.toString().contains("/app/") || appLinkIntent.data!!.toString().contains("/appkja/")) {


                   for (i in 0 until branchSplit.size) {
                       if (branchSplit[0].contentEquals("http:") || branchSplit[0].contentEquals("https:")) {
                           if (branchSplit[3].contentEquals("appkja") || branchSplit[3].contentEquals("app")) {
                               Log.v("App Links", "Entrei APP")
                               if (i == 5) {
                                   prefsEditor!!.putInt("ver", 1)
                                   prefsEditor!!.putInt("cap", 1)
                                   prefsEditor!!.putString("livro", ThemeHelper.bookFromLink(branchSplit[5]))

                               }

                               if (i == 6) {
                                   prefsEditor!!.putInt("ver", 1)
                                   val chapter = Integer.valueOf(branchSplit[i])
                                   prefsEditor!!.putInt("cap", chapter)

                               }

                               if (i == 7) {
                                   val verse = Integer.valueOf(branchSplit[i])
                                   prefsEditor!!.putInt("ver", verse)

                               }
                               prefsEditor!!.putBoolean("App Links", true)
                           } else {
                               // Used when part 3 is neither app nor appkja. Part 4 names the book
                               // and part 5 the chapter, the verse stays 1, and deep_link is set
                               // to true.
                               Log.v("App Links", "Entrei Biblia")
                               if (i == 4) {
                                   prefsEditor!!.putInt("ver", 1)
                                   prefsEditor!!.putInt("cap", 1)
                                   prefsEditor!!.putString("livro", ThemeHelper.bookFromLink(branchSplit[4]))

                               }
                               if (i == 5) {
                                   prefsEditor!!.putInt("ver", 1)
                                   val chapter = Integer.valueOf(branchSplit[i])
                                   prefsEditor!!.putInt("cap", chapter)
                                   prefsEditor!!.putString("livro", ThemeHelper.bookFromLink(branchSplit[4]))
                               }

                               prefsEditor!!.putBoolean("deep_link", true)

                           }

                       }

                       if (branchSplit[0].contentEquals("bibliajfa:")) {
                           if (i == 3) {
                               prefsEditor!!.putInt("ver", 1)
                               prefsEditor!!.putInt("cap", 1)
                               prefsEditor!!.putString("livro", ThemeHelper.bookFromLink(branchSplit[3]))

                           }
                           if (i == 4) {
                               prefsEditor!!.putInt("ver", 1)
                               val chapter = Integer.valueOf(branchSplit[i])
                               prefsEditor!!.putInt("cap", chapter)
                               prefsEditor!!.putString("livro", ThemeHelper.bookFromLink(branchSplit[3]))
                           }

                           prefsEditor!!.putBoolean("deep_link", true)
                       }
                       Log.v("App Links", "" + i + ": " + branchSplit[i])
                   }
               } else if((appLinkIntent.data!!.toString().contains("invitedby")) || (appLinkIntent.data!!.toString().contains("codsal")) || (appLinkIntent.data!!.toString().contains("/plano/")) || (appLinkIntent.data!!.toString().contains("/gepsal/"))|| (appLinkIntent.data!!.toString().contains(".page.link/")) ) {

                } else if(appLinkIntent.data!!.toString().contains("http") || appLinkIntent.data!!.toString().contains("https")){
                   ThemeHelper.openUrl(this, appLinkIntent.data!!.toString(), getString(R.string.app_name))
               }



                // Saves every put made above in one synchronous write, including the deep_link
                // reset. It only runs when the intent carries a URI.
                prefsEditor!!.commit()
            }
            // Notifications can carry a "push" bundle. When present, it and the intent action are
            // passed to the Facebook logger as a push open.
            val bundle = appLinkIntent.getBundleExtra("push")
            if (bundle != null) {

                val logger = AppEventsLogger.newLogger(this)
                logger.logPushNotificationOpen(bundle, appLinkIntent.action)
            }
        }catch (e:Exception) {
            Log.v("App Links", ""+e)
        }
    }

    /**
     * Facebook sign-in asks only for the email permission on top of its defaults.
     */
    private fun getFacebookPermissions(): List<String> {
        val selectedPermissions = ArrayList<String>()
        selectedPermissions.add("email")

        return selectedPermissions
    }

    /**
     * The empty list means Google sign-in requests no scopes beyond its defaults.
     */
    private fun getGooglePermissions(): List<String> {
        val selectedPermissions = ArrayList<String>()

        return selectedPermissions
    }

    /**
     * Resolves a Firebase Dynamic Link from the launch intent and acts on it. An invitedby link
     * offers student enrolment and a codsal link offers professor enrolment. Otherwise the URL
     * decides the target: a blog page, a reader position, a plan, a graph destination or a feature
     * screen. The listener is tied to this activity, so it is dropped if the activity stops first.
     * A synchronous failure when getting the link is swallowed.
     */
    private fun processDynamicLink() {
        try {
            FirebaseDynamicLinks.getInstance()
                    .getDynamicLink(intent)
                    .addOnSuccessListener(this) { pendingDynamicLinkData ->
                        var deepLink: Uri? = null
                        if (pendingDynamicLinkData != null) {
                            deepLink = pendingDynamicLinkData.link
                        }


                        val navController = Navigation.findNavController(this,R.id.nav_host_fragment)

                        // Uri.getBooleanQueryParameter is false when the parameter is absent or
                        // equals "false" or "0", ignoring case, and true for any other value. So
                        // "?invitedby=abc" enters this branch with code abc, while "?invitedby=0"
                        // does not.
                        if(deepLink != null && deepLink.getBooleanQueryParameter("invitedby", false)){
                            this.setInvitedBy(deepLink.getQueryParameter("invitedby"))
                            // Existing professors only get a notice. Anyone else gets an accept
                            // dialog, which enrols directly when signed in, or starts login with
                            // requestAluno so that handleSignInResult enrols after sign-in.
                            if (this.isProfessor()) {
                                this.showSnackbar(R.string.sal_ja_professor)
                            } else {
                                val builder = AlertDialog.Builder(this)
                                builder.setTitle(getString(R.string.sal_convidado_titulo))
                                builder.setMessage(getString(R.string.sal_convidado_texto))
                                builder.setPositiveButton("Aceito",
                                        DialogInterface.OnClickListener { _, _ ->
                                            val auth = FirebaseAuth.getInstance()

                                            if (auth.currentUser != null) {
                                                registerStudent()

                                            } else {
                                                this.startLoginFlow(requestAluno)
                                            }
                                        })

                                builder.setNegativeButton("Cancelar",
                                        DialogInterface.OnClickListener { dialog, _ -> dialog.cancel() })
                                builder.show()
                            }
                        } else if(deepLink != null && deepLink.getBooleanQueryParameter("codsal", false)){
                            this.setInvitedBy(deepLink.getQueryParameter("codsal"))
                            // A professor invitation is offered only to users who are neither
                            // professor nor student. Otherwise the code is stored and nothing else
                            // happens.
                            if(!this.isProfessor() && !this.isStudent()) {
                                val builder = AlertDialog.Builder(this)
                                builder.setTitle(getString(R.string.sal_convidado_titulo))
                                builder.setMessage(getString(R.string.sal_convidado_texto_prof))
                                builder.setPositiveButton("Aceito",
                                        DialogInterface.OnClickListener { _, _ ->
                                            val auth = FirebaseAuth.getInstance()

                                            if (auth.currentUser != null) {
                                                registerProfessor()

                                            } else {
                                                this.startLoginFlow(requestProfessor)
                                            }
                                        })

                                builder.setNegativeButton("Cancelar",
                                        DialogInterface.OnClickListener { dialog, _ -> dialog.cancel() })
                                builder.show()
                            }

                        }else{
                                Log.v("Dynamic TESTE", "Entrei 12")
                                if (deepLink != null) {
                                    Log.v("Dynamic TESTE", "" + deepLink!!)
                                    val dynamic = deepLink!!.toString()
                                    val dynamicTitle = deepLink!!.toString()
                                    if(dynamic.contains("/blog/")){
                                        ThemeHelper.openUrl(this, dynamic, dynamicTitle)
                                    } else if(dynamic.contains("/app/")) {
                                        val branchSplit = dynamic.split("/").toTypedArray()
                                        for (i in 0 until branchSplit.size) {
                                            if (branchSplit[0].contentEquals("http:") || branchSplit[0].contentEquals("https:")) {
                                                if (branchSplit[3].contentEquals("app")) {
                                                    Log.v("Dynamic", "Entrei APP")
                                                    if (i == 5) {
                                                        prefsEditor?.putInt("ver", 1)
                                                        prefsEditor?.putInt("cap", 1)
                                                        prefsEditor?.putString("livro", ThemeHelper.bookFromLink(branchSplit[5]))

                                                    }

                                                    if (i == 6) {
                                                        prefsEditor?.putInt("ver", 1)
                                                        // Any query text is cut off first, so "16?x=1" gives
                                                        // 16. A value that is not a number is skipped
                                                        // instead of throwing, and the default of 1 set
                                                        // earlier stays.
                                                        val chapter = branchSplit[i].substringBefore("?").toIntOrNull()
                                                        if (chapter != null) prefsEditor?.putInt("cap", chapter)
                                                    }

                                                    if (i == 7) {
                                                        val verse = branchSplit[i].substringBefore("?").toIntOrNull()
                                                        if (verse != null) prefsEditor?.putInt("ver", verse)

                                                    }
                                                }
                                            }

                                            Log.v("Dynamic", "" + i + ": " + branchSplit[i])
                                        }
                                        // One commit saves the whole position, so the reader never
                                        // sees a book without its chapter and verse.
                                        prefsEditor?.commit()
                                    } else if(dynamic.contains("/plano/")) {
                                        Log.v("Dynamic Plano", "" +deepLink)
                                        // codplano is stored through setPlanCode, and a missing
                                        // value becomes the empty string.
                                        if(deepLink.getBooleanQueryParameter("codplano", false)){
                                            val cod =  deepLink.getQueryParameter("codplano")
                                            this.setPlanCode(cod  ?: "")
                                        }
                                        val currentGraph = navController.graph

                                        val planoMenu = currentGraph.findNode(R.id.plano_menu)
                                        val cod = this.getPlanCode()
                                        // The plan code rides along as the default of a cod_plano
                                        // argument on the plano_menu node. The destination can
                                        // read it without a Bundle being passed to navigate.
                                        if(cod!="" && planoMenu != null) {
                                            val argBuilder = NavArgument.Builder()
                                            argBuilder.setType(NavType.StringType)
                                            argBuilder.setDefaultValue(this.getPlanCode())
                                            planoMenu.addArgument("cod_plano", argBuilder.build())
                                        }

                                        findViewById<NavigationView>(R.id.nav_view).setCheckedItem(R.id.plano_menu)
                                        navController.navigate(R.id.plano_menu)

                                        // The argument is removed straight after navigate, so
                                        // later drawer taps on plano_menu carry no plan code.
                                        planoMenu?.removeArgument("cod_plano")



                                    } else if(dynamic.contains("/gepsal/")) {
                                        val intent = Intent(this, SalIntroActivity::class.java)
                                        this.startActivity(intent)
                                    } else if(dynamic.contains("/temas/")) {
                                        findViewById<NavigationView>(R.id.nav_view).setCheckedItem(R.id.temas_menu)
                                        navController.navigate(R.id.temas_menu)
                                    } else if(dynamic.contains("/perfil/")) {
                                        findViewById<NavigationView>(R.id.nav_view).setCheckedItem(R.id.perfil_menu)
                                        navController.navigate(R.id.perfil_menu)
                                    } else  if(dynamic.contains("/more/")) {
                                        findViewById<NavigationView>(R.id.nav_view).setCheckedItem(R.id.more_menu)
                                        navController.navigate(R.id.more_menu)
                                    } else if(dynamic.contains("land")) {
                                        // Here intent still means the activity's launch intent,
                                        // and its extras are replaced with an empty Bundle. The
                                        // local val below shadows it for the new screen.
                                        intent.replaceExtras(Bundle())
                                        val intent = Intent(this, SubApostolicaActivity::class.java)
                                        this.startActivity(intent)
                                    } else if (dynamic.contains("/nivlivebuy/")) {
                                        // Every "pt_kja" == "huaapp" test in this class compares
                                        // two different literals. As written, the Class.forName
                                        // branches never run and the plain class reference is
                                        // used.
                                        if ("pt_kja" == "huaapp") {
                                            val intent = Intent(this, Class.forName("com.pelnevio.bibleoffline_pt_ra.bibleoffline.nivlivebuy.NivLiveBuyActivityHuapp"))
                                            this.startActivity(intent)
                                        } else {
                                            val intent = Intent(this, NivLiveBuyActivity::class.java)
                                            this.startActivity(intent)
                                        }
                                    } else if (dynamic.contains("/devocional/")) {
                                        val intent = Intent(this, DevocionaisActivity::class.java)
                                        this.startActivity(intent)
                                    } else if (dynamic.contains("/mapa/")) {
                                        if ("pt_kja" == "huaapp") {
                                            val intent = Intent(this, Class.forName("com.pelnevio.bibleoffline_pt_ra.bibleoffline.mapa.MapaHuappActivity"))
                                            this.startActivity(intent)
                                        } else {
                                            val intent = Intent(this, MapaActivity::class.java)
                                            this.startActivity(intent)
                                        }
                                    } else if (dynamic.contains("/lang/")) {
                                        val intent = Intent(this, LangNewActivity::class.java)
                                        this.startActivity(intent)
                                    } else if (dynamic.contains("/bookmark/")) {
                                        val intent = Intent(this, CardBookmark::class.java)
                                        this.startActivity(intent)
                                    } else if (dynamic.contains("/busca/")) {
                                        val intent = Intent(this, NewBuscaActivity::class.java)
                                        this.startActivity(intent)
                                    } else if (dynamic.contains("/dicionario/")) {
                                        val intent = Intent(this, DicionarioActivity::class.java)
                                        this.startActivity(intent)
                                    } else if (dynamic.contains("/notes/")) {
                                        val intent = Intent(this, CardNote::class.java)
                                        this.startActivity(intent)
                                    } else if (dynamic.contains("/inbox/")) {
                                        val intent = Intent(this, InboxMainActivity::class.java)
                                        this.startActivity(intent)
                                    }else if (dynamic.contains("/games/")) {
                                        val intent = Intent(this, GameMainActivity::class.java)
                                        this.startActivity(intent)
                                    }else if (dynamic.contains("/profetizando/")) {
                                        val intent = Intent(this, ProfetizandoMainActivity::class.java)
                                        intent.putExtra("tipo", "profetizando")
                                        this.startActivity(intent)
                                    }else if (dynamic.contains("/talmidim/")) {
                                        val intent = Intent(this, TalmidimActivityAnimation::class.java)
                                        this.startActivity(intent)
                                    }else if (dynamic.contains("/miaf/")) {
                                        val intent = Intent(this, ProfetizandoMainActivity::class.java)
                                        intent.putExtra("tipo", "miaf")
                                        this.startActivity(intent)
                                    }else if (dynamic.contains("/lumo/")) {
                                        val intent = Intent(this, ProfetizandoMainActivity::class.java)
                                        intent.putExtra("tipo", "lumo")
                                        this.startActivity(intent)
                                    }else if (dynamic.contains("/nmm/")) {
                                        val intent = Intent(this, ProfetizandoMainActivity::class.java)
                                        intent.putExtra("tipo", "tab_devocionais_nmn_1")
                                        this.startActivity(intent)
                                    }
                                }

                        }


                    }
        } catch (e:Exception) {

        }

    }

    /**
     * Builds the AuthUI provider list from literal name checks. As written, "pt_kja" adds Google,
     * skips Facebook because it is neither pt_ra nor huaapp, and always adds email. The result is
     * [Google, Email]. The email provider requires a name and allows new accounts.
     */
    private fun buildAuthProviders(): List<AuthUI.IdpConfig> {
        val selectedProviders = ArrayList<AuthUI.IdpConfig>()
        if ("pt_kja" != "huaapp") {
            val gBuilder = AuthUI.IdpConfig.GoogleBuilder()
            gBuilder.setScopes(this.getGooglePermissions())
            val googleProvider = gBuilder.build()
            selectedProviders.add(googleProvider)
        }

        if ("pt_kja" == "pt_ra" || "pt_kja" == "huaapp") {
            val dBuilder = AuthUI.IdpConfig.FacebookBuilder()
            dBuilder.setPermissions(this.getFacebookPermissions())
            val facebookProvider = dBuilder.build()

            selectedProviders.add(facebookProvider)
        }

        val eBuilder = AuthUI.IdpConfig.EmailBuilder()
        eBuilder.setRequireName(true)
        eBuilder.setAllowNewAccounts(true)

        val emailProvider = eBuilder.build()

        selectedProviders.add(emailProvider)

        return selectedProviders
    }


    /**
     * Starts the screen saved in selectedMenuId. It runs directly from showAdOrSkip or after the
     * interstitial closes. The checks are separate ifs, but each id matches at most one of them,
     * so at most one screen starts, and an id with no branch starts nothing.
     */
    protected fun openSelectedScreen() {
        if (selectedMenuId == R.id.search_menu) {
            val intent = Intent(this, NewBuscaActivity::class.java)
            this.startActivity(intent)

        }
        if (selectedMenuId == R.id.devotionals_menu) {
            val intent = Intent(this, DevocionaisActivity::class.java)
            this.startActivity(intent)

        }

        if (selectedMenuId == R.id.anotacoes_menu) {
            val intent = Intent(this, CardNote::class.java)
            this.startActivity(intent)
        }

        if (selectedMenuId == R.id.bookmark_menu) {
            val intent = Intent(this, CardBookmark::class.java)
            this.startActivity(intent)
        }

        if (selectedMenuId == R.id.history_menu) {
            val intent = Intent(this, HistoryActivity::class.java)
            this.startActivity(intent)
        }

        if (selectedMenuId == R.id.campanha_menu) {
            val intent = Intent(this, MeusPlanosActivity::class.java)
            this.startActivity(intent)
        }
        // Quit asks for confirmation. Yes closes this activity and every activity below it in the
        // same task through finishAffinity, and No only dismisses the dialog.
        if (selectedMenuId == R.id.fechar_menu) {

            try{
                val builder = AlertDialog.Builder(this)

                builder.setMessage(getString(R.string.confirm_quit))
                builder.setCancelable(true)
                builder.setPositiveButton(getString(R.string.yes)) { dialog, id ->


                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

                        (this as Activity).finishAffinity()

                    } else {
                        androidx.core.app.ActivityCompat.finishAffinity(this)
                    }

                }
                builder.setNegativeButton(getString(R.string.no)) { dialog, _ -> dialog.cancel() }
                val alert = builder.create()
                alert.show()

            }catch (e:Exception){}


        }
    }

    /**
     * Results of login-gated flows go to handleSignInResult with their code. requestSignIn results
     * come back from the profile and follow-up screens and only refresh the header. Any other code
     * is ignored after the super call.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == requestProfessor || requestCode == requestAluno || requestCode == requestGame ||  requestCode == requestBackup || requestCode == requestLogin || requestCode == requestEstudos || requestCode == requestIntroducao || requestCode == requestOfertas || requestCode == requestOracao || requestCode == requestPersonagens) {
            handleSignInResult(resultCode, data, requestCode)
        }else if (requestCode == requestSignIn) {
            Log.v("Profile", "Entrei")
            val drawerNavigation = findViewById<NavigationView>(R.id.nav_view)
            this.updateProfileHeader(drawerNavigation)
        }

    }

    /**
     * RESULT_OK saves the user to the database and opens the screen the code asked for. Otherwise
     * a null response means the flow was closed without an error and shows "cancelled". A
     * NO_NETWORK error shows the no-internet message, and any other error shows the generic one.
     */
    private fun handleSignInResult( resultCode: Int, data: Intent?,  requestSign: Int) {
        val response = IdpResponse.fromResultIntent(data)

        // Successfully signed in
        if (resultCode == Activity.RESULT_OK) {
            this.saveUserToDatabase()
            this.startRequestedActivity(requestSign)
        } else {
            if (response == null) {
                // User pressed the back button.
                this.showSnackbar(R.string.sign_in_cancelled)
                return
            }

            if (response.error!!.errorCode == ErrorCodes.NO_NETWORK) {
                this.showSnackbar(R.string.no_internet_connection)
                return
            }

            this.showSnackbar(R.string.unknown_error)
        }
    }

    /**
     * Starts an on-demand install of module s and tracks it through a state listener. The listener
     * reacts only to updates whose session id matches the id from startInstall's success callback,
     * which starts at 0. It removes itself once the install reaches INSTALLED, FAILED or CANCELED.
     * On INSTALLED it calls openModuleOrDownload again, which now finds the module and opens it.
     */
    private fun requestModuleInstall(i:Int, s:String) {

        var sessionId = 0
        this.showSnackbar(R.string.download_module)

        val request = SplitInstallRequest
            .newBuilder()
            .addModule(s)
            .build()

        // Listener used to handle changes in state for install requests.
        lateinit var listener: SplitInstallStateUpdatedListener
        // Declared as lateinit first so the lambda can refer to itself when unregistering.
        listener = SplitInstallStateUpdatedListener { state ->
            if (state.sessionId() == sessionId) {
                when (state.status()) {
                    SplitInstallSessionStatus.UNKNOWN -> {
                        this.showSnackbar(R.string.problem_module)
                    }
                    SplitInstallSessionStatus.DOWNLOADING -> {
                        print("Downloading feature")

                        val totalBytes = state.totalBytesToDownload()
                        // This is the percentage of the download: 512 of 2048 bytes gives
                        // 512*100/2048 = 25. The value is computed but not shown anywhere.
                        val progress = (state.bytesDownloaded() * 100 / totalBytes)
                    }
                    SplitInstallSessionStatus.INSTALLED -> {
                        print("Feature ready to be used")
                        splitManagerLazy.unregisterListener(listener)
                        openModuleOrDownload(i, s)
                    }
                    SplitInstallSessionStatus.FAILED -> {
                        splitManagerLazy.unregisterListener(listener)
                        this.showSnackbar(R.string.problem_module)
                    }
                    SplitInstallSessionStatus.CANCELED -> {
                        splitManagerLazy.unregisterListener(listener)
                        this.showSnackbar(R.string.problem_module)
                    }
                }
            }
        }
        splitManagerLazy.registerListener(listener)
        splitManagerLazy.startInstall(request)
            .addOnFailureListener {
                try{
                    this.showSnackbar(R.string.problem_module)
                    splitManagerLazy.unregisterListener(listener)
                }catch (e:Exception){

                }

            }
            .addOnSuccessListener {
                sessionId = it
            }
            .addOnCompleteListener {
            }

    }

    /**
     * If module s is installed, "igrejas" opens the church screen by explicit package and class
     * name, and "hinario" opens the hymnal dialog. Any other installed module name does nothing.
     * When the module is missing, the install is requested, and on success the flow comes back
     * here.
     */
    private fun openModuleOrDownload(id: Int, s: String){
        if (splitManagerLazy.installedModules.contains(s)) {

            if (s.contentEquals("igrejas")) {
                val intent = Intent()
                intent.setClassName("com.pelnevio.bibleoffline_pt_kja",
                        "com.pelnevio.igrejas.IgrejasMainActivity")

                startActivity(intent)
            }else if(s.contentEquals("hinario")){

                this.showHinarioDialog()
            }

        }else {
            this.requestModuleInstall(id, s)
        }

    }

    /**
     * Replaces the item listener that NavigationUI.setupWithNavController installed, since a
     * NavigationView holds only one. Every drawer tap therefore goes through this when, and graph
     * destinations are reached with explicit navigate calls. After any branch the drawer closes,
     * and returning true marks the tapped item as selected.
     */
    fun setupNavigationListener(navView: NavigationView, b: NavController, c: DrawerLayout) {

        navView.setNavigationItemSelectedListener(NavigationView.OnNavigationItemSelectedListener { item ->

            // Handle navigation view item clicks here.
            val localeDevice = Locale.getDefault()
            val language = localeDevice.language
            Log.v("itemid", "" + item.itemId + " 2131362029")
            when (item.itemId){
                // isSplit rereads the preference, so the Bible entry follows a split change made
                // elsewhere without waiting for onResume.
                R.id.biblia_menu -> if (this.isSplit()) {
                        b.navigate(R.id.biblia_split)
                    } else {
                        b.navigate(R.id.biblia_menu)
                    }
                // Entries that set selectedMenuId and call showAdOrSkip may show an interstitial
                // first. The screen itself is started by openSelectedScreen.
                R.id.search_menu -> {
                    selectedMenuId = R.id.search_menu
                    this.showAdOrSkip()
                }
                R.id.devotionals_menu -> {
                    selectedMenuId = R.id.devotionals_menu
                    this.showAdOrSkip()
                }
                R.id.hinarios_menu -> {
                    // The hymnal comes from the on-demand hinario module. The id argument is only
                    // carried along to requestModuleInstall.
                    this.openModuleOrDownload(0, "hinario")

                }
                R.id.ads_menu -> {
                    if ("pt_kja" == "huaapp") {
                        val intent = Intent(this, Class.forName("com.pelnevio.bibleoffline_pt_ra.bibleoffline.ads.RemoveAdsActivityHuapp"))
                        this.startActivity(intent)
                    } else {
                        val intent = Intent(this, RemoveAdsActivity::class.java)
                        this.startActivity(intent)
                    }
                }
                R.id.anotacoes_menu -> {
                    selectedMenuId = R.id.anotacoes_menu
                    this.showAdOrSkip()
                }
                R.id.bookmark_menu -> {
                    selectedMenuId = R.id.bookmark_menu
                    this.showAdOrSkip()
                }
                R.id.versoes_menu -> {
                    val intent = Intent(this, LangNewActivity::class.java)
                    this.startActivity(intent)

                }
                R.id.progress_menu -> {
                    val intent = Intent(this, ProgressActivity::class.java)

                    this.startActivity(intent)

                }
                R.id.temas_menu -> {
                    // The spinner is shown before navigating. Within this class it is hidden only
                    // by showProgress(false).
                    val pbar = findViewById<ProgressBar>(R.id.progressBar6)
                    pbar.visibility = View.VISIBLE
                    b.navigate(R.id.temas_menu)
                }
                R.id.mulheres_menu -> {
                    // Women's themes reuse the temas_menu destination with a mulheres=true
                    // argument.
                    b.navigate(R.id.temas_menu, Bundle().apply { putBoolean("mulheres", true) })
                }
                R.id.church_menu -> {

                    val intent = Intent(this, MainIgrejasActivity::class.java)
                    this.startActivity(intent)

                }
                R.id.dicionario_menu -> {
                    Log.v("dicionario", "Vou entrar")
                    val intent = Intent(this, DicionarioActivity::class.java)

                    this.startActivity(intent)

                }
                R.id.plano_menu -> {

                    val pbar = findViewById<ProgressBar>(R.id.progressBar6)
                    pbar.visibility = View.VISIBLE

                    b.navigate(R.id.plano_menu)
                }
                R.id.mapa_menu ->{

                    if ("pt_kja" == "huaapp") {
                        val intent = Intent(this, Class.forName("com.pelnevio.bibleoffline_pt_ra.bibleoffline.mapa.MapaHuappActivity"))
                        this.startActivity(intent)
                    } else {
                        val intent = Intent(this, MapaActivity::class.java)
                        this.startActivity(intent)
                    }

                }
                R.id.history_menu -> {
                    selectedMenuId = R.id.history_menu
                    this.showAdOrSkip()
                }
                R.id.ic_menu_cloud_up_menu -> {
                    // Backup needs a signed-in user. Otherwise login runs with requestBackup, and
                    // a successful sign-in opens BackupActivity.
                    val auth = FirebaseAuth.getInstance()

                    if (auth.currentUser != null) {
                        val intent = Intent(this, BackupActivity::class.java)

                        this.startActivity(intent)
                    } else {
                        this.startLoginFlow(requestBackup)
                    }
                }
                R.id.about_menu -> {

                    val intent = Intent(this, ContactActivity::class.java)
                    this.startActivity(intent)

                }
                R.id.fechar_menu -> {
                    selectedMenuId = R.id.fechar_menu
                    this.showAdOrSkip()
                }
                R.id.settings_menu -> {
                    val intent = Intent(this, SettingsActivity::class.java)
                    // These extras ask SettingsActivity, as a PreferenceActivity, to show the
                    // general preference fragment directly and hide the header list.
                    intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SettingsActivity.GeneralPreferenceFragment::class.java.name)
                    intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true)
                    this.startActivity(intent)
                }
                R.id.nivlive_menu -> {
                    if ("pt_kja" == "huaapp") {
                        val intent = Intent(this, Class.forName("com.pelnevio.bibleoffline_pt_ra.bibleoffline.nivlivebuy.NivLiveBuyActivityHuapp"))
                        this.startActivity(intent)
                    } else {
                        val intent = Intent(this, NivLiveBuyActivity::class.java)
                        this.startActivity(intent)
                    }
                }
                R.id.apo_dicionario_menu -> {

                    val intent = Intent(this, DicionarioMainActivity::class.java)
                    this.startActivity(intent)

                }
                R.id.apo_introducao_menu -> {


                    // Each of these apostolica entries follows the same pattern. A signed-in user
                    // opens the screen now, and anyone else goes through login with the entry's
                    // own request code, so startRequestedActivity opens the screen after sign-in.
                    val auth = FirebaseAuth.getInstance()

                    if (auth.currentUser != null) {
                        val intent = Intent(this, IntroducaoAPOActivity::class.java)
                        this.startActivity(intent)
                    } else {
                        this.startLoginFlow(requestIntroducao)
                    }

                }
                R.id.apo_estudos_menu ->{


                    val auth = FirebaseAuth.getInstance()

                    if (auth.currentUser != null) {
                        val intent = Intent(this, EstudosMainActivity::class.java)
                        this.startActivity(intent)
                    } else {
                        this.startLoginFlow(requestEstudos)
                    }

                }
                R.id.apo_ofertas_menu -> {
                    val auth = FirebaseAuth.getInstance()

                    if (auth.currentUser != null) {
                        val intent = Intent(this, OfertasMainActivity::class.java)
                        this.startActivity(intent)
                    } else {
                        this.startLoginFlow(requestOfertas)
                    }
                }
                R.id.apo_personagens_menu -> {
                    val auth = FirebaseAuth.getInstance()

                    if (auth.currentUser != null) {
                        val intent = Intent(this, PersonagensMainActivity::class.java)
                        this.startActivity(intent)
                    } else {
                        this.startLoginFlow(requestPersonagens)
                    }
                }
                R.id.apo_biblia_assinar -> {
                    // Subscribers go to the apostolica main screen and everyone else to the
                    // subscription screen. updateNavigationMenu always hides this entry, so it
                    // cannot be tapped from the drawer.
                    if(getApostolicaPurchase()!!){
                        val intent = Intent(this, ApostolicaMainActivity::class.java)
                        this.startActivity(intent)
                    }else{
                        val intent = Intent(this, SubApostolicaActivity::class.java)
                        this.startActivity(intent)
                    }
                }
                R.id.apo_planos_menu -> {
                    val intent = Intent(this, PlanosApoActivity::class.java)
                    this.startActivity(intent)
                }
                R.id.apo_oracao_menu -> {
                    val auth = FirebaseAuth.getInstance()

                    if (auth.currentUser != null) {
                        val intent = Intent(this, OracaoAPOActivity::class.java)
                        this.startActivity(intent)
                    } else {
                        this.startLoginFlow(requestOracao)
                    }
                }
                R.id.apo_palavra_menu -> {
                    val intent = Intent(this, WebViewHelperActivity::class.java)
                    intent.putExtra("url", "https://drive.google.com/open?id=17OS_unmoY5O9YF9bt-X7cdudwZiVQxfu")
                    intent.putExtra("title", getString(R.string.apo_palavra_menu))
                    // CLEAR_TOP reuses an existing WebViewHelperActivity in the task and drops
                    // anything above it, rather than stacking a second copy.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    this.startActivity(intent)

                }
                R.id.game_menu -> {

                    val auth = FirebaseAuth.getInstance()

                    if (auth.currentUser != null) {
                        val intent = Intent(this, GameMainActivity::class.java)
                        this.startActivity(intent)
                    } else {
                        this.startLoginFlow(requestGame)
                    }

                }
                R.id.campanha_menu -> {
                    selectedMenuId = R.id.campanha_menu
                    // While meusplanos is still true, the first tap opens the news screen once and
                    // stores false. Taps after the next onResume go through showAdOrSkip to
                    // MeusPlanosActivity instead.
                    if (getMeusPlanos()) {

                        prefsEditor!!.putBoolean("meusplanos", false)
                        prefsEditor!!.commit()

                        val intent = Intent(this, MeusPlanosNewsActivity::class.java)

                        this.startActivity(intent)
                    } else {
                        this.showAdOrSkip()
                    }
                }
                R.id.sal_menu -> {
                    // The first tap clears newflag4. The badge then disappears when onResume runs
                    // updateNavigationMenu.
                    if (getNewFlag()) {

                        prefsEditor!!.putBoolean("newflag4", false)
                        prefsEditor!!.commit()
                    }

                    // The screen depends on the cached role: professors get SalMainActivity,
                    // students get the lessons screen, and others get the SAL introduction.
                    if (isProfessor()) {
                        val intent = Intent(this, SalMainActivity::class.java)
                        intent.putExtra("tipo", "Professor")
                        this.startActivity(intent)
                    } else if (isStudent()) {
                        val intent = Intent(this, SalAulasActivity::class.java)
                        intent.putExtra("tipo", "Aluno")

                        this.startActivity(intent)
                    } else {
                        val intent = Intent(this, SalIntroActivity::class.java)
                        this.startActivity(intent)
                    }
                }
                R.id.podcast_menu -> {
                    val intent = Intent(this, PodcastActivity::class.java)

                    this.startActivity(intent)
                }

                R.id.blob_menu ->this.openBlog()
                R.id.instagram_menu -> {
                    // The Instagram app is tried first with the locale-specific profile. If the
                    // app is not installed, ActivityNotFoundException falls back to the same
                    // profile on the web.
                    var uri = Uri.parse("http://instagram.com/_u/exampleapp_en")
                    if(Locale.getDefault().language.contains("pt")){
                        uri = Uri.parse("http://instagram.com/_u/exampleapp_pt")

                    }
                    val likeIng = Intent(Intent.ACTION_VIEW, uri)

                    likeIng.setPackage("com.instagram.android")

                    try {
                        startActivity(likeIng)
                    } catch (e: ActivityNotFoundException) {
                        val language = Locale.getDefault().language
                        if (language.contains("pt")) {
                            ThemeHelper.openUrl(this, "https://instagram.com/exampleapp_pt", getString(R.string.menu_instagram))
                        } else {
                            ThemeHelper.openUrl(this, "https://instagram.com/exampleapp_en", getString(R.string.menu_instagram))
                        }

                    }
                }
                R.id.youtube_menu -> {
                    var channel_id = "UCGB2DCh7uli6T_rumV06OTA"
                    if(language.contains("pt")){
                        channel_id = "UCK4YH4Uwr2x11SOGOiJiq3A"
                    }
                    // The channel id depends on whether the language contains "pt". If no app can
                    // handle the YouTube intent, the web channel page opens instead.
                    val intent = YouTubeIntents.createChannelIntent(this, channel_id)
                    try {
                        this.startActivity(intent)
                    } catch (ex: ActivityNotFoundException) {
                        ThemeHelper.openUrl(this, "https://www.youtube.com/c/ExampleChannel", getString(R.string.menu_youtube))
                    }

                }

                R.id.convide_menu -> {
                    // Builds a share text from the invite string, a space and newline, and the
                    // locale's invite link, then offers it through the system chooser.
                    var deppLinkFirebase: String

                    if (Locale.getDefault().language.contains("pt")) {
                        deppLinkFirebase = "https://invite-pt.example/app"
                    } else {

                        deppLinkFirebase = "https://invite-en.example/app"
                    }
                    var shareBody = getString(R.string.menu_convide_texto)
                    shareBody = shareBody + " \n " + deppLinkFirebase
                    val intent = Intent(Intent.ACTION_SEND)
                    intent.type = "text/plain"
                    intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.menu_convide))
                    intent.putExtra(Intent.EXTRA_TEXT, shareBody)
                    this.startActivity(Intent.createChooser(intent, getString(R.string.share)))
                }

                R.id.menterenovada_menu -> {
                    val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://partner-a.example/mr"))
                    this.startActivity(browserIntent)
                }
                R.id.pray_menu-> {
                    val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://partner-b.example/oremais"))
                    this.startActivity(browserIntent)
                }
                R.id.msgpt_menu->{

                    if ("pt_kja" == "huaapp") {
                        val intent = Intent(this, Class.forName("com.pelnevio.bibleoffline_pt_ra.bibleoffline.mensagem.BuyMsgActivityHuapp"))
                        this.startActivity(intent)
                    } else {
                        val intent = Intent(this, BuyMsgActivity::class.java)
                        this.startActivity(intent)
                    }

                }
                R.id.rpraise_menu -> {

                    val intent = Intent(this, RPraiseMainActivity::class.java)
                    this.startActivity(intent)

                }

            }

            c.closeDrawer(GravityCompat.START)
            return@OnNavigationItemSelectedListener true
        })


    }


    /**
     * Loads the preference-backed fields, applies the theme and builds the navigation graph with
     * the chosen start destination. It then wires the toolbar, the drawer and the item listener.
     * After that it subscribes topics, handles app and dynamic links, fills the header and counts,
     * and sets up interstitials. The steps from setContentView on depend on the views it inflates,
     * and the navigation wiring needs the graph assigned first.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        backupManager = BackupManager(this)


        prefs = getSharedPreferences("Options", MODE_PRIVATE)
        // Each field falls back to its default when a read returns null, so the getters never see
        // null except apostolicaPurchase.
        mode = prefs?.getInt("modo", 0)?: 0
        val disks = prefs?.getBoolean("salvarads", false)
        split = prefs?.getBoolean("split", false) ?: false
        apostolicaPurchase = prefs?.getBoolean("compra_apostolica", false)
        prefsEditor = prefs?.edit()
        newPush = prefs?.getBoolean("newPush", true) ?: true
        professor = prefs?.getBoolean("sal_professor", false) ?: false
        student = prefs?.getBoolean("sal_aluno", false) ?: false
        version = prefs?.getString("versaob", getString(R.string.versaob)) ?: getString(R.string.versaob)
        newFlag = prefs?.getBoolean("newflag4", true)?: true
        meusPlanos = prefs?.getBoolean("meusplanos", true)?: true

        Log.v("Sub - Your APP Main", apostolicaPurchase.toString())

        // setTheme must run before setContentView so the inflated views pick up the theme. Mode 0
        // keeps the manifest theme.
        if (mode >= 1) {

            setTheme(ThemeHelper.themeFor(mode, false))
        }

        // The two paid names store compra_noads=true and read it back right away. apply updates
        // the in-memory preferences at once, so later reads in onResume also see true.
        if ("pt_kja" == "pt_ra_paid" || "pt_kja" == "pt_ra_paid_bemobi") {
            prefsEditor?.putBoolean("compra_noads", true)
            noAds = prefs?.getBoolean("compra_noads", true) ?: true
            prefsEditor?.apply()
        } else {
            noAds = prefs?.getBoolean("compra_noads", false) ?: false
        }

        setContentView(R.layout.activity_main_drawer)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        try{
            setSupportActionBar(toolbar)
        }catch (e:Exception) {}

        // On KitKat and older the toolbar's scroll flags are cleared, so it stays fixed instead of
        // scrolling with the content.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            val params = toolbar.layoutParams as AppBarLayout.LayoutParams
            // clear all scroll flags
            params.scrollFlags = 0
            // set the new layout params back on
            toolbar.layoutParams = params

        }


        Log.v("intent extras 2", "" + intent.toString())
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        val navigationView = findViewById<NavigationView>(R.id.nav_view)
        val navController = Navigation.findNavController(this,R.id.nav_host_fragment)
        val inflater = navController.navInflater
        // The graph is inflated and given its start destination before it is assigned to the
        // controller, because the start destination has to be in place when the graph is set.
        val graph = inflater.inflate(R.navigation.mobile_navigation)
        if(split){
            graph.startDestination = R.id.biblia_split
        }else{
            graph.startDestination = R.id.biblia_menu
        }
        navController.graph = graph

        // appbar
        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        appBarConfiguration = AppBarConfiguration.Builder(
                R.id.biblia_menu, R.id.plano_menu, R.id.temas_menu, R.id.biblia_split)
                .setDrawerLayout(drawer)
                .setFallbackOnNavigateUpListener(object : AppBarConfiguration.OnNavigateUpListener {
                    // Returning false reports that up was not handled. NavigationUI.navigateUp
                    // then returns false, and onSupportNavigateUp falls through to the default
                    // behaviour.
                    override fun onNavigateUp(): Boolean {
                        return false
                    }

                })
                .build()
        setupActionBarWithNavController(navController, appBarConfiguration)
        // sidebar
        NavigationUI.setupWithNavController(navigationView, navController)
        // This must follow NavigationUI.setupWithNavController, because it replaces the item
        // listener that call installed.
        this.setupNavigationListener(navigationView, navController, drawer)

        // These run after the drawer is wired, because the dynamic link handler may navigate the
        // controller and check items in nav_view.
        subscribeTopics()
        handleAppLinks()
        processDynamicLink()
        this.updateProfileHeader(navigationView)
        updateBookmarkCounts(navigationView)

        val mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
        try {
            // A non-empty ninterstitial value replaces the default of 6. "3" gives about three ads
            // in ten gated taps, and a non-numeric value throws, is caught, and leaves 6 in place.
            if(mFirebaseRemoteConfig.getString("ninterstitial").isNotEmpty()) {
                this.interstitialEvery = Integer.valueOf(mFirebaseRemoteConfig.getString("ninterstitial"))
            }
        }catch (e:Exception) {}
        // Interstitials are loaded only for users without the no-ads purchase, and that leaves the
        // interstitial field unset for everyone else.
        if (!this.noAds) {
            this.loadInterstitialAd()
        }

        applyNavTint(navigationView)
    }

     /**
      * Rereads every preference-backed field, since other screens may have changed roles, split
      * mode, purchases or badges. It then rebuilds menu visibility. noAds is read with default
      * false here, and the paid names already stored true in onCreate.
      */
     override fun onResume() {
         super.onResume()
         Log.v("Chamei on Resume", "1")
        mode = prefs?.getInt("modo", 0)?: 0
        val disks = prefs?.getBoolean("salvarads", false)
        split = prefs?.getBoolean("split", false) ?: false
        apostolicaPurchase = prefs?.getBoolean("compra_apostolica", false)
        newPush = prefs?.getBoolean("newPush", true) ?: true
        professor = prefs?.getBoolean("sal_professor", false) ?: false
        student = prefs?.getBoolean("sal_aluno", false) ?: false
        version = prefs?.getString("versaob", getString(R.string.versaob)) ?: getString(R.string.versaob)
        newFlag = prefs?.getBoolean("newflag4", true)?: true
        meusPlanos = prefs?.getBoolean("meusplanos", true)?: true
        noAds = prefs?.getBoolean("compra_noads", false)?: false

        val drawerNavigation = findViewById<NavigationView>(R.id.nav_view)

         updateNavigationMenu(drawerNavigation)


     }

    /**
     * NavigationUI handles up and drawer opening for the top-level destinations. When it does not
     * handle it, the activity's default up behaviour runs.
     */
    override fun onSupportNavigateUp(): Boolean {
        val navController = Navigation.findNavController(this,R.id.nav_host_fragment)
        return (NavigationUI.navigateUp(navController,appBarConfiguration)
                || super.onSupportNavigateUp())
    }

    /**
     * Counts saved notes and highlights from preference keys on a background thread, then writes
     * the totals into the badges of the notes and bookmark entries. Keys "anotacoes_1",
     * "bookmark_2" and "cores_3" give 1 note and 2 bookmarks. A count of 0 leaves the badge text
     * as it was. Errors in either part are swallowed.
     */
    protected fun updateBookmarkCounts(navigationView: NavigationView){

        try{
            // count the saved entries off the main thread, then show them in the drawer
            doAsync {
                val allEntries = prefs!!.all
                var count = 0
                var countB = 0

                for (key in allEntries.keys) {
                    if(key.contains("anotacoes_")) {
                        count++
                    }

                    if(key.contains("bookmark_")  || key.contains("cores_")) {
                        countB++
                    }
                }

                uiThread {
                    try {
                        val imageBookmark = navigationView.menu.findItem(R.id.bookmark_menu).actionView.findViewById<View>(R.id.navdrawer_item) as TextView
                        if(countB>0){
                            imageBookmark.text = "" + countB
                        }
                        val imageAnotacoes = navigationView.menu.findItem(R.id.anotacoes_menu).actionView.findViewById<View>(R.id.navdrawer_item) as TextView
                        if(count>0){
                            imageAnotacoes.text = "" + count
                        }
                    }catch (e:Exception) {

                    }
                }
            }
        }catch (e:Exception) {

        }
    }

    /**
     * Sets which drawer entries are visible, the SAL badge and title, and the apostolica group
     * from literal name checks and cached fields. It also drops stored SAL roles that belong to
     * another uid. It runs on every onResume, so each visibility rule is applied again from the
     * current state.
     */
    protected fun updateNavigationMenu(navigationView: NavigationView){

        // update navigationview
        val imageAnotacoes = navigationView.menu.findItem(R.id.sal_menu).actionView.findViewById<View>(R.id.navdrawer_new) as ImageView
        if(newFlag){
            imageAnotacoes.visibility = View.VISIBLE
        }else{
            imageAnotacoes.visibility = View.GONE
        }
        // The subscribe entry is always hidden, so apo_biblia_assinar cannot be tapped from the
        // drawer.
        navigationView.menu.findItem(R.id.apo_biblia_assinar).isVisible = false

        if("pt_kja" != "mulher"){
            navigationView.menu.findItem(R.id.mulheres_menu).isVisible = false
        }

        // The first comparison is "pt_kja" == "pt_kja", so campanha_menu is always hidden.
        if("pt_kja" == "pt_kja" || "pt_kja" == "apostolica" ){
            navigationView.menu.findItem(R.id.campanha_menu).isVisible = false

        }
        // With the literal names as written, only the purchase flag matters here. Buyers see
        // rpraise instead of the hymnal entry, and the version check below can still hide the
        // hymnal.
        if("pt_kja" == "apostolica" ||  apostolicaPurchase!! ){
            navigationView.menu.findItem(R.id.hinarios_menu).isVisible = false
            navigationView.menu.findItem(R.id.rpraise_menu).isVisible = true

        } else {
            navigationView.menu.findItem(R.id.hinarios_menu).isVisible = true
            navigationView.menu.findItem(R.id.rpraise_menu).isVisible = false
        }
        if("pt_kja" == "fbc"){
            navigationView.menu.findItem(R.id.hinarios_menu).isVisible = false
            navigationView.menu.findItem(R.id.church_menu).isVisible = false
        }

        if("pt_kja" == "huaapp"){
            navigationView.menu.findItem(R.id.church_menu).isVisible = false
            navigationView.menu.findItem(R.id.pray_menu).isVisible = false
            navigationView.menu.findItem(R.id.youtube_menu).isVisible = false
        }

        if("pt_kja" == "apostolica"){
            navigationView.menu.findItem(R.id.sal_menu).isVisible = false
            navigationView.menu.findItem(R.id.church_menu).isVisible = false
            navigationView.menu.findItem(R.id.pray_menu).isVisible = false
            navigationView.menu.findItem(R.id.podcast_menu).isVisible = false
            navigationView.menu.findItem(R.id.blob_menu).isVisible = false
            navigationView.menu.findItem(R.id.instagram_menu).isVisible = false
            navigationView.menu.findItem(R.id.youtube_menu).isVisible = false
            navigationView.menu.findItem(R.id.convide_menu).isVisible = false
            navigationView.menu.findItem(R.id.msgpt_menu).isVisible = false
        }

        // Signed-in user
        val auth = FirebaseAuth.getInstance()
        val user = auth.currentUser
        // Roles are only checked for users with an email. A role stored under another uid is
        // cleared and backed up, while the cached field keeps its value until the next onResume.
        // An account with no stored key never matches, because the key defaults to "".
        if (user != null) {
            if(user.email != null){
                if (professor) {
                    if(user.uid.contentEquals(prefs?.getString("sal_professor_key", "").toString())) {
                        navigationView.menu.findItem(R.id.sal_menu).title = getString(R.string.sal_professor)
                    } else{
                        prefsEditor!!.putBoolean("sal_professor", false)
                        prefsEditor!!.apply()
                        backupManager!!.dataChanged()
                    }
                }else if (student) {
                    if(user.uid.contentEquals(prefs?.getString("sal_aluno_key", "").toString())) {
                        navigationView.menu.findItem(R.id.sal_menu).title = getString(R.string.sal_aluno)
                    } else{
                        prefsEditor!!.putBoolean("sal_aluno", false)
                        prefsEditor!!.apply()
                        backupManager!!.dataChanged()
                    }
                }
            }
        }

        // SAL is shown again here after the earlier branches. As written, the apostolica and
        // huaapp checks never hide it, so it ends up visible.
        try{
            val localeDevice = Locale.getDefault()
            if (localeDevice.language != null) {
                navigationView.menu.findItem(R.id.sal_menu).isVisible = true
                if("pt_kja" == "apostolica" ){
                    navigationView.menu.findItem(R.id.sal_menu).isVisible = false
                }
                if("pt_kja" == "huaapp" ){
                    navigationView.menu.findItem(R.id.sal_menu).isVisible = false
                }
            }
        }catch (e:Exception) {}


        // The apostolo_geral group follows the purchase flag exactly.
        if(apostolicaPurchase!!){
            navigationView.menu.findItem(R.id.apostolo_geral).isVisible = true
        }else{
            navigationView.menu.findItem(R.id.apostolo_geral).isVisible = false
        }

        // This runs last, so a version without hymns hides the entry even for users without the
        // purchase.
        if(!ThemeHelper.hasHinario(version)){
            navigationView.menu.findItem(R.id.hinarios_menu).isVisible = false
        }

    }

    /**
     * Shows or hides the spinner that the temas and plano drawer entries turn on before
     * navigating.
     */
    fun showProgress( show:Boolean) {
        if(show){

            val pbar = findViewById<ProgressBar>(R.id.progressBar6)
            pbar.visibility = View.VISIBLE

        }else{

            val pbar = findViewById<ProgressBar>(R.id.progressBar6)
            pbar.visibility = View.GONE
        }


    }

    /**
     * Mutes ads, creates the interstitial and loads it. Closing an ad starts loading the next one
     * and opens the screen chosen in selectedMenuId, which completes the path that
     * showInterstitialAd started. Any setup exception is swallowed, and then the interstitial may
     * remain unset.
     */
    protected fun loadInterstitialAd() {
        if (!this.noAds) {
            try {
                MobileAds.setAppVolume(0.1f)
                MobileAds.setAppMuted(true)
                interstitial = InterstitialAd(this)
                interstitial.adUnitId = getString(R.string.bannersinterstitial)
                val adRequest = AdRequest.Builder()
                        .addTestDevice("4DF57A12AE6E0C6583400CE1148ADFA8")
                        .addTestDevice("F975CDE573738FB22B3471657528D6C3")
                        .addTestDevice("2E5D1B982C2D7287694E88CCF83C0BC4")
                        .addTestDevice("B6F4FE01AD6844AA8EF2E7172193ABCC")
                        .build()

                interstitial.loadAd(adRequest)

                interstitial.adListener = object : AdListener() {
                    override fun onAdClosed() {
                        interstitial.loadAd(adRequest)
                        openSelectedScreen()

                    }
                }

            } catch (exception: Exception) {

            }

        }

    }

    /**
     * Launches the AuthUI sign-in screen with this activity's theme, the logo, the providers from
     * buildAuthProviders, and the terms and privacy links. The result returns to onActivityResult
     * with requestCode. Smart Lock is on, because "pt_kja" is not "huaapp".
     */
    protected fun startLoginFlow(requestCode: Int) {
        val enableSmartLock = !("pt_kja" == "huaapp")
        val providers = this.buildAuthProviders()

        // Create and launch sign-in intent
        val builder = AuthUI.getInstance()
            .createSignInIntentBuilder()
            .setTheme(ThemeHelper.themeFor(this.mode, false))
            .setLogo(R.mipmap.ic_launcher) // set logo drawable

            .setAvailableProviders(providers)
            .setTosUrl(ThemeHelper.termsUrl())
            .setPrivacyPolicyUrl(ThemeHelper.privacyUrl())
            .setIsSmartLockEnabled(enableSmartLock, enableSmartLock)

        this.startActivityForResult(builder.build(), requestCode)
    }

    fun setInvitedBy (invited: String?){
        invitedBy = invited
    }

    /**
     * Both this and updateToolbar only invalidate the options menu, so the menu is rebuilt on its
     * next display.
     */
    fun refreshOptionsMenu() {
        invalidateOptionsMenu()
    }

    fun updateToolbar() {
        invalidateOptionsMenu()
    }

    fun isStudent(): Boolean{
        return student
    }

    fun isProfessor(): Boolean{
        return professor
    }

    /**
     * Rereads the "split" preference, uses the cached value as the default, and stores the result
     * in the field.
     */
    fun isSplit(): Boolean{
        // The split reader's close button turns "split" off while this screen stays resumed.
        split = prefs?.getBoolean("split", split) ?: split
        return split
    }

    fun getMeusPlanos(): Boolean{
        return meusPlanos
    }

    fun getNewFlag(): Boolean{
        return newFlag
    }
    fun getVersion(): String{
        return version
    }

    /**
     * Nullable in type, but never null once onCreate has read the preference.
     */
    fun getApostolicaPurchase(): Boolean?{
        return apostolicaPurchase
    }

    fun getPlanCode(): String{
        return this.planCode
    }

    fun setPlanCode(planCode: String){
        this.planCode = planCode
    }

    /**
     * Sets the toolbar title and picks its colour from the theme mode. As ARGB ints, -0x1 is
     * opaque white, used in dark mode, and -0x1000000 is opaque black.
     */
    fun setToolbarTitle(title: String) {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setTitle(title)
        val isNigth = ThemeHelper.isDarkMode(mode)

        if (isNigth) {
            findViewById<Toolbar>(R.id.toolbar).setTitleTextColor(-0x1)
        } else {
            findViewById<Toolbar>(R.id.toolbar).setTitleTextColor(-0x1000000)
        }
    }

    /**
     * Only mode 0 gets the bottom_nav_color tint for drawer text and icons. From M onward the
     * theme-aware getColorStateList is used, and older releases use the single-argument form.
     */
    fun applyNavTint(navView: NavigationView) {
        if (this.mode == 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                navView.itemTextColor = resources.getColorStateList(R.color.bottom_nav_color, theme)
                navView.itemIconTintList = resources.getColorStateList(R.color.bottom_nav_color, theme)
            } else {
                navView.itemTextColor = resources.getColorStateList(R.color.bottom_nav_color)
                navView.itemIconTintList = resources.getColorStateList(R.color.bottom_nav_color)
            }


        }
    }

    /**
     * Rolls 1 to 10 and shows the interstitial when the roll is at most interstitialEvery. With 6,
     * rolls 1 through 6 show the ad and 7 through 10 open the screen directly. A value of 10 or
     * more always shows the ad, and 0 or less never does. Users with noAds always skip.
     */
    private fun showAdOrSkip() {

        if (!this.noAds) {
            if (Random().nextInt(10) + 1 <= interstitialEvery) {
                this.showInterstitialAd()
            } else {
                this.openSelectedScreen()
            }

        } else {
            this.openSelectedScreen()
        }
    }

    /**
     * A loaded ad is shown, and its close handler opens the screen. If no ad is ready, or reading
     * the interstitial throws (for example because it was never assigned), the screen opens
     * directly, so the tap is never lost.
     */
    public fun showInterstitialAd() {
        try {
            if(!this.noAds) {
                if (interstitial.isLoaded) {
                    interstitial.show()
                } else {
                    this.openSelectedScreen()
                }
            }

        } catch (e: Exception) {
            this.openSelectedScreen()
        }

    }

}
