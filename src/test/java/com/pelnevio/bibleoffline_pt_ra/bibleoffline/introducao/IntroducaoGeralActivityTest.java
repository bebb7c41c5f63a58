/*
 * Robolectric tests for the book introduction screen, which is opened with a book code in the
 * livro extra.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.introducao;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.pelnevio.bibleoffline_pt_kja.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IntroducaoGeralActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds the activity through setup, so its views already hold the text for the given book
     * code.
     */
    private IntroducaoGeralActivity open(String book) {
        Intent intent = new Intent(context, IntroducaoGeralActivity.class).putExtra("livro", book);
        return Robolectric.buildActivity(IntroducaoGeralActivity.class, intent).setup().get();
    }

    @Test
    public void theBookIntroductionIsShownUnderTheBookName() {
        IntroducaoGeralActivity activity = open("43N");
        // The book name becomes the activity title, while the introduction goes into
        // introducaoText.
        assertEquals("João", activity.getTitle().toString());
        assertEquals("João conta a vida de Jesus.", ((TextView) activity.findViewById(R.id.introducaoText)).getText().toString());
    }

    @Test
    public void aBookWithoutIntroductionSaysSo() {
        IntroducaoGeralActivity activity = open("19O");
        // A book with no introduction shows the introducao_vazia string rather than empty text.
        assertEquals(context.getString(R.string.introducao_vazia), ((TextView) activity.findViewById(R.id.introducaoText)).getText().toString());
    }
}
