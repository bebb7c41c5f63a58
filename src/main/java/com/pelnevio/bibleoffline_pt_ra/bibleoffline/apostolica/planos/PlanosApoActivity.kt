/*
 * Shows a list of reading plans built from parallel resource arrays. Two tabs switch between all
 * plans and plans marked as started, and an action-bar search narrows the list. Each plan's
 * started flag comes from the keys stored in the "Options" preferences, and the items are rebuilt
 * from resources on every resume. The tab listeners, query changes and search collapse all push a
 * list to the adapter with setFilter. When the no-ads flag is false, an adaptive banner is loaded
 * once, after its container's first layout, and it follows the activity's pause, resume and
 * destroy.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica.planos

import android.app.backup.BackupManager
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.core.view.MenuItemCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat

import com.pelnevio.bibleoffline_pt_kja.R
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper
import com.pelnevio.bibleoffline_pt_ra.android.resources.PlanItem
import com.pelnevio.bibleoffline_pt_ra.android.resources.PlanoAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView

import java.util.Locale

class PlanosApoActivity : AppCompatActivity(), SearchView.OnQueryTextListener {
    /**
     * Set in onCreate and then read with !! by createPlanItems and both tab listeners, so none of
     * them may run before onCreate assigns it.
     */
    private var prefs: SharedPreferences? = null
    private var editor: SharedPreferences.Editor? = null
    private lateinit var backupManager: BackupManager
    /**
     * Only an explicit false creates the banner; null and true both skip it.
     */
    private var compraNoAds: Boolean? = null
    private lateinit var adapter: PlanoAdapter
    /**
     * Replaced with a new list on every createPlanItems call, so filters and listeners always read
     * the latest build.
     */
    private lateinit var planItems: MutableList<PlanItem>
    /**
     * Saved tab: 0 shows all plans, 1 shows only started plans.
     */
    private var abaPlanos: Int? = null
    /**
     * Theme mode; values of 1 or more switch the theme in onCreate and can tint the menu icons.
     */
    private var modo = 0
    /**
     * Only initialized when the banner is shown, so each lifecycle method checks isInitialized
     * before using it.
     */
    private lateinit var adView: AdView
    /**
     * Stops the global layout callback, which fires on every layout pass, from loading the ad more
     * than once.
     */
    private var adRequested = false
    /**
     * Builds qtd items by reading index i from six typed arrays in parallel, so qtd must not
     * exceed the length of any of them. Stores the result in planItems and returns it.
     */
    private fun createPlanItems(qtd: Int): List<PlanItem> {
        planItems = arrayListOf()
        val icones = resources.obtainTypedArray(R.array.apo_image_icon)
        val fundos = resources.obtainTypedArray(R.array.apo_image_fundo)
        val degrades = resources.obtainTypedArray(R.array.apo_image_degrade)
        val titulos = resources.obtainTypedArray(R.array.apo_string_titulo)
        val descricoes = resources.obtainTypedArray(R.array.apo_string_descricao)
        val cods = resources.obtainTypedArray(R.array.apo_string_cod)
        for (i in 0 until qtd) {
            val planItem = PlanItem()
            planItem.icon = VectorDrawableCompat.create(resources, icones.getResourceId(i, 0), theme)
            planItem.background = fundos.getString(i)
            planItem.gradient = degrades.getDrawable(i)
            planItem.title = titulos.getString(i)
            planItem.description = descricoes.getString(i)
            planItem.code = cods.getString(i)
            planItem.selected = false
            // A plan counts as selected when any stored preference key contains its code
            for (key in prefs!!.all.keys) {
                // Matching is by substring, so a code also matches any longer key that contains
                // it. onResume reads it again.
                if (key.contains(cods.getString(i).toString())) {
                    planItem.selected = true
                }
            }
            planItems.add(planItem)
        }
        // Every typed array is recycled only after the loop, since none may be read once recycled.
        icones.recycle()
        fundos.recycle()
        degrades.recycle()
        titulos.recycle()
        descricoes.recycle()
        cods.recycle()
        return planItems
    }

    /**
     * Case-insensitive substring match against each plan's nota and title. An empty query matches
     * every item because every string contains "", and tab one relies on that to show the full
     * list.
     */
    private fun filterPlans(planItems: List<PlanItem>, query: String): List<PlanItem> {
        val finalQuery = query.lowercase(Locale.getDefault())
        val filteredPlanItems = ArrayList<PlanItem>()
        for (plan in planItems) {
            val text = plan.getNota().lowercase(Locale.getDefault())
            val text1 = plan.getTitle().lowercase(Locale.getDefault())
            if (text.contains(finalQuery) || text1.contains(finalQuery)) {
                filteredPlanItems.add(plan)
            }
        }
        return filteredPlanItems
    }

    /**
     * Keeps only the items whose selected flag was set by createPlanItems.
     */
    private fun filterSelected(planItems: List<PlanItem>): List<PlanItem> {
        val filteredPlanItems = ArrayList<PlanItem>()
        for (plan in planItems) {
            if (plan.getSelected()) {
                filteredPlanItems.add(plan)
            }
        }
        return filteredPlanItems
    }

    /**
     * Shows every plan and moves the accent bar to vanguard2. commit writes the tab synchronously,
     * and dataChanged then tells BackupManager that the preferences changed.
     */
    private val tabOneListener = View.OnClickListener {
        Log.v("Plano", "easter")
        val filteredModelList = filterPlans(planItems, "")
        adapter.setFilter(filteredModelList)
        findViewById<View>(R.id.vanguard2).setBackgroundColor(
            ThemeHelper.attrColor(
                this, com.google.ads.mediation.inmobi.R.attr.colorAccent
            )
        )
        findViewById<View>(R.id.vanguard1).setBackgroundColor(0)
        editor!!.putInt("aba_planos", 0).commit()
        backupManager.dataChanged()
    }
    /**
     * Mirror of tab one: shows only started plans, moves the accent to vanguard1 and stores tab 1.
     */
    private val tabTwoListener = View.OnClickListener {
        Log.v("Plano", "easter")
        val filteredModelList = filterSelected(planItems)
        adapter.setFilter(filteredModelList)
        findViewById<View>(R.id.vanguard2).setBackgroundColor(0)
        findViewById<View>(R.id.vanguard1).setBackgroundColor(
            ThemeHelper.attrColor(
                this, com.google.ads.mediation.inmobi.R.attr.colorAccent
            )
        )
        editor!!.putInt("aba_planos", 1).commit()
        backupManager.dataChanged()
    }
    /**
     * Converts the container width from pixels to dp by dividing by density. For example, 1080 px
     * at density 2.75 gives 392.7, which truncates to 392 dp.
     */
    private val adSize: AdSize
        get() {
            val display = windowManager.defaultDisplay
            val outMetrics = DisplayMetrics()
            display.getMetrics(outMetrics)
            val density = outMetrics.density
            val widthPixels = outMetrics.widthPixels.toFloat()
            val adWidth = findViewById<FrameLayout>(R.id.ad_view_container).width.toFloat()
            // Falls back to the screen width while the container has not been laid out yet
            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                this,
                ((if (adWidth == 0f) widthPixels else adWidth) / density).toInt()
            )
        }

    /**
     * The unit id and size must be set before loadAd. Because adSize reads the container width,
     * this is only called from the layout callback.
     */
    private fun loadAd() {
        adView.adUnitId = getString(R.string.banner_buscahinarios)
        adView.adSize = adSize
        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)
    }

    /**
     * Preferences are read first because setTheme must run before setContentView for the chosen
     * theme to apply to the inflated views.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        backupManager = BackupManager(this)
        prefs = getSharedPreferences("Options", 0)
        editor = prefs?.edit()
        compraNoAds = prefs?.getBoolean("compra_noads", false)
        abaPlanos = prefs?.getInt("aba_planos", 0)
        modo = prefs?.getInt("modo", 0) ?: 0

        if (modo >= 1) {
            setTheme(ThemeHelper.themeFor(modo, true))
        }

        setContentView(R.layout.fragment_reflexoes)
        val recyclerView = findViewById<RecyclerView>(R.id.cardList)
        recyclerView.setHasFixedSize(true)
        // Uses one column in portrait and two in landscape.
        var layoutManager: LinearLayoutManager = GridLayoutManager(this, 1)
        val orientation = resources.configuration.orientation
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            layoutManager = GridLayoutManager(this, 2)
        }
        layoutManager.setOrientation(RecyclerView.VERTICAL)
        recyclerView.layoutManager = layoutManager
        title = getString(R.string.apo_planos_menu)
        // The plan count is the length of apo_image_fundo; the other five arrays must be at least
        // that long.
        val planosQtd = resources.getStringArray(R.array.apo_image_fundo)
        adapter = PlanoAdapter(createPlanItems(planosQtd.size), this)
        recyclerView.adapter = adapter
        if (compraNoAds == false) {
            adView = AdView(this)
            // Once an ad arrives, the container background turns black.
            adView.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    findViewById<FrameLayout>(R.id.ad_view_container)
                        .setBackgroundColor(Color.BLACK)
                }
            }
            findViewById<FrameLayout>(R.id.ad_view_container)
                .addView(adView)
            // This listener is never removed, so the adRequested flag is what keeps the load to a
            // single call.
            findViewById<FrameLayout>(R.id.ad_view_container)
                .viewTreeObserver.addOnGlobalLayoutListener(
                    object : ViewTreeObserver.OnGlobalLayoutListener {
                        override fun onGlobalLayout() {
                            if (!adRequested) {
                                adRequested = true
                                loadAd()
                            }
                        }
                    })
        }
        findViewById<Button>(R.id.plano_ativo).setOnClickListener(tabTwoListener)
        findViewById<Button>(R.id.plano_todos).setOnClickListener(tabOneListener)
        // The initial highlight matches tab 0, the "all plans" view.
        findViewById<View>(R.id.vanguard2).setBackgroundColor(
            ThemeHelper.attrColor(
                this, com.google.ads.mediation.inmobi.R.attr.colorAccent
            )
        )
        findViewById<View>(R.id.vanguard1).setBackgroundColor(0)
        // Restores the saved tab. performClick runs tabTwoListener, which stores the same value
        // again and calls dataChanged.
        if (abaPlanos == 1) {
            findViewById<Button>(R.id.plano_ativo).performClick()
        }
    }

    /**
     * When isDarkMode returns true, every menu icon is tinted white. mutate gives each icon its
     * own state, so the tint does not reach other users of the same drawable.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_reflexao, menu)
        val light = ThemeHelper.isDarkMode(modo)
        if (light) {
            for (i in 0 until menu!!.size()) {
                val item = menu.getItem(i)
                val drawable = item.icon
                if (drawable != null) {
                    drawable.mutate()
                    drawable.setColorFilter(
                        ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP
                    )
                }
            }
        }
        val searchItem = menu!!.findItem(R.id.action_search)
        // Attaches this activity as the query listener, so each edit reaches onQueryTextChange.
        val searchView = MenuItemCompat.getActionView(searchItem) as SearchView
        searchView.setOnQueryTextListener(this)
        MenuItemCompat.setOnActionExpandListener(
            searchItem,
            object : MenuItemCompat.OnActionExpandListener {
                override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                    return true
                }

                // Closing the search restores the full plan list.
                override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                    adapter.setFilter(planItems)
                    return true
                }
            })
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        if (::adView.isInitialized) {
            adView.destroy()
        }
        super.onDestroy()
    }

    /**
     * Home goes back and consumes the event; every other item is passed to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> onBackPressed()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * The banner is paused before the superclass handles the pause.
     */
    override fun onPause() {
        if (::adView.isInitialized) {
            adView.pause()
        }
        super.onPause()
    }

    /**
     * Also runs right after onCreate, so the list built there is immediately built again.
     */
    override fun onResume() {
        super.onResume()
        if (::adView.isInitialized) {
            adView.resume()
        }
        // A plan opened meanwhile has started: the list and the chosen tab show it.
        createPlanItems(planItems.size)
        // Reads the tab from preferences rather than abaPlanos, because the tab listeners update
        // only the stored value.
        adapter.setFilter(if (prefs?.getInt("aba_planos", 0) == 1) filterSelected(planItems) else planItems)
    }

    /**
     * Returning false leaves submit to the SearchView's default handling; filtering already
     * happens as the text changes.
     */
    override fun onQueryTextSubmit(query: String?): Boolean {
        return false
    }

    /**
     * Each change filters the full planItems list rather than the previous result, so deleting
     * characters widens the list again.
     */
    override fun onQueryTextChange(newText: String): Boolean {
        val filteredModelList = filterPlans(planItems, newText)
        adapter.setFilter(filteredModelList)
        return true
    }
}
