/*
 * Plays a chapter's audio file stored in the app's external files directory. Each start command
 * reads the version, book and chapter from the "Options" preferences to build a notification
 * title. It then rebuilds a MediaSessionCompat and its controller, loads the file named by the
 * "audio_url" extra and prepares it asynchronously; onPrepared starts playback. The intent's
 * action is then passed through the controller's transport controls into the session callbacks,
 * which update the notification and drive the shared MediaPlayer. Bound clients reach the same
 * player through LocalBinder, and "stop" and "pause" broadcasts control it too.
 */
package com.pelnevio.bibleoffline_pt_ra.android.resources;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.backup.BackupManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;

import com.pelnevio.bibleoffline_pt_kja.R;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class AudioPlaybackService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, AudioManager.OnAudioFocusChangeListener {
    /**
     * Created once in onCreate and shared by every start command. Each command resets it before
     * loading a new source, and onDestroy releases it.
     */
    MediaPlayer mediaPlayer;
    String audioUrl;
    String chapter;
    String book;
    String subtitle;
    /**
     * Playback rate from the "speed" extra, 1.0 when absent. It is applied only on API 23 and
     * above.
     */
    float speed;
    String[] livros_api;
    String versaob;
    private SharedPreferences prefs;
    Context context;
    /**
     * Replaced on each start command, and the previous session is released first so only one stays
     * active.
     */
    MediaSessionCompat mediaSession;
    private MediaControllerCompat controller;
    /**
     * Binding returns the LocalBinder, whose getService gives callers this instance so they can
     * call play, pause, seekTo and the position and duration getters directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.d("AudioPlaybackService", "MediaPlayer prepared. Music will play now.");
        mediaPlayer.start();
    }

    /**
     * Reaching the end of the file stops the service, which runs onDestroy and releases the
     * player.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        stopSelf();
    }

    /**
     * GAIN resumes a paused player and restores full volume. A permanent LOSS stops the player, so
     * it must be prepared again before it can play. A transient loss pauses, and a duckable loss
     * lowers both channels to 30% until focus returns.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                if (mediaPlayer != null) {
                    if (!mediaPlayer.isPlaying()) {
                        mediaPlayer.start();
                    }
                    mediaPlayer.setVolume(1.0f, 1.0f);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                mediaPlayer.pause();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (mediaPlayer != null) {
                    mediaPlayer.setVolume(0.3f, 0.3f);
                }
                break;
        }
    }

    public class LocalBinder extends Binder {
        public AudioPlaybackService getService() {
            return AudioPlaybackService.this;
        }
    }

    private final IBinder binder = new LocalBinder();

    @Override
    public void onCreate() {
        super.onCreate();
        // The listeners are set once here, on the player shared by every start command.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        // The receiver is registered here and unregistered in onDestroy, so it stays active for
        // the service's whole life.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("stop");
        intentFilter.addAction("pause");
        registerReceiver(receiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Teardown gives back everything taken earlier: the player and receiver from onCreate,
        // plus the session and audio focus used during playback. A failure to abandon focus is
        // ignored so the remaining steps still run.
        if (mediaPlayer.isPlaying()) mediaPlayer.stop();
        mediaPlayer.release();
        if (mediaSession != null) mediaSession.release();
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        try {
        am.abandonAudioFocus(this);
        } catch(Exception e) {}
        stopForeground(true);
        unregisterReceiver(receiver);
    }

    /**
     * "stop" stops the player and ends the service. "pause" toggles between pause and play, so the
     * same broadcast resumes a paused player. The received Context is kept in the context field.
     */
    final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            androidx.appcompat.app.AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
            AudioPlaybackService.this.context = context;
            if (action.equals("stop")) {
                mediaPlayer.stop();
                stopForeground(true);
                stopSelf();
            } else if (action.equals("pause")) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                } else {
                    mediaPlayer.start();
                }
            }
        }
    };

    /**
     * Every start command, including those sent by the notification buttons, reloads the file and
     * rebuilds the session before handleMediaAction passes on its action. Any exception during
     * setup is printed and swallowed, so handleMediaAction still runs afterwards.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            BackupManager backupManager = new BackupManager(getApplicationContext());
            prefs = this.getSharedPreferences("Options", Context.MODE_PRIVATE);
            versaob = prefs.getString("versaob", getString(R.string.versaob));
            book = prefs.getString("livro", "01O");
            livros_api = ThemeHelper.bookNames(versaob, getApplicationContext());
            audioUrl = intent.getStringExtra("audio_url");
            chapter = String.valueOf(prefs.getInt("cap", 1));
            // The stored book code is mapped to an index into the localized book names. For
            // chapter 3, the title is that book's name followed by " - 3". The defaults are book
            // "01O" and chapter 1.
            subtitle = (livros_api[ThemeHelper.bookIndex(book)] + " - " + chapter);
            intent.getStringExtra("01O");
            speed = intent.getFloatExtra("speed", 1.0f);

            Log.d("AudioPlaybackService",audioUrl);
            File externalFilesDir = getApplicationContext().getExternalFilesDir(null);
            // audio_url is a path relative to the app's external files directory, not a network
            // address.
            Uri newuri = Uri.fromFile(new File(externalFilesDir, audioUrl));
            // reset returns the shared player to its idle state, so a new data source can be set
            // even after an earlier file was loaded or playing.
            mediaPlayer.reset();
        ComponentName componentName = new ComponentName(getApplicationContext(), RemoteControlReceiver.class);
        // Releasing the old session before creating a new one keeps a single session registered.
        // The ComponentName points media-button events at RemoteControlReceiver.
        if (mediaSession != null) mediaSession.release();
        mediaSession = new MediaSessionCompat(getApplicationContext(), "example player session",componentName, null );
        mediaSession.setCallback(new MediaSessionCompat.Callback() {
                @Override
                public void onPlay() {
                    super.onPlay();
                    // Playback starts only after audio focus is granted. The notification then
                    // shows a pause button, so its first action always offers the opposite of the
                    // current state.
                    if(requestAudioFocus() == false)
                      return;
                    Log.v("AudioPlaybackService","play");
                showNotification(createAction(R.drawable.ic_pause_notification, getString(R.string.audio_pause), "action_pause"));
                    if (!mediaPlayer.isPlaying() )
                        mediaPlayer.start();
                }
                @Override
                public void onPause() {
                    super.onPause();
                    Log.v("AudioPlaybackService","pause");
                    // Pausing swaps the notification's first action back to play.
                    showNotification(createAction(R.drawable.ic_play_notification, getString(R.string.audio_play), "action_play"));
                    if (mediaPlayer.isPlaying())
                        mediaPlayer.pause();
                }
                @Override
                public void onSkipToNext() {
                    super.onSkipToNext();
                    Log.v("AudioPlaybackService","avancar");
                }
                @Override
                public void onSkipToPrevious() {
                    super.onSkipToPrevious();
                    Log.v("AudioPlaybackService","voltar");
                }
                @Override
                public void onStop() {
                    super.onStop();
                    Log.v("AudioPlaybackService","stop");
                    // Removes notification id 1, the same id showNotification posts under. It then
                    // ends the service through both stopService and stopSelf.
                    NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    try {
                        notificationManager.cancel(1);
                    } catch (Exception e) {
                    }
                    Intent intent1 = new Intent(getApplicationContext(), AudioPlaybackService.class);
                    stopService(intent1);
                    mediaPlayer.stop();
                    stopForeground(true);
                    stopSelf();

                }
                @Override
                public void onFastForward() {
                    super.onFastForward();
                    Log.v("AudioPlaybackService","fastforward");
                }
                @Override
                public void onRewind() {
                    super.onRewind();
                    Log.v("AudioPlaybackService","rewind");
                }
        });
        // The controller wraps this session's token. handleMediaAction uses its transport
        // controls, which call back into the callback set above.
        controller = new MediaControllerCompat(getApplicationContext(), mediaSession.getSessionToken());
            mediaPlayer.setDataSource(getApplicationContext(), newuri);
            // Preparation finishes asynchronously and onPrepared starts playback, so audio begins
            // without any play action. The speed is applied right after, on API 23 and above.
            mediaPlayer.prepareAsync();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(speed));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        handleMediaAction(intent);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Posts or replaces notification 1 on channel "audio" with the given toggle action plus a stop
     * action. Swiping it away sends "action_stop" to this service through the delete intent. Any
     * failure is ignored.
     */
    private void showNotification(androidx.core.app.NotificationCompat.Action action) {
        try {
            Intent stopIntent = new Intent(getApplicationContext(), AudioPlaybackService.class);
            stopIntent.setAction("action_stop");
            PendingIntent stopPendingIntent = PendingIntent.getService(getApplicationContext(), 1, stopIntent, 0);
            androidx.core.app.NotificationCompat.Builder mBuilder = new androidx.core.app.NotificationCompat.Builder(this,"audio");
            mBuilder.setSmallIcon(R.drawable.ic_headset_notification);
            mBuilder.setVisibility(1);
            mBuilder.setContentText(getString(R.string.app_name) + " - " + getString(R.string.titleaudio));
            mBuilder.setContentTitle(subtitle);
            mBuilder.setDeleteIntent(stopPendingIntent);
            mBuilder.addAction(action);
            mBuilder.addAction(createAction(R.drawable.ic_stop_notification, getString(R.string.audio_stop), "action_stop"));
            androidx.core.app.NotificationManagerCompat notificationManager = androidx.core.app.NotificationManagerCompat.from(getApplicationContext());
			notificationManager.notify(1, mBuilder.build());
        } catch (Exception e){}
    }
    public static void cancelNotification(Context ctx, int notifyId) {
        try {
            String ns = Context.NOTIFICATION_SERVICE;
            NotificationManager nMgr = (NotificationManager) ctx.getSystemService(ns);
            nMgr.cancel(notifyId);
        } catch (Exception e) {}
    }
    /**
     * Maps the intent's action, compared without regard to case, to a transport control. A missing
     * or unknown action does nothing. Only play, pause and stop are wrapped against exceptions.
     */
    private void handleMediaAction(Intent intent) {
        if (intent == null) return;
        if (intent.getAction() == null) return;
        String action = intent.getAction();
        if (action.equalsIgnoreCase("action_play")) {
        try {
            controller.getTransportControls().play();
        } catch(Exception e) {}
        } else if (action.equalsIgnoreCase("action_pause")) {
        try {
            controller.getTransportControls().pause();
        } catch(Exception e) {}
        } else if (action.equalsIgnoreCase("action_fast_forward")) {
            controller.getTransportControls().fastForward();
        } else if (action.equalsIgnoreCase("action_rewind")) {
            controller.getTransportControls().rewind();
        } else if (action.equalsIgnoreCase("action_previous")) {
            controller.getTransportControls().skipToPrevious();
        } else if (action.equalsIgnoreCase("action_next")) {
            controller.getTransportControls().skipToNext();
        } else if (action.equalsIgnoreCase("action_stop")) {
        try {
            controller.getTransportControls().stop();
            } catch(Exception e) {}
        }
    }

    /**
     * All action PendingIntents share request code 1. Intents with different actions do not match
     * for PendingIntent lookup, so each button keeps its own intent.
     */
    public androidx.core.app.NotificationCompat.Action createAction(int icon, String title, String action) {
        Intent intent = new Intent(getApplicationContext(), AudioPlaybackService.class);
        intent.setAction(action);
        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 1, intent, 0);
        return new androidx.core.app.NotificationCompat.Action.Builder(icon, title, pendingIntent).build();
    }
    /**
     * Returns true when focus is granted and false when it is denied. It also returns true if the
     * request throws, so a failed request does not block playback.
     */
    private boolean requestAudioFocus() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        try {
        if (audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) ==
                AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            //play audio
            return true;
        } else {
            //request denied
            return false;
        }
            } catch (Exception e) {}
            return true;
    }
    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    public int getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    public void pause() {
        mediaPlayer.pause();
    }

    public void seekTo(int position) {
        mediaPlayer.seekTo(position);
    }

    public void play() {
        mediaPlayer.start();
    }
    /**
     * Stops playback and removes the notification without calling stopSelf, so the service itself
     * is not ended here.
     */
    public void stopPlayback() {
        mediaPlayer.stop();
        stopForeground(true);
        AudioPlaybackService.cancelNotification(getApplicationContext(),1);
    }
    public int getDuration(){
        return mediaPlayer.getDuration();
    }

    /**
     * Formats the duration as minutes and leftover seconds. For example, 125000 ms gives 2 minutes
     * and 125 - 120 = 5 seconds, shown as "02:05". Minutes are not capped at 59, so an 80-minute
     * file shows "80:00".
     */
    public String getDurationText() {
        int duration = mediaPlayer.getDuration();
        return String.format(Locale.ENGLISH, "%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(duration),
                TimeUnit.MILLISECONDS.toSeconds(duration) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration))
        );
    }
    /**
     * Changes the rate of the current player on API 23 and above. Failures are ignored, and older
     * versions keep normal speed.
     */
    public void setPlaybackSpeed(float speed) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(speed));
            }catch (Exception e) {}
        }
    }
}
