/*
 * Shows three plan cards, keyed "conhecer", "compartilhar" and "memorizar", in a grid handed to
 * FeedItemAdapter, after applying the theme saved in the "Options" preferences. The grid has one
 * column in portrait and two in landscape. The options menu, whose icons are tinted white in dark
 * mode, opens MeusPlanosNewsActivity, and the home button acts as back.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.meusplanos;

import android.app.backup.BackupManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.model.FeedItem;

import com.pelnevio.bibleoffline_pt_kja.R;
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.devocional.adapter.FeedItemAdapter;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

public class MeusPlanosActivity extends AppCompatActivity {

    private List<FeedItem> plans;
    private RecyclerView recyclerView;
    private FeedItemAdapter mAdapter;
    private SharedPreferences prefs;
    Integer mode;
    /**
     * The lifecycle methods below forward to it only when it is set.
     */
    private AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BackupManager backupManager = new BackupManager (this);

        prefs = getSharedPreferences ("Options", 0);
        prefs.edit();
        Boolean noAds = prefs.getBoolean ("compra_noads", false);
        mode = prefs.getInt ("modo", 0);
        String bibleVersion = prefs.getString("versaob", getString(R.string.versaob));
        // Set before setContentView so the layout inflates with the chosen theme; mode 0 keeps the
        // activity's declared theme.
        if (mode >= 1) {
            int theme = ThemeHelper.themeFor(mode,true);
            setTheme (theme);
        }
        setContentView(R.layout.activity_devocionais);

        recyclerView = (RecyclerView) findViewById(R.id.my_recycler_view);
        // Lets RecyclerView skip re-measuring itself when adapter contents change, since its size
        // comes only from the layout.
        recyclerView.setHasFixedSize(true);

        // one column in portrait, two in landscape
        LinearLayoutManager mLayoutManager = new GridLayoutManager(MeusPlanosActivity.this,1);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mLayoutManager = new GridLayoutManager(MeusPlanosActivity.this,2);
        }
        // Both column counts scroll vertically.
        mLayoutManager.setOrientation(GridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(mLayoutManager);


        // Each plan passes one string resource for both of its first two arguments, then an image
        // name ending in ".jpg" and its key twice; the adapter receives the list in this order.
        plans = new ArrayList<>();
        FeedItem item1 = new FeedItem(getString(R.string.conhecer),getString(R.string.conhecer),"conhecer.jpg","conhecer", "conhecer");
        plans.add(item1);

        FeedItem item2 = new FeedItem(getString(R.string.compartilhar),getString(R.string.compartilhar),"compartilhar.jpg","compartilhar", "compartilhar");
        plans.add(item2);

        FeedItem item3 = new FeedItem(getString(R.string.memorizar),getString(R.string.memorizar),"memorizar.jpg","memorizar", "memorizar");
        plans.add(item3);

        // The activity itself is passed as the adapter's context.
        mAdapter = new FeedItemAdapter(plans,this);
        recyclerView.setAdapter(mAdapter);
        setTitle(getString(R.string.my_plans));
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_meusplanos, menu);

        // Icons are mutated before tinting so the white filter applies only to this menu's
        // drawable, not to other users of the same drawable resource.
        if(ThemeHelper.isDarkMode(mode)) {
            for(int i = 0; i < menu.size(); i++) {

                Drawable item = menu.getItem(i).getIcon();
                if(item != null) {
                    item.mutate();
                    item.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP);
                }
            }
        }
        return true;
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        if(null!=adView) {
            adView.destroy();
        }
    }
    @Override
    public void onPause() {
        super.onPause();
        if(null!=adView) {
            adView.pause();
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        if(null!=adView) {
            adView.resume();
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // item_meusplanos opens MeusPlanosNewsActivity, home behaves as back, and any other id
        // falls through to the default handling.
        int itemId = item.getItemId();

        if (itemId == R.id.item_meusplanos) {
            Intent t = new Intent(this, MeusPlanosNewsActivity.class);
            startActivity(t);
            return true;
        } else if (itemId == android.R.id.home) {
            // Respond to the action bar's Up/Home button
            onBackPressed();
            return true;
        } return super.onOptionsItemSelected(item);
    }
}
