/*
 * Runs the nearby-places task against a local HTTP server that returns fixed JSON, then checks
 * what the task put into the given RecyclerView. Each test gets its own server on a free port. run
 * builds the URL, waits for the task and drains the main looper before returning the list. Places
 * become cards showing name and address. A result without coordinates leaves the list with no
 * adapter.
 */
package app.nearby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.pelnevio.bibleoffline_pt_kja.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class NearbyPlacesTaskTest {
    private static final String PLACES = "{\"results\":["
            + "{\"name\":\"Igreja Central\",\"vicinity\":\"Rua A, 10\",\"geometry\":{\"location\":{\"lat\":-23.55,\"lng\":-46.63}}},"
            + "{\"name\":\"Igreja do Bairro\",\"vicinity\":\"Rua B, 20\",\"geometry\":{\"location\":{\"lat\":-23.56,\"lng\":-46.64}}}]}";

    private HttpServer server;
    /**
     * Sent as the response body. A test may replace it before calling run to serve other JSON.
     */
    private String body = PLACES;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, which run reads back through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/places", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The content length is the UTF-8 byte count rather than the string length, since
            // names may contain accented letters.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private RecyclerView run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        RecyclerView recycler = new RecyclerView(context);
        recycler.setLayoutManager(new LinearLayoutManager(context));
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/places";
        // get blocks until the background work ends, and the idle that follows runs whatever the
        // task posted to the main thread.
        new NearbyPlacesTask().execute(new GoogleMap(), url, recycler, context).get();
        shadowOf(Looper.getMainLooper()).idle();
        return recycler;
    }

    @Test
    public void fetchedPlacesBecomeCards() throws Exception {
        RecyclerView recycler = run();
        assertEquals(2, recycler.getAdapter().getItemCount());
        // The child views exist only after measure and layout, so these calls must come before the
        // card at position 1 can be found.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        View second = recycler.getLayoutManager().findViewByPosition(1);
        assertEquals("Igreja do Bairro", ((TextView) second.findViewById(R.id.person_name)).getText().toString());
        assertEquals("Rua B, 20", ((TextView) second.findViewById(R.id.person_age)).getText().toString());
    }

    @Test
    public void placeWithoutCoordinatesLeavesNoList() throws Exception {
        body = "{\"results\":[{\"name\":\"Sem local\",\"vicinity\":\"?\",\"geometry\":{\"location\":{}}}]}";
        // With an empty location object, the task leaves the recycler without an adapter, so
        // getAdapter returns null.
        assertNull(run().getAdapter());
    }
}
