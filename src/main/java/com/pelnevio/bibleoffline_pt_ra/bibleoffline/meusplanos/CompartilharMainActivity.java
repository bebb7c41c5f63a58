/*
 * Shows a horizontal strip of 366 day thumbnails and one large background image, all fetched with
 * Picasso from ThemeHelper.baseUrl() under "/res/drawable/share/pt/", and lets the user share the
 * image of the selected day. onCreate applies the theme stored in the "Options" preferences,
 * builds the item list, attaches ShareDayAdapter, works out today's day of the year and scrolls
 * the strip to it. The dayOfYear field is the shared state: onCreate sets it to today, a thumbnail
 * tap overwrites it, and the floating button reads it in shareTodayImage. shareTarget then writes
 * the loaded bitmap to the external cache and opens a send chooser through a FileProvider URI.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.meusplanos;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.model.ImageTextItem;

import com.pelnevio.bibleoffline_pt_kja.R;
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class CompartilharMainActivity extends AppCompatActivity {
    /**
     * Large preview image; onCreate loads today's picture into it and each thumbnail tap replaces
     * it with the tapped day's picture.
     */
    ImageView backgroundView;

    /**
     * Day of the year from 1 to 366; because thumbnail taps change it, the share button sends the
     * last tapped day's image, which is today's only until the first tap.
     */
    Integer dayOfYear;

    private List<ImageTextItem> shareItems;

    private SharedPreferences prefs;
    Integer mode;
    ShareDayAdapter adapter;
    RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BackupManager backupManager = new BackupManager (this);

        // Mode 0 is MODE_PRIVATE; the same "Options" file holds the "modo" theme value read below.
        prefs = getSharedPreferences ("Options", 0);
        prefs.edit();
        Boolean noAds = prefs.getBoolean ("compra_noads", false);
        mode = prefs.getInt ("modo", 0);
        String bibleVersion = prefs.getString("versaob", getString(R.string.versaob));
        // The theme has to be set before setContentView so the layout inflates with it; mode 0
        // keeps the theme declared for the activity.
        if (mode >= 1) {
            int theme = ThemeHelper.themeFor(mode,false);
            setTheme (theme);
        }
        setContentView(R.layout.activity_compartilhar_main);

        Toolbar toolbar = (Toolbar) findViewById (R.id.toolbar);
        setSupportActionBar (toolbar);
        // In dark mode the toolbar title is forced to white so it stays readable.
        if(ThemeHelper.isDarkMode(mode)) {
            toolbar.setTitleTextColor(ContextCompat.getColor(CompartilharMainActivity.this, R.color.white));
        }

        CoordinatorLayout coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinator);

        // Any exception here, such as one from a missing action bar, is swallowed and only costs
        // the Up arrow.
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);

        } catch (Exception e) {
        }

        setTitle(getString(R.string.compartilhar));


        // Recyclerview and horizontal list adapter initialization
        recyclerView = (RecyclerView) findViewById(R.id.horizontal_recycler_view);
        // Position i in this list stands for day i + 1, which the label, click and scroll code all
        // rely on.
        shareItems = buildShareItems();
        adapter = new ShareDayAdapter(shareItems, getApplication());
        LinearLayoutManager horizontalLayoutManager = new LinearLayoutManager(CompartilharMainActivity.this, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(horizontalLayoutManager);
        recyclerView.setAdapter(adapter);

        backgroundView = (ImageView) findViewById(R.id.profileBg);

        // Pattern "D" is the day in the year, so 1 February formats as "32" and 31 December of a
        // leap year as "366".
        SimpleDateFormat dateFormat = new SimpleDateFormat("D");
        dayOfYear = Integer.valueOf(dateFormat.format(new Date()));

        String baseUrl =ThemeHelper.baseUrl();
        // For day 32 this requests baseUrl + "/res/drawable/share/pt/32.jpg"; the brown gradient
        // is shown while loading and also if the download fails.
        Picasso.get().load(baseUrl + "/res/drawable/share/pt/" + dayOfYear + ".jpg")
                .placeholder(R.drawable.degrade_brown)
                .error(R.drawable.degrade_brown)
                .fit().centerInside()
                .into(backgroundView);
        // Positions are zero-based, so day 32 scrolls to position 31.
        int selectedPosition = dayOfYear -1;
        recyclerView.scrollToPosition(selectedPosition);
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareTodayImage();
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    // function to build an array of horizontal list items
    public List<ImageTextItem> buildShareItems() {

        ImageTextItem ImageTextItem;
        List<ImageTextItem> shareDayItems = new ArrayList<ImageTextItem>();
        Boolean TRUE = true;


        // Initialize item 1
        int imonth = 1;
        String x = "" + imonth;
        ImageTextItem = new ImageTextItem(imonth, x, TRUE , x + ".jpg");
        shareDayItems.add(ImageTextItem);

        for(int i = 2 ; i <= 366; i++) {
            String y = "" + i;
            ImageTextItem = new ImageTextItem(1,y,  TRUE, y  + ".jpg");
            shareDayItems.add(ImageTextItem);
        }

        return shareDayItems;
    }

    // Adapter Class
    public class ShareDayAdapter extends RecyclerView.Adapter<ShareDayAdapter.ShareDayViewHolder> {
        /**
         * Empty until the constructor replaces it with the activity's list, which is the same list
         * object, not a copy.
         */
        List<ImageTextItem> items = Collections.emptyList();
        String baseUrl = "";

        public ShareDayAdapter(List<ImageTextItem> horizontalList, Context context) {

            items = horizontalList;
            baseUrl =ThemeHelper.baseUrl();
        }


        // Called by RecyclerView to display the data at the specified position.
        @Override
        public void onBindViewHolder(final ShareDayViewHolder beerViewHolder, final int i) {

            // Thumbnails load the item's image name, such as "32.jpg", without the fit() used for
            // the background.
            Picasso.get().load(baseUrl + "/res/drawable/share/pt/" + items.get(i).url)
                    .placeholder(R.drawable.degrade_brown)
                    .error(R.drawable.degrade_brown)
                    .into(beerViewHolder.imageView);
            // The label starts from 1 January of the current year and passes the position to
            // ThemeHelper.addDays; " MMM dd" gives a leading space and a month abbreviation in the
            // default locale. Any exception is ignored and leaves the label with the text it
            // already had.
            try {
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.DAY_OF_MONTH, 1);
                cal.set(Calendar.MONTH, 0);
                Date date = cal.getTime();
                Date datedeyear = ThemeHelper.addDays(date,i);
                String asString = new SimpleDateFormat(" MMM dd").format(datedeyear);
                beerViewHolder.label.setText(asString);
            }catch(Exception e){
            }
            // Raises the label above the image so the picture does not cover it.
            beerViewHolder.label.bringToFront();
            beerViewHolder.imageView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        // Writes the outer activity's dayOfYear so the share button follows this
                        // choice; position 31 sets day 32 and loads "32.jpg" into the background.
                        dayOfYear = i + 1;
                        Picasso.get().load(baseUrl + "/res/drawable/share/pt/" + (i + 1) + ".jpg")
                                .placeholder(R.drawable.degrade_brown)
                                .error(R.drawable.degrade_brown)
                                .fit().centerInside()
                                .into(backgroundView);
                    }
                });
        }

        @Override
        public ShareDayViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            // Passing the parent with attachToRoot false gives the row the parent's layout params
            // without attaching it twice.
            View view = layoutInflater.inflate(R.layout.vertical_menu_compartilhar, parent, false);
            ShareDayViewHolder viewHolder = new ShareDayViewHolder(view);
            return viewHolder;
        }

        // Total number of horizontal items
        @Override
        public int getItemCount() {
            return items.size();
        }

        // This class represents each row of the horizontal RecyclerView
        public class ShareDayViewHolder extends RecyclerView.ViewHolder {
            ImageView imageView;
            TextView label;

            public ShareDayViewHolder(View itemView) {
                super(itemView);
                imageView = (ImageView) itemView.findViewById(R.id.imageview);
                label = (TextView) itemView.findViewById(R.id.txtview);
            }
        }
    }

    /**
     * Loads the image for the current dayOfYear again, this time into shareTarget instead of a
     * view, so the bitmap reaches the sharing code.
     */
    protected void shareTodayImage() {
        String baseUrl = ThemeHelper.baseUrl();
        Picasso.get().load(baseUrl + "/res/drawable/share/pt/" + dayOfYear + ".jpg").into(shareTarget);
    }

    /**
     * Kept in a field because Picasso holds Target objects only by weak reference, and a local one
     * could be collected before the download ends.
     */
    private Target shareTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            try {
                // Each share overwrites the same "toshare.png" in the app's external cache
                // directory.
                final File dir = getApplicationContext().getExternalCacheDir();
                File file = new File(dir, "toshare.png");
                // The authority is the package name plus ".provider", so it has to match a
                // FileProvider declared with that authority and a path that covers the external
                // cache.
                Uri uri = FileProvider.getUriForFile(getApplicationContext(),
                        getApplicationContext().getPackageName() + ".provider", file);
                FileOutputStream fOut = new FileOutputStream(file);
                try {
                    // PNG is lossless, so the quality value 100 has no effect on the output.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                    fOut.flush();
                } finally {
                    fOut.close();
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                // Lets the app picked in the chooser read the content URI for this one intent.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(intent, getString(R.string.share)));

            } catch (Exception e) {
                // Any failure to write the file or start the chooser is only logged, and nothing
                // is shown to the user.
                e.printStackTrace();
            }
        }

        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }
    };

}
