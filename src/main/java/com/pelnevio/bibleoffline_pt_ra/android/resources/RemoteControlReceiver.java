/*
 * Turns a media-button broadcast into one of two broadcasts, "pause" or "stop", addressed to this
 * app only. The intent's key event is read, only its key-down half is acted on, and the key code
 * picks the action.
 */
package com.pelnevio.bibleoffline_pt_ra.android.resources;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * Media buttons (headset, Bluetooth) for the chapter audio: play/pause and stop are handed to
 * AudioPlaybackService's own "pause" and "stop" broadcasts.
 */
public class RemoteControlReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) return;
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // A button press delivers both a down and an up event, so reacting to the down only means
        // one press sends one broadcast.
        if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) return;
        String action;
        switch (event.getKeyCode()) {
            // These four keys carry no separate meaning here, so each of them sends the same
            // "pause" broadcast.
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
                action = "pause";
                break;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                action = "stop";
                break;
            // Any other key, such as next or previous, is ignored and nothing is sent.
            default:
                return;
        }
        // setPackage limits delivery to receivers inside this app's own package.
        context.sendBroadcast(new Intent(action).setPackage(context.getPackageName()));
    }
}
