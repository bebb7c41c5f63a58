/*
 * Shows one hymn collection as a tab page, either as a grid of hymn numbers or as a list of
 * titles. onCreate reads the chosen table and view mode from the "Options" preferences, sizes the
 * grid from the screen width, makes sure the bundled database is copied and opened, then calls
 * loadHymns to fill titles and ids. onCreateView builds the page chosen by the "section_number"
 * argument set in newInstance, so it relies on onCreate having already filled titles and
 * itemCount. Tapping an item saves the one-based hymn number under "hinoid" and starts
 * HinarioMainActivity.
 */
package com.pelnevio.hinario.tabs

import android.app.backup.BackupManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.database.SQLException
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelnevio.bibleoffline_pt_kja.hinario.R
import com.pelnevio.bibleoffline_pt_ra.android.resources.BookListAdapter
import com.pelnevio.bibleoffline_pt_ra.android.resources.CardItem
import com.pelnevio.bibleoffline_pt_ra.android.resources.ChapterNumberAdapter
import com.pelnevio.bibleoffline_pt_ra.android.resources.LetterAvatarDrawable
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper
import com.pelnevio.hinario.HinarioMainActivity
import com.pelnevio.hinario.database.DatabaseHelper
import java.io.IOException

class HinarioFragment : Fragment() {

    private var prefs: SharedPreferences? = null
    private var prefsEditor: SharedPreferences.Editor? = null
    private var backupManager: BackupManager? = null
    private var dbHelper: DatabaseHelper? = null

    private var ids: Array<String?>? = null
    private var titles: Array<String?>? = null

    private var adapter: BookListAdapter? = null
    private var gridAdapter: ChapterNumberAdapter? = null

    private var cache: HashMap<Any,Any>? = null
    /**
     * Stays 1 unless onCreate matches tableName to one of its listed names; itemCount is copied
     * from it for the grid.
     */
    private var hymnTotal = 1
    private var spanCount = 1
    private var itemCount = 1
    private var viewMode = 1
    private var items: ArrayList<CardItem>? = null

    /**
     * Replaced in onCreate by the "hino" preference; loadHymns queries whatever table is named
     * here.
     */
    private var tableName = "cc"

    /**
     * Reads every row of tableName ordered by id ascending, so index i in titles and ids is the
     * cursor row at position i. Column 0 gives the title and column 1 the id. Any exception is
     * logged with the table name and not rethrown.
     */
    fun loadHymns() {
        var i: Int

        try {
            val helper = dbHelper

            val lCursor = helper!!.writableDatabase.query(tableName, arrayOf("titulo", "id", "texto"), null, null, null, null, "id ASC")

            titles = arrayOfNulls(lCursor.count)
            ids = arrayOfNulls(lCursor.count)

            Log.v("Hinario - ", " " + lCursor.count)

            i = 0
            val count = lCursor.count
            // Visits positions 0 through count - 1; an empty table gives count 0, so the loop
            // breaks at once and leaves both arrays empty.
            do {
                if (i >= count) {
                    break
                }

                lCursor.moveToPosition(i)
                // The U+FFFD replacement character becomes "à", and a plain c followed by a
                // combining cedilla (U+0327) becomes the single character "ç".
                titles!![i] = lCursor.getString(0).replace("\uFFFD", "à")
                titles!![i] = titles!![i]!!.replace("c\u0327", "ç")
                ids!![i] = lCursor.getString(1)

                i++
            } while (true)

            lCursor.close()
            helper.close()
        } catch (e: Exception) {
            Log.e("Hinario - ", "Unable to load hymns from table " + tableName, e)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        try {
            backupManager = BackupManager(activity)

            prefs = activity!!.getSharedPreferences("Options", Context.MODE_PRIVATE)
            prefsEditor = prefs?.edit()

            // Without a stored "hino" value, the table is "cc".
            tableName = prefs?.getString("hino", "cc") ?: "cc"

            // The "modo" value is passed to ChapterNumberAdapter as the grid's view mode.
            viewMode = prefs?.getInt("modo", 0) ?: 1

            // Wider screens get wider grid columns
            var columnWidth = 80
            // Example: a width of 800 is at least 720 but under 1024, so each column is 120 wide.
            val width = activity!!.windowManager.defaultDisplay.width
            if (width >= 720) {
                columnWidth = 120
                if (width >= 1024) {
                    columnWidth = 228
                }
            }

            // Integer division drops the remainder: 800 / 120 gives 6 columns, 1080 / 228 gives 4,
            // and 480 / 80 gives 6.
            spanCount = width / columnWidth

            // Each listed table name sets a fixed hymn count; any other name leaves hymnTotal at
            // 1.
            if (tableName.contentEquals("hc")) {
                hymnTotal = 640
            }

            if (tableName.contentEquals("cc")) {
                hymnTotal = 581
            }

            if (tableName.contentEquals("nc")) {
                hymnTotal = 400
            }

            if (tableName.contentEquals("hcc")) {
                hymnTotal = 613
            }

            if (tableName.contentEquals("ccb")) {
                hymnTotal = 450
            }

            if (tableName.contentEquals("adv")) {
                hymnTotal = 610
            }

            itemCount = hymnTotal

            dbHelper = DatabaseHelper(activity!!)

            try {
                // createDatabase copies the bundled database only when none is found. It must run
                // before openDatabase and loadHymns, which read from that file.
                dbHelper?.createDatabase()
            } catch (ioe: IOException) {
                throw Error("Unable to create database")
            }

            try {
                dbHelper?.openDatabase()
            } catch (sqle: SQLException) {
                throw sqle
            }

            loadHymns()
        } catch (f: Exception) {}
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View
    {
        val lRootView: View = inflater.inflate(R.layout.fragment_hinario_tab_main, container, false)

        try {

            var n: Int? = 0
            if (arguments != null) {
                n = arguments?.getInt("section_number")
            }
            // Section 1 builds the title list; each card carries a letter avatar with the hymn's
            // one-based number.
            if (n == 1) {
                var aRecyclerView = lRootView.findViewById<RecyclerView>(R.id.myList)
                aRecyclerView.setHasFixedSize(true)
                aRecyclerView.itemAnimator = DefaultItemAnimator()
                var linearLayoutManager= LinearLayoutManager(activity)
                linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL)
                aRecyclerView.setLayoutManager(linearLayoutManager)

                items = ArrayList()

                for (i in titles!!.indices) {
                    val num = ThemeHelper.attrColor(activity!!, com.google.ads.mediation.inmobi.R.attr.colorPrimaryDark)
                    items?.add(CardItem().apply {
                        title = titles!![i]
                        // Avatars are numbered from 1, so row 0 shows "1".
                        link = LetterAvatarDrawable((i+1).toString(), num)
                    })

                }
                adapter = BookListAdapter(items, object : BookListAdapter.BookClickListener {
                    override fun onItemClick(view: View, position: Int) {
                        // Position 0 is stored as hinoid 1. commit writes synchronously, so the
                        // value is on disk before the activity starts, and dataChanged then asks
                        // for a backup of the changed preferences.
                        prefsEditor?.putInt("hinoid", position + 1) // Storing integer
                        prefsEditor?.commit()
                        backupManager?.dataChanged()


                        val i = Intent(activity, HinarioMainActivity::class.java)
                        startActivity(i)
                    }
                })

                aRecyclerView.setAdapter(adapter)
            }

            // Section 0 builds the number grid: spanCount columns and itemCount cells, both
            // computed in onCreate.
            if (n == 0) {

                var aRecyclerView = lRootView.findViewById<RecyclerView>(R.id.myList)
                aRecyclerView.setHasFixedSize(true)
                aRecyclerView.itemAnimator = DefaultItemAnimator()
                aRecyclerView.layoutManager = GridLayoutManager(activity, spanCount)
                gridAdapter = ChapterNumberAdapter(itemCount, viewMode, false, context, "",object : ChapterNumberAdapter.ChapterClickListener {
                    override fun onItemClick(view: View, position: Int) {
                        prefsEditor?.putInt("hinoid", position + 1) // Storing integer
                        prefsEditor?.commit()

                        val i = Intent(activity, HinarioMainActivity::class.java)
                        startActivity(i)
                    }
                } )

                aRecyclerView.adapter = gridAdapter
            }
        } catch (f: Exception) {}

        return lRootView
    }

    override fun onDestroy() {

        dbHelper?.close()

        super.onDestroy()
    }

    override fun onStart() {



        super.onStart()
    }
    override fun onStop() {

        super.onStop()

        // The helper is closed whenever the fragment stops, and again in onDestroy.
        dbHelper?.close()
    }
    fun clearCache() {
        cache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()

        clearCache()
    }

    companion object {

        /**
         * The section number picks the layout in onCreateView: 0 for the grid, 1 for the title
         * list.
         */
        fun newInstance(n: Int): HinarioFragment {
            val fragment = HinarioFragment()

            val lBundle = Bundle()
            lBundle.putInt("section_number", n)
            fragment.arguments = lBundle
            return fragment
        }
    }
}
