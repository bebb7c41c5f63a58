/*
 * Opens the maps screen with Robolectric and checks two flows through the shared Options
 * preferences: a marker's verse action stores book, chapter and verse and then starts the reader,
 * and the menu arrows step the trip index stored under mapa, wrapping at both ends. open() idles
 * the main looper after setup so posted work has run before markers are read.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.mapa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.pelnevio.bibleoffline_pt_kja.R;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.homedrawer.YourAppMainActivityDrawer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Paul's journeys on the maps stand-in: a trip's markers, a marker's verse, the trip arrows. */
@RunWith(RobolectricTestRunner.class)
public class MapaActivityTest {

    /**
     * The same preferences file the screen writes, read after each action instead of querying the
     * screen.
     */
    private final SharedPreferences options =
            RuntimeEnvironment.getApplication().getSharedPreferences("Options", Context.MODE_PRIVATE);

    private MapaActivity open() {
        MapaActivity screen = Robolectric.buildActivity(MapaActivity.class).setup().get();
        // Runs everything posted during setup, so the markers are in place before getMarkers is
        // called.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    @Test
    public void markerVerseActionStoresTheVerseAndOpensTheReader() {
        MapaActivity screen = open();
        assertEquals(3, screen.getMarkers().length);
        assertEquals("Salamina", screen.getMarkers()[1].getTitle());

        screen.onMarkerClick(screen.getMarkers()[1]);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The verse action is the negative button, so this click, not the positive one, stores the
        // reference.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("44N", options.getString("livro", ""));
        assertEquals(13, options.getInt("cap", 0));
        assertEquals(5, options.getInt("ver", 0));
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(YourAppMainActivityDrawer.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void tripArrowsStepAndWrapAround() {
        MapaActivity screen = open();
        // With no trip stored, back wraps to the last index, 3, stores it and finishes the screen.
        shadowOf(screen).clickMenuItem(R.id.mapa_voltar);
        assertEquals(3, options.getInt("mapa", -1));
        assertTrue(screen.isFinishing());

        // A new screen reads the stored index back and opens on trip 3; forward from there wraps
        // to 0.
        screen = open();
        assertEquals(3, screen.getMapIndex());
        shadowOf(screen).clickMenuItem(R.id.mapa_avancar);
        assertEquals(0, options.getInt("mapa", -1));
    }
}
