/*
 * Walks the book picker's three ViewPager tabs, books, chapters and verses, each a RecyclerView
 * under R.id.myList. After each interaction settle() idles the main looper and lays the window out
 * again at 480 by 800, so pages and list rows exist to be found and tapped. Picking a verse writes
 * livro, cap and ver and starts the main screen that escolheumenu selects. Menu items sort and
 * search the books, a floating button swaps the list for an abbreviation grid, and the chapter
 * tab's introduction button opens a free introduction or, for versaob "apostolica", a paid one.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.livro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.pelnevio.bibleoffline_pt_kja.R;
import com.pelnevio.bibleoffline_pt_ra.android.resources.BookListAdapter;
import com.pelnevio.bibleoffline_pt_ra.android.resources.ChapterNumberAdapter;
import com.pelnevio.bibleoffline_pt_ra.android.resources.TextListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The book picker as the main screen's book and chapter buttons open it. */
@RunWith(RobolectricTestRunner.class)
public class LivroActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences("Options", Context.MODE_PRIVATE);

    private LivroActivity open(Intent intent) {
        // The pager's pages and the lists' rows appear only after idle and layout passes, so
        // settle runs before the activity is handed back.
        ActivityController<LivroActivity> controller = Robolectric.buildActivity(LivroActivity.class, intent).setup();
        settle(controller.get());
        return controller.get();
    }

    /** MainSplitFragment's book button: a plain Intent. */
    private LivroActivity open() {
        return open(new Intent(context, LivroActivity.class));
    }

    private static void settle(LivroActivity activity) {
        // Three rounds, so that work posted during one layout gets its own idle and a further
        // layout to turn it into views.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            View root = activity.getWindow().getDecorView();
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
        }
    }

    /** The list of a tab: 0 books, 1 chapters (its introduction button shows), 2 verses. */
    private static RecyclerView page(LivroActivity activity, int tab) {
        // ViewPager does not keep its children in tab order, so each page is recognised by its
        // content instead.
        ViewPager pager = activity.findViewById(R.id.viewpager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            RecyclerView list = child.findViewById(R.id.myList);
            // Any adapter other than ChapterNumberAdapter counts as the books page, which covers
            // the grid's TextListAdapter as well.
            boolean books = !(list.getAdapter() instanceof ChapterNumberAdapter);
            boolean intro = child.findViewById(R.id.btnintrolivro).getVisibility() == View.VISIBLE;
            // Tab 0 takes the books page, tab 1 a number page with the introduction button
            // visible, tab 2 a number page with it hidden.
            if (tab == 0 ? books : !books && intro == (tab == 1)) {
                return list;
            }
        }
        // Only pages the pager has already created can be found; a tab that is not attached fails
        // here.
        throw new AssertionError("tab " + tab + " not shown");
    }

    private static void tapNumber(LivroActivity activity, int tab, int position) {
        RecyclerView list = page(activity, tab);
        // The number's text view is clicked, not the row, and positions are zero-based, so
        // position 1 is chapter 2.
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.text).performClick();
        settle(activity);
    }

    private static View gridButton(LivroActivity activity) {
        // fabList sits two parents above the books list in the page layout.
        return ((View) page(activity, 0).getParent().getParent()).findViewById(R.id.fabList);
    }

    private static List<String> bookRows(LivroActivity activity) {
        List<String> rows = new ArrayList<>();
        // Reads BookListAdapter's items field directly, so this works only while the books tab is
        // in list mode.
        for (Object item : ((BookListAdapter) page(activity, 0).getAdapter()).items) {
            rows.add(((com.pelnevio.bibleoffline_pt_ra.android.resources.CardItem) item).title);
        }
        return rows;
    }

    @Test
    public void pickPsalmsTwoVerseThreeOpensTheMainScreenThere() {
        LivroActivity activity = open();
        RecyclerView books = page(activity, 0);
        // Scrolling to position 18 lays out the Psalms row, which is then found by its tag "19O".
        books.scrollToPosition(18);
        settle(activity);
        View psalms = null;
        for (int i = 0; i < books.getChildCount(); i++) {
            if ("19O".equals(books.getChildAt(i).getTag())) psalms = books.getChildAt(i);
        }
        assertEquals("Salmos", ((TextView) psalms.findViewById(R.id.txt_name)).getText().toString());
        psalms.performClick();
        settle(activity);
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.viewpager)).getCurrentItem());
        // Choosing a book moves to tab 1, listing its chapters, two for book 19O.
        assertEquals(2, page(activity, 1).getAdapter().getItemCount());

        // Position 1 is chapter 2, which moves to the verse tab with its three verses.
        tapNumber(activity, 1, 1);
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.viewpager)).getCurrentItem());
        assertEquals(3, page(activity, 2).getAdapter().getItemCount());

        // Position 2 is verse 3, and the choice is written to the preferences before the drawer
        // starts.
        tapNumber(activity, 2, 2);
        assertEquals("19O", prefs.getString("livro", ""));
        assertEquals(2, prefs.getInt("cap", 0));
        assertEquals(3, prefs.getInt("ver", 0));
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.pelnevio.bibleoffline_pt_ra.bibleoffline.homedrawer.YourAppMainActivityDrawer",
                main.getComponent().getClassName());

        // With escolheumenu at 2 a verse opens YourAppMainActivity instead of the drawer.
        prefs.edit().putInt("escolheumenu", 2).commit();
        tapNumber(activity, 2, 0);
        assertEquals("com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.YourAppMainActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theChapterButtonOpensTheChapterTabOnce() {
        // tabcapo 1 asks the picker to open on the chapter tab of the stored book.
        prefs.edit().putString("livro", "19O").putInt("cap", 2).putInt("tabcapo", 1).commit();
        LivroActivity activity = open();
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.viewpager)).getCurrentItem());
        // The picker resets tabcapo to 0 on use, so the next open, checked two lines below, starts
        // on the books tab.
        assertEquals(0, prefs.getInt("tabcapo", -1));
        assertEquals(2, page(activity, 1).getAdapter().getItemCount());
        assertEquals(0, ((ViewPager) open().findViewById(R.id.viewpager)).getCurrentItem());
    }

    @Test
    public void theGridButtonSwitchesBetweenListAndAbbreviations() {
        LivroActivity activity = open();
        gridButton(activity).performClick();
        settle(activity);
        // The grid mode is kept as gridon.
        assertTrue(prefs.getBoolean("gridon", false));
        RecyclerView grid = page(activity, 0);
        assertTrue(grid.getAdapter() instanceof TextListAdapter);
        // The grid holds all 66 books as abbreviations, the first being "Gn".
        assertEquals(66, grid.getAdapter().getItemCount());
        assertEquals("Gn", ((TextView) grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.text)).getText().toString());

        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.text).performClick();
        settle(activity);
        // Tapping an abbreviation chooses that book, 01O for "Gn", and moves to the chapters tab.
        assertEquals("01O", prefs.getString("livro", ""));
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.viewpager)).getCurrentItem());

        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(0);
        settle(activity);
        gridButton(activity).performClick();
        settle(activity);
        // A second press turns gridon off and brings the named list back.
        assertEquals(false, prefs.getBoolean("gridon", true));
        assertTrue(page(activity, 0).getAdapter() instanceof BookListAdapter);
    }

    @Test
    public void sortRestartsWithTheBooksInAlphabeticalOrder() {
        LivroActivity activity = open();
        shadowOf(activity).clickMenuItem(R.id.sort);
        // Sort stores 1 under "sort", finishes the picker and starts it again; the new instance is
        // built from that Intent.
        assertEquals(1, prefs.getInt("sort", 0));
        assertTrue(activity.isFinishing());
        Intent again = shadowOf(activity).getNextStartedActivity();
        assertEquals(LivroActivity.class.getName(), again.getComponent().getClassName());

        LivroActivity sorted = open(again);
        List<String> rows = bookRows(sorted);
        assertEquals("1 Coríntios", rows.get(0));
        // Accents are dropped for the order: Êxodo stands between Ester and Ezequiel.
        assertEquals(rows.indexOf("Ester") + 1, rows.indexOf("Êxodo"));
        assertEquals(rows.indexOf("Êxodo") + 1, rows.indexOf("Ezequiel"));
        RecyclerView books = page(sorted, 0);
        books.scrollToPosition(0);
        settle(sorted);
        // The first row of the sorted list, 1 Coríntios, is book 46N.
        books.findViewHolderForAdapterPosition(0).itemView.performClick();
        settle(sorted);
        assertEquals("46N", prefs.getString("livro", ""));
    }

    @Test
    public void searchFiltersTheBooksIgnoringAccents() {
        LivroActivity activity = open();
        // The SearchView is the action view of the options menu's search item.
        SearchView search = (SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.action_search).getActionView();
        // Filtering ignores accents, so "genesis" finds "Gênesis"; setQuery with submit false
        // filters without submitting.
        search.setQuery("genesis", false);
        assertEquals(1, bookRows(activity).size());
        assertEquals("Gênesis", bookRows(activity).get(0));
        search.setQuery("joão", false);
        // "joão" matches four books.
        assertEquals(4, bookRows(activity).size());
        shadowOf(activity).getOptionsMenu().findItem(R.id.action_search).expandActionView();
        // Collapsing the search item brings back all 66 books.
        shadowOf(activity).getOptionsMenu().findItem(R.id.action_search).collapseActionView();
        assertEquals(66, bookRows(activity).size());
    }

    @Test
    public void theIntroductionButtonOpensTheBookIntroduction() {
        prefs.edit().putString("livro", "19O").commit();
        // The tabcap extra opens on the chapter tab, whose introduction button is visible.
        LivroActivity activity = open(new Intent(context, LivroActivity.class).putExtra("tabcap", "tabcap"));
        Button intro = ((ViewGroup) page(activity, 1).getParent()).findViewById(R.id.btnintrolivro);
        intro.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.pelnevio.bibleoffline_pt_ra.bibleoffline.introducao.IntroducaoGeralActivity",
                next.getComponent().getClassName());
        assertEquals("19O", next.getStringExtra("livro"));
    }

    @Test
    public void theApostolicIntroductionIsSoldUntilBought() {
        // With versaob "apostolica" the introduction is offered for purchase until
        // compra_apostolica is true.
        prefs.edit().putString("versaob", "apostolica").putString("livro", "19O").commit();
        LivroActivity activity = open(new Intent(context, LivroActivity.class).putExtra("tabcap", "tabcap"));
        Button intro = ((ViewGroup) page(activity, 1).getParent()).findViewById(R.id.btnintrolivro);
        intro.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        // The positive button of the purchase dialog starts the subscription screen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica.subscribe.SubApostolicaActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Once the purchase flag is set the same button opens the chapter introduction for the
        // stored book.
        prefs.edit().putBoolean("compra_apostolica", true).commit();
        intro.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica.capitulo.IntroCapituloAPOActivity",
                next.getComponent().getClassName());
        assertEquals("19O", next.getStringExtra("livro"));
    }
}
