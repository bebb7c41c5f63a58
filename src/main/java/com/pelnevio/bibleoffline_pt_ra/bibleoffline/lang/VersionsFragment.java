/*
 * Lists the Bible versions the user can read and lets them install a second version for
 * split-screen reading. onCreateView merges the entries of a string array with any sqlite files
 * found in the app's external versions folder into parallel arrays. Only downloaded versions are
 * shown, both as cards and as entries in a selection dialog. Picking a dialog entry runs
 * installSplitVersion, which unzips that version's database to second.split, saves the choice in
 * the "Options" preferences and restarts the main activity in split mode. Card clicks made without
 * storage read permission go through requestStoragePermission, and onRequestPermissionsResult
 * replays the pending click once permission is granted.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.lang;

import android.Manifest;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.pelnevio.bibleoffline_pt_kja.R;
import com.pelnevio.bibleoffline_pt_ra.android.resources.BibleVersionAdapter;
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper;
import com.pelnevio.bibleoffline_pt_ra.android.resources.CardItem;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.YourAppMainActivity;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.homedrawer.YourAppMainActivityDrawer;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;

public class VersionsFragment extends Fragment {
    LinearLayout splitLayout;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private BackupManager backupManager;
    private Context context;
    private ViewGroup container;
    RecyclerView recyclerView;
    String currentVersion;
    /**
     * Parallel arrays indexed by position in the full version list, each filled from one
     * "code;name;abbreviation;source" entry: names from field 1, versionCodes from field 0,
     * abbreviations from field 2, sources from field 3.
     */
    String[] names, versionCodes, abbreviations, sources;
    /**
     * Index in the full list of the last entry whose code equals the saved "versaob" version; it
     * stays 0 when no entry matches.
     */
    int selectedIndex;
    /**
     * 1 when the entry's database is available (its .jpg file exists, or it is index 1, the
     * bundled database), otherwise 0.
     */
    Integer[] downloadFlags;
    Integer displayMode;
    Button storageButton;
    View rootView;
    /**
     * Static, so it is shared by every instance of this fragment and replaced on each
     * onCreateView.
     */
    private static List<CardItem> items;
    BibleVersionAdapter adapter;
    int count;
    boolean splitEnabled;

    /**
     * These three lists are kept index-aligned and hold only downloaded versions, so a dialog
     * position maps straight to a code and an abbreviation.
     */
    List<String> dialogItems;
    List<String> versionCodeList;
    List<String> abbreviationList;
    TextView version1Label;
    TextView version2Label;
    /**
     * Adapter position of the card whose click was held back for a permission request, so the
     * click can be replayed later.
     */
    int clickedPosition;

    /**
     * tgroup must be the entry's index in the full versionCodes array, not its dialog position,
     * because index 1 is special-cased to the bundled asset. The split preferences are written
     * only after the copy completes, so a failed unzip leaves the previous split choice untouched.
     */
    private void installSplitVersion(int tgroup, final String version, String versionNAME) {
        int BUFFER = 1024;
        final InputStream inStream;
        try {
            // The dialog passes the entry's index in the full list, so only index 1 reads the
            // database bundled in the assets; every other entry reads its downloaded file from the
            // versions folder.
            if (tgroup == 1) {
                inStream = getActivity().getAssets().open(getString(R.string.db_name));
            } else {
                inStream = new FileInputStream(getActivity().getExternalFilesDir(null).getPath() + "/" + getActivity().getPackageName() + "/versions/" + version + ".jpg");
            }
            // Both sources are read as gzip streams, so a file that is not gzip-compressed throws
            // here and ends in the error snackbar.
            GZIPInputStream zipStream = new GZIPInputStream(inStream);
            String localFile = getActivity().getFilesDir().getPath();
            // Drops the last path segment to reach the app data directory, e.g.
            // "/data/user/0/pkg/files" becomes "/data/user/0/pkg" and then
            // "/data/user/0/pkg/databases/second.split".
            localFile = (localFile.substring(0, localFile.lastIndexOf("/")));
            localFile += "/databases/";
            String dbDir = localFile;
            localFile = localFile + "second.split";
            // try-with-resources closes the gzip stream, which also closes the underlying input,
            // and the output file, even when a read fails.
            try (zipStream; OutputStream outStream = new FileOutputStream(localFile)) {
                // unzip it to normal files.
                byte[] buffer = new byte[BUFFER];
                int n;
                // The loop stops when read returns -1 at end of stream, copying at most 1024 bytes
                // per pass.
                while ((n = zipStream.read(buffer)) > 0) {
                    outStream.write(buffer, 0, n);
                }
                outStream.flush();
            }
            File file = new File(dbDir);
            File[] dfiles = file.listFiles();
            prefsEditor.putString("versaosplitCOD", version);
            prefsEditor.putString("versaosplitNAME", versionNAME);
            prefsEditor.putBoolean("split", true);
            prefsEditor.commit();
            backupManager.dataChanged();
            Intent intent = null;
            // A missing "escolheumenu" value defaults to 1, so the drawer activity is started
            // unless the preference holds some other value.
            Integer menu = prefs.getInt("escolheumenu", 1);
            intent = new Intent(getActivity(), YourAppMainActivity.class);
            if (menu == 1) {
                intent = new Intent(getActivity(), YourAppMainActivityDrawer.class);
            }
            // CLEAR_TOP together with the "splitscreen" extra reopens the main activity so it
            // reloads with the second database.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("classw", "splitscreen");
            startActivity(intent);
        } catch (Exception e) {
            // The snackbar needs this fragment's view; when the view is gone the second exception
            // is swallowed and the failure passes silently.
            try {
                Snackbar.make(getView(), getActivity().getString(R.string.errodown), Snackbar.LENGTH_LONG).show();
            } catch (Exception d) {

            }
        }
    }

    /**
     * The section number is stored in the arguments bundle so it survives fragment re-creation.
     */
    public static VersionsFragment newInstance(int sectionNumber) {
        VersionsFragment fragment = new VersionsFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int slideno = getArguments().getInt("section_number", 1);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Preferences, backup manager and context are set up here rather than in onCreate, so
        // every handler below depends on this method having run first.
        context = getActivity();
        this.container = container;
        backupManager = new BackupManager(context);
        prefs = getActivity().getSharedPreferences("Options", Context.MODE_PRIVATE);
        // enable editing of preferences
        prefsEditor = prefs.edit();
        displayMode = prefs.getInt("modo", 0);
        splitEnabled = prefs.getBoolean("split", false);
        currentVersion = prefs.getString("versaob", getString(R.string.versaob));
        clickedPosition = 0;
        // Appends this fragment's class name to a preference-backed list, e.g. a size of 2 writes
        // "tfragment_2" = "VersionsFragment" and raises the size to 3.
        int tfragmentSize = prefs.getInt("tfragment_size", 0);
        prefsEditor.putString("tfragment_" + tfragmentSize, VersionsFragment.this.getClass().getSimpleName());
        prefsEditor.putInt("tfragment_size", tfragmentSize + 1);
        prefsEditor.commit();
        rootView = inflater.inflate(R.layout.fragment_lang_new_2, container, false);
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        ArrayList<String> versionlist = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.pref_lang_new)));
        File folder2 = getActivity().getExternalFilesDir(null);
        // Null when the folder does not exist, which skips the sqlite scan entirely.
        File[] listOfFiles2 = new File(folder2, "/" + getActivity().getPackageName() + "/versions/").listFiles();
        if (listOfFiles2 != null) {
            boolean headerAdded = false;
            for (int x = 0; x < listOfFiles2.length; x++) {
                File afile2 = listOfFiles2[x];

                Log.v("Sqlite", afile2.getName());
                // Each sqlite file adds one entry, preceded by a single "Sqlite" header entry
                // whose code "0" normally has no database file, so the header is dropped from the
                // cards.
                if (afile2.getName().startsWith("sqlite_")) {
                    Log.v("Sqlite", "Entrei para atualizar Sqlite");
                    if (!headerAdded) {
                        versionlist.add("0;Sqlite;0;Sqlite");
                        headerAdded = true;

                    }
                    // The last 4 characters are removed as the extension and substring(7) skips
                    // the "sqlite_" prefix; e.g. "sqlite_abc.jpg" gives code and abbreviation
                    // "sqlite_abc", name "Bíblia Sqlite: abc" and source "Sqlite".
                    versionlist.add(afile2.getName().substring(0, afile2.getName().length() - 4) + ";Bíblia Sqlite: " + afile2.getName().substring(7, afile2.getName().length() - 4) + ";" + afile2.getName().substring(0, afile2.getName().length() - 4) + ";Sqlite");
                }

            }
        }
        int sbzSize = versionlist.size();
        String[] vlist = new String[sbzSize];
        versionlist.toArray(vlist);
        count = sbzSize;
        names = new String[count];
        versionCodes = new String[count];
        downloadFlags = new Integer[count];
        abbreviations = new String[count];
        sources = new String[count];

        for (int x = 0; x < count; x++) {
            // Every entry must hold at least four ';'-separated fields, otherwise the indexing
            // below throws.
            String[] ver = vlist[x].split(";");
            names[x] = ver[1];
            versionCodes[x] = ver[0];
            abbreviations[x] = ver[2];
            sources[x] = ver[3];
            if (versionCodes[x].contentEquals(currentVersion)) {
                selectedIndex = x;
            }
            {
                String versionUrl = "/" + getActivity().getPackageName() + "/versions/";
                File versionDb = new File(folder2, versionUrl + versionCodes[x] + ".jpg");
                // Index 1 counts as downloaded even without a file, because installSplitVersion
                // reads that entry from the bundled assets.
                if (versionDb.exists() || x == 1) {
                    downloadFlags[x] = 1;
                } else {
                    downloadFlags[x] = 0;
                }
            }
        }
        recyclerView = (RecyclerView) rootView.findViewById(R.id.myList);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        items = new ArrayList<>();
        dialogItems = new ArrayList<>();
        versionCodeList = new ArrayList<>();
        abbreviationList = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            CardItem card = new CardItem();
            card.title = names[i];
            card.status = versionCodes[i];
            card.subtitle = abbreviations[i];
            card.description = sources[i];
            card.category = String.valueOf(i);
            // Downloaded entries and the "kja" code get the save icon, others the cloud-download
            // icon, both tinted white when "modo" is 1.
            if (downloadFlags[i] == 1 || "kja".contentEquals(versionCodes[i])) {
                Drawable selourdraw;
                selourdraw = VectorDrawableCompat.create(getResources(), R.drawable.ic_save_black_24dp, getContext().getTheme());
                if (displayMode == 1) {
                    selourdraw.setColorFilter(ContextCompat.getColor(getActivity(), R.color.white), PorterDuff.Mode.SRC_ATOP);
                }
                // The current version always gets a fresh save icon tinted with the theme's accent
                // color, and the list scrolls to it.
                if (versionCodes[i].contentEquals(currentVersion)) {
                    selourdraw = VectorDrawableCompat.create(getResources(), R.drawable.ic_save_black_24dp, getContext().getTheme());
                    int selColor = ThemeHelper.attrColor(context, com.google.ads.mediation.inmobi.R.attr.colorAccent);
                    selourdraw.setColorFilter(selColor, PorterDuff.Mode.SRC_ATOP);
                    mLayoutManager.scrollToPositionWithOffset(i, 0);
                }
                card.icon = selourdraw;
            } else {
                card.icon = VectorDrawableCompat.create(getResources(), R.drawable.ic_cloud_download_black_24dp, getContext().getTheme());
                if (displayMode == 1) {
                    card.icon.setColorFilter(ContextCompat.getColor(getActivity(), R.color.white), PorterDuff.Mode.SRC_ATOP);
                }
                if (versionCodes[i].contentEquals(currentVersion)) {
                    Drawable selourdraw = VectorDrawableCompat.create(getResources(), R.drawable.ic_save_black_24dp, getContext().getTheme());
                    int selColor = ThemeHelper.attrColor(context, com.google.ads.mediation.inmobi.R.attr.colorAccent);
                    selourdraw.setColorFilter(selColor, PorterDuff.Mode.SRC_ATOP);
                    mLayoutManager.scrollToPositionWithOffset(i, 0);
                    card.icon = selourdraw;
                }

            }

            // The person icon is filled when a Firebase user is signed in and outlined otherwise;
            // it is the same for every card.
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            Drawable useriDrawable;
            useriDrawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_person_outline_black_24dp, getContext().getTheme());
            if (user != null) {
                Log.v("Versoes", "user: " + "Entrei: " + user);
                useriDrawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_person_black_24dp, getContext().getTheme());
            }

            if (displayMode == 1) {

                useriDrawable.setColorFilter(ContextCompat.getColor(getActivity(), R.color.white), PorterDuff.Mode.SRC_ATOP);
            }
            card.iconAlt = useriDrawable;
            card.level = 4;
            // Only entries with flag 1 reach the cards and the dialog lists, so card positions
            // differ from indexes in the full arrays.
            if (downloadFlags[i] == 1) {
                items.add(card);
                dialogItems.add(names[i] + " - " + abbreviations[i]);
                versionCodeList.add(versionCodes[i]);
                abbreviationList.add(abbreviations[i]);
            }
        }
        recyclerView.setLayoutManager(mLayoutManager);
        // The listener is called by the adapter when a card needs storage access; it stores the
        // position and asks for permission only when it is missing and the device runs API 23 or
        // newer.
        adapter = new BibleVersionAdapter(items, context, new BibleVersionAdapter.PermissionRequestListener() {
            @Override
            public void onItemNeedsPermission(View view, int position) {
                try {
                    clickedPosition = position;
                    int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);
                    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                        // Permission is not granted
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            requestStoragePermission();
                        }
                    }
                } catch (Exception e) {

                }
            }
        });
        try {
            recyclerView.setAdapter(adapter);

        } catch (Exception e) {

        }
        splitLayout = (LinearLayout) rootView.findViewById(R.id.selecionaversoes);
        version1Label = (TextView) rootView.findViewById(R.id.selecionaversoes1);
        version2Label = (TextView) rootView.findViewById(R.id.selecionaversoes2);
        // Uses selectedIndex into the full arrays, so it shows the first entry's abbreviation when
        // the saved version is not in the list.
        version1Label.setText(getString(R.string.version) + " 1 - " + abbreviations[selectedIndex]);
        version2Label.setText(getString(R.string.version) + " 2 - " + prefs.getString("versaosplitNAME", "---"));
        ((LinearLayout) rootView.findViewById(R.id.linear2version)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Show the dialog listing the available versions
                showVersionDialog();
            }
        });
        // setChecked runs before the listener is attached, so restoring the saved split state does
        // not open the version dialog.
        SwitchCompat check = (SwitchCompat) rootView.findViewById(R.id.switch1);
        if (splitEnabled) {
            splitLayout.setVisibility(View.VISIBLE);
            check.setChecked(true);
        }
        check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // Turning the switch on only shows the dialog; split mode is saved as true only
                // when a version is actually installed, while turning it off saves false at once.
                if (isChecked) {
                    splitLayout.setVisibility(View.VISIBLE);
                    showVersionDialog();
                } else {
                    splitLayout.setVisibility(View.GONE);
                    prefsEditor.putBoolean("split", false);
                    prefsEditor.commit();
                    backupManager.dataChanged();
                }
            }
        });
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        Log.i("Versoes", "Entrei no onRequestPermissionsResult. " + requestCode);
        // Code 0 comes from requestStoragePermission; code 1 belongs to the storage button.
        if (requestCode == 0) {
            Log.i("Versoes", "Received response for Storage permission request.");

            // Check if the only required permission has been granted
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Storage permission has been granted, repeat the click on the pending item
                Log.i("Versoes", "Storage permission has now been granted. Showing preview.");
                Snackbar.make(getView(), R.string.permision_available_vstorage,
                        Snackbar.LENGTH_SHORT).show();
                // The holder is null when that card is no longer laid out, in which case the click
                // is not replayed.
                RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(clickedPosition);
                if (holder != null) {
                    holder.itemView.performClick();
                }
            } else {
                Log.i("Versoes", "Storage permission was NOT granted.");
                Snackbar.make(getView(), R.string.permissions_not_granted,
                        Snackbar.LENGTH_SHORT).show();

            }

        } else if (requestCode == 1) {
            Log.i("Versoes", "Received response for FSTORAGE permissions request.");

            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Snackbar.make(getView(), R.string.permision_available_fstorage,
                        Snackbar.LENGTH_SHORT).show();
                // Any exception from the button click is caught and ignored.
                try {

                    storageButton.performClick();
                } catch (Exception s) {

                }
            } else {
                Log.i("Versoes", "Contacts permissions were NOT granted.");
                Snackbar.make(getView(), R.string.permissions_not_granted,
                        Snackbar.LENGTH_SHORT).show();
            }

        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void showVersionDialog() {
        // This local array hides the static items field; it is built from the filtered dialog
        // list.
        CharSequence[] items = dialogItems.toArray(new CharSequence[dialogItems.size()]);

        AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());
        builderSingle.setTitle(getString(R.string.lang_slide2_2versions_dialog));

        builderSingle.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which argument contains the index position
                // of the selected item
                Log.v("Plano: Cliquei em:", which + " " + versionCodeList.get(which));
                // indexOf finds the first full-list entry with the picked code, converting the
                // dialog position back into the index installSplitVersion expects.
                installSplitVersion(Arrays.asList(versionCodes).indexOf(versionCodeList.get(which)), versionCodeList.get(which), abbreviationList.get(which));
            }
        });

        builderSingle.show();
    }

    /**
     * Uses request code 0, so the answer arrives in onRequestPermissionsResult, which replays the
     * click at clickedPosition.
     */
    public void requestStoragePermission() {
        Log.i("Versoes", "STORAGE permission has NOT been granted. Requesting permission.");

        // Storage permission has not been granted yet.
        final String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};

        // Provide an additional rationale to the user if the permission was not granted
        // and the user would benefit from additional context for the use of the permission.
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
            Log.i("Versoes", "Displaying Storage permission rationale to provide additional context.");
            Snackbar.make(getView(), R.string.permission_storage_vrationale,
                    Snackbar.LENGTH_INDEFINITE).setAction(R.string.changelog_ok_button,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {

                                requestPermissions(permissions, 0);
                            } catch (Exception e) {
                                Log.i("Versoes", e.toString());
                            }
                        }
                    }).show();

        } else {
            requestPermissions(permissions, 0);
        }

    }
}
