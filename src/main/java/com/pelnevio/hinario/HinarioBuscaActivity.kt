/*
 * Lets the user pick a hymnal and start a hymn search, and shows an optional banner ad. The hymnal
 * code ("cc", "nc", "hcc" or "adv") is read from the "Options" preferences to check the matching
 * radio button, and each click writes the checked code back. A submitted query is saved in the
 * same preferences under "textpesq", with "realpesq" set to true, before
 * HinarioBuscaResultActivity is started with an intent that carries no extras. The banner is built
 * only when "compra_noads" is false and is loaded once, after the first layout pass. The ad's
 * pause, resume and destroy calls then follow the activity lifecycle.
 */
package com.pelnevio.hinario

import android.app.SearchManager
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
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.RadioButton

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat

import com.pelnevio.bibleoffline_pt_kja.R
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView

import androidx.core.view.MenuItemCompat

class HinarioBuscaActivity : AppCompatActivity() {
    private var hymnChoice: String? = null
    private var preferences: SharedPreferences? = null
    private var preferencesEditor: SharedPreferences.Editor? = null
    private var backupManager: BackupManager? = null
    private var mode = 0
    private var noAdsPurchased: Boolean? = null
    private var adView: AdView? = null
    private var layoutReady = false
    /**
     * Gives the adaptive banner width in dp by dividing pixel width by screen density and
     * truncating. For example, a 1080 px container at density 2.75 gives 392.7, which becomes 392.
     */
    private val adSize: AdSize
        private get() {

            val display = windowManager.defaultDisplay
            val outMetrics = DisplayMetrics()
            display.getMetrics(outMetrics)
            val densityPixels = outMetrics.density
            val layout = findViewById<FrameLayout>(adViewContainerId)
            var adWidthPixels: Float = layout.getWidth().toFloat()
            // Isso pode ser 0 em um onCreate(), nesse caso use o widthPixels total
            if (adWidthPixels == 0f) {
                // Before layout the container reports width 0, so the full display width in pixels
                // is used instead.
                adWidthPixels = outMetrics.widthPixels.toFloat()
            }
            val adWidth = (adWidthPixels / densityPixels).toInt()
            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
        }

    /**
     * Reached only from the one-shot layout listener in onCreate, so the container width read by
     * adSize is already measured. The unit id and size are set on the AdView before loadAd.
     */
    private fun loadAd() {
        adView!!.adUnitId = getString(R.string.banner_buscahinarios)
        // chamada de tamanho adaptativo
        adView!!.adSize = adSize
        val adRequest = AdRequest.Builder().build()
        adView!!.loadAd(adRequest)
    }

    /**
     * Installs SplitCompat on this activity so that the layout, menu and ids taken from the
     * hinario R class can be reached once the context is attached.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        com.google.android.play.core.splitcompat.SplitCompat.install(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Backup
        backupManager = BackupManager(this)

        // Preferências
        preferences = getSharedPreferences("Options", MODE_PRIVATE)
        preferencesEditor = preferences?.edit()

        hymnChoice = preferences?.getString("hino", "cc")
        noAdsPurchased = preferences?.getBoolean("compra_noads", false)


        // Obtenha o modo
        mode = preferences?.getInt("modo", 0)!!
        // Mode 0 keeps the theme declared for the activity, and any value of 1 or more is mapped
        // through ThemeHelper. The theme must be set before setContentView inflates the layout.
        if (mode >= 1) {
            setTheme(ThemeHelper.themeFor(mode, true))
        }
        setContentView(com.pelnevio.bibleoffline_pt_kja.hinario.R.layout.activity_hinario_busca)

        // Oculta a quarta opção
        (findViewById<View>(option4Id) as RadioButton).visibility = View.INVISIBLE
        preferences?.getInt("pconf", 0)
        // Garante que o rádio apropriado esteja definido
        if (hymnChoice!!.contentEquals("cc")) {
            val buttonCc = findViewById<View>(option1Id) as RadioButton
            buttonCc.isChecked = true
        }
        if (hymnChoice!!.contentEquals("nc")) {
            val buttonNc = findViewById<View>(option2Id) as RadioButton
            buttonNc.isChecked = true
        }
        if (hymnChoice!!.contentEquals("hcc")) {
            val buttonHcc = findViewById<View>(option3Id) as RadioButton
            buttonHcc.isChecked = true
        }
        if (hymnChoice!!.contentEquals("adv")) {
            val buttonAdv = findViewById<View>(option4Id) as RadioButton
            buttonAdv.isChecked = true
        }

        // Escolha do hinário
        val prayChoiceListener: View.OnClickListener = object : View.OnClickListener {
            // Reads the state of all four buttons rather than the clicked view v, and each checked
            // one overwrites "hino", so the last checked button in option order wins. commit
            // writes synchronously, and dataChanged then asks the backup service to schedule a
            // backup.
            override fun onClick(v: View) {
                // Obtém o rádio selecionado e o define como escolha
                val cc = findViewById<View>(option1Id) as RadioButton
                if (cc.isChecked) {
                    preferencesEditor!!.putString("hino", "cc")
                }
                val nc = findViewById<View>(option2Id) as RadioButton
                if (nc.isChecked) {
                    preferencesEditor!!.putString("hino", "nc")
                }
                val hcc = findViewById<View>(option3Id) as RadioButton
                if (hcc.isChecked) {
                    preferencesEditor!!.putString("hino", "hcc")
                }
                val adv = findViewById<View>(option4Id) as RadioButton
                if (adv.isChecked) {
                    preferencesEditor!!.putString("hino", "adv")
                }

                // Aplica preferências
                preferencesEditor!!.commit()

                // Backup
                backupManager!!.dataChanged()
            }
        }

        // Fica de olho nos cliques
        val r1 = findViewById<View>(option1Id) as RadioButton
        // The same listener is attached to all four buttons, including the fourth one, which stays
        // hidden.
        r1.setOnClickListener(prayChoiceListener)
        val r2 = findViewById<View>(option2Id) as RadioButton
        r2.setOnClickListener(prayChoiceListener)
        val r3 = findViewById<View>(option3Id) as RadioButton
        r3.setOnClickListener(prayChoiceListener)
        val r4 = findViewById<View>(option4Id) as RadioButton
        r4.setOnClickListener(prayChoiceListener)

        // Carrega banners do admobMob //
        if (noAdsPurchased == false) {

            // Configura o listener
            adView = AdView(this)
            adView!!.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    // The container gets a black background only after an ad has actually loaded,
                    // so a failed load leaves the background as the layout defines it.
                    findViewById<View>(adViewContainerId).setBackgroundColor(Color.BLACK)
                }
            }

            // Insere no container de banner.
            val banner = findViewById<View>(adViewContainerId) as FrameLayout
            banner.addView(adView)

            // Para carregar um banner adaptável, aguardando a inicialização do layout
            val viewTreeObserver = findViewById<View>(adViewContainerId).viewTreeObserver
            // Global layout callbacks can fire many times, and the layoutReady flag limits loadAd
            // to the first one. The listener itself is never removed.
            viewTreeObserver?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    if (!layoutReady) {
                        layoutReady = true
                        loadAd()
                    }
                }

            })
        }
        title = getString(R.string.hinarios_menu)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val inflater = menuInflater
        inflater.inflate(com.pelnevio.bibleoffline_pt_kja.hinario.R.menu.busca_menu, menu)

        // Primeiro, obtenha o modo
        val light = ThemeHelper.isDarkMode(mode)
        if (light) {
            for (i in 0 until menu!!.size()) {
                val item = menu.getItem(i)
                val drawable = item.icon
                if (drawable != null) {
                    drawable.mutate()
                    drawable.setColorFilter(
                        ContextCompat.getColor(
                            this,
                            R.color.white
                        ), PorterDuff.Mode.SRC_ATOP
                    )
                }
            }
        }

        // Associe a configuração de pesquisa ao SearchView
        val searchView = MenuItemCompat.getActionView(menu?.findItem(com.pelnevio.bibleoffline_pt_kja.hinario.R.id.action_search)) as SearchView
        searchView.setIconifiedByDefault(false)
        searchView.requestFocus()
        searchView.queryHint = getString(R.string.search_hint)
        val searchManager = getSystemService(SEARCH_SERVICE) as SearchManager
        searchView.setSearchableInfo(searchManager.getSearchableInfo(componentName))
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // The query reaches the results screen only through the "textpesq" and "realpesq"
            // preferences, because the intent carries no extras. Returning false leaves the
            // SearchView's default submit handling in place.
            override fun onQueryTextSubmit(query: String): Boolean {
                // Guarda o texto da pesquisa
                preferencesEditor!!.putString("textpesq", query)

                // Pesquisa válida
                preferencesEditor!!.putBoolean("realpesq", true)

                // Aplica preferências
                preferencesEditor!!.commit()

                // Backup
                backupManager!!.dataChanged()

                // Abre os resultados da pesquisa
                val searchIntent = Intent(this@HinarioBuscaActivity, HinarioBuscaResultActivity::class.java)
                startActivity(searchIntent)
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // Nenhuma ação enquanto o texto é digitado
                return false
            }
        })

        // implementação do superclasso
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * The AdView is destroyed before super.onDestroy.
     */
    override fun onDestroy() {
        if (adView != null) {
            adView!!.destroy()
        }
        // Chama o super do sistema
        super.onDestroy()
    }

    // Tratamento de item de menu
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's home button behaves the same as the back button, and every other item goes
        // to the default handling.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The ad is paused before super.onPause, while onResume resumes it after super.onResume, so
     * the ad is only active while the activity is resumed.
     */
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

    /**
     * Holds resource ids from the hinario module's R class, which is separate from the app-level R
     * used for strings and colors.
     */
    companion object {
        private val adViewContainerId = com.pelnevio.bibleoffline_pt_kja.hinario.R.id.ad_view_container
        private val option2Id = com.pelnevio.bibleoffline_pt_kja.hinario.R.id.option2
        private val option1Id = com.pelnevio.bibleoffline_pt_kja.hinario.R.id.option1
        private val option3Id = com.pelnevio.bibleoffline_pt_kja.hinario.R.id.option3
        private val option4Id = com.pelnevio.bibleoffline_pt_kja.hinario.R.id.option4
    }
}
