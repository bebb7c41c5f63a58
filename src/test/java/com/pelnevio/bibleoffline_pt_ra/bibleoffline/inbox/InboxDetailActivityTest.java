/*
 * Robolectric tests for the inbox message detail screen. Each test builds InboxDetailActivity from
 * an intent with titulo, conteudo and an optional tipo, then checks the text shown, whether the
 * action button is visible and which screen a tap starts. One test gets its intent by tapping a
 * row of InboxMainActivity over seeded data; the others build it by hand.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.inbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelnevio.bibleoffline_pt_kja.R;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.FirebaseSeed;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.YourAppMainActivity;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.homedrawer.YourAppMainActivityDrawer;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.temas.TemasMainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class InboxDetailActivityTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        // Before every test the default locale is set to pt-BR, compra_noads is stored as true in
        // the Options preferences, and the database is seeded from the bundled asset. The first
        // test reads that seeded data back as messages.
        Locale.setDefault(new Locale("pt", "BR"));
        context = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the flag is in place before any activity is built.
        context.getSharedPreferences("Options", Context.MODE_PRIVATE).edit().putBoolean("compra_noads", true).commit();
        FirebaseSeed.seedFromAsset(context);
    }

    @Test
    public void aSeededMessageShowsItsTextAndItsTypeOpensThatScreen() {
        InboxMainActivity inbox = Robolectric.buildActivity(InboxMainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = inbox.findViewById(R.id.myList);
        // A 2000-pixel-tall layout leaves room for the row at position 2 to get a view holder that
        // can be clicked.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        // Newest first: the oldest message (m1, tipo "temas") is the last row.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        // The intent from the row tap is passed unchanged to the detail screen, so this checks the
        // extras the list actually sends.
        Intent open = shadowOf(inbox).getNextStartedActivity();

        InboxDetailActivity detail = Robolectric.buildActivity(InboxDetailActivity.class, open).setup().get();
        assertEquals("Temas bíblicos", ((TextView) detail.findViewById(R.id.titulo)).getText().toString());
        assertEquals("Conheça os temas de A a Z.", ((TextView) detail.findViewById(R.id.conteudo)).getText().toString());
        View button = detail.findViewById(R.id.buttonClick);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        assertEquals(TemasMainActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aMessageWithoutATypeShowsNoAction() {
        // With no tipo extra the button is GONE, and tapping the message area starts nothing.
        Intent intent = new Intent(context, InboxDetailActivity.class)
                .putExtra("titulo", "Bem-vindo").putExtra("conteudo", "Obrigado por usar o app.");
        InboxDetailActivity detail = Robolectric.buildActivity(InboxDetailActivity.class, intent).setup().get();
        assertEquals("Bem-vindo", ((TextView) detail.findViewById(R.id.titulo)).getText().toString());
        assertEquals(View.GONE, detail.findViewById(R.id.buttonClick).getVisibility());
        detail.findViewById(R.id.linearClick).performClick();
        assertNull(shadowOf(detail).getNextStartedActivity());
    }

    @Test
    public void aMainScreenTypeOpensTheMainScreenTheUserChose() {
        Intent intent = new Intent(context, InboxDetailActivity.class)
                .putExtra("titulo", "Favoritos").putExtra("conteudo", "Veja seus versículos marcados.").putExtra("tipo", "bookmark");
        InboxDetailActivity detail = Robolectric.buildActivity(InboxDetailActivity.class, intent).setup().get();
        detail.findViewById(R.id.linearClick).performClick();
        Intent drawer = shadowOf(detail).getNextStartedActivity();
        assertEquals(YourAppMainActivityDrawer.class.getName(), drawer.getComponent().getClassName());
        assertEquals("bookmark", drawer.getStringExtra("classw"));
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, drawer.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Once escolheumenu is 2, the same tipo leads to YourAppMainActivity instead. The activity
        // is built anew after the write so this run sees the new value.
        context.getSharedPreferences("Options", Context.MODE_PRIVATE).edit().putInt("escolheumenu", 2).commit();
        detail = Robolectric.buildActivity(InboxDetailActivity.class, intent).setup().get();
        detail.findViewById(R.id.buttonClick).performClick();
        assertEquals(YourAppMainActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
    }
}
