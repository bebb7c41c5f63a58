/*
 * Shows the tabbed screen for picking a language, a Bible version or audio downloads, in a
 * ViewPager with a TabLayout inside a themed toolbar activity. The theme comes from the "modo"
 * value in the "Options" preferences. The tab to open is also read from those preferences, unless
 * the launch intent carries one. Each page change is written back, so the screen reopens on the
 * last tab. Unless "compra_noads" is set, an adaptive banner is added under the content once the
 * layout has a width. Activity results are passed on to every fragment.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.lang;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MenuItem;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.pelnevio.bibleoffline_pt_kja.R;
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.material.tabs.TabLayout;

import java.util.List;

public class LangNewActivity extends AppCompatActivity {

	private LangPagerAdapter adapter;
	private ViewPager pager;
    private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;
	Boolean noAds;
	/**
	 * Index of the tab shown at start: the stored value, replaced by the launch intent's extra
	 * when extras are present.
	 */
	Integer tabselect;
	Integer modo;

	private FrameLayout adContainer;
	private AdView adView;
	/**
	 * Guard for loadAdOnce, so the global-layout listener, which fires on every layout pass,
	 * starts at most one ad request.
	 */
	private Boolean adRequested = false;
	
	/**
	 * Sets the unit id and adaptive size on the already-created AdView, then starts the request;
	 * any exception leaves the container empty with no ad shown.
	 */
	private void loadAd() {

		try {
			AdSize adSize = getAdSize();

			adView.setAdUnitId(getString(R.string.banner_versoes));

			adView.setAdSize(adSize);

			AdRequest adRequest = new AdRequest.Builder().build();

			adView.loadAd(adRequest);
		}
		catch (Exception e){
			// do nothing
		}
	}

	private AdSize getAdSize() {
		// Determine the screen width (less decorations) to use for the ad width.
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);

		float widthPixels = outMetrics.widthPixels;
		float density = outMetrics.density;

		// Converts pixels to density-independent units, the width that the anchored adaptive size
		// expects; e.g. 1080 px at density 2.75 gives 392.7, truncated to 392.
		int adWidth = (int) (widthPixels / density);

		return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this,adWidth);
	}
	private void loadAdOnce() {
		// The flag is set before loading, so a layout pass triggered by the ad itself cannot start
		// a second request.
		if (!adRequested) {
			adRequested = true;
			loadAd();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		Log.v("Versoes", "onActivityResult + LangNewActivity");
		List<Fragment> fragments = getSupportFragmentManager().getFragments();
		// Passes the result on to each attached fragment, so a request started from a tab page
		// reaches the page that made it.
		for (Fragment fragment : fragments) {
			fragment.onActivityResult(requestCode, resultCode, intent);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    BackupManager backupManager = new BackupManager(this);
	    prefs = this.getSharedPreferences("Options", Context.MODE_PRIVATE);
	    prefsEditor = prefs.edit();
	    noAds = prefs.getBoolean("compra_noads",false);
	    tabselect = prefs.getInt("tabselect",0);

	    modo = prefs.getInt("modo",0);
	    // Mode 0 keeps the manifest theme; any other mode is applied before setContentView so the
	    // inflated views use it.
	    if (modo >= 1){	    	
	    	setTheme(ThemeHelper.themeFor(modo, false));
	    }
		setContentView(R.layout.activity_lang_new);

		adContainer = findViewById(R.id.ad_view_container);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		if (ThemeHelper.isDarkMode(modo)) {
			toolbar.setTitleTextColor(ContextCompat.getColor(this,R.color.white));
			// The navigation icon exists only because home-as-up was enabled just above; in dark
			// modes it is tinted white to match the title.
			Drawable drawable = toolbar.getNavigationIcon();
			drawable.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
		}

		adapter = new LangPagerAdapter(getSupportFragmentManager());
		pager = (ViewPager) findViewById(R.id.container);
		pager.setAdapter(adapter);
		TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
		// Modes 1 and 15 keep the layout's own tab background; every other mode gets a white tab
		// bar.
		if (modo != 1 && modo !=15) {
			tabLayout.setBackgroundColor(ContextCompat.getColor(this,R.color.white));
		}
		if (ThemeHelper.isDarkMode(modo)) {
			tabLayout.setTabTextColors(ContextCompat.getColorStateList(this,R.color.state_list));

		}

		tabLayout.setupWithViewPager(pager);


		Bundle extras2 = getIntent().getExtras();
		// If extras exist but lack this key, getInt returns 0, so the first tab is shown instead
		// of the stored one.
		if (extras2 != null) {				
			tabselect = extras2.getInt("tabselect");			
		}	
		// Called before the listener is added, so this first jump is not written back to
		// preferences.
		pager.setCurrentItem(tabselect);			
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			public void onPageScrollStateChanged(int pos) {
								
			}
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}
			public void onPageSelected(int pos) {
				Log.v("Plano: Posicao:", ""+pos);
				// commit writes synchronously, so the next launch without an extra reopens this
				// tab.
				prefsEditor.putInt("tabselect", pos);
				prefsEditor.commit();
			}
		});

		// When ads are off, adView stays null, and the pause, resume and destroy handlers skip it.
		if (!noAds) {
			adView = new AdView(this);
			adContainer.addView(adView);

			adView.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					super.onAdLoaded();
					// The container turns black only once an ad has arrived, so an empty slot
					// keeps the layout's background.
					adContainer.setBackgroundColor(Color.BLACK);
				}
			});

			// Since we're loading the banner based on the adContainerView size,
			// we need to wait until this view is laid out before we can get the
			// width.
			adContainer
					.getViewTreeObserver()
					.addOnGlobalLayoutListener(
							() -> loadAdOnce()
					);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    if (item.getItemId() == android.R.id.home) {
	        onBackPressed();
	        return true;
	    }
	
	    return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onPause() {
	  super.onPause();
	  // Pause the AdView.
	  if (adView != null) {
	    adView.pause();
	  }
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Destroy the AdView.
		if (adView != null) {
			adView.destroy();
		}
	}
	
	@Override
	public void onResume() {
	  super.onResume();
	  // Resume the AdView.
	  if (adView != null) {
	    adView.resume();
	  }
	}


    @Override
    public void onStart() {
        super.onStart();

    }
	/**
	 * Supplies the three pages; getCount fixes positions 0 to 2, which getItem and getPageTitle
	 * both map.
	 */
	public class LangPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
		public LangPagerAdapter(FragmentManager fm) {
			super(fm);			
		}
		private Fragment create(int position) {    	    	
			   switch(position)
			   {
			       case 0:
			           // Each fragment gets its one-based page number: 1, 2 or 3.
			           return LanguageListFragment.newInstance(position + 1);
			       case 1:
			           return VersionsFragment.newInstance(position + 1);
			       case 2:
			           return BibleAudioDownloadFragment.newInstance(position + 1);
			       default:
			           return null;
			   }
	   }
		public int getCount() {
	        return 3;
	    }
		public CharSequence getPageTitle(int position)  {							
			   switch(position)
			   {
			       case 0:
			    	   return getString(R.string.lang_slide1);
			       case 1:
			    	   return getString(R.string.lang_slide2);
			       case 2:
			    	   return getString(R.string.lang_slide3);
			       default:
			           return null;
			   }
	   }
		@Override
		public Fragment getItem(int position) {
			return create(position);
		}			
	}	
}
