/*
 * Plays chapter audio in the default reader against faked downloads and media. It covers the path
 * from the audio menu to playback, verse following, speed, chapter change and the paid-version
 * gate. Each playback test registers fake audio responses and gives ShadowMediaPlayer a 3-second
 * clip with album-tag verse end times for the chapter file. It then starts the drawer screen with
 * the playback service already bound. The reader sends its play intent, the test waits for it and
 * hands it to onStartCommand itself, and looper time is then advanced to move the player clock.
 * tearDown stops the audio after every test.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.ReaderTestSupport.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnevio.bibleoffline_pt_kja.R;
import com.pelnevio.bibleoffline_pt_ra.android.resources.AudioPlaybackService;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.homedrawer.YourAppMainActivityDrawer;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.nivlivebuy.NivLiveBuyActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Chapter audio in the default reader (MainNewFragment, split view off), from the menu item imageaudio. */
@RunWith(RobolectricTestRunner.class)
public class DefaultReaderAudioTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Options holds the chapter, version, book and speed that these tests seed and read back.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("Options", Context.MODE_PRIVATE);
    /**
     * Set by startDrawer, and used to deliver the captured play intent to the service by hand.
     */
    private ServiceController<AudioPlaybackService> service;

    @After
    public void tearDown() {
        stopAudio();
    }

    @Test
    public void audioMenuDownloadsAndPlaysTheChapterFollowsItsVersesAndGoesOnToTheNext() throws Exception {
        List<String> requests = serveAudio();
        for (String chapter : new String[]{"1", "2"}) {
            // Both chapters get a 3000 ms clip, so chapter 1 ends three seconds into playback and
            // chapter 2 can play when the reader moves on.
            ShadowMediaPlayer.addMediaInfo(source(chapter), new ShadowMediaPlayer.MediaInfo(3_000, 0));
        }
        // The album tag holds where each verse ends: verse 1 at 0.8 s, verse 2 at 2.4 s, verse 3 at 3 s.
        ShadowMediaMetadataRetriever.addMetadata(source("1"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "0.8,2.4,3.0");
        YourAppMainActivityDrawer activity = startDrawer();
        assertTrue(currentReader(activity) instanceof MainNewFragment);

        shadowOf(activity).clickMenuItem(R.id.imageaudio);
        Intent play = awaitAudioService(activity);
        // Two requests for chapter 1 are expected before playing, and the downloaded file must
        // then sit under the package's acf/mp3 folder, the same path source() hands to the media
        // shadows.
        assertEquals(List.of("/audio/acf/16/01O_1.mp3", "/audio/acf/16/01O_1.mp3"), requests);
        assertEquals(1254, new File(app.getExternalFilesDir(null), app.getPackageName() + "/acf/mp3/01O_1.mp3").length());
        // The captured intent is delivered to the service directly, since Robolectric records
        // started services without running them.
        service.get().onStartCommand(play, 0, 1);
        idle();
        assertTrue(service.get().isPlaying());

        // At 1 s the player shows and the second verse is the one read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.playeraudio).getVisibility());
        assertTrue(((TextView) activity.findViewById(R.id.tituloAudio)).getText().toString().startsWith("Gênesis 1 - "));
        assertEquals(List.of(Color.TRANSPARENT, Color.LTGRAY, Color.TRANSPARENT), rowBackgrounds(activity));
        // At 1 s the clip is past 0.8 and before 2.4, so the second of the three verse rows is
        // grey. After 1.5 s more, at 2.5 s, it is past 2.4 and the third row is grey.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(List.of(Color.TRANSPARENT, Color.TRANSPARENT, Color.LTGRAY), rowBackgrounds(activity));

        TextView speed = activity.findViewById(R.id.speedButton);
        assertEquals("1.00x", speed.getText().toString());
        // One tap moves the speed from 1.00x to 1.25x, and the new value is stored as a float
        // under speed_tipo.
        speed.performClick();
        assertEquals("1.25x", speed.getText().toString());
        assertEquals(1.25f, prefs.getFloat("speed_tipo", 0f), 0f);

        // At the end of the chapter the next one opens and its audio is fetched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // One more second brings the clock to 3.5 s, past the 3000 ms end. The reader then opens
        // chapter 2 and requests its file as the fourth request, so the test waits for that
        // request instead of a fixed time.
        waitFor(() -> requests.size() == 4);
        assertEquals(2, prefs.getInt("cap", 0));
        assertEquals("/audio/acf/16/01O_2.mp3", requests.get(3));
    }

    @Test
    public void turningToAnotherChapterStopsFollowingTheAudioAndTheCompactPlayerPauses() throws Exception {
        List<String> requests = serveAudio();
        // Only chapter 1 gets media info, because this test never plays a second chapter.
        ShadowMediaPlayer.addMediaInfo(source("1"), new ShadowMediaPlayer.MediaInfo(3_000, 0));
        ShadowMediaMetadataRetriever.addMetadata(source("1"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "0.8,2.4,3.0");
        YourAppMainActivityDrawer activity = startDrawer();
        shadowOf(activity).clickMenuItem(R.id.imageaudio);
        service.get().onStartCommand(awaitAudioService(activity), 0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(List.of(Color.TRANSPARENT, Color.LTGRAY, Color.TRANSPARENT), rowBackgrounds(activity));

        // The compact player keeps its play/pause button beside the seek bar.
        activity.findViewById(R.id.buttonAFechar).performClick();
        // Closing the big controls hides bigControls, but the compact play/pause button must stay
        // shown.
        assertEquals(View.GONE, activity.findViewById(R.id.bigControls).getVisibility());
        assertTrue(activity.findViewById(R.id.ButtonPlayStopM).isShown());

        // fabava turns to chapter 2 while the audio plays. Three more seconds pass the clip's end,
        // yet no verse is highlighted, chapter 2 is not downloaded, and the request count stays at
        // 2.
        activity.findViewById(R.id.fabava).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(2, prefs.getInt("cap", 0));
        assertFalse(rowBackgrounds(activity).contains(Color.LTGRAY));
        assertEquals(2, requests.size());
    }

    @Test
    public void nivAudioOutsideGenesisAndMatthewOffersThePurchaseWhileUnpaid() throws Exception {
        List<String> requests = serveAudio();
        // Version niv on book 02O is not one of the two books the test name treats as free, so the
        // menu must offer a purchase instead of fetching audio.
        prefs.edit().putString("versaob", "niv").putString("livro", "02O").commit();
        YourAppMainActivityDrawer activity = startDrawer();
        assertTrue(currentReader(activity) instanceof MainNewFragment);
        // Activities started during setup are dropped, so the next started activity is the one
        // launched from the dialog.
        shadowOf(activity).clearNextStartedActivities();

        shadowOf(activity).clickMenuItem(R.id.imageaudio);
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.nivbuydialogtext),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(NivLiveBuyActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(requests.isEmpty());
        // Drains the started-service queue and requires each entry to have a null action, so no
        // started service carried a command.
        for (Intent next; (next = shadowOf(activity).getNextStartedService()) != null; ) {
            assertNull(next.getAction());
        }
    }

    // ---- helpers ----

    private DataSource source(String chapter) {
        // Builds the path where the reader saves chapter audio, so the media shadows answer for
        // the same URI the player opens.
        File mp3 = new File(app.getExternalFilesDir(null), app.getPackageName() + "/acf/mp3/01O_" + chapter + ".mp3");
        return DataSource.toDataSource(app, Uri.fromFile(mp3));
    }

    private YourAppMainActivityDrawer startDrawer() {
        // The service the reader binds to, as the system would hand it over.
        service = bindAudioService();
        YourAppMainActivityDrawer activity = Robolectric.buildActivity(YourAppMainActivityDrawer.class).setup().get();
        idle();
        return activity;
    }

    private static Fragment currentReader(YourAppMainActivityDrawer activity) {
        // The reader is the primary navigation fragment inside the nav host's child manager, not a
        // direct fragment of the activity.
        Fragment host = activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /**
     * Lays the drawer out, then collects each verse row's background colour in child order. Every
     * verse row must have a ColorDrawable background, or the cast throws.
     */
    private static List<Integer> rowBackgrounds(YourAppMainActivityDrawer activity) {
        layout(activity);
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        List<Integer> colours = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).getId() != R.id.hybrid) { // the mark-read button after the verses
                colours.add(((ColorDrawable) list.getChildAt(i).getBackground()).getColor());
            }
        }
        return colours;
    }

}
