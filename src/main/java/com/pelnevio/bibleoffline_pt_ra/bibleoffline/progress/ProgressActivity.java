/*
 * Shows reading progress as an overall percentage, per-section and per-book cards, a certificate
 * button and a reset menu action, with a banner ad unless the no-ads purchase flag is set.
 * onCreate reads the saved theme mode, Bible version, sort choice and ad flag, loads the book
 * names, then calls buildSections. buildSections turns the "readtotal_<book code>" preferences
 * into cards and fills totalChapters, readCount and percent. onResume animates the progress bar to
 * percent, and openCertificate reads it too, so both depend on buildSections having run in
 * onCreate. resetProgress deletes the reading keys and restarts the activity so everything is
 * rebuilt from the cleared preferences.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.progress;

import android.app.Activity;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnevio.bibleoffline_pt_kja.R;
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper;
import com.pelnevio.bibleoffline_pt_ra.android.resources.CardItem;
import com.pelnevio.bibleoffline_pt_ra.android.resources.ListDividerDecoration;
import com.pelnevio.bibleoffline_pt_ra.android.resources.ProgressAdapter;
import com.pelnevio.bibleoffline_pt_ra.android.resources.ProgressBarAnimation;
import com.pelnevio.bibleoffline_pt_ra.android.resources.StringIndexComparator;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class ProgressActivity extends AppCompatActivity{
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;
	/**
	 * Static, so it is shared by every instance; buildSections replaces it with a new list on each
	 * call.
	 */
	private static List<CardItem> sections;
	ProgressAdapter adapter;
	private BackupManager backupManager;
	private Context context;
	/**
	 * All three are reset and recomputed in buildSections from the book cards only.
	 */
	Integer totalChapters, readCount, percent;
	/**
	 * order[i] holds the canonical book index shown at list position i, whether or not the list is
	 * sorted.
	 */
	Integer mode, sort,order[];
	String bibleVersion;
	String[] bookNames;
	Boolean noAds;
	private AdView adView;
	private FrameLayout adContainer;
	/**
	 * The global layout listener fires on every layout pass, and this flag keeps the ad request to
	 * the first one.
	 */
	private Boolean adLoaded = false;


	// Determine the screen width (less decorations) to use for the ad width.
	private AdSize createAdSize()
	{
		Display display = getWindowManager().getDefaultDisplay();

		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);
		float widthPixels = outMetrics.widthPixels;
		float density = outMetrics.density;

		// Converts pixels to dp for the adaptive banner; for example, 1080 px at density 2.625
		// gives a 411 dp width.
		int adWidth = (int) (widthPixels / density);

		// Get adaptive ad size and return for setting on the ad view.
		return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
				this, adWidth);
	}

	private void loadAdOnce() {
		if (!this.adLoaded) {
			this.adLoaded = true;
			requestAd();
		}
	}
	private void requestAd() {
		AdSize adSize;

		adSize = this.createAdSize();
		// Unit id and size are both set before loadAd, because an AdView needs them before its
		// first load.
		this.adView.setAdUnitId(getString(R.string.banner_versoes));
		this.adView.setAdSize(adSize);

		AdRequest request = new AdRequest.Builder().build();
		this.adView.loadAd(request);
	}


	/**
	 * Sorts book names when "sort" is 1, builds section cards and then book cards, fills the
	 * header texts and tints, and attaches the list adapter.
	 */
	protected void buildSections( Toolbar toolbar) {
		//Sort section list
		if (sort==1) {
			String normalizedArray[] = new String[bookNames.length];
			String sortedArray[] = new String[bookNames.length];

			for(int i=0;i<bookNames.length;i++) {
				// NFD splits accented letters into a base letter plus combining marks, and the
				// next line drops the non-ASCII marks, so "Êxodo" is compared as "Exodo".
				normalizedArray[i] = Normalizer.normalize(bookNames[i], Normalizer.Form.NFD);
				normalizedArray[i] = normalizedArray[i].replaceAll("[^\\p{ASCII}]", "");
			}
			StringIndexComparator sc = new StringIndexComparator(normalizedArray);
			Integer iA[] = sc.createIndexArray();
			// The index array, not the names, is sorted with sc; it then maps each sorted position
			// back to its canonical index and becomes order.
			Arrays.sort(iA, sc);
			for(int i=0;i<bookNames.length;i++){
				sortedArray[i] = bookNames[iA[i].intValue()];
			}
			bookNames=sortedArray;
			order=iA;
		} else {
			// Any sort value other than 1 keeps canonical order, so order is the identity mapping.
			for(int i=0;i<bookNames.length;i++)
				order[i]=i;

		}

		// Reset so that a rebuild does not add onto earlier totals.
		readCount = 0;
		totalChapters = 0;
		percent = 0;
		sections = new ArrayList<CardItem>();

		String sectionsName[] = getResources().getStringArray(R.array.progresso_secoes);
		// Names and ids are parallel arrays indexed by the same l, so the id array must have at
		// least as many entries as the name array.
		String sectionsId[] = getResources().getStringArray(R.array.progresso_secoes_id);
		Log.v("Evento",sectionsName.length+" "+sectionsId.length);
		for (int l = 0; l < sectionsName.length; l++) {
			CardItem item = new CardItem();
			Log.v("Evento",sectionsName[l]+" "+sectionsId[l]);
			item.title = sectionsName[l];
			String nums[];
			int cNum = 0;
			int tNum = 0;
			int startc;
			int endc;
			// An id is either "start;end", an inclusive range of book numbers in canonical order
			// (whatever the list's sort), or a single book. For example, "0;4" sums five books.
			nums=sectionsId[l].split(";");
			if (nums.length>1) {
				startc = Integer.valueOf(nums[0]);
				endc = Integer.valueOf(nums[1]);
				for (startc = Integer.valueOf(startc); startc <=endc; startc++) {
					cNum += prefs.getInt("readtotal_" + ThemeHelper.bookCode(startc), 0);
					tNum += ThemeHelper.chapterCount(ThemeHelper.bookCode(startc));
				}
				// Integer division truncates: 49 of 50 chapters read shows 98%, and 3 of 50 shows
				// 6%.
				int progress = cNum * 100 / tNum;
				item.description = progress + "%";
				item.category = cNum + "/" + tNum;
				sections.add(item);
			} else {
				startc = Integer.valueOf(nums[0]);
				cNum = prefs.getInt("readtotal_" + ThemeHelper.bookCode(startc), 0);
				tNum = ThemeHelper.chapterCount(ThemeHelper.bookCode(startc));
				int progress = cNum * 100 / tNum;
				item.description = progress + "%";
				item.category = cNum + "/" + tNum;
				sections.add(item);
			}

		}

		//Build books card
		for (int i = 0; i < bookNames.length; i++) {
			CardItem item = new CardItem();
			item.title = bookNames[i];
			int cNum = prefs.getInt("readtotal_" + ThemeHelper.bookCode(order[i]), 0);
			int tNum = ThemeHelper.chapterCount(ThemeHelper.bookCode(order[i]));
			int progress = cNum * 100 / tNum;
			readCount+=cNum;
			totalChapters+=tNum;
			item.description = progress + "%";
			item.category = cNum + "/" + tNum;
			// Each book card stores its book code in status, looked up through order so that
			// sorting does not break the mapping.
			item.status= ThemeHelper.bookCode(order[i]);
			sections.add(item);
		}

		// Truncation means the total reaches 100 only when every chapter is read; 1188 of 1189
		// still gives 99, which openCertificate treats as incomplete.
		percent=readCount*100/totalChapters;

		TextView procentagem = (TextView) findViewById(R.id.procentagem_text);
		procentagem.setText(String.format(Locale.getDefault(),"%d%%", percent));
		TextView lidos = (TextView) findViewById(R.id.lidos_text);
		lidos.setText(String.format(Locale.getDefault(),"%d/%d %s", readCount, totalChapters, getString(R.string.progress_read)));

		if (mode > 0) {
			// -1 is the int value of opaque white, 0xFFFFFFFF, matching the white icons set below.
			procentagem.setTextColor(-1);
			lidos.setTextColor(-1);
			Drawable upArrow = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_arrow_white_black_24dp, null);
			upArrow.setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_ATOP);
			getSupportActionBar().setHomeAsUpIndicator(upArrow);
			Drawable moreOptions = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_more_vert_black_24dp, null);
			moreOptions.setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_ATOP);
			toolbar.setOverflowIcon(moreOptions);
		}

		RecyclerView recyclerView = (RecyclerView) findViewById(R.id.myList);
		recyclerView.setHasFixedSize(true);
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		LinearLayoutManager linearlayoutmanager = new LinearLayoutManager(this);
		linearlayoutmanager.setOrientation(LinearLayoutManager.VERTICAL);
		recyclerView.setLayoutManager(linearlayoutmanager);
		recyclerView.addItemDecoration(new ListDividerDecoration(this));
		// Item clicks are ignored; the cards only display progress.
		adapter = new ProgressAdapter(sections,new ProgressAdapter.ItemClickListener() {

			@Override
			public void onItemClick(View view, int position) {
			}
		});
		try {
			recyclerView.setNestedScrollingEnabled(false);
			recyclerView.setAdapter(adapter);
		} catch (Exception e) {
		}
	}

	/**
	 * Asks for confirmation, then removes the reading keys, saves, notifies backup and restarts
	 * this activity.
	 */
	protected void resetProgress() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);

		dialog.setTitle(getString(R.string.progress_action_reset));
		dialog.setMessage(getString(R.string.progress_action_reset_msg));

		dialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				Map<String, ?> preferencesMap =  prefs.getAll();
				Set s = preferencesMap.keySet();
				Iterator i =s.iterator();

				while(i.hasNext())
				{
					String k = (String) i.next();
					// "readtotal_" does not contain "read_", so both tests are needed; any key
					// merely containing either text is removed as well.
					if (k.contains("read_")||k.contains("readtotal_")){
						prefsEditor.remove(k);
					}
				}

				// commit writes synchronously, so the restarted activity reads the cleared values;
				// dataChanged schedules a backup of the new state.
				prefsEditor.commit();
				backupManager.dataChanged();

				// Restarting with the same intent runs onCreate again, which rebuilds the cards
				// and totals from the cleared preferences.
				Intent intent = getIntent();
				finish();
				startActivity(intent);
			}
		});
		dialog.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				// do nothing
			}
		});
		dialog.show();
	}

	protected void openCertificate() {
		// Below 100%, a confirmation dialog comes first; confirming opens the example certificate.
		if (percent <=99) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.certificado));
			String msg = getString(R.string.certificado_msg);
			builder.setMessage(msg);

			builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int id) {

					if (percent>99) {
						Intent intent = new Intent(ProgressActivity.this, CertificadoActivity.class);
						intent.putExtra("tipo", true);
						startActivity(intent);
					} else {
						Intent intent = new Intent(ProgressActivity.this, CertificadoActivity.class);
						intent.putExtra("tipo", false);
						startActivity(intent);
					}
				}
			});
			builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int id) {

				}
			});
			builder.show();
		} else {
			// At 100%, the certificate opens directly with "tipo" true.
			Intent intent = new Intent(this, CertificadoActivity.class);
			intent.putExtra("tipo", true);
			startActivity(intent);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstances) {
		super.onCreate(savedInstances);
		context = this;
		backupManager =  new BackupManager(this);
		prefs = getSharedPreferences("Options", Activity.MODE_PRIVATE);
		prefsEditor = prefs.edit();
		mode = prefs.getInt("modo", 0);
		// Falls back to the version named in the string resources when none is saved.
		bibleVersion = prefs.getString("versaob", getString(R.string.versaob));

		bookNames = ThemeHelper.bookNames(bibleVersion, context);
		// Sized to the book count here because buildSections fills it in place when the list is
		// not sorted.
		order=new Integer[bookNames.length];

		sort = prefs.getInt("sort", 0);
		noAds = prefs.getBoolean("compra_noads",false);

		if (mode >= 1) {
			// The theme has to be set before setContentView to apply to the inflated layout.
			this.setTheme(ThemeHelper.themeFor(mode, false));
		}
		setContentView(R.layout.activity_progress);
		setTitle(" ");
		Toolbar toolbar = (Toolbar) findViewById(com.tappx.sdk.android.R.id.toolbar);
		setSupportActionBar(toolbar);
		FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
		fab.hide();
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

			}
		});
		try {
			getSupportActionBar().setHomeButtonEnabled(true);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		} catch (Exception e) {
		}

		final CollapsingToolbarLayout collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.toolbar_layout);
		AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.app_bar);
		// verticalOffset runs from 0 down to minus the scroll range, so the sum is 0 only when the
		// bar is fully collapsed; with a range of 300, the title appears at offset -300.
		appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
			boolean isShow = false;
			// Cached on the first callback; isShow keeps the title from being reset to " " on
			// every scroll step.
			int scrollRange = -1;
			@Override
			public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
				if (scrollRange == -1) {
					scrollRange = appBarLayout.getTotalScrollRange();
				}
				if (scrollRange + verticalOffset == 0) {
					collapsingToolbar.setTitle(getString(R.string.menu_progress));
					isShow = true;
				} else if(isShow) {
					collapsingToolbar.setTitle(" ");
					isShow = false;
				}
			}
		});
		if (mode > 0) {
			collapsingToolbar.setCollapsedTitleTextColor(-1);
		}
		// Must run after setSupportActionBar, because in non-default modes it replaces the action
		// bar's up indicator.
		buildSections(toolbar);

		/*** AdMob Banner Ads ***/
		// Find your AdView container view using its ID.
		this.adContainer = this.findViewById(R.id.ad_view_container);
		// When the no-ads flag is set, adView stays null, and the lifecycle methods below check
		// for that.
		if (!noAds) {
			this.adView = new AdView(this);
			this.adContainer.addView(this.adView);
			this.adView.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					super.onAdLoaded();
					adContainer.setBackgroundColor(Color.BLACK);
				}
			});
			// load the banner once the container has been laid out
			this.adContainer.getViewTreeObserver().addOnGlobalLayoutListener(this::loadAdOnce);
		}

		Button button = (Button) findViewById(R.id.certificado);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openCertificate();
			}
		});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_progress, menu);
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Null when ads are disabled; destroying the view releases the ad's resources.
		if (this.adView != null) {
			this.adView.destroy();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return true;
			case R.id.item_progress_reset:
				resetProgress();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
	@Override
	public void onPause() {
		super.onPause();

		// Pause the AdVIew.
		if (this.adView != null) {
			this.adView.pause();
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		if (this.adView != null) {
			this.adView.resume();
		}
		// Runs on every resume, including the return from the certificate screen, and animates
		// from 0 to the percent computed in onCreate over 2000 ms.
		ProgressBar mProgressBar = (ProgressBar)findViewById(R.id.progressBar_name);
		ProgressBarAnimation bar = new ProgressBarAnimation(mProgressBar, 0, percent);
		bar.setDuration(2000);
		mProgressBar.startAnimation(bar);
	}

	@Override
	public void onStop(){
		super.onStop();
	}
}
