/*
 * Shows a multi-day reading plan as a tabbed pager, one DiasPlanoFragment per day, under a
 * collapsing header with the plan's image, title and description. onCreate reads the plan id,
 * title and day count from the launching intent. It then finds or records the plan's start date in
 * the "Options" preferences and works out how many days have passed. initViews builds the pager
 * and selects the day reached so far, and setupToolbar, which needs the action bar that initViews
 * installs, fills the header and promo button. The day content, the completion screen and the menu
 * actions each start another activity or change preferences keyed by the plan id, and a daily
 * reminder alarm is scheduled or cancelled under a request code derived from that id.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.boasvindas

import android.app.AlarmManager
import android.app.PendingIntent
import android.app.backup.BackupManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.DisplayMetrics
import android.util.Log
import android.view.Display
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
import androidx.viewpager.widget.ViewPager

import com.pelnevio.bibleoffline_pt_kja.R
import com.pelnevio.bibleoffline_pt_ra.android.resources.TabPagerAdapter
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.YourAppMainActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.homedrawer.YourAppMainActivityDrawer
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.CheckPlanoActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.DevPlanoTextoActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.NewPlanoTexto
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.Notification_Plano_Receiver
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.ReflexaoTextoActivityAnimation
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.dynamiclinks.DynamicLink
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.squareup.picasso.Picasso

import app.model.PlanDaysInfo
import app.model.ListItemInfo as PlanoItemPlanId

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.Locale

class BoasVindasAnimation : AppCompatActivity() {
    /**
     * Holds one DiasPlanoFragment per day; openDayContent and the completion button fetch the
     * visible day's fragment from it by currentTab.
     */
    private var adapter: TabPagerAdapter? = null
    private var toolbar: Toolbar? = null
    private var collapsingToolbar: CollapsingToolbarLayout? = null
    private var viewPager: ViewPager? = null
    private var tabLayout: TabLayout? = null
    private var coordinatorLayout: CoordinatorLayout? = null
    /**
     * Theme mode read from "modo". Values of 1 or more select a theme in onCreate, while 0 makes
     * setupToolbar recolor the toolbar icons as the header scrolls.
     */
    private var mode: Int? = null
    private var noAds: Boolean? = null
    /**
     * Fallback plan id, also used by onCreate when the intent carries none; every preference key
     * and the header image path are built from it.
     */
    private var planId: String = "icf_boasvindas_1"
    private var title: String? = null
    private var description: String? = null
    private var image: String? = null
    private var startDate: Date? = null
    /**
     * Whole days from the stored start date to today, measured between start-of-day instants;
     * initViews clamps it to lastIndex to pick the opening tab.
     */
    private var daysSinceStart: Int = 0
    private var currentTab: Int = 0
    /**
     * Copy of the "pushplanoF" preference; 1 means a reminder is scheduled when a plan is opened
     * for the first time.
     */
    private var pushEnabled: Int = 0
    /**
     * Index of the latest day the reader has reached; days above it are not counted as done in
     * updateDaysLeftText.
     */
    private var unlockedDays: Int = 0
    /**
     * Index of the final day, totalDays - 1, set in initViews; with totalDays 0 it becomes -1.
     */
    private var lastIndex: Int = 0
    /**
     * Header image address built in setupToolbar and reused by sharePlan as the preview image, so
     * sharing relies on setupToolbar having run first.
     */
    private var imageUrl: String = ""
    /**
     * The "Options" preferences hold the plan's start date and per-day completion flags, all under
     * keys that begin with the plan id.
     */
    private var prefs: SharedPreferences? = null
    private var prefsEditor: SharedPreferences.Editor? = null
    private var backupManager: BackupManager? = null
    private var fab: FloatingActionButton? = null
    private var analytics: FirebaseAnalytics? = null
    private var daysLeftButton: Button? = null
    /**
     * Remote Config strings, each an "@"-separated list whose positions line up with the plan ids
     * listed in promo.
     */
    private var promoActive: String? = null
    private var promoSubtitle: String? = null
    private var promoButtonText: String? = null
    private var promoHttp: String? = null
    private var promo: String? = null
    /**
     * Number of days in the plan, parsed from a string intent extra; it sets how many pager tabs
     * are built.
     */
    private var totalDays: Int = 0
    /**
     * Device language code, used to pick the localized info link; it stays "en" if reading the
     * locale fails.
     */
    private var language: String = "en"

    /**
     * Counts the days from 0 through unlockedDays whose first item is marked done under the key
     * planId_day_0, then shows either the caught-up text or the pending-days text. Because
     * progress works out equal to the done count, unlockedDays 3 with days 0 and 1 done gives
     * daysLeft 2 and daysRemaining 1, so the pending text is formatted with 1. With days 0, 1 and
     * 2 done, progress is 3, which reaches unlockedDays, so the caught-up text is shown.
     */
    private fun updateDaysLeftText() {
        // Conta dias completos da leitura

        val statuses = (0..lastIndex).map { i ->
            i <= unlockedDays && prefs!!.getBoolean("${planId}_${i}_0", false)
        }

        var daysLeft = 0
        for (i in statuses.indices) {
            if (statuses[i]) {
                daysLeft = daysLeft + 1
            }
        }

        val daysRemaining = unlockedDays - daysLeft
        val progress = unlockedDays - daysRemaining

        if (progress >= unlockedDays) {
            daysLeftButton?.text = getString(R.string.diasemdiaplano)
        }
        else {
            daysLeftButton?.text = String.format(getString(R.string.diasfaltaplano),daysRemaining)
        }
    }

    private fun initViews() {
        toolbar = findViewById(R.id.toolbar)
        viewPager = findViewById(R.id.tabanim_viewpager)
        tabLayout = findViewById(R.id.tabanim_tabs)
        daysLeftButton = findViewById(R.id.diasfaltaplano)
        // The FAB opens the content viewer for whichever day tab is currently selected.
        fab = findViewById<FloatingActionButton>(R.id.floatingActionButton)
        fab?.setOnClickListener {
            openDayContent()
        }
        // Brings the FAB in front of its siblings so the pager does not draw over it.
        fab?.bringToFront()
        // Keeps currentTab in step with the visible page, rewrites the day counter label with the
        // 1-based tab and the total, and logs planoFinish each time the last day is selected.
        tabLayout?.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab) {}
            override fun onTabSelected(tab: TabLayout.Tab) {
                setCurrentTab(tab.getPosition())
                findViewById<TextView>(R.id.diastotaisplano).text =
                    String.format(getString(R.string.diastotaisplano), currentTab + 1, lastIndex + 1)
                if (currentTab == lastIndex){
                    val planoIniciado = Bundle()
                    planoIniciado.putString("planosid", planId)
                    analytics!!.logEvent("planoFinish", planoIniciado)
                }
            }
            override fun onTabUnselected(tab: TabLayout.Tab) {}
        })
        // setSupportActionBar must run here because setupToolbar, called after initViews,
        // dereferences supportActionBar.
        setSupportActionBar(toolbar)
        setupPagerAdapter(viewPager)
        // lastIndex is derived after the adapter is built from totalDays and before the tabs are
        // attached, so the tab listener already sees the final index.
        lastIndex = totalDays - 1
        tabLayout?.setupWithViewPager(viewPager)
        // Opens on the day reached so far, clamped to the last day. For example, 10 days after
        // starting a 7-day plan gives lastIndex 6 and tab 6, which also logs planoFinish below.
        currentTab = if (daysSinceStart > lastIndex) lastIndex else daysSinceStart
        unlockedDays = currentTab
        if (unlockedDays == lastIndex){
            val planoIniciado = Bundle()
            planoIniciado.putString("planosid", planId)
            analytics!!.logEvent("planoFinish", planoIniciado)
        }

        try {
            viewPager!!.setCurrentItem(currentTab)
            val current = ThemeHelper.addDays(startDate, currentTab)
            val sdf = SimpleDateFormat("MMM dd")
            sdf.format(current)
            findViewById<TextView>(R.id.diastotaisplano).text =
                String.format(getString(R.string.diastotaisplano), currentTab + 1, lastIndex + 1)
            // Starts CheckPlanoActivity for the visible day with request code 99, but only when
            // that day's fragment has items; onActivityResult reads back a tab position and moves
            // the pager there.
            daysLeftButton?.setOnClickListener {
                val integent = Intent(this, CheckPlanoActivity::class.java)
                Log.v("Ana", "Estou na TAB " + currentTab)
                val current = adapter!!.getItem(currentTab) as DiasPlanoFragment
                val dayItems = current?.items
                if (dayItems != null) {
                    integent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO, planId)
                    integent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TITULO, title)
                    integent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_IMAGE, image)
                    integent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB, currentTab)
                    integent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_TOTAL, totalDays)
                    integent.putParcelableArrayListExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_MODEL, ArrayList(dayItems))
                    startActivityForResult(integent, 99)
                }
            }
            updateDaysLeftText()
        }
        catch (_: Exception) {

        }

    }

    /**
     * Picks the viewer for the current day from the namecod of its first item: "texto",
     * "versiculo", "video" or "imagem". Each viewer receives the plan id, tab, total and a copy of
     * the day's items. A null namecod becomes "vazio", which matches none of the four, so nothing
     * opens, and the same holds for any other value.
     */
    private fun openDayContent() {
        val current = adapter!!.getItem(currentTab) as DiasPlanoFragment
        val dayItems = current?.items
        if (dayItems != null) {
            val namecod = dayItems.get(0)?.namecod ?: "vazio"
            // The items are copied into an ArrayList because putParcelableArrayListExtra takes
            // that type.
            val dayItems2 = ArrayList<PlanoItemPlanId>(dayItems)

            if(namecod == "texto"){
                val i = Intent(this, DevPlanoTextoActivity::class.java)
                i.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO, planId)
                i.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB, currentTab)
                i.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_VER, 0)
                i.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_TOTAL, totalDays)
                i.putParcelableArrayListExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_MODEL, dayItems2)
                i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                startActivity(i)
            }

            if(namecod == "versiculo"){
                val semana = Intent(this, NewPlanoTexto::class.java)
                semana.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO, planId)
                semana.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB, currentTab)
                semana.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_VER, 0)
                semana.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_TOTAL, totalDays)
                semana.putParcelableArrayListExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_MODEL, dayItems2)
                semana.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                startActivity(semana)
            }

            if(namecod == "video"){
                val j = Intent(this, VideoPlanoActivity::class.java)
                j.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO, planId)
                j.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB, currentTab)
                j.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_VER, 0)
                j.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_TOTAL, totalDays)
                j.putParcelableArrayListExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_MODEL, dayItems2)
                j.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                startActivity(j)
            }

            if(namecod == "imagem"){
                val l = Intent(this, ImagemPlanoActivity::class.java)
                l.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO, planId)
                l.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB, currentTab)
                l.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_VER, 0)
                l.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_TOTAL, totalDays)
                l.putParcelableArrayListExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_MODEL, dayItems2)
                l.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                startActivity(l)
            }
        }
    }

    private fun setupToolbar() {
        supportActionBar!!.setHomeButtonEnabled(true)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        coordinatorLayout = findViewById(R.id.rootLayout)
        val sp = getSharedPreferences("pref", Context.MODE_PRIVATE)
        sp.getFloat("tamanhotexto", 18f)
        collapsingToolbar =
            findViewById<View>(R.id.collapsingToolbarLayout) as CollapsingToolbarLayout
        val appBarLayout =
            findViewById<View>(R.id.appBarLayout) as AppBarLayout
        val colapsingImageView =
            findViewById<View>(R.id.imagemPrincipal) as ImageView

        // The header image is fetched by Picasso from ThemeHelper's resource base plus the plan
        // id, with the grey gradient shown while loading and on failure.
        imageUrl = ThemeHelper.resUrl() + "/drawable/" + planId + ".jpg"

        Picasso.get()
            .load(imageUrl)
            .placeholder(R.drawable.degrade_bgrey)
            .error(R.drawable.degrade_bgrey)
            .into(colapsingImageView)


        val tituloPlano: TextView = findViewById(R.id.string_titulo)
        tituloPlano.text = title
        val descPlano: TextView = findViewById(R.id.string_descricao)
        descPlano.text = description
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val window = window
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        }
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        try {

            val mFirebaseRemoteConfig: FirebaseRemoteConfig? = FirebaseRemoteConfig.getInstance()
            promoActive = mFirebaseRemoteConfig!!.getString("plano_promo_ativo")
            promoSubtitle = mFirebaseRemoteConfig.getString("plano_promo_subtitle")
            promoButtonText = mFirebaseRemoteConfig!!.getString("plano_promo_button_text")
            promoHttp = mFirebaseRemoteConfig!!.getString("plano_promo_http")
            promo = mFirebaseRemoteConfig.getString("plano_promo")



            // plano_promo lists plan ids separated by "@", and the same position in the other four
            // keys holds that plan's settings. With plano_promo "a@b" and planId "b", index 1 is
            // read from each list. Only when its active entry is exactly "true" is button3 shown,
            // the description replaced by the subtitle and the button wired to log clickBuyPlano
            // and open the link.
            val promixo = promo!!.split("@").toTypedArray()
            for(i in 0 until promixo.size) {
                val promovido = promixo[i]
                if(promovido == planId){
                    val stringsAtivo = promoActive!!.split("@").toTypedArray()
                    val linksAtivo = stringsAtivo[i]
                    if(linksAtivo == "true"){
                        val promoButton: Button = findViewById(R.id.button3)
                        promoButton.visibility = View.VISIBLE

                        val linksSub = promoSubtitle!!.split("@").toTypedArray()
                        val strings = promoButtonText!!.split("@").toTypedArray();
                        val linksArray = promoHttp!!.split("@").toTypedArray()

                        val links = linksArray[i]
                        val subtitulo = linksSub[i]

                        descPlano.text = linksSub[i]
                        promoButton.text = strings[i]
                        promoButton.setOnClickListener { view ->
                            val planoIniciado = Bundle()
                            planoIniciado.putString(FirebaseAnalytics.Param.ITEM_ID, planId)
                            analytics!!.logEvent("clickBuyPlano", planoIniciado)
                            ThemeHelper.openUrl(this, links, subtitulo)
                        }
                    }
                }
            }



        } catch (e: Exception) {
            // Any exception from the promo lookup, such as an index past the end of a shorter
            // list, is only logged, and the header keeps the plan's own description.
            Log.v("audioscroll", e.localizedMessage)
        }


        val appBarLayout1 =
            findViewById<View>(R.id.appBarLayout) as AppBarLayout
        // When mode is not 0, the back arrow is tinted white once. In mode 0 the collapsed title
        // is black, and the listener below swaps the arrow and overflow icon between black and
        // white as the header collapses.
        if (mode == null || mode != 0) {
            val backArrow = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_arrow_white_black_24dp, null)
            backArrow!!.setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_ATOP)
            supportActionBar!!.setHomeAsUpIndicator(backArrow)
        } else {
            collapsingToolbar!!.setCollapsedTitleTextColor(Color.BLACK)

            appBarLayout1.addOnOffsetChangedListener(object : AppBarLayout.OnOffsetChangedListener {
                override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
                    val backArrow =
                        ResourcesCompat.getDrawable(getResources(), R.drawable.ic_arrow_white_black_24dp, null)


                    // verticalOffset is 0 when fully expanded and turns more negative as the bar
                    // collapses, so once the collapse passes 325 pixels the icons turn black; a
                    // fresh drawable is tinted on every offset change.
                    if (verticalOffset < -325) {

                        backArrow!!.setColorFilter(Color.parseColor("#000000"), PorterDuff.Mode.SRC_ATOP)
                        supportActionBar!!.setHomeAsUpIndicator(backArrow)
                        val drawable1 = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_more_vert_black_24dp, null)
                        drawable1!!.setColorFilter(Color.parseColor("#000000"), PorterDuff.Mode.SRC_ATOP)
                        toolbar!!.setOverflowIcon(drawable1)
                    } else {
                        backArrow!!.setColorFilter(Color.parseColor("#ffffff"), PorterDuff.Mode.SRC_ATOP)
                        supportActionBar!!.setHomeAsUpIndicator(backArrow)
                        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
                        val drawable1 = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_more_vert_black_24dp, null)
                        drawable1!!.setColorFilter(Color.parseColor("#ffffff"), PorterDuff.Mode.SRC_ATOP)
                        toolbar!!.setOverflowIcon(drawable1)
                    }
                }
            })
        }
    }

    /**
     * Adds one DiasPlanoFragment per day, for i from 0 below totalDays, each labelled with its
     * 1-based day number above the start date plus i days in "MMM dd" form. offscreenPageLimit 1
     * keeps one neighbouring page built on each side, and totalDays 0 leaves the adapter empty.
     */
    private fun setupPagerAdapter(viewPager: ViewPager?) {
        adapter = TabPagerAdapter(supportFragmentManager)
        viewPager?.offscreenPageLimit = 1
        for (i in 0 until totalDays) {
            val current = ThemeHelper.addDays(startDate, i)
            val sdf = SimpleDateFormat("MMM dd")
            val labelData = sdf.format(current)
            adapter!!.addFragment(DiasPlanoFragment.getInstance(planId, i, totalDays), "${i + 1}\n$labelData")
        }
        viewPager?.adapter = adapter
    }

    /**
     * Deletes every "Options" key containing the plan id, including planId_date, then restarts
     * with the same intent. onCreate then finds no start date, treats today as day one and logs
     * planoStart again. Matching is by substring, so any key that merely contains the id is
     * removed too.
     */
    private fun resetHistory() {
        val allEntries = prefs!!.all
        for (key in allEntries.keys) {
            if (key.contains(planId)) {
                prefsEditor!!.remove(key)
            }
        }
        // commit writes synchronously, so the restarted activity reads the cleared preferences.
        prefsEditor!!.commit()
        finish()
        startActivity(intent)
    }

    /**
     * Removes keys the same way as resetHistory, tells BackupManager the data changed and cancels
     * the plan's reminder alarm. It then opens the home screen with extra classw "newplano": the
     * drawer variant when "escolheumenu" is 1, its default, and YourAppMainActivity otherwise.
     */
    private fun removePlan() {
        val allEntries = prefs!!.all
        for (key in allEntries.keys) {
            if (key.contains(planId)) {
                prefsEditor!!.remove(key)
            }
        }
        prefsEditor!!.commit()
        backupManager!!.dataChanged()
        // A removed plan no longer reminds.
        scheduleNotification(planId, title, image, false)
        val escolheu = prefs!!.getInt("escolheumenu", 1)
        var i: Intent =  Intent(this, YourAppMainActivity::class.java)
        if (escolheu == 1){
            i = Intent(this, YourAppMainActivityDrawer::class.java)
        }
        i.putExtra("classw", "newplano")
        startActivity(i)

    }

    /**
     * Builds a short Firebase Dynamic Link to the plan, with the title, description and header
     * image as its social preview. When the link is ready it is offered through a share chooser,
     * with the description as subject. No failure listener is attached, so if the link cannot be
     * built nothing is shown.
     */
    fun sharePlan() {
        val codplano = "https://plans.example/plano/?codplano=" + planId
        val dynamicLink = FirebaseDynamicLinks.getInstance().createDynamicLink()
            .setLink(Uri.parse(codplano))
            .setDomainUriPrefix("https://links.example")
            .setAndroidParameters(
                DynamicLink.AndroidParameters.Builder("YOUR_ANDROID_PACKAGE_NAME")
                    .setMinimumVersion(832)
                    .build()
            )
            .setIosParameters(
                DynamicLink.IosParameters.Builder("YOUR_IOS_BUNDLE_ID")
                    .setAppStoreId("YOUR_APP_STORE_ID")
                    .setMinimumVersion("7.0.5")
                    .build()
            )
            .setSocialMetaTagParameters(
                DynamicLink.SocialMetaTagParameters.Builder()
                    .setTitle(title ?: "")
                    .setImageUrl(Uri.parse(imageUrl))
                    .setDescription(description ?: "")
                    .build()
            )
            .buildShortDynamicLink()

        dynamicLink.addOnSuccessListener { result ->
            val shortLink = result.shortLink

            val fallbackUrl = description ?: ""

            val sharingIntent = Intent().apply {
                action = Intent.ACTION_SEND
                putExtra(Intent.EXTRA_TEXT, shortLink.toString())
                putExtra(Intent.EXTRA_SUBJECT, fallbackUrl)
                type = "text/plain"
            }

            startActivity(Intent.createChooser(sharingIntent, getString(R.string.share)))
        }
    }


    /**
     * Returns the map entry for the requested language, falling back to "en", then "pt", then the
     * literal "Devocional"; a null map also ends at "Devocional". For example, {"en": x} asked for
     * "es" yields x. tipo is not read.
     */
    fun getLocalizedText(map: HashMap<String, Any>?, lingua: String, tipo: String): String {
        return map?.get(lingua) as String?
            ?: map?.get("en") as String?
            ?: map?.get("pt") as String?
            ?: "Devocional"
    }

    /**
     * Records the index only; it does not move the pager.
     */
    fun setCurrentTab(currentTab: Int) {
        this.currentTab = currentTab
    }

    fun getCurrentTab(): Int = currentTab

    fun getPlanId(): String = planId

    fun getPlanTitle(): String? = title

    fun getDescription(): String? = description

    fun getImage(): String? = image

    fun getTotalDays(): Int = totalDays

    fun getLastIndex(): Int = lastIndex

    fun getToolbar(): Toolbar? = toolbar


    companion object {
        /**
         * Tag for the reminder log lines written in onCreate and scheduleNotification.
         */
        private const val logTag = "ana"
    }

    /**
     * Schedules or cancels the plan's daily reminder. The PendingIntent uses planId.hashCode() as
     * its request code, with null giving 0, so a later call for the same plan with act false
     * matches and cancels the same alarm. FLAG_UPDATE_CURRENT replaces the title and image extras.
     * The first reminder fires 23 hours from now and repeats every AlarmManager.INTERVAL_DAY,
     * waking the device through RTC_WAKEUP.
     */
    protected fun scheduleNotification(planId: String?, title: String?, image: String?, act: Boolean) {
        val date = Calendar.getInstance()
        date.add(Calendar.HOUR, 23)

        Log.v("Plano Data: ",""+ date.time.toString())
        val intent = Intent(applicationContext, Notification_Plano_Receiver::class.java).apply {
            putExtra("notId", planId.hashCode())
            putExtra("titPlano", title)
            putExtra("imgPlano", image)
        }

        val pendingIntent = PendingIntent.getBroadcast(
            applicationContext,
            planId.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        if (act){
            Log.v(logTag,"Notificação salva")
            alarmManager.setRepeating(
                AlarmManager.RTC_WAKEUP,
                date.timeInMillis,
                AlarmManager.INTERVAL_DAY, // intervalo (exemplo: a cada 24h)
                pendingIntent
            )
        }else{
            alarmManager.cancel(pendingIntent)
        }

    }

    /**
     * Request 99 comes from the completion screen started by daysLeftButton. RESULT_OK moves the
     * pager to the returned tabPosition, or 0 if it is absent. Result code 365 with restart true
     * recreates the screen by finishing and restarting with the original intent, so the pager is
     * rebuilt from stored progress.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 99) {
            if (resultCode == RESULT_OK) {
                val returnedPosition = data!!.getIntExtra("tabPosition", 0)
                currentTab = returnedPosition
                viewPager!!.setCurrentItem(currentTab)
            }
            if (resultCode == 365) {
                val devRestart = data!!.getBooleanExtra("restart", false)
                if (devRestart){
                    this.finish() //finaliza
                    startActivity(this.intent)
                }
            }
        }
    }

    /**
     * Converts the ad container width to dp for an adaptive anchored banner; a 1080-pixel
     * container at density 2.625 gives 411 dp. Before layout the container width is 0, so the full
     * screen width is used instead.
     */
    private fun computeAdSize(): AdSize {
        // Determine the screen width (less decorations) to use for the ad width.
        val display: Display = windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)

        val density = outMetrics.density
        val adView: FrameLayout = findViewById(R.id.ad_view_container)
        var adWidthPixels = adView.width.toFloat()

        // If the ad hasn't been laid out, default to the full screen width.
        if (adWidthPixels == 0f) {
            adWidthPixels = outMetrics.widthPixels.toFloat()
        }
        val adWidth = (adWidthPixels / density).toInt()

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }

    /**
     * Set on the first global layout so that loadAd runs once, even though the layout listener
     * stays registered.
     */
    private var adLayoutDone = false

    /**
     * The ad size must be set before loading, and computeAdSize reads the container's laid-out
     * width, which is why this is called from the layout listener. It does nothing when ads are
     * off, because adView stays null.
     */
    private fun loadAd() {
        adView?.adUnitId = getString(R.string.banner_planosbiblicos)
        adView?.setAdSize(computeAdSize())
        val adRequest = AdRequest.Builder().build()
        adView?.loadAd(adRequest)
    }


    private var adView: AdView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        backupManager = BackupManager(this)
        prefs = getSharedPreferences("Options", MODE_PRIVATE)
        prefsEditor = prefs?.edit()
        noAds = prefs?.getBoolean("compra_noads", false)
        mode = prefs?.getInt("modo", 0)
        pushEnabled = prefs?.getInt("pushplanoF",0)?: 0

        // setTheme has to precede setContentView for the theme to apply to the inflated layout;
        // mode 0 keeps the manifest theme.
        if (mode!! >= 1) {
            setTheme(ThemeHelper.themeFor(mode, false))
        }

        setContentView(R.layout.reflexaotextoanimation)

        try{
            language = Locale.getDefault().getLanguage()
        }catch (e: Exception) {

        }


        analytics = FirebaseAnalytics.getInstance(this)


        val intent = getIntent()
        planId = intent.getStringExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO) ?: "icf_boasvindas_1"
        title = intent.getStringExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TITULO) ?: ""
        // The day count arrives as a string extra; a missing or non-numeric value gives 0, which
        // yields no tabs and lastIndex -1.
        totalDays = intent.getStringExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_TOTAL)?.toIntOrNull() ?: 0
        Log.e("MyActivity", "Clicked on item " +" "+  totalDays+ ""+ " at position " + intent.getStringExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_TOTAL))
        setTitle(title)
        description = intent.getStringExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_DESCRICAO)
        image = intent.getStringExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_IMAGE)

        val today = System.currentTimeMillis()
        val currentDate = Date(today)
        // The current time is the default, so equality means no start date was stored. The plan is
        // then treated as new: today is saved as its start, a reminder is scheduled if pushplanoF
        // is 1, and planoStart is logged. A previously stored date differs from now and skips this
        // block.
        val savedStart = prefs?.getLong("${planId}_date", currentDate.time)

        if (savedStart != null) {
            if (savedStart == currentDate.time) {
                prefsEditor?.putLong("${planId}_date", currentDate.time)
                prefsEditor?.apply()

                if (pushEnabled == 1){
                    Log.v(logTag,"Ativando Notificação")
                    scheduleNotification(planId, title, image,true)
                }

                val planoIniciado = Bundle()
                planoIniciado.putString("planosid", planId)
                analytics!!.logEvent("planoStart", planoIniciado)
            }
        }

        val startMillis = savedStart!!
        startDate = Date(startMillis)
        // Both ends are taken at start of day, so opening late on the day after starting still
        // counts as 1.
        daysSinceStart = ThemeHelper.daysBetween(ThemeHelper.startOfDay(startDate!!), ThemeHelper.startOfDay(currentDate))

        // The banner is built only when compra_noads is false. It is loaded after the container's
        // first layout so that computeAdSize can read its width.
        if (noAds == false) {
            val layout = findViewById<FrameLayout>(R.id.ad_view_container)
            val adView = AdView(this)
            adView.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    findViewById<FrameLayout>(R.id.ad_view_container).setBackgroundColor(Color.BLACK)
                }
            }
            this.adView = adView
            layout.addView(adView)

            findViewById<FrameLayout>(R.id.ad_view_container).viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    if (!adLayoutDone) {
                        adLayoutDone = true
                        loadAd()
                    }
                }
            })
        }


        // initViews needs totalDays, startDate and daysSinceStart from above, and setupToolbar
        // must follow it because it uses the action bar that initViews installs.
        initViews()
        setupToolbar()

    }

    override fun onStart() {
        super.onStart()

    }


    override fun onPause() {
        super.onPause()
        // Lifecycle calls are forwarded to the banner; adView is null when ads are off, so these
        // calls then do nothing.
        adView?.pause()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_reflexaotextoanimation, menu)
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        adView?.destroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            R.id.removeplano -> {
                removePlan()
                return true
            }
            R.id.erasehistory -> {
                resetHistory()
                return true
            }
            R.id.infoplan -> {
                // Reads the plan's document from the Firestore "planos" collection, maps it to
                // PlanDaysInfo and opens its infoplano link in the device language through
                // getLocalizedText. No failure listener is attached, so a failed read leaves the
                // tap without effect.
                val db = FirebaseFirestore.getInstance()
                db.collection("planos").document(planId)
                    .get()
                    .addOnSuccessListener(object : OnSuccessListener<DocumentSnapshot> {
                        override fun onSuccess(documentSnapshot: DocumentSnapshot?) {
                            if (documentSnapshot != null) {
                                val planInfo = documentSnapshot.toObject(PlanDaysInfo::class.java)
                                val link = getLocalizedText(planInfo?.infoplano, language, "infoplano")
                                ThemeHelper.openUrl(this@BoasVindasAnimation, link, title)
                            }
                        }

                    })
                return true
            }
            R.id.ativa_not -> {
                // Schedules the reminder and records the choice twice: NEW_pushplanoF as true in
                // the default preferences and pushplanoF as 1 in "Options", then notifies
                // BackupManager.
                scheduleNotification(planId, title, image,true)

                val prefsSecond = PreferenceManager.getDefaultSharedPreferences(this).edit()
                prefsSecond.putBoolean("NEW_" + "pushplanoF", true)
                prefsSecond.commit()

                prefsEditor!!.putInt("pushplanoF", 1)
                prefsEditor!!.commit()
                backupManager!!.dataChanged()

                val test = Snackbar.make(coordinatorLayout!!, getString(R.string.options_section_plans) + ": " + getString(R.string.ativa_not), Snackbar.LENGTH_LONG)
                test.show()
                return true
            }
            R.id.deativa_not -> {
                // Only cancels the alarm; the stored pushplanoF value is left unchanged, so
                // onCreate still schedules reminders for plans opened for the first time.
                scheduleNotification(planId, title, image,false)
                val test = Snackbar.make(coordinatorLayout!!, getString(R.string.options_section_plans) + ": " + getString(R.string.deativa_not), Snackbar.LENGTH_LONG)
                test.show()
                return true
            }
            R.id.share_plano -> {
               sharePlan()
                // Returns the superclass result rather than true after starting the share.
                return super.onOptionsItemSelected(item)
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onResume() {
        super.onResume()
        adView?.resume()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)

    }




}
