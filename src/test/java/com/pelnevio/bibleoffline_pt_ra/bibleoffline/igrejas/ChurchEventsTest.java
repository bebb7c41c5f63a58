/*
 * Robolectric tests for the church events feature. They fill and save the add-event form, read the
 * saved records back from the eventos database node, and open the events map at a fixed device
 * position to check what is listed. Addresses are resolved by SampleGeocoderShadow, so the address
 * text decides where an event is placed and whether it is saved at all. After every save, load or
 * location change the main looper is idled, so that asynchronous callbacks have run before
 * anything is asserted.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.igrejas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.location.LocationServices;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.pelnevio.bibleoffline_pt_kja.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Every test here resolves addresses through SampleGeocoderShadow, so only its SE and RIO strings
 * map to coordinates.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SampleGeocoderShadow.class)
public class ChurchEventsTest {

    @Before
    public void signIn() {
        // Signs in as uid-ana before each test. Saved events carry this uid, and the delete and
        // edit tests rely on the signed-in user being the event's owner.
        FirebaseAuth.getInstance().updateCurrentUser(new FirebaseUser("uid-ana", "password", "Ana", "ana@example.org"));
        // Fine location is granted up front so the map screen can use the mock location that
        // openMapAt sets.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Fills the form and picks start and end (date, then time) in the two dialogs. */
    private AddEventActivity fillEvent(String title, String address) {
        AddEventActivity add = Robolectric.buildActivity(AddEventActivity.class).setup().get();
        ((EditText) add.findViewById(R.id.nome)).setText(title);
        ((EditText) add.findViewById(R.id.desc)).setText("Culto de louvor");
        ((EditText) add.findViewById(R.id.local)).setText(address);
        ((EditText) add.findViewById(R.id.igreja)).setText("Igreja Central");
        // Each date field opens a dialog that first takes a date and then a time. The first OK
        // confirms the date page, the picker is set to 19:30, and the second OK confirms the time,
        // so both start and end read 19:30.
        for (int id : new int[]{R.id.dateIntent, R.id.dateIntent2}) {
            add.findViewById(id).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            dialog.findViewById(R.id.okButton).performClick();
            ((TimePicker) dialog.findViewById(R.id.timePicker1)).setHour(19);
            ((TimePicker) dialog.findViewById(R.id.timePicker1)).setMinute(30);
            dialog.findViewById(R.id.okButton).performClick();
        }
        return add;
    }

    /**
     * Reads the eventos node once and returns its children, skipping the child keyed geofire so
     * that only event records are counted. The list is filled only inside the callback, so the
     * looper is idled before returning. If the read is cancelled, the list stays empty.
     */
    private static List<DataSnapshot> events() {
        List<DataSnapshot> list = new ArrayList<>();
        FirebaseDatabase.getInstance().getReference().child("eventos").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot s) {
                for (DataSnapshot c : s.getChildren()) if (!"geofire".equals(c.getKey())) list.add(c);
            }
            @Override public void onCancelled(DatabaseError e) { }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    /** Opens the events screen with the device at (lat, lon) and returns the list. */
    private RecyclerView openMapAt(double lat, double lon) {
        MainIgrejasActivity main = Robolectric.buildActivity(MainIgrejasActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        EventsMapFragment map = (EventsMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.igrejas_container);
        Location here = new Location("test");
        here.setLatitude(lat);
        here.setLongitude(lon);
        // The mock location goes through the fragment's own apiClient. Idling afterwards lets the
        // nearby query fill the list.
        LocationServices.FusedLocationApi.setMockLocation(map.apiClient, here);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rv = main.findViewById(R.id.rv);
        // A fixed 480x800 measure and layout makes the RecyclerView bind its rows; without it,
        // getChildAt(0) would find no child.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 800);
        return rv;
    }

    @Test
    public void addedEventNearThePointIsListedOnTheMap() {
        AddEventActivity add = fillEvent("Vigília de oração", SampleGeocoderShadow.SE);
        assertTrue(((TextView) add.findViewById(R.id.dataLabel)).getText().toString().contains("19:30"));
        add.findViewById(R.id.salvarButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // A successful save starts MainIgrejasActivity. getNextStartedActivity consumes that
        // intent, so later calls see only newer starts.
        Intent next = shadowOf(add).getNextStartedActivity();
        assertEquals(MainIgrejasActivity.class.getName(), next.getComponent().getClassName());
        List<DataSnapshot> saved = events();
        assertEquals(1, saved.size());
        assertEquals("uid-ana", saved.get(0).child("uid").getValue());
        // place_name holds the church field's text, not the address.
        assertEquals("Igreja Central", saved.get(0).child("place_name").getValue());

        // SE resolves to (-23.5503, -46.6340). That is 0.0023° of latitude (about 256 m) and
        // 0.0020° of longitude (about 204 m at this latitude) from the device, roughly 0.3 km in
        // all, which must fall inside the search radius.
        RecyclerView rv = openMapAt(-23.5480, -46.6360);
        assertEquals(1, rv.getAdapter().getItemCount());
        TextView name = rv.getChildAt(0).findViewById(R.id.person_name);
        assertEquals("Vigília de oração", name.getText().toString());
        assertEquals(View.INVISIBLE, ((View) rv.getParent()).findViewById(R.id.nodata).getVisibility());
    }

    @Test
    public void eventsBeyondTheSearchRadiusAreNotListed() {
        // RIO resolves to (-22.9035, -43.1740), about 360 km from the device point used below. The
        // search radius must therefore lie between roughly 0.3 km and 360 km for both map tests to
        // pass.
        fillEvent("Culto no Rio", SampleGeocoderShadow.RIO).findViewById(R.id.salvarButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView rv = openMapAt(-23.5480, -46.6360);
        assertEquals(0, rv.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, ((View) rv.getParent()).findViewById(R.id.nodata).getVisibility());
    }

    @Test
    public void returningAfterTheImageUploadSavesNoSecondTime() {
        AddEventActivity add = fillEvent("Vigília de oração", SampleGeocoderShadow.SE);
        // With an image picked, this save is followed by an upload_completed local broadcast
        // carrying the download URL, and only then is navigation to the main screen expected.
        add.findViewById(R.id.imagemIntent).performClick();
        shadowOf(add).receiveResult(shadowOf(add).getNextStartedActivity(), android.app.Activity.RESULT_OK,
                new Intent().setData(android.net.Uri.parse("content://media/external/images/1")));
        add.findViewById(R.id.salvarButton).performClick();
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(add).sendBroadcast(new Intent("upload_completed")
                .putExtra("extra_download_url", android.net.Uri.parse("https://example.org/vigilia.jpg")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainIgrejasActivity.class.getName(), shadowOf(add).getNextStartedActivity().getComponent().getClassName());

        // Cycling the activity through pause, stop, restart, start and resume must not save or
        // navigate again. Because the first intent was already consumed above, null here means
        // nothing new was started.
        android.app.Instrumentation instrumentation = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(add);
        instrumentation.callActivityOnStop(add);
        instrumentation.callActivityOnRestart(add);
        instrumentation.callActivityOnStart(add);
        instrumentation.callActivityOnResume(add);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(add).getNextStartedActivity());
    }

    @Test
    public void unknownAddressSavesNothing() {
        // The shadow returns no Address for this text, so the save must neither navigate nor write
        // an event.
        AddEventActivity add = fillEvent("Sem endereço", "Rua que não existe");
        add.findViewById(R.id.salvarButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(shadowOf(add).getNextStartedActivity());
        assertTrue(events().isEmpty());
    }

    @Test
    public void tappingAListedEventShowsItAndItsOwnerCanDeleteIt() {
        fillEvent("Vigília de oração", SampleGeocoderShadow.SE).findViewById(R.id.salvarButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rv = openMapAt(-23.5480, -46.6360);
        // Tapping the only row starts ShowEventActivity with the event's fields as extras,
        // including the church name under igreja.
        rv.getChildAt(0).performClick();
        Intent show = shadowOf((android.app.Activity) rv.getContext()).getNextStartedActivity();
        assertEquals(ShowEventActivity.class.getName(), show.getComponent().getClassName());
        assertEquals("Igreja Central", show.getStringExtra("igreja"));

        ShowEventActivity screen = Robolectric.buildActivity(ShowEventActivity.class, show).setup().get();
        assertEquals("Culto de louvor", ((TextView) screen.findViewById(R.id.desc)).getText().toString());
        // The delete button shows because uid-ana created the event. Confirming the AlertDialog's
        // positive button then removes the record from eventos.
        View delete = screen.findViewById(R.id.deleButton);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events().isEmpty());
    }

    @Test
    public void ownerEditsTheTitleFromTheEventScreen() {
        fillEvent("Vigília de oração", SampleGeocoderShadow.SE).findViewById(R.id.salvarButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String key = events().get(0).getKey();
        // Opens the event screen with a hand-built intent holding the saved key and the owner's
        // uid, without going through the map.
        Intent show = new Intent(RuntimeEnvironment.getApplication(), ShowEventActivity.class)
                .putExtra("key", key).putExtra("uid", "uid-ana").putExtra("nome", "Vigília de oração")
                .putExtra("url_image", "");
        ShowEventActivity screen = Robolectric.buildActivity(ShowEventActivity.class, show).setup().get();
        screen.findViewById(R.id.editButton).performClick();
        Intent edit = shadowOf(screen).getNextStartedActivity();
        assertEquals(key, edit.getStringExtra("key"));

        // The editor loads the stored title, so the looper is idled before the field is read.
        EditEventActivity editor = Robolectric.buildActivity(EditEventActivity.class, edit).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        EditText title = editor.findViewById(R.id.nome);
        assertEquals("Vigília de oração", title.getText().toString());
        title.setText("Vigília de sexta");
        editor.findViewById(R.id.salvarButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Each events() call reads the node afresh. The title has changed while place_name keeps
        // its saved value.
        assertEquals("Vigília de sexta", events().get(0).child("nome").getValue());
        assertEquals("Igreja Central", events().get(0).child("place_name").getValue());
    }
}
