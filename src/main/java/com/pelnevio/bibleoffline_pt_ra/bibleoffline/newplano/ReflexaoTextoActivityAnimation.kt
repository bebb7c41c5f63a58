/*
 * Shows the start screen of one reading plan: a collapsing header with the plan's image, title and
 * description, one pager tab per plan day, and a button showing how many days are left. onCreate
 * reads the plan code and titles from the launching intent. It then loads or stores the plan's
 * start date in the "Options" preferences and turns the days elapsed since then into the selected
 * tab. Next it builds the tabs with setupTabs before setupContent fills the header, because
 * setupContent needs the action bar that setupTabs installs. Per-plan progress lives in "Options"
 * under keys that contain the plan code, and the reset and remove actions delete those keys. A
 * banner ad, a Remote Config promo button, a daily reminder alarm and a shareable dynamic link sit
 * on top of that flow.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.app.backup.BackupManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.content.res.TypedArray
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.DisplayMetrics
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.res.ResourcesCompat
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import androidx.viewpager.widget.ViewPager

import com.pelnevio.bibleoffline_pt_kja.R
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper
import com.pelnevio.bibleoffline_pt_ra.android.resources.TabPagerAdapter
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.YourAppMainActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.homedrawer.YourAppMainActivityDrawer
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.dynamiclinks.DynamicLink
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.squareup.picasso.Picasso

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Expects EXTRA_PLANO, EXTRA_PLANO_TITULO and EXTRA_PLANO_IMAGE in its launching intent; the plan
 * code from EXTRA_PLANO must also name an array resource listing the plan's days.
 */
class ReflexaoTextoActivityAnimation : AppCompatActivity() {
    //Firebase Remote Config
    private var activePromo: String? = null
    /**
     * Each promo value is an "@"-separated list, and entries at the same position across the lists
     * belong to the same plan.
     */
    private var subTitlePromo: String? = null
    private var buttonPromo: String? = null
    private var promoLinkHttp: String? = null
    private var promoPlano: String? = null
    /**
     * Button showing the days left. It opens the check screen, whose result comes back with
     * request code 99.
     */
    private var diasFaltaButton: Button? = null

    // Ads
    private var adView: AdView? = null

    /**
     * Set on the first global layout pass so the banner is requested only once, even though layout
     * passes repeat.
     */
    private var adLoaded = false

    // Views
    var toolbar: Toolbar? = null
        private set
    private lateinit var collapsingToolbar: CollapsingToolbarLayout
    private lateinit var viewPager: ViewPager
    private lateinit var tabLayout: TabLayout
    private lateinit var coordinatorLayout: CoordinatorLayout
    /**
     * Plan titles, indexed by planoIndex, from the string_titulo array.
     */
    private lateinit var mTitle: Array<String?>

    // Data
    lateinit var subTitle: Array<String?>
        private set
    /**
     * Filled with the same description strings as subTitle.
     */
    private lateinit var mString: Array<String?>
    /**
     * Position of codPlano in the string_cod array. It indexes the title, description, icon and
     * background arrays; it stays 0 when the code is not found.
     */
    var planoIndex = 0
        private set
    private var themeMode: Int? = null
    private var isShowAds: Boolean? = null
    /**
     * Plan code. It is the prefix of every preference key this plan owns, and it is the name of
     * its day-list array resource.
     */
    var codPlano: String? = null
        private set
    var planoTitulo: String? = null
        private set
    var planoImage: String? = null
        private set
    /**
     * Day the plan was first opened, read from "<codPlano>_date"; tab dates are counted from it.
     */
    private var startDate: Date? = null
    /**
     * Whole calendar days between startDate and today; 0 on the first day.
     */
    private var currentDay = 0
    /**
     * Tab shown in the pager. It is updated by tab selection and by the check screen's result, and
     * openPlano passes it on.
     */
    var currentTab = 0
    /**
     * 1 when plan reminders are switched on in "Options" (key "pushplanoF"). It is only consulted
     * when a plan is opened for the first time.
     */
    private var pushFromOptions = 0
    /**
     * Furthest day reachable today: the elapsed days, capped at the last tab.
     */
    private var maxTab = 0
    /**
     * Index of the last day tab, which is the plan's day count minus one.
     */
    var lastTab = 0
        private set
    /**
     * The "Options" preferences file holding theme, ads, reminder flags and all per-plan progress;
     * OptionsEditor is its shared editor.
     */
    private var Options: SharedPreferences? = null
    private var OptionsEditor: SharedPreferences.Editor? = null
    private var mBackupManager: BackupManager? = null
    private var fab: FloatingActionButton? = null
    private var mFirebaseAnalytics: FirebaseAnalytics? = null
    /**
     * Background image URL of the plan, reused by sharePlano as the preview image of the shared
     * link.
     */
    private var deepLinkUrl = ""
    private val clickLOG = "Cliquei 4 : "
    /**
     * Counts checked days and shows how many are still behind. Day i counts as done when
     * "<codPlano>_<i>_0" is true; only days up to maxTab are counted. Example: maxTab 5 with days
     * 0, 1 and 2 checked gives 3, so the button shows the formatted text with 2. Once the count
     * reaches maxTab, the "on schedule" string is shown instead.
     */
    private fun processaDiasFaltam() {
        var diasPegos = 0
        for (i in 0 until lastTab) {
            if (i <= maxTab) {
                if (Options!!.getBoolean("$codPlano" + "_" + i + "_0", false))
                    diasPegos++
            }
        }
        // The count includes day 0, so it can reach maxTab without day maxTab itself being
        // checked.
        if (diasPegos >= maxTab) {
            diasFaltaButton!!.text = getString(R.string.diasemdiaplano)
        } else {
            diasFaltaButton!!.text =
                String.format(getString(R.string.diasfaltaplano), maxTab - diasPegos)
        }
    }

    /**
     * Computes an anchored adaptive banner size from the container width in dp. Example: a
     * container not yet measured (width 0) on a 1080 px screen with density 2.75 falls back to the
     * screen width, giving 392 dp.
     */
    private fun getAdSize(): AdSize {
        val display = windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)
        val density = outMetrics.density
        var adWidthPixels = findViewById<FrameLayout>(R.id.ad_view_container).width.toFloat()
        // Se a largura do quadro de anúncio ainda não estiver disponível, usa a largura da tela
        if (adWidthPixels == 0f) {
            adWidthPixels = outMetrics.widthPixels.toFloat()
        }
        // The adaptive banner API takes the width in density-independent pixels, so the pixel
        // width is divided by density.
        val adWidth = (adWidthPixels / density).toInt()

        // Agora podemos obter um tamanho adaptável com base na largura
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }

    /**
     * Opens the reading for currentTab. Devotional plans, and plans whose first day is a
     * devotional when tab 0 is selected, go to DevPlanoTextoActivity; every other case goes to
     * NewPlanoTexto. Every branch passes the same three extras, with the page extra set to 0.
     */
    private fun openPlano() {
        if (ThemeHelper.isDevotionalPlan(codPlano)) {
            val intent =
                Intent(this@ReflexaoTextoActivityAnimation, DevPlanoTextoActivity::class.java)
            intent.putExtra(EXTRA_PLANO, codPlano)
            intent.putExtra(EXTRA_PLANO_TAB, currentTab)
            intent.putExtra(EXTRA_PLANO_TAB_VER, 0)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            startActivity(intent)
        } else if (ThemeHelper.hasDevotionalOnFirstDay(codPlano) && currentTab == 0) {
            val intent =
                Intent(this@ReflexaoTextoActivityAnimation, DevPlanoTextoActivity::class.java)
            intent.putExtra(EXTRA_PLANO, codPlano)
            intent.putExtra(EXTRA_PLANO_TAB, currentTab)
            intent.putExtra(EXTRA_PLANO_TAB_VER, 0)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            startActivity(intent)
        } else {
            val intent = Intent(this@ReflexaoTextoActivityAnimation, NewPlanoTexto::class.java)
            intent.putExtra(EXTRA_PLANO, codPlano)
            intent.putExtra(EXTRA_PLANO_TAB, currentTab)
            intent.putExtra(EXTRA_PLANO_TAB_VER, 0)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            startActivity(intent)
        }
    }

    /**
     * Fills the header from the resource arrays at planoIndex and wires the promo button and the
     * up-arrow colouring. It must run after setupTabs, which calls setSupportActionBar; before
     * that, supportActionBar is null and the first line would throw.
     */
    @Suppress("NAME_SHADOWING")
    private fun setupContent() {
        supportActionBar!!.setHomeButtonEnabled(true)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        coordinatorLayout = findViewById(R.id.rootLayout)

        // Content data
        val prefs = getSharedPreferences("pref", MODE_PRIVATE)
        // Read but not used by the code that follows.
        val tamanhoTexto = prefs?.getFloat("tamanhotexto", 18f)
        val res = resources
        val mTypedArrayTitle = res.obtainTypedArray(R.array.string_titulo)
        val mTypedArrayDescription = res.obtainTypedArray(R.array.string_descricao)
        // Sizes the arrays by the description array and copies both lists. Any failure here, for
        // example a title array shorter than the description array, is swallowed, and it leaves
        // the remaining entries null.
        try {
            mTitle = arrayOfNulls(mTypedArrayTitle.length())
            subTitle = arrayOfNulls(mTypedArrayDescription.length())
            mString = arrayOfNulls(mTypedArrayDescription.length())
            for (i in 0 until mTypedArrayDescription.length()) {
                mTitle[i] = mTypedArrayTitle.getString(i)
                subTitle[i] = mTypedArrayDescription.getString(i)
                mString[i] = mTypedArrayDescription.getString(i)
            }
        } catch (e: Exception) {
        }
        val mTypedArray = res.obtainTypedArray(R.array.image_icon)
        val mTypedArrayFundo = res.obtainTypedArray(R.array.image_fundo)


        // Collapsing toolbar
        collapsingToolbar = findViewById(R.id.collapsingToolbarLayout)!!
        // Needs mTitle to have been filled; planoIndex was set in onCreate before this method
        // runs.
        collapsingToolbar.setTitle(mTitle[planoIndex])
        val appBarLayout = findViewById<AppBarLayout>(R.id.appBarLayout)
        val imagemPrincipal = findViewById<ImageView>(R.id.imagemPrincipal)

        val url = ThemeHelper.baseUrl()

        // Stored before loading so that sharing can show the same image that the header shows.
        deepLinkUrl = url + "/drawable/" + mTypedArrayFundo.getString(planoIndex) + ".jpg"

        // The same gradient drawable covers both the loading phase and a failed download, so the
        // header is never left blank.
        Picasso.get().load(url + "/drawable/" + mTypedArrayFundo.getString(planoIndex) + ".jpg")
            .placeholder(R.drawable.degrade_bgrey).error(R.drawable.degrade_bgrey)
            .into(imagemPrincipal)

        // Data: Image Icon
        val drawable = VectorDrawableCompat.create(
            res,
            mTypedArray.getResourceId(planoIndex, 0),
            theme
        )
        val imageIcon = findViewById<ImageView>(R.id.image_icon)
        imageIcon.setImageDrawable(drawable)

        // Data: Title
        val stringTitle = findViewById<TextView>(R.id.string_titulo)
        stringTitle.text = mTypedArrayTitle.getString(planoIndex)

        // Data: Description
        val stringDescription = findViewById<TextView>(R.id.string_descricao)
        stringDescription.text = mTypedArrayDescription.getString(planoIndex)
        // The typed arrays are released here, so nothing after this point may read from them.
        mTypedArrayTitle.recycle()
        mTypedArrayDescription.recycle()
        mTypedArray.recycle()
        mTypedArrayFundo.recycle()

        // Status bar for android 5.0+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window!!.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window!!.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        }
        Log.d(clickLOG, "$planoIndex ")
        window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        // Promo lookup. Example: plano_promo "a@b" with plano_promo_ativo "false@true" and
        // codPlano "b" matches at i = 1. The second entry is "true", so button3 is shown with the
        // second subtitle, button text and link. A missing or shorter list throws here and is only
        // logged, which leaves the button hidden.
        try {
            val mFirebaseRemoteconfig = FirebaseRemoteConfig.getInstance()
            activePromo = mFirebaseRemoteconfig.getString("plano_promo_ativo")
            subTitlePromo = mFirebaseRemoteconfig.getString("plano_promo_subtitle")
            buttonPromo = mFirebaseRemoteconfig.getString("plano_promo_button_text")
            promoLinkHttp = mFirebaseRemoteconfig.getString("plano_promo_http")
            promoPlano = mFirebaseRemoteconfig.getString("plano_promo")
            val promoID = promoPlano!!.split("@").toTypedArray()
            for (i in promoID.indices) {
                if (promoID[i].contentEquals(codPlano!!)) {
                    val promoDisponivel = activePromo!!.split("@").toTypedArray()
                    val liberaBotao = promoDisponivel[i]
                    if (liberaBotao.contentEquals("true")) {
                        val promoEnable = findViewById<Button>(R.id.button3)
                        promoEnable.visibility = View.VISIBLE
                        val promoSub = subTitlePromo!!.split("@").toTypedArray()
                        val promoButt = buttonPromo!!.split("@").toTypedArray()
                        val finalPromoLink = promoLinkHttp!!.split("@").toTypedArray()[i]
                        val finalPromoSubTitle = promoSub[i]
                        stringDescription.text = promoSub[i]
                        promoEnable.text = promoButt[i]
                        // The link and subtitle are captured per match, so the click opens that
                        // plan's promo after logging a clickBuyPlano event with the plan code.
                        promoEnable.setOnClickListener {
                            val mBundle = Bundle()
                            mBundle.putString(FirebaseAnalytics.Param.ITEM_ID, codPlano)
                            mFirebaseAnalytics!!.logEvent("clickBuyPlano", mBundle)
                            ThemeHelper.openUrl(
                                this@ReflexaoTextoActivityAnimation,
                                finalPromoLink,
                                finalPromoSubTitle
                            )
                        }
                    }
                }
            }
        } catch (f: Exception) {
            Log.v("audioscroll", f.localizedMessage)
        }
        val appBarLayoutb = findViewById<AppBarLayout>(R.id.appBarLayout)
        // Any theme other than mode 0 gets a white up arrow once. Mode 0 keeps a light header and
        // recolours the icons while the bar scrolls.
        if (themeMode == null || themeMode != 0) {
            val upArrow = ResourcesCompat.getDrawable(resources, R.drawable.ic_arrow_white_black_24dp, null)
            upArrow!!.setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_ATOP)
            supportActionBar!!.setHomeAsUpIndicator(upArrow)
        } else {
            collapsingToolbar.setCollapsedTitleTextColor(Color.BLACK)
            appBarLayoutb.addOnOffsetChangedListener(object : AppBarLayout.OnOffsetChangedListener {

                // Runs on every scroll step of the app bar. A fresh drawable is fetched on each
                // call and tinted before it is set as the indicator.
                override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
                    val upArrow = ResourcesCompat.getDrawable(resources, R.drawable.ic_arrow_white_black_24dp, null)
                    // Past 325 px of collapse the toolbar sits over a light background, so the
                    // arrow and overflow icons turn black. Otherwise they stay white over the
                    // header image.
                    if (verticalOffset < -325) {
                        upArrow!!.setColorFilter(
                            Color.parseColor("#000000"),
                            PorterDuff.Mode.SRC_ATOP
                        )
                        supportActionBar!!.setHomeAsUpIndicator(upArrow)
                        val overflow = ResourcesCompat.getDrawable(
                            resources, R.drawable.ic_more_vert_black_24dp, null
                        )
                        overflow!!.setColorFilter(Color.parseColor("#000000"), PorterDuff.Mode.SRC_ATOP)
                        toolbar!!.overflowIcon = overflow
                    } else {
                        upArrow!!.setColorFilter(
                            Color.parseColor("#ffffff"),
                            PorterDuff.Mode.SRC_ATOP
                        )
                        supportActionBar!!.setHomeAsUpIndicator(upArrow)
                        supportActionBar!!.setDisplayHomeAsUpEnabled(
                            true
                        )
                        val overflow = ResourcesCompat.getDrawable(
                            resources,
                            R.drawable.ic_more_vert_black_24dp, null
                        )
                        overflow!!.setColorFilter(Color.parseColor("#ffffff"), PorterDuff.Mode.SRC_ATOP)
                        toolbar!!.overflowIcon = overflow
                    }
                }
            })
        }
    }

    /**
     * Creates the day pager and tabs from the plan's day array and selects today's day. It also
     * wires the days-left button and installs the toolbar as the action bar, which setupContent
     * relies on. The array must still be unrecycled while this runs.
     */
    private fun setupTabs(mTypedArrayString: TypedArray) {
        // Views
        toolbar = findViewById(R.id.toolbar)
        viewPager = findViewById(R.id.tabanim_viewpager)!!
        tabLayout = findViewById(R.id.tabanim_tabs)!!
        diasFaltaButton = findViewById(R.id.diasfaltaplano)

        fab = findViewById(R.id.floatingActionButton)
        // The floating button opens the reading for whichever tab is selected when it is clicked.
        fab!!.setOnClickListener { openPlano() }
        fab!!.bringToFront()

        // Tabs: Sliding handler
        tabLayout!!.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            // Keeps currentTab in step with the visible tab and shows "day X of Y" as 1-based
            // numbers; selecting the last tab logs planoFinish.
            override fun onTabSelected(tab: TabLayout.Tab) {
                currentTab = tab.position
                Log.v("Plano: ", "" + planoIndex)
                val mtitleDias = findViewById<TextView>(R.id.diastotaisplano)
                mtitleDias.text = String.format(
                    getString(R.string.diastotaisplano), currentTab + 1, lastTab + 1
                )
                if (currentTab == lastTab) {
                    val mBundle = Bundle()
                    mBundle.putString("planosid", codPlano)
                    mFirebaseAnalytics!!.logEvent("planoFinish", mBundle)

                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
            }

            override fun onTabReselected(tab: TabLayout.Tab) {
            }
        })

        // Tabs: Add content
        setSupportActionBar(toolbar)
        setupPagerAdapter(viewPager, mTypedArrayString)
        // lastTab is set before setupWithViewPager, because that call can fire the selection
        // listener above, which reads lastTab for the day total.
        lastTab = mTypedArrayString.length() - 1
        tabLayout!!.setupWithViewPager(viewPager)

        // Sets
        lastTab = mTypedArrayString.length() - 1
        // Caps the elapsed days at the last tab. Example: a 30-day array gives lastTab 29; a plan
        // started 40 days ago gets currentTab and maxTab 29, and planoFinish is logged each time
        // the screen is built.
        currentTab = if (currentDay > lastTab) lastTab else currentDay
        maxTab = currentTab
        if (maxTab == lastTab) {
            val mBundle = Bundle()
            mBundle.putString("planosid", codPlano)
            mFirebaseAnalytics!!.logEvent("planoFinish", mBundle)
        }
        // Any exception from here on is swallowed, so a failure leaves the pager on its default
        // tab and the days-left text unset.
        try {
            viewPager.currentItem = currentTab
            val planDate = ThemeHelper.addDays(startDate, currentTab)
            val planDateText = SimpleDateFormat("MMM dd").format(planDate)
            val mtitleDias = findViewById<TextView>(R.id.diastotaisplano)
            mtitleDias.text = String.format(
                getString(R.string.diastotaisplano), currentTab + 1, lastTab + 1
            )
            if (diasFaltaButton != null) {
                diasFaltaButton!!.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        val intent = Intent(this@ReflexaoTextoActivityAnimation, CheckPlanoActivity::class.java)
                        Log.v("PlanoLog", "Estou na TAB $currentTab")
                        intent.putExtra(EXTRA_PLANO, codPlano)
                        intent.putExtra(EXTRA_PLANO_TITULO, planoTitulo)
                        intent.putExtra(EXTRA_PLANO_IMAGE, planoImage)
                        intent.putExtra(EXTRA_PLANO_TAB, currentTab)
                        // Request code 99 is the one onActivityResult handles to move the pager or
                        // restart the screen.
                        startActivityForResult(intent, 99)
                    }
                })
            }
            processaDiasFaltam()
        } catch (e: Exception) {
        }
    }

    /**
     * Called from the layout listener in onCreate, so the container has a measured width when
     * getAdSize reads it.
     */
    private fun loadBannerAd() {
        adView!!.adUnitId = getString(R.string.banner_planosbiblicos)
        adView!!.setAdSize(getAdSize())

        // Comece a carregar o anúncio.
        val adRequest = AdRequest.Builder().build()
        adView!!.loadAd(adRequest)
    }

    /**
     * Adds one PlanoDaysFragment per array entry, titled with the 1-based day number, a newline
     * and that day's date counted from startDate. Example: index 2 is titled "3" with the date two
     * days after the start.
     */
    private fun setupPagerAdapter(pager: ViewPager?, mTypedArrayString: TypedArray) {
        val adapter = TabPagerAdapter(supportFragmentManager)
        if (pager != null) {
            // Keeps two pages on each side of the visible one alive while swiping.
            pager.offscreenPageLimit = 2
        }
        var title = 1
        for (i in 0 until mTypedArrayString.length()) {

            val planDate = ThemeHelper.addDays(startDate, i)
            val planDateText = SimpleDateFormat("MMM dd").format(planDate)
            adapter.addFragment(
                PlanoDaysFragment.newInstance(codPlano, i),
                title++.toString() + "\n" + planDateText
            )
        }
        pager!!.adapter = adapter
    }

    /**
     * Apaga o progresso salvo deste plano e reabre a tela
     */

    private fun resetProgress() {

        val mPrefs = Options
        val getAllEntries = mPrefs!!.all //pega todo
        val limpaMapPlano = getAllEntries.keys
        for (pref in limpaMapPlano) {
            if (pref.contains(codPlano!!)) OptionsEditor!!.remove(pref)
        }
        // commit writes synchronously, so the relaunched instance reads the cleared values.
        OptionsEditor!!.commit()
        finish()
        startActivity(intent)
    }

    /**
     * Clears the plan's keys as resetProgress does and tells the backup service that the data
     * changed. Then it cancels the reminder and opens the home screen in the layout chosen by
     * "escolheumenu".
     */
    private fun removePlano() {
        val mPrefs = Options
        val getAllEntries = mPrefs!!.all //pega todo
        val limpaMapPlano = getAllEntries.keys
        for (pref in limpaMapPlano) {
            if (pref.contains(codPlano!!)) OptionsEditor!!.remove(pref)
        }
        OptionsEditor!!.commit()
        mBackupManager!!.dataChanged()
        // A removed plan no longer reminds.
        scheduleNotification(codPlano, planoTitulo, planoImage, false)
        val escolhaMENUpref = Options!!.getInt("escolheumenu", 1)
        var intent = Intent(this@ReflexaoTextoActivityAnimation, YourAppMainActivity::class.java)
        // A value of 1, which is also the default when the key is absent, selects the drawer home;
        // any other value selects the plain home.
        if (escolhaMENUpref == 1) {
            intent = Intent(this@ReflexaoTextoActivityAnimation, YourAppMainActivityDrawer::class.java)
        }

        intent.putExtra("classw", "newplano")
        startActivity(intent)
    }

    /**
     * Builds a short dynamic link for this plan, with preview title, image and description, and on
     * success offers it through the system share chooser. Only a success listener is attached, so
     * a failed link build shows nothing.
     */
    fun sharePlano() {
        var linkFROMIntent: Uri? = null
        val url = "https://plans.example/plano/?codplano=$codPlano"
        linkFROMIntent = Uri.parse(url)
        val dynamicLink = com.google.firebase.dynamiclinks.FirebaseDynamicLinks.getInstance()
            .createDynamicLink()
            .setLink(linkFROMIntent)
            .setDomainUriPrefix("https://links.plans.example")
            .setAndroidParameters( // Configurar parâmetros específicos do Android
                DynamicLink.AndroidParameters.Builder("com.example.app")
                    .setMinimumVersion(832)
                    .build()
            )
            .setIosParameters( // Parâmetros do iOS
                DynamicLink.IosParameters.Builder("com.example.app.ios")
                    .setAppStoreId("APP_STORE_ID")
                    .setMinimumVersion("7.0.5")
                    .build()
            )
            .setSocialMetaTagParameters( // Configurar os parâmetros de visualização para mostrar ao destinatário...
                DynamicLink.SocialMetaTagParameters.Builder()
                    .setTitle(planoTitulo ?: "")
                    .setImageUrl(Uri.parse(deepLinkUrl))
                    .setDescription(subTitle[planoIndex] ?: "")
                    .build()
            )
            .buildShortDynamicLink()
        dynamicLink.addOnSuccessListener { dynamicLinkuri ->
            val mInvitationUrl: Uri? = dynamicLinkuri.shortLink

            // The plan description goes in as the subject and the short link as the text body.
            val s = subTitle[planoIndex] ?: ""
            // Send invitation Intent
            val sendIntent = Intent()
            sendIntent.action = Intent.ACTION_SEND
            sendIntent.putExtra(Intent.EXTRA_TEXT, mInvitationUrl.toString())
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, s)
            sendIntent.type = "text/plain"
            startActivity(Intent.createChooser(sendIntent, getString(R.string.share)))
        }
    }

    /**
     * define o alarme diário de notificação do plano
     *
     * @param id_notif usado para gerar o hashcode da notificação
     * @param titulo tituto da notificação
     * @param body imagem do plano
     * @param bool se ativa ou desativa a notificação
     */
    protected fun scheduleNotification(id_notif: String?, titulo: String?, body: String?, bool: Boolean) {
        // Sets or cancels a daily repeating broadcast to Notification_Plano_Receiver for one plan.
        // The request code is the hash of the plan id, or 0 when the id is null. The same plan
        // therefore always maps to the same PendingIntent, so a cancel matches an earlier set, and
        // FLAG_UPDATE_CURRENT replaces the extras of an existing alarm.
        val calendar = Calendar.getInstance()
        // The first alarm fires 23 hours from now; after that it repeats every 24 hours, which is
        // 86,400,000 ms.
        calendar.add(Calendar.HOUR, 23)
        Log.v("Plano Data: ", "" + calendar.time.toString())

        // Cria uma intent e define a classe a ser executada
        val notificationIntent = Intent(applicationContext, Notification_Plano_Receiver::class.java)
        // The receiver gets the same hash as the notification id, the plan title and, under
        // "imgPlano", the value passed as body.
        notificationIntent.putExtra("notId", id_notif?.hashCode() ?: 0)
        notificationIntent.putExtra("titPlano", titulo)
        notificationIntent.putExtra(
            "imgPlano",
            body
        )
        val pendingIntent = PendingIntent.getBroadcast(
            applicationContext,
            id_notif?.hashCode() ?: 0,
            notificationIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Pega o alarm manager
        val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager

        // Agenda ou cancela a notificação conforme o parâmetro
        if (bool) {
            Log.v(logTag, "Notificação salva")
            // RTC_WAKEUP wakes the device at wall-clock time. On newer Android versions, repeating
            // alarms set this way are delivered inexactly.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.timeInMillis, (1000 * 60 * 60 * 24).toLong(), pendingIntent)
        } else {
            alarmManager.cancel(pendingIntent)
        }
    }

    /**
     * Handles the check screen's result. RESULT_OK moves the pager to the returned "tabPosition"
     * (0 if absent). Result code 365 with "restart" true relaunches this screen with its original
     * intent. Both paths assume data is not null.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            99 -> {
                if (resultCode == Activity.RESULT_OK) {
                    currentTab = data!!.getIntExtra("tabPosition", 0)
                    viewPager.currentItem = currentTab // CurrentTab
                }
                if (resultCode == 365) {
                    val Restart = data!!.getBooleanExtra("restart", false)
                    if (Restart == true) {
                        finish()
                        startActivity(intent)
                    }
                }
            }
            else -> {
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    /**
     * The order matters: the theme is set before setContentView so that inflated views use it, and
     * plan extras are read before the start date, because the date key is built from the plan
     * code.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        /**
         * Backup
         */
        mBackupManager = BackupManager(this)

        /**
         * Loading options
         */
        Options = getSharedPreferences("Options", Context.MODE_PRIVATE)
        OptionsEditor = Options?.edit()
        isShowAds = Options?.getBoolean("compra_noads", false)
        themeMode = Options?.getInt("modo", 0)
        pushFromOptions = Options?.getInt("pushplanoF", 0) ?: 0
        // Mode 0 keeps the theme declared for the activity; 1 and above pick a theme through
        // ThemeHelper.
        if (themeMode!! >= 1) {
            setTheme(ThemeHelper.themeFor(themeMode, false))
        }
        setContentView(R.layout.reflexaotextoanimation)

        // Firebase Analytics
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)

        // Get arguments
        val extras = intent
        codPlano = extras.getStringExtra(EXTRA_PLANO)
        planoTitulo = extras.getStringExtra(EXTRA_PLANO_TITULO)
        planoImage = extras.getStringExtra(EXTRA_PLANO_IMAGE)

        // Get start date of this plan
        val currentDate = Date(System.currentTimeMillis())
        // Returns the current time when no date is stored, so equality with currentDate marks the
        // first opening of this plan. That opening stores the date, schedules the reminder when
        // reminders are on, and logs planoStart.
        val startDateLong = Options?.getLong("$codPlano" + "_date", currentDate.time)
        if (startDateLong != null && startDateLong == currentDate.time) {
            if (OptionsEditor != null) {
                OptionsEditor!!.putLong("$codPlano" + "_date", currentDate.time)
            }
            OptionsEditor?.apply()
            if (pushFromOptions == 1) {
                Log.v(logTag, "Ativando Notificação")
                scheduleNotification(codPlano, planoTitulo, planoImage, true)
            }
            var mBundle = Bundle()
            mBundle.putString("planosid", codPlano)
            mFirebaseAnalytics!!.logEvent("planoStart", mBundle)
        }
        startDate = Date(startDateLong!!)
        // Both dates are cut to the start of their day, so the count is in calendar days. Example:
        // a start late yesterday and now early today gives 1.
        currentDay = ThemeHelper.daysBetween(ThemeHelper.startOfDay(startDate), ThemeHelper.startOfDay(currentDate))

        // Load resources
        val res = resources
        val mTypedArrayString = res.obtainTypedArray(
            res.getIdentifier(
                codPlano, "array", packageName
            )
        )
        // Linear search for the plan code in string_cod; if the code appears more than once, the
        // last match wins.
        val arrayOfPlansToAnim = res.obtainTypedArray(R.array.string_cod)
        planoIndex = 0
        for (i in 0 until arrayOfPlansToAnim.length()) {
            val CodeToAlways = arrayOfPlansToAnim.getString(i)!!
            if (CodeToAlways.contentEquals(codPlano!!)) {
                planoIndex = i
            }
        }


        // Not pro version
        if (isShowAds == false) {
            // Create the adView
            adView = AdView(this)
            adView!!.adListener = object : AdListener() {

                override fun onAdLoaded() {
                    // The container turns black only once an ad has actually loaded.
                    findViewById<FrameLayout>(R.id.ad_view_container).setBackgroundColor(Color.BLACK)
                }
            }
            val appFavoritos = findViewById<FrameLayout>(R.id.ad_view_container)
            appFavoritos.addView(adView)

            // Carrega o banner quando o layout do container estiver pronto
            run {
                val appFavoritos = findViewById<FrameLayout>(R.id.ad_view_container)
                // Global layout fires on every layout pass; the adLoaded flag limits this to a
                // single banner request, made once the container has a size.
                appFavoritos.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {

                    override fun onGlobalLayout() {
                        if (!adLoaded) {
                            adLoaded = true
                            loadBannerAd()
                        }
                    }
                })
            }
        }

        // Set views
        setupTabs(mTypedArrayString)
        mTypedArrayString.recycle()
        arrayOfPlansToAnim.recycle()
        setupContent()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_reflexaotextoanimation, menu)
        return true
    }

    /**
     * Releases the banner together with the activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        adView?.destroy()
    }

    /**
     * Routes the toolbar menu. The home button goes back. Reset and remove clear the plan's keys.
     * The info item picks a destination per plan code, and the reminder items set or cancel the
     * alarm.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            R.id.erasehistory -> {
                resetProgress()
                true
            }
            R.id.removeplano -> {
                removePlano()
                true
            }
            R.id.infoplan -> {
                var LinkInfo = "https://info.example/informations-socorre-me/"
                // The "socorreme" plan opens a web info page, with a Portuguese page for locales
                // whose language contains "pt". "defensoresliberdade" opens an external link; all
                // other plans open InfoPlanoActivity.
                if (codPlano!!.contentEquals("socorreme")) {
                    try {
                        if (Locale.getDefault().language == null) { } else if (Locale.getDefault().language.contains("pt")) {
                            LinkInfo = "https://plans.example/informacoes-sobre-o-socorre-me/"
                        }
                    } catch (e: Exception) {
                    }
                    ThemeHelper.openUrl(this@ReflexaoTextoActivityAnimation, LinkInfo, "Socorre-me")
                } else if (codPlano!!.contentEquals("defensoresliberdade")) {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse("https://short.example/plan")
                    startActivity(intent)
                } else {
                    val intent2 = Intent(this@ReflexaoTextoActivityAnimation, InfoPlanoActivity::class.java)
                    intent2.putExtra(EXTRA_PLANO, codPlano)
                    intent2.putExtra(EXTRA_PLANO_TITULO, planoTitulo)
                    intent2.putExtra(EXTRA_PLANO_IMAGE, planoImage)
                    intent2.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                    startActivity(intent2)
                }
                true
            }
            // Turning reminders on records the choice in two places: "NEW_pushplanoF" in the
            // default preferences and "pushplanoF" in "Options". It then asks the backup service
            // to save them.
            R.id.ativa_not -> {
                scheduleNotification(codPlano, planoTitulo, planoImage, true)

                // Grava no arquivo default do android para backup automatico
                val settings = PreferenceManager.getDefaultSharedPreferences(this)
                val editor = settings.edit()
                editor.putBoolean("NEW_pushplanoF", true)
                OptionsEditor!!.putInt("pushplanoF", 1)
                editor.commit()
                OptionsEditor!!.commit()
                mBackupManager!!.dataChanged()
                Snackbar
                    .make(
                        coordinatorLayout,
                        getString(R.string.options_section_plans) + ": " + getString(R.string.ativa_not),
                        Snackbar.LENGTH_LONG
                    )
                    .show()
                true
            }
            R.id.deativa_not -> {
                scheduleNotification(codPlano, planoTitulo, planoImage, false)
                Snackbar
                    .make(
                        coordinatorLayout,
                        getString(R.string.options_section_plans) + ": " + getString(R.string.deativa_not),
                        Snackbar.LENGTH_LONG
                    )
                    .show()
                true
            }
            R.id.share_plano -> {
                sharePlano()
                // Returns the superclass result after starting the share.
                super.onOptionsItemSelected(item)
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onPause() {
        super.onPause()
        if (adView != null) {
            adView!!.pause()
        }
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
    }

    /**
     * Refreshes the days-left text when the user returns, for example after checking days on
     * another screen.
     */
    override fun onResume() {
        super.onResume()
        processaDiasFaltam()
        if (adView != null) {
            adView!!.resume()
        }
    }

    override fun onStart() {
        super.onStart()
    }

    /**
     * Intent extra keys shared by the plan screens.
     */
    companion object {
        const val EXTRA_PLANO = "bibleoffline.newplano.PLANO"
        const val EXTRA_PLANO_TITULO = "bibleoffline.newplano.PLANO_TITULO"
        const val EXTRA_PLANO_DESCRICAO = "bibleoffline.newplano.PLANO_DESCRICAO"
        const val EXTRA_PLANO_IMAGE = "bibleoffline.newplano.PLANO_IMAGE"
        const val EXTRA_PLANO_TAB = "bibleoffline.newplano.PLANO_TAB"
        const val EXTRA_PLANO_TAB_VER = "bibleoffline.newplano.PLANO_TAB_VER"
        const val EXTRA_PLANO_TAB_TOTAL = "bibleoffline.newplano.PLANO_TAB_TOTAL"
        const val EXTRA_PLANO_MODEL = "bibleoffline.newplano.PLANO_MODEL"

        // Other names the plan screens and the reader use for the same keys.
        const val EXTRA_PLANO_CODE = EXTRA_PLANO
        const val EXTRA_TAB_POSITION = EXTRA_PLANO_TAB
        const val EXTRA_PLANO_INDEX = EXTRA_PLANO_TAB
        const val EXTRA_PLANO_DIA = EXTRA_PLANO_TAB
        const val EXTRA_PLAN_DAY = EXTRA_PLANO_TAB
        const val EXTRA_PAGE_POSITION = EXTRA_PLANO_TAB_VER
        const val EXTRA_PLANO_OFFSET = EXTRA_PLANO_TAB_VER
        const val EXTRA_PAGE_TOTAL = EXTRA_PLANO_TAB_TOTAL
        const val EXTRA_PLANO_POS = EXTRA_PLANO_TAB_TOTAL
        const val EXTRA_PLANO_COUNT = EXTRA_PLANO_TAB_TOTAL
        const val EXTRA_PLANO_QTD = EXTRA_PLANO_TAB_TOTAL
        const val EXTRA_PLANO_PROGRESS = EXTRA_PLANO_TAB_TOTAL
        const val EXTRA_PLANO_TOTAL = EXTRA_PLANO_TAB_TOTAL
        const val EXTRA_PLANO_TAB_COUNT = EXTRA_PLANO_TAB_TOTAL
        const val EXTRA_PLANO_LAST_DAY = EXTRA_PLANO_TAB_TOTAL
        const val EXTRA_NOTIFY_INDEX = "bibleoffline.newplano.NOTIFY_INDEX"
        const val EXTRA_PLAN_START_DATE = "bibleoffline.newplano.PLAN_START_DATE"
        const val EXTRA_PLAN_YEAR = "bibleoffline.newplano.PLAN_YEAR"
        /**
         * Log tag used by the reminder messages.
         */
        private val logTag = "planno"
    }
}
