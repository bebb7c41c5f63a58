/*
 * Covers the hub screens, the drawer activity and the bottom-navigation YourAppMainActivity, both
 * hosting a NavHostFragment under nav_host_fragment. Each test builds a fresh screen through
 * start(), which idles the main looper so navigation and any launch driven by the Intent happen
 * before the checks. Results are read from the destination the nav host shows, from the activities
 * drained by started(), and from the livro, cap and ver preferences that app links and push extras
 * write. setUp sets compra_noads, signs out of Firebase and registers Picasso's provider before
 * any screen starts.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.homedrawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.auth.AuthStandInActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.squareup.picasso.PicassoProvider;
import com.pelnevio.bibleoffline_pt_kja.R;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.auth.PerfilFragment;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.bookmark.CardBookmark;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.busca.NewBuscaActivity;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.contact.WebViewHelperActivity;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.devocional.VerseDayActivity;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.MainNewFragment;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.YourAppMainActivity;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.igrejas.ShowEventActivity;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.lang.LangNewActivity;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.moremenu.MoreMenuFragment;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.news.NewsActivity;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.InfoPlanoActivity;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.ReflexaoTextoActivityAnimation;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.SearchPlanoActivity;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.boasvindas.BoasVindasAnimation;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.temas.TemasMainFragment;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.ui.plano.PlanoMenuFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The hub's navigation: drawer items, bottom tabs, app links and push extras reach their screens. */
@RunWith(RobolectricTestRunner.class)
public class HubNavigationTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences("Options", Context.MODE_PRIVATE);

    @Before
    public void setUp() {
        // compra_noads: no interstitial stands between a drawer item and its screen.
        prefs.edit().putBoolean("compra_noads", true).commit();
        // With no user signed in, the backup item opens the sign-in screen.
        FirebaseAuth.getInstance().signOut();
        // Picasso takes its application context from this provider, so screens that load images
        // can use it.
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    private <T extends AppCompatActivity> T start(Class<T> screen, Intent intent) {
        // setClass changes the given Intent and returns it, making the caller's Intent explicit
        // for this screen.
        T activity = Robolectric.buildActivity(screen, intent.setClass(context, screen)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Class names of the screens the activity started since the last call, oldest first. */
    private static List<String> started(Activity activity) {
        List<String> names = new ArrayList<>();
        // getNextStartedActivity hands back the newest Intent first, so each name is put at the
        // front to end oldest first; draining also empties the queue, so a call discards earlier
        // launches.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            // An Intent with no component is named by its action.
            names.add(0, next.getComponent() == null ? next.getAction() : next.getComponent().getClassName());
        }
        return names;
    }

    private static Fragment shown(AppCompatActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        NavHostFragment host = (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        // The primary navigation fragment of the host's child manager is the destination currently
        // shown.
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    private static void pick(YourAppMainActivityDrawer drawer, int item) {
        Menu menu = ((NavigationView) drawer.findViewById(R.id.nav_view)).getMenu();
        // performIdentifierAction returns false when no item handles the id, so the assertion
        // catches a wrong id.
        assertTrue(menu.performIdentifierAction(item, 0));
    }

    @Test
    public void drawerItemsOpenTheirScreens() {
        YourAppMainActivityDrawer drawer = start(YourAppMainActivityDrawer.class, new Intent());
        assertTrue(shown(drawer) instanceof MainNewFragment);
        // Drains launches made during start-up so only the picks below are counted.
        started(drawer);

        pick(drawer, R.id.search_menu);
        pick(drawer, R.id.versoes_menu);
        // Backup needs a user: without one the sign-in screen opens.
        pick(drawer, R.id.ic_menu_cloud_up_menu);
        List<String> screens = started(drawer);
        assertEquals(NewBuscaActivity.class.getName(), screens.get(0));
        assertEquals(LangNewActivity.class.getName(), screens.get(1));
        assertEquals(AuthStandInActivity.class.getName(), screens.get(2));

        pick(drawer, R.id.plano_menu);
        assertTrue(shown(drawer) instanceof PlanoMenuFragment);
        // The plan tab's search action opens the online plans; an online plan opens its welcome screen.
        assertTrue(((Toolbar) drawer.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_search, 0));
        Intent search = shadowOf(drawer).getNextStartedActivity();
        assertEquals(SearchPlanoActivity.class.getName(), search.getComponent().getClassName());
        // Remote config defaults supply one featured plan code with its title and description,
        // which the search screen reads.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(Map.of(
                "planos_online_destaque", "{\"string_cod\":[\"internet_teste\"],\"date_cod\":[2]}",
                "planos_online_texto", "{\"string_titulo\":[\"Teste\"],\"string_descricao\":[\"Dois dias\"]}"));
        SearchPlanoActivity plans = Robolectric.buildActivity(SearchPlanoActivity.class, search).setup().get();
        RecyclerView list = plans.findViewById(R.id.searchPlanos);
        // measure(0, 0) passes unspecified sizes, and the layout then gives the list room to
        // create its first row.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(BoasVindasAnimation.class.getName(), shadowOf(plans).getNextStartedActivity().getComponent().getClassName());
        // The women's themes item: TemasMainFragmentTest.
    }

    @Test
    public void theHymnalItemOpensTheModulesScreen() {
        YourAppMainActivityDrawer drawer = start(YourAppMainActivityDrawer.class, new Intent());
        started(drawer);
        pick(drawer, R.id.hinarios_menu);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        AlertDialog hymnals = (AlertDialog) dialog;
        // Row 1 of the hymnal list stores "nc" under hino and starts the hymnal module, named by
        // class name.
        hymnals.getListView().performItemClick(null, 1, 1);
        assertEquals("nc", prefs.getString("hino", ""));
        assertEquals(List.of("com.pelnevio.hinario.HinarioTabMainActivity"), started(drawer));
    }

    @Test
    public void bottomTabsShowTheirFragments() {
        // escolheumenu 2 selects the bottom-navigation main screen, as LivroActivityTest also
        // shows.
        prefs.edit().putInt("escolheumenu", 2).commit();
        YourAppMainActivity main = start(YourAppMainActivity.class, new Intent());
        BottomNavigationView tabs = main.findViewById(R.id.nav_view);
        assertTrue(shown(main) instanceof MainNewFragment);

        tabs.setSelectedItemId(R.id.plano_menu);
        assertTrue(shown(main) instanceof PlanoMenuFragment);
        tabs.setSelectedItemId(R.id.temas_menu);
        assertTrue(shown(main) instanceof TemasMainFragment);
        tabs.setSelectedItemId(R.id.perfil_menu);
        assertTrue(shown(main) instanceof PerfilFragment);
        // With no user signed in, the profile tab leaves progressBar6 gone.
        assertEquals(android.view.View.GONE, main.findViewById(R.id.progressBar6).getVisibility());
        tabs.setSelectedItemId(R.id.more_menu);
        Fragment more = shown(main);
        assertTrue(more instanceof MoreMenuFragment);
        RecyclerView rows = more.getView().findViewById(R.id.recyclerView);
        // The more tab lists 18 rows.
        assertEquals(18, rows.getAdapter().getItemCount());
        tabs.setSelectedItemId(R.id.biblia_menu);
        assertTrue(shown(main) instanceof MainNewFragment);
    }

    /** Taps the more tab's row that bears the title, as the list binds it. */
    @SuppressWarnings("unchecked")
    private static void tapRow(RecyclerView rows, String title) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) rows.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Every position is bound into a fresh holder rather than taken from laid-out
            // children, so rows outside the screen are found too.
            RecyclerView.ViewHolder row = adapter.createViewHolder(rows, adapter.getItemViewType(i));
            adapter.bindViewHolder(row, i);
            if (title.equals(((TextView) row.itemView.findViewById(R.id.tituloLabel)).getText().toString())) {
                // The click goes to the row's itemLayout, not to the holder's itemView.
                row.itemView.findViewById(R.id.itemLayout).performClick();
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    @Test
    public void moreTabRowsOpenTheVerseOfTheDayTheNewsAndTheChurchesModule() {
        prefs.edit().putInt("escolheumenu", 2).commit();
        YourAppMainActivity main = start(YourAppMainActivity.class, new Intent());
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.more_menu);
        RecyclerView rows = shown(main).getView().findViewById(R.id.recyclerView);
        started(main);

        tapRow(rows, context.getString(R.string.rpush));
        tapRow(rows, context.getString(R.string.pref_pushnews));
        tapRow(rows, context.getString(R.string.hub_hinarios));
        tapRow(rows, context.getString(R.string.hub_church));
        // The four taps start their screens in the same order, two of them being modules named by
        // class name.
        assertEquals(List.of(VerseDayActivity.class.getName(), NewsActivity.class.getName(),
                "com.pelnevio.hinario.HinarioTabMainActivity", "com.pelnevio.igrejas.IgrejasMainActivity"), started(main));
    }

    @Test
    public void appLinksStoreTheChapterToRead() {
        // In an https link the last three path segments give book, chapter and verse.
        start(YourAppMainActivityDrawer.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/app/acf/40N/5/3")));
        assertEquals("40N", prefs.getString("livro", ""));
        assertEquals(5, prefs.getInt("cap", 0));
        assertEquals(3, prefs.getInt("ver", 0));

        // A custom-scheme link with book and chapter only leaves the verse at 1 and sets
        // deep_link.
        start(YourAppMainActivityDrawer.class, new Intent(Intent.ACTION_VIEW, Uri.parse("bibliajfa://app/43N/3")));
        assertEquals("43N", prefs.getString("livro", ""));
        assertEquals(3, prefs.getInt("cap", 0));
        assertEquals(1, prefs.getInt("ver", 0));
        assertTrue(prefs.getBoolean("deep_link", false));

        // The bottom-navigation screen reads the same links with its own parser.
        start(YourAppMainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/app/acf/19O/23/2")));
        assertEquals("19O", prefs.getString("livro", ""));
        assertEquals(23, prefs.getInt("cap", 0));
        assertEquals(2, prefs.getInt("ver", 0));

        // The manifest's /appkja/ links open their chapter too, not a web page.
        YourAppMainActivityDrawer drawer = start(YourAppMainActivityDrawer.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/appkja/acf/43N/3/16")));
        assertEquals("43N", prefs.getString("livro", ""));
        assertEquals(16, prefs.getInt("ver", 0));
        // The link opens its chapter without starting any other screen.
        assertEquals(List.of(), started(drawer));
        start(YourAppMainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/appkja/acf/40N/5/3")));
        assertEquals("40N", prefs.getString("livro", ""));
        assertEquals(5, prefs.getInt("cap", 0));
    }

    @Test
    public void aVerseLinkWithAQueryStringOpensItsVerse() {
        // A query string after the verse does not change the chapter and verse read from the path.
        start(YourAppMainActivityDrawer.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/app/acf/40N/5/3?utm_source=share")));
        assertEquals(5, prefs.getInt("cap", 0));
        assertEquals(3, prefs.getInt("ver", 0));

        start(YourAppMainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/app/acf/19O/23/2?utm_source=share")));
        assertEquals(23, prefs.getInt("cap", 0));
        assertEquals(2, prefs.getInt("ver", 0));
    }

    @Test
    public void eventAndPlanLinksOpenTheirScreens() {
        YourAppMainActivityDrawer drawer = start(YourAppMainActivityDrawer.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/eventos.php?a=1&id=42&url=")));
        // An eventos.php link starts the event screen with its id parameter as a string.
        Intent event = shadowOf(drawer).getNextStartedActivity();
        assertEquals(ShowEventActivity.class.getName(), event.getComponent().getClassName());
        assertEquals("42", event.getStringExtra("id"));

        drawer = start(YourAppMainActivityDrawer.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/plano/?codplano=ano1")));
        // A plan link switches to the plan tab and opens the plan's information screen with its
        // codplano value.
        assertTrue(shown(drawer) instanceof PlanoMenuFragment);
        Intent info = shadowOf(drawer).getNextStartedActivity();
        assertEquals(InfoPlanoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals("ano1", info.getStringExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO));
    }

    @Test
    public void otherWebLinksOpenInTheAppAndAnEventLinkWithoutIdOpensNothing() {
        YourAppMainActivityDrawer drawer = start(YourAppMainActivityDrawer.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://site.example/artigo")));
        // A link on another host opens in the in-app web view with the full URL, and nothing else
        // is started.
        Intent web = shadowOf(drawer).getNextStartedActivity();
        assertEquals(WebViewHelperActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://site.example/artigo", web.getStringExtra("url"));
        assertEquals(List.of(), started(drawer));

        drawer = start(YourAppMainActivityDrawer.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/eventos.php?a=1&id=&url=")));
        // An event link with an empty id starts nothing.
        assertEquals(List.of(), started(drawer));
    }

    @Test
    public void pushExtrasOpenTheirScreenOrChapter() {
        YourAppMainActivityDrawer drawer = start(YourAppMainActivityDrawer.class, new Intent().putExtra("classw", "bookmark"));
        // classw "bookmark" opens the bookmark screen, and the next check shows the extra is then
        // removed from the screen's Intent.
        assertEquals(List.of(CardBookmark.class.getName()), started(drawer));
        assertEquals(null, drawer.getIntent().getStringExtra("classw"));

        // Push extras give book, chapter and verse as strings, which are stored as a string and
        // two ints.
        start(YourAppMainActivityDrawer.class, new Intent().putExtra("livrow", "19O").putExtra("capw", "23").putExtra("verw", "4"));
        assertEquals("19O", prefs.getString("livro", ""));
        assertEquals(23, prefs.getInt("cap", 0));
        assertEquals(4, prefs.getInt("ver", 0));
    }

    @Test
    public void inSplitViewAWidgetsVerseOpensOneReaderSoBackLeavesTheApp() {
        // In split view a verse from these extras opens one reader, so Back finishes the hub.
        prefs.edit().putBoolean("split", true).commit();
        YourAppMainActivityDrawer drawer = start(YourAppMainActivityDrawer.class,
                new Intent().putExtra("livrow", "43N").putExtra("capw", "3").putExtra("verw", "16"));
        assertEquals(3, prefs.getInt("cap", 0));
        drawer.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(drawer.isFinishing());
    }

    @Test
    public void onlinePlansWhoseTextsAreMissingStillOpenTheSearch() {
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(Map.of(
                "planos_online_destaque", "{\"string_cod\":[\"internet_teste\"],\"date_cod\":[2]}"));
        SearchPlanoActivity plans = start(SearchPlanoActivity.class, new Intent());
        // With the featured code present but its texts absent, the search screen still opens, with
        // no rows.
        assertEquals(0, ((RecyclerView) plans.findViewById(R.id.searchPlanos)).getAdapter().getItemCount());
    }
}
