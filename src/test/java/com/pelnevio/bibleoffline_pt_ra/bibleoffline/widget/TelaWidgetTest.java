/*
 * Runs both home-screen widget providers through Robolectric's widget manager, each with its own
 * layout, and applies the same check to each. The title must read "<book> - <chapter>.<verse>:"
 * and the verse text must not be empty. A tap must start the drawer main screen with extras
 * "livrow", "capw" and "verw" that name an entry of R.array.verseswidget and match the title.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.pelnevio.bibleoffline_pt_kja.R;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.homedrawer.YourAppMainActivityDrawer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.Arrays;
import java.util.List;

/** Both home-screen widgets: an update shows a verse of R.array.verseswidget; a tap opens the main screen at it. */
@RunWith(RobolectricTestRunner.class)
public class TelaWidgetTest {

    @Test
    public void updateShowsAListedVerseAndTheTapOpensTheReaderAtIt() {
        check(TelaWidget.class, R.layout.widget);
        check(TelaWidget2.class, R.layout.widgetsmall);
    }

    private static void check(Class<? extends AppWidgetProvider> provider, int layout) {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // createWidget inflates the layout and runs the provider's onUpdate, so the returned view
        // already holds a verse.
        int id = widgets.createWidget(provider, layout);
        View view = widgets.getViewFor(id);

        String title = ((TextView) view.findViewById(R.id.w_title_verse)).getText().toString();
        String verse = ((TextView) view.findViewById(R.id.w_verse)).getText().toString();
        // A title like "Salmos - 23.1:" matches: any book text, then chapter and verse numbers
        // joined by a dot, ending in a colon.
        assertTrue(title, title.matches(".+ - \\d+\\.\\d+:"));
        assertTrue(verse, !verse.isEmpty());

        view.findViewById(R.id.w_widget_click).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(YourAppMainActivityDrawer.class.getName(), open.getComponent().getClassName());
        List<String> listed = Arrays.asList(app.getResources().getStringArray(R.array.verseswidget));
        // The array's entries are "book|chapter|verse", so the three extras are joined with '|' to
        // look them up.
        String ref = open.getStringExtra("livrow") + "|" + open.getStringExtra("capw") + "|" + open.getStringExtra("verw");
        assertTrue(ref, listed.contains(ref));
        // Ties the title shown on the widget to the verse that the tap opens.
        assertTrue(title.endsWith(" - " + open.getStringExtra("capw") + "." + open.getStringExtra("verw") + ":"));
    }
}
