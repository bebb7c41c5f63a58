/*
 * Checks two screens of the campaigns area with Robolectric: the menu of three cards and the
 * screen each card opens, and the daily-image share, which fetches an image over HTTP from a local
 * server and offers it through the app's FileProvider in a chooser. The share test points
 * ThemeHelper's base-URL property at that server and undoes it in finally, with
 * FileProviderRoots.forget called both before and after.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.meusplanos;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelnevio.bibleoffline_pt_kja.R;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.FileProviderRoots;
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper;
import com.sun.net.httpserver.HttpServer;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class MeusPlanosActivityTest {

    @Test
    public void theCampaignCardsOpenTheirScreens() {
        Robolectric.setupContentProvider(PicassoProvider.class);
        MeusPlanosActivity activity = Robolectric.buildActivity(MeusPlanosActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.my_recycler_view);
        // measure(0, 0) passes an UNSPECIFIED spec, letting the list size itself before the 480 by
        // 2000 layout binds all three rows.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        assertEquals(3, list.getAdapter().getItemCount());
        String[] expected = {"Conhecer", "Compartilhar", "Memorizar"};
        Class<?>[] targets = {MeusPlanosNewsActivity.class, CompartilharMainActivity.class, MemorizarMainActivity.class};
        for (int i = 0; i < 3; i++) {
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
            assertEquals(expected[i], ((TextView) row.itemView.findViewById(R.id.caption)).getText().toString());
            // The click target is the card view inside the row; getNextStartedActivity pops each
            // intent, so each pass sees only its own card's start.
            row.itemView.findViewById(R.id.card_view).performClick();
            assertEquals(targets[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void sharingTheDaysImageOffersItThroughTheFileProvider() throws Exception {
        Robolectric.setupContentProvider(PicassoProvider.class);
        FileProviderRoots.forget();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4 by 4 PNG is enough for any day's image; it is encoded once and the same bytes are
        // served on every request.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Any day's image: the screen asks for today's.
        server.createContext("/res/drawable/share/pt/", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            // The body is written to the fixed length sent above, then close ends the exchange.
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        System.setProperty(ThemeHelper.BASE_URL_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            CompartilharMainActivity activity = Robolectric.buildActivity(CompartilharMainActivity.class).setup().get();
            activity.findViewById(R.id.fab).performClick();
            Intent chooser = null;
            // Picasso hands its results over in batches, after a delay on the screen's clock.
            for (int i = 0; i < 500 && chooser == null; i++) {
                // Up to 500 rounds of 50 ms of looper time plus a 20 ms real sleep, about ten
                // seconds of wall time, stopping at the first started activity.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                chooser = shadowOf(activity).getNextStartedActivity();
                Thread.sleep(20);
            }
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            // The chooser wraps the actual send intent in EXTRA_INTENT, and that intent carries
            // the image's content URI in EXTRA_STREAM.
            Uri image = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
            // The expected URI names the provider's external_cache root and the file toshare.png.
            assertEquals("content://com.pelnevio.bibleoffline_pt_kja.provider/external_cache/toshare.png", image.toString());
        } finally {
            FileProviderRoots.forget();
            server.stop(0);
            System.clearProperty(ThemeHelper.BASE_URL_PROPERTY);
        }
    }
}
