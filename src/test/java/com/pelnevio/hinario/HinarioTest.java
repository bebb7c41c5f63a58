/*
 * Covers the hymnal screens against the app's hymn data, with state passing between screens only
 * through the "Options" preferences and started Intents. The hymn screen reads the hymnal code
 * "hino" and the number "hinoid", shows the stanzas, and on next or previous rewrites hinoid and
 * starts itself again; it can also share the lyrics. On the tab screen, both the number grid and
 * the title list store the picked hymn. The search screen passes a word to a results screen whose
 * rows open a hymn by setting both preferences. Each test first sets the no-ads flag.
 */
package com.pelnevio.hinario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnevio.bibleoffline_pt_kja.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HinarioTest {

    /**
     * This preferences object is used both to preset the hymnal and hymn and to observe what the
     * screens store.
     */
    private SharedPreferences prefs;

    @Before
    public void noAds() {
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("Options", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("compra_noads", true).commit();
    }

    private static void layout(View v) {
        // EXACTLY specs of 480x1600 give each list a definite size, so it binds rows that
        // getChildAt can return.
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 480, 1600);
    }

    @Test
    public void hymnTwoShowsItsStanzasInOrderAndNextOpensHymnThree() {
        prefs.edit().putString("hino", "nc").putInt("hinoid", 2).commit();
        HinarioMainActivity screen = Robolectric.buildActivity(HinarioMainActivity.class).setup().get();

        LinearLayout lyrics = screen.findViewById(R.id.lyricsContainer);
        // This hymn's only stanza is one TextView, with its lines joined by a newline.
        assertEquals(1, lyrics.getChildCount());
        assertEquals("Sobre a rocha firme eu estou, nada me abalará.\nVento e chuva podem vir, a casa ficará.",
                ((TextView) lyrics.getChildAt(0)).getText().toString());

        // Next stores 3 and starts a new HinarioMainActivity instead of redrawing in place.
        screen.findViewById(R.id.nextButton).performClick();
        assertEquals(3, prefs.getInt("hinoid", 0));
        assertEquals(HinarioMainActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void previousFromTheFirstHymnWrapsToTheHymnalsLast() {
        prefs.edit().putString("hino", "cc").putInt("hinoid", 1).commit();
        HinarioMainActivity screen = Robolectric.buildActivity(HinarioMainActivity.class).setup().get();
        screen.findViewById(R.id.previousButton).performClick();
        // Going back from hymn 1 of "cc" wraps to 581.
        assertEquals(581, prefs.getInt("hinoid", 0));
    }

    @Test
    public void sharedLyricsKeepTheStanzaOrder() {
        prefs.edit().putString("hino", "nc").putInt("hinoid", 2).commit();
        // Registers one activity that handles a text/plain ACTION_SEND, so the share dialog has a
        // target at position 0.
        ResolveInfo target = new ResolveInfo();
        target.activityInfo = new ActivityInfo();
        target.activityInfo.packageName = "org.example.messenger";
        target.activityInfo.name = "org.example.messenger.Send";
        target.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        target.activityInfo.applicationInfo.packageName = "org.example.messenger";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), target);
        HinarioMainActivity screen = Robolectric.buildActivity(HinarioMainActivity.class).setup().get();

        // Calls the menu handler directly with a fake item instead of opening the options menu.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.hinario_share));
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = chooser.getListView();
        // performItemClick needs the row view, position and id; row 0 is the registered target.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

        Intent sent = shadowOf(screen).getNextStartedActivity();
        String text = sent.getStringExtra(Intent.EXTRA_TEXT);
        // The shared text starts with the stanza followed by a newline and ends with "<hymnal
        // name> - <app name>", where the hymnal name comes from nc_menu.
        assertTrue(text, text.startsWith("Sobre a rocha firme eu estou, nada me abalará.\nVento e chuva podem vir, a casa ficará.\n"));
        assertTrue(text, text.endsWith(screen.getString(R.string.nc_menu) + " - " + screen.getString(R.string.app_name)));
    }

    @Test
    public void titleListAndNumberGridOpenTheSameHymnAsItsScreenShows() {
        prefs.edit().putString("hino", "cc").commit();
        HinarioTabMainActivity tabs = Robolectric.buildActivity(HinarioTabMainActivity.class).setup().get();
        androidx.viewpager.widget.ViewPager pager = tabs.findViewById(R.id.view_pager);
        // Page 1 is the title list and page 0 is the number grid, as read below.
        pager.setCurrentItem(1);
        // Idling lets the pager create its fragment views.
        shadowOf(Looper.getMainLooper()).idle();
        // Laying out the whole window first gives the pager's pages their sizes.
        layout(tabs.getWindow().getDecorView());
        RecyclerView titles = (RecyclerView) pager.getChildAt(1).findViewById(R.id.myList);
        layout(titles);
        assertEquals(3, titles.getAdapter().getItemCount());
        View paz = titles.getChildAt(2);
        assertEquals("Paz no vale", ((TextView) paz.findViewById(R.id.txt_name)).getText().toString());
        paz.performClick();
        // Clicking the title "Paz no vale" stores its number, 3, in hinoid.
        assertEquals(3, prefs.getInt("hinoid", 0));
        // Building the screen from the started Intent confirms that it shows the same hymn that
        // was clicked.
        HinarioMainActivity hymn = Robolectric.buildActivity(HinarioMainActivity.class,
                shadowOf(tabs).getNextStartedActivity()).setup().get();
        LinearLayout lyrics = hymn.findViewById(R.id.lyricsContainer);
        assertEquals("Há paz no vale e no monte, há paz em meu coração.", ((TextView) lyrics.getChildAt(0)).getText().toString());

        // hinoid is reset to 0 so that the grid click's write can be seen.
        prefs.edit().putInt("hinoid", 0).commit();
        RecyclerView grid = (RecyclerView) pager.getChildAt(0).findViewById(R.id.myList);
        layout(grid);
        // The third grid cell shows "3", so the numbers start at 1.
        TextView three = grid.getChildAt(2).findViewById(R.id.text);
        assertEquals("3", three.getText().toString());
        three.performClick();
        assertEquals(3, prefs.getInt("hinoid", 0));
    }

    @Test
    public void theThirdHymnalOfTheDrawerListsItsHymns() {
        // As the drawer's hymnal dialog stores its third choice.
        prefs.edit().putString("hino", "hcc").commit();
        HinarioTabMainActivity tabs = Robolectric.buildActivity(HinarioTabMainActivity.class).setup().get();
        androidx.viewpager.widget.ViewPager pager = tabs.findViewById(R.id.view_pager);
        pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView titles = (RecyclerView) pager.getChildAt(1).findViewById(R.id.myList);
        layout(titles);
        // Per these assertions, the "hcc" hymnal has two hymns, starting with "Louvor da manhã".
        assertEquals(2, titles.getAdapter().getItemCount());
        assertEquals("Louvor da manhã", ((TextView) titles.getChildAt(0).findViewById(R.id.txt_name)).getText().toString());
    }

    /** Types the word in the search screen's field and submits it; returns the results screen. */
    private HinarioBuscaResultActivity search(String word) {
        HinarioBuscaActivity busca = Robolectric.buildActivity(HinarioBuscaActivity.class).setup().get();
        busca.findViewById(R.id.option1).performClick();
        MenuBuilder menu = new MenuBuilder(busca);
        // onCreateOptionsMenu fills a fresh MenuBuilder, which gives the test the SearchView
        // together with the listener the activity attaches.
        busca.onCreateOptionsMenu(menu);
        ((SearchView) menu.findItem(R.id.action_search).getActionView()).setQuery(word, true);
        Intent next = shadowOf(busca).getNextStartedActivity();
        assertEquals(HinarioBuscaResultActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(HinarioBuscaResultActivity.class, next).setup().get();
    }

    @Test
    public void searchingAWordListsTheHymnAndOpensIt() {
        HinarioBuscaResultActivity results = search("seguro");
        RecyclerView list = results.findViewById(R.id.recyclerView);
        layout(list);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Caminho seguro", ((TextView) list.getChildAt(0).findViewById(R.id.resultText)).getText().toString());

        // Opening a result stores both the hymnal "cc" and the hymn number 2 in the preferences.
        list.getChildAt(0).findViewById(R.id.cardView).performClick();
        assertEquals("cc", prefs.getString("hino", ""));
        assertEquals(2, prefs.getInt("hinoid", 0));
    }

    @Test
    public void searchFindsAWordAtTheStartOfTheTextAndSaysWhenNothingMatches() {
        RecyclerView list = search("pelo").findViewById(R.id.recyclerView);
        layout(list);
        assertEquals("Caminho seguro", ((TextView) list.getChildAt(0).findViewById(R.id.resultText)).getText().toString());

        RecyclerView none = search("inexistente").findViewById(R.id.recyclerView);
        layout(none);
        // With no match, the list shows a single row holding the resultado_hino string instead of
        // staying empty.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.resultado_hino),
                ((TextView) none.getChildAt(0).findViewById(R.id.resultText)).getText().toString());
    }
}
