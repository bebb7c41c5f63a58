/*
 * Shows a reading certificate image, either the earned one with the reader's name and today's date
 * or a sample, and can share a snapshot of it. onCreate applies the saved theme, picks "pt" or
 * "en" image names from the default locale, then branches on the boolean "tipo" extra.
 * showCertificate fills the name from the signed-in Firebase user, or asks for it through askName.
 * shareImage renders the certificate container into a PNG in the external cache and offers it
 * through a share chooser using a FileProvider URI.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.progress;

import android.app.Activity;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.pelnevio.bibleoffline_pt_kja.R;
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class CertificadoActivity extends AppCompatActivity {
	private SharedPreferences prefs;
	TextView titleView, subtitleView, dateView, nameView;
	ImageView certificateView;
	/**
	 * Either "en" or "pt"; used as the file-name prefix of both the sample and the certificate
	 * images.
	 */
	String  language;
	/**
	 * Saved "modo" preference; 0 keeps the default theme, and ThemeHelper.isDarkMode decides the
	 * icon tint in onCreateOptionsMenu.
	 */
	Integer mode;
	/**
	 * Prefix for image URLs, set in onCreate before any Picasso load builds a path from it.
	 */
	String basePath="";

	@Override
	protected void onCreate(Bundle savedInstances) {
		super.onCreate(savedInstances);
		BackupManager bkpManager = new BackupManager(this);
		prefs = getSharedPreferences("Options", Activity.MODE_PRIVATE);
		prefs.edit();
		mode = prefs.getInt("modo", 0);
		// The theme has to be set before setContentView, or the inflated layout keeps the default
		// theme.
		if (mode >= 1) {
			this.setTheme(ThemeHelper.themeFor(mode, true));
		}

		setContentView(R.layout.activity_certificado);
		basePath=ThemeHelper.baseUrl();
		certificateView = (ImageView) findViewById(R.id.imageCertificado);
		dateView = (TextView) findViewById(R.id.data);
		nameView = (TextView) findViewById(R.id.nome);
		subtitleView= (TextView) findViewById(R.id.textosub);
		titleView= (TextView) findViewById(R.id.textotit);


		//get current language

		Locale locale = Locale.getDefault();
		// Any language code containing "pt" selects the Portuguese images; every other locale
		// falls back to "en".
		language = "en";
		try {
			String lang   = locale.getLanguage();
			if (lang != null) {
				if (lang.contains("pt")) {
					language = "pt";
				}
			}
		} catch (Exception e) {
		}

		findViewById(R.id.line).setVisibility(View.GONE);
		((TextView) findViewById(R.id.minsal)).setVisibility(View.GONE);

		// Without extras no image is loaded, and the text overlays keep whatever visibility the
		// layout gives them.
		if (getIntent().getExtras() != null) {

			// getBoolean returns false for a missing "tipo", so only an explicit true shows the
			// earned certificate.
			Boolean certificado = Boolean.valueOf(getIntent().getExtras().getBoolean("tipo"));
			if (certificado) {
				showCertificate();
			} else {
				// For an "en" locale this loads basePath +
				// "/res/drawable/certificado/en_exemplo.jpg"; the name and date overlays are not
				// made visible here.
				Picasso.get().load(basePath+ "/res/drawable/certificado/" + language + "_exemplo.jpg").into(certificateView);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.menu_share, menu);
		// mutate() gives this item its own drawable state, so the white filter does not spread to
		// other users of the same icon resource.
		if (ThemeHelper.isDarkMode(mode)) {
			for (int i = 0; i < menu.size(); i++) {
				MenuItem item = menu.getItem(i);
				Drawable drawable = item.getIcon();
				if (drawable != null) {
					drawable.mutate();
					drawable.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP);
				}
			}
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id) {
			case android.R.id.home:
				onBackPressed();
				return true;
			case R.id.menu_item_share: {
				shareImage();
				return true;
			}default:
				return super.onOptionsItemSelected(item);
		}
	}


	/**
	 * Makes the four text overlays visible on top of the certificate image, then fills the name
	 * and today's date.
	 */
	protected void showCertificate() {
		dateView.setVisibility(View.VISIBLE);
		nameView.setVisibility(View.VISIBLE);
		subtitleView.setVisibility(View.VISIBLE);
		titleView.setVisibility(View.VISIBLE);

		FirebaseUser mFirebaseUser = FirebaseAuth.getInstance().getCurrentUser();
		// The name dialog opens both when nobody is signed in and when the signed-in user has no
		// display name.
		if (mFirebaseUser != null) {
			if (mFirebaseUser.getDisplayName()!=null) {
				nameView.setText(mFirebaseUser.getDisplayName());
			} else {
				askName();
			}
		} else {
			askName();
		}

		// The pattern gives day, full month name and four-digit year, with month names in the
		// resources' configured locale.
		SimpleDateFormat month_date = new SimpleDateFormat("d MMMM yyyy", getResources().getConfiguration().locale);
		final String  currentDateandTime = month_date.format(Calendar.getInstance().getTime());
		dateView.setText(currentDateandTime);

		Picasso.get().load(basePath+"/res/drawable/certificado/" + language + "_certificado.jpg").into(certificateView);
	}

	protected void askName() {
		// The content root's first child is passed only so the inflated layout gets layout params;
		// attachToRoot is false, so nothing is added to it.
		final ViewGroup nullParent = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = LayoutInflater.from(this);
		final View view = inflater.inflate(R.layout.name_input_progresso, nullParent, false);
		final EditText nameInput = (EditText) view.findViewById(R.id.input);
		builder.setView(view);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				// Whatever was typed, even an empty string, becomes the name; Cancel leaves the
				// name text as it was.
				nameView.setText(nameInput.getText().toString());
			}
		});
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		builder.show();
	}

	protected void shareImage() {
		try {
				View shareImage= findViewById(R.id.shareImage);
			shareImage.setDrawingCacheEnabled(true);

			ConstraintLayout content = (ConstraintLayout) findViewById(R.id.shareImage);
			int height=content.getChildAt(0).getHeight();
			// Lays the container out at its first child's height and that child's width plus 100
			// pixels, so the captured bitmap has those dimensions.
			shareImage.layout(0,0,content.getChildAt(0).getWidth()+100,height);

			shareImage.buildDrawingCache(true);

			// The cache is copied before it is disabled on the next line, because disabling it can
			// free the cached bitmap.
			Bitmap b = Bitmap.createBitmap(shareImage.getDrawingCache());

			shareImage.setDrawingCacheEnabled(false);

			Context context= getApplicationContext();

			File saveLocation=context.getExternalCacheDir();
			// A fixed file name, so each share overwrites the previous snapshot.
			File file = new File(saveLocation, "toshare.png");
			// The authority must match a provider declared as the package name plus ".provider"; a
			// file outside its configured paths makes getUriForFile throw, which ends in the catch
			// below.
			Uri uri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName()
					+ ".provider", file);
			FileOutputStream out = new FileOutputStream(file);
			try {
				b.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.flush();
			} finally {
				out.close();
			}

			final Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("image/*");
			intent.putExtra(Intent.EXTRA_STREAM, uri);
			// Lets the receiving app read the content URI without any storage permission of its
			// own.
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

			startActivity(Intent.createChooser(intent, getString(R.string.share)));

		} catch (Exception e) {
			// Any failure, such as a missing cache directory or a write error, is only logged, and
			// no chooser appears.
			e.printStackTrace();
		}
	}
}
