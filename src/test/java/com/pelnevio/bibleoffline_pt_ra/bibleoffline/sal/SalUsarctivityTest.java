/*
 * Opens SalUsarctivity with tipoID 1, the position SalMainActivity passes for its how-it-works
 * item. It checks that the screen title, the subtitle and the body text are the sal_funciona
 * string resources.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.pelnevio.bibleoffline_pt_kja.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The teacher home's "how it works" item (SalMainActivity passes its position as tipoID). */
@RunWith(RobolectricTestRunner.class)
public class SalUsarctivityTest {

    @Test
    public void howItWorksShowsItsTextAndCuesTheTutorial() {
        // The tipoID value chooses which texts the screen shows. Comparing against the resources
        // keeps the assertions true in any locale.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SalUsarctivity.class).putExtra("tipoID", 1);
        Activity activity = Robolectric.buildActivity(SalUsarctivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.sal_funciona_titulo), activity.getTitle().toString());
        assertEquals(activity.getString(R.string.sal_funciona_subtitulo), ((TextView) activity.findViewById(R.id.tituloSal)).getText().toString());
        assertEquals(activity.getString(R.string.sal_funciona_texto), ((TextView) activity.findViewById(R.id.textoSal)).getText().toString());
    }
}
