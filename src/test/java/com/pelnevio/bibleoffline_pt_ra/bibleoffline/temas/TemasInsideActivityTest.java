/*
 * Tests the theme detail screen, started with a theme word and an '@'-separated list of verse
 * references. It must title itself with the word, show each reference's text in the given order,
 * reorder by book from the menu, and filter by a search query. Setup forces a pt-BR locale and the
 * no-ads flag before each build. Both tests read rows through a helper that measures and lays out
 * the list so that its view holders exist.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.temas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnevio.bibleoffline_pt_kja.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

/** A theme's verses, opened as TemasMainActivity's rows open it (palavra + verses "book_chapter_verses@..."). */
@RunWith(RobolectricTestRunner.class)
public class TemasInsideActivityTest {
    private Context context;
    private TemasInsideActivity activity;

    @Before
    public void setUp() {
        // The case-insensitive matches checked later ("LUZ" against "luz", "joão" against "João")
        // run under this locale, which is set before the activity is built.
        Locale.setDefault(new Locale("pt", "BR"));
        context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("Options", Context.MODE_PRIVATE).edit().putBoolean("compra_noads", true).commit();
        Intent intent = new Intent(context, TemasInsideActivity.class)
                .putExtra("palavra", "Luz").putExtra("verses", "43N_1_2-3@01O_1_3");
        activity = Robolectric.buildActivity(TemasInsideActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private RecyclerView list() {
        RecyclerView rv = activity.findViewById(R.id.cardList);
        // Without a measure and layout pass the RecyclerView has no children, and
        // findViewHolderForAdapterPosition would return null. A height of 2000 leaves room for
        // both rows.
        rv.measure(0, 0);
        rv.layout(0, 0, 480, 2000);
        return rv;
    }

    private static String text(RecyclerView rv, int position, int id) {
        return ((TextView) rv.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void aThemeShowsItsVersesInTheGivenOrderAndSortsThemByBook() {
        assertEquals("Luz", activity.getTitle().toString());
        RecyclerView rv = list();
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals("João 1:2-3", text(rv, 0, R.id.title));
        // The verses of a range are concatenated, each followed by a space, including a trailing
        // one.
        assertEquals("Ela estava no princípio com Deus. Todas as coisas foram feitas por meio dela. ", text(rv, 0, R.id.nota));
        assertEquals("Gênesis 1:3", text(rv, 1, R.id.title));

        // action_order sorts Gênesis before João and saves reorder_temas as true in Options.
        shadowOf(activity).clickMenuItem(R.id.action_order);
        rv = list();
        assertEquals("Gênesis 1:3", text(rv, 0, R.id.title));
        assertEquals("Então Deus disse: Haja luz. E a luz apareceu. ", text(rv, 0, R.id.nota));
        assertTrue(context.getSharedPreferences("Options", Context.MODE_PRIVATE).getBoolean("reorder_temas", false));
    }

    @Test
    public void searchKeepsTheVersesWhoseTextOrReferenceMatches() {
        SearchView search = (SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.action_search).getActionView();
        // The query is not submitted, so filtering happens as the text changes. "LUZ" keeps only
        // Gênesis 1:3, whose text contains "luz".
        search.setQuery("LUZ", false);
        RecyclerView rv = list();
        assertEquals(1, rv.getAdapter().getItemCount());
        assertEquals("Gênesis 1:3", text(rv, 0, R.id.title));
        // "joão" matches the reference title rather than the verse text.
        search.setQuery("joão", false);
        assertEquals("João 1:2-3", text(list(), 0, R.id.title));
        // An empty query brings back both rows.
        search.setQuery("", false);
        assertEquals(2, list().getAdapter().getItemCount());
    }
}
