/*
 * Fetches a video list as JSON on a background thread, choosing the file and page title from the
 * "tipo" intent extra, and shows it in a RecyclerView through ProfetizandoAdapter. onCreate
 * applies the saved theme, sets up a one- or two-column grid, shows the progress bar and starts
 * loadVideos. loadVideos parses either a VideoList (for "lumo") or a YoutubeListInfo and fills the
 * shared items list, then installs the adapter and hides the progress bar on the UI thread.
 * Separately, when the "compra_noads" preference is false, a banner AdView is added and loaded
 * once the container has been laid out, and the lifecycle overrides forward pause, resume and
 * destroy to it.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.profetizando

import android.app.backup.BackupManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.OrientationHelper
import app.model.AulaItem
import app.model.VideoList
import app.model.YoutubeListInfo
import com.pelnevio.bibleoffline_pt_kja.R
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper
import com.pelnevio.bibleoffline_pt_ra.android.youtube.FullscreenDemoActivity
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.gson.Gson
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import java.net.URL
import java.util.Locale

/**
 * Lists videos for the "tipo" intent extra. Each list comes from a JSON file on
 * ThemeHelper.baseUrl(). A banner ad shows unless the no-ads purchase flag is set.
 */
class ProfetizandoMainActivity : AppCompatActivity() {
    // Views of the layout (looked up each time, as kotlinx synthetic properties did).
    private val recyclerView: RecyclerView get() = findViewById(R.id.recyclerView)
    /**
     * Like recyclerView, these getters call findViewById on every access, so they only work after
     * setContentView.
     */
    private val progressBar: ProgressBar get() = findViewById(R.id.progressBar)
    private val ad_view_container: ViewGroup get() = findViewById(R.id.ad_view_container)
    /**
     * Assigned only in onCreate when ads are enabled. The lifecycle overrides check isInitialized,
     * and loadAd is reached only from a listener registered after the assignment.
     */
    private lateinit var adView: AdView
    /**
     * Guards the global layout listener, which fires on every layout pass, so the ad is requested
     * once.
     */
    private var adLoaded = false
    private var preferences: SharedPreferences? = null
    private var viewMode = 0
    private var adFree : Boolean? = null

    /**
     * Runs entirely inside doAsync: the network read and parsing happen off the main thread, and
     * every view change goes through uiThread.
     */
    private fun loadVideos(tipo: String) {
        doAsync {
            System.out.print(tipo)

            var url: URL
                val serverUrl = ThemeHelper.baseUrl()
                // These are the default path and title, kept when tipo matches none of the
                // branches below; for example, an unknown tipo loads profetizando.json titled
                // "Profetizando Vida".
                var path = serverUrl +"/res/xml/profetizando.json"
                var tituloPagina = "Profetizando Vida"
                if(tipo =="profetizando"){
                    path = serverUrl +"/res/xml/profetizando.json"
                }else if(tipo =="ondadura"){
                    path = serverUrl +"/res/xml/ondadura.json"
                    tituloPagina = "Ahoy"
                }else if(tipo =="miaf"){
                    path = serverUrl +"/res/xml/miaf.json"
                    tituloPagina = "Missões"

                }else if(tipo =="tab_devocionais_nmn_1"){
                    path = serverUrl +"/res/xml/lerbiblianmn.json"
                    tituloPagina = "Não Morda a Maçã"
                }else if(tipo =="tab_devocionais_nmn_2"){
                    path = serverUrl +"/res/xml/vencendopecnmn.json"
                    tituloPagina = "Não Morda a Maçã"
                }else if(tipo =="tab_devocionais_nmn_3"){
                    path = serverUrl +"/res/xml/namoronmn.json"
                    tituloPagina = "Não Morda a Maçã"
                }else if(tipo =="tab_devocionais_nmn_4"){
                    path = serverUrl +"/res/xml/devocionaisnmn.json"
                    tituloPagina = "Não Morda a Maçã"
                }else if(tipo =="lumo"){
                    // Lumo has per-language files: a default locale language of "pt" gets the pt
                    // file, and any other language gets the en file.
                    val language = Locale.getDefault().language
                    if (language.contentEquals("pt")) {
                        path = serverUrl +"/res/xml/lumo/android/pt/lumo.json"
                    }else{
                        path = serverUrl +"/res/xml/lumo/android/en/lumo.json"
                    }

                    tituloPagina = "Lumo"

                }


            url=  URL(path)

            // A failed read hides the progress bar, shows a toast and returns without setting an
            // adapter, so the list stays empty.
            val json = try {
                url.readText(Charsets.UTF_8)
            } catch (e: Exception) {
                Log.v("Jonas", e.toString())
                uiThread {
                    progressBar.visibility = View.GONE
                    Toast.makeText(it, R.string.unknown_error, Toast.LENGTH_LONG).show()
                }
                return@doAsync
            }
            Log.v("Jonas",json)

            // Lumo JSON is parsed as VideoList and other types as YoutubeListInfo. The two paths
            // build AulaItem from different fields, but both pass true as the last argument.
            if(tipo =="lumo"){
                // Unlike the non-lumo branch, a lumo parse failure stops here and never reaches
                // the adapter setup below.
                val infoList: VideoList? = try {
                    Gson().fromJson(json, VideoList::class.java)
                } catch (e: Exception) {
                    uiThread {
                        progressBar.visibility = View.GONE
                        Toast.makeText(it, R.string.unknown_error, Toast.LENGTH_LONG).show()
                    }
                    return@doAsync
                }

                if (infoList is VideoList) {

                    for(video in infoList.array){
                        val item = AulaItem(
                            tituloPagina,
                            video.titulo,
                            video.titulo,
                            video.video,
                            video.img,
                            true
                        )
                        // Items are appended to the activity's items list, which is later handed
                        // to the adapter; the shown code only appends to it and never clears it.
                        items.add(item)
                    }

                }
            }else{
                // A parse failure is logged and reported. The list keeps whatever items were added
                // before the failure.
                try{
                    val youtubeInfo: YoutubeListInfo? = Gson().fromJson(json, YoutubeListInfo::class.java)

                    if (youtubeInfo is YoutubeListInfo) {

                        for(video in youtubeInfo.items){
                            // Entries titled "Private video" are skipped. A null title makes !!
                            // throw, which skips only that entry in the catch below.
                            try{
                            if(!video.snippet.title!!.contentEquals("Private video")) {
                                val item = AulaItem(
                                    tituloPagina,
                                    video.snippet.description,
                                    video.snippet.title,
                                    video.snippet.resourceId.videoId,
                                    video.snippet.thumbnails.standard.url,
                                    true
                                )
                                items.add(item)
                            }
                            }catch (e:Exception){
                                Log.v("Jonas", e.toString())
                            }
                        }

                    }
                }catch (e:Exception){
                    // After a parse failure, execution still falls through to the uiThread block
                    // below, so the adapter is set with whatever was collected and the progress
                    // bar is hidden.
                    Log.v("Jonas", e.toString())
                    uiThread { Toast.makeText(it, R.string.unknown_error, Toast.LENGTH_LONG).show() }
                }


            }





            // Runs on the main thread after parsing. Both branches wrap the same items list and
            // differ only in what a click does.
            uiThread {
                if(tipo=="lumo"){
                    recyclerView.adapter = ProfetizandoAdapter(items,this@ProfetizandoMainActivity){ itemDto, position ->
                        Log.e("MyActivity", "Clicked on item  ${itemDto.tituloLabel} at position $position")
                        // Lumo entries are opened through ThemeHelper.openVideo with the item's
                        // videoID and title.
                        ThemeHelper.openVideo(this@ProfetizandoMainActivity, itemDto.videoID, itemDto.tituloLabel)

                    }
                }else{
                    recyclerView.adapter = ProfetizandoAdapter(items,this@ProfetizandoMainActivity){ itemDto, position ->
                        Log.e("MyActivity", "Clicked on item  ${itemDto.tituloLabel} at position $position")

                        // Other lists open FullscreenDemoActivity, which receives the video ID
                        // under "EXTRALINK" and the title under "EXTRATITLE".
                        val intent = Intent(this@ProfetizandoMainActivity, FullscreenDemoActivity::class.java)

                        //Pass this data with the intent
                        intent.putExtra("EXTRALINK",itemDto.videoID)
                        intent.putExtra("EXTRATITLE",itemDto.tituloLabel)

                        //Start activity
                        this@ProfetizandoMainActivity.startActivity(intent)

                    }

                }

                progressBar.visibility = View.GONE
             }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val backupManager = BackupManager(this)

        preferences = getSharedPreferences("Options", Context.MODE_PRIVATE)
        val editor = preferences?.edit()

        adFree = preferences?.getBoolean("compra_noads", false)

        // preferences was just assigned, so the !! cannot fail here; a missing "modo" reads as 0,
        // which keeps the default theme.
        viewMode = preferences?.getInt("modo", 0)!!
        preferences?.getString("versaob", getString(R.string.versaob))


        if (viewMode >= 1) {

            // setTheme comes before setContentView so the layout is inflated with the chosen
            // theme.
            setTheme(ThemeHelper.themeFor(viewMode, true))
        }

        setContentView(R.layout.activity_profetizando_main)

        recyclerView.setHasFixedSize(true)

        var layoutManager: LinearLayoutManager
        // GridLayoutManager is a LinearLayoutManager subclass, so the variable's declared type
        // accepts it.
        layoutManager = GridLayoutManager(this, 1)

        // Handles landscape mode.  Defaults to portrait above
        val orientation = resources.configuration.orientation
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            layoutManager = GridLayoutManager(this, 2)
        }

        layoutManager.setOrientation(OrientationHelper.VERTICAL)

        recyclerView.layoutManager = layoutManager

        progressBar.visibility = View.VISIBLE

        val intent = getIntent()
        val extras = intent.getExtras()
        if (extras != null) {


            // A missing "tipo" extra falls back to "profetizando"; with no extras at all,
            // loadVideos is not called.
            val tipo = extras.getString("tipo","profetizando")

            loadVideos(tipo)

        }





        // Ads are set up only when the "compra_noads" flag is false, which is also its value when
        // unset.
        if (adFree == false) {
            adView= AdView(this)

            adView.setAdListener(object : AdListener() {
                override fun onAdLoaded() {
                    ad_view_container.setBackgroundColor(Color.BLACK)
                }
            })
            ad_view_container.addView(adView)


            // Waiting for a layout pass gives the container a measured width for createAdSize.
            ad_view_container.viewTreeObserver.addOnGlobalLayoutListener{
                if (!adLoaded) {
                    adLoaded = true
                    loadAd()
                }
            }

        }
    }
    /**
     * Converts the container width from pixels to dp for an anchored adaptive banner; for example,
     * 1080 px at density 2.625 gives 411 dp. A container width of 0 falls back to the full display
     * width.
     */
    private fun createAdSize(): AdSize {
        val display = windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)

        val density = outMetrics.density

        var adWidthPixels = ad_view_container.width.toFloat()
        if (adWidthPixels == 0f) {
            adWidthPixels = outMetrics.widthPixels.toFloat()
        }

        val adWidth = (adWidthPixels / density).toInt()

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }
    private fun loadAd() {
        // The unit ID and size are set just before the request, after layout, because the size
        // depends on the container width.
        adView.adUnitId = getString(R.string.banner_versoes)
        adView.adSize = createAdSize()

        val adRequest = com.google.android.gms.ads.AdRequest.Builder()
                .build()

        adView.loadAd(adRequest)
    }
    /**
     * Filled on the background thread in loadVideos and then read by the adapter on the main
     * thread. It is initialised at construction even though it is declared after the methods.
     */
    val items = arrayListOf<AulaItem>()

    override fun onDestroy() {
        // The ad is destroyed before super.onDestroy runs, whereas onPause and onResume forward to
        // the ad after calling super.
        if (this::adView.isInitialized) {
            adView.destroy()
        }
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        if (this::adView.isInitialized) {
            adView.pause()
        }
    }

    override fun onResume() {
        super.onResume()
        if (this::adView.isInitialized) {
            adView.resume()
        }
    }


}
