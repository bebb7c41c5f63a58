/*
 * Robolectric test that the inbox list shows the three seeded messages newest first, and that
 * tapping one opens InboxDetailActivity with its content and tipo as extras.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.inbox;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelnevio.bibleoffline_pt_kja.R;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.FirebaseSeed;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class InboxMainActivityTest {
    private Locale locale;

    @Before
    public void setUp() throws Exception {
        // The default locale is saved before switching to pt-BR and restored in tearDown, so later
        // tests get the JVM's original locale back.
        locale = Locale.getDefault();
        Locale.setDefault(new Locale("pt", "BR"));
        Context context = RuntimeEnvironment.getApplication();
        // compra_noads is stored and the database seeded before the activity is built, so the list
        // loads these messages.
        context.getSharedPreferences("Options", Context.MODE_PRIVATE).edit().putBoolean("compra_noads", true).commit();
        FirebaseSeed.seedFromAsset(context);
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    @Test
    public void listsTheMessagesNewestFirstAndOpensOne() {
        InboxMainActivity activity = Robolectric.buildActivity(InboxMainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.myList);
        list.measure(0, 0);
        // A 2000-pixel-tall layout binds the rows so position 0 has a view holder.
        list.layout(0, 0, 480, 2000);
        assertEquals(3, list.getAdapter().getItemCount());
        RecyclerView.ViewHolder newest = list.findViewHolderForAdapterPosition(0);
        assertEquals("Quiz bíblico", ((TextView) newest.itemView.findViewById(R.id.titulo)).getText().toString());
        newest.itemView.performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        // Both conteudo and tipo travel in the intent, not just the title.
        assertEquals("com.pelnevio.bibleoffline_pt_ra.bibleoffline.inbox.InboxDetailActivity", detail.getComponent().getClassName());
        assertEquals("Teste o que você sabe.", detail.getStringExtra("conteudo"));
        assertEquals("games", detail.getStringExtra("tipo"));
    }
}
