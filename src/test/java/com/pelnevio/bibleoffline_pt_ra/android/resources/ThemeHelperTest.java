/*
 * Pins down ThemeHelper's static helpers. It covers book codes against zero-based indexes across
 * the testament change, links to codes, chapter counts, and localised names per version. It also
 * covers style ids per display mode, marker colours, version-language checks and book unlocking.
 * Most calls need only the application context. Theme colours are resolved through a
 * ContextThemeWrapper built on the chosen style.
 */
package com.pelnevio.bibleoffline_pt_ra.android.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

import org.robolectric.RuntimeEnvironment;

import com.pelnevio.bibleoffline_pt_kja.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ThemeHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void bookCodeAndIndexMeetAtTheTestamentBoundary() {
        // A code is the one-based book number in two digits plus O or N. Index 0 gives "01O" and
        // index 38 gives "39O". Index 39 is where the suffix switches, giving "40N".
        assertEquals("01O", ThemeHelper.bookCode(0));
        assertEquals("39O", ThemeHelper.bookCode(38));
        assertEquals("40N", ThemeHelper.bookCode(39));
        assertEquals("66N", ThemeHelper.bookCode(65));
        assertEquals(38, ThemeHelper.bookIndex("39O"));
        assertEquals(39, ThemeHelper.bookIndex("40N"));
        // Round trip over all 66 indexes: bookIndex must undo bookCode for every book.
        for (int i = 0; i < 66; i++) {
            assertEquals(i, ThemeHelper.bookIndex(ThemeHelper.bookCode(i)));
        }
        // Links give a code, a number or an abbreviation.
        assertEquals("43N", ThemeHelper.bookFromLink("43N"));
        // A bare number gets its testament suffix added. "Jo 3:16" resolves through its leading
        // abbreviation, with the verse reference ignored. The lower-case "psa" still resolves to
        // 19O.
        assertEquals("40N", ThemeHelper.bookFromLink("40"));
        assertEquals("43N", ThemeHelper.bookFromLink("Jo 3:16"));
        assertEquals("19O", ThemeHelper.bookFromLink("psa"));
    }

    @Test
    public void chapterCountsAndNamesFollowTheBook() {
        assertEquals(50, ThemeHelper.chapterCount("01O"));
        assertEquals(150, ThemeHelper.chapterCount("19O"));
        assertEquals(4, ThemeHelper.chapterCount("39O"));
        assertEquals(28, ThemeHelper.chapterCount("40N"));
        assertEquals(22, ThemeHelper.chapterCount("66N"));
        // Each names array is indexed by bookIndex. 43N therefore sits at position 42 in every
        // version's list, and only the version id changes the language.
        assertEquals("João", ThemeHelper.bookNames("acf", context)[ThemeHelper.bookIndex("43N")]);
        assertEquals("John", ThemeHelper.bookNames("kjv", context)[42]);
        assertEquals("Juan", ThemeHelper.bookNames("rvr1960", context)[42]);
    }

    @Test
    public void eachModeHasItsThemeWithAndWithoutActionBar() {
        Set<Integer> themes = new HashSet<>();
        // Sixteen modes, each with and without an action bar, must give 16 × 2 = 32 distinct style
        // ids. Only modes 1 and 15 count as dark.
        for (int mode = 0; mode < 16; mode++) {
            themes.add(ThemeHelper.themeFor(mode, true));
            themes.add(ThemeHelper.themeFor(mode, false));
            assertEquals(mode == 1 || mode == 15, ThemeHelper.isDarkMode(mode));
        }
        assertEquals(32, themes.size());
        // A null mode falls back to the base AppTheme.
        assertEquals(R.style.AppTheme, ThemeHelper.themeFor(null, true));
        // Blue (7) colours the toolbar blue; the no-action-bar variant keeps the colour.
        Context blue = new ContextThemeWrapper(context, ThemeHelper.themeFor(7, false));
        assertEquals(Color.parseColor("#1976D2"), ThemeHelper.attrColor(blue, R.attr.colorPrimary));
        // Modes 0 and 1 must give different text colours, since mode 1 is dark.
        assertNotEquals(ThemeHelper.textColor(context, 0), ThemeHelper.textColor(context, 1));
    }

    @Test
    public void markerColourByNameHexOrNothing() {
        // A marker value is tried as a known name first. "amarelo" maps to a fixed colour.
        // Otherwise six hex digits without '#' are parsed directly. An unknown name or null gives
        // transparent.
        assertEquals(Color.parseColor("#FFF59D"), ThemeHelper.markerBackground("amarelo", context));
        assertEquals(Color.parseColor("#ff8800"), ThemeHelper.markerBackground("ff8800", context));
        assertEquals(Color.TRANSPARENT, ThemeHelper.markerBackground("naoexiste", context));
        assertEquals(Color.TRANSPARENT, ThemeHelper.markerBackground(null, context));
        // Unmarked text follows the theme; marked text is dark on a light colour, light on a dark one.
        assertEquals(ThemeHelper.textColor(context, 1), ThemeHelper.markerTextColor("naoexiste", context, 1));
        // Contrast follows the background rather than the mode. The yellow gets black text even in
        // dark mode 1, and the dark 102030 gets white text even in light mode 0.
        assertEquals(Color.BLACK, ThemeHelper.markerTextColor("amarelo", context, 1));
        assertEquals(Color.WHITE, ThemeHelper.markerTextColor("102030", context, 0));
    }

    @Test
    public void versionLanguageDecidesNamesAndChecks() {
        // checkLanguage pairs a version with a language code, and "apostolica" is accepted against
        // itself. checkLingua returns the base name for a Portuguese version and "_en"-suffixed
        // for "niv" with "en". Without the unlock flag 01O is open and 43N is locked.
        assertTrue(ThemeHelper.checkLanguage("acf", "pt"));
        assertTrue(ThemeHelper.checkLanguage("apostolica", "apostolica"));
        assertFalse(ThemeHelper.checkLanguage("niv", "pt"));
        assertEquals("aulas", ThemeHelper.checkLingua("acf", "pt", "aulas"));
        assertEquals("aulas_en", ThemeHelper.checkLingua("niv", "en", "aulas"));
        assertTrue(ThemeHelper.isBookUnlocked("01O", false));
        assertFalse(ThemeHelper.isBookUnlocked("43N", false));
        assertTrue(ThemeHelper.isBookUnlocked("43N", true));
    }
}
