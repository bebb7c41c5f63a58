/*
 * Opens the certificate screen with "tipo" true and no signed-in user, then types a name into the
 * prompt it shows. It checks that the name appears on the certificate, then shares from the menu
 * and checks that the chooser wraps a content URI for the picture.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.progress;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.pelnevio.bibleoffline_pt_kja.R;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.FileProviderRoots;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CertificadoActivityTest {

    @Test
    public void withoutAUserTheCertificateAsksForTheNameAndSharesThePicture() throws Exception {
        FileProviderRoots.forget();
        // Registers Picasso's content provider so the library has an application context when the
        // screen loads images.
        Robolectric.setupContentProvider(PicassoProvider.class);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CertificadoActivity.class).putExtra("tipo", true);
        CertificadoActivity activity = Robolectric.buildActivity(CertificadoActivity.class, intent).setup().get();
        // With no user, the screen asks for the name as soon as it is set up, so the dialog
        // already exists here.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.input)).setText("Ana");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Ana", ((TextView) activity.findViewById(R.id.nome)).getText().toString());

        shadowOf(activity).clickMenuItem(R.id.menu_item_share);
        FileProviderRoots.forget();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri picture = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        // The URI combines the provider authority with the external_cache root and the toshare.png
        // file name.
        assertEquals("content://com.pelnevio.bibleoffline_pt_kja.provider/external_cache/toshare.png", picture.toString());
    }
}
