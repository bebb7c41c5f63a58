/*
 * Checks the chapter-audio path from start to finish. A media entry is registered for the file the
 * service will open, and the service is started with a relative path. After the main looper
 * drains, the service must be playing and must report its length. A play/pause media-button event
 * delivered to RemoteControlReceiver must then pause that same service instance.
 */
package com.pelnevio.bibleoffline_pt_ra.android.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AudioPlaybackServiceTest {

    @Test
    public void chapterAudioPlaysShowsItsLengthAndTheHeadsetButtonPausesIt() {
        Context app = RuntimeEnvironment.getApplication();
        String path = app.getPackageName() + "/acf/mp3/43N_1.mp3";
        // The intent extra carries only the relative path. The Uri registered here joins it to the
        // external files directory, which is where the test expects the service to find the file.
        Uri uri = Uri.fromFile(new File(app.getExternalFilesDir(null), path));
        // The duration is 65 000 ms with no preparation delay. 65 s is one minute and five
        // seconds, which gives the "01:05" asserted below.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), new ShadowMediaPlayer.MediaInfo(65_000, 0));

        Intent start = new Intent(app, AudioPlaybackService.class).putExtra("audio_url", path);
        ServiceController<AudioPlaybackService> controller =
                Robolectric.buildService(AudioPlaybackService.class, start).create().startCommand(0, 1);
        // Draining the looper lets the prepare and start callbacks run before the state is read.
        shadowOf(Looper.getMainLooper()).idle();
        AudioPlaybackService service = controller.get();
        assertTrue(service.isPlaying());
        assertEquals("01:05", service.getDurationText());

        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        // The receiver is called directly rather than through a system broadcast. The paused state
        // is checked on the service already fetched from the controller, after the looper drains.
        new RemoteControlReceiver().onReceive(app, button);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(service.isPlaying());
    }
}
