/*
 * Drives the profile tab of YourAppMainActivity. openProfileTab selects perfil_menu in the bottom
 * navigation and takes PerfilFragment as the primary fragment of the NavHostFragment. Tests then
 * read the header texts, tap cards in profileRecycler and build the options menu by hand to see
 * whether logout is offered. Database values are read back with single-value listeners. Sign-in
 * goes through AuthStandInActivity, whose result is handed back to the main screen with
 * receiveResult. Reading progress comes from per-book "readtotal_" counts in the "Options"
 * preferences.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.auth.AuthStandInActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.pelnevio.bibleoffline_pt_kja.R;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.bookmark.CardBookmark;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.YourAppMainActivity;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The profile tab of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class PerfilFragmentTest {
    /**
     * Both fields are set by openProfileTab, so the other helpers can only be used after it.
     */
    private YourAppMainActivity main;
    private PerfilFragment profile;

    @Before
    public void setUp() {
        // Registers Picasso's content provider so Picasso is initialised before the profile screen
        // is built.
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void openProfileTab() {
        main = Robolectric.buildActivity(YourAppMainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.perfil_menu);
        // Idling lets the navigation switch to the profile destination before the fragment is
        // looked up.
        idle();
        NavHostFragment host = (NavHostFragment) main.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        // The primary navigation fragment is the destination now shown; the cast fails if another
        // tab is current.
        profile = (PerfilFragment) host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    private String shown(int id) {
        return ((TextView) profile.requireView().findViewById(id)).getText().toString();
    }

    /** Taps the profile card at this position and returns the screen it started. */
    private Intent tapCard(int position) {
        // A 480x4000 layout lets all eight cards be bound, so the child index equals the card's
        // adapter position.
        RecyclerView cards = profile.requireView().findViewById(R.id.profileRecycler);
        cards.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        cards.layout(0, 0, 480, 4000);
        cards.getChildAt(position).findViewById(R.id.itemLayout).performClick();
        idle();
        return shadowOf(main).getNextStartedActivity();
    }

    private boolean logoutOffered() {
        // A fresh MenuBuilder is filled by the fragment's own onCreateOptionsMenu, so the check
        // reflects the current sign-in state.
        Menu menu = new MenuBuilder(main);
        profile.onCreateOptionsMenu(menu, main.getMenuInflater());
        return menu.findItem(R.id.logout).isVisible();
    }

    /** Runs the stand-in sign-in screen the profile started and hands its result back. */
    private void signInThroughTheStandIn() {
        // The sign-in screen is started for a result, so its Intent comes from the for-result
        // queue.
        Intent signIn = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(AuthStandInActivity.class.getName(), signIn.getComponent().getClassName());
        ActivityController<AuthStandInActivity> screen = Robolectric.buildActivity(AuthStandInActivity.class, signIn).setup();
        // android.R.id.button1 is the positive dialog button; clicking it sets the sign-in
        // screen's result Intent.
        screen.get().findViewById(android.R.id.button1).performClick();
        // Returns RESULT_OK with that Intent to the main screen; idling then lets the profile
        // react.
        shadowOf(main).receiveResult(signIn, Activity.RESULT_OK, shadowOf(screen.get()).getResultIntent());
        idle();
    }

    private static Object valueAt(String path) {
        // The one-element array lets the anonymous listener hand back the value; the result is
        // null if nothing is stored or the read is cancelled.
        Object[] out = new Object[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot s) { out[0] = s.getValue(); }
            @Override public void onCancelled(DatabaseError e) { }
        });
        idle();
        return out[0];
    }

    @Test
    public void aSignedInUserSeesNameCardsAndReadingProgress() {
        FirebaseAuth.getInstance().updateCurrentUser(new FirebaseUser("uid-ana", "password", "Ana", "ana@example.org"));
        // Genesis, Psalms and Matthew read: 228 of the Bible's 1189 chapters.
        RuntimeEnvironment.getApplication().getSharedPreferences("Options", 0).edit()
                .putInt("readtotal_01O", 50).putInt("readtotal_19O", 150).putInt("readtotal_40N", 28).commit();
        openProfileTab();

        assertEquals("Ana", shown(R.id.profileName));
        // 50 + 150 + 28 = 228 chapters; 228 / 1189 ≈ 0.192, shown as the whole percent 19 with a
        // space on each side.
        assertEquals(" 19% ", shown(R.id.progressText));
        // Eight cards; the helpers tap position 7 for backup and positions 2 and 3 for the
        // bookmark and marker cards.
        assertEquals(8, ((RecyclerView) profile.requireView().findViewById(R.id.profileRecycler)).getAdapter().getItemCount());
        assertTrue(logoutOffered());

        profile.requireView().findViewById(R.id.snovo).performClick();
        assertEquals(LoginProfileActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(BackupActivity.class.getName(), tapCard(7).getComponent().getClassName());

        // The bookmark and coloured-marker cards open the same screen on their own tab.
        assertEquals(CardBookmark.class.getName(), tapCard(2).getComponent().getClassName());
        // The bookmark card stores "posicao" 0 and the marker card stores 1, which CardBookmark
        // uses to choose its tab.
        assertEquals(0, main.getSharedPreferences("Options", 0).getInt("posicao", -1));
        tapCard(3);
        assertEquals(1, main.getSharedPreferences("Options", 0).getInt("posicao", -1));
    }

    @Test
    public void signingInFromTheHeaderShowsTheUserAndSyncsTheProfile() {
        FirebaseAuth.getInstance().signOut();
        openProfileTab();
        // With no user, the header falls back to the app name and logout is hidden.
        assertEquals(main.getString(R.string.app_name), shown(R.id.profileName));
        assertFalse(logoutOffered());

        profile.requireView().findViewById(R.id.snovo).performClick();
        signInThroughTheStandIn();

        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // The user returned by sign-in is named "Leitor". The profile shows that name and writes
        // username, email and "android" as os under users/<uid>.
        assertEquals("Leitor", shown(R.id.profileName));
        assertEquals("Leitor", valueAt("users/" + uid + "/username"));
        assertEquals("leitor@localhost", valueAt("users/" + uid + "/email"));
        assertEquals("android", valueAt("users/" + uid + "/os"));
    }

    @Test
    public void theBackupCardWithoutAUserSignsInFirstThenOpensTheBackup() {
        FirebaseAuth.getInstance().signOut();
        openProfileTab();
        // Without a user, the backup card starts sign-in first; after a successful result the
        // backup screen opens.
        assertEquals(AuthStandInActivity.class.getName(), tapCard(7).getComponent().getClassName());

        signInThroughTheStandIn();
        assertEquals(BackupActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Depth-first search of the view tree for a TextView whose text equals the given string
     * exactly.
     */
    private static boolean showsText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) if (showsText(group.getChildAt(i), text)) return true;
        }
        return false;
    }

    @Test
    public void backingOutOfSignInOpensNothingAndSaysSo() {
        FirebaseAuth.getInstance().signOut();
        openProfileTab();
        Intent signIn = tapCard(7);
        // A cancelled sign-in result is delivered for the backup card's request.
        shadowOf(main).receiveResult(signIn, Activity.RESULT_CANCELED, new Intent());
        idle();

        assertNull(shadowOf(main).getNextStartedActivity());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // Nothing is started, no user is set, and the cancellation message appears somewhere in
        // the window.
        assertTrue(showsText(main.getWindow().getDecorView(), main.getString(R.string.sign_in_cancelled)));
    }

    @Test
    public void loggingOutReturnsTheHeaderToTheApp() {
        FirebaseAuth.getInstance().updateCurrentUser(new FirebaseUser("uid-ana", "password", "Ana", "ana@example.org"));
        openProfileTab();
        Menu menu = new MenuBuilder(main);
        profile.onCreateOptionsMenu(menu, main.getMenuInflater());
        // Choosing logout shows a confirmation dialog; only its positive button signs out, after
        // which the header and menu return to the signed-out state.
        profile.onOptionsItemSelected(menu.findItem(R.id.logout));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(main.getString(R.string.app_name), shown(R.id.profileName));
        assertFalse(logoutOffered());
    }
}
