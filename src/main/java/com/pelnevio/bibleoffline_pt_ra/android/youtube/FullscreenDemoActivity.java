/*
 * Shows a single YouTube video on a screen built in code: onCreate takes the video id and title
 * from the starting intent, adds a YouTubePlayerFragment to a container and starts the player's
 * initialization with this activity as listener, which then cues videoId on success or closes the
 * screen on failure.
 */
package com.pelnevio.bibleoffline_pt_ra.android.youtube;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;

/**
 * Plays one YouTube video full screen: the video id comes in the extra "EXTRALINK" and the title
 * in "EXTRATITLE". A player that cannot start closes the screen.
 */
public class FullscreenDemoActivity extends Activity implements YouTubePlayer.OnInitializedListener {
    public static final String EXTRA_LINK = "EXTRALINK";
    public static final String EXTRA_TITLE = "EXTRATITLE";
    String videoId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        // No layout file is used here, so the container gets a generated id for the fragment
        // transaction to target.
        container.setId(android.view.View.generateViewId());
        setContentView(container);
        videoId = getIntent().getStringExtra(EXTRA_LINK);
        setTitle(getIntent().getStringExtra(EXTRA_TITLE));
        YouTubePlayerFragment playerFragment = new YouTubePlayerFragment();
        getFragmentManager().beginTransaction().add(container.getId(), playerFragment).commitNow();
        playerFragment.initialize("YOUR_YOUTUBE_API_KEY", this);
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
        // A restored player keeps its own video, so cueing happens only on a fresh start; a
        // missing extra leaves videoId null and the player empty.
        if (!wasRestored && videoId != null) {
            player.cueVideo(videoId);
        }
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult error) {
        finish();
    }
}
