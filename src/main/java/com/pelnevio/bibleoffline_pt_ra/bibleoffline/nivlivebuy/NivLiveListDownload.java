/*
 * Lists the books of the Bible version saved in preferences, with an icon per book that shows
 * whether its chapter MP3 files are already stored, and downloads a tapped book's missing chapters
 * through DownloadManager. onCreate counts the stored files per book, builds the CardItem rows,
 * and registers a receiver for download completions. A tap enqueues each missing chapter, records
 * the ids in queuedIds and sets downloading. Each later completion broadcast queries those ids,
 * updates the tapped row with the percentage of chapter files present, and clears downloading once
 * none is pending, running or paused. A menu item deletes all stored files and restarts the
 * screen, and a tap first asks for storage permission on API 23+ if it is missing.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.nivlivebuy;

import android.Manifest;
import android.app.DownloadManager;
import android.app.backup.BackupManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnevio.bibleoffline_pt_kja.R;
import com.pelnevio.bibleoffline_pt_ra.android.resources.BookListAdapter;
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper;
import com.pelnevio.bibleoffline_pt_ra.android.resources.CardItem;
import com.google.android.material.snackbar.Snackbar;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NivLiveListDownload extends AppCompatActivity {

    /**
     * Read from the "versaob" preference, and decides which book names are shown.
     */
    String bibleVersion;
    /**
     * Starts as the saved "livro" book and is used to pick the initial scroll position. A tap
     * replaces it with the tapped book's code, which the receiver then uses to build chapter file
     * names.
     */
    String currentBook;
    private SharedPreferences prefs;
    RecyclerView recyclerView;
    BookListAdapter adapter;
    /**
     * Holds one row per book. Row i is book i because bookOrder is filled as the identity mapping.
     */
    private static List<CardItem> items;
    /**
     * Maps a list position to a book index. onCreate fills it with i at position i.
     */
    Integer []bookOrder;
    /**
     * Set to 1 when a book's stored file count equals its chapter count, and 0 otherwise.
     */
    Integer []downloadedFlags;
    /**
     * Read from the "modo" preference. A value of 1 or more applies a ThemeHelper theme, and
     * exactly 1 also tints the icons white.
     */
    int themeMode;
    int sortMode;
    String []bookNames;
    /**
     * The id of the last enqueued chapter. The ids of all chapters enqueued by the current tap
     * are kept in queuedIds, and the receiver queries all of them.
     */
    private long downloadId;
    private final List<Long> queuedIds = new ArrayList<>();
    BroadcastReceiver downloadReceiver;
    DownloadManager downloadManager;
    /**
     * The number of chapters in the book being downloaded. It is the divisor of the receiver's
     * percentage.
     */
    int chapterCount;
    /**
     * The list row that the receiver rewrites while and after the book downloads.
     */
    int currentIndex;
    /**
     * Set to true when a tap enqueues at least one chapter. It goes back to false when the
     * receiver finds none of the queued ids pending, running or paused. While true, taps only
     * show a snackbar.
     */
    boolean downloading;

    /**
     * If the system says a rationale should be shown, an indefinite snackbar asks first and
     * requests the permission when its button is pressed. Otherwise the permission is requested
     * directly. Request code 0 is the one onRequestPermissionsResult handles.
     */
    private void requestStoragePermission() {
        // Permission has not been granted and must be requested.
        Log.i("NivLiveListDownload", "STORAGE permission has NOT been granted. Requesting permission.");
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            Log.i("NivLiveListDownload",
                    "Displaying Storage permission rationale to provide additional context.");
            Snackbar.make(recyclerView, R.string.permission_storage_rationale, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.changelog_ok_button, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                // Request the permission
                                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
                            }
                            catch (Exception e){}
                        }
                    })
                    .show();
        } else {
            // Storage permission has not been granted yet. Request it directly.
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        new BackupManager(this);
        // Passed to ThemeHelper.themeFor together with the mode.
        boolean inverse=true;
        prefs=getSharedPreferences("Options",0);
        prefs.edit();
        themeMode=prefs.getInt("modo",0);
        // setTheme must come before setContentView to affect the inflated views. Mode 0 keeps the
        // default theme.
        if (themeMode>=1){
            setTheme(ThemeHelper.themeFor(themeMode, inverse));
        }
        setContentView(R.layout.livrolistanofab);
        // getSupportActionBar returns null when the theme has no action bar, so the call is
        // guarded.
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        catch (Exception e){}
        setTitle(getString(R.string.nivtextmenu));
        // The book code used when no book is saved yet.
        currentBook=prefs.getString("livro", "01O");
        bibleVersion=prefs.getString("versaob",getString(R.string.versaob));
        bookNames= ThemeHelper.bookNames(bibleVersion,this);
        // Both arrays have one slot per book name, indexed the same way as bookNames.
        bookOrder=new Integer[bookNames.length];
        downloadedFlags=new Integer[bookNames.length];
        sortMode=prefs.getInt("sort",0);
        chapterCount=0;
        currentIndex=0;
        downloading=false;
        prefs.getInt("tabcapo",0);
        if (ThemeHelper.isPortuguese(bibleVersion)){
            getResources().getStringArray(R.array.ablivros_pt);
        }
        else {
            getResources().getStringArray(R.array.ablivros_en);
        }
        for (int i=0;i<bookNames.length;i++){
            bookOrder[i]=i;
            downloadedFlags[i]=0;
        }
        //Check downloaded files
        File root = this.getApplicationContext().getExternalFilesDir(null);
        // The same directory the download requests write to: the app's external files dir +
        // package name + "/niv/mp3/".
        File dir = new File(root, "/" + getPackageName() + "/niv/mp3/");
        // listFiles returns null when the directory does not exist, and in that case every book
        // keeps flag 0.
        File[] list = dir.listFiles();
        if (list!=null) {
            String bookAbbr=null;
            for (int i = 0; i < bookNames.length; i++) {
                bookAbbr= ThemeHelper.bookCode(i);
                int totalexist=0;
                int totalShould=ThemeHelper.chapterCount(bookAbbr);
                for (int f = 0; f < list.length; f++) {
                    // A file named code_chapter.mp3 counts toward the book whose code matches its
                    // first three characters.
                    if (list[f].getName().substring(0,3).contentEquals(bookAbbr)){
                        totalexist=totalexist+1;
                    }
                }
                Log.v("Audios Total: ",String.valueOf(totalexist)+" - Deveria: "+totalShould);
                // A book is marked complete only when the counts are exactly equal.
                if (totalexist==totalShould){
                    downloadedFlags[i]=1;
                }
            }
        }
        //Set list
        recyclerView = (RecyclerView) findViewById(R.id.myList);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        // Scrolls to the saved book. With sortMode 1 the index is mapped through bookOrder, which
        // gives the same index while bookOrder is the identity.
        int scrollpoint=ThemeHelper.bookIndex(currentBook);
        if (sortMode==1){
            scrollpoint=Arrays.asList(bookOrder).indexOf(scrollpoint);
        }
        Log.v("Array :"," "+scrollpoint);
        // Called before the layout manager is attached, and the pending scroll takes effect at the
        // first layout.
        layoutManager.scrollToPositionWithOffset(scrollpoint,0);
        recyclerView.setLayoutManager(layoutManager);

        items = new ArrayList<>();
        for (int i = 0; i < bookNames.length; i++) {
            CardItem cardItem = new CardItem();
            cardItem.title=bookNames[i];
            // Not-yet-complete books get the cloud icon, and complete books get the save icon.
            Drawable dcloud = VectorDrawableCompat.create(getResources(), R.drawable.ic_cloud_download_black_24dp, getTheme());
            if (downloadedFlags[i]==1) {
                dcloud = VectorDrawableCompat.create(getResources(), R.drawable.ic_save_black_24dp, getTheme());
            }
            if (themeMode==1){
                dcloud.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP);
            }
            cardItem.icon = dcloud;
            // Level 4 (with default score and position) is the idle row style. Rows being
            // downloaded use score 4, level 0, and position as the progress.
            cardItem.level=4;
            items.add(cardItem);
        }

        adapter = new BookListAdapter(items, new BookListAdapter.BookClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Below API 23 the permission is granted at install time, so the check only leads
                // to a request on 23+.
                if (ContextCompat.checkSelfPermission(NivLiveListDownload.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= 23) {
                    requestStoragePermission();
                } else {
                    Log.i("NivLiveListDownload", "STORAGE permission has already been granted. Displaying Storage preview.");
                    try {
                        // Only one book downloads at a time.
                        if (!downloading) {
                            // Maps the tapped list position to its book before looking up the code
                            // and chapter count.
                            String bookAbbr = ThemeHelper.bookCode(bookOrder[position]);
                            currentBook = bookAbbr;
                            chapterCount = ThemeHelper.chapterCount(bookAbbr);
                            Log.v("Toquei", "Toquei Livro: " + position+" - "+chapterCount);
                            downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                            // Drops the ids from an earlier tap so the receiver tracks only this
                            // book.
                            queuedIds.clear();
                            int cont = 0;
                            for (int i = 1; i <= chapterCount; i++) {
                                File root = getApplicationContext().getExternalFilesDir(null);
                                File chapterMP3 = new File(root, "/" + getPackageName() + "/niv/mp3/" + bookAbbr + "_" + i + ".mp3");
                                // Chapters already stored are skipped, so tapping the same book
                                // again fetches only the missing ones.
                                if (!chapterMP3.exists()) {
                                    Log.v("Vou baixar: ",bookAbbr+"_"+i+".mp3");
                                    String baseSite= ThemeHelper.baseUrl();
                                    // The URL is base + "/audio/niv/16/" + code_chapter.mp3, the
                                    // same file name that is written locally.
                                    Uri audio = Uri.parse(baseSite+"/audio/niv/16/" + bookAbbr + "_" + i + ".mp3");
                                    DownloadManager.Request request = new DownloadManager.Request(audio);
                                    // This destination resolves to the same path tested by
                                    // exists() above and counted in onCreate.
                                    request.setDestinationInExternalFilesDir(getApplicationContext(),
                                            getPackageName() + "/niv/mp3/",
                                            bookAbbr + "_" + i + ".mp3");
                                    request.setTitle(bookNames[position]+" "+i);
                                    downloadId = downloadManager.enqueue(request);
                                    queuedIds.add(downloadId);
                                    cont = cont + 1;
                                }
                            }
                            // If every chapter already exists, nothing is queued and neither the
                            // row nor downloading changes.
                            if (cont > 0) {
                                currentIndex = position;
                                CardItem cardItem = new CardItem();
                                cardItem.title = bookNames[position];
                                Drawable dcloud = VectorDrawableCompat.create(getResources(), R.drawable.ic_save_black_24dp, getTheme());
                                if (themeMode == 1) {
                                    dcloud.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.white), PorterDuff.Mode.SRC_ATOP);
                                }
                                cardItem.icon = dcloud;
                                cardItem.score = 4;
                                cardItem.level = 0;
                                cardItem.position = 0;
                                // Replaces the tapped row with a progress-style row at 0 percent.
                                items.set(position, cardItem);
                                adapter.notifyDataSetChanged();
                                downloading = true;
                            }
                        } else {
                            // Shown instead of queueing while another book is still downloading.
                            Snackbar.make(view, getString(R.string.nivaudioclick), Snackbar.LENGTH_LONG).show();
                        }
                    }
                    catch (Exception e){}
                }
            }
        });
        try {
            recyclerView.setAdapter(adapter);
        }
        catch (Exception e){}
        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    String action = intent.getAction();

                    if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                        intent.getLongExtra(
                                DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                        DownloadManager.Query query = new DownloadManager.Query();
                        // Broadcasts come for any completed download, so the queued ids are
                        // checked. While any is pending, running or paused the progress is
                        // recomputed; once none is, the book is marked done.
                        long[] ids = new long[queuedIds.size()];
                        for (int k = 0; k < ids.length; k++) {
                            ids[k] = queuedIds.get(k);
                        }
                        // No tap has queued anything yet, so there is nothing to check.
                        if (ids.length == 0) {
                            return;
                        }
                        query.setFilterById(ids);
                        // downloadManager is assigned on the tap that filled queuedIds, so it is
                        // set whenever this point is reached.
                        Cursor c = downloadManager.query(query);
                        boolean active = false;
                        int found = c.getCount();
                        while (c.moveToNext()) {
                            // Any queued chapter that is running, pending or paused marks the book
                            // as still active.
                            int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                            if (status == DownloadManager.STATUS_RUNNING || status == DownloadManager.STATUS_PENDING
                                    || status == DownloadManager.STATUS_PAUSED) {
                                active = true;
                            }
                        }
                        c.close();
                        // When the query matches none of the ids, the row is left unchanged.
                        if (found > 0) {
                            // A queued chapter is still active: update the progress
                            if (active) {
                                int exist=0;
                                for (int i=1;i<=chapterCount;i++) {
                                    File root = getApplicationContext().getExternalFilesDir(null);
                                    File chapterMP3 = new File(root, "/" + getPackageName() + "/niv/mp3/" + currentBook + "_"+i+".mp3");
                                    if (chapterMP3.exists()) {
                                        Log.v("mp3 existe: ", currentBook + "_" + i + ".mp3");
                                        exist=exist+1;
                                    }
                                }
                                // Counts every stored chapter file of the book, including ones
                                // present before the tap. Integer division rounds down; for
                                // example, 7 of 22 files gives 700/22 = 31. chapterCount is above
                                // 0 here, because a tap only queues when it has at least one
                                // chapter.
                                int percent=(exist*100)/chapterCount;
                                Log.v("mp3: ", percent + "");
                                CardItem cardItem = new CardItem();
                                cardItem.title = bookNames[currentIndex];
                                Drawable dcloud=VectorDrawableCompat.create(getResources(), R.drawable.ic_save_black_24dp, getTheme());
                                if (themeMode == 1) {
                                    dcloud.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.white), PorterDuff.Mode.SRC_ATOP);
                                }
                                cardItem.icon=dcloud;
                                cardItem.score=4;
                                cardItem.level=0;
                                // The percentage is carried to the adapter in position.
                                cardItem.position=percent;
                                items.set(currentIndex, cardItem);
                                adapter.notifyDataSetChanged();
                            }
                            // No queued chapter is active any more: the book is done
                            if (!active) {
                                CardItem cardItem = new CardItem();
                                cardItem.title = bookNames[currentIndex];
                                Drawable dcloud=VectorDrawableCompat.create(getResources(), R.drawable.ic_save_black_24dp, getTheme());
                                if (themeMode == 1) {
                                    dcloud.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.white), PorterDuff.Mode.SRC_ATOP);
                                }
                                cardItem.icon=dcloud;
                                // Score 0 and level 4 return the row to the idle style, now with
                                // the save icon.
                                cardItem.score=0;
                                cardItem.level=4;
                                items.set(currentIndex, cardItem);
                                adapter.notifyDataSetChanged();
                                // Lets the next tap start another book.
                                downloading=false;
                            }
                        }
                    }
                }
                catch (Exception e){}
            }
        };
        // Registered at the end of onCreate and unregistered in onDestroy, so the pair runs once
        // per activity instance.
        registerReceiver(downloadReceiver, new IntentFilter(
                DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_nivdownload, menu);

        return true;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        unregisterReceiver(downloadReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id=item.getItemId();
        // Deletes every file in the MP3 directory, then restarts this activity with its own intent
        // so onCreate recounts and every book shows the cloud icon. If the directory cannot be
        // listed, nothing is deleted and the screen is not restarted.
        if (id==R.id.erasehistory){
            File root = this.getApplicationContext().getExternalFilesDir(null);
            File dir=new File(root,"/"+getPackageName()+"/niv/mp3/");
            File[] list=dir.listFiles();
            if (list!=null) {
                for (int i = 0; i < list.length; i++) {
                    list[i].delete();
                }
                finish();
                startActivity(getIntent());
            }
            return true;
        }
        if (id==android.R.id.home){
            onBackPressed();
            return true;
        }
        else{
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        Log.i("NivLiveListDownload", "Entrei no onRequestPermissionsResult. "+requestCode);
        // Code 0 is the one used by requestStoragePermission.
        if (requestCode == 0) {
            Log.i("NivLiveListDownload", "Received response for Storage permission request.");
            // Treated as granted only when exactly one result comes back and it is a grant.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.i("NivLiveListDownload", "Storage permission has now been granted. Showing preview.");
                Snackbar.make(recyclerView, R.string.permision_available_storage, Snackbar.LENGTH_SHORT).show();
            } else {
                Log.i("NivLiveListDownload", "Storage permission was NOT granted.");
                Snackbar.make(recyclerView, R.string.permissions_not_granted, Snackbar.LENGTH_SHORT).show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Opens the system's downloads list through ACTION_VIEW_DOWNLOADS.
     */
    public void showDownload(View view){
        Intent amont = new Intent();
        amont.setAction(DownloadManager.ACTION_VIEW_DOWNLOADS);
        startActivity(amont);
    }
}
