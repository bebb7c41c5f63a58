/*
 * Shows the signed-in user's prayer requests from Firebase Realtime Database in a vertical
 * RecyclerView, with a banner ad unless the ad-free purchase flag is set. loadPrayers reads
 * oracao/<uid> once, ordered by the data child. It splits the snapshot into parallel text and
 * read-flag lists, pairs them into ReadingNote items through createItems and installs a fresh
 * PrayerAdapter. onCreate and onResume both start that read, so a prayer added in
 * OracaoAddActivity shows on return; the progress bar and empty view are toggled around each read.
 * The ad is sized from the screen width and requested once, on the first global layout pass.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica.oracao;

import android.app.backup.BackupManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnevio.bibleoffline_pt_kja.R;
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.ui.adapters.PrayerAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import app.model.ReadingNote;

import java.util.ArrayList;
import java.util.List;

public class OracaoAPOActivity extends AppCompatActivity {
    private SharedPreferences prefs;
    private PrayerAdapter adapter;
    private List<ReadingNote> items;
    private FrameLayout adContainer;
    /**
     * Read from the compra_noads preference in onCreate; when true no AdView is created and adView
     * stays null, which the lifecycle methods check.
     */
    Boolean adsRemoved;
    private AdView adView;
    Integer mode;

    ProgressBar progressBar;
    LinearLayout emptyView;
    RecyclerView prayerList;
    /**
     * Guards requestAdOnce: the global layout listener fires on every layout pass and is never
     * removed, so without this flag the ad would be configured again and again.
     */
    private Boolean adRequested = false;

    /**
     * Pairs the two lists by index, so lidas must hold at least as many entries as apoTemas; for
     * example texts [a, b] with flags [true, false] give two notes, the first marked read. Each
     * call replaces the items field with a new list.
     */
    private List<ReadingNote> createItems( ArrayList<String> apoTemas, ArrayList<Boolean> lidas) {

        this.items = new ArrayList<>();

        for (int i = 0; i < apoTemas.size(); i++) {
            ReadingNote item = new ReadingNote();
            item.title = apoTemas.get(i);
            item.lida = lidas.get(i);

            this.items.add(item);
        }

        return this.items;
    }

    /**
     * Converts the display width from pixels to density-independent pixels, the unit the adaptive
     * banner call takes; for instance 1080 px at density 2.75 gives 392.7, truncated to 392.
     */
    private AdSize computeAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = (float) outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * When no user is signed in no query is made, so the progress bar and empty view keep the
     * state the caller left them in.
     */
    private void loadPrayers(){
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if(user!=null) {
            Log.v("Oracao 1", "Entrei 123");
            // A single-value read: the listener fires once and is then removed, so later changes
            // appear only on the next onResume. Ordering by data makes getChildren iterate in
            // ascending order of that child.
            FirebaseDatabase.getInstance().getReference().child("oracao").child(user.getUid()).orderByChild("data")
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            Log.v("Oracao 1", "Entrei");
                            ArrayList<String> oracoes = new ArrayList<String>();
                            ArrayList<Boolean> lidas = new ArrayList<Boolean>();

                            for (DataSnapshot ds : dataSnapshot.getChildren()) {

                                oracoes.add(ds.child("oracao").getValue(String.class));
                                // Entries without a lida child count as unread, which keeps lidas
                                // the same length as oracoes for createItems.
                                if (ds.child("lida").exists())
                                    lidas.add(ds.child("lida").getValue(Boolean.class));
                                else
                                    lidas.add(false);
                            }

                            // With no prayers the tappable empty view is shown, and it opens the
                            // add screen.
                            if (oracoes.size() == 0)
                                emptyView.setVisibility(View.VISIBLE);
                            else
                                emptyView.setVisibility(View.GONE);

                            // A new adapter is built on every read rather than updating the old
                            // one.
                            adapter = new PrayerAdapter(createItems(oracoes,lidas), getApplicationContext());
                            prayerList.setAdapter(adapter);
                            progressBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            // A failed read hides the spinner and shows the empty view, the same
                            // outcome as having no prayers.
                            Log.v("Oracao 1", databaseError.toException().toString());
                            progressBar.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BackupManager backupManager = new BackupManager(this);
        this.prefs = getSharedPreferences("Options",0);
        this.prefs.edit();
        adsRemoved = prefs.getBoolean("compra_noads",false);
        mode = this.prefs.getInt("modo",0);
        // The theme must be set before setContentView so the inflated views use it; mode 0 keeps
        // the manifest theme.
        if (mode >=1) setTheme(ThemeHelper.themeFor(mode, Boolean.TRUE));
        setContentView(R.layout.activity_oracao_apo);

        this.adContainer = findViewById(R.id.ad_view_container);

        // getSupportActionBar returns null when the theme has no action bar; the catch lets the
        // screen open without an up button then.
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        catch(Exception ignored) {}

        emptyView = (LinearLayout) findViewById(R.id.linearno);
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mapIntent = new Intent(getApplicationContext(), OracaoAddActivity.class);
                startActivity(mapIntent);
            }
        });
        // Stays hidden until a read reports no prayers.
        emptyView.setVisibility(View.GONE);

        progressBar = (ProgressBar) findViewById(com.tappx.sdk.android.R.id.progressBar);

        prayerList = (RecyclerView) findViewById(R.id.temasList);
        prayerList.setHasFixedSize(true);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        prayerList.setLayoutManager(mLayoutManager);
        // First read of the list; onResume, which runs right after onCreate, starts a second one.
        loadPrayers();

        setTitle(getString(R.string.apo_oracao_menu));

        FloatingActionButton floatButton = (FloatingActionButton)findViewById(R.id.addPrayer);
        floatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mapIntent = new Intent(getApplicationContext(), OracaoAddActivity.class);
                startActivity(mapIntent);
            }
        });


        // The AdView is created and attached now, but it gets its unit, size and request only in
        // loadAd.
        if(!adsRemoved) {
            adView = new AdView(this);
            adContainer.addView(adView);

            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    // The container turns black only once an ad has actually loaded.
                    adContainer.setBackgroundColor(Color.BLACK);
                }
            });

            // Use addOnGlobalLayoutListener in order to the ad Size available.
            // Start loading the ad in the background.
            adContainer.getViewTreeObserver().addOnGlobalLayoutListener(this::requestAdOnce);
        }
    }

    private void requestAdOnce() {
        if(!adRequested) {
            adRequested = true;
            loadAd();
        }
    }

    /**
     * The ad unit and size must be set before the AdView's first loadAd, and each can be set only
     * once, which is why requestAdOnce guards this call.
     */
    private void loadAd() {
        AdSize adSize = computeAdSize();

        this.adView.setAdUnitId(getString(R.string.banner_versoes));
        this.adView.setAdSize(adSize);

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (this.adView != null) {
            this.adView.destroy();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        if (this.adView != null)
            this.adView.pause();
    }

    @Override
    public void onResume() {
        // Shows the spinner and hides the empty view before reloading, so each return to this
        // screen rebuilds the list from the database.
        progressBar.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        loadPrayers();
        super.onResume();

        if (this.adView != null)
            this.adView.resume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

}
