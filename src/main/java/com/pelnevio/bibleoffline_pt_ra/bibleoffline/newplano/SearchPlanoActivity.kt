/*
 * Shows a searchable list of reading plans built from two remote-config JSON values, with an
 * optional adaptive banner ad at the bottom. On creation it reads saved preferences for theme and
 * ad purchase, then parses the remote JSON into parallel lists and combines them into planos. A
 * copy of planos goes to CardPlanAdapter. The search view in the options menu filters the full
 * planos list on each text change and restores it when collapsed. Tapping a card opens one of four
 * activities, chosen by the plan code's exact value or prefix.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano

import android.app.backup.BackupManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.Menu
import android.view.MenuItem
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.core.view.MenuItemCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelnevio.bibleoffline_pt_kja.R
import com.pelnevio.bibleoffline_pt_ra.android.resources.ListDividerDecoration
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica.planos.PlanosApoActivityAnimation
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.adapters.CardPlanAdapter
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.boasvindas.BoasVindasAnimation
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.plano.PlanoDefault
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.gson.Gson
import app.model.ListItemInfo
import app.model.PlanoModelInfo
import java.util.Locale

class SearchPlanoActivity : AppCompatActivity(), SearchView.OnQueryTextListener {
    private lateinit var adView: AdView
    /**
     * Set by the first global-layout callback so the banner is requested once, not on every layout
     * pass.
     */
    private var adShown = false
    private lateinit var adapter: CardPlanAdapter
    /**
     * Full, unfiltered plan list; search filters from it and collapse restores it, so it is never
     * replaced by a filtered result.
     */
    private val planos = mutableListOf<ListItemInfo>()
    /**
     * The four lists below are filled by loadRemoteConfig and matched by index in buildPlanoList.
     */
    private var codes: List<String> = mutableListOf()
    private var titles: List<String> = mutableListOf()
    private var descriptions: List<String> = mutableListOf()
    private var progressList: List<Int> = mutableListOf()
    private var preferences: SharedPreferences? = null
    private var mode = 0
    /**
     * Stays null only if preferences was null; any value other than false skips the ad entirely.
     */
    private var noAds: Boolean? = null

    /**
     * The position in codes drives the loop, up to the shortest of codes, titles, descriptions and
     * progressList, matched by position. Empty codes leave planos empty.
     */
    private fun buildPlanoList() {
        for (i in 0 until minOf(minOf(codes.size, titles.size), minOf(descriptions.size, progressList.size))) {
            val m = ListItemInfo()
            m.title = titles[i]
            m.titulobtn = descriptions[i]
            m.namecod = codes[i]
            m.imgprogress = progressList[i]
            planos.add(m)
        }
    }

    /**
     * The adapter gets a snapshot of planos via toList, so buildPlanoList must run before this
     * call or the view starts empty.
     */
    private fun setupRecyclerView() {
        findViewById<RecyclerView>(R.id.searchPlanos).setNestedScrollingEnabled(false)
        findViewById<RecyclerView>(R.id.searchPlanos).adapter?.setHasStableIds(true)
        findViewById<RecyclerView>(R.id.searchPlanos).addItemDecoration(ListDividerDecoration(this))
        findViewById<RecyclerView>(R.id.searchPlanos).setLayoutManager(LinearLayoutManager(this))
        adapter = CardPlanAdapter(planos.toList(), this) { m, v ->
            val namecod = m?.namecod ?: ""
            val title = m?.title ?: ""
            val titulobtn = m?.titulobtn ?: ""
            // A null item falls back to empty strings and a progress of 1.
            val progress = m?.imgprogress ?: 1

            // The exact value "default" is checked first, then the prefixes "apo_" and
            // "internet_"; any other code, for example "salmos", opens
            // ReflexaoTextoActivityAnimation.
            if (namecod == "default") {
                val intent = Intent(this, PlanoDefault::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
            } else if (namecod.startsWith("apo_")) {
                val intent = Intent(this, PlanosApoActivityAnimation::class.java)
                intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO, namecod)
                intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TITULO, title)
                // The plan code doubles as the image key for the target screen.
                intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_IMAGE, namecod)
                startActivity(intent)
            } else {
                val isInternet = namecod.startsWith("internet_")
                try {
                    if (isInternet) {
                        val intent = Intent(this, BoasVindasAnimation::class.java)
                        intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO, namecod)
                        intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TITULO, title)
                        intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_DESCRICAO, titulobtn)
                        intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_IMAGE, namecod)
                        // Progress travels as a String extra, so a stored 3 arrives as "3".
                        intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_PROGRESS, progress.toString())
                        // setFlags replaces all flags, so it must come before addFlags or NEW_TASK
                        // would be wiped.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(intent)
                    } else {
                        val intent = Intent(this, ReflexaoTextoActivityAnimation::class.java)
                        intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO, namecod)
                        intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TITULO, title)
                        intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_IMAGE, namecod)
                        startActivity(intent)
                    }
                } catch (e: Exception) {
                }
            }
        }
        findViewById<RecyclerView>(R.id.searchPlanos).adapter = adapter
    }

    /**
     * Matches case-insensitively on title or titulobtn; a null field counts as empty, and an empty
     * query matches every item because contains("") is true. Example: query "Paz" lowercases to
     * "paz" and keeps an item titled "Plano de Paz".
     */
    private fun filterPlanos(list: List<ListItemInfo>, query: String): List<ListItemInfo> {
        val lower = query.lowercase(Locale.getDefault())
        val out = mutableListOf<ListItemInfo>()
        list.forEach { item ->
            val t = item.title?.lowercase(Locale.getDefault()) ?: ""
            val d = item.titulobtn?.lowercase(Locale.getDefault()) ?: ""
            if (t.contains(lower) || d.contains(lower)) out.add(item)
        }
        return out
    }

    /**
     * Converts the container width to dp for the adaptive banner; before layout the width is 0, so
     * the screen width is used, e.g. 1080 px at density 2.75 gives 392 dp.
     */
    private fun getAdSize(): AdSize {
        val windowManager = windowManager
        val display = windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)
        val density = outMetrics.density
        var adWidthPixels = findViewById<FrameLayout>(R.id.ad_view_container).width.toFloat()
        if (adWidthPixels == 0f) adWidthPixels = outMetrics.widthPixels.toFloat()
        val adWidth = (adWidthPixels / density).toInt()
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }

    /**
     * Needs adView created in onCreate; it runs from the layout listener so getAdSize can read a
     * measured width.
     */
    private fun loadAd() {
        adView.setAdUnitId(getString(R.string.banner_dicionariobiblico))
        adView.setAdSize(getAdSize())
        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)
    }

    /**
     * "planos_online_destaque" supplies codes and progress, and "planos_online_texto" supplies
     * titles and descriptions. When a value is empty, Gson returns null and the matching lists
     * keep their empty defaults, so no plans are built. Malformed JSON makes fromJson throw, and
     * nothing here catches it.
     */
    fun loadRemoteConfig() {
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        var jsonstring = remoteConfig.getString("planos_online_destaque")
        if (jsonstring.isEmpty()) jsonstring = ""
        var jsonstring2 = remoteConfig.getString("planos_online_texto")
        if (jsonstring2.isEmpty()) jsonstring2 = ""
        val gson = Gson()
        val destaqueModel: PlanoModelInfo? = gson.fromJson(jsonstring, PlanoModelInfo::class.java)
        val textoModel: PlanoModelInfo? = gson.fromJson(jsonstring2, PlanoModelInfo::class.java)
        if (destaqueModel != null) {
            codes = destaqueModel.string_cod
            destaqueModel.destaque
            progressList = destaqueModel.date_cod
            destaqueModel.cat_list
            destaqueModel.cat_cod
        }
        if (textoModel != null) {
            titles = textoModel.string_titulo
            descriptions = textoModel.string_descricao
            textoModel.string_cat
        }
    }

    /**
     * Returns the live full list, used to reset the adapter when the search closes.
     */
    val list: List<ListItemInfo>
        get() = planos

    /**
     * Each keystroke filters the full planos list, not the adapter's current items, so deleting
     * characters widens results again; an exception leaves the shown list unchanged.
     */
    override fun onQueryTextChange(newText: String): Boolean {
        try {
            val filteredList = filterPlanos(planos, newText)
            adapter.updateList(filteredList)
        } catch (e: Exception) { }
        return true
    }

    /**
     * Returning false leaves submit handling to the SearchView default.
     */
    override fun onQueryTextSubmit(query: String?): Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // UI / theme init
        val b = BackupManager(this)
        preferences = getSharedPreferences("Options", Context.MODE_PRIVATE)
        val e = preferences?.edit()
        noAds = preferences?.getBoolean("compra_noads", false)
        // "modo" defaults to 0; values of 1 or more pick a theme through ThemeHelper.
        mode = preferences?.getInt("modo", 0)!!
        val bibliaversao = preferences?.getString("versaob", getString(R.string.versaob))
        // The theme must be set before setContentView or the inflated views would not use it.
        if (mode >= 1) setTheme(ThemeHelper.themeFor(mode, true))
        setContentView(R.layout.activity_search_plano)

        // With no ad, adView stays uninitialized, which is why the lifecycle methods check
        // isInitialized.
        if (noAds == false) {
            adView = AdView(this)
            adView.setAdListener(object : AdListener() {
                override fun onAdLoaded() {
                    // The container turns black only once an ad has loaded.
                    findViewById<FrameLayout>(R.id.ad_view_container).setBackgroundColor(Color.BLACK)
                }
            })
            findViewById<FrameLayout>(R.id.ad_view_container).addView(adView)
            // Load the banner only once, after the container has its width
            findViewById<FrameLayout>(R.id.ad_view_container).viewTreeObserver.addOnGlobalLayoutListener {
                if (!adShown) {
                    adShown = true
                    loadAd()
                }
            }
        }

        // Order matters: the lists must be filled before they are combined, and combined before
        // the adapter copies them.
        loadRemoteConfig()
        buildPlanoList()
        setupRecyclerView()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.menu_temas_biblia, menu)
        // In dark mode every menu icon is tinted white; mutate keeps the tint off drawables shared
        // with other screens.
        val b1 = ThemeHelper.isDarkMode(mode)
        if (b1) {
            for (i in 0 until menu.size()) {
                val item = menu.getItem(i)
                val icon = item.icon
                if (icon != null) {
                    icon.mutate()
                    icon.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP)
                }
            }
        }
        val searchItem = menu.findItem(R.id.action_search)
        // Expanding right away opens the search field as soon as the menu appears.
        searchItem.expandActionView()
        val searchView = MenuItemCompat.getActionView(searchItem) as androidx.appcompat.widget.SearchView
        searchView.setOnQueryTextListener(this)
        MenuItemCompat.setOnActionExpandListener(searchItem, object : MenuItemCompat.OnActionExpandListener {
            override fun onMenuItemActionExpand(item: MenuItem): Boolean = true
            // Closing the search restores the full unfiltered list; a failure is ignored and
            // returns true so the collapse still happens.
            override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                try {
                    adapter.updateList(list)
                } catch (e: Exception) {
                }
                return true
            }
        })
        return true
    }

    override fun onDestroy() {
        // Releases the banner only when one was created.
        if (::adView.isInitialized) adView.destroy()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var id = item.itemId
        when (id) {
            // The toolbar home button behaves like the system back button.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        // Pauses the banner while the screen is hidden; onResume resumes it.
        if (::adView.isInitialized) adView.pause()
        super.onPause()
    }

    override fun onResume() {
        if (::adView.isInitialized) adView.resume()
        super.onResume()
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
    }
}
