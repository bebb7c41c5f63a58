/*
 * Exposes a chapter-by-chapter audio playlist to media browser clients and plays it through one
 * MediaPlayer driven by a media session. onCreate builds the whole playlist up front, one entry
 * per chapter across 66 book indexes. Each entry uses a remote MP3 URL as its media id and "@"
 * plus the book code as its icon URI. The session callbacks set currentItem and the two indices,
 * then call preparePlayback, which loads the URL asynchronously and starts once prepared.
 * onLoadChildren serves a root, two book groups and per-book chapter lists from the same playlist.
 */
package com.pelnevio.bibleoffline_pt_ra.android.resources;

import android.app.backup.BackupManager;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import androidx.media.MediaBrowserServiceCompat;

import com.pelnevio.bibleoffline_pt_kja.R;

import java.util.ArrayList;
import java.util.List;

public class MusicBrowserService extends MediaBrowserServiceCompat {

    private MediaSessionCompat mediaSession;
    private MediaPlayer mediaPlayer;
    private List<MediaMetadataCompat> playlist;
    /**
     * trackIndex and globalIndex bracket the playing entry: trackIndex is one before it and
     * globalIndex one after, so playing index 5 gives 4 and 6. Every callback keeps this gap of
     * two, so skip next plays globalIndex and skip previous plays trackIndex.
     */
    private int trackIndex;
    private int globalIndex;
    private MediaMetadataCompat currentItem;
    /**
     * Set from the player in onPrepared and published as the metadata duration.
     */
    private int duration;
    private SharedPreferences preferences;

    String bibleVersion;
    String[] bookNames;
    /**
     * onCreate replaces this with the base URL from ThemeHelper before the playlist is built.
     */
    String audioBaseUrl = "https://media.example/audio/";

    /**
     * Advertises play, play/pause, skip next/previous and play-from-media-id. The position comes
     * from the player and the speed is 1.0, stamped with the current elapsedRealtime so clients
     * can extrapolate progress.
     */
    private PlaybackStateCompat buildPlaybackState(int state) {
        PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder();
        stateBuilder.setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PLAY_PAUSE |
                PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID);
        stateBuilder.setState(state, mediaPlayer.getCurrentPosition(), 1.0f, SystemClock.elapsedRealtime());
        return stateBuilder.build();
    }

    /**
     * Reports the playing state and current metadata at once, then resets the player and loads
     * currentItem's media id as a URI. The actual start happens in onPrepared after prepareAsync
     * finishes, and both listeners are reattached on each call. A failure while setting the data
     * source is only printed, and preparation is still attempted.
     */
    private void preparePlayback() {
        mediaSession.setPlaybackState(buildPlaybackState(PlaybackStateCompat.STATE_PLAYING));
        mediaSession.setMetadata(currentItem);
        try {
            mediaPlayer.reset();
            mediaPlayer.setDataSource(MusicBrowserService.this, Uri.parse(currentItem.getDescription().getMediaId()));
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Metadata is rebuilt here because the duration is only known after preparation.
                // Artist and genre both carry the book name, and the icon URI carries the
                // "@"-prefixed book key.
                duration = mediaPlayer.getDuration();
                MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
                builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, currentItem.getDescription().getMediaId());
                builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, currentItem.getDescription().getTitle().toString());
                builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, currentItem.getDescription().getSubtitle().toString());
                builder.putString(MediaMetadataCompat.METADATA_KEY_GENRE, currentItem.getDescription().getSubtitle().toString());
                builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, currentItem.getDescription().getIconUri().toString());
                builder.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, BitmapFactory.decodeResource(getResources(), R.drawable.ic_music_note_black_24dp));
                builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration);
                MediaMetadataCompat metaData = builder.build();
                mediaSession.setMetadata(metaData);
                mediaPlayer.start();
            }
        });

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                Log.v("MusicBrowserService", "Complete");
                // When a track ends, playback moves on to globalIndex while it is below 1189,
                // keeping the gap of two between the indices; past that nothing further starts.
                if(globalIndex<1189){
                    currentItem = playlist.get(globalIndex);
                    preparePlayback();
                    trackIndex++;
                    globalIndex++;
                }
            }
        });

        mediaPlayer.prepareAsync();

    }

    @Override
    public void onCreate() {
        super.onCreate();

        BackupManager backupManager = new BackupManager(this);
        preferences = getSharedPreferences("Options", MODE_PRIVATE);
        // The Bible version read from "versaob", defaulting to a string resource, chooses the book
        // names and the audio folder.
        bibleVersion = preferences.getString("versaob", getString(R.string.versaob));
        bookNames = ThemeHelper.bookNames(bibleVersion, this);
        String[] books = ThemeHelper.isPortuguese(bibleVersion) ? getResources().getStringArray(R.array.ablivros_pt) : getResources().getStringArray(R.array.ablivros_en);
        audioBaseUrl = ThemeHelper.baseUrl()+"/audio/";

        // Four version keys share the "nvies" audio folder, and every other version uses "nvipt".
        String bibleId = "nvipt";
        if(bibleVersion.contentEquals("spanish_reina_valera_1909") || bibleVersion.contentEquals("spanish_reina_valera_nt_1858") || bibleVersion.contentEquals("spanish_sagradas_escrituras_1569") || bibleVersion.contentEquals("nvies")){
            bibleId = "nvies";
        }

        String urlBase = audioBaseUrl+bibleId+"/16/";
        playlist = new ArrayList<>();

        // Entries are appended in book order, then chapter order, so a list index identifies one
        // chapter across the whole set. For book code X, chapter 3 gets the media id urlBase +
        // "X_3.mp3".
        for(int i=0;i<66;i++){
            String book = ThemeHelper.bookCode(i);
            String bookTamName = bookNames[i];
            int chapters = ThemeHelper.chapterCount(book);
            for(int j=1;j<=chapters;j++){
                playlist.add(
                        new MediaMetadataCompat.Builder()
                            .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, urlBase + book + "_" + j + ".mp3")
                            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, getString(R.string.capitulo)+" "+j)
                            .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, bookTamName)
                            .putString(MediaMetadataCompat.METADATA_KEY_GENRE, bookTamName)
                            .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, "@"+book)
                            .build()
                );
            }
        }

        mediaPlayer = new MediaPlayer();

        mediaSession = new MediaSessionCompat(this, "MyMusicService");
        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPlayFromMediaId(String mediaId, Bundle extras) {
                // Searches the playlist by media id and, on a match, sets the indices around that
                // position: a match at index 10 gives trackIndex 9 and globalIndex 11. Without a
                // match, currentItem and the indices stay as they were, and preparePlayback
                // reloads the previous item.
                int index = 0;
                for (MediaMetadataCompat item : playlist) {

                    if (item.getDescription().getMediaId().equals(mediaId)) {
                        trackIndex = index - 1;
                        globalIndex = index + 1;
                        currentItem = item;
                        break;
                    }
                    index += 1;
                }
                preparePlayback();
            }

            @Override
            public void onPlay() {
                // The first play, with nothing loaded, starts at playlist index 0 with indices -1
                // and 1. Later plays resume the paused player without reloading.
                if (currentItem == null) {
                    currentItem = playlist.get(0);
                    trackIndex = -1;
                    globalIndex = 1;
                    preparePlayback();
                } else {
                    mediaPlayer.start();
                    mediaSession.setPlaybackState(buildPlaybackState(PlaybackStateCompat.STATE_PLAYING));
                }
            }

            @Override
            public void onPause() {
                mediaPlayer.pause();
                mediaSession.setPlaybackState(buildPlaybackState(PlaybackStateCompat.STATE_PAUSED));
            }

            @Override
            public void onSkipToNext() {
                Log.v("MusicBrowserService", "Entrei Skip: "+globalIndex);
                // Once globalIndex goes beyond 1188 it is pulled back to 1188, with trackIndex at
                // 1186, so repeated skips keep playing index 1188 instead of reading further.
                if(globalIndex>1188){
                    trackIndex = 1186;
                    globalIndex = 1188;
                }
                currentItem = playlist.get(globalIndex);
                preparePlayback();
                // The indices advance after preparePlayback; currentItem is already set, so the
                // asynchronous prepare reads the right entry.
                trackIndex++;
                globalIndex++;
            }

            @Override
            public void onSkipToPrevious() {
                Log.v("MusicBrowserService", "Entrei Previous: "+trackIndex);
                // Below index 0 the skip is clamped to play index 0. globalIndex is set to 2 so
                // that, after the decrement, the indices end at -1 and 1 and keep their gap.
                if(trackIndex<0){
                    trackIndex = 0;
                    globalIndex = 2;
                }
                currentItem = playlist.get(trackIndex);
                preparePlayback();
                trackIndex--;
                globalIndex--;
            }
        });
        // Lets the session receive transport controls and hardware media buttons; the token
        // published below is what browser clients connect through.
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS | MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS);
        mediaSession.setActive(true);
        setSessionToken(mediaSession.getSessionToken());
    }

    @Override
    public void onDestroy() {
        // Releases the session and the player before the service itself is torn down.
        mediaSession.release();
        mediaPlayer.release();
        super.onDestroy();
    }

    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        // Every client gets the same root id, "root", with no extras.
        return new BrowserRoot("root", null);
    }

    @Override
    public void onLoadChildren(String parentId, final Result<List<MediaBrowserCompat.MediaItem>> result) {
        // "root" yields two browsable groups, "ot" and "nt". "ot" lists book indexes 0 to 38 and
        // "nt" lists 39 to 65, each as a browsable node whose id is "@" plus the book code. An id
        // containing "@" lists the playlist entries whose icon URI equals it, ignoring case, and
        // any other id lists the whole playlist as playable items.
        List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
        if ("root".equalsIgnoreCase(parentId)) {
            MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();
            builder.setMediaId("ot").setTitle(getString(R.string.option2)).setIconBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_my_library_music_black_24dp));
            items.add(new MediaBrowserCompat.MediaItem(builder.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
            builder = new MediaDescriptionCompat.Builder();
            builder.setMediaId("nt").setTitle(getString(R.string.option3)).setIconBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_my_library_music_black_24dp));
            items.add(new MediaBrowserCompat.MediaItem(builder.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));

        } else {

            if ("ot".equalsIgnoreCase(parentId)) {
                for(int i=0;i<39;i++){
                    String book = ThemeHelper.bookCode(i);
                    MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();
                    builder.setMediaId("@"+book).setTitle(bookNames[i]).setIconBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_my_library_music_black_24dp));
                    items.add(new MediaBrowserCompat.MediaItem(builder.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
                }
            } else if ("nt".equalsIgnoreCase(parentId)) {
                for(int i=39;i<66;i++){
                    String book = ThemeHelper.bookCode(i);
                    MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();
                    builder.setMediaId("@"+book).setTitle(bookNames[i]).setIconBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_my_library_music_black_24dp));
                    items.add(new MediaBrowserCompat.MediaItem(builder.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
                }
            } else if (parentId.contains("@")) {
                for (MediaMetadataCompat track : playlist) {
                    // Matches on the icon URI because onCreate stores "@" plus the book code
                    // there, the same string the book nodes use as their media id.
                    if (track.getDescription().getIconUri().toString().equalsIgnoreCase(parentId)) {
                        items.add(new MediaBrowserCompat.MediaItem(track.getDescription(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
                    }
                }
            } else {
                for (MediaMetadataCompat track : playlist) {
                    items.add(new MediaBrowserCompat.MediaItem(track.getDescription(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
                }
            }
        }
        // The list is sent before returning, with nothing loaded in the background.
        result.sendResult(items);
    }
}
