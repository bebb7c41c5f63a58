/*
 * Checks the search flow. The search form takes an ACTION_SEARCH intent, stores the query and its
 * history, and starts the result screen. The result list is read item by item from its adapter.
 * Search options live in the Options preferences. The tests change them and rebuild the result
 * screen with the same intent to see the effect. The search helper returns the activity the form
 * started, or null when it started none.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.busca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListView;

import com.pelnevio.bibleoffline_pt_kja.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences("Options", Context.MODE_PRIVATE);

    private Intent search(String query) {
        Intent intent = new Intent(context, NewBuscaActivity.class)
                .setAction(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
        NewBuscaActivity form = Robolectric.buildActivity(NewBuscaActivity.class, intent).setup().stop().get();
        return shadowOf(form).getNextStartedActivity();
    }

    /**
     * Builds a fresh result screen on each call, so preferences changed between calls apply. Items
     * come from the adapter rather than laid-out views, so no layout pass is needed.
     */
    private List<Object> rows(Intent intent) {
        BuscaResultActivity result = Robolectric.buildActivity(BuscaResultActivity.class, intent).setup().get();
        ListView list = result.findViewById(R.id.buscaList);
        List<Object> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(list.getAdapter().getItem(i));
        return rows;
    }

    @Test
    public void searchAWordListsTheVersesAndOpensOne() {
        Intent next = search("Senhor");
        assertEquals(BuscaResultActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Senhor", prefs.getString("textpesq", ""));
        assertTrue(prefs.getStringSet("SearchHistory", null).contains("Senhor"));

        BuscaResultActivity result = Robolectric.buildActivity(BuscaResultActivity.class, next).setup().get();
        ListView list = result.findViewById(R.id.buscaList);
        assertEquals(2, list.getAdapter().getCount());
        // Each row is the reference, two spaces, then the verse text.
        assertEquals("Salmos 1:2  Antes tem prazer na lei do Senhor e nela pensa de dia e de noite.", list.getAdapter().getItem(0));
        assertEquals("Salmos 2:2  Os reis da terra se levantam contra o Senhor.", list.getAdapter().getItem(1));

        // Picking row 1 passes Salmos 2:2 to the reader through livro, cap and ver.
        shadowOf(list).performItemClick(1);
        Intent main = shadowOf(result).getNextStartedActivity();
        assertEquals("com.pelnevio.bibleoffline_pt_ra.bibleoffline.homedrawer.YourAppMainActivityDrawer", main.getComponent().getClassName());
        assertEquals("19O", prefs.getString("livro", ""));
        assertEquals(2, prefs.getInt("cap", 0));
        assertEquals(2, prefs.getInt("ver", 0));
    }

    @Test
    public void rangeWholeWordsAndOrderNarrowTheSearch() {
        Intent next = search("Deus");
        assertEquals(6, rows(next).size());
        // The same intent is reused while pconf, plivro, textpesq and the switches change. The
        // result screen therefore takes its query and range from preferences, not only from the
        // intent. For example, six Deus verses drop to two with pconf 2 and to none with pconf 3
        // and plivro 19O.
        prefs.edit().putInt("pconf", 2).commit();
        assertEquals(2, rows(next).size());
        prefs.edit().putInt("pconf", 3).putString("plivro", "19O").commit();
        assertEquals(0, rows(next).size());

        // The fragment terr matches four verses only while switchincompletos is on; turning it off
        // leaves none.
        prefs.edit().putInt("pconf", 0).putString("textpesq", "terr").commit();
        assertEquals(4, rows(next).size());
        prefs.edit().putBoolean("switchincompletos", false).commit();
        assertEquals(0, rows(next).size());

        // "luz Deus" finds nothing while switchinorder is on, and one verse once word order is
        // ignored.
        prefs.edit().putBoolean("switchincompletos", true).putString("textpesq", "luz Deus").commit();
        assertEquals(0, rows(next).size());
        prefs.edit().putBoolean("switchinorder", false).commit();
        assertEquals(1, rows(next).size());
    }

    @Test
    public void aOneLetterQueryStartsNoSearch() {
        // A one-letter query starts no activity, so getNextStartedActivity yields null.
        assertNull(search("a"));
    }
}
