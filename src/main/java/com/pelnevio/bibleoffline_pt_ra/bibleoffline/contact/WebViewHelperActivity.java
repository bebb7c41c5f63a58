/*
 * Shows one web page inside a WebView, taking the URL and title from the launching Intent's "url"
 * and "title" extras. The theme and the colour of the menu icons follow the "modo" preference.
 * Links are loaded inside the view itself, and a progress bar tracks loading. Both the share menu
 * item and its action provider send the title as the subject and the URL as the text.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.contact;

import android.annotation.SuppressLint;
import android.app.backup.BackupManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ShareActionProvider;
import androidx.core.view.MenuItemCompat;

import com.pelnevio.bibleoffline_pt_kja.R;
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper;

public class WebViewHelperActivity extends AppCompatActivity{

	private String url;

	private String title;

    private SharedPreferences preferences;
    Boolean noAds;
    Integer mode;

	/**
	 * Returning false lets the WebView load every link itself instead of passing it to another
	 * app.
	 */
	private class UrlOverrideClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return false;
		}
	}

	/**
	 * Sends the current title and URL as plain text through a chooser; any failure is only logged.
	 */
	private void shareContent() {
		try {
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("text/plain");

			share.putExtra(Intent.EXTRA_SUBJECT, title);
			share.putExtra(Intent.EXTRA_TEXT, url);
			startActivity(Intent.createChooser(share, getString(R.string.share)));
		}
		catch (Exception e) {
			Log.v("Share", e.getMessage());
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		BackupManager bm = new BackupManager(this);

		// Instantiate a new preference object
		preferences = getSharedPreferences("Options", MODE_PRIVATE);
		mode = preferences.getInt("modo", 0);
		noAds = preferences.getBoolean("compra_noads", false);

		// Mode 0 keeps the default theme; the theme must be set before setContentView.
		if (mode >= 1)
			setTheme(ThemeHelper.themeFor(mode, true));

		setContentView(R.layout.activity_web_view_helper);

		// If the extras are absent, url and title are null: no page is loaded and the title is set
		// to null.
		if (getIntent() != null) {
			this.url = getIntent().getStringExtra("url");

			this.title = getIntent().getStringExtra("title");

			this.setTitle(this.title);
		} else {
			this.url = "https://www.google.com.br";

			this.setTitle("");
		}

		// All WebView setup is skipped when there is no URL, leaving an empty view.
		if (this.url != null) {
			Log.v("curURL", this.url);

			WebView myWebView = findViewById(R.id.webView1);
			ProgressBar progressBar =  findViewById(com.tappx.sdk.android.R.id.progressBar);

			myWebView.setWebViewClient(new UrlOverrideClient());

			WebSettings settings = myWebView.getSettings();
			// JavaScript and a fixed desktop user agent are turned on only for URLs containing one
			// of these substrings. The test is a plain substring match, so a URL that has
			// "google.com" anywhere, even in a query, qualifies.
			if ((this.url.contains("vimeo") || this.url.contains("sympla") || this.url.contains("scripturesite.example") || this.url.contains("readerapp.example") || this.url.contains("youtube.com") || this.url.contains("google.com"))) {
				settings.setJavaScriptEnabled(true);
				settings.setUserAgentString("Mozilla/5.0 (X11; U; Linux i686; en-US; rv:1.9.0.4) Gecko/20100101 Firefox/4.0");
			}
			myWebView.loadUrl(this.url);

			myWebView.setWebChromeClient(new WebChromeClient() {
				@Override
				public void onProgressChanged(WebView view, int progress) {
					// Progress runs from 0 to 100: the bar hides at 100 and shows for any lower
					// value, so it reappears when a new page starts loading.
					progressBar.setProgress(progress);
					if(progress == 100) {
						progressBar.setVisibility(View.GONE);
					} else {
						progressBar.setVisibility(View.VISIBLE);
					}
				}
			});

		}

		// The up arrow is handled in onOptionsItemSelected, which finishes the activity.
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
		}

		if (this.url != null && !this.url.contains("vimeo") && !noAds) {
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate menu resource file.
		getMenuInflater().inflate(R.menu.share_menu, menu);
		// Locate MenuItem with ShareActionProvider
		MenuItem item = menu.findItem(R.id.share);

		// Fetch and store ShareActionProvider
		ShareActionProvider mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(item);

		// Set the color to the icon
		Drawable icon;
		// Every menu icon is tinted white in dark mode and black otherwise.
		if (ThemeHelper.isDarkMode(mode))
			for (int i=0; i<menu.size(); i++) {
				icon = menu.getItem(i).getIcon();
				if(icon != null){
					// Drawables loaded from the same resource share state; mutate gives this icon
					// its own copy, so the tint does not spread to other uses of it.
					icon.mutate();
					icon.setColorFilter(androidx.core.content.ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP);
				}
			}
		else
			for (int i=0; i<menu.size(); i++) {
				icon = menu.getItem(i).getIcon();
				if(icon != null){
					icon.mutate();
					icon.setColorFilter(androidx.core.content.ContextCompat.getColor(this, R.color.black), PorterDuff.Mode.SRC_ATOP);
				}
			}

		// The provider gets the same subject and text as shareContent, so both share paths send
		// identical content.
		if (mShareActionProvider != null) {
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("text/plain");

			share.putExtra(Intent.EXTRA_SUBJECT, title);
			share.putExtra(Intent.EXTRA_TEXT, url);

			// Set the intent to ShareActionProvider
			mShareActionProvider.setShareIntent(share);
		}
		// Return true to display menu
		return true;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		if (this.url != null && !this.url.contains("vimeo")) {
		}
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.v("Share", "1");
		// Handle presses on the action bar items
		switch (item.getItemId()) {
			// Home closes this screen, share calls shareContent, and any other item goes to the
			// superclass.
			case android.R.id.home:
				finish();
				return true;
			case R.id.share:
				shareContent();
				return true;
			default:
				Log.v("Share", "2");
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
    public void onPause() {
		super.onPause();
		if (this.url != null && this.url.contains("vimeo")) {
		}
	}

	@Override
    public void onResume() {
		super.onResume();
		if (this.url != null && this.url.contains("vimeo")) {
		}
	}
}
