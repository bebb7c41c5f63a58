/*
 * Checks that the devotionals list is built from the devocionaislista Remote Config value. That
 * value is a JSON object of parallel arrays, where index i of the cod, playlistid, title and
 * subtitle arrays describes one card. Two entries give two cards. Tapping the first, talmidim, is
 * expected to start sign-in for a result with request code 201.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.devocional;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.pelnevio.bibleoffline_pt_kja.R;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class DevocionaisActivityTest {

    @Test
    public void listsTheRemoteConfigDevotionalsAndTalmidimAsksForSignIn() {
        Robolectric.setupContentProvider(PicassoProvider.class);
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(Collections.singletonMap("devocionaislista",
                "{\"devocionais_cod\":[\"talmidim\",\"temorxmedo\"],\"devocionais_playlistid\":[\"PL1\",\"PL2\"],"
                        + "\"devocionais_title\":[\"Talmidim\",\"Temor ou medo\"],\"devocionais_subtitle\":[\"365 dias\",\"Vídeos\"]}"));
        DevocionaisActivity activity = Robolectric.buildActivity(DevocionaisActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.my_recycler_view);
        // measure(0, 0) passes unspecified specs; the fixed layout that follows creates the holder
        // at position 0 so it can be found and clicked.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        assertEquals(2, list.getAdapter().getItemCount());
        RecyclerView.ViewHolder first = list.findViewHolderForAdapterPosition(0);
        assertEquals("Talmidim", ((TextView) first.itemView.findViewById(R.id.caption)).getText().toString());
        first.itemView.findViewById(R.id.card_view).performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(201, signIn.requestCode);
        assertEquals("com.firebase.ui.auth.AuthStandInActivity", signIn.intent.getComponent().getClassName());
    }
}
