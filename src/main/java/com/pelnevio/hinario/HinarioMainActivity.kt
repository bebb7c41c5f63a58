/*
 * Shows one hymn of the selected hymnal, read row by row from a SQLite table named by the stored
 * hymnal code, and offers next and previous navigation, search, sharing and an adaptive banner ad.
 * The reading position and display options come from the "Options" SharedPreferences in onCreate.
 * The navigation buttons only write a new "hinoid" and restart the activity with its own intent,
 * so every change of hymn goes back through onCreate. Sharing runs from the options menu through
 * shareText into ShareChooserListener, which either renders the lyrics as a bitmap for the
 * Facebook ShareDialog or sends plain text to the chosen app.
 */
package com.pelnevio.hinario

import android.app.Activity
import android.app.backup.BackupManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ResolveInfo
import android.content.res.Resources
import android.database.Cursor
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.os.Bundle
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.DisplayMetrics
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TableRow
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.MenuItemCompat

import com.pelnevio.bibleoffline_pt_kja.R
import com.pelnevio.bibleoffline_pt_kja.R.id as HinarioIds
import com.pelnevio.bibleoffline_pt_ra.android.resources.ShareTargetAdapter
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper
import com.pelnevio.hinario.database.DatabaseHelper
import com.facebook.CallbackManager
import com.facebook.share.model.SharePhoto
import com.facebook.share.model.SharePhotoContent
import com.facebook.share.widget.ShareDialog
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.material.floatingactionbutton.FloatingActionButton

import java.io.IOException
import java.util.Collections

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class HinarioMainActivity : AppCompatActivity() {

    //Database helper
    private var dbHelper: DatabaseHelper? = null
    private var prefs: SharedPreferences? = null
    private var editor: SharedPreferences.Editor? = null
    private var backupManager: BackupManager? = null

    //Mode variables
    private var hinoCode = "cc"
    /**
     * Nullable because prefs may be null; the banner is built only when this is exactly false, so
     * a null value also skips the ad.
     */
    private var removeAds: Boolean? = null
    /**
     * Theme index passed to ThemeHelper; 0 keeps the manifest theme, and 1 or above selects a
     * theme before the layout is inflated.
     */
    private var mode: Int = 0
    private var power: Int = 0
    private var fontSize: Float = 18f
    private var hymnId: Int = 1
    /**
     * Kept when the stored code matches none of the six known hymnals; it is the last id, which
     * next wraps from and previous wraps to.
     */
    private var hymnCount = 640
    private var menuTitle = "cc"
    /**
     * Filled in onCreate with the text of every row of the current hymn; the share menu item sends
     * it with the hymnal label and app name appended.
     */
    private var allLyrics = ""
    private var hymnTitle = ""

    private var mFacebookManager: CallbackManager? = null
    private var shareDialog: ShareDialog? = null

    //adView
    private lateinit var adView: AdView
    /**
     * Guards the global layout listener, which runs on every layout pass, so the ad request is
     * issued once.
     */
    private var adShown: Boolean = false

    /**
     * Determine the adSize for the BannerAdView.
     */
    private val adSize: AdSize
        get() {
            // Determine the screen width (less decorations) to use for the ad width.
            val display = windowManager.defaultDisplay
            val outMetrics = DisplayMetrics()
            display.getMetrics(outMetrics)

            val density = outMetrics.density

            // Container width in pixels, divided by density below to get dp; for example, 1080 px
            // at density 2.75 gives 392 dp.
            var adWidthPixels = findViewById<FrameLayout>(HinarioIds.adViewContainer).width.toFloat()

            // If the ad hasn't been laid out, default to the full screen width.
            if (adWidthPixels == 0f) {
                adWidthPixels = outMetrics.widthPixels.toFloat()
            }

            val adWidth = (adWidthPixels / density).toInt()
            return AdSize
                .getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
        }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(newBase)
        // Installs SplitCompat on this activity so code and resources delivered in split APKs can
        // be used here.
        com.google.android.play.core.splitcompat.SplitCompat.install(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //backup manager
        backupManager = BackupManager(this@HinarioMainActivity)

        //Sharedpreferences init
        prefs = getSharedPreferences("Options", Activity.MODE_PRIVATE)
        // One editor is kept for the whole activity and reused by both navigation buttons and the
        // tabs listener.
        editor = prefs?.edit()

        //previous saved states
        hinoCode = prefs?.getString("hino", "cc") ?: "cc"
        removeAds = prefs?.getBoolean("compra_noads", false)
        mode = prefs?.getInt("modo", 0) ?: 0
        power = prefs?.getInt("power", 0) ?: 0
        fontSize = prefs?.getFloat("fonte", 18f) ?: 18f
        hymnId = prefs?.getInt("hinoid", 1) ?: 1

        //facebook init
        mFacebookManager = CallbackManager.Factory.create()
        shareDialog = ShareDialog(this@HinarioMainActivity)

        //apply theme
        if (mode >= 1) {
            // setTheme has to run before setContentView; otherwise the inflated views keep the
            // previous theme.
            setTheme(ThemeHelper.themeFor(Integer.valueOf(mode), true))
        }

        setContentView(com.pelnevio.bibleoffline_pt_kja.hinario.R.layout.activity_hinario_main)
        if (power == 1) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        //generate hymn count and menu name
        if (hinoCode == "hc") {
            hymnCount = 640
            menuTitle = getString(R.string.hc_menu)
        }

        if (hinoCode == "cc") {
            hymnCount = 581
            menuTitle = getString(R.string.cc_menu)
        }

        if (hinoCode == "nc") {
            hymnCount = 400
            menuTitle = getString(R.string.nc_menu)
        }

        if (hinoCode == "hcc") {
            hymnCount = 613
            menuTitle = getString(R.string.hcc_menu)
        }

        if (hinoCode == "ccb") {
            hymnCount = 450
            menuTitle = getString(R.string.ccb_menu)
        }

        if (hinoCode == "adv") {
            hymnCount = 610
            menuTitle = getString(R.string.adv_menu)
        }

        //page background
        findViewById<LinearLayout>(HinarioIds.mainLayout).setBackgroundColor(ThemeHelper.backgroundColor(this, mode))

        //Database startup
        dbHelper = DatabaseHelper(this)

        try {
            // Failure to create the database is fatal: the IOException becomes an Error and the
            // activity cannot start.
            dbHelper!!.createDatabase()
        } catch (ioe: IOException) {
            throw Error("Unable to create database")
        }

        try {
            dbHelper!!.openDatabase()
        } catch (sqle: SQLException) {
            throw sqle
        }

        //display metrics
        try {
            val resources: Resources = resources
            val density = resources.displayMetrics.density
            // Converts 12 dp to pixels with rounding; for example, density 2.0 gives (24 +
            // 0.5).toInt() = 24 px of side padding.
            val paddingSize = (12 * density + 0.5f).toInt()

            //query hymn from database
            val myDatabase: SQLiteDatabase = dbHelper?.writableDatabase!!
            // The table name is the hymnal code and the filter is the stored hymnId; each matching
            // row becomes one TextView, so a hymn can span several rows, shown in cursor order.
            val myCursor: Cursor = myDatabase.query(
                hinoCode, arrayOf("titulo", "id", "texto"), "id = '$hymnId'",
                null, null, null, null
            )
            val myText = arrayOfNulls<TextView>(myCursor.count)

            // Assembling all the text into TextViews
            val builder = StringBuilder()
            allLyrics = ""
            for (i in 0 until myCursor.count) {
                myCursor.moveToPosition(i)
                myText[i] = TextView(this@HinarioMainActivity)
                // Replaces the Unicode replacement character with "à" and a "c" followed by a
                // combining cedilla with the single "ç"; the same cleanup is applied to the shared
                // text and to the title.
                myText[i]!!.text = myCursor.getString(2).replace("\ufffd", "à").replace("c\u0327", "ç")
                //lirycs build
                builder.append(myCursor.getString(2).replace("\ufffd", "à").replace("c\u0327", "ç"))
                // Reassigned on each pass, so after the loop allLyrics holds the whole hymn, with
                // no separator added between rows.
                allLyrics = builder.toString()
                myText[i]!!.layoutParams = TableRow.LayoutParams(
                    TableRow.LayoutParams.MATCH_PARENT,
                    TableRow.LayoutParams.WRAP_CONTENT
                )
                myText[i]!!.textSize = fontSize
                myText[i]!!.setTextColor(ThemeHelper.textColor(this, mode))
                myText[i]!!.isFocusable()
                // Only the last row gets 250 px of bottom padding, which leaves space under the
                // final lines.
                if (i == myCursor.count - 1) {
                    myText[i]!!.setPadding(paddingSize, 0, paddingSize, 250)
                } else {
                    myText[i]!!.setPadding(paddingSize, 0, paddingSize, 0)
                }

                // View ids are the row indexes 0, 1, 2 and so on, so they are unique only within
                // this container.
                myText[i]!!.id = i

                findViewById<LinearLayout>(HinarioIds.lyricsContainer).addView(
                    myText[i]
                )
            }
            try {
                // Read after the loop, so the title comes from the last row; with no rows this
                // throws, the error is ignored and hymnTitle stays empty.
                hymnTitle = myCursor.getString(0).replace("\ufffd", "à").replace("c\u0327", "ç")
            } catch (e: Exception) {
            }

            myCursor.close()
            // The enclosing catch ignores any exception from the query or view building, which
            // leaves the lyrics area empty instead of crashing.
            dbHelper!!.close()
        } catch (e: Exception) {
        }

        // Create the banner ad.
        if (removeAds == false) {
            // Create an ad view.
            adView = AdView(this)
            // The container turns black only once an ad has actually loaded.
            adView.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    findViewById<FrameLayout>(HinarioIds.adViewContainer).setBackgroundColor(
                        Color.BLACK
                    )
                }
            }
            findViewById<FrameLayout>(HinarioIds.adViewContainer).addView(adView)
            // Loading waits for layout so adSize can read the container's real width instead of
            // falling back to the screen width.
            findViewById<FrameLayout>(HinarioIds.adViewContainer).viewTreeObserver.addOnGlobalLayoutListener {
                if (!adShown) {
                    adShown = true
                    loadBannerAd()
                }
            }
        }

        findViewById<FloatingActionButton>(HinarioIds.nextButton).setOnClickListener {
            // Wraps from the last hymn to 1; onCreate reads the value back after the restart
            // below.
            if (hymnId == hymnCount) {
                editor?.putInt("hinoid", 1)
                editor?.apply()
            } else {
                editor?.putInt("hinoid", hymnId + 1)
                editor?.apply()
            }
            backupManager?.dataChanged()
            // finish followed by startActivity with the same intent replaces this screen with a
            // fresh instance that loads the new hymnId.
            finish()
            startActivity(intent)
        }
        findViewById<FloatingActionButton>(HinarioIds.nextButton).bringToFront()

        findViewById<FloatingActionButton>(HinarioIds.previousButton).setOnClickListener {
            // Mirrors next: hymn 1 wraps to hymnCount, for example 581 for "cc", and the write is
            // committed synchronously before the restart.
            if (hymnId == 1) {
                editor?.putInt("hinoid", hymnCount)
                editor?.commit()
            } else {
                editor?.putInt("hinoid", hymnId - 1)
                editor?.commit()
            }
            backupManager?.dataChanged()
            finish()
            startActivity(intent)
        }
        findViewById<FloatingActionButton>(HinarioIds.previousButton).bringToFront()

        //Remove action bar default title
        title = ""
    }

    /**
     * Attached to the hymn title in the action bar; it stores hinotipo 0 and opens
     * HinarioTabMainActivity without finishing this activity.
     */
    private val openTabsListener: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(view: View) {
            editor?.putInt("hinotipo", 0)
            editor?.commit()
            backupManager?.dataChanged()
            val mainintent = Intent(this@HinarioMainActivity, HinarioTabMainActivity::class.java)
            startActivity(mainintent)
        }
    }

    /** Called when leaving the activity  */
    override fun onPause() {
        // adView is assigned only when ads are enabled, so each lifecycle method checks that it is
        // initialized before touching it.
        if (::adView.isInitialized) {
            adView.pause()
        }
        super.onPause()
    }

    /** Called when returning to the activity  */
    override fun onResume() {
        super.onResume()
        if (::adView.isInitialized) {
            adView.resume()
        }
    }

    /** Called before the activity is destroyed  */
    override fun onDestroy() {
        dbHelper?.close()
        // Destroy the AdView.
        if (::adView.isInitialized) {
            adView.destroy()
        }
        super.onDestroy()
    }

    /**
     * Start loading the banner ad. This method is called from the layout's
     * OnGlobalLayoutListener so that it can determine what size to
     * make the ad request based off the ad view's initial size.
     */
    private fun loadBannerAd() {
        // Called at most once, from the layout listener set in onCreate; the ad unit and size are
        // set before loadAd.
        adView.adUnitId = getString(R.string.banner_hinarios) // This is the AdUnitID

        // Request the banner ad to fit the width of the screen.
        adView.adSize = adSize

        // Create an ad request.
        val adRequest = AdRequest.Builder().build()

        // Start loading the ad. This will also automatically show the ad when loaded
        adView.loadAd(adRequest)
    }

    fun getHymnId(): Int {
        return hymnId
    }

    /**
     * Read by ShareChooserListener, which holds a reference to this activity instead of its own
     * dialog.
     */
    fun getShareDialog(): ShareDialog? {
        return shareDialog
    }

    fun getHymnCount(): Int {
        return hymnCount
    }

    //Facebook image share
    fun renderTextBitmap(mes: String): Bitmap {
        Log.i("Facebook", "Entrei no log do Facebook :$mes")

        val textPaint = TextPaint()
        textPaint.isAntiAlias = true
        textPaint.textSize = 30f
        // Text is wrapped at 484 px in 30 px type; the bitmap adds 20 px in each dimension, and
        // with the translate below the text sits 20 px from the left edge and 10 px from the top
        // and bottom.
        val layout = StaticLayout(mes, textPaint, 484, Layout.Alignment.ALIGN_NORMAL, 1f, 1f, true)

        // Create bitmap and canvas to draw to
        val b = Bitmap.createBitmap(layout.width + 20, layout.height + 20, Bitmap.Config.ARGB_8888)
        val c = Canvas(b)

        // Draw background
        val paint = Paint()
        paint.color = Color.WHITE
        paint.style = Paint.Style.FILL
        c.drawPaint(paint)
        c.save()
        c.translate(20f, 10f)

        // Draw text
        layout.draw(c)
        c.restore()
        return b
    }

    fun shareText(msg: String) {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        val resInfo = packageManager.queryIntentActivities(intent, 0)
        // Reversed so the chooser lists activities in the opposite order from the package manager;
        // the adapter and listener share this order, so dialog positions map to the right
        // ResolveInfo.
        Collections.reverse(resInfo)
        val adapter = ShareTargetAdapter(
            this,
            R.layout.list_action,
            resInfo.toTypedArray()
        )
        val builder = AlertDialog.Builder(this)
            .setTitle(getString(R.string.share))
            .setAdapter(
                adapter,
                ShareChooserListener(this@HinarioMainActivity, adapter, msg)
            )
        builder.create().show()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        try {
            val inflater = menuInflater
            inflater.inflate(R.menu.hinario_menu, menu)
            // Title button in the action bar, opens the hymnal tabs
            val menu_item_mode = MenuItemCompat.getActionView(menu?.findItem(R.id.hinario_hino))
            // The action view of the hinario_hino item shows hymnTitle, which onCreate sets before
            // the menu is built; any exception in this block is ignored, and the default menu
            // result is still returned.
            val mode_div = menu_item_mode.findViewById<View>(R.id.hinariotit_mode_button) as TextView

            mode_div.text = hymnTitle
            mode_div.setOnClickListener(openTabsListener)

            val getthedarkmode = ThemeHelper.isDarkMode(mode)
            // In dark mode each icon is mutated before tinting, so the white filter does not
            // change a drawable shared with other users of the same resource.
            if (getthedarkmode) {
                val size = menu?.size() ?: 0
                for (i in 0 until size) {
                    val drawableO = menu?.getItem(i)?.icon
                    if (drawableO != null) {
                        drawableO.mutate()
                        drawableO.setColorFilter(
                            ContextCompat.getColor(this, R.color.white),
                            PorterDuff.Mode.SRC_ATOP
                        )
                    }
                }
                mode_div.setTextColor(Color.WHITE)
                mode_div.setBackgroundResource(R.drawable.border_textview_white)
            } else {
                mode_div.setTextColor(Color.BLACK)
                mode_div.setBackgroundResource(R.drawable.border_textview_black)
            }
        } catch (ignored: Exception) {
        }

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle all of the possible menu actions.
        return when (item.itemId) {
            R.id.hinario_pesquisa -> {
                //Open search activity
                val searchintent = Intent(this, HinarioBuscaActivity::class.java)
                startActivity(searchintent)
                return true
            }
            R.id.hinario_share -> {
                val appName = getString(R.string.app_name)
                // The shared text is the whole lyrics, a newline, then the hymnal label, " - " and
                // the app name.
                shareText(allLyrics + "\n" + menuTitle + " - " + appName)
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private class ShareChooserListener internal constructor(
        private val activity: HinarioMainActivity,
        private val adapter: ShareTargetAdapter,
        private val msg:String
    ): DialogInterface.OnClickListener {

        override fun onClick(dialog: DialogInterface?, which: Int) {
            val ai = adapter.getItem(which) as ResolveInfo
            val packageName = ai.activityInfo.packageName
            // Any target whose package name contains "facebook" gets an image instead of text; if
            // the dialog cannot show photo content, nothing is shared.
            if (packageName.contains("facebook")) {
                if (ShareDialog.canShow(SharePhotoContent::class.java)) {
                    // The bitmap is rendered on a background thread, and the dialog is shown back
                    // on the UI thread.
                    activity.doAsync {
                        val image = activity.renderTextBitmap(msg)
                        val photo = SharePhoto.Builder()
                                .setBitmap(image)
                                .build()

                        val contentP = SharePhotoContent.Builder()
                                .addPhoto(photo)
                                .build()

                        uiThread {
                            val shareDialog = activity.getShareDialog()
                            shareDialog?.show(contentP)
                        }
                    }
                }
            } else {
                // Other targets get an explicit ACTION_SEND intent to the chosen activity, with
                // the message as EXTRA_TEXT.
                val i = Intent(Intent.ACTION_SEND)
                val name = ai.activityInfo
                i.setClassName(name.packageName, name.name)
                i.type = "text/plain"
                i.putExtra(Intent.EXTRA_TEXT, msg)
                activity.startActivity(i)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwards results to the Facebook CallbackManager created in onCreate, so callbacks from
        // the share dialog are delivered.
        mFacebookManager?.onActivityResult(requestCode, resultCode, data)
    }
}
