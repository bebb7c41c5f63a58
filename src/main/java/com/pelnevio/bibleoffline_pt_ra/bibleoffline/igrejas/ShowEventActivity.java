/*
 * Shows one church event on screen and lets its owner edit or delete it. The event's fields come
 * either from the launching Intent's extras, or, when the extras carry an "id", from a one-time
 * read of that event in the Realtime Database. Both paths fill the same fields and then call
 * displayEvent, which binds the views and wires the map, share, edit and delete actions. Deletion
 * removes the event's database entries, its GeoFire location and its stored image, then returns to
 * MainIgrejasActivity. Event images are fetched off the main thread by an inner AsyncTask.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.igrejas;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.pelnevio.bibleoffline_pt_kja.R;
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper;
import com.firebase.geofire.GeoFire;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;

import app.model.EventItem;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ShowEventActivity extends AppCompatActivity {

    /**
     * Holds the "Options" preferences, which supply the theme mode and the Bible version put into
     * shared links.
     */
    private SharedPreferences prefs;
    /**
     * The theme mode read from preferences, and the repeat flag where 1 means a weekly event. Any
     * other value leaves the stored dates as they are.
     */
    Integer mode, frequency;
    /**
     * Event data filled by onCreate before displayEvent runs; dateText is later overwritten with
     * the next weekly date and is also reused in the share link.
     */
    String name, description, eventId, ownerId, address, churchName, imageUrl, placeId, linkedEventId, dateText;
    /**
     * Start and end times in epoch milliseconds; displayEvent unboxes them, so they must be set
     * before it is called.
     */
    Long startMillis, endMillis;
    TextView descView, dateLabelView, endTimeView, churchView, addressView, frequencyView, nextLabelView;

    ImageView imageView;
    LinearLayout placesLayout, placesInnerLayout;
    /**
     * Map coordinates for openMap; they are only read from the extras, so on the linked-id path
     * they keep their default of 0.
     */
    double latitude, longitude;
    String bibleVersion;

    /**
     * Set again in onCreate for a linked id and in the delete handler before any writes.
     */
    private DatabaseReference dbRoot;
    private DatabaseReference geoFireRef;


    /**
     * URL-encodes one query value as UTF-8. String.valueOf turns a null argument into the text
     * "null". For example, "Rua A" encodes to "Rua+A" and the replace makes it "Rua%20A"; a
     * literal plus sign is already encoded as "%2B", so only spaces are changed.
     */
    private static String enc(String value) throws UnsupportedEncodingException {
        // Spaces stay "%20", as the shared links have always written them.
        return URLEncoder.encode(String.valueOf(value), "UTF-8").replace("+", "%20");
    }

    /**
     * Opens a geo: URI with the stored coordinates and the address as the query, so a maps app can
     * show the place.
     */
    private void openMap() {

        Intent viewIntent =
                new Intent("android.intent.action.VIEW",
                        Uri.parse("geo:" +latitude + "," + longitude+"?q=" + address));
        startActivity(viewIntent);

    }


    /**
     * Supplies the app-indexing view action that onStart starts and onStop ends.
     */
    public com.google.firebase.appindexing.Action getAppIndexingAction() {

        return com.google.firebase.appindexing.builders.Actions.newView("ShowEvent", "https://[ENTER-YOUR-URL-HERE]");
    }

    /**
     * Needs name, description, startMillis, endMillis, frequency and the other event fields set
     * first, and the layout already inflated by onCreate.
     */
    public void displayEvent() {

        Date start = new Date(startMillis);
        Date end = new Date(endMillis);
        // One formatter, with a long date and a short time in the device locale, is used for the
        // start date, the end date and the weekly next date.
        DateFormat dFormat = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT, Locale.getDefault());

        dateText = dFormat.format(start);
        String endDateText = dFormat.format(end);

        descView= (TextView) findViewById(R.id.desc);
        dateLabelView = (TextView) findViewById(R.id.dataLabel);
        endTimeView = (TextView) findViewById(R.id.dataLabel2);
        churchView = (TextView) findViewById(R.id.igreja);
        addressView = (TextView) findViewById(R.id.local);
        imageView = (ImageView) findViewById(R.id.event_image);
        frequencyView = (TextView) findViewById(R.id.datafTextView);
        nextLabelView = (TextView) findViewById(R.id.dataiTextView);
        placesLayout = (LinearLayout) findViewById(R.id.placesIntent);
        placesInnerLayout = (LinearLayout) findViewById(R.id.placesIntentIn);

        descView.setText(description);
        dateLabelView.setText(dateText);
        endTimeView.setText(endDateText);
        churchView.setText(churchName);
        addressView.setText(address);

        CollapsingToolbarLayout mCollapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.toolbar_layout);
        mCollapsingToolbarLayout.setTitle(name);


        // The outer places row, its inner row and the address text all open the same map view.
        placesLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                openMap();
            }
        });

        placesInnerLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                openMap();
            }
        });

        addressView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v2) {

                openMap();
            }
        });

        // For weekly events the start label shows the next date on which the event falls, not the
        // stored first date.
        if (frequency == 1) {

            nextLabelView.setText(getString(R.string.event_next));

            Calendar cal = Calendar.getInstance();
            // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday).
            int d = cal.get(Calendar.DAY_OF_WEEK);

            Calendar calstart = Calendar.getInstance();
            calstart.setTime(start);
            int start_d = calstart.get(Calendar.DAY_OF_WEEK);

            int delta;

            // delta is the number of days until the start weekday, from 0 to 6. If today is
            // Tuesday (3) and the event starts on Friday (6), delta is 3. If today is Friday (6)
            // and the event is on Tuesday (3), delta is 7 - (6 - 3) = 4. On the same weekday delta
            // is 0, so today's date is used.
            if (d <=  start_d) {

                delta = start_d - d;
            }
            else {

                delta = 7 - (d - start_d);
            }

            cal.add(Calendar.DATE, delta);
            // Keeps the new date but takes the hour and minute from the stored start time.
            cal.set(Calendar.MINUTE, calstart.get(Calendar.MINUTE));
            cal.set(Calendar.HOUR_OF_DAY, calstart.get(Calendar.HOUR_OF_DAY));
            cal.setTimeZone(calstart.getTimeZone());

            dateText = dFormat.format(cal.getTime());
            dateLabelView.setText(dateText);

            // The second line reads as weekday and start time followed by the end time, for
            // example "Sun, 09h00 - 11h00".
            SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, HH'h'mm", Locale.getDefault());
            SimpleDateFormat dateFormatEnd = new SimpleDateFormat(" - HH'h'mm", Locale.getDefault());
            String startTimeDate = dateFormat.format(cal.getTime());
            String endTimeDate = dateFormatEnd.format(end);
            String fullTimeDate = startTimeDate + endTimeDate;
            endTimeView.setText(fullTimeDate);

            frequencyView.setText(getString(R.string.event_weekly));
        }

        // The image loads in the background only when a URL was supplied.
        if (imageUrl != null) {

            new ImageLoadTask(imageView).execute(imageUrl);

        }
        // Builds a share link from the version, name, address, current dateText, church name, id
        // and image URL, then offers it through the system share chooser.
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                try {

                    // Each parameter value is URL-encoded before it goes into the link.
                    String s ="https://churchapp.example/app/eventos.php?"+
                            "versao="+enc(bibleVersion)+"&nome="+enc(name)+"&endereco="+enc(address)+"&data="+enc(dateText)+
                            "&place="+enc(churchName)+"&id="+enc(eventId)+"&url="+enc(imageUrl);

                    // Escape spaces
                    s = s.replace(" ","%20");

                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share));
                    sendIntent.putExtra(Intent.EXTRA_TEXT, s);
                    startActivity(Intent.createChooser(sendIntent, getString(R.string.share_dialog)));

                }
                catch (Exception e) {

                }

            }
        });

        // The edit and delete buttons stay hidden unless a user is signed in and that user's uid
        // matches ownerId. A null ownerId throws inside this try, and the buttons stay hidden.
        try {

            FirebaseUser mUser;
            mUser = FirebaseAuth.getInstance().getCurrentUser();
            if (mUser != null && ownerId.contentEquals(mUser.getUid())) {

                Button editButton = (Button) findViewById(R.id.editButton);

                editButton.setVisibility(View.VISIBLE);

                editButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {

                        // The edit screen receives only the event key and has to load the rest
                        // itself.
                        Intent editIntent = new Intent(ShowEventActivity.this, EditEventActivity.class);
                        Bundle b = new Bundle();

                        b.putString("key", eventId);

                        editIntent.putExtras(b); //aqui vc passa o objeto
                        startActivity(editIntent);

                    }
                });

                Button deleteButton = (Button) findViewById(R.id.deleButton);

                deleteButton.setVisibility(View.VISIBLE);

                deleteButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {

                        // Deletion runs only after the user confirms, and the dialog cannot be
                        // dismissed by tapping outside it.
                        AlertDialog.Builder dialog = new AlertDialog.Builder(
                                ShowEventActivity.this);
                        dialog.setMessage(getString(R.string.event_del_dialog))
                                .setCancelable(false)
                                .setPositiveButton(getString(R.string.yes),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                                int id) {


                                                dbRoot = FirebaseDatabase.getInstance().getReference();
                                                geoFireRef = FirebaseDatabase.getInstance().getReference("/eventos/geofire");
                                                final GeoFire geoFire = new GeoFire(geoFireRef);

                                                // Besides the main node at eventos/<id>, the event
                                                // is indexed under its owner's user node and its
                                                // church node, and it has a GeoFire location keyed
                                                // by the same id.
                                                DatabaseReference eventsRef = dbRoot.child("eventos");
                                                final DatabaseReference eventRef = eventsRef.child(eventId);

                                                // Each index removal has its own try, so an
                                                // exception from one path does not stop the
                                                // remaining removals.
                                                try {

                                                    DatabaseReference userRef = dbRoot.child("users");
                                                    DatabaseReference userRef2 = userRef.child(ownerId);
                                                    userRef2.child("eventos").child(eventId).removeValue();

                                                }
                                                catch (Exception e) {

                                                }

                                                try {
                                                    DatabaseReference churchRef = dbRoot.child("igrejas");
                                                    DatabaseReference churchRef2 = churchRef.child(placeId);
                                                    churchRef2.child("eventos").child(eventId).removeValue();

                                                }
                                                catch (Exception e) {

                                                }

                                                // The GeoFire location goes first, then the event
                                                // node itself.
                                                geoFire.removeLocation(eventId);
                                                eventRef.removeValue();

                                                Log.v("Evento", String.valueOf(imageUrl));

                                                // A null or empty imageUrl means there is no stored
                                                // image. The storage path
                                                // is built from eventId, not from imageUrl.
                                                if (imageUrl != null && imageUrl.length() > 0) {
                                                    FirebaseStorage storage = FirebaseStorage.getInstance();

                                                    // The stored image is always at eventos/<eventId>.
                                                    String fullPath = "eventos/"+eventId;

                                                    storage.getReference().child(fullPath).delete().addOnSuccessListener(new OnSuccessListener<Void>() {
                                                        @Override
                                                        public void onSuccess(Void aVoid) {

                                                        }
                                                    }).addOnFailureListener(new OnFailureListener() {
                                                        @Override
                                                        public void onFailure(Exception exception) {

                                                        }
                                                    });
                                                }


                                                // Opens the church list as soon as the removals have
                                                // been issued, without waiting for their results.
                                                startActivity(new Intent(ShowEventActivity.this, MainIgrejasActivity.class));

                                            }
                                        });

                        // "No" only closes the dialog and changes nothing.
                        dialog.setNegativeButton(getString(R.string.no),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog,
                                            int id) {

                                        dialog.cancel();

                                    }
                                });

                        AlertDialog alertDialog = dialog.create();

                        alertDialog.show();
                    }
                });
            }
        }
        catch (Exception e) {

        }
    }

    @Override

    protected void onCreate(Bundle savedInstanceState) {

        // The theme has to be chosen before setContentView, which comes later, so that the layout
        // is inflated with it.
        super.onCreate(savedInstanceState);

        BackupManager bm = new BackupManager(this);
        prefs = getSharedPreferences("Options", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // A mode of 0, the default, keeps the manifest theme; values from 1 up go through
        // ThemeHelper.
        mode = prefs.getInt("modo", 0);
        bibleVersion = prefs.getString("versaob", getString(R.string.versaob) );

        if (mode >= 1) {

            // Set the theme mode from the stored preferences
            setTheme(ThemeHelper.themeFor(mode, false));

        }

        setContentView(R.layout.activity_show_event);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The Up arrow is handled in onOptionsItemSelected, where it finishes the activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // An exception while reading the extras leaves the screen unfilled but keeps the activity
        // open.
        try {

            Bundle bundle = getIntent().getExtras();

            if (bundle != null) {

                // An "id" extra means only the key is known, so the event is read once from
                // eventos/<id>. Without it, every field is expected in the extras.
                if (bundle.getString("id") != null) {

                    linkedEventId = bundle.getString("id");
                    Log.v("App Links N", linkedEventId);

                    dbRoot = FirebaseDatabase.getInstance().getReference();
                    DatabaseReference eventsRef = dbRoot.child("eventos");
                    DatabaseReference eventRef = eventsRef.child(linkedEventId);

                    eventRef.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            // A missing node deserializes to null, and then nothing is shown.
                            EventItem newEventItem = dataSnapshot.getValue(EventItem.class);
                            if (newEventItem == null) {
                                return;
                            }
                            name = newEventItem.nome;
                            description = newEventItem.desc;
                            eventId = linkedEventId;
                            address = newEventItem.endereco;
                            startMillis = newEventItem.dataini;
                            endMillis = newEventItem.datafim;
                            churchName = newEventItem.place_name;
                            imageUrl = newEventItem.url_image;
                            ownerId = newEventItem.uid;
                            placeId = newEventItem.place_id;
                            frequency = newEventItem.freq;
                            displayEvent();
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
                } else {

                    // Missing keys give null Strings, 0 for the Long times (the epoch), and 0 for
                    // frequency and the coordinates.
                    name = bundle.getString("nome");
                    description = bundle.getString("desc");
                    eventId = bundle.getString("key");
                    address = bundle.getString("endereco");
                    startMillis = bundle.getLong("dataini");
                    endMillis = bundle.getLong("datafim");
                    churchName = bundle.getString("igreja");
                    imageUrl = bundle.getString("url_image");
                    ownerId = bundle.getString("uid");
                    placeId = bundle.getString("place_id");
                    frequency = bundle.getInt("freq", 0);
                    latitude = bundle.getDouble("latitude", 0);
                    longitude = bundle.getDouble("longitude", 0);
                    displayEvent();
                }
            }
        }
        catch(Exception e) {

        }

        // In dark mode the Up and overflow icons and the title are tinted white (-1 is opaque
        // white) so they stay visible.
        if (ThemeHelper.isDarkMode(mode)) {

            Drawable navigationIcon = toolbar.getNavigationIcon();
            assert navigationIcon != null;
            final int tint = getResources().getColor(R.color.white);
            navigationIcon.setColorFilter(tint, PorterDuff.Mode.SRC_ATOP);
            Drawable drawable = toolbar.getOverflowIcon();
            assert drawable != null;
            drawable.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
            toolbar.setTitleTextColor(-1);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes this screen, and other items go to the default handling.
        switch (item.getItemId()) {

            case android.R.id.home:

                finish();
                return true;
            default:

                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Starting the app-indexing action here pairs with ending it in onStop.
     */
    @Override
    public void onStart() {
        super.onStart();

        com.google.firebase.appindexing.FirebaseUserActions.getInstance().start(getAppIndexingAction());
    }

    @Override
    public void onStop() {

        com.google.firebase.appindexing.FirebaseUserActions.getInstance().end(getAppIndexingAction());
        super.onStop();
    }

    /**
     * Downloads an image from a URL on a background thread and puts it into the given ImageView on
     * the main thread.
     */
    private class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {

        ImageView imageTarget;

        public ImageLoadTask(ImageView imageTarget){
            this.imageTarget = imageTarget;
        }

        @Override
        protected Bitmap doInBackground(String... params) {

            String urlStr = params[0];
            Bitmap bitmap = null;
            try{
                URL url = new URL(urlStr);
                // The stream is closed in finally even when decoding throws.
                InputStream in = url.openStream();
                try {
                    bitmap = BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                }
            }catch(Exception e){
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            imageTarget.setImageBitmap(result);
        }
    }

}
