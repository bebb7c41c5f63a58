/*
 * Checks that the quiz home lists the seeded theme, and that tapping it starts QuizActivity with
 * the theme key and the last-answer marker. setUp switches the default locale to Brazilian
 * Portuguese and flags ads as bought in the Options preferences. It also registers the Picasso
 * provider, seeds Firebase from an asset, and signs a user in. tearDown restores the saved locale
 * so later tests keep theirs.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.game;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.pelnevio.bibleoffline_pt_kja.R;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.FirebaseSeed;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

import app.core.game.quiz.QuizActivity;

@RunWith(RobolectricTestRunner.class)
public class GameMainActivityTest {
    private Locale locale;

    @Before
    public void setUp() throws Exception {
        locale = Locale.getDefault();
        // The previous default locale is saved first so tearDown can restore it, and the theme
        // titles are expected in Portuguese under pt-BR.
        Locale.setDefault(new Locale("pt", "BR"));
        Context context = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the no-ads flag is in place before the activity reads
        // it.
        context.getSharedPreferences("Options", Context.MODE_PRIVATE).edit().putBoolean("compra_noads", true).commit();
        Robolectric.setupContentProvider(PicassoProvider.class);
        FirebaseSeed.seedFromAsset(context);
        FirebaseAuth.getInstance().updateCurrentUser(new FirebaseUser("u1", "password", "Ana", "ana@example.com"));
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    @Test
    public void aQuizThemeStartsItsQuizFromTheLastAnswer() {
        GameMainActivity activity = Robolectric.buildActivity(GameMainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.cardList);
        // measure(0, 0) passes unspecified specs, and the explicit 2000-pixel layout then gives
        // the list room to bind its single theme row.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        assertEquals(1, list.getAdapter().getItemCount());
        RecyclerView.ViewHolder theme = list.findViewHolderForAdapterPosition(0);
        assertEquals("Gênesis", ((TextView) theme.itemView.findViewById(R.id.titulo)).getText().toString());
        theme.itemView.performClick();
        Intent quiz = shadowOf(activity).getNextStartedActivity();
        assertEquals(QuizActivity.class.getName(), quiz.getComponent().getClassName());
        // The theme extra is the lowercase key "genesis", not the displayed title "Gênesis".
        assertEquals("genesis", quiz.getStringExtra(QuizActivity.EXTRA_TEMA));
        // For the seeded user on this theme, the last-answer extra is expected to be "000".
        assertEquals("000", quiz.getStringExtra(QuizActivity.EXTRA_ULTIMA));
    }
}
