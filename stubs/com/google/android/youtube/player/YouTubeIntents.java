// Stand-in for the YouTube Android Player API's YouTubeIntents: plain ACTION_VIEW intents for the video's or
// channel's web address, which any browser or the YouTube app can open.
package com.google.android.youtube.player;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class YouTubeIntents {
    private YouTubeIntents() {
    }

    public static Intent createPlayVideoIntent(Context context, String videoId) {
        return view("https://www.youtube.com/watch?v=" + Uri.encode(videoId));
    }

    public static Intent createChannelIntent(Context context, String channelId) {
        return view("https://www.youtube.com/channel/" + Uri.encode(channelId));
    }

    private static Intent view(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }
}
