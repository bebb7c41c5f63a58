package com.pelnevio.bibleoffline_pt_ra.bibleoffline.profetizando;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelnevio.bibleoffline_pt_kja.R;
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper;
import com.pelnevio.bibleoffline_pt_ra.android.youtube.FullscreenDemoActivity;
import com.squareup.picasso.Picasso;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/** A video list by `tipo`, read from the base address (a local server here), as the home screen's cards open it. */
@RunWith(RobolectricTestRunner.class)
public class ProfetizandoMainActivityTest {
    /**
     * Builds one playlist-item object. The id fills both the item id and the videoId, and the same
     * local thumbnail is reused for all five sizes.
     */
    private static String video(String id, String title) {
        String thumb = "{\"url\":\"http://127.0.0.1/" + id + ".jpg\",\"width\":640,\"height\":480}";
        return "{\"kind\":\"youtube#playlistItem\",\"etag\":\"e\",\"id\":\"" + id + "\",\"snippet\":{\"title\":\"" + title
                + "\",\"description\":\"Sobre " + title + "\",\"thumbnails\":{\"default\":" + thumb + ",\"medium\":" + thumb
                + ",\"high\":" + thumb + ",\"standard\":" + thumb + ",\"maxres\":" + thumb + "},\"position\":0,"
                + "\"resourceId\":{\"kind\":\"youtube#video\",\"videoId\":\"" + id + "\"}}}";
    }

    /**
     * Holds three items, one of them titled "Private video", which the screen leaves out. That
     * leaves two rows, and the third item lands at position 1.
     */
    private static final String MIAF = "{\"kind\":\"youtube#playlistItemListResponse\",\"items\":["
            + video("vid1", "Missões na Amazônia") + "," + video("vid2", "Private video") + "," + video("vid3", "Missões na África") + "]}";

    /**
     * The lumo document has a different shape: an "array" of objects with titulo, video and img
     * fields.
     */
    private static final String LUMO = "{\"array\":[{\"titulo\":\"O nascimento\",\"video\":\"lumo1\",\"img\":\"http://127.0.0.1/l1.jpg\"},"
            + "{\"titulo\":\"O batismo\",\"video\":\"lumo2\",\"img\":\"http://127.0.0.1/l2.jpg\"}]}";

    private HttpServer server;

    private void serve(String path, String body) {
        // Answers each request with status 200. The length is the UTF-8 byte count because
        // characters such as "õ" take two bytes.
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    private ProfetizandoMainActivity activity;

    /** Opens the list as the home screen's card does and waits for the download. */
    private RecyclerView open(String tipo) throws Exception {
        // The lumo context is registered under a pt path in setUp, and the English test registers
        // an en one, so the locale decides which document is fetched.
        Locale.setDefault(new Locale("pt", "BR"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfetizandoMainActivity.class).putExtra("tipo", tipo);
        activity = Robolectric.buildActivity(ProfetizandoMainActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // The download finishes off the main thread. Each pass sleeps 20 ms and idles the main
        // looper so the posted result can set the adapter, giving up after 500 passes, about 10
        // seconds.
        for (int i = 0; i < 500 && list.getAdapter() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        return list;
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from getAddress below. A
        // backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/res/xml/miaf.json", MIAF);
        serve("/res/xml/lumo/android/pt/lumo.json", LUMO);
        server.start();
        System.setProperty(ThemeHelper.BASE_URL_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("Options", Context.MODE_PRIVATE).edit().putBoolean("compra_noads", true).commit();
        try {
            // Picasso accepts a singleton only once per process, so the exception from a repeat
            // set in a later test is ignored.
            Picasso.setSingletonInstance(new Picasso.Builder(context).build());
        } catch (IllegalStateException alreadySet) {
        }
    }

    @After
    public void tearDown() {
        server.stop(0);
        System.clearProperty(ThemeHelper.BASE_URL_PROPERTY);
    }

    @Test
    public void listsTheTiposVideosWithoutPrivateOnesAndPlaysOne() throws Exception {
        RecyclerView list = open("miaf");
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        View second = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Missões na África", ((TextView) second.findViewById(R.id.tituloLabel)).getText().toString());
        assertEquals("Missões", ((TextView) second.findViewById(R.id.labelLista)).getText().toString());
        second.findViewById(R.id.cardProfetizando).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(FullscreenDemoActivity.class.getName(), play.getComponent().getClassName());
        // EXTRALINK carries the videoId of the clicked item, vid3, not its title.
        assertEquals("vid3", play.getStringExtra("EXTRALINK"));
    }

    @Test
    public void theLumoListHasItsOwnFormatAndOpensTheVideoOutside() throws Exception {
        RecyclerView list = open("lumo");
        assertEquals(2, list.getAdapter().getItemCount());
        View first = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("O nascimento", ((TextView) first.findViewById(R.id.tituloLabel)).getText().toString());
        assertEquals("Lumo", ((TextView) first.findViewById(R.id.labelLista)).getText().toString());
        first.findViewById(R.id.cardProfetizando).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Lumo rows are not played in-app. The click starts a chooser whose wrapped intent views
        // the short link built from the "video" field, lumo1.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent video = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://youtu.be/lumo1", video.getDataString());
    }

    @Test
    public void aLumoListThatCannotBeReadSaysSoAndStopsTheSpinner() throws Exception {
        // Registered after setUp has started the server, under the en path. It answers with HTML
        // so the JSON cannot be parsed.
        serve("/res/xml/lumo/android/en/lumo.json", "<html>Service unavailable</html>");
        Locale.setDefault(Locale.ENGLISH);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfetizandoMainActivity.class).putExtra("tipo", "lumo");
        activity = Robolectric.buildActivity(ProfetizandoMainActivity.class, intent).setup().get();
        // No adapter is ever set on this path, so the wait ends when the first toast appears
        // instead.
        for (int i = 0; i < 500 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(activity.getString(R.string.unknown_error), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
    }
}
