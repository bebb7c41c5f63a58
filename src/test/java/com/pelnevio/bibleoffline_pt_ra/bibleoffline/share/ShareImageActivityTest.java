/*
 * Checks with Robolectric that the share-image screen, started with a book, chapter and verse
 * range in its Intent extras, fills its text and reference fields from those verses and draws a
 * picture into the shareImage view. Tapping the share button must then start a chooser that wraps
 * an ACTION_SEND of a PNG passed as a content Uri.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;

import com.pelnevio.bibleoffline_pt_kja.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShareImageActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aVerseRangeIsDrawnAndSharedAsAPicture() {
        // The activity reads these four extra keys. The test expects "43N", chapter 1 and range
        // "1-2" to resolve to João 1:1-2, with the two verses joined by one space.
        Intent intent = new Intent(context, ShareImageActivity.class)
                .putExtra("livrod", "43N").putExtra("capd", 1).putExtra("verd", "1-2").putExtra("sver", "0");
        // setup() runs create, start and resume, so the picture is already drawn when the
        // assertions run.
        ShareImageActivity activity = Robolectric.buildActivity(ShareImageActivity.class, intent).setup().get();
        assertEquals("No princípio era a Palavra, e a Palavra estava com Deus. Ela estava no princípio com Deus.", activity.text);
        assertEquals("João 1:1-2", activity.reference);
        assertNotNull(((ImageView) activity.findViewById(R.id.shareImage)).getDrawable());

        // The click starts a chooser; the actual send Intent is carried inside it as EXTRA_INTENT,
        // which is why it is unwrapped below.
        activity.findViewById(R.id.shareImageButton).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        // A content scheme means the PNG is offered through a content provider Uri rather than a
        // file path.
        assertEquals("content", ((android.net.Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
    }
}
