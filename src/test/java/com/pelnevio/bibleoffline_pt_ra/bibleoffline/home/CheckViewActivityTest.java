/*
 * Opens the confirmation screen shown after a chapter is marked read, then checks its two texts
 * and that its button closes it. The intent carries the book name, the chapter as an Integer, and
 * the count of chapters read in that book. With "Salmos", 2 and 2, the title reads "Salmos 2 lido"
 * and the body reads "2 capítulos lidos deste livro".
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
public class CheckViewActivityTest {

    @Test
    public void aChapterMarkedReadIsConfirmedWithTheBooksCount() {
        Context context = RuntimeEnvironment.getApplication();
        // The extras the reading screen sends when a chapter is marked read.
        Intent intent = new Intent(context, CheckViewActivity.class)
                .putExtra("livro", "Salmos").putExtra("cap", Integer.valueOf(2)).putExtra("readtotal", 2);
        CheckViewActivity activity = Robolectric.buildActivity(CheckViewActivity.class, intent).setup().get();
        assertEquals("Salmos 2 lido", ((TextView) activity.findViewById(R.id.checkTitle)).getText().toString());
        assertEquals("2 capítulos lidos deste livro", ((TextView) activity.findViewById(R.id.checkText)).getText().toString());
        // The confirm button only finishes the activity; nothing else is checked after the click.
        activity.findViewById(R.id.checkButton).performClick();
        assertTrue(activity.isFinishing());
    }
}
