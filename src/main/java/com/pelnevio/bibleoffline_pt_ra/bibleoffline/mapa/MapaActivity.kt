/*
 * Shows one trip on a Google Map and draws each stop as a numbered marker joined by a polyline.
 * The camera and route data come from string-array resources whose entries are split on
 * semicolons. The current trip index is kept in the "Options" preferences under "mapa". The
 * spinner and the forward and back menu items change that value with a synchronous commit and then
 * restart the activity, whose onCreate and onMapReady read it again. Tapping a marker opens a
 * dialog whose go-to-verse button writes the stop's book, chapter and verse to the same
 * preferences and opens a main screen.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.mapa

import android.app.backup.BackupManager
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.Spinner

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.MenuItemCompat

import com.pelnevio.bibleoffline_pt_kja.R
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.YourAppMainActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.homedrawer.YourAppMainActivityDrawer
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions

class MapaActivity : AppCompatActivity(), GoogleMap.OnMarkerClickListener {
    /**
     * Route point arrays are indexed by the same trip index as R.array.viagem, with one entry for
     * each of the trip indexes 0 to 3.
     */
    val routeArrays = intArrayOf(R.array.Paulo1, R.array.Paulo2, R.array.Paulo3, R.array.Paulo4)
    val prefsName = "Options"
    private var prefs: SharedPreferences? = null
    private var editor: SharedPreferences.Editor? = null
    private var backupManager: BackupManager? = null
    /**
     * Theme mode from the "modo" preference. Values of 1 or more select a theme through
     * ThemeHelper, and the mode also decides whether menu icons are tinted white.
     */
    private var mode = 0
    /**
     * Index of the trip being shown. It is only assigned from the "mapa" preference, so changing
     * trips means writing that preference and restarting.
     */
    var mapIndex = 0
        private set
    var tripCount = 0
    /**
     * Set to 1 just before a menu-driven restart, so the spinner listener, which checks it, does
     * not start another restart.
     */
    var reloading = 0
        private set
    private var purchasedNoAds: Boolean? = null
    lateinit var trips: Array<String>
    lateinit var tripPoints: Array<String>
    /**
     * Markers for the current trip, in the same order as tripPoints, so onMarkerClick can map a
     * tapped marker back to its index.
     */
    lateinit var markers: Array<Marker?>
    lateinit var drawables: Array<Drawable?>
    private var modeSpinner: Spinner? = null
    private var adView: AdView? = null
    /**
     * Keeps the global layout listener from loading the ad more than once.
     */
    private var layoutDone = false
    /**
     * Snippet fields of the last tapped marker; the dialog's go-to-verse button reads them after
     * the tap, so a later tap overwrites them.
     */
    var selectedTokens: Array<String>? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        backupManager = BackupManager(this)
        prefs = getSharedPreferences(prefsName, MODE_PRIVATE)
        editor = prefs?.edit()
        purchasedNoAds = prefs?.getBoolean("compra_noads", false)
        mode = prefs?.getInt("modo", 0)!!
        @Suppress("UNUSED_VARIABLE")
        val versaob = prefs?.getString("versaob", getString(R.string.versaob))
        mapIndex = prefs?.getInt("mapa", 0) ?: 0
        // Provisional count for the menu wrap-around; onMapReady sets it again from the same
        // array.
        tripCount = resources.getStringArray(R.array.viagem).size

        // setTheme has to run before setContentView so the inflated layout picks up the theme.
        if (mode >= 1) {
            setTheme(ThemeHelper.themeFor(mode, true))
        }
        setContentView(R.layout.main_mapas)
        initMap()

        // The banner is built only when the "compra_noads" flag is false; otherwise adView stays
        // null and every ad call below is skipped.
        if (purchasedNoAds == false) {
            adView = AdView(this)
            adView!!.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    // The container turns black only after an ad actually arrives.
                    findViewById<FrameLayout>(R.id.ad_view_container)
                        .setBackgroundColor(Color.BLACK)
                }
            }

            val adContainer = findViewById<FrameLayout>(R.id.ad_view_container)
            adContainer.addView(adView)

            val vto = findViewById<FrameLayout>(R.id.ad_view_container).viewTreeObserver
            vto.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // The ad is sized from the container width, so load it once layout has happened
                    if (!layoutDone) {
                        layoutDone = true
                        loadAd()
                    }
                }
            })
        }
        setTitle("")
    }

    /**
     * Converts the container width from pixels to density-independent pixels for the adaptive
     * banner: a 1080 px container at density 3.0 gives 360. An unmeasured container reports width
     * 0, so the full screen width is used instead.
     */
    private fun computeAdSize(): AdSize {
        val display = windowManager.defaultDisplay
        val metrics = android.util.DisplayMetrics()
        display.getMetrics(metrics)
        val density = metrics.density

        val adSlot = findViewById<FrameLayout>(R.id.ad_view_container)
        var adWidthPx = adSlot.width.toFloat()
        if (adWidthPx == 0f) {
            adWidthPx = metrics.widthPixels.toFloat()
        }
        val adWidth = (adWidthPx / density).toInt()
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.mapa_menu, menu)
        // The saved index is read again because the menu can be built after onCreate. Setting the
        // spinner to that same position below then does not restart, since the listener only acts
        // when the position differs from mapIndex.
        try {
            mapIndex = prefs?.getInt("mapa", 0) ?: 0
        } catch (e: Exception) {
        }
        val item = menu?.findItem(R.id.mapa_viagem)
        modeSpinner = MenuItemCompat.getActionView(item).findViewById<View>(R.id.mapa_mode_spinner) as Spinner
        modeSpinner!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Choosing another trip saves it and recreates the activity. commit writes
                // synchronously, so the new instance reads the new value in onCreate.
                if (position != mapIndex && reloading == 0) {
                    editor!!.putInt("mapa", position)
                    editor!!.commit()
                    finish()
                    startActivity(intent)
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        modeSpinner!!.setSelection(mapIndex)
        val isNight = ThemeHelper.isDarkMode(mode)
        // In dark modes each icon is mutated before tinting, so the white filter applies to this
        // menu's copy and not to the shared drawable state.
        if (isNight) {
            for (index in 0 until (menu?.size() ?: 0)) {
                val menuItem = menu?.getItem(index)
                val drawable = menuItem?.icon
                if (drawable != null) {
                    drawable.mutate()
                    drawable.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP)
                }
            }
        }
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * The ad lifecycle follows the activity: destroy here, pause in onPause and resume in
     * onResume, each skipped when no banner exists.
     */
    override fun onDestroy() {
        if (adView != null) {
            adView!!.destroy()
        }
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            R.id.mapa_avancar -> {
                try {
                    // Moving forward wraps from the last trip to the first, so with 4 trips index
                    // 3 goes to 0. tripCount is read from R.array.viagem in onCreate.
                    if (mapIndex == tripCount - 1) {
                        editor!!.putInt("mapa", 0)
                        modeSpinner?.setSelection(0)
                        editor!!.commit()
                    } else {
                        editor!!.putInt("mapa", mapIndex + 1)
                        modeSpinner?.setSelection(mapIndex + 1)
                        editor!!.commit()
                    }
                    // Tells the backup service that the preferences changed, then restarts the
                    // activity to draw the chosen trip.
                    backupManager!!.dataChanged()
                    reloading = 1
                    finish()
                    startActivity(intent)
                } catch (e: Exception) {
                }
                return true
            }
            R.id.mapa_voltar -> {
                try {
                    // Moving back wraps the other way: with 4 trips, index 0 goes to 3.
                    if (mapIndex == 0) {
                        editor!!.putInt("mapa", tripCount - 1)
                        try {
                            modeSpinner?.setSelection(tripCount - 1)
                            editor!!.commit()
                        } catch (e: NullPointerException) {
                        }
                    } else {
                        editor!!.putInt("mapa", mapIndex - 1)
                        modeSpinner?.setSelection(mapIndex - 1)
                        editor!!.commit()
                    }
                    backupManager!!.dataChanged()
                    reloading = 1
                    finish()
                    startActivity(intent)
                } catch (e: Exception) {
                }
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onPause() {
        if (adView != null) {
            adView!!.pause()
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        if (adView != null) {
            adView!!.resume()
        }
    }

    private fun loadAd() {
        // Called once from the layout listener, when the container has a width to size the banner.
        adView!!.adUnitId = getString(R.string.banner_mapasbiblicos)
        adView!!.setAdSize(computeAdSize())
        val adRequest = AdRequest.Builder().build()
        adView!!.loadAd(adRequest)
    }

    private fun initMap() {
        loadMap()
    }

    /**
     * The map arrives asynchronously, so trips, tripPoints, markers and drawables are filled only
     * once onMapReady runs; onMarkerClick relies on markers and tripPoints being set.
     */
    private fun loadMap() {
        val fragment = supportFragmentManager.findFragmentById(R.id.mapview)
        val mapFragment = fragment as SupportMapFragment
        mapFragment.getMapAsync(object : OnMapReadyCallback {
            override fun onMapReady(googleMap: GoogleMap?) {
                if (googleMap != null) {
                    // Clearing first removes any markers or lines already on the map before this
                    // trip is drawn.
                    googleMap.clear()
                    drawables = arrayOfNulls(40)
                    for (k in 0 until 40) {
                        drawables[k] = resources.getDrawable(markerIcons[k])
                    }
                    val tripMap = mapIndex
                    trips = resources.getStringArray(R.array.viagem)
                    tripCount = trips.size

                    // A trip entry keeps longitude in field 3, latitude in field 4 and the integer
                    // zoom in field 5. For example, a made-up entry "a;b;c;35.2;31.7;7" centres on
                    // latitude 31.7, longitude 35.2 at zoom 7.
                    val cameraGl1: Array<String> = trips[tripMap].split(";").toTypedArray()
                    val latitude = java.lang.Float.valueOf(cameraGl1[4])
                    val longitude = java.lang.Float.valueOf(cameraGl1[3])
                    val zoom = Integer.parseInt(cameraGl1[5])
                    val camera = CameraUpdateFactory.newLatLngZoom(LatLng(latitude.toDouble(), longitude.toDouble()), zoom.toFloat())
                    googleMap.moveCamera(camera)

                    // The point list comes from the route array at the same index, so mapIndex has
                    // to stay below routeArrays.size.
                    tripPoints = resources.getStringArray(routeArrays[tripMap])
                    val pointCount = tripPoints.size
                    markers = arrayOfNulls(pointCount)

                    val polylineOptions = PolylineOptions()
                    polylineOptions.color(Color.parseColor("#ff57ce73"))
                    // Point m uses icon m, so marker numbers follow the stop order. The 40 entries
                    // of markerIcons bound how many points a route can show.
                    for (m in 0 until pointCount) {
                        // A point entry uses fields 0 to 2 for book, chapter and verse, 3 and 4
                        // for longitude and latitude, 5 for the marker title and 6 for the
                        // message.
                        val tokens: Array<String> = tripPoints[m].split(";").toTypedArray()
                        val lat = java.lang.Float.valueOf(tokens[4]).toDouble()
                        val lng = java.lang.Float.valueOf(tokens[3]).toDouble()
                        polylineOptions.add(LatLng(lat, lng))
                        // Snippet holds the message, book, chapter and verse used by the marker dialog
                        markers[m] = googleMap.addMarker(
                            MarkerOptions()
                                .position(LatLng(lat, lng))
                                .title(tokens[5])
                                .snippet("${tokens[6]};${tokens[0]};${tokens[1]};${tokens[2]}")
                                .icon(BitmapDescriptorFactory.fromResource(markerIcons[m]))
                        )
                        // Marker taps are handled by this activity's onMarkerClick.
                        googleMap.setOnMarkerClickListener(this@MapaActivity)
                    }
                    // The polyline joins the points in array order, tracing the route from the
                    // first stop to the last.
                    googleMap.addPolyline(polylineOptions)
                }
            }
        })
    }

    /**
     * Icon resources by stop number.
     */
    val markerIcons = intArrayOf(
        R.drawable.marker1, R.drawable.marker2, R.drawable.marker3, R.drawable.marker4, R.drawable.marker5,
        R.drawable.marker6, R.drawable.marker7, R.drawable.marker8, R.drawable.marker9, R.drawable.marker10,
        R.drawable.marker11, R.drawable.marker12, R.drawable.marker13, R.drawable.marker14, R.drawable.marker15,
        R.drawable.marker16, R.drawable.marker17, R.drawable.marker18, R.drawable.marker19, R.drawable.marker20,
        R.drawable.marker21, R.drawable.marker22, R.drawable.marker23, R.drawable.marker24, R.drawable.marker25,
        R.drawable.marker26, R.drawable.marker27, R.drawable.marker28, R.drawable.marker29, R.drawable.marker30,
        R.drawable.marker31, R.drawable.marker32, R.drawable.marker33, R.drawable.marker34, R.drawable.marker35,
        R.drawable.marker36, R.drawable.marker37, R.drawable.marker38, R.drawable.marker39, R.drawable.marker40
    )

    /**
     * Finds the tapped marker by comparing it with the stored markers and shows a dialog for it.
     * Returning true consumes the tap, so the map's default info window and camera move do not
     * happen.
     */
    override fun onMarkerClick(marker: Marker): Boolean {
        for (i in 0 until markers.size) {
            if (marker == markers[i]) {
                tripPoints[i].split(";").toTypedArray()
                val infoBuilder = AlertDialog.Builder(this@MapaActivity)
                infoBuilder.setTitle(markers[i]?.title)
                // The snippet splits back into message, book, chapter and verse; index 0 becomes
                // the dialog text.
                selectedTokens = markers[i]?.snippet?.split(";")?.toTypedArray()
                infoBuilder.setMessage(selectedTokens?.get(0))
                infoBuilder.setCancelable(false)
                // The positive button only cancels, through the shared listener. Because
                // setCancelable(false) is set, the two buttons are the only way to close the
                // dialog.
                infoBuilder.setPositiveButton(getString(R.string.cancel), DialogCancelListener.instance)
                infoBuilder.setNegativeButton(getString(R.string.gotoverse), object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        val prefs2 = getSharedPreferences(prefsName, MODE_PRIVATE)
                        val editor2 = prefs2.edit()
                        // Chapter and verse fall back to "1" when no tokens were stored, while the
                        // book is written as it is.
                        val capIndex = selectedTokens?.get(2) ?: "1"
                        editor2.putInt("cap", capIndex.toInt())
                        val verse = selectedTokens?.get(3) ?: "1"
                        editor2.putInt("ver", verse.toInt())
                        editor2.putString("livro", selectedTokens?.get(1))
                        // apply updates the in-memory preferences at once, so the activity started
                        // below can read the new book, chapter and verse.
                        editor2.apply()
                        // The "escolheumenu" preference picks the target screen. A value of 1,
                        // which is also the default, opens the drawer activity, and any other
                        // value opens YourAppMainActivity.
                        val menuMode = prefs2?.getInt("escolheumenu", 1) ?: 1
                        var intent = Intent(this@MapaActivity, YourAppMainActivity::class.java)
                        if (menuMode == 1) {
                            intent = Intent(this@MapaActivity, YourAppMainActivityDrawer::class.java)
                        }
                        startActivity(intent)
                    }
                })
                infoBuilder.show()
            }
        }
        return true
    }
}
