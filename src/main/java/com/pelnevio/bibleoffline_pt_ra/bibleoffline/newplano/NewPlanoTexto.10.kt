package com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.graphics.PorterDuff
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.view.MenuItemCompat
import bible.common.core.ViewIds
import bible.common.core.data.db.helper.ApostolicaDatabaseHelper
import bible.common.core.data.db.helper.BibleDatabaseHelper
import com.android.vending.billing.IInAppBillingService
import com.pelnevio.bibleoffline_pt_kja.R
import com.pelnevio.bibleoffline_pt_ra.android.resources.AudioPlaybackService
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica.subscribe.SubApostolicaActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.busca.NewBuscaActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.lang.LangSplitDialogActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.settings.FontMainActivity
import com.google.android.gms.ads.AdView
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * Activity whose action bar shows book and chapter buttons. It binds AudioPlaybackService in
 * onStart and releases ads, databases and service bindings in onDestroy.
 */
class NewPlanoTexto : AppCompatActivity() {

    /**
     * Assigned only in onCreateOptionsMenu. Reading it before the menu is built throws
     * UninitializedPropertyAccessException.
     */
    lateinit var bookMenuItem: MenuItem
    private lateinit var chapterMenuItem: MenuItem
    private lateinit var langMenuItem: MenuItem

    private var bookCode: String? = null
    /**
     * Drives the book-name list, the language label and the analytics "versionsid" value.
     */
    var versionCode: String = "acf"
        private set

    private val audioServiceConnection: AudioServiceConnection = AudioServiceConnection()
    private var billingService: IInAppBillingService? = null
    lateinit var serviceConnection: ServiceConnection

    private var context: Context? = null

    private var analytics: FirebaseAnalytics? = null

    lateinit var callbackManager: com.facebook.CallbackManager
    private var adView: AdView? = null



    private var bibleDatabase: BibleDatabaseHelper? = null
    private var coresRepository: ApostolicaDatabaseHelper? = null

    private var chapter: Int = 1
    lateinit var bookNames2: Array<String>
    var planCount: Int = 1
        private set

    private var chapterLabel: String? = null
    /**
     * Assigned only when bookCode is non-null. Until then, reading it throws.
     */
    private lateinit var bookTitle: String
    private var audioPlaying: Boolean = false
    private var isDownloading: Boolean = false
    private var nivPurchased: Boolean? = null

    private var chapterNumber: Int? = null
    private var displayMode: Int? = null
    private var arrayName: String? = null
    var chapterIndex: Int = 0
        private set
    private var planTab: Int = 0

    private var bookNumber: Int? = null
    private var verseCount: Int = 0
    private var verseStart: Int = 1
    private var verseKey: String? = null
    private var backColor: Int? = null
    private var passageTitle: String? = null

    var verseList: ArrayList<String>? = null
        private set

    fun setThemeMode(theme: Int?) {
    }

    fun setChapterNumber(chapter: Int?) {
    }

    fun getOrientation(): Int {
        return verseStart
    }

    fun setAudioPlaying(b: Boolean) {
        this.audioPlaying = b
    }

    /**
     * Configura o menu de opções na Action Bar com base nas configurações atuais.
     * @param menu O menu a ser inflado e configurado.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        if (menu != null) {
            // Clearing first keeps repeated menu rebuilds from adding the inflated items a second
            // time.
            menu.clear()
            menuInflater.inflate(R.menu.new_menu_bible, menu)

            // displayMode and context must be set before the menu is built, or the !! throws. When
            // lightTema returns true, every icon is tinted white.
            val isThemeDark = ThemeHelper.lightTema(displayMode!!)
            if (isThemeDark) {
                for (i in 0 until menu.size()) {
                    val item = menu.getItem(i)
                    val drawableNew = item.icon
                    if (drawableNew != null) {
                        // mutate() gives this item its own drawable state. Without it the color
                        // filter could spread to other users of the same icon resource.
                        drawableNew.mutate()
                        drawableNew.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP)
                    }
                }
            }

            bookNames2 = ThemeHelper.langlivros(this.versionCode, context!!)

            bookMenuItem = menu.findItem(R.id.bible_livros)

            val menuLayoutBook = MenuItemCompat.getActionView(bookMenuItem)
            val menuButtonBook = menuLayoutBook.findViewById<View>(R.id.bible_mode_livro) as Button

            if (this.bookCode != null) {
                // bookIndex maps the code to a position in bookNames2, so that list must follow
                // the order bookIndex expects.
                this.bookTitle = bookNames2[ThemeHelper.bookIndex(this.bookCode!!)]
                menuButtonBook.text = this.bookTitle
            }

            chapterMenuItem = menu.findItem(R.id.bible_cap)

            val menuLayoutChapter = MenuItemCompat.getActionView(chapterMenuItem)
            val menuButtonChapter = menuLayoutChapter.findViewById<View>(R.id.bible_mode_cap) as Button
            menuButtonChapter.text = chapter.toString()

            val imageSearch = menu.findItem(R.id.imagebusca)
            imageSearch.isVisible = false

            val imageTheme = menu.findItem(R.id.changeVer)
            imageTheme.isVisible = false

            langMenuItem = menu.findItem(R.id.bible_lang)
            langMenuItem.isVisible = false

            val langMenuLayoutTab = MenuItemCompat.getActionView(langMenuItem)

            // This uses the same view id as the chapter button. That is safe only because each
            // lookup is scoped to its own action view.
            val langButtonTab = langMenuLayoutTab.findViewById<View>(R.id.bible_mode_cap) as Button

            if (chapterLabel != null) {
                langButtonTab.text = chapterLabel
            } else {
                langButtonTab.text = ThemeHelper.langLabel(this.versionCode)
            }

            langButtonTab.setOnClickListener(clickListener)
            langButtonTab.visibility = View.GONE

            val isDarkTheme = ThemeHelper.lightTema(displayMode!!)
            if (isDarkTheme) {
                // -0x1 is the ARGB int 0xFFFFFFFF, opaque white. -0x1000000 is 0xFF000000, opaque
                // black.
                menuButtonChapter.setTextColor(-0x1)
                menuButtonBook.setTextColor(-0x1)
                langButtonTab.setTextColor(-0x1)
            } else {
                menuButtonChapter.setTextColor(-0x1000000)
                menuButtonBook.setTextColor(-0x1000000)
                langButtonTab.setTextColor(-0x1000000)
            }

            // Resource id 0 removes the button background, so the buttons show as plain text in
            // the action bar.
            menuButtonChapter.setBackgroundResource(0)
            menuButtonBook.setBackgroundResource(0)
            langButtonTab.setBackgroundResource(0)
        }

        return super.onCreateOptionsMenu(menu)
    }


    private val clickListener: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(v: View) {
            when (v.id) {

                R.id.bible_mode_cap -> {

                }
            }
        }
    }



    override fun onDestroy() {
        if (this.adView != null) {
            this.adView?.destroy()
        }
        if (bibleDatabase != null) {
            bibleDatabase?.close()
        }
        if (coresRepository != null) {
            coresRepository?.close()
        }

        // The audio connection is unbound only while isDownloading is set. Resetting the flag
        // keeps a second pass from unbinding again.
        if (isDownloading) {
            this.unbindService(audioServiceConnection)
            isDownloading = false
        }


        // serviceConnection is lateinit. It must already be assigned whenever billingService is
        // non-null.
        if (billingService != null) {
            this.unbindService(serviceConnection)
        }

        Log.v(logTag, "Entrei e Destroy o app")
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            R.id.imageaudio -> {
                this.startAudio(true)
                return true
            }

            R.id.changeVer -> {
                try {
                    // Logging is wrapped so that any analytics exception never stops the screen
                    // from opening.
                    val eventBundleIcon = Bundle()
                    eventBundleIcon.putString("content_type", "main")
                    eventBundleIcon.putString("versionsid", this.versionCode)
                    this.analytics?.logEvent("changeSplit", eventBundleIcon)
                } catch (ee99: Exception) {
                }

                val intent4 = Intent(this, LangSplitDialogActivity::class.java)
                this.startActivity(intent4)
                return true
            }

            R.id.changeFont -> {
                try {
                    val eventBundleIcon = Bundle()
                    eventBundleIcon.putString("content_type", "main")
                    eventBundleIcon.putString("versionsid", this.versionCode)
                    this.analytics?.logEvent("changeFont", eventBundleIcon)
                } catch (ee99: Exception) {
                }

                val intent = Intent(this, FontMainActivity::class.java)
                // This forwards the plan name, tab and chapterIndex so FontMainActivity can return
                // to the same place.
                intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO, arrayName)
                intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB, planTab)
                intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_VER, chapterIndex)
                intent.addFlags(65536)
                this.startActivity(intent)
                return true
            }

            R.id.imagebusca -> {
                val intent3 = Intent(this, NewBuscaActivity::class.java)
                this.startActivity(intent3)
                return true
            }

            R.id.imageclear -> {
                this.refreshVerses()
                return true
            }

            android.R.id.home -> {
                this.onBackPressed()
                return true
            }
        }


        return super.onOptionsItemSelected(item)
    }


    override fun onPause() {
        super.onPause()
        Log.v(logTag, "Entrei final Pause")
        if (this.adView != null) {
            this.adView?.pause()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
       try {
            Log.i(logTag, "Entrei no onRequestPermissionsResult. " + requestCode)
            if (requestCode == storagePermissionRequestCode) {
                Log.i(logTag, "Received response for Storage permission request.")
                // An empty grantResults array, as on a cancelled request, counts as a denial. Only
                // a single granted result passes.
                if (grantResults.size == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.i(logTag, "Storage permission has now been granted. Showing preview.")
                    val layout = findViewById<View>(ViewIds.coordinatorLayout) as CoordinatorLayout
                    Snackbar.make(layout, R.string.permision_available_storage, Snackbar.LENGTH_SHORT).show()
                    // After the grant, the audio request that needed storage is retried.
                    this.startAudio(true)
                } else {
                    Log.i(logTag, "Storage permission was NOT granted.")
                    val plBot = findViewById<View>(ViewIds.coordinatorLayout) as CoordinatorLayout
                    Snackbar.make(plBot, R.string.permissions_not_granted, Snackbar.LENGTH_SHORT).show()
                }
            } else {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            }
        } catch (e: Exception) {
        }


    }

    override fun onResume() {
        super.onResume()
        // bookNumber goes back to 1 on every resume, including a return from another activity.
        this.bookNumber = 1

        if (this.adView != null) {
            this.adView?.resume()
        }
    }

    override fun onStart() {
        super.onStart()
        Log.v(logTag, "START")

        try {
            val bindIntent = Intent(this, AudioPlaybackService::class.java)
            // BIND_AUTO_CREATE creates the service if it is not running. A failed bind is ignored,
            // and the screen works without audio.
            this.bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE)
        }catch (ss:Exception){
        }

    }

    fun isNetworkAvailable(): Boolean {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetworkInfo = connectivityManager.activeNetworkInfo
        // A network that is still connecting counts as available. When there is no active network,
        // this returns false.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting
    }

    fun showBuyDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(getString(R.string.apobuydialogtext))
        builder.setTitle(getString(R.string.apobuydialogtitle))
        // Back or a tap outside dismisses the dialog, the same as Cancel.
        builder.setCancelable(true)
        builder.setPositiveButton(getString(R.string.nivbuydialogviewprice)) { _, _ ->
            this.startActivity(Intent(this, SubApostolicaActivity::class.java))
        }
        builder.setNegativeButton(getString(R.string.cancel)) { dialog, _ ->
            dialog.cancel()
        }
        builder.show()
    }

    fun formatSpeed(speed: Float): String {
        // Matching uses exact float equality. 0.9f gives "0.90x", while 2.0f or a computed 0.8999f
        // falls through to "1.00x".
        return when (speed) {
            0.75f -> "0.75x"
            0.9f -> "0.90x"
            1.0f -> "1.00x"
            1.25f -> "1.25x"
            1.5f -> "1.50x"
            else  -> "1.00x"
        }
    }

    companion object {
        /**
         * Must match the request code passed when storage permission is requested, or
         * onRequestPermissionsResult sends the result to super.
         */
        val storagePermissionRequestCode = 3
        private val logTag: String = NewPlanoTexto::class.java.simpleName
    }

    /**
     * This only logs connection events. The service binder is not kept.
     */
    internal inner class AudioServiceConnection : ServiceConnection{
        override fun onServiceConnected(classname: ComponentName, service: IBinder) {
            Log.v(logTag, "Entrei no mConnection do ServiceConnection")
        }

        override fun onServiceDisconnected(classname: ComponentName) {
            Log.v(logTag, "Entrei no mConnection onServiceDisconnected")
        }
    }



}
