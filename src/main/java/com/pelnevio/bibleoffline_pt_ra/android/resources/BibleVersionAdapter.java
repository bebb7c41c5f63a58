/*
 * Shows a RecyclerView of Bible versions, where each CardItem's status string is the version id
 * and status "0" marks a header row. A tap on a version row logs analytics, records the choice for
 * a signed-in user, and applies sign-in and purchase checks. It then installs a cached file,
 * starts a DownloadTask, or opens a sign-in, purchase or subscription screen. DownloadTask saves a
 * gzip file in external app storage; if its size matches, installVersion unpacks it over the app
 * database and starts the main screen. The shared downloading flag blocks taps while a download
 * runs.
 */
package com.pelnevio.bibleoffline_pt_ra.android.resources;

import android.Manifest;
import android.app.Activity;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnevio.bibleoffline_pt_kja.R;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica.subscribe.SubApostolicaActivity;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.YourAppMainActivity;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.homedrawer.YourAppMainActivityDrawer;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.lang.LangNewActivity;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.mensagem.BuyMsgActivity;
import com.firebase.ui.auth.AuthUI;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * View type 0 (status "0") uses the header layout and type 1 the version row layout. The adapter
 * keeps a reference to the caller's list until setItems replaces it with a copy.
 */
public class BibleVersionAdapter extends RecyclerView.Adapter<BibleVersionAdapter.VersionViewHolder> {
    /**
     * Called instead of installing or downloading when READ_EXTERNAL_STORAGE is not granted on API
     * 23 and later; it receives the tapped row view and adapter position.
     */
    private PermissionRequestListener permissionListener;
    public Context context;

    /**
     * Rows in display order; getItemViewType, onBindViewHolder and the click handler all index
     * into it by adapter position.
     */
    public List<CardItem> items;

    /**
     * Set by DownloadTask.onPreExecute and cleared in onPostExecute or onCancelled. While it is
     * true, every tap and long press only shows the busy snackbar.
     */
    boolean downloading =  false ;

    /**
     * Read in onBindViewHolder to set each row's activated state; this class only reads it and
     * never adds entries.
     */
    public SparseBooleanArray selectedItems;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    /**
     * Notified through dataChanged after each install so the Android backup service schedules a
     * backup of the changed preferences.
     */
    private BackupManager bm;

    /**
     * Purchase flags from the "Options" preferences, read here in the constructor and again at the
     * start of every click.
     */
    Boolean apostolicaPurchased = false;
    Boolean msgPurchased = false;

    /**
     * Written by DownloadTask on its background thread and compared in onPostExecute. totalBytes
     * is the server's Content-Length, which is -1 when the server sends none. downloadedBytes is
     * the size of the saved file.
     */
    int totalBytes;
    int downloadedBytes;

    private FirebaseAnalytics analytics;
    /**
     * Value of the "modo" preference, passed to ThemeHelper.themeFor to theme the sign-in screen.
     */
    int mode = 0;


    /**
     * Reads all preference-backed state once. A null list is rejected at once, but context is used
     * unchecked, so it must be non-null, and it must be an Activity for sign-in to work.
     */
    public BibleVersionAdapter(List<CardItem> list, Context context, PermissionRequestListener
            permissionListener) {
        if (list == null) {
            throw new IllegalArgumentException("modelData must not be null");
        }

        this.permissionListener = permissionListener;

        items = list;
        this.context = context;
        // Download URLs are built as baseUrl + "/versions/<id>.jpg".
        baseUrl =  ThemeHelper.baseUrl();
        selectedItems = new SparseBooleanArray();

        bm = new BackupManager(this.context);

        // Mode 0 is Context.MODE_PRIVATE. This file holds the purchase flags, theme mode, menu
        // style, current version and per-version install markers used below.
        prefs = this.context.getSharedPreferences("Options", 0);
        prefsEditor = prefs.edit();

        apostolicaPurchased = prefs.getBoolean("compra_apostolica",false);
        msgPurchased = prefs.getBoolean("compra_msg",false);

        mode = prefs.getInt("modo",0);

        analytics = FirebaseAnalytics.getInstance(this.context);
    }

    /**
     * Decompresses a version into the app's database file and makes it current. Option 1 reads the
     * gzip copy bundled in assets under the db_name string; any other value reads the downloaded
     * <external files>/<package>/versions/<id>.jpg. Any exception shows the download-error
     * snackbar and deletes that downloaded file, even when option 1 was used.
     */
    private void installVersion(int option,String versionsid,final VersionViewHolder holder) {
        try {

            InputStream assets = null;

            if (option == 1) {
                assets = context.getAssets().open(context.getString(R.string.db_name));
            } else {
                assets = new FileInputStream(this.context.getExternalFilesDir(null).getPath() + "/"
                        + this.context.getPackageName() + "/versions/" + versionsid + ".jpg");
            }

            GZIPInputStream gin = new GZIPInputStream(assets);

            // Takes the databases folder as a sibling of the files folder:
            // "/data/user/0/<pkg>/files" is cut at its last slash to "/data/user/0/<pkg>" and then
            // gets "/databases/" appended.
            String path = this.context.getFilesDir().getPath();
            String backupDBPath = path.substring(0, path.lastIndexOf("/")) + "/databases/";

            backupDBPath += context.getString(R.string.db_name);

            // try-with-resources closes the gzip stream, and with it the wrapped input, and the
            // output file even on error; FileOutputStream truncates, so the old database content
            // is fully replaced.
            try (gin; OutputStream out = new FileOutputStream(backupDBPath)) {
                byte[] buf = new byte[1024];
                int len;
                // Copies the decompressed data in 1 KB chunks until read signals end of stream
                // with -1.
                while ((len = gin.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }

                out.flush();
            }

            // commit writes synchronously, so the new current version is stored before the main
            // activity is started below.
            prefsEditor.putString("versaob", versionsid);
            // An int key named after the version id itself is set to 1.
            prefsEditor.putInt(versionsid, 1);
            prefsEditor.commit();
            bm.dataChanged();

            holder.progressBar.setVisibility(View.INVISIBLE) ;
            holder.nameImage.setVisibility(View.VISIBLE);
            holder.nameImage.setImageDrawable(androidx.vectordrawable.graphics.drawable.VectorDrawableCompat.create(this.context.getResources(), R.drawable.ic_save_black_24dp, context.getTheme() ));

            Intent i = null;
            // A missing "escolheumenu" value or the value 1 opens the drawer main screen; any
            // other value opens the plain main screen.
            Integer strvalue = prefs.getInt("escolheumenu", 1);

            i = new Intent(context, YourAppMainActivity.class) ;
            if (strvalue == 1){
                i = new Intent(context, YourAppMainActivityDrawer.class) ;
            }
            context.startActivity(i);

        } catch (Exception e) {
            // The snackbar needs the row view; both the message and the file cleanup are skipped
            // when it is null.
            if (holder.itemView != null ) {
                try {
                    Snackbar.make(holder.itemView, context.getString(R.string.errodown), Snackbar.LENGTH_LONG).show();
                    String file = this.context.getExternalFilesDir(null).getPath() + "/" + this.context.getPackageName() + "/versions/" + versionsid + ".jpg";
                    File fdelete = new File(file);
                    fdelete.delete();
                }  catch (Exception m) {

                }
            }

        }

    }

    private List<String> createEmptyList() {
        List<String> authMethods = new ArrayList<>();
        return authMethods;
    }

    /**
     * Offers Google sign-in with an empty extra-scope list, and email sign-in that asks for a name
     * and allows new accounts.
     */
    private List<AuthUI.IdpConfig> buildAuthProviders() {
        List<AuthUI.IdpConfig> providers = new ArrayList<>();
        providers.add( new AuthUI.IdpConfig.GoogleBuilder()
                .setScopes(createEmptyList())
                .build());

        providers.add(new AuthUI.IdpConfig.EmailBuilder()
                .setRequireName(true)
                .setAllowNewAccounts(true)
                .build());

        return providers;
    }
    /**
     * Status "0" gives view type 0, a header, and any other status gives type 1, a version row;
     * these match the two branches of onCreateViewHolder.
     */
    @Override
    public int getItemViewType(int position ) {
        return (items.get( position ).status.contentEquals("0") ? 0 : 1 );
    }

    /**
     * Stores the tapped position and its version id under "positionlang" and "versionlang" before
     * launching the FirebaseUI sign-in screen. The result goes to the host Activity's
     * onActivityResult with intentid as request code, not to this adapter. Throws
     * ClassCastException if context is not an Activity.
     */
    protected void startFirebaseSignIn(int intentid, int sel) {

        prefsEditor.putInt("positionlang", sel);
        prefsEditor.putString("versionlang", items.get(sel).status);
        prefsEditor.apply();

        Activity activity = (Activity) this.context ;

        AuthUI.SignInIntentBuilder bf = null;
        bf = AuthUI.getInstance()
                .createSignInIntentBuilder();


        bf = bf
                .setTheme(ThemeHelper.themeFor(mode, Boolean.FALSE) );

        bf = bf
                .setLogo(R.mipmap.ic_launcher);

        bf = bf.setAvailableProviders(buildAuthProviders());


        bf = bf
                .setTosUrl(ThemeHelper.termsUrl());

        bf = bf
                .setPrivacyPolicyUrl(ThemeHelper.privacyUrl());

        bf = bf.setIsSmartLockEnabled(true, true);


        // onBindViewHolder gives each sign-in-gated version id its own request code in the range
        // 101 to 116.
        activity
                .startActivityForResult(
                        bf.build(),
                        intentid);

    }

    /**
     * True while the active network is connected or connecting; false when there is no active
     * network.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * Runs one download, started as execute(url, holder, versionId) in that order, because
     * doInBackground casts its arguments by position. The file is written to <external
     * files>/<package>/versions/<id>.jpg, and onPostExecute installs it only when the saved size
     * equals the Content-Length.
     */
    String baseUrl = ""; class DownloadTask extends AsyncTask<Object, String, String> {
        String versionId;
        VersionViewHolder h;

        @Override
        protected String doInBackground(Object... aurl) {
            int count;
            try {
                String fileUrl = (String) aurl[0];
                versionId = (String) aurl[2];
                h = (VersionViewHolder) aurl[1];

                URL url = new URL(fileUrl);
                URLConnection conection = url.openConnection();
                // The length comes from this connection, while the bytes are read through
                // url.openStream(), which opens a second request to the same URL.
                conection.connect();

                totalBytes = conection.getContentLength();
                Log.d("ANDRO_ASYNC", "Lenght of file Download: " + totalBytes);
                InputStream input = new BufferedInputStream(url.openStream());

                // mkdirs creates the versions folder when it is missing; its result is not
                // checked, so a failure shows up later as an exception when the output file is
                // opened.
                File f = new File(context.getExternalFilesDir(null).getPath() + "/" + context.getPackageName() + "/versions/");
                f.mkdirs();

                // The output file is truncated and rewritten. Both streams are closed by
                // try-with-resources before the size check below reopens the file.
                try (input; OutputStream output = new FileOutputStream(context.getExternalFilesDir(null).getPath() + "/" + context.getPackageName() + "/versions/" + versionId + ".jpg")) {
                    byte data[] = new byte[1024];
                    long total = 0;

                    while ((count = input.read(data)) != -1) {
                        total += count;
                        // Uses long arithmetic so large files do not overflow. For example, after
                        // 51200 of 204800 bytes it publishes "25".
                        publishProgress("" + (int) ((total * 100) / totalBytes));
                        output.write(data, 0, count);
                    }

                    output.flush();
                }

                // Checando
                final InputStream assets = new FileInputStream(context.getExternalFilesDir(null).getPath() + "/" + context.getPackageName() + "/versions/" + versionId + ".jpg");
                // For a freshly opened FileInputStream, available() reports the bytes left to
                // read, which is the whole file size, so it serves as the saved length to compare
                // with totalBytes.
                downloadedBytes = assets.available();
                Log.d("ANDRO_ASYNC", "Lenght of file SDCard: " + downloadedBytes);
                assets.close();

            } catch (Exception e) {
                // The pair 0 and -1 can never be equal, so onPostExecute always takes the cleanup
                // path after a failure.
                totalBytes = 0;
                downloadedBytes = -1;
                Log.d("ANDRO_ASYNC", "Download failed", e);
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread inside execute(), so the flag is already set when the tap
            // handler returns.
            downloading = true;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            try {
                // Parses the percentage string sent by publishProgress; errors here are swallowed
                // on the UI thread and do not reach the download.
                h.progressBar.setProgress(Integer.parseInt(progress[0]));
            } catch (Exception e) { }

        }

        @Override
        protected void onCancelled(String unused) {

            try {
                h.progressBar.setVisibility(View.INVISIBLE) ;
                h.nameImage.setVisibility(View.VISIBLE);
            } catch (Exception e) { }

            downloading = false;
        }
        @Override
        protected void onPostExecute(String unused) {

            Log.v("ANDRO_ASYNC", totalBytes + " " + downloadedBytes);

            if (totalBytes == downloadedBytes) {
                installVersion(0,versionId,h);
            } else {

                // versionId stays null if doInBackground failed before assigning it, and then
                // there is no file name to delete.
                if (versionId != null) {
                    try {
                        String file = context.getExternalFilesDir(null).getPath() + "/" + context.getPackageName() + "/versions/" + versionId + ".jpg";
                        File fdelete = new File(file);
                        Log.d("ANDRO_ASYNC", "Lenght of file APAGADO: " + fdelete.delete());
                    } catch (Exception m) {}
                }

                try {
                    if (context != null ) {
                        h.progressBar.setVisibility(View.INVISIBLE) ;
                        h.nameImage.setVisibility(View.VISIBLE);
                    }
                } catch (NullPointerException e) {
                    Log.d("Erros no download", "Erro " + e);
                }

               try {
                   Snackbar.make(h.itemView, context.getString(R.string.errodown), Snackbar.LENGTH_LONG).show();
               } catch (Exception m) {

               }
            }

            // Cleared on both paths. On success this happens after installVersion has already
            // started the main screen.
            downloading = false;
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Copies the CardItem into the row: score and level are used directly as visibility constants
     * for the icon and progress bar, and position as the progress value. A new click listener is
     * set on every bind, so the handler always works on the item currently shown in that row.
     */
    @Override
    public void onBindViewHolder(VersionViewHolder holder, final int position) {

        final CardItem item = items.get( position );

        if (holder instanceof ItemViewHolder) {

            holder.nameText.setText( String.valueOf( item.title ) );
            holder.nameImage.setImageDrawable( item.icon );
            holder.nameImage.setVisibility( item.score ) ;

            holder.personImage.setImageDrawable( item.iconAlt );
            holder.signatureText.setText( String.valueOf( item.subtitle ) );

            holder.progressBar.setProgress( item.position )  ;
            holder.progressBar.setVisibility( item.level ) ;

            // Uses substring matching, not equality, so any id that merely contains one of these,
            // such as one containing "ara", also shows the person badge.
            if (item.status.contains("a21") ||
                    item.status.contains("nbv") ||
                    item.status.contains("hfa") ||
                    item.status.contains("msgpt") ||
                    item.status.contains("aec") ||
                    item.status.contains("rvc") ||
                    item.status.contains("rvr95") ||
                    item.status.contains("rvr1960") ||
                    item.status.contains("nvipt") ||
                    item.status.contains("nvies") ||
                    item.status.contains("ntlh") ||
                    item.status.contains("arc") ||
                    item.status.contains("nvt") ||
                    item.status.contains("ara") ||
                    item.status.contains("naa") ||
                    item.status.contains("rc69")) {

                    holder.personImage.setVisibility(View.VISIBLE);
            } else {
                holder.personImage.setVisibility(View.INVISIBLE);
            }

            // Any id containing "apostolica" shows the subscription badge; all others hide it.
            if (item.status.contains("apostolica")) {
                holder.subscriptionImage.setVisibility(View.VISIBLE);
            } else {
                holder.subscriptionImage.setVisibility(View.INVISIBLE);

            }


            // change the row state to activated
            holder.itemView.setActivated(selectedItems.get(position, false));

            holder.itemView.setTag(item.category);

            // handle item clicks in the holder's listener
            holder.setClickListener(new VersionViewHolder.ItemClickListener() {
                @Override
                public void onItemClicked(View view, final int position, boolean isLongClick) {

                    Log.v("Jonas", view.toString() + " - " + position + " - " + isLongClick);
                    // A purchase made on a buy screen since the list was built counts at once.
                    apostolicaPurchased = prefs.getBoolean("compra_apostolica", false);
                    msgPurchased = prefs.getBoolean("compra_msg", false);
                    // This check comes before both the long-press and the tap branches, so no
                    // delete, install or download can start while a download is in progress.
                    if (downloading == true) {
                            Snackbar.make(holder.itemView, context.getString(R.string.nivaudioclick), Snackbar.LENGTH_LONG).show();

                    } else {
                        if (isLongClick == true) {
                            // A long press on the version whose id equals the versaob string
                            // resource is refused with a snackbar; any other version gets a
                            // confirm dialog.
                            if (item.status.contentEquals( context.getString(R.string.versaob))) {
                                Snackbar.make(holder.itemView, context.getString(R.string.version_erase_no), Snackbar.LENGTH_LONG).show();
                            } else {
                                try {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                    builder.setMessage(String.format(context.getString(R.string.version_erase_yes), item.title))
                                            .setCancelable(false)
                                            .setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int id) {
                                                    // Only the downloaded copy in the external versions
                                                    // folder is deleted; the installed database is left
                                                    // as it is. A successful delete opens
                                                    // LangNewActivity, while a missing file or a failed
                                                    // delete does nothing.
                                                    File path = context.getExternalFilesDir(null);
                                                    File file = new File(path, "/" + context.getPackageName() + "/versions/" + item.status + ".jpg");
                                                    if (file.exists()) {
                                                        boolean deleted = file.delete();

                                                        if (deleted) {
                                                            Intent i = new Intent(context, LangNewActivity.class) ;
                                                            context.startActivity(i);
                                                        }
                                                    }
                                                }
                                            })
                                            .setNegativeButton(context.getString(R.string.no), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.cancel();
                                                }
                                            });

                                    AlertDialog alert11 = builder.create();
                                    alert11.show();
                                } catch (Exception e) {

                                }
                            }


                        } else {

                            // Every short tap is logged as a "versions" analytics event with the
                            // version id, before any gating.
                            Bundle params = new Bundle();
                            params.putString("versionsid",  item.status );
                            analytics.logEvent("versions", params);

                            // When the tapped id equals the versaob string resource, both install
                            // paths below use the bundled asset (option 1) and never download it.
                            boolean same = false;
                            if (item.status.contentEquals(context.getString(R.string.versaob))) {
                                same = true;
                            }

                            //firebase
                            FirebaseUser auser = null;

                            auser = FirebaseAuth.getInstance().getCurrentUser();

                            // For a signed-in user, one updateChildren call writes
                            // users/<uid>/version and users/<uid>/versions/<id> = "true". No
                            // completion listener is attached. An empty id leaves the map empty.
                            if (auser != null) {
                                String userId = auser.getUid();

                                DatabaseReference dr = null;
                                dr = FirebaseDatabase.getInstance().getReference();

                                DatabaseReference aad = dr.child("users").child(userId);

                                Map<String, Object> aa = new HashMap<>();

                                if (!TextUtils.isEmpty(item.status)) {
                                    aa.put("version", item.status);
                                    aa.put("/versions/" + item.status, "true");
                                }
                                aad.updateChildren(aa);

                            }

                            // Versions in this list need a signed-in user; other versions, and any
                            // version once signed in, go on to the purchase and install logic. The
                            // first six ids are matched exactly and the rest by substring.
                            if (!(item.status.contentEquals("aec") ||
                                    item.status.contentEquals("rvc") ||
                                    item.status.contentEquals("rvr95") ||
                                    item.status.contentEquals("rvr1960") ||
                                    item.status.contentEquals("nvipt") ||
                                    item.status.contentEquals("nvies") ||
                                    item.status.contains("ntlh") ||
                                    item.status.contains("arc") ||
                                    item.status.contains("nvt") ||
                                    item.status.contains("ara") ||
                                    item.status.contains("naa") ||
                                    item.status.contains("rc69")) || auser != null) {

                                // msgpt also needs its purchase flag; without it, the purchase
                                // screen opens instead.
                                if (item.status.contentEquals("msgpt")) {
                                    if (msgPurchased == true) {
                                        // On API 23 and later without READ_EXTERNAL_STORAGE, only
                                        // the listener is called on this tap. Below API 23 the
                                        // condition is false, so the check is skipped.
                                        if (ContextCompat.checkSelfPermission(context,
                                                Manifest.permission.READ_EXTERNAL_STORAGE)
                                                != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                            permissionListener.onItemNeedsPermission(view, position);
                                        } else {
                                            File path = context.getExternalFilesDir(null);
                                            File file = new File(path, "/" + context.getPackageName() + "/versions/" + item.status + ".jpg");
                                            // A previously downloaded file is installed directly.
                                            // Otherwise it is downloaded, unless it is the bundled
                                            // version, which is unpacked from assets.
                                            if (file.exists()) {
                                                installVersion(same?1:0, item.status, holder);

                                            } else {
                                                if (!same) {
                                                    if (isNetworkAvailable()) {
                                                        String fileUrl = baseUrl + "/versions/" + item.status + ".jpg";
                                                        Log.v("Jonas vou baixar: ", fileUrl);

                                                        // The spinner replaces the icon before the task
                                                        // starts; DownloadTask or installVersion switches
                                                        // them back.
                                                        holder.progressBar.setVisibility(View.VISIBLE);
                                                        holder.nameImage.setVisibility(View.INVISIBLE);

                                                        new DownloadTask().execute(fileUrl, holder, item.status);
                                                    } else {
                                                        Snackbar.make(holder.itemView, context.getString(R.string.isdownload), Snackbar.LENGTH_LONG).show();
                                                    }
                                                } else {
                                                    installVersion(1,item.status,holder);
                                                }
                                            }
                                        }
                                    } else {
                                        Intent intent = new Intent(view.getContext(), BuyMsgActivity.class);

                                        view.getContext().startActivity(intent);
                                    }
                                } else {
                                    // When purchased, hash.txt from the unzipped subscription
                                    // folder is compared with a hash. That hash is the constant
                                    // below unless the "apostolicahash" remote config value is
                                    // non-empty. A match opens the subscription screen with
                                    // "copy"; a mismatch or any read error opens it with
                                    // "download". Without the purchase, the screen opens with no
                                    // extra.
                                    if (item.status.contentEquals("apostolica")) {
                                        if (apostolicaPurchased == true) {
                                            try {
                                                String hash = "bee2b62a26f5b2aad6b1e42a2e4aa1e8";

                                                FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
                                                if (!mFirebaseRemoteConfig.getString("apostolicahash").isEmpty()) {
                                                    hash =     mFirebaseRemoteConfig.getString("apostolicahash");
                                                }

                                                String baseFolder = view.getContext().getFilesDir().toString() + "/unzipFolder/files";
                                                String unzipDirectory = baseFolder + "/hash";
                                                InputStream is = new FileInputStream(new File(unzipDirectory + "/hash.txt"));
                                                // The buffer is sized by available() to the whole
                                                // file and filled with a single read; contains,
                                                // rather than equals, accepts surrounding text such
                                                // as a trailing newline.
                                                byte[] buffer = new byte[is.available()];
                                                is.read(buffer);
                                                is.close();
                                                String stremail = new String(buffer, "UTF-8");

                                                Log.v("Subscription: ", hash + " " + stremail);

                                                if (stremail.contains(hash)) {
                                                    Log.v("Subscription: ", "Entrei copy");

                                                    Intent intent = new Intent(view.getContext(), SubApostolicaActivity.class);
                                                    intent.putExtra("copy", true);
                                                    view.getContext().startActivity(intent);
                                                } else {
                                                    Log.v("Subscription: ", "Entrei download");

                                                    Intent intent = new Intent(view.getContext(), SubApostolicaActivity.class);
                                                    intent.putExtra("download", true);
                                                    view.getContext().startActivity(intent);
                                                }
                                            } catch (Exception e) {
                                                Intent intent = new Intent(view.getContext(), SubApostolicaActivity.class);
                                                intent.putExtra("download", true);
                                                view.getContext().startActivity(intent);
                                                e.printStackTrace();
                                            }
                                        } else {
                                            Intent intent = new Intent(view.getContext(), SubApostolicaActivity.class);

                                            view.getContext().startActivity(intent);
                                        }

                                    } else {
                                        // Every other version follows the same permission,
                                        // cached-file, download or bundled-asset steps as msgpt
                                        // above, with no purchase check.
                                        if (ContextCompat.checkSelfPermission(context,
                                                Manifest.permission.READ_EXTERNAL_STORAGE)
                                                != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                            permissionListener.onItemNeedsPermission(view, position);
                                        } else {
                                            File path = context.getExternalFilesDir(null);
                                            File file = new File(path, "/" + context.getPackageName() + "/versions/" + item.status + ".jpg");
                                            if (file.exists()) {
                                                installVersion(same?1:0, item.status, holder);

                                            } else {

                                                if (!same) {
                                                    if (isNetworkAvailable()) {
                                                        String fileUrl = baseUrl  + "/versions/" + item.status + ".jpg";
                                                        Log.v("Jonas vou baixar: ", fileUrl);

                                                        holder.progressBar.setVisibility(View.VISIBLE);
                                                        holder.nameImage.setVisibility(View.INVISIBLE);

                                                          new DownloadTask().execute(fileUrl, holder, item.status);
                                                    } else {
                                                        Snackbar.make(holder.itemView, context.getString(R.string.isdownload), Snackbar.LENGTH_LONG).show();
                                                    }
                                                } else {
                                                    installVersion(1, item.status, holder);
                                                }
                                            }
                                        }
                                    }
                                }
                            } else {
                                // Reached only for sign-in-gated versions when no user is signed
                                // in. Each exact id starts sign-in with its own request code; an
                                // id matched only by substring starts nothing.
                                if (item.status.contentEquals("nvipt")) {
                                    startFirebaseSignIn(103, position);
                                }
                                if (item.status.contentEquals("nvies")) {
                                    startFirebaseSignIn(104, position);
                                }
                                if (item.status.contentEquals("ntlh")) {
                                    startFirebaseSignIn(102, position);
                                }
                                if (item.status.contentEquals("arc")) {
                                    startFirebaseSignIn(101, position);
                                }
                                if (item.status.contentEquals("nvt")) {
                                    startFirebaseSignIn(105, position);
                                }
                                if (item.status.contentEquals("ara")) {
                                    startFirebaseSignIn(106, position);
                                }
                                if (item.status.contentEquals("naa")) {
                                    startFirebaseSignIn(107, position);
                                }
                                if (item.status.contentEquals("rc69")) {
                                    startFirebaseSignIn(108, position);
                                }
                                if (item.status.contentEquals("aec")) {
                                    startFirebaseSignIn(109, position);
                                }
                                if (item.status.contentEquals("msgpt")) {
                                    startFirebaseSignIn(113, position);
                                }
                                if (item.status.contentEquals("rvc")) {
                                    startFirebaseSignIn(110, position);
                                }
                                if (item.status.contentEquals("rvr95")) {
                                    startFirebaseSignIn(111, position);
                                }
                                if (item.status.contentEquals("rvr1960")) {
                                    startFirebaseSignIn(112, position);
                                }
                                if (item.status.contentEquals("hfa")) {
                                    startFirebaseSignIn(116, position);
                                }
                                if (item.status.contentEquals("a21")) {
                                    startFirebaseSignIn(114, position);
                                }
                                if (item.status.contentEquals("nbv")) {
                                    startFirebaseSignIn(115, position);
                                }
                            }
                        }

                    }
                }
            });

        } else if (holder instanceof HeaderViewHolder) {

            holder.nameText.setText( String.valueOf( item.title ) );
        }
    }


    /**
     * Both layouts are inflated on every call, and only the one matching viewType is used. Type 1
     * gives a version row, 0 a header, and any other value throws.
     */
    @Override
    public VersionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_lang_01, parent, false );
        View h = LayoutInflater.from(parent.getContext()).inflate(R.layout.header,parent, false);

        if (viewType == 1) {
                return new ItemViewHolder( v );
        } else if (viewType == 0) {
                return new HeaderViewHolder(h);
        }

        throw new RuntimeException("there is no type that matches the type "
                + viewType + " + make sure your using types correctly");
    }

    /**
     * Copies newItems into a new list, so later changes to the caller's list do not reach the
     * adapter, then redraws every row.
     */
    public void setItems( List<CardItem> newItems ) {
        items = new ArrayList<>();
        this.items.addAll(newItems);
        notifyDataSetChanged();
    }

    public interface PermissionRequestListener {
        void onItemNeedsPermission( View v, int position );
    }

    /**
     * Shared holder for both row types. It looks up every view id in whichever layout it gets, and
     * findViewById leaves a field null when its id is absent; header rows use only nameText.
     */
    public static class VersionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        public TextView nameText;
        public ImageView nameImage;
        public ImageView personImage;
        public ImageView subscriptionImage;
        public TextView signatureText;
        public ProgressBar progressBar;

        private ItemClickListener clickListener;

        public VersionViewHolder( View v  ) {
            super( v );

            Context context = v.getContext();

            nameText = (TextView) v.findViewById(R.id.txt_name);
            nameImage = (ImageView) v.findViewById(R.id.img_name);

            personImage = (ImageView) v.findViewById(R.id.img_person);
            subscriptionImage = (ImageView) v.findViewById(R.id.img_subscription);

            signatureText = (TextView) v.findViewById(R.id.txt_sig);
            progressBar = (ProgressBar) v.findViewById(R.id.progressBar_name);

            // The whole row receives clicks and long presses and forwards them to clickListener.
            v.setOnClickListener( this );
            v.setOnLongClickListener(this);

        }

        public void setClickListener( ItemClickListener itemClickListener ) {
            this.clickListener = itemClickListener;
        }

        // Implement the onClick() callback method
        @Override
        public void onClick( View v ) {
            // forward the click to the item click listener
            try {
                // A click that arrives before setClickListener has run throws a
                // NullPointerException, which the catch swallows.
                clickListener.onItemClicked(v, getPosition(), false);
            } catch (Exception e ) {

            }
        }

        @Override
        public boolean onLongClick(View v) {
            // forward the long click to the item click listener
            try {
                clickListener.onItemClicked(v, getPosition(), true);
            } catch (Exception e ) {

            }
            // Returning true consumes the long press, so no ordinary click follows it.
            return true;
        }


        public interface ItemClickListener {
            void onItemClicked(View v, int position, boolean isLongClick);
        }
    }

    /**
     * onBindViewHolder picks its branch with instanceof, so the subclass created in
     * onCreateViewHolder decides how a row is filled.
     */
    class HeaderViewHolder extends VersionViewHolder {
        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    class ItemViewHolder extends VersionViewHolder {
        public ItemViewHolder(View itemView) {
            super(itemView);
        }

    }


}
