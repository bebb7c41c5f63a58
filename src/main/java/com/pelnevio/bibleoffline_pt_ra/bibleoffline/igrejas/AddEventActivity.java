/*
 * Lets a signed-in user compose a church event (title, description, address, church, start and end
 * time, a spinner choice and an optional picture) and stores it in Firebase Realtime Database. A
 * key pushed under "eventos" in onCreate names the event node, the user's index entry, the GeoFire
 * position and the uploaded file, so every write from one screen instance shares it. A save tap
 * validates the form and geocodes the address. Without a picked image it writes at once; otherwise
 * it starts MyUploadService and waits for a local broadcast whose download URL makes refreshImage
 * call saveEvent. Picked images are decoded downsampled and rotated by EXIF only for the preview,
 * and both URIs survive recreation through the saved instance state.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.igrejas;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.backup.BackupManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.exifinterface.media.ExifInterface;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelnevio.bibleoffline_pt_kja.R;
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper;
import com.pelnevio.bibleoffline_pt_ra.android.services.MyDownloadService;
import com.pelnevio.bibleoffline_pt_ra.android.services.MyUploadService;
import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import app.model.EventItem;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class AddEventActivity extends AppCompatActivity {
    /**
     * Root reference of the database; saveEvent writes the event under eventos/<eventKey> and the
     * owner's index under users/<uid>/eventos/<eventKey> from it.
     */
    private DatabaseReference eventsRef;
    /**
     * Points at /eventos/geofire, where GeoFire keeps the event's coordinates under the same
     * eventKey, so a position lookup yields keys that match nodes under eventos.
     */
    private DatabaseReference geoRef;
    Button saveButton;
    /**
     * Only the preview shown in imageView; the upload sends the picked fileUri, not this
     * downsampled and rotated copy.
     */
    Bitmap photo = null;

    EditText nameEdit, descriptionEdit, placeEdit, churchEdit, imageEdit;
    LinearLayout imageLayout, dateLayout, dateLayout2;
    RelativeLayout timeLayout;
    DatePicker datePicker;
    TimePicker timePicker;
    TextView startDateLabel, startDateLabel2, endDateLabel;
    Calendar startCalendar, endCalendar;
    ImageView imageView;
    /**
     * eventKey is generated once in onCreate and reused for every write and as the upload
     * service's file key, so repeated saves from the same screen overwrite one event instead of
     * adding new ones.
     */
    String churchName, category, eventKey;
    /**
     * Geocoded coordinates of the typed address, refreshed on every save tap; null when geocoding
     * found nothing or failed, which blocks saving.
     */
    LatLng location;
    /**
     * Content URI of the picked image; when set, a save tap uploads first. It is kept across
     * recreation and replaced by handleDownloadIntent with whatever the broadcast carries, which
     * is null if the extra is absent.
     */
    private Uri fileUri = null;
    /**
     * Download URL of the finished upload; while it is non-null, refreshImage attempts the save,
     * and saveEvent clears it after writing.
     */
    private Uri downloadUrl = null;
    /**
     * Created in onCreate and registered only between onStart and onStop, so results broadcast
     * while the screen is stopped are not delivered here.
     */
    private BroadcastReceiver uploadReceiver;
    private ProgressDialog progressDialog;
    private CoordinatorLayout coordinatorLayout;
    private FirebaseAuth auth;
    private SharedPreferences preferences;
    /**
     * Value of "modo" in the "Options" preferences, 0 when absent; 1 or more selects a theme
     * through ThemeHelper before the layout is inflated.
     */
    Integer themeMode;

    /**
     * Returns the factor by which both sides are divided when decoding: 1 when the image already
     * fits, otherwise the smaller of the rounded height and width ratios. Example: 2000 high by
     * 4000 wide with a 1000 by 1000 request gives round(2.0)=2 and round(4.0)=4, so 2.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) { // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            // Taking the smaller ratio lets the less oversized side decide, so that side ends near
            // its requested size while the other may stay larger; rounding can also pick a factor
            // above the exact ratio, as 2.6 becomes 3.
            inSampleSize = Math.min(Math.round((float) height / (float) reqHeight), Math.round((float) width / (float) reqWidth));
        }
        return inSampleSize;
    } public static Bitmap decodeSampledBitmap(Context context, Uri selectedImage, int req_Width, int req_Height) { //function to decode bitmap with the required target width and a maintained aspect ratio
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only pass: decodeStream fills outWidth and outHeight in options without
        // allocating pixels.
        options.inJustDecodeBounds = true;
        InputStream imageStream = null;
        try {
            // A missing file only prints the stack trace; the stream stays null and is handed to
            // the decoder as is.
            imageStream = context.getContentResolver().openInputStream(selectedImage);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        BitmapFactory.decodeStream(imageStream, null, options);
        // The first pass has consumed the stream, so it is closed and the URI opened again for the
        // real decode.
        closeQuietly(imageStream);
        options.inSampleSize = calculateInSampleSize(options, req_Width, req_Height);
        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        try {
            imageStream = context.getContentResolver().openInputStream(selectedImage);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            imageStream = null;
        }
        // Full decode with inSampleSize applied; the returned bitmap is null if decoding fails.
        Bitmap bitmap = BitmapFactory.decodeStream(imageStream, null, options);
        closeQuietly(imageStream);
        return bitmap;
    }

    /**
     * Closes a stream and swallows IOException; null is accepted so callers can pass a stream that
     * failed to open.
     */
    private static void closeQuietly(InputStream stream) {
        if (stream == null) {
            return;
        }
        try {
            stream.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Builds a Date for the picked day, used only for display; only the date fields are set, so
     * the time of day is that of the call.
     */
    public static Date getDateFromPicker(DatePicker datePicker){
        int day = datePicker.getDayOfMonth();
        int month = datePicker.getMonth();
        int year =  datePicker.getYear();
        Calendar calendar = Calendar.getInstance();
        // DatePicker months count from 0 like Calendar months, so the value is passed unchanged.
        calendar.set(year, month, day);
        return calendar.getTime();
    }

    /**
     * Combines both pickers into one Calendar with seconds set to 0; its milliseconds become the
     * event's stored start or end.
     */
    public static Calendar getCalendarFromPickers(DatePicker datePicker, TimePicker timePicker){
        int day = datePicker.getDayOfMonth();
        int month = datePicker.getMonth();
        int year =  datePicker.getYear();
        int hour, minute;

        // getHour and getMinute exist from API 23; older devices use getCurrentHour and
        // getCurrentMinute, whose Integer results are unboxed here.
        if (Build.VERSION.SDK_INT >= 23 ){
            hour = timePicker.getHour();
            minute = timePicker.getMinute();
        } else{
            hour = timePicker.getCurrentHour();
            minute = timePicker.getCurrentMinute();
        }

        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day, hour, minute, 0);
        return calendar;

    }

    /** Compared by minute, as picked: each calendar keeps the milliseconds of when it was built. */
    private boolean endsBeforeStart() {
        // Example: a start built at 10:00:00.900 and an end at 10:00:00.100 fall in the same
        // minute, so this returns false. Either calendar being null also gives false, so callers
        // test for null themselves.
        return startCalendar != null && endCalendar != null
                && endCalendar.getTimeInMillis() / 60000 < startCalendar.getTimeInMillis() / 60000;
    }

    private void dismissProgress() {
        // The dialog is created lazily by showProgress, so it may still be null when a broadcast
        // arrives.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void launchPicker(){
        Log.d("Storage#AddEvent", "launchCamera");

        // ACTION_GET_CONTENT with an image type lets any image source answer; the chosen URI comes
        // back in onActivityResult under RC_PHOTO_PICKER.
        Intent mediaChooser = new Intent(Intent.ACTION_GET_CONTENT);
        mediaChooser.setType("image/*");
        startActivityForResult(mediaChooser, RC_PHOTO_PICKER);
    }

    private void handleDownloadIntent(Intent intent) {
        // Both extras are read unconditionally, so a broadcast without them resets downloadUrl and
        // fileUri to null.
        downloadUrl = intent.getParcelableExtra("extra_download_url");
        fileUri = intent.getParcelableExtra("extra_file_uri");

        // refreshImage saves only when the URL extra was present.
        refreshImage(auth.getCurrentUser());
    }

    private void showStartDialog() {

        // Any exception while building or showing the dialog is swallowed and no dialog appears.
        try {
            Dialog dialog = new Dialog(AddEventActivity.this);
            dialog.setContentView(R.layout.custom_dialog_date);

            Button cancelButton = dialog.findViewById(R.id.cancelButton);
            // okButton, datePicker, timePicker, timeLayout and startDateLabel are fields rebound
            // by each dialog, so the listeners below act on the views of the dialog opened last.
            okButton = dialog.findViewById(R.id.okButton); okButton.setText("Definir Data Inicial");
            // Minimum date one second before the dialog opens, so earlier days cannot be picked.
            datePicker = dialog.findViewById(R.id.datePicker1); datePicker.setMinDate(System.currentTimeMillis() - 1000);
            timeLayout = dialog.findViewById(R.id.horaLinear);
            startDateLabel = dialog.findViewById(R.id.dateLabel);
            timePicker = dialog.findViewById(R.id.timePicker1); timePicker.setIs24HourView(true);

            datePicker.setVisibility(View.VISIBLE);
            // The dialog opens in its date step; INVISIBLE rather than GONE keeps the time
            // section's space in the layout.
            timeLayout.setVisibility(View.INVISIBLE);

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The date picker's visibility is the step state: the first tap switches to
                    // the time step, the second reads both pickers and closes.
                    if (datePicker.getVisibility() == View.VISIBLE) {

                        timeLayout.setVisibility(View.VISIBLE);
                        datePicker.setVisibility(View.INVISIBLE);

                        // No locale is given, so day and month names follow the device's default
                        // locale.
                        SimpleDateFormat date = new SimpleDateFormat("EEE, MMM dd - yyyy");
                        String stringDate = date.format(getDateFromPicker(datePicker));
                        startDateLabel.setText(stringDate);
                        okButton.setText("Definir Hora Inicial");

                    } else {
                        SimpleDateFormat date2 = new SimpleDateFormat("EEE, MMM dd HH:mm - yyyy");
                        // startCalendar is set only on the second tap; cancelling earlier keeps
                        // any previous value.
                        startCalendar = getCalendarFromPickers(datePicker, timePicker);
                        String stringDate2 = date2.format(startCalendar.getTime());
                        // startDateLabel2 is the activity's label; startDateLabel belongs to the
                        // dialog and goes away with it.
                        startDateLabel2.setText(stringDate2);
                        dialog.dismiss();
                    }
                }
            });

            dialog.show();

        }catch (Exception ignored){

        }
    }

    private void showEndDialog(){
        try {
            Dialog dialog = new Dialog(AddEventActivity.this);
            dialog.setContentView(R.layout.custom_dialog_date);

            Button cancelButton = dialog.findViewById(R.id.cancelButton);
            okButton = dialog.findViewById(R.id.okButton); okButton.setText("Definir Data Final");

            datePicker = dialog.findViewById(R.id.datePicker1);
            // The end day cannot precede the start day, but an earlier hour on the same day is
            // still possible and endsBeforeStart rejects it at save. With no start picked,
            // startCalendar is null, this call throws and the catch keeps the dialog from opening.
            datePicker.setMinDate(startCalendar.getTimeInMillis());
            timeLayout = dialog.findViewById(R.id.horaLinear);
            startDateLabel = dialog.findViewById(R.id.dateLabel);

            timePicker = dialog.findViewById(R.id.timePicker1); timePicker.setIs24HourView(true);

            datePicker.setVisibility(View.VISIBLE);
            timeLayout.setVisibility(View.INVISIBLE);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            // Same two-step flow as the start dialog, ending in endCalendar and endDateLabel.
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (datePicker.getVisibility() == View.VISIBLE) {

                        timeLayout.setVisibility(View.VISIBLE);
                        datePicker.setVisibility(View.INVISIBLE);

                        SimpleDateFormat date = new SimpleDateFormat("EEE, MMM dd - yyyy");
                        String stringDate = date.format(getDateFromPicker(datePicker));
                        startDateLabel.setText(stringDate);
                        okButton.setText("Definir Hora Final");

                    } else {
                        SimpleDateFormat date2 = new SimpleDateFormat("EEE, MMM dd HH:mm - yyyy");
                        endCalendar = getCalendarFromPickers(datePicker, timePicker);
                        String stringDate2 = date2.format(endCalendar.getTime());
                        endDateLabel.setText(stringDate2);
                        dialog.dismiss();
                        // startCalendar is set here, since this dialog only opens once a start
                        // exists.
                        Log.v("Data inicial:",startCalendar.getTimeInMillis()+"");
                        Log.v("Data Final:",endCalendar.getTimeInMillis()+"");
                    }
                }
            });

            dialog.show();

        }catch (Exception ignored){

        }


    }

    Spinner frequencySpinner;
    /**
     * Position of the selected spinner entry, stored unchanged in the event; 0 until another entry
     * is picked.
     */
    Integer frequency;


    /**
     * Returns a new bitmap of the source drawn through the rotation matrix with filtering; for 90
     * or 270 degrees width and height swap.
     */
    public static Bitmap rotateBitmap(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Shows a title and message with no buttons.
     */
    private void showAlert(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title).setMessage(message);
        builder.create().show();
    }

    private void showProgress(String message) {
        // One indeterminate dialog is created on first use and reused, so later calls only change
        // its message.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(true);
        }

        progressDialog.setMessage(message);
        progressDialog.show();
    }

    /**
     * Called after upload results, from onStart and from uploadFile; it is the only route from an
     * upload to saveEvent.
     */
    private void refreshImage(FirebaseUser user) {
        // Once an uploaded image has a download URL, show the image view and save the event
        if (downloadUrl != null) {
            imageView.setVisibility(View.VISIBLE);
            imageEdit.setVisibility(View.GONE);
            saveEvent(user.getUid());
        }
    }

    /**
     * Records the URI and starts MyUploadService with the event key and the child name "eventos";
     * the result arrives later as an upload broadcast handled by the receiver built in onCreate.
     */
    private void uploadFile(Uri fileUri) {
        Log.d("Storage#AddEvent", "uploadFromUri:src:" + fileUri.toString());

        // Save the File URI
        this.fileUri = fileUri;
        // downloadUrl is cleared first, so a URL left from an earlier upload is not saved again
        // before the new upload starts.
        downloadUrl = null;
        refreshImage(auth.getCurrentUser());

        // Start MyUploadService to upload the file
        startService(new Intent(this, MyUploadService.class)
                .putExtra("extra_file_uri", fileUri)
                .putExtra("extra_file_key", eventKey)
                .putExtra("extra_child_name", "eventos")
                .setAction("action_upload"));

        // Show loading spinner
        showProgress(getString(R.string.progress_uploading));

    }

    /**
     * Writes the event, the owner's index entry and the GeoFire position under eventKey, then
     * opens MainIgrejasActivity; missing fields instead produce a snackbar and nothing is written.
     */
    private void saveEvent(String userId){
        GeoFire geoFire = new GeoFire(geoRef);

        // Empty image URL when no upload preceded the save.
        String imageUrl = "";
        if(downloadUrl != null){
            imageUrl = downloadUrl.toString();
        }

        // Repeats the save button's checks without the end-before-start test; on this path it
        // guards saves started from refreshImage after an upload.
        if( (nameEdit.getText().toString().length() == 0) || (descriptionEdit.getText().toString().length() == 0) || (placeEdit == null) || (startCalendar == null) || (endCalendar == null) || (churchName == null) || (location == null)){

            String campos = "";
            if(nameEdit.getText().toString().length() == 0 ){ campos = getString(R.string.event_titulo)+", "; }
            // Each later missing field is prepended, so with title and church missing the text
            // becomes the church label, then the title label, ending in a comma and space.
            if(descriptionEdit.getText().toString().length() == 0 ){ campos = getString(R.string.event_descricao)+", " + campos; }
            if(placeEdit == null ){ campos = getString(R.string.event_address)+", " + campos; }
            if(startCalendar == null ){ campos = getString(R.string.event_inicio)+", " + campos; }
            if(endCalendar == null ){ campos = getString(R.string.event_datend)+", " + campos; }
            if(churchName == null ){ campos = getString(R.string.event_church)+", " + campos; }

            Snackbar.make(coordinatorLayout, getString(R.string.check_login)+" "+campos,Snackbar.LENGTH_LONG).show();

        } else {

            String title = nameEdit.getText().toString();
            String description = descriptionEdit.getText().toString();
            double latitude = location.latitude;
            double longitude = location.longitude;
            EventItem newEvent;

            String address = placeEdit.getText().toString();
            newEvent = new EventItem(title, description, userId, address, startCalendar.getTimeInMillis(), endCalendar.getTimeInMillis(), churchName, imageUrl, category,  frequency);
            // The three writes are sent separately and their results are not awaited before
            // navigating away.
            eventsRef.child("eventos").child(eventKey).setValue(newEvent);
            eventsRef.child("users").child(userId).child("eventos").child(eventKey).setValue(true);
            // GeoFire stores the coordinates under eventKey in geoRef so the event can be found by
            // position.
            geoFire.setLocation(eventKey, new GeoLocation(latitude, longitude));
            startActivity(new Intent(AddEventActivity.this, MainIgrejasActivity.class));
            // Cleared so a later onStart or broadcast does not write the same event again with
            // this URL.
            downloadUrl = null;
        }


    }

    /**
     * Returns the first of up to five geocoder matches, or null when the list is null or empty
     * (get(0) throws and the catch leaves latLng null) or when the geocoder fails.
     */
    public LatLng geocodeAddress(Context context, String address) {
        LatLng latLng = null;
        Geocoder geocoder = new Geocoder(context);
        try {
            List<Address> addressList = geocoder.getFromLocationName(address, 5); //to get coordinates from location name
            if (addressList == null) {
                return null;
            }
            Address location = addressList.get(0); // first match is used
            latLng = new LatLng(location.getLatitude(), location.getLongitude());
        } catch (Exception ex) {
            // silent
        }
        return latLng;
    }

    /**
     * Reads the image bounds, shrinks the longer side to the screen width, and decodes at the
     * sampling that size implies. Example: screen 1080 wide, image 4000 by 3000: scale 1080/4000 =
     * 0.27, target about 1080 by 810, and decodeSampledBitmap gets round(3.70)=4 for both sides,
     * giving 1000 by 750.
     */
    Bitmap loadScaledBitmap(Uri uri){ // to implement a bitmap with a scale width
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        int scaleHeight, scaleWidth;
        float scale;
        InputStream imageStream = null;
        try {
            imageStream = getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        BitmapFactory.Options ops = new BitmapFactory.Options();
        ops.inJustDecodeBounds = true;
        // Bounds-only decode, as in decodeSampledBitmap.
        BitmapFactory.decodeStream(imageStream, null, ops);
        closeQuietly(imageStream);
        scaleWidth = ops.outWidth;
        scaleHeight = ops.outHeight;
        float widthFactor = width * 1.0f;//final scale will be the width must be 100% of the screen
        // Portrait images are measured by height, others by width, so the longer side is compared
        // with the screen width; a square image takes the width branch.
        if (scaleWidth < scaleHeight){//determine if image in portrait mode or landscape mode
            scale = scaleHeight * 1.0f;
            if (scale > widthFactor) {
                // Only images larger than the screen are reduced; smaller ones keep scale 1 and
                // decode at sample size 1.
                scale = widthFactor / scale; //if image size is bigger then the screen then reduce its size
            }else{scale = 1.0f;
            }
        }
        else{
            scale = scaleWidth * 1.0f;
            if (scale > widthFactor){
                scale =widthFactor/ scale;
            }else{scale = 1.0f;
            }
        }
        // Compound assignment casts the product back to int, dropping the fraction.
        scaleWidth *= scale;
        scaleHeight *= scale;

        return decodeSampledBitmap(this, uri, scaleWidth, scaleHeight);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) { // to get the image uri picked from gallery
        Log.d("Storage#AddEvent", "onActivityResult:" + requestCode + ":" + resultCode + ":" + data);
        // Only results of the picker started by launchPicker are handled; other request codes are
        // ignored.
        if (requestCode == RC_PHOTO_PICKER) {// check for the image picker request
            if (resultCode == RESULT_OK) {
                // fileUri is set before decoding, so even if the preview fails below, a later save
                // still uploads this file.
                fileUri = data.getData();
                Log.d("Storage#AddEvent", "onActivityResult:" + fileUri);
                if (fileUri != null) {
                    try {

                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = 4;
                        // The preview is decoded first, then EXIF orientation is read from a
                        // second stream over the same URI.
                        Bitmap originalBm = loadScaledBitmap(fileUri);
                        InputStream imageStream = getContentResolver().openInputStream(fileUri);
                        ExifInterface exif = new ExifInterface(imageStream);
                        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                        closeQuietly(imageStream);
                        // Only 90, 180 and 270 degree rotations are corrected; mirrored and
                        // undefined orientations keep the decoded bitmap.
                        switch (orientation) {
                            case ExifInterface.ORIENTATION_ROTATE_90:

                                photo = rotateBitmap(originalBm, 90);
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_180:
                                photo = rotateBitmap(originalBm, 180);
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_270:
                                photo = rotateBitmap(originalBm, 270);
                                break;
                            default:
                                photo = originalBm;
                                break;
                        }
                        Log.d("Storage#AddEvent", "onActivityResult:2" + photo);
                        imageView.setVisibility(View.VISIBLE);
                        imageEdit.setVisibility(View.GONE);
                        imageView.setImageBitmap(photo);
                    } catch (Exception e) {
                        // silent
                    }
                } else {
                    Log.w("Storage#AddEvent", "File URI is null");
                }
            } else {
                // Also shown when the user backs out of the picker, since that returns
                // RESULT_CANCELED.
                Toast.makeText(this, "Taking picture failed.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BackupManager bkup = new BackupManager(this);
        this.preferences = this.getSharedPreferences("Options", Context.MODE_PRIVATE);
        this.preferences.edit();
        themeMode = this.preferences.getInt("modo", 0);
        // The theme must be set before setContentView so the inflated views use it.
        if(themeMode >= 1) { setTheme(ThemeHelper.themeFor(themeMode,false)); }
        setContentView(R.layout.activity_add_event);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        auth = FirebaseAuth.getInstance();
        coordinatorLayout = findViewById(R.id.coordinatorLayout);
        // Action below is to find view(in this case, floating action button) by calling id of the button
        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() { // to add listener to the Floating action button
            @Override
            public void onClick(View view) {
                Snackbar snackbar = Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG); // method for snackbar
                snackbar.setAction("Action", null); // to set the message and text
                snackbar.show();//to show snack bar

            }
        }); //For providing back button in toolbar
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch
        (Exception ignored) {

        }

        // Both references come from the default database; geoRef is a subpath of the same tree.
        eventsRef = FirebaseDatabase.getInstance().getReference();
        geoRef = FirebaseDatabase.getInstance().getReference("/eventos/geofire");

        // push().getKey() generates the key on the device without writing anything, so an
        // abandoned screen leaves no event node.
        eventKey = eventsRef.child("eventos").push().getKey();
        
                saveButton = findViewById(R.id.salvarButton);
                nameEdit = findViewById(R.id.nome);
                descriptionEdit = findViewById(R.id.desc);
        LinearLayout placesIntent = findViewById(R.id.placesIntent), placeAutocompleteIntent = findViewById(R.id.placeAutocompleteIntent); 

                imageLayout = findViewById(R.id.imagemIntent);
                dateLayout = findViewById(R.id.dateIntent);
                dateLayout2 = findViewById(R.id.dateIntent2);
                placeEdit = findViewById(R.id.local);
                churchEdit = findViewById(R.id.igreja);
                imageEdit = findViewById(R.id.imagem_edit);
                startDateLabel2 = findViewById(R.id.dataLabel);
                endDateLabel = findViewById(R.id.dataLabel2);
                imageView = findViewById(R.id.image_view);
        frequencySpinner = findViewById(R.id.spinnerFrequency);
        // The first spinner position holds until a selection event arrives.
        frequency = 0;
        frequencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                frequency = i;
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        dateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStartDialog();
            }
        });

        dateLayout2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEndDialog();
            }
        });

        imageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchPicker();

            }
        });

        imageEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchPicker();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                // Church name and location are re-read on every tap, so edits after a failed
                // attempt take effect; a blank or whitespace-only name counts as missing.
                churchName = churchEdit.getText().toString();
                if (churchName.trim().length() == 0) { churchName = null; }
                // Geocoding runs in the click handler on the main thread, before validation.
                location = geocodeAddress(AddEventActivity.this, placeEdit.getText().toString());

                // Any missing field or an end earlier than the start shows the snackbar and stops;
                // nothing is uploaded or written.
                if( (nameEdit.getText().toString().length() == 0) || (descriptionEdit.getText().toString().length() == 0) || (placeEdit == null) || (startCalendar == null) || (endCalendar == null) || endsBeforeStart() || (churchName == null) || (location == null)){

                    String campos = "";
                    if(nameEdit.getText().toString().length() == 0 ){ campos = getString(R.string.event_titulo)+", "; }
                    if(descriptionEdit.getText().toString().length() == 0 ){ campos = getString(R.string.event_descricao)+", " + campos; }
                    // An address that geocoded to nothing is reported as a missing address.
                    if(placeEdit == null || location == null ){ campos = getString(R.string.event_address)+", " + campos; }
                    if(startCalendar == null ){ campos = getString(R.string.event_inicio)+", " + campos; }
                    // An end earlier than the start is reported like a missing end date.
                    if(endCalendar == null || endsBeforeStart() ){ campos = getString(R.string.event_datend)+", " + campos; }
                    if(churchName == null ){ campos = getString(R.string.event_church)+", " + campos; }

                    Snackbar.make(coordinatorLayout, getString(R.string.check_login)+" "+campos,Snackbar.LENGTH_LONG).show();

                } else {if (fileUri != null) {
                    uploadFile(fileUri);
                } else {
                    saveEvent(user.getUid());
                }
                }

            }
        });

        // Restores the URIs kept by onSaveInstanceState; a restored downloadUrl makes onStart
        // attempt the save again through refreshImage.
        if (savedInstanceState != null) {
            fileUri = savedInstanceState.getParcelable(KEY_FILE_URI);
            downloadUrl = savedInstanceState.getParcelable(KEY_DOWNLOAD_URL);
        }

        // Handle a download URL passed in the launching intent
        onNewIntent(getIntent());
        // Every broadcast closes the progress dialog first, whatever its action.
        uploadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("Storage#AddEvent", "onReceive:" + intent);
                dismissProgress();

                switch (intent.getAction()) {
                    case "download_completed":
                        // Get number of bytes downloaded
                        long numBytes = intent.getLongExtra("extra_bytes_downloaded", 0);

                        // Alert success
                        showAlert(getString(R.string.success), String.format(Locale.getDefault(), "%d bytes downloaded from %s", numBytes, intent.getStringExtra("extra_download_path")));
                        break;
                    case "download_error":
                        // Alert failure
                        showAlert("Error", String.format(Locale.getDefault(), "Failed to download from %s", intent.getStringExtra("extra_download_path")));
                        break;
                    // Both upload results reach handleDownloadIntent, and an error is also shown.
                    // Whether a save follows depends only on the URL extra.
                    case "upload_completed":
                        // The save continues in handleDownloadIntent through refreshImage.
                        handleDownloadIntent(intent);
                        break;
                    case "upload_error":
                        showAlert("Error", "Failed to upload image");
                        handleDownloadIntent(intent);
                        break;
                }
            }
        };

        // In dark themes the toolbar's back and overflow icons and its title are tinted white;
        // requireNonNull throws if either icon is missing.
        if (ThemeHelper.isDarkMode(themeMode)){
            Objects.requireNonNull(toolbar.getNavigationIcon()).setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP); Objects.requireNonNull(toolbar.getOverflowIcon()).setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP); toolbar.setTitleTextColor(Color.WHITE);
        }
    }


    /**
     * Request code matched against the picker result in onActivityResult.
     */
    private static final int RC_PHOTO_PICKER = 101;
    /**
     * Bundle keys for the two URIs kept across recreation.
     */
    private static final String KEY_FILE_URI = "key_file_uri";
    private static final String KEY_DOWNLOAD_URL = "key_download_url";
    /**
     * Shared by both date dialogs; each dialog rebinds it to its own OK button.
     */
    Button okButton;
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Intents without a download URL are ignored; onCreate also passes the launching intent
        // here.
        if (intent.hasExtra("extra_download_url")) {
            handleDownloadIntent(intent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) { // to add listener when the back arrow is clicked
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation starts MainIgrejasActivity explicitly and finishes this screen,
                // discarding unsaved input.
                startActivity(new Intent(this, MainIgrejasActivity.class)); finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Either value may be null; onCreate reads them back.
        out.putParcelable(KEY_FILE_URI, fileUri);
        out.putParcelable(KEY_DOWNLOAD_URL, downloadUrl);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Save the event if an upload already finished
        FirebaseUser currentUser = auth.getCurrentUser();
        // Attempts the save at once if a download URL is already known, for example one restored
        // from the saved state.
        refreshImage(currentUser);

        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        // One receiver handles both download and upload actions, and the single unregister call in
        // onStop removes it for both filters.
        manager.registerReceiver(uploadReceiver, MyDownloadService.getIntentFilter());
        manager.registerReceiver(uploadReceiver, MyUploadService.getIntentFilter());

    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(uploadReceiver);
    }

}
