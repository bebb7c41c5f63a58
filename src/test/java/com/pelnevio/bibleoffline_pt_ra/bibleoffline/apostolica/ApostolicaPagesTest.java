package com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelnevio.bibleoffline_pt_kja.R;
import com.pelnevio.bibleoffline_pt_ra.android.resources.ZipExtractor;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica.capitulo.IntroCapituloAPOActivity;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica.ofertas.OfertasInsideActivity;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica.ofertas.OfertasMainActivity;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica.personagens.PersonagensInsideActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;

/** The HTML pages of the Apostolic content package, unzipped as the app unzips it into files/unzipFolder. */
@RunWith(RobolectricTestRunner.class)
public class ApostolicaPagesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void installSamplePackage() throws Exception {
        File zip = new File(context.getCacheDir(), "apostolica_files.zip");
        try (InputStream in = context.getAssets().open("apostolica_files.zip"); FileOutputStream out = new FileOutputStream(zip)) {
            in.transferTo(out);
        }
        String root = new File(context.getFilesDir(), "unzipFolder").getCanonicalPath() + "/";
        new ZipExtractor(zip.getPath(), root, root).unzip();
    }

    private static String page(Activity activity) {
        WebView webView = activity.findViewById(R.id.webView);
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    private static <T extends Activity> T open(Class<T> screen, String key, String value) {
        return Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen).putExtra(key, value)).setup().get();
    }

    @Test
    public void aCharacterOpensItsPage() {
        // StudiesAdapter2 opens a character by its 1-based number.
        PersonagensInsideActivity activity = open(PersonagensInsideActivity.class, "item", "2");
        assertTrue(page(activity).contains("Moisés"));
        assertEquals(activity.getString(R.string.apo_personagens_menu), activity.getTitle().toString());
    }

    @Test
    public void searchingOfferingsAndOpeningOne() {
        OfertasMainActivity activity = Robolectric.buildActivity(OfertasMainActivity.class).setup().visible().get();
        RecyclerView list = activity.findViewById(R.id.temasList);
        assertEquals(3, list.getAdapter().getItemCount());

        // The search box filters on the note ("Ml 3.10") or the title.
        activity.onQueryTextChange("ml 3");
        assertEquals(1, list.getAdapter().getItemCount());
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        View row = list.getChildAt(0);
        assertEquals("Dízimo", ((TextView) row.findViewById(R.id.title)).getText().toString());
        row.performClick();

        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(OfertasInsideActivity.class.getName(), next.getComponent().getClassName());
        OfertasInsideActivity inside = Robolectric.buildActivity(OfertasInsideActivity.class, next).setup().get();
        assertTrue(page(inside).contains("Ml 3.10"));
    }

    @Test
    public void bookIntroductionIsTitledWithTheBookAndDarkThemesTurnTheTextWhite() {
        IntroCapituloAPOActivity light = open(IntroCapituloAPOActivity.class, "livro", "43N");
        assertTrue(light.getTitle().toString().endsWith("- João"));
        assertFalse(page(light).contains("color: #ffffff"));

        context.getSharedPreferences("Options", 0).edit().putInt("modo", 1).commit();
        IntroCapituloAPOActivity dark = open(IntroCapituloAPOActivity.class, "livro", "43N");
        assertTrue(page(dark).contains("<style>body,h1{color: #ffffff;"));
    }

    @Test
    public void aBookWithoutAPageLeavesTheScreenEmpty() {
        IntroCapituloAPOActivity activity = open(IntroCapituloAPOActivity.class, "livro", "02O");
        assertNull(shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadDataWithBaseURL());
    }
}
