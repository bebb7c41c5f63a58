/*
 * Drives the profile tab: it shows the signed-in user's name and photo or the app defaults, a
 * reading-progress bar computed from per-book counts in the "Options" preferences, and a
 * one-column list of menu cards that open other screens. A card click either starts an activity
 * directly or records pendingAction and goes through maybeShowInterstitial, which ends in
 * openPendingScreen. Sign-in runs through FirebaseUI with a request code, and onActivityResult
 * routes the result to handleSignInResult, which writes the user's profile to the Realtime
 * Database and then refreshes the UI or opens the backup screen. A banner ad is created only when
 * noAds is false, is loaded once after the first layout pass, and is paused, resumed and destroyed
 * with the fragment.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.auth

import android.app.Activity
import android.app.backup.BackupManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.preference.PreferenceActivity
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat

import com.pelnevio.bibleoffline_pt_kja.BuildConfig
import com.pelnevio.bibleoffline_pt_kja.R
import com.pelnevio.bibleoffline_pt_ra.android.resources.CircleTransform
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica.model.UserApostolica
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.auth.notes.NotesAdapter
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.bookmark.CardBookmark
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.YourAppMainActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.homedrawer.YourAppMainActivityDrawer
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.inbox.InboxMainActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.lang.LangNewActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.notes.CardNote
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.progress.ProgressActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.settings.SettingsActivity
import com.firebase.ui.auth.AuthUI
import com.firebase.ui.auth.ErrorCodes
import com.firebase.ui.auth.IdpResponse
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import com.pelnevio.bibleoffline_pt_kja.R.id as ViewIds
import app.model.CardInfo

import java.util.ArrayList
import java.util.HashMap
import java.util.Locale
import java.util.Random

import org.json.JSONObject

/**
 * onCreate fills prefs, noAds, modo and bibleVersion, and later steps read them;
 * computeReadingPercent and syncUserToDatabase dereference prefs with !!, so onCreate must run
 * before onCreateView or any sign-in result.
 */
class PerfilFragment : Fragment() {
    private var prefs: SharedPreferences? = null
    private var prefsEditor: SharedPreferences.Editor? = null
    private var modo = 0
    private var noAds: Boolean = false
    private var bibleVersion: String? = null
    /**
     * Rebuilt on every onCreateView; it is cleared first so that recreating the view does not
     * duplicate the cards.
     */
    private val menuItems = ArrayList<CardInfo>()
    /**
     * Both codes are matched in onActivityResult and handleRequestResult: SIGN_IN_REQUEST_CODE
     * only refreshes the header, while BACKUP_REQUEST_CODE opens BackupActivity once login
     * succeeds.
     */
    private val SIGN_IN_REQUEST_CODE = 101
    private val BACKUP_REQUEST_CODE = 102
    private var rootView: View? = null
    /**
     * Threshold out of 10 for maybeShowInterstitial: the default 6 gives the interstitial a
     * 6-in-10 chance. onCreateView may overwrite it from remote config.
     */
    private var ninterstitial: Int? = 6
    /**
     * Reading this lateinit property before it is assigned throws, and showInterstitialAd catches
     * that and falls through to openPendingScreen.
     */
    lateinit var interstitial: InterstitialAd
    private var adView: AdView? = null
    /**
     * Guards the global-layout listener so the banner loads only once per view; onDestroyView
     * resets it so a recreated view loads again.
     */
    private var adShown = false

    // Screen opened after the interstitial step
    private var pendingAction = R.id.imagebusca

    /**
     * Acts only when the host's class name matches home.YourAppMainActivity and not the drawer
     * variant. Any exception, for example from requireActivity while detached, is swallowed.
     */
    private fun updateMainActivityHeader() {
        try {
            if (!requireActivity().localClassName.contains("homedrawer.YourAppMainActivityDrawer")) {
                if (requireActivity().localClassName.contains("home.YourAppMainActivity")) {
                    (activity as? YourAppMainActivity)?.showHeader(false)
                    // The profile tab shows the host's progress bar before it opens; this tab is now shown.
                    (activity as? YourAppMainActivity)?.showProgress(false)
                }
            }
        } catch (e: Exception) {

        }
    }

    /**
     * Picks an adaptive banner width in dp. For example, a 1080 px wide container at density 2.625
     * gives 1080 / 2.625 = 411 dp.
     */
    private fun computeAdSize(): AdSize {
        // Determine the screen width to use for the ad width.
        val display = activity?.windowManager?.defaultDisplay
        val outMetrics = DisplayMetrics()
        display?.getMetrics(outMetrics)

        val density = outMetrics.density

        // The container reports width 0 until it has been laid out, which is why the full screen
        // width is used as a fallback.
        var adWidthPixels = rootView?.findViewById<FrameLayout>(ViewIds.adContainer)?.width?.toFloat() ?: 0f
        if (adWidthPixels == 0f) {
            adWidthPixels = outMetrics.widthPixels.toFloat()
        }

        // Converts pixels to dp, truncating any fraction, because the adaptive size API takes its
        // width in dp.
        val adWidth = (adWidthPixels / density).toInt()

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth)
    }

    private fun getFacebookScopes(): List<String> {
        val scopes: MutableList<String> = mutableListOf()
        // Only the email permission is requested.
        scopes.add("email")
        return scopes
    }

    /**
     * Returns an empty list, so Google sign-in asks for no scopes beyond the library's defaults.
     */
    private fun getGoogleScopes(): List<String> {
        val scopes: MutableList<String> = mutableListOf()
        return scopes
    }

    /**
     * The provider set depends on the build flavor: "huaapp" gets Facebook and Email, "pt_ra" gets
     * Google, Facebook and Email, and every other flavor gets Google and Email. Email sign-up
     * requires a name and allows new accounts.
     */
    private fun buildAuthProviders(): List<AuthUI.IdpConfig> {
        val providers: MutableList<AuthUI.IdpConfig> = ArrayList<AuthUI.IdpConfig>()
        var authProvider: AuthUI.IdpConfig

        if (BuildConfig.FLAVOR != "huaapp") {
            // GoogleAuthProvider
            authProvider = AuthUI.IdpConfig.GoogleBuilder()
                .setScopes(getGoogleScopes())
                .build();
            providers.add(authProvider)
        }
        if (BuildConfig.FLAVOR == "pt_ra" || BuildConfig.FLAVOR == "huaapp") {
            // FacebookAuthProvider
            authProvider = AuthUI.IdpConfig.FacebookBuilder()
                .setPermissions(getFacebookScopes())
                .build();
            providers.add(authProvider);
        }
        // EmailAuthProvider
        authProvider = AuthUI.IdpConfig.EmailBuilder()
            .setRequireName(true).setAllowNewAccounts(true)
            .build();
        providers.add(authProvider);
        return providers;
    }

    /**
     * Ends in openPendingScreen either directly or through showInterstitialAd, so pendingAction
     * must be set before calling this.
     */
    private fun maybeShowInterstitial() {
        if (!noAds) {
            // nextInt(10) + 1 yields 1 to 10. With ninterstitial = 6, draws 1 to 6 show the ad and
            // 7 to 10 open the screen at once. A value of 0 never shows the ad, and 10 or more
            // always does.
            if (Random().nextInt(10) + 1 <= ninterstitial!!) {
                showInterstitialAd()
            } else {
                openPendingScreen()
            }
        } else {
            openPendingScreen()
        }
    }

    /**
     * Called only with a non-null data Intent. On RESULT_OK it first syncs the profile to the
     * database and then runs the follow-up for the request code. Otherwise it maps the failure to
     * a snackbar: no response means the user cancelled, NO_NETWORK means no connection, and
     * anything else counts as an unknown error.
     */
    private fun handleSignInResult(resultCode: Int, data: Intent, requestCode: Int) {
        val response = IdpResponse.fromResultIntent(data)
        if (resultCode == Activity.RESULT_OK) {
            syncUserToDatabase()
            handleRequestResult(requestCode)
            return
        }
        // Sign in failed. If response is null the user canceled the
        // sign-in flow using the back button. Otherwise check
        // response.getError().getErrorCode() and handle the error.
        if (response == null) {
            showSnackbar(R.string.sign_in_cancelled)
            return
        }
        val e = response.error
        // The !! assumes that a non-null response on failure always carries an error.
        if (e!!.errorCode == ErrorCodes.NO_NETWORK) {
            showSnackbar(R.string.no_internet_connection)
            return
        }
        showSnackbar(R.string.unknown_error)
    }

    /**
     * adView is null when noAds is true or after onDestroyView, in which case nothing loads. The
     * ad unit ID comes from a string resource.
     */
    private fun loadBannerAd() {
        adView?.apply {
            adUnitId = getString(R.string.banner_vazios)
            setAdSize(computeAdSize())

            val adRequest = AdRequest.Builder().build()
            loadAd(adRequest)
        }
    }

    /**
     * The snackbar is anchored to perfilLayout. view!! throws once the fragment's view is gone,
     * and the catch drops the message in that case.
     */
    private fun showSnackbar(errorMessageRes: Int) {
        try {
            Snackbar.make(view!!.findViewById<ConstraintLayout>(ViewIds.perfilLayout),
                errorMessageRes, Snackbar.LENGTH_LONG).show()
        } catch (e: Exception) {

        }
    }

    /**
     * After a successful login, the backup request continues into BackupActivity, so the backup
     * card resumes where it left off.
     */
    private fun handleRequestResult(requestCode: Int) {
        if (requestCode == SIGN_IN_REQUEST_CODE) {
            refreshProfileUi()
        }
        if (requestCode == BACKUP_REQUEST_CODE) {
            startActivity(Intent(activity, BackupActivity::class.java))
        }
    }

    /**
     * Fills the header from FirebaseAuth's current user and falls back to the app name, header
     * title and launcher icon when no one is signed in. onCreateView, onResume and the logout
     * completion all call it.
     */
    private fun refreshProfileUi() {
        val auth = FirebaseAuth.getInstance()
        val currentUser = auth.currentUser
        VectorDrawableCompat.create(resources,
            R.drawable.ic_account_circle_black_24dp, activity?.theme)

        if (currentUser != null) {
            var photoUrl = currentUser.photoUrl
            val displayName = currentUser.displayName
            currentUser.email
            if (!TextUtils.isEmpty(displayName)) {
                rootView?.findViewById<TextView>(ViewIds.profileName)?.setText(displayName)
            }
            rootView?.findViewById<TextView>(ViewIds.profileSubtitle)?.setText(
                getString(R.string.eanotacoes_editar))
            // For a linked Facebook account, that provider's photo replaces the account photo
            // unless the current URL contains the given marker string.
            currentUser.providerData.forEach { profile ->
                if (profile.providerId.contains("facebook.com") && !("$photoUrl").contains("profile-images.example")) {
                    photoUrl = profile.photoUrl
                }
            }
            // Picasso loads the photo asynchronously with a circular crop. On failure the callback
            // re-finds the ImageView, because the view may have been recreated, and shows the
            // launcher icon instead.
            if (photoUrl != null && rootView != null) {
                val creator = Picasso.get().load(photoUrl).transform(CircleTransform())
                creator.into(rootView!!.findViewById<ImageView>(ViewIds.profileImage),
                    object : Callback {
                        override fun onSuccess() {}
                        override fun onError(ee: Exception) {
                            rootView?.let {
                                val imgViewAvatar = it.findViewById<ImageView?>(ViewIds.profileImage)
                                imgViewAvatar?.setImageResource(R.mipmap.ic_launcher)
                            }
                        }

                    })
            }
        } else {
            // Signed-out state: the defaults replace any name or photo left from a previous user.
            rootView?.findViewById<TextView>(ViewIds.profileName)?.setText(getString(R.string.app_name))
            rootView?.findViewById<TextView>(ViewIds.profileSubtitle)?.setText(
                getString(R.string.header_title))
            rootView?.findViewById<ImageView>(ViewIds.profileImage)?.setImageResource(R.mipmap.ic_launcher)
        }
        // Triggers onCreateOptionsMenu again so that the logout item's visibility follows the new
        // auth state.
        activity?.invalidateOptionsMenu()
    }

    /**
     * Publishes the signed-in user's profile under users/<uid> and, if a stored purchase exists, a
     * purchase record under apostolica/<uid>. Everything runs only after the instance ID task
     * succeeds; on failure nothing is written.
     */
    private fun syncUserToDatabase() {
        val instanceId = FirebaseInstanceId.getInstance()
        instanceId.instanceId.addOnSuccessListener(OnSuccessListener<InstanceIdResult>() { instanceIdResult ->
            val auth = FirebaseAuth.getInstance()
            val user = auth.currentUser
            // Assumes a signed-in user; it is reached only after RESULT_OK from sign-in.
            val userId = user!!.uid
            val refreshedToken = instanceIdResult.token
            val currentLocale = Locale.getDefault()
            val locale = currentLocale.getLanguage()
            var country = ""
            try {
                val tm: TelephonyManager =
                    activity!!.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                // The network country comes from TelephonyManager. Any failure, such as a detached
                // fragment, leaves the country empty, and the field is then skipped.
                country = tm.getNetworkCountryIso() ?: ""
            } catch (e: Exception) {
            }
            val mDatabase = FirebaseDatabase.getInstance().reference
            val userRef = mDatabase.child("users").child(userId)
            // Empty values are left out of the map, so updateChildren does not overwrite stored
            // fields with blanks.
            val userValues = HashMap<String, Any?>()
            if (!TextUtils.isEmpty(user.displayName))
                userValues["username"] = user.getDisplayName()
            if (!TextUtils.isEmpty(user.getEmail()))
                userValues["email"] = user.getEmail()
            if (!TextUtils.isEmpty(locale))
                userValues["language"] = locale
            if (!TextUtils.isEmpty(refreshedToken)) {
                userValues["tokenid"] = refreshedToken
                // Keys that contain slashes are paths relative to userRef, so this writes
                // users/<uid>/notificationTokens/<token> = "true" next to the flat fields.
                userValues["/notificationTokens/$refreshedToken"] = "true"
            }
            if (!TextUtils.isEmpty(country))
                userValues["country"] = country
            if (!TextUtils.isEmpty(bibleVersion)) {
                userValues["version"] = bibleVersion
                userValues["/versions/$bibleVersion"] = "true"
            }
            userValues["os"] = "android"
            // updateChildren merges: only the listed keys change, and other children of the user
            // node stay as they are.
            userRef.updateChildren(userValues)
            // The stored purchase JSON must have all seven fields. A missing field or malformed
            // JSON throws, the catch swallows it, and no purchase record is written.
            val purchaseString = prefs!!.getString("purchaseData", null)
            if (purchaseString != null && purchaseString != "") {
                try {
                    val json = JSONObject(purchaseString)
                    val orderId = json.getString("orderId")
                    val packageName = json.getString("packageName")
                    val productId = json.getString("productId")
                    val purchaseTime = json.getLong("purchaseTime")
                    val purchaseState = json.getInt("purchaseState")
                    val purchaseToken = json.getString("purchaseToken")
                    val autoRenewing = json.getBoolean("autoRenewing")
                    val userApostolica = UserApostolica(orderId, packageName, productId,
                        purchaseTime, purchaseState, purchaseToken, autoRenewing,
                        "android", true, refreshedToken)
                    // setValue replaces the whole apostolica/<uid> node with this object.
                    mDatabase.child("apostolica").child(userId)
                        .setValue(userApostolica)
                } catch (e: Exception) {
                }
            }
        })
    }

    /**
     * Sums the "readtotal_<code>" counts over all books of bibleVersion and divides by the summed
     * chapter counts. Integer division truncates: for example, 594 read of 1189 gives 59400 / 1189
     * = 49.
     */
    private fun computeReadingPercent(): Int {
        val livros = ThemeHelper.bookNames(
            bibleVersion,
            activity
        )
        val mapVar = arrayOfNulls<Int>(livros.size)
        Log.v("Teodor", livros.asList().toString())
        // mapVar maps each index to itself, so book k is looked up as bookCode(k).
        for (k in livros.indices) {
            mapVar[k] = k
        }
        var total_itens = 0
        var readtotal = 0
        for (k in livros.indices) {
            val total = prefs!!.getInt(
                "readtotal_" + ThemeHelper.bookCode(mapVar.get(k)!!),
                0
            )
            val chapters = ThemeHelper.chapterCount(ThemeHelper.bookCode(mapVar.get(k)!!))
            readtotal += total
            total_itens += chapters
        }
        return readtotal * 100 / total_itens
    }

    /**
     * Sets the host toolbar title to the profile label, with two leading spaces, for whichever of
     * the two hosts is present. Any other host is left unchanged, and exceptions are swallowed.
     */
    private fun setupToolbarTitle() {
        try {
            if (requireActivity().localClassName.contains("homedrawer.YourAppMainActivityDrawer")) {
                (activity as YourAppMainActivityDrawer).setToolbarTitle("  " + getString(R.string.profile))
                (activity as YourAppMainActivityDrawer).updateToolbar()
            } else {
                if (requireActivity().localClassName.contains("home.YourAppMainActivity")) {
                    (activity as YourAppMainActivity).setToolbarTitle("  " + getString(R.string.profile))
                    (activity as YourAppMainActivity).updateToolbar()
                }
            }

        } catch (e: Exception) {}
    }

    /**
     * Does nothing when noAds is true. If the interstitial is not loaded, or reading it throws, it
     * opens the pending screen at once. When the ad is shown, this method does not open the screen
     * itself.
     */
    fun showInterstitialAd() {
        if (!noAds) {
            try {
                if (interstitial.isLoaded) {
                    interstitial.show()
                } else {
                    openPendingScreen()
                }
            } catch (e: Exception) {
                openPendingScreen()
            }
        }
    }

    /**
     * Starts FirebaseUI sign-in with the theme for modo; the result returns to onActivityResult
     * under the given requestCode.
     */
    protected fun startLogin(requestCode: Int) {
        // Smart Lock is turned off for the "huaapp" flavor and on for every other flavor, both for
        // credentials and for hints.
        val smartLockEnabled = BuildConfig.FLAVOR != "huaapp"

        startActivityForResult(
            AuthUI.getInstance().createSignInIntentBuilder()
                .setTheme(ThemeHelper.themeFor(modo, false))
                .setLogo(R.mipmap.ic_launcher)
                .setAvailableProviders(buildAuthProviders())
                .setTosUrl(ThemeHelper.termsUrl())
                .setPrivacyPolicyUrl(ThemeHelper.privacyUrl())
                .setIsSmartLockEnabled(smartLockEnabled, smartLockEnabled)
                .build(),
            requestCode)
    }

    fun getBibleVersion(): String? {
        return bibleVersion
    }

    /**
     * Opens the screen recorded in pendingAction. The two bookmark variants share CardBookmark and
     * differ only by the "posicao" preference: 0 for bookmarks, 1 for colored markers. Any other
     * value opens nothing.
     */
    protected fun openPendingScreen() {
        if (pendingAction == R.drawable.ic_new_personal_notes) {
            val intent1 =
                Intent(activity, CardNote::class.java)
            startActivity(intent1)
        }
        if (pendingAction == R.drawable.ic_new_bookmark) {
            val intent1 =
                Intent(activity, CardBookmark::class.java)
            // commit() writes synchronously, so the position is stored before startActivity runs.
            prefsEditor?.putInt("posicao", 0)
            prefsEditor?.commit()
            startActivity(intent1)
        }
        if (pendingAction == R.drawable.ic_new_menu_marcadores_coloridos) {
            val intent1 =
                Intent(activity, CardBookmark::class.java)
            prefsEditor!!.putInt("posicao", 1)
            prefsEditor!!.commit()
            startActivity(intent1)
        }
    }

    /**
     * Builds the logout confirmation only while the fragment is attached; the confirm button signs
     * out and the cancel button just dismisses the dialog.
     */
    fun showLogoutDialog() {
        activity?.let {
            val builder = AlertDialog.Builder(it)
            builder.setPositiveButton(R.string.profile_title_logged_out,
                PerfilFragment.LogoutConfirmListener(builder, this))
            builder.setNegativeButton(R.string.cancel, PerfilFragment.LogoutCancelListener)
            builder.setMessage(getString(R.string.profile_logout_msg))
            val ad = builder.create()
            ad.show()
        }
    }

    /**
     * Holds the builder for its context and the fragment for the refresh. Sign-out is
     * asynchronous, and refreshProfileUi runs on completion whether or not sign-out succeeded, so
     * the header and the logout item update.
     */
    private class LogoutConfirmListener(
        private val builder: AlertDialog.Builder,
        private val fragment: PerfilFragment
    ): DialogInterface.OnClickListener {

        override fun onClick(dialogInterface: DialogInterface, i: Int) {
            builder.context?.let {
                AuthUI.getInstance()
                    .signOut(it)
                    .addOnCompleteListener(object: OnCompleteListener<Void> {
                        override fun onComplete(task: Task<Void>) {
                            fragment.refreshProfileUi()
                        }
                    })
            }
        }

    }

    /**
     * Stateless, so one shared object serves every dialog.
     */
    private object LogoutCancelListener: DialogInterface.OnClickListener {
        override fun onClick(dialogInterface: DialogInterface, i: Int) {
            dialogInterface.cancel()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Also set in onCreateView; either call makes the fragment take part in the options menu.
        setHasOptionsMenu(true)
    }

    /**
     * Only the two sign-in request codes are handled here; other codes pass to the superclass
     * only.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == SIGN_IN_REQUEST_CODE || requestCode == BACKUP_REQUEST_CODE) {
            // A null result Intent is ignored, so no snackbar appears in that case.
            if (data != null) {
                handleSignInResult(resultCode, data, requestCode)
            }
        }
    }

    /**
     * Loads the preferences that the rest of the class depends on and keeps one shared editor for
     * openPendingScreen.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        var args = getArguments()
        if (args != null) {
            args.getString("param1")
            args.getString("param2")
        }
        BackupManager(activity)
        prefs = requireActivity().getSharedPreferences("Options", Context.MODE_PRIVATE)
        prefsEditor = prefs?.edit()
        noAds = prefs?.getBoolean("compra_noads", false) ?: false
        modo = prefs!!.getInt("modo", 0)
        // Falls back to the versaob string resource when no version is stored.
        bibleVersion = prefs?.getString("versaob", getString(R.string.versaob))
    }

    /**
     * Rebuilds the menu on each invalidateOptionsMenu call.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Clears items added earlier by the host or a previous pass so the profile menu does not
        // duplicate them.
        menu.clear();
        inflater.inflate(R.menu.profile, menu)
        // ThemeHelper.isDarkMode decides whether the menu icons and the host toolbar's overflow
        // icon are tinted white.
        val themeLight = ThemeHelper.isDarkMode(modo)
        if (themeLight) {
            val menuSize: Int = menu.size()
            for (i in 0 until menuSize) {
                val item: MenuItem = menu.getItem(i)
                val icon: Drawable? = item.getIcon()
                if (icon != null) {
                    // mutate() gives this icon its own drawable state, so the color filter does
                    // not spread to other users of the same resource.
                    icon.mutate();
                    icon.setColorFilter(ContextCompat.getColor(requireActivity(),
                        R.color.white), PorterDuff.Mode.SRC_ATOP)
                }
                // The overflow icon belongs to the host's R.id.toolbar; the cast throws if the
                // host has no such view.
                val appBar = requireActivity().findViewById(R.id.toolbar) as Toolbar
                val overflowIcon = appBar.overflowIcon
                if (overflowIcon != null) {
                    val drawable = DrawableCompat.wrap(overflowIcon)
                    val wrapperDrawable = drawable.mutate()
                    DrawableCompat.setTint(wrapperDrawable, ContextCompat.getColor(requireActivity(), R.color.white))
                    appBar.overflowIcon = drawable
                }
            }
        }
        val auth = FirebaseAuth.getInstance()
        val currentUser = auth.currentUser
        val logout = menu.findItem(R.id.logout)
        // Logout is visible only while a user is signed in.
        if (currentUser == null) {
            logout.setVisible(false)
        } else {
            logout.setVisible(true)
        }
    }

    /**
     * Inflates the layout, builds the card list, wires the clicks, fills the header and progress,
     * and optionally sets up the banner ad.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_perfil, container, false)
        setHasOptionsMenu(true)
        rootView?.findViewById<RecyclerView>(ViewIds.profileRecycler)?.setHasFixedSize(true)
        // A 1-span grid with orientation 1 (vertical) lays the cards out as a single column.
        var gridLayoutManager = GridLayoutManager(activity, 1)
        gridLayoutManager.setOrientation(1)
        rootView?.findViewById<RecyclerView>(ViewIds.profileRecycler)?.setLayoutManager(gridLayoutManager)
        rootView?.findViewById<RecyclerView>(ViewIds.profileRecycler)?.addItemDecoration(DividerItemDecoration(activity,
            gridLayoutManager.getOrientation()))
        // Titles and subtitles are both read from menu_profile, so each card's subtitle repeats
        // its title.
        val element_ingresarnotas =
            getResources().getStringArray(R.array.menu_profile)
        val element_ingresarsubs =
            getResources().getStringArray(R.array.menu_profile)
        var element_imagens =
            getResources().obtainTypedArray(R.array.perfil_img)
        var element_imagens_color =
            getResources().getIntArray(R.array.more_color)

        var id: Int
        var title: String
        var subtitle: String
        var backgroundColor: Int
        var i = 0
        menuItems.clear()
        // The loop runs to the length of menu_profile, so perfil_img and more_color need at least
        // that many entries.
        while (i < element_ingresarnotas.size) {
            // An entry that is not a resource yields -1, which matches no branch in the click
            // handler.
            id = element_imagens.getResourceId(i, -1)
            title = element_ingresarnotas[i]
            subtitle = element_ingresarsubs[i]
            backgroundColor = element_imagens_color[i]
            var info = CardInfo(imageInt = id, titleLabel = title,
                descLabel = subtitle, colorIcon = backgroundColor)
            menuItems.add(info)
            i += 1
        }
        // A TypedArray must be recycled once its values have been read.
        element_imagens.recycle()

        // Clicks are dispatched on the card's drawable resource ID. Several separate ifs test the
        // same ID, so a card that matched two of them would run both.
        rootView?.findViewById<RecyclerView>(ViewIds.profileRecycler)?.adapter =
            NotesAdapter(menuItems, requireContext(),
            { itemDto: CardInfo, i: Int ->
                Log.e("MyActivity",
                    "Clicked on item  ${itemDto.titleLabel} at position $i id ${itemDto.imageInt} = ${R.drawable.ic_new_standarts}")
                    val auth = FirebaseAuth.getInstance()
                    val currentUser = auth.currentUser
                    if (itemDto.imageInt == R.drawable.ic_check_black_24dp) {
                        val intent1 = Intent(activity, ProgressActivity::class.java)
                        startActivity(intent1)
                    }
                    if (itemDto.imageInt == R.drawable.ic_new_menu_mensagens) {
                        val intent1 = Intent(activity, InboxMainActivity::class.java)
                        startActivity(intent1)
                    }
                    // The three cards here go through the interstitial step: each stores its
                    // target in pendingAction before calling maybeShowInterstitial.
                    if (itemDto.imageInt == R.drawable.ic_new_bookmark) {
                        pendingAction = R.drawable.ic_new_bookmark
                        maybeShowInterstitial()
                    }
                    if (itemDto.imageInt == R.drawable.ic_new_menu_marcadores_coloridos) {
                            pendingAction = R.drawable.ic_new_menu_marcadores_coloridos
                            maybeShowInterstitial()
                        }
                    if (itemDto.imageInt == R.drawable.ic_new_personal_notes) {
                        pendingAction = R.drawable.ic_new_personal_notes
                        maybeShowInterstitial()
                    }
                    if (itemDto.imageInt == R.drawable.ic_new_menu_baixadas) {
                        val intent1 = Intent(activity, LangNewActivity::class.java)
                        // tabselect = 1 asks LangNewActivity to open on its second tab.
                        intent1.putExtra("tabselect", 1)
                        startActivity(intent1)
                    }
                    if (itemDto.imageInt == R.drawable.ic_new_menu_settings) {
                        val intent1 = Intent(activity, SettingsActivity::class.java)
                        // These extras open SettingsActivity directly on the general preferences
                        // fragment without its header list.
                        intent1.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT,
                            SettingsActivity.GeneralPreferenceFragment::class.java.getName())
                        intent1.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true)
                        startActivity(intent1)
                    }
                    // Backup requires a signed-in user. Otherwise login starts with
                    // BACKUP_REQUEST_CODE, and after success handleRequestResult opens
                    // BackupActivity.
                    if (itemDto.imageInt == R.drawable.ic_new_menu_backup) {
                            if (currentUser != null) {
                                val intent1 = Intent(activity, BackupActivity::class.java)
                                startActivity(intent1)
                            } else {
                                startLogin(BACKUP_REQUEST_CODE)
                            }
                        }
            })
        // Both calls run after the adapter is set and before the progress bar is filled.
        setupToolbarTitle()
        refreshProfileUi()



        // Tapping the header starts sign-in when signed out and opens LoginProfileActivity when
        // signed in.
        val snovo =
            rootView?.findViewById<LinearLayout>(ViewIds.snovo)
        snovo?.setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View) {
                val auth = FirebaseAuth.getInstance()
                if (auth.currentUser == null) {
                    startLogin(SIGN_IN_REQUEST_CODE)
                } else {
                    val intent1 = Intent(activity, LoginProfileActivity::class.java)
                    startActivity(intent1)
                }
            }
        })

        // Formats the percent as, for example, " 49% " and sets the same value, out of 100, on the
        // progress bar.
        var reading_percent = computeReadingPercent()
        rootView?.findViewById<TextView>(ViewIds.progressText)?.setText(" %d%% ".format(reading_percent))
        rootView?.findViewById<ProgressBar>(ViewIds.progressBar)?.setProgress(reading_percent)


        val mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
        try {
            // An empty remote value keeps the current threshold, and a non-numeric value throws
            // inside toInt and is ignored.
            if (mFirebaseRemoteConfig.getString("ninterstitial").length != 0) {
                ninterstitial =
                    mFirebaseRemoteConfig.getString("ninterstitial").toInt()
            }
        } catch (e: Exception) {
        }
        // The banner is created and added only when noAds is false; otherwise adView stays null
        // and every ad call becomes a no-op.
        if (!noAds) {
            // Initiate adview
            adView = AdView(activity)
            adView?.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    requireView().findViewById<FrameLayout>(ViewIds.adContainer).setBackgroundColor(Color.BLACK)
                }
            }
            rootView?.findViewById<FrameLayout>(ViewIds.adContainer)?.addView(adView)
            // Load the banner when layout finish loading to get its width
            rootView?.findViewById<FrameLayout>(ViewIds.adContainer)?.viewTreeObserver?.addOnGlobalLayoutListener(
                object : ViewTreeObserver.OnGlobalLayoutListener {
                    // onGlobalLayout fires on every layout pass, and adShown limits the banner
                    // load to the first pass, when the container's width is known.
                    override fun onGlobalLayout() {
                        if (!adShown) {
                            adShown = true
                            // Load ad with new dimensions
                            loadBannerAd() }
                    }
                })
        }
        return rootView
    }



    override fun onDestroy() {
        super.onDestroy()
        // The banner is paused, resumed and destroyed along with the fragment's view.
        adView?.destroy()
    }

    /**
     * Handles only the logout item; any other item goes to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == R.id.logout) {
            showLogoutDialog()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        adView?.pause()
    }

    /**
     * Recomputes the progress from the preference counts and refreshes the header each time the
     * fragment returns to the foreground, then hides the host header.
     */
    override fun onResume() {
        super.onResume()
        adView?.resume()
        var reading_percent = computeReadingPercent()
        rootView?.findViewById<TextView>(ViewIds.progressText)?.setText(" %d%% ".format(reading_percent))
        rootView?.findViewById<ProgressBar>(ViewIds.progressBar)?.setProgress(reading_percent)
        Log.v("Teodor", "Resume")
        refreshProfileUi()
        updateMainActivityHeader()
    }

    /**
     * Destroys the banner with the view and clears adShown so that a recreated view builds and
     * loads a new one.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        adView?.destroy()
        adView = null
        adShown = false
    }

}
