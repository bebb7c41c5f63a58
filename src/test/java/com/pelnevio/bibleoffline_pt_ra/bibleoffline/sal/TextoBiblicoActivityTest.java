/*
 * Opens the Bible text screen with the three string extras the verse button sends, then checks the
 * heading and the rendered verses of a cited range.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.pelnevio.bibleoffline_pt_kja.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A question's Bible text, opened with the extras NoteAdapter's verse button puts in. */
@RunWith(RobolectricTestRunner.class)
public class TextoBiblicoActivityTest {

    /**
     * All three extras are strings, so a verse range such as 1-2 is passed as text and not as
     * numbers.
     */
    private Activity open(String livro, String cap, String ver) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TextoBiblicoActivity.class)
                .putExtra("bibleoffline.sal.LIVRO", livro).putExtra("bibleoffline.sal.CAP", cap).putExtra("bibleoffline.sal.VER", ver);
        return Robolectric.buildActivity(TextoBiblicoActivity.class, intent).setup().get();
    }

    @Test
    public void showsTheCitedVerseRange() {
        // Book 01O, chapter 1, verses 1-2: the heading ends with 1:1-2, the text starts with verse
        // 1, has a new line opening verse 2, and contains nothing numbered 3.
        Activity activity = open("01O", "1", "1-2");
        assertTrue(((TextView) activity.findViewById(R.id.textoTitulo)).getText().toString().endsWith(" 1:1-2"));
        String text = ((TextView) activity.findViewById(R.id.textoBiblico)).getText().toString();
        assertTrue(text, text.startsWith("1. No começo Deus fez os céus e a terra."));
        assertTrue(text, text.contains("\n2. "));
        assertTrue(text, !text.contains("3. "));
    }
}
