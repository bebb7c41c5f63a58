package com.pelnevio.bibleoffline_pt_ra.bibleoffline.meusplanos;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelnevio.bibleoffline_pt_kja.R;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MeusPlanosActivityTest {

    @Test
    public void theCampaignCardsOpenTheirScreens() {
        Robolectric.setupContentProvider(PicassoProvider.class);
        MeusPlanosActivity activity = Robolectric.buildActivity(MeusPlanosActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.my_recycler_view);
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        assertEquals(3, list.getAdapter().getItemCount());
        String[] expected = {"Conhecer", "Compartilhar", "Memorizar"};
        Class<?>[] targets = {MeusPlanosNewsActivity.class, CompartilharMainActivity.class, MemorizarMainActivity.class};
        for (int i = 0; i < 3; i++) {
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
            assertEquals(expected[i], ((TextView) row.itemView.findViewById(R.id.caption)).getText().toString());
            row.itemView.findViewById(R.id.card_view).performClick();
            assertEquals(targets[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
