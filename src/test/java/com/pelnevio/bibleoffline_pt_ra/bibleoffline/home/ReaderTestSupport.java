package com.pelnevio.bibleoffline_pt_ra.bibleoffline.home;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.pelnevio.bibleoffline_pt_ra.android.resources.AudioPlaybackService;
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** What the reader tests share: the main looper, a 480x800 layout, a local audio server and the audio service. */
final class ReaderTestSupport {

    /** The audio server of the running test, which stopAudio stops. */
    private static HttpServer server;

    private ReaderTestSupport() {
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void layout(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
    }

    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        idle();
    }

    /** The service the reader binds to, handed over as the system would. */
    static ServiceController<AudioPlaybackService> bindAudioService() {
        ServiceController<AudioPlaybackService> service = Robolectric.buildService(AudioPlaybackService.class).create();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), AudioPlaybackService.class), service.get().onBind(null));
        return service;
    }

    /** The play Intent that the reader sends to the audio service. */
    static Intent awaitAudioService(Activity activity) {
        Intent[] started = new Intent[1];
        waitFor(() -> {
            Intent next = shadowOf(activity).getNextStartedService();
            if (next != null && "action_play".equals(next.getAction())) {
                started[0] = next;
            }
            return started[0] != null;
        });
        assertNotNull("the audio service was not started", started[0]);
        return started[0];
    }

    /** Serves a small mp3 for every chapter under /audio/ from this machine, and records the paths asked for. */
    static List<String> serveAudio() throws IOException {
        List<String> requests = new CopyOnWriteArrayList<>();
        byte[] mp3 = new byte[1254];
        for (int frame = 0; frame < 3; frame++) {
            // MPEG-1 layer III, 128 kbit/s, 44.1 kHz: 418-byte frames of silence.
            mp3[frame * 418] = (byte) 0xFF;
            mp3[frame * 418 + 1] = (byte) 0xFB;
            mp3[frame * 418 + 2] = (byte) 0x92;
            mp3[frame * 418 + 3] = (byte) 0x64;
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/audio/", exchange -> {
            requests.add(exchange.getRequestURI().getPath());
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, mp3.length);
            exchange.getResponseBody().write(mp3);
            exchange.close();
        });
        server.start();
        System.setProperty(ThemeHelper.BASE_URL_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
        return requests;
    }

    static void stopAudio() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        System.clearProperty(ThemeHelper.BASE_URL_PROPERTY);
    }
}
