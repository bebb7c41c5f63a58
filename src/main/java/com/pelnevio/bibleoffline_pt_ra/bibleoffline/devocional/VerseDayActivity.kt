/*
 * Shows one Bible verse for a day of the year and lets the user copy it, share it as text or as an
 * image, or open it in the reader. The day's reference comes from a built-in string array, and a
 * remote-config entry for the same day replaces it. The reference is looked up in the bundled
 * bible database and shown as "book - chapter.verse: text". loadVerse stores book, chapter, verse
 * and verseReference, and all four click handlers read those fields, so it runs in onCreate before
 * any click can arrive. The menu's forward and back items move dayOfYear through the year, reload
 * the verse and relabel the date view that onCreateOptionsMenu set up, while a banner loads once
 * after the first layout unless ad removal was bought.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.devocional

import android.app.backup.BackupManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.database.Cursor
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.text.ClipboardManager
import android.text.Html
import android.util.DisplayMetrics
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.MenuItemCompat

import com.pelnevio.bibleoffline_pt_kja.R
import com.pelnevio.bibleoffline_pt_ra.android.resources.ShareTargetAdapter
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.YourAppMainActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.homedrawer.YourAppMainActivityDrawer
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.share.ShareImageActivity
import com.facebook.CallbackManager
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.widget.ShareDialog
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.gson.Gson

import app.bible.offline.data.db.helper.BibleDatabaseHelper
import app.model.VerseRef
import app.model.VerseDayConfig

import java.io.IOException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Collections
import java.util.Date

class VerseDayActivity : AppCompatActivity() {
    private var preferences: SharedPreferences? = null
    private var editor: SharedPreferences.Editor? = null
    private var backupManager: BackupManager? = null
    /**
     * Theme mode read from "modo": a value of 1 or more picks a theme through ThemeHelper before
     * setContentView, and ThemeHelper.isDarkMode(mode) decides whether menu icons are tinted
     * white.
     */
    private var mode = 0
    var noAds: Boolean? = null
        private set
    var bibleVersion: String? = null
        private set
    var book: String? = null
        private set
    var chapter = "1"
        private set
    var verse = "1"
        private set
    var verseReference: String? = null
        private set
    lateinit var bookNames: Array<String>
    /**
     * The 1-based day now shown. It starts at today's day of year and the menu handlers keep it
     * between 1 and the current year's length.
     */
    private var dayOfYear = 0
    /**
     * loadVerse creates a new helper on each call and closes it there; onStop and onDestroy close
     * it again.
     */
    private var database: BibleDatabaseHelper? = null
    private var callbackManager: CallbackManager? = null
    var shareDialog: ShareDialog? = null
        private set
    private var dateView: TextView? = null
    private var adView: AdView? = null
    /**
     * The layout listener stays registered and fires on every layout pass, so this flag limits the
     * ad request to the first pass.
     */
    private var adLoaded = false

    /**
     * The width is converted to density-independent units. Before layout the container's width is
     * 0, so the screen width is used instead; for example, a 1080-pixel container at density 3.0
     * gives 360.
     */
    private val adSize: AdSize
        private get() {
            val display = windowManager.defaultDisplay
            val outMetrics = DisplayMetrics()
            display.getMetrics(outMetrics)
            val density = outMetrics.density
            val adContainer = findViewById<View>(R.id.ad_view_container) as FrameLayout
            var adWidthPixels = adContainer.width.toFloat()
            if (adWidthPixels == 0f) {
                adWidthPixels = outMetrics.widthPixels.toFloat()
            }
            val adWidth = (adWidthPixels / density).toInt()
            return AdSize
                    .getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
        }

    /**
     * Unit id and size are set before the request. The method is called from the layout listener,
     * so the container already has a measured width.
     */
    private fun loadAd() {
        adView!!.adUnitId = getString(R.string.banner_devocionais)
        adView!!.adSize = adSize
        val adBuilder = AdRequest.Builder()
        val ad = adBuilder.build()
        adView!!.loadAd(ad)
    }

    /**
     * Copies verseReference followed by " - " and the app name, then confirms with a snackbar on
     * the root layout.
     */
    private val copyListener: View.OnClickListener = View.OnClickListener {
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val appname = getString(R.string.app_name)
        clipboard.text = verseReference.toString() + " - " + appname
        Snackbar.make(findViewById<View>(R.id.verse_day_layout) as LinearLayout,
                getString(R.string.copiarm), Snackbar.LENGTH_LONG).show()
    }
    /**
     * Saves the current verse, chapter and book under "ver", "cap" and "livro", and commits
     * synchronously before the reader starts so it can read them. A stored "escolheumenu" of 1,
     * which is also the default, opens the drawer screen; any other value opens the plain main
     * screen. If any step throws, the exception is ignored and the remaining steps are skipped.
     */
    private val openMainListener: View.OnClickListener = View.OnClickListener {
        try {
            editor!!.putInt("ver", verse!!.toInt())
            editor!!.putInt("cap", chapter!!.toInt())
            editor!!.putString("livro", book)
            editor!!.commit()
            backupManager!!.dataChanged()
            val menuscreen: Int = preferences?.getInt("escolheumenu", 1) ?: 1
            var myIntent = Intent(this@VerseDayActivity,
                    YourAppMainActivity::class.java)
            if (menuscreen == 1) myIntent = Intent(this@VerseDayActivity,
                    YourAppMainActivityDrawer::class.java)
            startActivity(myIntent)
        } catch (e: Exception) {
        }
    }
    /**
     * Passes the book, chapter and verse to ShareImageActivity as the extras "livrod", "capd" and
     * "verd".
     */
    private val shareImageListener: View.OnClickListener = View.OnClickListener {
        val intshare = Intent(this@VerseDayActivity, ShareImageActivity::class.java)
        intshare.putExtra("livrod", book)
        intshare.putExtra("capd", chapter)
        intshare.putExtra("verd", verse!!)
        startActivity(intshare)
    }
    private val shareListener: View.OnClickListener = object : View.OnClickListener {
        // Rebuilt on each click and cleared again once the chooser has been shown.
        var text: String? = ""

        override fun onClick(v: View) {
            text = ""
            var appname = getString(R.string.app_name)
            // For the "kja" version a fixed app name replaces the string resource.
            if (bibleVersion!!.contentEquals("kja")) {
                appname = "Bíblia KJA Offline"
            }
            text = verseReference.toString() + " - " + appname
            // The banner is hidden while the share chooser is open and shown again when the
            // chooser closes.
            if (noAds == false) {
                adView!!.visibility = View.INVISIBLE
            }
            shareText(text)
            text = null
        }
    }

    /**
     * Builds its own chooser from every activity that handles a plain-text ACTION_SEND, in the
     * reverse of the package manager's order. A target whose package name contains "facebook" gets
     * a link made from version, book, chapter and verse, with verseReference as the quote. Any
     * other target gets an explicit ACTION_SEND carrying c as EXTRA_TEXT. After a pick, or when
     * the dialog is dismissed, the banner is shown again if ads are on.
     */
    fun shareText(c: String?) {
        val sendIntent = Intent(Intent.ACTION_SEND)
        sendIntent.type = "text/plain"
        val resInfo = packageManager.queryIntentActivities(sendIntent, 0)
        Collections.reverse(resInfo)
        Log.v("Share", resInfo.toString())
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.share))
        val adapter = ShareTargetAdapter(this@VerseDayActivity,
                R.layout.list_action, resInfo.toTypedArray<Any>()
        )
        builder.setAdapter(adapter, DialogInterface.OnClickListener { dialog, which ->
            val info = adapter.getItem(which) as ResolveInfo
            Log.v("Share", info!!.activityInfo.packageName)
            val packageName = info!!.activityInfo.packageName
            if (packageName.contains("facebook")) {
                // When the link dialog cannot be shown, nothing is shared for this pick.
                if (ShareDialog.canShow(ShareLinkContent::class.java)) {
                    val link: String
                    link = "appkja"
                    val content: ShareLinkContent = ShareLinkContent.Builder()
                        .setContentUrl(Uri.parse("https://verses.example/" + link + "/"
                                + bibleVersion + "/" + book + "/"
                                + chapter + "/" + verse))
                        .setQuote(verseReference).build()
                    if (shareDialog != null) {
                        shareDialog!!.show(content)
                    }
                }
            } else {
                val shareIntent = Intent(Intent.ACTION_SEND)
                val activityInfo: ActivityInfo = info!!.activityInfo
                // The class name points at exactly the activity the user picked, so no second
                // system chooser opens.
                shareIntent.setClassName(activityInfo.packageName, activityInfo.name)
                shareIntent.type = "text/plain"
                shareIntent.putExtra(Intent.EXTRA_TEXT, c)
                startActivity(shareIntent)
            }
            if (noAds == false) {
                adView!!.visibility = View.VISIBLE
            }
        })
        builder.setOnDismissListener {
            if (noAds == false) {
                adView!!.visibility = View.VISIBLE
            }
        }
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Results go to the CallbackManager created in onCreate, and any exception it throws is
     * ignored.
     */
    protected override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        try {
            callbackManager!!.onActivityResult(requestCode, resultCode, data)
        } catch (e: Exception) {
        }
    }

    /**
     * Preferences are read first because the theme has to be set before setContentView. The layout
     * has to be inflated before loadVerse writes into R.id.verseday.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        backupManager =  BackupManager(this);
        preferences = getSharedPreferences("Options",
                Context.MODE_PRIVATE)
        editor = preferences?.edit()
        noAds = preferences?.getBoolean("compra_noads", false)
        mode = preferences?.getInt("modo", 0)!!
        bibleVersion = preferences?.getString("versaob", getString(R.string.versaob))
        if (mode >= 1) setTheme(ThemeHelper.themeFor(mode, true))
        setContentView(R.layout.devocional)
        callbackManager = CallbackManager.Factory.create()
        shareDialog = ShareDialog(this)
        val verseswidget = resources.getStringArray(R.array.verseswidget)
        val refverse = findViewById<View>(R.id.verseday) as TextView
        refverse.setOnClickListener(openMainListener)
        // Pattern "D" gives the day in the year, from 1 to 365 or 366; on 14 February it gives
        // "45".
        var d = SimpleDateFormat("D").format(Date())
        Log.v("marcel BA", d + "")
        dayOfYear = d.toInt()
        loadVerse(dayOfYear)
        val copyButton = findViewById<View>(R.id.copy_button) as ImageButton
        copyButton.setOnClickListener(copyListener)
        val shareButton = findViewById<View>(R.id.share_button) as ImageButton
        shareButton.setOnClickListener(shareListener)
        val shareImageButton = findViewById<View>(R.id.share_image_button) as ImageButton
        shareImageButton.setOnClickListener(shareImageListener)
        // The banner, its listener and its container wiring exist only when the purchase flag is
        // false; otherwise adView stays null and the lifecycle calls skip it.
        if (noAds == false) {
            adView = AdView(this)
            adView!!.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    (findViewById<View>(R.id.ad_view_container) as FrameLayout).setBackgroundColor(-16777216)
                }
            }
            val frameLayout = findViewById<View>(R.id.ad_view_container) as FrameLayout
            frameLayout.addView(adView)
            frameLayout.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    if (!adLoaded) {
                        adLoaded = true
                       loadAd()
                    }
                }
            })
        }
        title = getString(R.string.rpush)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        val openmenu = menuInflater
        openmenu.inflate(R.menu.devocional_menu, menu)
        // Each icon is mutated before tinting so the white filter stays on this menu's drawable
        // copy.
        val needInvalidation = ThemeHelper.isDarkMode(mode)
        if (needInvalidation) {
            val all_menu_items_count = menu.size()
            for (i in 0 until all_menu_items_count) {
                val item = menu.getItem(i)
                val menuIcon = item.icon // get the drawable
                if (menuIcon != null) {
                    menuIcon.mutate()
                    menuIcon.setColorFilter(ContextCompat
                            .getColor(this, R.color.white),
                            PorterDuff.Mode.SRC_ATOP)
                }
            }
        }
        // The date label is the action view of the devocional_data item. It starts at today's
        // dd/MM, and onOptionsItemSelected relabels it as the day changes.
        val item = menu.findItem(R.id.devocional_data)
        val d = SimpleDateFormat("dd/MM").format(Date())
        dateView = MenuItemCompat.getActionView(item).findViewById<View>(R.id.devotional_data) as TextView
        dateView?.text = d
        return true
    }

    /**
     * Closes the database helper and destroys the banner, if there is one.
     */
    override fun onDestroy() {
        if (database != null) database!!.close()
        super.onDestroy()
        adView?.destroy();
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Both items recompute the label from 1 January of the current year, not from the label
        // already shown.
        val formatter = SimpleDateFormat("yyyy-MM-dd")
        val c = Calendar.getInstance()
        try {
            // The base is 1 January of the current year, so adding dayOfYear - 1 days yields that
            // year's label, including 29/02 in leap years. For example, day 32 gives 01/02.
            // Only dd/MM is shown, so the year never appears.
            c.time = formatter.parse(c.get(Calendar.YEAR).toString() + "-01-01")
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        when (item.itemId) {
            R.id.devocional_avancar -> {
                // After moving forward, a day past the year's actual maximum wraps to 1; in a
                // 365-day year, 365 becomes 1.
                dayOfYear++
                if (dayOfYear > c.getActualMaximum(Calendar.DAY_OF_YEAR)) dayOfYear = 1
                loadVerse(dayOfYear)
                c.add(Calendar.DAY_OF_MONTH, dayOfYear - 1)
                val formatter2 = SimpleDateFormat("dd/MM")
                val ut = formatter2.format(c.time)
                dateView!!.text = ut
                return true
            }
            R.id.devocional_voltar -> {
                // After moving back, a day below 1 wraps to the year's last day, which is 365 or
                // 366 depending on the current year.
                dayOfYear--
                if (dayOfYear <= 0) dayOfYear = c.getActualMaximum(Calendar.DAY_OF_YEAR)
                loadVerse(dayOfYear)
                c.add(Calendar.DAY_OF_MONTH, dayOfYear - 1)
                val formatter2 = SimpleDateFormat("dd/MM")
                val ut = formatter2.format(c.time)
                dateView!!.text = ut
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        // The banner pauses and resumes with the activity; the safe calls skip this when no banner
        // was created.
        adView?.pause();
        super.onPause()
    }

    override fun onResume() {
        adView?.resume();
        super.onResume()
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
        // The helper is closed when the screen stops, and the next loadVerse opens a fresh one.
        if (database != null) database!!.close()
    }

    /**
     * Copies and opens the bundled database, picks the day's "book|chapter|verse" entry and
     * applies any remote override. It then queries the "bible" table for that row and fills book,
     * chapter, verse and verseReference before writing the reference into the view. A day beyond
     * the array length is reduced by the length once: with 365 entries, day 366 becomes 1. Query
     * failures are logged, the cursor and database are closed, and the view is not updated.
     */
    fun loadVerse(verseDayNumber: Int) {
        var vdn = verseDayNumber
        val verseDays = getVerseDays()
        database = BibleDatabaseHelper(this)
        bookNames = ThemeHelper.bookNames(bibleVersion, this);
        try {
            // An IOException from copying becomes an Error, and an SQLException from opening is
            // rethrown, so both end the call before any lookup.
            database!!.createDatabase()
        } catch (ioe: IOException) {
            throw Error("Unable to create database")
        }
        try {
            database!!.openDatabase()
        } catch (sqle: SQLException) {
            throw sqle
        }
        val verseswidget = resources.getStringArray(R.array.verseswidget)
        if (vdn > verseswidget.size) {
            vdn = vdn - verseswidget.size
        }
        val verseDay: String = verseswidget[vdn - 1]
        Log.v("devocional 3.1", vdn.toString())
        Log.v("devocional 4", verseDay)
        // Fields split on "|": index 0 is the book code, 1 the chapter and 2 the verse, all kept
        // as strings for the query arguments.
        var thisday = verseDay.split("|").toTypedArray()
        var initialbook: String = thisday[0]
        var initialchapter: String = thisday[1]
        var initialverse: String = thisday[2]
        // a remotely configured verse for this day overrides the built-in one
        for (i in verseDays.indices) {
            // livro and dia are used only for logging.
            val livro: String = verseDays[i]?.livro ?: "01O"
            Log.v("devocional 4.5", livro)
            val dia: Int = verseDays[i]?.julian ?: 1
            Log.v("devocional 4.5", dia.toString())
            if (verseDays[i] != null) {
                // The override applies only when an entry's day equals vdn after the array wrap.
                // If several entries match, the last one in the list wins.
                if (verseDays[i]?.julian == vdn) {
                    initialbook = verseDays[i]?.livro ?: "01O"
                    initialchapter = (verseDays[i]?.cap ?: 1).toString()
                    initialverse = verseDays[i]?.ver ?: "1"
                }
            }
        }
        Log.v("devocional 5", initialbook + "  " + initialchapter + " " + initialverse)
        var cursor: Cursor? = null
        try {
            Log.v("devocional", "1")
            val db: SQLiteDatabase? = database?.getWritableDatabase()
            Log.v("devocional", "2")
            cursor = db?.query("bible", arrayOf("livro",
                    "capitulo", "versiculo", "texto"
            ), "livro = ? and capitulo = ? and versiculo = ?",
                    arrayOf(initialbook, initialchapter, initialverse), null, null, null)
            Log.v("devocional", "3")
            // Only the first matching row is read.
            cursor?.moveToPosition(0)
            book = cursor?.getString(0)
            Log.v("devocional","4")
            // ThemeHelper.bookIndex turns the stored book code into a position in bookNames, which
            // holds the localized names for bibleVersion.
            var bookName = bookNames[ThemeHelper.bookIndex(cursor?.getString(0))]
            Log.v("devocional", "5")
            // If the cursor is null, chapter and verse fall back to "1".
            chapter = cursor?.getString(1)?:"1"
            verse = cursor?.getString(2) ?:"1"
            // strip the contents of <n> tags from the verse text
            var verseHtml = cursor?.getString(3)?.replace("\ufffd", "à")
                    ?.replace("{~}", "")
                    ?.let { Regex("(?<=<n>).*?(?=</n>)").replace(it, "") }
            // Html.fromHtml turns the remaining markup into plain text, and prefixing "" makes it
            // a String.
            val verseText = "" + Html.fromHtml(verseHtml)
            // The result reads like "Name - 3.16: text", and the copy and share handlers reuse it
            // unchanged.
            verseReference = bookName.toString() +
                    " - " + chapter + "." + verse + ": " + verseText
            val verseRef = findViewById<View>(R.id.verseday) as TextView
            verseRef!!.text = verseReference
            cursor?.close()
            database?.close()
        } catch (e: Exception) {
            Log.v("devocional", "" + e.toString())
            cursor?.close()
            database?.close()
        }
    }

    /**
     * Parses the "verseday" remote-config string with Gson into VerseDayConfig. The config holds
     * four parallel arrays: date, book, chapter and verse. If the config does not parse, if any
     * array is null, or if the lengths differ, the list stays empty and loadVerse keeps the
     * built-in verse.
     */
    fun getVerseDays(): ArrayList<VerseRef?> {
        val mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
        Log.v("marcel", "1")
        val validateversesjsonstring: String =
        if (mFirebaseRemoteConfig.getString("verseday").isNotEmpty()) mFirebaseRemoteConfig.getString("verseday") else ""
        val gson: Gson = Gson()
        var verses: VerseDayConfig? = gson.fromJson(validateversesjsonstring, VerseDayConfig::class.java)
        var verseRefs: ArrayList<VerseRef?> = ArrayList()
        if (verses != null) {
            Log.v("marcel", "2")
            val dates = verses.verseday_date
            val livros = verses.verseday_livro
            val caps = verses.verseday_cap
            val vers = verses.verseday_ver
            val n = dates?.size ?: 0
            if (dates != null && livros != null && caps != null && vers != null &&
                    n == livros.size && n == caps.size && n == vers.size) {
                for (i in 0 until n) {
                    // Each "yyyy-MM-dd" date becomes its day of the year, so the year is dropped
                    // and only the day is compared: "2021-03-01" gives 60. A date that does not
                    // parse throws ParseException out of this method and out of loadVerse.
                    val date1 = SimpleDateFormat("yyyy-MM-dd").parse(dates[i])
                    val d = SimpleDateFormat("D").format(date1)
                    val rd =  d.toInt()
                    verseRefs?.add(VerseRef(rd, livros[i], caps[i], vers[i]))
                }
            }
        }
        return verseRefs
    }

}
