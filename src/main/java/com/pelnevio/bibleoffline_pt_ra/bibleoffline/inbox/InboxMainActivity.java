/*
 * Lists up to twenty inbox entries from the "inbox" node of a Firebase Realtime Database in a
 * vertical RecyclerView. loadPosts attaches a persistent value listener, and each data change
 * rebuilds the list and installs a fresh InboxAdapter. The progress bar stays visible until the
 * first callback. onDestroy detaches that listener and destroys the banner, which, as in the
 * detail screen, is created only without the no-ads purchase and requested once after layout.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.inbox;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.model.ContentItem;

import com.pelnevio.bibleoffline_pt_kja.R;
import com.pelnevio.bibleoffline_pt_ra.android.resources.ListDividerDecoration;
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.inbox.adapter.InboxAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

public class InboxMainActivity extends AppCompatActivity {
    private SharedPreferences prefs;
    Integer mode;
    Boolean noAds;


    private FrameLayout adContainer;
    private AdView adView;
    private AdSize computeAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPx = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPx / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }
    /**
     * Guards against the global-layout listener, which fires on every layout pass, sending more
     * than one ad request.
     */
    private Boolean adRequested = false;

    private void requestAdOnce() {
        if (!adRequested) {
            adRequested = true;
            requestAd();
        }
    }

    /**
     * Same flow as the detail screen but with the "banner_devocionais" unit id. Called only after
     * layout, so the width used for the size is final.
     */
    private void requestAd() {
        AdSize adSize = computeAdSize();
        adView.setAdUnitId(getString(R.string.banner_devocionais));
        adView.setAdSize(adSize);


        AdRequest adRequest = new AdRequest.Builder()
                .build();

        adView.loadAd(adRequest);
    }

    /**
     * Replaced with a new list on every data change rather than updated in place.
     */
    private List<ContentItem> posts;
    RecyclerView recyclerView;
    InboxAdapter adapter;
    ProgressBar progressBar;
    /**
     * The query and its listener are kept so onDestroy can detach exactly the listener that
     * loadPosts registered.
     */
    private DatabaseReference postsRef;
    private Query postsQuery;
    private ValueEventListener postsListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        new BackupManager(this);

        prefs = getSharedPreferences("Options", Context.MODE_PRIVATE);
        prefs.edit();
        mode = prefs.getInt("modo",0);
        prefs.getString("versaob", getString(R.string.versaob));
        noAds = prefs.getBoolean("compra_noads",false);

        if (mode>=1) {
            int style = ThemeHelper.themeFor(mode, true);
            setTheme(style);
        }

        setContentView(R.layout.activity_inbox_main);


        adContainer = findViewById(R.id.ad_view_container);

        progressBar = (ProgressBar)findViewById(R.id.progressBar3);

        recyclerView = (RecyclerView)findViewById(R.id.myList);

        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        final LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);

        recyclerView.setLayoutManager(llm);
        recyclerView.addItemDecoration(new ListDividerDecoration(this));


        ThemeHelper.attrColor(this, com.google.ads.mediation.inmobi.R.attr.colorAccent);

        // Starts the database read before the ad setup. The list fills in asynchronously when the
        // first value arrives.
        loadPosts();
        if (!noAds) {
            adView = new AdView(this);
            adContainer.addView(adView);

            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    adContainer.setBackgroundColor(Color.BLACK);
                }
            });

            adContainer.getViewTreeObserver().addOnGlobalLayoutListener(this::requestAdOnce);
        }


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The listener is set by loadPosts in onCreate. Removing it stops onDataChange from
        // touching views after the activity is gone.
        if (postsListener != null) {
            postsQuery.removeEventListener(postsListener);
        }
        if (adView != null) {
            adView.destroy();
        }
    }

/**
 * Makes the toolbar's home (Up) arrow behave like the back button.
 */
@Override
public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
        case android.R.id.home:
            onBackPressed();
            return true;
    }
    return super.onOptionsItemSelected(item);
}
    @Override
    public void onPause() {
        super.onPause();
        if (adView != null) {
            adView.pause();
        }
    }

    /** Called when returning to the activity */
    @Override
    public void onResume() {
        super.onResume();
        // The adapter stays null until the first data callback, so on an early resume there is
        // nothing to reattach.
        if (adapter!=null){
            recyclerView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }

        if (adView != null) {
            adView.resume();
        }
    }

    protected void loadPosts() {
        progressBar.setVisibility(View.VISIBLE);
        postsRef = FirebaseDatabase.getInstance("https://YOUR_FIREBASE_PROJECT.firebaseio.com/").getReference();

        // Newest first: entries store the negated timestamp in "aatimen"
        Long tsLong = System.currentTimeMillis()/1000;
        // Seconds, not milliseconds, negated: at 1,000 s, ts is -1,000. Ascending order from
        // -1,000 lists -990 before -500, so with negated stamps an entry from 990 s comes before
        // one from 500 s, and stamps later than now fall below the start.
        Long ts = tsLong*(-1);

        postsQuery = postsRef.child("inbox")
                .orderByChild("aatimen")
                .startAt(ts)
                .limitToFirst(20);
        // A value listener fires once with the current data and again on every change under the
        // query, so the list stays live while the activity exists.
        postsListener = postsQuery.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        Log.w("inbox", "loadPost:onCancelled", databaseError.toException());
                        // On cancellation only the spinner is hidden, and whatever list was shown
                        // before stays on screen.
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {

                        posts = new ArrayList<ContentItem>();

                        for (final DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                            Log.v("inbox", postSnapshot.getKey());
                            ContentItem post = postSnapshot.getValue(ContentItem.class);
                            // The database key is copied onto the item, because getValue fills
                            // only the fields stored under the child.
                            post.key = postSnapshot.getKey();
                            posts.add(post);
                        }

                        // A new adapter is built for each snapshot and replaces the previous one.
                        adapter = new InboxAdapter(posts, InboxMainActivity.this);
                        recyclerView.setAdapter(adapter);
                        adapter.notifyDataSetChanged();

                        progressBar.setVisibility(View.GONE);

                    }
                });
    }

}
