/*
 * Lists the books of the selected audio version as cards, marks each book whose chapter MP3 files
 * are all on external storage, and on a tap enqueues that book's missing chapters with the system
 * DownloadManager. onCreateView reads preferences, scans the mp3 folder, builds the CardItem list
 * for LanguageAdapter and registers a receiver for download-complete broadcasts. The click handler
 * and the receiver share bookCode, chapterCount, selectedIndex, downloadId and the downloading
 * flag, so only one book is fetched at a time. When the "compra_niv" preference is false and the
 * version is "niv", a single purchase card replaces the list and a tap opens the main activity
 * instead. The options menu deletes the folder's files and re-attaches the fragment to rebuild the
 * list.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.lang;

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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.pelnevio.bibleoffline_pt_kja.R;
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper;
import com.pelnevio.bibleoffline_pt_ra.android.resources.CardItem;
import com.pelnevio.bibleoffline_pt_ra.android.resources.LanguageAdapter;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.YourAppMainActivity;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.homedrawer.YourAppMainActivityDrawer;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BibleAudioDownloadFragment extends Fragment {
    View rootView;
    RecyclerView recyclerView;
    LanguageAdapter adapter;
    private SharedPreferences prefs;
    private DownloadManager downloadManager;
    /**
     * Id of the request enqueued last by the click handler; it is overwritten per chapter, and the
     * receiver queries only this id.
     */
    private long downloadId;

    String bookCode;
    int chapterCount;
    int sortMode;
    int displayMode;
    String[] bookNames;
    /**
     * Set true after a tap enqueues at least one chapter; the receiver clears it on success,
     * failure or an empty query. While true, taps only show a snackbar.
     */
    boolean downloading;
    /**
     * Maps a list row to a book index; onCreateView fills it as the identity, so row n is book n.
     */
    Integer[] order;
    /**
     * List row of the book being downloaded; the receiver replaces the card at this row.
     */
    int selectedIndex;
    boolean purchased;
    /**
     * Version code from preferences; it names the mp3 subfolder and a path segment of the download
     * URL.
     */
    String version;    BroadcastReceiver downloadReceiver;
    /**
     * Backing list handed to the adapter; being static it is shared by all instances, and each
     * onCreateView replaces it with a new list.
     */
    private static List<CardItem> books = null;
    /**
     * Per book index, 1 when the number of matching files equals the book's chapter count,
     * otherwise 0.
     */
    Integer[] downloaded;

    public BibleAudioDownloadFragment() {

    }

    public static BibleAudioDownloadFragment newInstance(int page) {
        BibleAudioDownloadFragment fragment = new BibleAudioDownloadFragment();
        Bundle args = new Bundle();
        return fragment;
    }

    /**
     * Asks for READ_EXTERNAL_STORAGE with request code 0, which onRequestPermissionsResult checks
     * for. When the platform says a rationale is due, the request waits behind an indefinite
     * snackbar button; the snackbar is anchored to recyclerView, so onCreateView must have run
     * first.
     */
    private void requestStoragePermission() {
        Log.i("NivLiveListDownload", "STORAGE permission has NOT been granted. Requesting permission.");
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                Manifest.permission.READ_EXTERNAL_STORAGE)) {
            Log.i("NivLiveListDownload",
                    "Displaying Storage permission rationale to provide additional context.");
            Snackbar.make(recyclerView, R.string.permission_storage_rationale,
                    Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.changelog_ok_button, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Request the permission
                            try
                            {
                                // Same request code 0 as the direct branch below, so both paths
                                // reach the same result handler.
                                requestPermissions(
                                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                        0);
                            } catch (Exception e) {
                            }
						}
					}).show();
		} else {
			// Storage permission has not been granted yet. Request it directly.
			requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
					0);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Menu
		setHasOptionsMenu(true);

	}
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_nivdownload, menu);

		// displayMode is the "modo" preference read in onCreateView. In dark mode each item icon
		// and the toolbar overflow icon are tinted white.
		if (ThemeHelper.isDarkMode(displayMode)) {
			for (int i = 0; i < menu.size(); i++) {
				try {
					Drawable drawable = menu.getItem(i).getIcon();
					if (drawable != null) {
						// mutate gives this item its own drawable state, so the filter does not
						// spread to other users of the same icon resource.
						drawable.mutate();
						drawable.setColorFilter(
								ContextCompat.getColor(getActivity(), R.color.white),
								PorterDuff.Mode.SRC_ATOP);
					}
					// The overflow icon is re-tinted once per menu item inside the loop; a null
					// toolbar throws here, and the catch lets the loop move on to the next item.
					Toolbar albumToolbar = (Toolbar) getActivity().findViewById(
							R.id.toolbar);
					Drawable overflowIcon = albumToolbar.getOverflowIcon();
					if (overflowIcon != null) {
						// Wrapping lets DrawableCompat apply the tint on every API level the
						// support library covers.
						Drawable wrapDrawable = DrawableCompat.wrap(overflowIcon);
						DrawableCompat.setTint(
								wrapDrawable.mutate(),
								ContextCompat.getColor(
										getActivity(), R.color.white));
						albumToolbar.setOverflowIcon(wrapDrawable);
					}
				} catch (Exception e) {
				}
			}
		}

	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
            rootView = inflater.inflate(R.layout.lang_layout_3_audio, container, false);

        BackupManager backupManager = new BackupManager(getActivity());

        // All settings used here live in the private "Options" preferences file.
        prefs = getActivity().getSharedPreferences("Options", Context.MODE_PRIVATE);

        final SharedPreferences.Editor editor = prefs.edit();

        // Falls back to book code "01O" and to the version named in resources when nothing is
        // stored.
        bookCode = prefs.getString("livro", "01O");
        version = prefs.getString("versaob", getString(R.string.versaob));
        bookNames = ThemeHelper.bookNames(version, getActivity());
        // Both arrays are indexed by book index, the same index ThemeHelper.bookCode takes.
        order = new Integer[bookNames.length];
        downloaded = new Integer[bookNames.length];
        sortMode = prefs.getInt("sort", 0);
        displayMode = prefs.getInt("modo", 0);
        purchased = prefs.getBoolean("compra_niv", false);
        chapterCount = 0;
        selectedIndex = 0;
        downloading = false;
        int tabcapo = prefs.getInt("tabcapo", 0);

        final String[] vetornut;
        if (ThemeHelper.isPortuguese(version)) {
            vetornut = getResources().getStringArray(R.array.ablivros_pt);
        } else {
            vetornut = getResources().getStringArray(R.array.ablivros_en);
        }

        // Start from no book downloaded; the scan below raises entries to 1.
        for (int i = 0; i < bookNames.length; i++) {
            order[i] = i;
            downloaded[i] = 0;
        }

        File baseDir = getActivity().getExternalFilesDir(null);
        // Resolves to <external files dir>/<package name>/<version>/mp3/, the same folder the
        // download requests write to, so finished downloads are found here.
        File booksDir = new File(baseDir, "/" + getActivity().getPackageName() + "/" + version + "/mp3/");
        File[] filesArr = booksDir.listFiles();

        // listFiles returns null when the folder does not exist or cannot be read; every book then
        // keeps the cloud icon.
        if(filesArr != null) {
            for (int i = 0; i < bookNames.length; i++) {
                String livro = ThemeHelper.bookCode(i);
                int capitulos = ThemeHelper.chapterCount(livro);
                int capitparcial = 0;
                for (int j = 0; j < filesArr.length; j++) {
                    // Files are named <book code>_<chapter>.mp3, so the first three characters are
                    // compared with the code; with code "01O", file "01O_5.mp3" counts toward that
                    // book.
                    String filterstring = filesArr[j].getName().substring(0, 3);
                    if (filterstring.contentEquals(livro)) {
                        capitparcial++;
                    }
                }
                Log.v("Audios Total: ", capitparcial + " - Deveria: " + capitulos);
                // Only an exact match counts, so 49 files for a 50-chapter book leave it marked as
                // not downloaded.
                if (capitparcial == capitulos) {
                    downloaded[i] = 1;
                }
            }
        }

        // Each pref_lang_new entry is split on ";"; the entry whose first field equals the version
        // supplies the name shown after the audio title. If none matches, the layout's own text
        // stays.
        final List<String> valueList = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.pref_lang_new)));
        int qtdlang = valueList.size();
        String[] vetor = new String[qtdlang];
        valueList.toArray(vetor);

        TextView title_spinner = (TextView) rootView.findViewById(R.id.title_audio);
        for (int i = 0; i < qtdlang; i++) {
            String vetorlang[] = vetor[i].split(";");
            if (vetorlang[0].contentEquals(version)) {
                title_spinner.setText(getString(R.string.titleaudio) + ": " + vetorlang[1]);
            }
        }

        recyclerView = (RecyclerView) rootView.findViewById(R.id.myList);
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        RecyclerView.LayoutManager mLayoutManager;
        mLayoutManager = new LinearLayoutManager(getActivity());
        ((LinearLayoutManager) mLayoutManager).setOrientation(LinearLayoutManager.VERTICAL);
        ((LinearLayoutManager) mLayoutManager).scrollToPositionWithOffset(0, 0);
        recyclerView.setLayoutManager(mLayoutManager);

        books = new ArrayList<CardItem>();

        // With order filled as the identity, indexOf(mark) returns mark, so both branches give the
        // same row, e.g. book index 3 gives row 3.
        int mark = ThemeHelper.bookIndex(bookCode);
        int position = 0;
        if (sortMode == 1)
            position = Arrays.asList(order).indexOf(mark);
        else
            position = mark;
        Log.v("Array :", " " + position);


        // The purchase case shows one card and no book cards; its click branch below leads to the
        // purchase screen.
        if (purchased == false && version.contentEquals("niv")) {
            CardItem info = new CardItem();
            info.title = getString(R.string.niv_download);
            info.score = 4;
            info.level = 4;
            books.add(info);
        } else {
            // One card per book, in book order, with a save icon when downloaded[i] is 1 and a
            // cloud icon otherwise.
            for (int i = 0; i < bookNames.length; i++) {
                CardItem info = new CardItem();
                info.title = bookNames[i];
                Drawable icon = VectorDrawableCompat.create(getResources(), R.drawable.ic_cloud_download_black_24dp, getActivity().getTheme());
                if (downloaded[i] == 1) {
                    icon = VectorDrawableCompat.create(getResources(), R.drawable.ic_save_black_24dp, getActivity().getTheme());
                }
                // Icons are whitened only when displayMode equals 1, while the menu decides
                // through ThemeHelper.isDarkMode.
                if (displayMode == 1) {
                    icon.setColorFilter(ContextCompat.getColor(getActivity(), R.color.white),
                            PorterDuff.Mode.SRC_ATOP);
                }
                info.icon = icon;
                info.level = 4;
                books.add(info);
            }
        }
        adapter = new LanguageAdapter(books, new LanguageAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Repeats the purchase test, so in that state a tap on the single card opens the
                // main activity.
                if (purchased == false && version.contentEquals("niv")) {
                    // "escolheumenu" defaults to 1, which selects the drawer activity; either
                    // activity gets CLEAR_TOP and the "classw" extra "nivlivebuy".
                    Integer escolheumenu = prefs.getInt("escolheumenu", 1);
                    Intent intent = new Intent(getActivity(), YourAppMainActivity.class);
                    if (escolheumenu == 1)
                        intent = new Intent(getActivity(), YourAppMainActivityDrawer.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("classw", "nivlivebuy");
                    startActivity(intent);
                } else {
                    // The permission is requested only when it is missing and the device runs API
                    // 23 or later; below that the download path runs without asking.
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED
                            &&
                            Build.VERSION.SDK_INT
                                    >= Build.VERSION_CODES.M) {
                        // Storage permission has not been granted.
                        requestStoragePermission();
                    } else {
                        Log.i("NivLiveListDownload", "STORAGE permission has already been granted. Displaying Storage preview.");
                            try {
                                // Only one book downloads at a time; see the snackbar in the else
                                // branch.
                                if (!downloading) {
                                    // order turns the tapped row into a book index. bookCode and
                                    // chapterCount are stored in fields because the receiver later
                                    // counts this book's files with them.
                                    String booCode = ThemeHelper.bookCode(order[position]);
                                    bookCode = booCode;
                                    chapterCount = ThemeHelper.chapterCount(booCode);
                                    Log.v("Toquei", "Toquei Livro: " + position + " - " + chapterCount);

                                    downloadManager = (DownloadManager) getActivity().getSystemService(
                                            Context.DOWNLOAD_SERVICE);
                                    int cdownload = 0;
                                    // Chapters run from 1 to chapterCount; each missing file gets
                                    // its own request for baseUrl +
                                    // "/audio/<version>/16/<code>_<n>.mp3", so files already
                                    // present are never fetched again.
                                    for (int i = 1; i <= chapterCount; i++) {
                                        File baseDir = getActivity().getExternalFilesDir(null);
                                        File checkFile = new File(baseDir, "/" + getActivity().getPackageName() + "/" + version + "/mp3/" + booCode + "_" + i + ".mp3");
                                        boolean exists = checkFile.exists();
                                        if (!exists) {
                                            Log.v("Vou baixar: ", booCode + "_" + i + ".mp3");
                                            String baseurl = ThemeHelper.baseUrl();
                                            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(baseurl + "/audio/" + version + "/16/" + booCode + "_" + i + ".mp3"));
                                            // The destination matches checkFile's path, so a
                                            // finished file is found by the existence checks and
                                            // by the scan in onCreateView.
                                            request.setDestinationInExternalFilesDir(getContext(), getActivity().getPackageName() + "/" + version + "/mp3/", booCode + "_" + i + ".mp3");

                                            request.setTitle(bookNames[position] + " " + i);
                                            // After the loop downloadId holds the last missing
                                            // chapter's id, e.g. chapter 50 when chapters 48 to 50
                                            // were missing.
                                            downloadId = downloadManager.enqueue(request);
                                            cdownload = cdownload + 1;
                                        }
                                    }
                                    // When every chapter already exists nothing is enqueued, the
                                    // card stays unchanged and downloading stays false.
                                    if (cdownload > 0) {
                                        selectedIndex = position;
                                        CardItem info = new CardItem();
                                        info.title = bookNames[position];
                                        Drawable icon = VectorDrawableCompat.create(getResources(), R.drawable.ic_save_black_24dp, getActivity().getTheme());
                                        if (displayMode == 1) {
                                            icon.setColorFilter(ContextCompat.getColor(getActivity(), R.color.white),
                                                    PorterDuff.Mode.SRC_ATOP);
                                        }
                                        info.icon = icon;
                                        info.score = 4;
                                        // position starts at 0 here; the receiver later sets it to
                                        // the percentage of chapters on disk.
                                        info.level = 0;
                                        info.position = 0;
                                        // position is used both as list row and as bookNames
                                        // index, which agree because order is the identity.
                                        books.set(position, info);
                                        adapter.notifyDataSetChanged();
                                        downloading = true;
                                    }
                                } else {
                                    // Shown while an earlier book is still downloading; the tap is
                                    // otherwise ignored.
                                    Snackbar.make(view, getString(R.string.nivaudioclick),
                                            Snackbar.LENGTH_LONG).show();
                                }

                            } catch (Exception e) {
                            }
                    }
                }
            }

        });
        try {
            recyclerView.setAdapter(adapter);
        } catch (Exception e) {
        }

        // onCreateView runs again when the menu detaches and attaches the fragment, and the field
        // keeps the old receiver; unregistering it first leaves only the new one active.
        if (downloadReceiver != null) {
            try {
                getActivity().unregisterReceiver(downloadReceiver);
            } catch (Exception e) {
            }
        }
        // Runs for every download-complete broadcast on the activity, including downloads of other
        // apps, and always checks the status of downloadId.
        downloadReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    String action = intent.getAction();
                    if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                        intent.getLongExtra(
                                DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                        // Status of the most recently enqueued chapter
                        DownloadManager.Query query = new DownloadManager.Query();
                        query.setFilterById(downloadId);
                        Cursor c = downloadManager.query(query);
                        // When the id yields no row, the flag is cleared so another book can be
                        // tapped.
                        if (c.moveToFirst()) {
                            int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                            // While the last chapter is still running, progress is recomputed from
                            // the chapter files of bookCode that already exist.
                            if (DownloadManager.STATUS_RUNNING == c
                                    .getInt(columnIndex)) {

                                int capitparcial = 0;
                                for (int i = 1; i <= chapterCount; i++) {
                                    File baseDir = getActivity().getExternalFilesDir(null);
                                    File checkFile = new File(baseDir, "/" + getActivity().getPackageName() + "/" + version + "/mp3/" + bookCode + "_" + i + ".mp3");
                                    boolean exists = checkFile.exists();
                                    if (exists) {
                                        capitparcial++;
                                    }
                                }

                                // Integer percent, e.g. 20 files of a 50-chapter book give 20 *
                                // 100 / 50 = 40.
                                int progress = (capitparcial * 100) / (chapterCount);

                                Log.v("mp3: ", progress + "");

                                CardItem info = new CardItem();
                                info.title = bookNames[selectedIndex];
                                Drawable icon = VectorDrawableCompat.create(getResources(), R.drawable.ic_save_black_24dp, getActivity().getTheme());
                                if (displayMode == 1) {
                                    icon.setColorFilter(ContextCompat.getColor(getActivity(), R.color.white),
                                            PorterDuff.Mode.SRC_ATOP);
                                }
                                info.icon = icon;
                                info.score = 4;
                                info.level = 0;
                                info.position = progress;
                                // The card at selectedIndex is replaced and the adapter redrawn so
                                // the new percentage shows.
                                books.set(selectedIndex, info);
                                adapter.notifyDataSetChanged();
                            }
                            // The last enqueued chapter has finished downloading
                            if (DownloadManager.STATUS_SUCCESSFUL == c
                                    .getInt(columnIndex)) {

                                // On success the card is rebuilt with the save icon, score 0 and
                                // level 4, and downloading is cleared so another book can be
                                // tapped.
                                CardItem info = new CardItem();
                                info.title = bookNames[selectedIndex];
                                Drawable icon = VectorDrawableCompat.create(getResources(), R.drawable.ic_save_black_24dp, getActivity().getTheme());
                                if (displayMode == 1) {
                                    icon.setColorFilter(ContextCompat.getColor(getActivity(), R.color.white),
                                            PorterDuff.Mode.SRC_ATOP);
                                }
                                info.icon = icon;
                                info.score = 0;
                                info.level = 4;
                                books.set(selectedIndex, info);
                                adapter.notifyDataSetChanged();
                                downloading = false;

                            } else if (DownloadManager.STATUS_FAILED == c
                                    .getInt(columnIndex)) {
                                // A failed last request also clears the flag; chapter files
                                // already written stay on disk and are skipped on the next tap.
                                downloading = false;
                            }
                        } else {
                            downloading = false;
                        }
                        // The cursor is closed on every branch that reached the query.
                        c.close();
                    }
                } catch (Exception e) {
                }
            }

        };

        // Registered on the activity, not the fragment, so onDestroy must unregister it.
        getActivity().registerReceiver(downloadReceiver, new IntentFilter(
                DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try
        {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered; the catch covers that.
            getActivity().unregisterReceiver(downloadReceiver);
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.erasehistory: {

                // Removes every file in the version's mp3 folder, for all books at once, not just
                // the book selected.
                File baseDir = getActivity().getExternalFilesDir(null);
                File booksDir = new File(baseDir, "/" + getActivity().getPackageName() + "/" + version + "/mp3/");
                File[] filesArr = booksDir.listFiles();

                if(filesArr != null) {
                    for (int i = 0; i < filesArr.length; i++) {
                        filesArr[i].delete();
                    }

                    //Refresh view
                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                    fragmentTransaction.detach(this);
                    fragmentTransaction.attach(this);
                    fragmentTransaction.commit();
                }

                // Consumes the item even when the folder did not exist and nothing was deleted.
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        Log.i("NivLiveListDownload", "Entrei no onRequestPermissionsResult. "+requestCode);
        // Code 0 is the only request code this fragment uses; other codes go to the superclass.
        if ( requestCode == 0) {
            Log.i("NivLiveListDownload",
                    "Received response for Storage permission request.");
            // Check if the only required permission has been granted
            if ((grantResults.length == 1)
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                // Storage permission has been granted, preview can be displayed
                Log.i("NivLiveListDownload",
                        "Storage permission has now been granted. Showing preview.");
                // Only a notice is shown; the user has to tap the book again to start the
                // download.
                Snackbar.make(recyclerView, R.string.permision_available_storage,
                        Snackbar.LENGTH_SHORT).show();
            } else {
                Log.i("NivLiveListDownload", "Storage permission was NOT granted.");
                Snackbar.make(recyclerView, R.string.permissions_not_granted,
                        Snackbar.LENGTH_SHORT).show();
            }

        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
