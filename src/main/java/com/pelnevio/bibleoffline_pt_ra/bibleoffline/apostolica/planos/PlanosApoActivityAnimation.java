/*
 * Shows one reading plan: a collapsing header with the plan's title, description, icon and
 * background image, above a tabbed pager with one tab per day of the plan. onCreate reads the plan
 * id from the launching intent, stores the plan's start date in the "Options" preferences on first
 * opening, counts the days elapsed, and finds the plan's position in the shared id array. It then
 * builds the pager before the header, because setupViewPager installs the toolbar as the action
 * bar that setupHeader configures. The floating button opens the selected day in one of two reader
 * screens. The menu can clear progress, remove the plan, toggle a daily reminder alarm, share a
 * snapshot of the header, or open plan info, and a banner ad loads once after layout unless the
 * no-ads flag is set.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica.planos;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.backup.BackupManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import com.pelnevio.bibleoffline_pt_kja.R;
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper;
import com.pelnevio.bibleoffline_pt_ra.android.resources.TabPagerAdapter;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.YourAppMainActivity;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.homedrawer.YourAppMainActivityDrawer;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.DevPlanoTextoActivity;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.NewPlanoTexto;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.PlanoDaysFragment;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.squareup.picasso.Picasso;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

/**
 * Holds the plan's identity, its computed position in time, and the preference handles; most
 * fields are filled in onCreate before any listener can read them.
 */
public class PlanosApoActivityAnimation extends AppCompatActivity {

	String logTag = "Cliquei 4 : ";
	Toolbar toolbar;
	
	CollapsingToolbarLayout collapsingToolbar;
    AppBarLayout appBarLayout;
	ViewPager viewPager;
	TabLayout tabLayout;
	CoordinatorLayout rootLayout;

	private FrameLayout adContainer;
	private AdView adView;
	private Boolean adLoaded = false;
	
	String[] titles;
	String[] descriptions;
	String[] descriptionsCopy;
	/**
	 * Position of planId within apo_string_cod; it indexes the parallel title, description, icon,
	 * background and gradient arrays.
	 */
	int planIndex;
	Integer mode;
	Boolean noAds;
	
	String planId, planTitle, planImage;
	Date startDate;
	/**
	 * Whole days from the plan's start date to today, counted between the starts of the two days.
	 */
	int daysElapsed;
	/**
	 * Day tab the floating button opens: first the clamped elapsed day, later whatever tab the
	 * user selects.
	 */
	int tabIndex;
	/**
	 * Equals 1 when reminders were switched on from the menu; read once in onCreate.
	 */
	int pushEnabled;
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;
	
	private BackupManager backupManager;
	
	FloatingActionButton fab;
	
	/**
	 * Picks the reader screen for the current tab. Every branch sends the same three extras (plan
	 * id, tab, and version 0) and suppresses the transition animation, so only the target class
	 * differs.
	 */
	private void openPlan(){
		if (ThemeHelper.isDevotionalPlan(planId)){
 			Intent intent = new Intent(this, DevPlanoTextoActivity.class);
 			intent.putExtra("bibleoffline.newplano.PLANO", planId);
 			intent.putExtra("bibleoffline.newplano.PLANO_TAB", tabIndex);
 			intent.putExtra("bibleoffline.newplano.PLANO_TAB_VER", 0);
 			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
 			startActivity(intent);
		}
		else if (ThemeHelper.hasDevotionalOnFirstDay(planId) && tabIndex == 0){
				Intent intent = new Intent(this, DevPlanoTextoActivity.class);
				intent.putExtra("bibleoffline.newplano.PLANO", planId);
				intent.putExtra("bibleoffline.newplano.PLANO_TAB", tabIndex);
				intent.putExtra("bibleoffline.newplano.PLANO_TAB_VER", 0);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
		}
		else if (ThemeHelper.hasWeeklyDevotional(planId)){
			// The devotional text opens on the first day of each week
			if (tabIndex == 0 || tabIndex == 7 || tabIndex == 14 || tabIndex == 21 || tabIndex == 28 || tabIndex == 35 || tabIndex == 42 || tabIndex == 49 || tabIndex == 56 || tabIndex == 63 || tabIndex == 70 || tabIndex == 77 || tabIndex == 84) {
				Intent intent = new Intent(this, DevPlanoTextoActivity.class);
				intent.putExtra("bibleoffline.newplano.PLANO", planId);
				intent.putExtra("bibleoffline.newplano.PLANO_TAB", tabIndex);
				intent.putExtra("bibleoffline.newplano.PLANO_TAB_VER", 0);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
				} else {
		 			Intent intent = new Intent(this, NewPlanoTexto.class);
		 			intent.putExtra("bibleoffline.newplano.PLANO", planId);
		 			intent.putExtra("bibleoffline.newplano.PLANO_TAB", tabIndex);
		 			intent.putExtra("bibleoffline.newplano.PLANO_TAB_VER", 0);
		 			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		 			startActivity(intent); 
				}
		}
		else {
 			Intent intent = new Intent(this, NewPlanoTexto.class);
 			intent.putExtra("bibleoffline.newplano.PLANO", planId);
 			intent.putExtra("bibleoffline.newplano.PLANO_TAB", tabIndex);
 			intent.putExtra("bibleoffline.newplano.PLANO_TAB_VER", 0);
 			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
 			startActivity(intent); }
	}
	
	/**
	 * Fills the collapsing header from resource arrays indexed by planIndex. It must run after
	 * setupViewPager, which sets the action bar used on the next lines.
	 */
	private void setupHeader() {

		// Enable up button
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        rootLayout = (CoordinatorLayout) findViewById(R.id.rootLayout);

	SharedPreferences settings = getSharedPreferences("pref", 0);
	float percentual = settings.getFloat("tamanhotexto", 18);
	
		  Resources res = getResources();
		  TypedArray titleArray = res.obtainTypedArray(R.array.apo_string_titulo);
		  TypedArray descriptionArray = res.obtainTypedArray(R.array.apo_string_descricao);
	  
		// Get Strings and Integers variables
		try {
			titles = new String[titleArray.length()];
			descriptions = new String[descriptionArray.length()];
			descriptionsCopy = new String[descriptionArray.length()];
			for (int i = 0; i < (descriptionArray.length()); i++) {
				titles[i] = titleArray.getString(i);
				descriptions[i] = descriptionArray.getString(i);
				descriptionsCopy[i] = descriptionArray.getString(i);
				}
		} catch (Exception e) {}
		
		TypedArray bibliasicones = res.obtainTypedArray(R.array.apo_image_icon);
		TypedArray backgroundimages = res.obtainTypedArray(R.array.apo_image_fundo);
		TypedArray degrades = res.obtainTypedArray(R.array.apo_image_degrade);
	
		// Reading titles[planIndex] here requires planIndex to fall within the array filled above.
		collapsingToolbar = (CollapsingToolbarLayout)
	                findViewById(R.id.collapsingToolbarLayout);
	        collapsingToolbar.setTitle(
	        	titles[planIndex]);

	        appBarLayout = (AppBarLayout) findViewById(R.id.appBarLayout);

		ImageView imageprincipal = (ImageView) findViewById(R.id.imagemPrincipal);

		// The background image URL is the base URL plus a fixed path, the array entry's name and
		// ".jpg". The grey gradient shows while loading and also if the download fails.
		String LinkofImage = ThemeHelper.baseUrl();
		Picasso.get()
				.load(LinkofImage +"/res/drawable/planos/" + backgroundimages.getString(planIndex) +".jpg")
				.placeholder(R.drawable.degrade_bgrey)
				.error(R.drawable.degrade_bgrey)
				.into(imageprincipal);
	
		ImageView degradeprincipal = (ImageView) findViewById(R.id.image_degrade);
		degradeprincipal.setImageDrawable(degrades.getDrawable(planIndex));

 		// Check to see if Lollipop or newer then enable the statusBar change in color
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
		    Window window = getWindow();
		    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		}

		// The icon array holds vector resource ids; the header icon is built from the id at
		// planIndex.
		VectorDrawableCompat Icones = VectorDrawableCompat.create(res, bibliasicones.getResourceId(planIndex, 0), getTheme());
		ImageView icon_view = (ImageView) findViewById(R.id.image_icon);
		icon_view.setImageDrawable(Icones);
		TextView mTextView = (TextView) findViewById(R.id.string_titulo);
		mTextView.setText(titleArray.getString(planIndex));

		TextView dTextView = (TextView) findViewById(R.id.string_descricao);
		dTextView.setText(descriptionArray.getString(planIndex));
		// All five arrays are recycled only after their last read; reading a TypedArray after
		// recycle is not allowed, so the title and description lookups must stay above.
		titleArray.recycle();
		descriptionArray.recycle();
		bibliasicones.recycle();
		backgroundimages.recycle();
		degrades.recycle();
		
		Log.d(logTag, planIndex + " ");

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

	}

	/**
	 * The versoes array has one entry per plan day, and its length fixes the number of tabs.
	 */
	private void setupViewPager(final TypedArray versoes) {
		toolbar = (Toolbar) findViewById(com.tappx.sdk.android.R.id.toolbar);
		viewPager = (ViewPager) findViewById(R.id.tabanim_viewpager);
		fillPager(viewPager, versoes);

		tabLayout = (TabLayout) findViewById(R.id.tabanim_tabs);
		tabLayout.setupWithViewPager(viewPager);
		
		// Clamps the opening tab to the last day. With 30 entries, versoesNum is 29: 45 elapsed
		// days open tab 29, and 3 elapsed days open tab 3, the fourth day.
		final int versoesNum = versoes.length() -1;
		
		  if(daysElapsed > versoesNum) { 
			  tabIndex = versoesNum; 
			  } else
				  tabIndex = daysElapsed;

		// A failure while moving to the tab is ignored, leaving the pager on its first page.
		try {
	// Current Page
		viewPager.setCurrentItem(tabIndex);
		} catch (Exception e) {
		}
		setSupportActionBar(toolbar);
		
		fab = (FloatingActionButton) findViewById(R.id.floatingActionButton);
		
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openPlan();
			}
		});
		// Keeps the button drawn above the header and pager it overlaps.
		fab.bringToFront();
		
		// ON PAGE CHANGED
		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				tabIndex = tab.getPosition();
				Log.v("Plano: ", planIndex + "");
			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {

			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {

			}
		});

	}


	/**
	 * The global layout listener in onCreate fires on every layout pass and is never removed. The
	 * flag is set before loading so that only the first pass requests an ad.
	 */
	private void loadAdOnce() {
		// Do not call loadAd if an ad is already loaded.
		if (!adLoaded){
			adLoaded = true;
			loadAd();
		}
	}
	
	/**
	 * Requests an adaptive banner sized to the screen width, using the ad unit id from string
	 * resources.
	 */
	private void loadAd() {
		AdSize adSize = buildAdSize();
		adView.setAdUnitId(getString(R.string.banner_versoes));
		adView.setAdSize(adSize);
		
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
	}

	/**
	 * Fills Adapter and creates a Fragment for each Tab
	 */
	private void fillPager(final ViewPager viewPager, final TypedArray versoes) {
		TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());

		final int tabNum = versoes.length();
		for (int i = 0; i < tabNum; i++) {
				// Tab labels are 1-based. The tab at i = 2 reads "3", with the date two days after
				// the start on the next line.
				int dia = (i + 1);
						
						Date date = ThemeHelper.addDays(startDate, i);	
						// Short month name and two-digit day, in the device's default locale.
						SimpleDateFormat simpleMDY = new SimpleDateFormat("MMM dd");
						String dateText = simpleMDY.format(date);
						
						adapter.addFragment(PlanoDaysFragment.newInstance(planId, i), dia + "\n" + dateText);
			}
		viewPager.setAdapter(adapter);
	}
	
	/**
	 * Removes every "Options" key whose name contains planId as a substring, including planId +
	 * "_date". It then restarts with the same intent, so onCreate finds no start date and begins
	 * the plan again today.
	 */
	private void clearHistory() {
		Map<String, ?> keys = prefs.getAll();
		for (Map.Entry<String, ?> historyAPOChap : keys.entrySet())
			if (historyAPOChap.getKey().contains(planId) == true) 
			{
				prefsEditor.remove(historyAPOChap.getKey());
			}
		prefsEditor.commit();
		
		finish();
	    startActivity(getIntent());
  
	}

	/**
	 * Removes the same keys as clearHistory, tells the backup service the data changed, and
	 * cancels the reminder. It then opens a main screen without finishing this one.
	 */
	private void removePlan() {
        for (String key: prefs.getAll().keySet()){ // para pegar o nome sem saber o conteúdo
        	if (key.contains(planId) == true) 
        	{
        		prefsEditor.remove(key);
        	}
        }
        
		prefsEditor.commit();
		backupManager.dataChanged();
		// A removed plan no longer reminds.
		scheduleNotification(planId, planTitle, planImage, false);
		
		// A stored value of 1, which is also the default when nothing is stored, selects the
		// drawer variant of the main screen; any other value selects the plain one.
		Integer menuChoice = prefs.getInt("escolheumenu", 1); 
		Intent i = new Intent(this, YourAppMainActivity.class);
		if (menuChoice == 1){
			i = new Intent(this, YourAppMainActivityDrawer.class);
		}
		else{
			 i = new Intent(this, YourAppMainActivity.class);
		}
		i.putExtra("classw","newplanoapo");
	  	 startActivity(i);
	}

	/**
	 * The anchored adaptive banner takes its width in dp. For example, 1080 px at density 2.75
	 * gives 392.7, which the cast truncates to 392.
	 */
	private AdSize buildAdSize() {

		// Determine the screen width (less decorations) to use for the ad width.

		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics m = new DisplayMetrics();
		display.getMetrics(m);
		float adWidthPixels = m.widthPixels;
		float density = m.density;
		int adWidth = (int) (adWidthPixels / density);


		return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
	}
	
	/**
	 * Sets or cancels one repeating alarm per plan. The same planId.hashCode() serves as both the
	 * request code and the notification id, so a later call with on = false builds a matching
	 * PendingIntent and cancels the alarm set earlier.
	 */
	protected void scheduleNotification(String planId, String titPlano, String imgPlano, boolean on) {

		Calendar calendar = Calendar.getInstance();
		int hora_quantidade = 23; // declare hours here
		// The first reminder fires 23 hours from now.
		calendar.add(Calendar.HOUR, hora_quantidade);
		Log.v("Plano Data: ", calendar.getTime() + "");
		Intent notificationIntent = new Intent(getApplicationContext(), Notification_APOPlano_Receiver.class);

		notificationIntent.putExtra("notId", planId.hashCode());
		notificationIntent.putExtra("titPlano", titPlano);
		notificationIntent.putExtra("imgPlano", imgPlano);

		// FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so the
		// latest title and image are what the receiver gets.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), planId.hashCode(), notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

		if (on == true) {
			// RTC alarms do not wake a sleeping device; they fire at the next wake once due, then
			// repeat about every day.
			alarmManager.setRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);

		} else {

			alarmManager.cancel(pendingIntent);

		}

	}

	//_____________________________________________________________________________
	
	class ShareImageTask extends AsyncTask<String, String, String> {

		private ProgressDialog progressDialog;

		@Override
		protected String doInBackground(String... params) {
			try {
				Thread.sleep(1 * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return "Done!";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			shareImage();

		}

		@Override
		protected void onPreExecute() {
			
			super.onPreExecute();
	        // The header is expanded first so the capture shows the full header rather than a
	        // collapsed toolbar.
	        appBarLayout.setExpanded(true); 
		
			progressDialog = new ProgressDialog(PlanosApoActivityAnimation.this);
			progressDialog.setMessage(getString(R.string.share_dialog));
			progressDialog.setIndeterminate(false);
			// Not cancelable, so the user cannot dismiss it before onPostExecute does.
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}
	
	public void shareImage()
	    {
	        try {       
	        	// Each share writes image.png in the cache's images folder, overwriting the
	        	// previous one.
	        	File file = new File(getCacheDir(), "images");
	        			
	            file.mkdirs();
	            Log.v("CachePath", file.toString());

	            FileOutputStream fOut = new FileOutputStream(file + "/image.png");
	            captureHeaderBitmap().compress(Bitmap.CompressFormat.PNG, 100, fOut);
	            fOut.close();
	                

			File imagePath = new File(getCacheDir(), "images");
			File newFile = new File(imagePath, "image.png");
			// getUriForFile resolves the file against the provider registered under this
			// authority, and throws IllegalArgumentException if that provider does not cover the
			// path; the catch below handles it.
			Uri contentUri = FileProvider.getUriForFile(getApplicationContext(), "com.pelnevio.bibleoffline_pt_kja.provider", newFile);

			if (contentUri != null) {
				Intent shareIntent = new Intent();
				shareIntent.setAction(Intent.ACTION_SEND);
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // temp permission for receiving app to read this file
				// The MIME type comes from the provider, so the receiving app sees a PNG.
				shareIntent.setDataAndType(contentUri, getContentResolver().getType(contentUri));
				shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
				shareIntent.putExtra(Intent.EXTRA_TEXT, "https://bible-app.example");
				startActivity(Intent.createChooser(shareIntent, getString(R.string.share_dialog)));
			}
	    	}
	    	 catch(FileNotFoundException e) { e.printStackTrace(); }
	    	 catch(IOException e)   { e.printStackTrace(); }
	    	 catch (Exception e){

	    		 e.printStackTrace();

	    	 }
	    	 
	    }
	
	 /**
	  * Snapshots the collapsing header through its drawing cache.
	  */
	 public Bitmap captureHeaderBitmap() {

	        View rootView = findViewById(R.id.collapsingToolbarLayout);
	        rootView.setDrawingCacheEnabled(true);

	        // The cache bitmap is copied before the cache is disabled, because disabling it can
	        // release the cached bitmap.
	        Bitmap bitmap = Bitmap.createBitmap(rootView.getDrawingCache());

	        rootView.setDrawingCacheEnabled(false);


	        Log.v("Tamnho da Imagem:", bitmap.getWidth() + " "+ bitmap.getHeight());

	        return bitmap;
	    }
	//______________________________________________________________________________________________________________

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		backupManager = new BackupManager(this);
        // Every per-plan value, including start dates, lives in "Options", keyed by names that
        // contain the plan id.
        prefs = getSharedPreferences("Options", MODE_PRIVATE);
        prefsEditor = prefs.edit();
        noAds = prefs.getBoolean("compra_noads", false);
        mode = prefs.getInt("modo", 0);
        pushEnabled = prefs.getInt("pushplanoF", 0);
        // The theme must be set before setContentView, since themes apply when the layout is
        // inflated.
        if (mode >= 1) {
        	setTheme(ThemeHelper.themeFor(mode, false));
        }
		setContentView(R.layout.reflexaotextoanimation);
		adContainer = (FrameLayout) this.findViewById(R.id.ad_view_container);
		
		Intent intent = getIntent();
		planId=intent.getStringExtra("bibleoffline.newplano.PLANO");
	 		
		planTitle = intent.getStringExtra("bibleoffline.newplano.PLANO_TITULO");
		planImage = intent.getStringExtra("bibleoffline.newplano.PLANO_IMAGE");
		
		Date today = new Date(System.currentTimeMillis());
		// The current time is the default, so equality with today's time means no start date was
		// stored: this is the first opening.
		long startTime = prefs.getLong(planId + "_date", today.getTime());
		
		// First opening of the plan: store its start date
		if (startTime == today.getTime()){
			prefsEditor.putLong(planId + "_date", today.getTime());
			prefsEditor.commit();
			
			// Reminders start automatically only on first opening, and only if they were switched
			// on earlier.
			if (pushEnabled == 1){
			scheduleNotification(planId, planTitle, planImage, true);
			}
		}
		
        startDate = new Date(startTime);
		// Counting between the starts of the two days makes elapsed time depend on calendar days,
		// not hours since the start.
		daysElapsed = ThemeHelper.daysBetween(ThemeHelper.startOfDay(startDate), ThemeHelper.startOfDay(today));
		Resources res = getResources();
		// Each plan has its own array resource named by its id, with one entry per day.
		int arrayid = getResources().getIdentifier(planId, "array", getPackageName());
		TypedArray versoes = res.obtainTypedArray(arrayid);
		TypedArray ids = res.obtainTypedArray(R.array.apo_string_cod);
		
		// If planId is not found in apo_string_cod, the first plan's header data is shown.
		planIndex = 0;
		for (int i = 0; i < (ids.length()); i++) {
			if (ids.getString(i).contentEquals(planId))
				planIndex = i;
		}

		// The pager must be built first: it sets tabIndex and the action bar that setupHeader
		// uses. versoes is recycled only after fillPager has read its length.
		setupViewPager(versoes);
		versoes.recycle();
		ids.recycle();
		setupHeader();
		// adView stays null when ads are disabled, and the lifecycle methods below check for that.
		if(!noAds) {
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
			adContainer.getViewTreeObserver().addOnGlobalLayoutListener(() -> loadAdOnce());
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_reflexaotextoanimation, menu);
		return true;
	}

	@Override
	public void onDestroy() {
		// Releases the banner's resources when the screen goes away.
		super.onDestroy();

		if (adView != null) {
			adView.destroy();
			}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		
		
		case R.id.erasehistory:
			clearHistory();
			return true;
		case R.id.removeplano:
			removePlan();
			return true;
			
		// Turning reminders on schedules the alarm and records the choice in two stores: a boolean
		// in the default preferences and pushplanoF = 1 in "Options", which onCreate reads.
		case R.id.ativa_not:
			scheduleNotification(planId, planTitle, planImage, true);
			SharedPreferences prt = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor edit = prt.edit();
			edit.putBoolean("NEW_pushplanoF", true);
			prefsEditor.putInt("pushplanoF", 1);
			edit.commit();    
			prefsEditor.commit();
			backupManager.dataChanged();
			
			Snackbar.make(rootLayout,
					getString(R.string.options_section_plans) + ": " +
							getString(R.string.ativa_not), Snackbar.LENGTH_LONG)
					.show();			
			return true;
		case R.id.deativa_not:
			// Only the alarm is cancelled here; pushplanoF stays unchanged, so a later first
			// opening after clearHistory will schedule reminders again.
			scheduleNotification(planId, planTitle, planImage, false);
			Snackbar.make(rootLayout,
					getString(R.string.options_section_plans) + ": " +
							getString(R.string.deativa_not), Snackbar.LENGTH_LONG)
					.show();
			
			return true;
			case R.id.share_plano:
	        // Sharing completes asynchronously in ShareImageTask; this case does not return and
	        // reaches the superclass call below.
	        new ShareImageTask().execute();
	        break;
	        
			case R.id.infoplan:
	            Intent intent = new Intent(this, InfoAPOPlanoActivity.class);
	            intent.putExtra("bibleoffline.newplano.PLANO", planId);
	            intent.putExtra("bibleoffline.newplano.PLANO_TITULO", planTitle);
	            intent.putExtra("bibleoffline.newplano.PLANO_IMAGE", planImage);
	            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	        	startActivity(intent);
	        	return true;
			
		case android.R.id.home:
			// The toolbar's up arrow behaves like the back button.
			onBackPressed();
			return true;
			
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {

		// The banner is paused and resumed along with the activity; both calls are skipped when no
		// ad view exists.
		super.onPause();

		if (adView != null) {
			adView.pause();
			}
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();

		if (adView != null) {
			adView.resume();
			}

	}

	@Override
	public void onStart() {
		super.onStart();
	}
}
