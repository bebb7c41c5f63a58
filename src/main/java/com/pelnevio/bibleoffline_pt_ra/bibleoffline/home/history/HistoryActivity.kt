/*
 * Shows the reading history kept in the "Options" preferences as a list and lets the user reopen
 * any entry or clear the list. The "history" preference holds a JSON array of strings shaped
 * book@chapter@verse@epochSeconds. onCreate sets the theme and book names, then calls loadHistory,
 * which parses that array into parallel arrays that the list adapter and the click handler read by
 * position. Clearing writes five-part placeholders that loadHistory shows as blank rows, and the
 * snackbar's undo writes back the saved string.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.history

import android.annotation.SuppressLint
import android.app.backup.BackupManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.PorterDuff
import android.os.Bundle
import android.text.format.DateFormat
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.pelnevio.bibleoffline_pt_kja.R
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.YourAppMainActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.homedrawer.YourAppMainActivityDrawer
import com.google.android.material.snackbar.Snackbar

import java.util.Calendar
import java.util.Locale

import org.json.JSONArray

class HistoryActivity : AppCompatActivity() {

    /**
     * Book codes, chapters and verses are parallel arrays indexed by list position; a click on row
     * i reads slot i from each.
     */
    lateinit var books: Array<String?>
    /**
     * Raw JSON-encoded entries, still in quotes, one per array element.
     */
    lateinit var entries: Array<String>
    lateinit var bookNames: Array<String>
    /**
     * Display text backing the adapter; erased placeholders become empty strings.
     */
    lateinit var values: Array<String?>
    lateinit var chapters: Array<Int?>
    lateinit var verses: Array<Int?>
    private var count: Int = 0
    private var historyJson: String? = null
    private var bibleVersion: String? = null


    /**
     * Copy of the history string from just before the latest erase, used by the snackbar's undo.
     */
    var erasedHistory: String? = null

    private lateinit var prefs: SharedPreferences
    private lateinit var prefsEditor: SharedPreferences.Editor

    private lateinit var backupManager: BackupManager

    private lateinit var context: Context

    lateinit var adapter: ArrayAdapter<String>

    lateinit var listView: ListView

    /**
     * Theme mode from the "modo" preference; 0 keeps the default theme.
     */
    private var mode = 0


    /**
     * Converts seconds to milliseconds and formats the date in the device time zone; for example,
     * 86400 becomes 86400000 ms, which in a UTC zone gives "02-01-1970".
     */
    private fun formatDate(epoch: Long): String {

        val cal = Calendar.getInstance(Locale.ENGLISH)
        cal.timeInMillis = epoch * 1000
        return DateFormat.format("dd-MM-yyyy", cal).toString()

    }


    // Each stored entry has the form book@chapter@verse@epochSeconds; entries with more parts are erased placeholders.
    private fun loadHistory() {

        try {


            // Reread on every call, so it picks up writes made by erase or undo.
            historyJson = this.prefs.getString("history",
                    "[\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\"," + "\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\"," + "\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\"," + "\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\"," + "\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\"]")
            val jsonArray = JSONArray(historyJson)
            // Joining and then splitting on commas yields the elements as JSON text with quotes,
            // which the loop strips.
            val s = jsonArray.join(",")
            val list = s.split(",".toRegex())
            entries = list.dropLastWhile { it.isEmpty() }.toTypedArray()
            count = entries.size
            values = arrayOfNulls(count)
            books = arrayOfNulls(count)
            chapters = arrayOfNulls(count)
            verses = arrayOfNulls(count)

            var entriesSplited: Array<String>
            var entryCleared: String
            var entryDate: String
            var entryVolume: String
            // A parse error anywhere goes to the catch below, which stops the loop and leaves
            // later slots null.
            for (i in 0 until count) {
                entryCleared = entries[i].replace("\"", "")
                entriesSplited = entryCleared.split("@".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                // Four parts is a live entry; an erase adds a fifth part, so those rows show
                // blank.
                if (entriesSplited.size < 5) {
                    entryVolume = entriesSplited[0]
                    books[i] = entryVolume
                    chapters[i] = entriesSplited[1].toInt()
                    verses[i] = entriesSplited[2].toInt()
                    entryDate = formatDate(entriesSplited[3].toLong())
                    // Example: "X@3@16@86400" renders as "02-01-1970 - " plus the name of book X,
                    // then " 3.16". bookNames must be set before this runs.
                    values[i] = entryDate + " - " + bookNames[ThemeHelper.bookIndex(books[i])] + " " + chapters[i] + "." + verses[i]
                } else {
                    values[i] = ""
                }
            }

        } catch (e: Exception) {
            Log.v("History: C", e.toString())
        }


    }

    @SuppressLint("ApplySharedPref")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        backupManager = BackupManager(this)
        prefs = getSharedPreferences("Options", Context.MODE_PRIVATE)
        prefsEditor = prefs.edit()
        context = this
        // Adds this screen's class name under the next tfragment_N key and bumps the count,
        // writing synchronously.
        val tfragmentSize = this.prefs.getInt("tfragment_size", 0)
        prefsEditor.putString("tfragment_$tfragmentSize", HistoryActivity::class.java.simpleName)
        prefsEditor.putInt("tfragment_size", tfragmentSize + 1)
        prefsEditor.commit()
        this.prefs.getBoolean("compra_noads", false)
        historyJson = this.prefs.getString("history",
                "[\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\"," + "\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\"," + "\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\"," + "\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\"," + "\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\"]")
        bibleVersion = prefs.getString("versaob", this.getString(R.string.versaob))
        bookNames = ThemeHelper.bookNames(bibleVersion, context)
        mode = this.prefs.getInt("modo", 0)
        // Must run before setContentView so the inflated layout uses the chosen theme.
        if (mode >= 1) setTheme(ThemeHelper.themeFor(mode, true))

        setContentView(R.layout.history_new)
        title = this.getString(R.string.history)
        loadHistory()
        // Built over the array that loadHistory just filled, so loadHistory must run first.
        adapter = ArrayAdapter(this, R.layout.list_history, values)

        listView = findViewById<ListView>(R.id.listView)
        listView.setAdapter(adapter)
        listView.isTextFilterEnabled = true

        // Saves the chosen position as the current book, chapter and verse, then opens the main
        // screen. A null chapter or verse leaves the stored value unchanged.
        listView.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->


            try {

                prefsEditor.putString("livro", books[position])
                chapters[position]?.let { prefsEditor.putInt("cap", it) }
                verses[position]?.let { prefsEditor.putInt("ver", it) }
                prefsEditor.commit()
                // Tells the backup service that the saved preferences changed.
                backupManager.dataChanged()

                val escolheu = prefs.getInt("escolheumenu", 1)
                var intentMain: Intent = Intent(this, YourAppMainActivity::class.java)
                // "escolheumenu" defaults to 1, which picks the drawer version of the main screen.
                if (escolheu == 1) intentMain = Intent(this, YourAppMainActivityDrawer::class.java)
                startActivity(intentMain)

            } catch (e: Exception) {
            }

        }


    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val inflater = this.menuInflater
        inflater.inflate(R.menu.history, menu)
        // When ThemeHelper.isDarkMode reports true for the mode, every icon in the inflated menu
        // is tinted white.
        val isLight = ThemeHelper.isDarkMode(mode)
        if (isLight) {
            run {
                var i = 0
                val size = menu?.size() ?: 0
                while (i < size) {
                    val item = menu?.getItem(i)
                    val drawable = item?.icon
                    drawable?.let {
                        // mutate stops the tint from reaching other users of the same drawable.
                        it.mutate()
                        drawable.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP)
                    }
                    i++
                }
            }
        }
        return super.onCreateOptionsMenu(menu)
    }


    @SuppressLint("ApplySharedPref")
    override fun onOptionsItemSelected(item: MenuItem): Boolean {


        when (item.itemId) {


            android.R.id.home -> {
                onBackPressed()
                return true
            }

            R.id.erasehistory -> {

                // Saves the current string before overwriting it. After the reload below,
                // historyJson holds the placeholders, so a second erase without undo would save
                // placeholders instead.
                erasedHistory = historyJson
                prefsEditor.putString("history",
                        "[\"01O@1@1@1434724751@1\",\"01O@1@1@1434724751@1\",\"01O@1@1@1434724751@1\",\"01O@1@1@1434724751@1\"," + "\"01O@1@1@1434724751@1\",\"01O@1@1@1434724751@1\",\"01O@1@1@1434724751@1\",\"01O@1@1@1434724751@1\"," + "\"01O@1@1@1434724751@1\",\"01O@1@1@1434724751@1\",\"01O@1@1@1434724751@1\",\"01O@1@1@1434724751@1\"," + "\"01O@1@1@1434724751@1\",\"01O@1@1@1434724751@1\",\"01O@1@1@1434724751@1\",\"01O@1@1@1434724751@1\"," + "\"01O@1@1@1434724751@1\",\"01O@1@1@1434724751@1\",\"01O@1@1@1434724751@1\",\"01O@1@1@1434724751@1\"]")
                prefsEditor.commit()
                val erasedsb = Snackbar.make(findViewById<LinearLayout>(R.id.linearLayout), this.getString(R.string.erasehistorysnack), Snackbar.LENGTH_LONG)


                // Undo restores the saved string, reparses it and rebuilds the adapter, because
                // loadHistory replaces the values array.
                erasedsb.setAction(this.getString(R.string.undo), View.OnClickListener { v ->
                    try {

                        prefsEditor.putString("history", erasedHistory)
                        prefsEditor.commit()
                        loadHistory()
                        adapter = ArrayAdapter(this, R.layout.list_history, values)
                        findViewById<ListView>(R.id.listView).adapter = adapter
                        adapter.notifyDataSetChanged()

                    } catch (e: Exception) {
                    }
                })
                erasedsb.show()

                // Reparses the placeholders so each row shows blank; a new adapter is needed
                // because values is a new array.
                loadHistory()
                adapter = ArrayAdapter(this, R.layout.list_history, values)
                findViewById<ListView>(R.id.listView).adapter = adapter
                adapter.notifyDataSetChanged()


                return true
            }

            else -> return super.onOptionsItemSelected(item)
        }
    }
}
