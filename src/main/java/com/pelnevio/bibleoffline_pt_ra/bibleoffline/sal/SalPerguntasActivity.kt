/*
 * Builds a tabbed pager of lesson sections whose layout depends on the type of user passed in the
 * launching intent. onCreate applies the saved theme mode, reads the title, lesson key, type and
 * question count from the extras, and derives the number of tabs from them. It then adds one tab
 * per page and fills two parallel lists in the same order: a section key for each tab and the type
 * for each tab. The inner adapter reads those lists and the tab count to build a QuestionsFragment
 * for each page position. The tabs and the pager are linked in both directions so that swiping and
 * tapping stay in step.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal

import android.app.backup.BackupManager
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.pelnevio.bibleoffline_pt_kja.R.id as ViewIds
import com.pelnevio.bibleoffline_pt_kja.R
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper
import com.google.android.material.tabs.TabLayout

class SalPerguntasActivity : AppCompatActivity() {

    /**
     * Lesson key handed unchanged to every page fragment; it stays "aula01" when the intent has no
     * extras.
     */
    var item = "aula01"
        private set
    private var tipo = "Professor"
    private var title: String? = null
    /**
     * Total pages, including the fixed sections around the questions; it stays 0 without extras,
     * which gives no tabs and an empty pager.
     */
    var tabCount = 0
        private set

    /**
     * Section key per tab position, filled in tab order, so index n is the key of page n.
     */
    val tipoList = ArrayList<String>()
    val tipo2List = ArrayList<String>()

    private var mode = 0
    private lateinit var prefs: SharedPreferences
    private lateinit var pagerAdapter: PerguntasPagerAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val backupManager = BackupManager(this)

        this.prefs = this.getSharedPreferences("Options", Context.MODE_PRIVATE)
        val editor = prefs.edit()
        val adFree = prefs.getBoolean("compra_noads", false)
        mode = prefs.getInt("modo", 0)
        val theBibleVersion = prefs.getString("versaob", getString(R.string.versaob))
        // The theme must be set before setContentView so that the inflated views pick it up.
        if (mode >= 1) {
            setTheme(ThemeHelper.themeFor(mode, false))
        }
        setContentView(R.layout.activity_sal_perguntas)

        //Pegar dados
        val extras = intent.extras
        if (extras != null) {
            title = extras.getString("EXTRA_SAL_TITLE", "")
            item = extras.getString("EXTRA_SAL_ITEM", "aula01")
            tipo = extras.getString("EXTRA_SAL_TIPO", "Professor")
            // A Professor gets three fixed tabs (objective, introduction, conclusion) around the
            // questions, and any other type gets two (instruction, conclusion); for example
            // EXTRA_SAL_PER = 4 gives 7 or 6 tabs.
            tabCount = if (tipo == "Professor") {
                extras.getInt("EXTRA_SAL_PER", 1) + 3
            } else {
                extras.getInt("EXTRA_SAL_PER", 1) + 2
            }
        }

        if (tipo == "Professor") {
            // Professor trace with tabCount 7: i=1 objetivo, i=2 introducao, i=3..6
            // pergunta-01..pergunta-04, i=7 conclusao. The when checks 1 and 2 before tabCount, so
            // with tabCount 3 only i=3 becomes conclusao.
            for (i in 1..tabCount) {
                // Added on every pass so that tipo2List always has as many entries as tipoList.
                tipo2List.add(tipo)
                val j = i - 2
                when (i) {
                    1 -> {
                        findViewById<TabLayout>(ViewIds.tabs).addTab(findViewById<TabLayout>(ViewIds.tabs).newTab().setText(getString(R.string.sal_objetivo)))
                        tipoList.add("objetivo")
                    }
                    2 -> {
                        findViewById<TabLayout>(ViewIds.tabs).addTab(findViewById<TabLayout>(ViewIds.tabs).newTab().setText(getString(R.string.sal_introducao)))
                        tipoList.add("introducao")
                    }
                    tabCount -> {
                        findViewById<TabLayout>(ViewIds.tabs).addTab(findViewById<TabLayout>(ViewIds.tabs).newTab().setText(getString(R.string.sal_conclusao)))
                        tipoList.add("conclusao")
                    }
                    else -> {
                        findViewById<TabLayout>(ViewIds.tabs).addTab(findViewById<TabLayout>(ViewIds.tabs).newTab().setText(getString(R.string.sal_pergunta) + " " + j))
                        tipoList.add(String.format("pergunta-%02d", j))
                    }
                }
            }

        } else {
            // Other-type trace with tabCount 6: i=1 instrucao, i=2..5 item-01..item-04 (j = i -
            // 1), i=6 conclusao.
            for (i in 1..tabCount) {
                tipo2List.add(tipo)
                val j = i - 1
                when (i) {
                    1 -> {
                        findViewById<TabLayout>(ViewIds.tabs).addTab(findViewById<TabLayout>(ViewIds.tabs).newTab().setText(getString(R.string.sal_instrucao)))
                        tipoList.add("instrucao")
                    }
                    tabCount -> {
                        findViewById<TabLayout>(ViewIds.tabs).addTab(findViewById<TabLayout>(ViewIds.tabs).newTab().setText(getString(R.string.sal_conclusao)))
                        tipoList.add("conclusao")
                    }
                    else -> {
                        findViewById<TabLayout>(ViewIds.tabs).addTab(findViewById<TabLayout>(ViewIds.tabs).newTab().setText(getString(R.string.sal_pergunta) + " " + j))
                        tipoList.add(String.format("item-%02d", j))
                    }
                }
            }
        }


        //Barra App
        val myToolbar = findViewById<Toolbar>(ViewIds.toolbar)
        setSupportActionBar(myToolbar)
        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            it.setTitle(title)
        }

        // Behavior 1 is FragmentPagerAdapter's resume-only-current-fragment mode, so only the
        // visible page is resumed.
        pagerAdapter = PerguntasPagerAdapter(supportFragmentManager, 1)
        findViewById<ViewPager>(ViewIds.container).adapter = pagerAdapter
        // The first listener moves the selected tab when the page changes, and the second moves
        // the page when a tab is selected.
        findViewById<ViewPager>(ViewIds.container).addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(findViewById(ViewIds.tabs)))
        findViewById<TabLayout>(ViewIds.tabs).addOnTabSelectedListener(TabLayout.ViewPagerOnTabSelectedListener(findViewById(ViewIds.container)))

        // Toolbar and tab colours turn white only for modes above 1, while any mode of 1 or more
        // still sets the theme.
        if (mode > 1) {
            findViewById<Toolbar>(ViewIds.toolbar).navigationIcon?.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
            findViewById<Toolbar>(ViewIds.toolbar).setTitleTextColor(Color.WHITE)
            findViewById<TabLayout>(ViewIds.tabs).setTabTextColors(ContextCompat.getColor(this,R.color.linha_color), Color.WHITE)
        }

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar's up arrow acts like the back button.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Reads tabCount, item and both lists from the enclosing activity, so they must be filled
     * before the pager asks for pages.
     */
    inner class PerguntasPagerAdapter(fm: FragmentManager, behavior: Int) : FragmentPagerAdapter(fm, behavior) {

        override fun getCount(): Int {
            return tabCount
        }

        override fun getItem(position: Int): Fragment {
            // position indexes both lists directly, which is in range because both hold exactly
            // tabCount entries.
            return QuestionsFragment.Factory.newInstance(position, item, tipoList[position], tipo2List[position])
        }
    }

}
