/*
 * Lists devotionals read from a Remote Config JSON value in a grid: one column in portrait, two in
 * landscape. onCreate applies the saved theme, loads the list, and then attaches the adapter, so
 * the list exists before the adapter reads it. A sign-in result with request code 201 leads to
 * openTalmidimAfterLogin. That writes the user's profile under users/<uid> in the Realtime
 * Database and then opens TalmidimActivityAnimation. Banner ad code runs only if adsFlag is false,
 * and the lifecycle methods act on adView only once it has been created.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.devocional

import android.app.Activity
import android.app.backup.BackupManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.MenuItem
import android.view.ViewTreeObserver
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.pelnevio.bibleoffline_pt_kja.R
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.devocional.adapter.DevocionalAdapter
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.talmidim.TalmidimActivityAnimation
import com.firebase.ui.auth.ErrorCodes
import com.firebase.ui.auth.IdpResponse
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.gson.Gson

import com.pelnevio.bibleoffline_pt_kja.R.id as ViewIds

import app.model.DevotionalInfo
import app.model.FeedItem

import java.util.Locale

class DevocionaisActivity : AppCompatActivity() {
    private var bibleVersion: String? = ""
    private var adapter: DevocionalAdapter? = null
    private var destaqueModels: MutableList<FeedItem>? = null
    /**
     * These four parallel lists are filled from one parsed DevotionalInfo, and index i in each
     * describes the same devotional.
     */
    lateinit var devocionaisCod: ArrayList<String>
    lateinit var devocionaisPlaylistIds: ArrayList<String>
    lateinit var devocionaisTitles: ArrayList<String>
    lateinit var devocionaisSubtitles: ArrayList<String>
    private var adsFlag: Boolean? = null
    private lateinit var adView: AdView

    private var prefs: SharedPreferences? = null
    private var mode: Int = 0
    /**
     * Guards the layout listener, which fires on every layout pass, so the banner is requested
     * once.
     */
    private var adRequested: Boolean = false

    private fun buildAdSize(): AdSize {

        val display = windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)

        val density = outMetrics.density

        // The container's width is 0 until it has been laid out, which is why the screen width is
        // the fallback.
        var adWidthPixels = findViewById<FrameLayout>(ViewIds.ad_view_container).width.toFloat()

        if (adWidthPixels == 0f) {
            adWidthPixels = outMetrics.widthPixels.toFloat()
        }

        // Converts pixels to dp for the adaptive size. For example, 1080 px at density 2.625 gives
        // 411.43, which is truncated to 411 dp.
        val adWidth = (adWidthPixels / density).toInt()

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }

    private fun handleSignInResult(resultCode: Int, data: Intent?, requestCode: Int) {
        val response = IdpResponse.fromResultIntent(data)

        // Any other result with a non-null response falls through to the error-code switch below.
        if (resultCode == Activity.RESULT_OK) {
            openTalmidimAfterLogin(requestCode,1)
            return
        } else {

            // Sign in failed
            if (response == null) {
                // Sign-in cancelled
                showSnackbar(R.string.sign_in_cancelled)
                return
            }
        }

        // This relies on a failed sign-in with a response always carrying an error, because the !!
        // throws otherwise.
        when (response.error!!.errorCode) {
            ErrorCodes.NO_NETWORK -> {
                showSnackbar(R.string.no_internet_connection)
            }

            else -> {
                showSnackbar(R.string.unknown_error)
            }
        }

    }

    private fun loadBannerAd() {
        adView.adUnitId = getString(R.string.banner_devocionais)
        adView.setAdSize(buildAdSize())

        val adRequest = AdRequest.Builder().build()

        adView.loadAd(adRequest)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The same value 201 is checked again in openTalmidimAfterLogin.
        if(requestCode == 201) {
            handleSignInResult(resultCode, data,requestCode)
        }
    }




    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val backupManager = BackupManager(this)

        prefs = this.getSharedPreferences(
                "Options", Context.MODE_PRIVATE)
        val editPrefs = prefs?.edit()
        adsFlag = true

        // The theme is only changed for a stored mode of 1 or more, and it must be set before
        // setContentView to take effect.
        mode = prefs?.getInt("modo", 0) ?: 0

        bibleVersion = prefs?.getString("versaob",getString(R.string.versaob))

        if(mode>=1)
            setTheme(ThemeHelper.themeFor(mode,true))

        setContentView(R.layout.activity_devocionais)
        findViewById<RecyclerView>(ViewIds.my_recycler_view).setHasFixedSize(true)

        var mLayoutManager: LinearLayoutManager = GridLayoutManager(this, 1)
        val res = resources
        var orientprefs = res.configuration.orientation
        if(orientprefs == Configuration.ORIENTATION_LANDSCAPE)
            // Landscape uses two columns. GridLayoutManager extends LinearLayoutManager, so the
            // variable can hold either grid.
            mLayoutManager = GridLayoutManager(this, 2)

        // Layout Managers:

        mLayoutManager.orientation = LinearLayoutManager.VERTICAL

        findViewById<RecyclerView>(ViewIds.my_recycler_view).layoutManager = mLayoutManager

        //Get the devotional content from Remote Config
        loadDevocionais()


        //Get country; the region check below has no effect
        val locale= res.configuration.locale
        val country= locale.country
        country.contains("US") || country.contains("CA")

        // The !! holds because loadDevocionais always assigns destaqueModels, even when it leaves
        // the list empty.
        adapter = DevocionalAdapter(destaqueModels!!, this)
        findViewById<RecyclerView>(ViewIds.my_recycler_view).adapter = adapter

        setTitle(getString(R.string.devotionals))
        // EXIBIÇÃO DE BANNER:
        if (adsFlag == false) {
            adView = AdView(this)
            findViewById<FrameLayout>(ViewIds.ad_view_container).addView(adView)

            adView.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    super.onAdLoaded()
                    findViewById<FrameLayout>(ViewIds.ad_view_container).setBackgroundColor(-0x1000000)
                }


            }

            // The ad is requested from the layout callback so that buildAdSize can read the
            // container's real width.
            findViewById<FrameLayout>(ViewIds.ad_view_container).viewTreeObserver.addOnGlobalLayoutListener(
                    object : ViewTreeObserver.OnGlobalLayoutListener {
                        override fun onGlobalLayout() {

                            if (!adRequested) {
                                adRequested = true
                                loadBannerAd()
                            }
                        }

                    })

        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // adView is only created inside the banner branch of onCreate, so every lifecycle call
        // checks isInitialized first.
        if (this::adView.isInitialized) adView.destroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        return when (item.itemId) {
            android.R.id.home->{
                onBackPressed()
                return true
            }
            else->return super.onOptionsItemSelected(item)
        }
    }

    override fun onPause() {
        super.onPause()
        if (this::adView.isInitialized) adView.pause()
    }

    override fun onResume() {
        if (this::adView.isInitialized) adView.resume()
        super.onResume()
    }

    private fun showSnackbar(messageId: Int) {

        // Any exception from building or showing the snackbar is swallowed, so a failure shows
        // nothing.
        try {
            val vi = window.decorView;
            Snackbar.make(vi.rootView, messageId, Snackbar.LENGTH_LONG)
                    .show()


        }catch(e:Exception){}
    }


    private fun openTalmidimAfterLogin(requestcode:Int,serviceid:Int) {

        if (requestcode == 201) {

            // The database write is asynchronous, and the next activity is started without waiting
            // for it to finish.
            saveUserToDatabase(bibleVersion)

            //Open devotional list
            try {

                // Handler() binds to the calling thread's looper, which is the main thread here,
                // so the activity starts after about 100 ms.
                Handler().postDelayed({
                    try {
                        val intent = Intent(this@DevocionaisActivity, TalmidimActivityAnimation::class.java)
                        this@DevocionaisActivity.startActivity(intent)
                    } catch(e:Exception){}
                }, 100)
            }catch(e:Exception){}

        }
    }

    private fun saveUserToDatabase(bibleVersion: String?) {
        // Get token
        val id = FirebaseInstanceId.getInstance()

        id.instanceId
                .addOnSuccessListener { instanceIdResult ->
                    // Get new Instance ID token
                    val token = instanceIdResult.token

                    val user = FirebaseAuth.getInstance().currentUser
                    // This requires a signed-in Firebase user when the token callback runs,
                    // because the !! throws if there is none.
                    val uid = user!!.uid
                    val language = Locale.getDefault().language


                    var country = ""
                    try {

                        // If the telephony service is missing or throws, country stays empty and
                        // is left out of the update.
                        val tm = this@DevocionaisActivity.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
                        country = tm!!.networkCountryIso
                    } catch(e:Exception){}

                    val mFirebaseDatabaseReference = FirebaseDatabase.getInstance().reference
                    val currentUserDB = mFirebaseDatabaseReference.child("users").child(uid)

                    // updateChildren only writes the keys in this map. Skipping empty values keeps
                    // whatever is already stored for those fields.
                    val childUpdates = HashMap<String, Any?>()
                    if (!TextUtils.isEmpty(user.getDisplayName())) {
                        childUpdates["username"] = user.getDisplayName()
                    }
                    if(!TextUtils.isEmpty(user.getEmail())){
                        childUpdates["email"] = user.getEmail()
                    }
                    if(!TextUtils.isEmpty(language)){
                        childUpdates["language"] = language
                    }
                    if(!TextUtils.isEmpty(token)){
                        childUpdates["tokenid"] = token
                        // A key containing slashes is a path below the user node. For example,
                        // token abc sets users/<uid>/notificationTokens/abc to "true" without
                        // touching sibling tokens.
                        childUpdates["/notificationTokens/$token"] = "true"
                    }
                    if(!TextUtils.isEmpty(country)){
                        childUpdates["country"] = country
                    }
                    if(!TextUtils.isEmpty(bibleVersion)){
                        childUpdates["version"] = bibleVersion
                        childUpdates["/versions/$bibleVersion"] = "true"
                    }
                    childUpdates["os"] = "android"
                    childUpdates["/planos/talmidim"] = "true"

                    currentUserDB.updateChildren(childUpdates)

                }

    }

    private fun loadDevocionais() {
        val mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()

        val devocionaislista = if (mFirebaseRemoteConfig.getString("devocionaislista").isNotEmpty()) mFirebaseRemoteConfig.getString("devocionaislista") else ""

        val gson = Gson()
        // An empty or missing config value parses to null, so the lateinit lists stay
        // uninitialized.
        val o = gson.fromJson(devocionaislista, DevotionalInfo::class.java)

        if (o != null) {
            devocionaisCod = o.devocionais_cod
            devocionaisPlaylistIds = o.devocionais_playlistid
            devocionaisTitles = o.devocionais_title
            devocionaisSubtitles = o.devocionais_subtitle
        }

        destaqueModels = ArrayList()
        var i = 0
        // This check keeps an absent or unparsed config from crashing, and leaves the list empty
        // instead.
        if (this::devocionaisCod.isInitialized) {
            if (devocionaisCod.size >= 1) {
                //get language
                val language = Locale.getDefault().language
                while (i < devocionaisCod.size) {
                    if (i == 0) {
                        var destaqueModel = FeedItem()
                        // Each FeedItem gets the code as both its third and fifth argument. The
                        // other three lists must be at least as long as devocionaisCod, or
                        // indexing throws.
                        destaqueModel = FeedItem(devocionaisPlaylistIds[i], devocionaisTitles[i], devocionaisCod[i], devocionaisSubtitles[i], devocionaisCod[i])
                        destaqueModels!!.add(destaqueModel)
                    } else {
                        //add the remaining devotionals except in the apostolica edition
                        if ("pt_kja" != "apostolica") {
                            val destaqueModel = FeedItem(devocionaisPlaylistIds[i], devocionaisTitles[i], devocionaisCod[i], devocionaisSubtitles[i], devocionaisCod[i])
                            destaqueModels!!.add(destaqueModel)
                        }
                    }
                    i++
                }
            }
        }
    }
}
