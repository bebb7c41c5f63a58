/*
 * Builds a searchable list of Bible versions and handles file import, version erasing, storage
 * permission requests and sign-in results for that list. onCreateView reads
 * "code;name;description;type" entries from a string array, adds one entry per local "sqlite_"
 * file, marks which versions have a file on disk, and hands CardItems to BibleVersionAdapter.
 * Search filtering, the import button and the erase action work on that list and on the app's
 * "versions" folder. When a sign-in activity returns a code from 101 to 116, the user's record is
 * written to Firebase Realtime Database and the row the user chose is clicked again. Permission
 * results are matched to their request by code 0 (version row) or 1 (file import).
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.lang;

import android.Manifest;
import android.app.Activity;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.pelnevio.bibleoffline_pt_kja.R;
import com.pelnevio.bibleoffline_pt_ra.android.resources.BibleVersionAdapter;
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper;
import com.pelnevio.bibleoffline_pt_ra.android.resources.CardItem;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica.model.UserApostolica;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.file.FileExploreActivity;
import com.firebase.ui.auth.ErrorCodes;
import com.firebase.ui.auth.IdpResponse;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Also receives search text from the action bar SearchView, because onCreateOptionsMenu registers
 * this fragment as its query listener.
 */
public class LanguageListFragment extends Fragment implements
        SearchView.OnQueryTextListener{

    /**
     * Puts the section number in the fragment arguments under "section_number". onCreate reads it
     * back, so instances need to come from here: with no arguments, getArguments() returns null
     * and onCreate throws.
     */
    public static LanguageListFragment newInstance(int sectionNumber) {
        LanguageListFragment fragment = new LanguageListFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Only section 1 inflates the options menu, which holds the search, import and erase actions.
     * Section 1 is also the fallback when the argument is missing.
     */
    int sectionNumber=1;
    View rootView;
    SharedPreferences.Editor prefsEditor;
    SharedPreferences prefs;
    String currentVersion;
    /**
     * Theme mode read from the "modo" preference. In onCreateView only the value 1 tints icons
     * white; the menu asks ThemeHelper.isDarkMode instead.
     */
    Integer mode;
    Boolean saveAds;
    Context context;
    private ViewGroup container;
    private BackupManager backupManager;
    /**
     * Static, so every instance shares it, and each onCreateView replaces it with a fresh list.
     * onViewCreated and the search collapse listener read it as the full, unfiltered list.
     */
    private static List<CardItem> items;
    int listSize;
    BibleVersionAdapter adapter;
    RecyclerView recyclerView;
    /**
     * Parallel arrays built in onCreateView. Index i in each array describes the same entry, and
     * that entry becomes items.get(i).
     */
    String[] names;
    String[] codes;
    Integer[] downloaded;
    String[] descriptions;
    String[] types;
    Button fileButton;
    /**
     * Adapter position of the row that asked for storage permission. onRequestPermissionsResult
     * clicks this row again once request code 0 is granted.
     */
    int selectedPosition;
    /**
     * Filled from the stored purchase JSON inside syncUserToFirebase and then written as one
     * UserApostolica object.
     */
    String orderId;
    String purchasePackageName;
    String productId;
    long purchaseTime;
    int purchaseState;
    String purchaseToken;
    boolean purchaseAutoRenewing;
    UserApostolica purchase;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Uses 1 when the key is absent. getArguments() must be non-null here, which newInstance
        // guarantees.
        sectionNumber = getArguments().getInt("section_number", 1);
    }

    /**
     * Shared by the import button in the menu's action view. onRequestPermissionsResult also
     * triggers it again through fileButton once request code 1 is granted.
     */
    private View.OnClickListener importClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.v("Versoes","Entrei Support1");
            // Asks for permission only on API 23 and above, where permissions are granted at run
            // time. Otherwise, or once the permission is held, it opens the file browser activity
            // directly.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT>=23) {
                requestStoragePermission();
            } else {
                Log.v("Versoes","Entrei Support2");
                Intent intent = new Intent(context, FileExploreActivity.class);
                startActivity(intent);
            }
        }
    };

    /**
     * Requests read storage with request code 1, which onRequestPermissionsResult treats as the
     * import flow. When the system says a rationale should be shown, the request waits behind an
     * indefinite Snackbar until the user taps its button.
     */
    private void requestStoragePermission() {
        Log.i("Versoes", "STORAGE permission has NOT been granted. Requesting permission.");
        // This call needs an attached activity, and the Snackbar needs getView() to be non-null,
        // so this only works while the fragment's view exists.
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                Manifest.permission.READ_EXTERNAL_STORAGE)) {
            Log.i("Versoes",
                    "Displaying Storage permission rationale to provide additional context.");
            Snackbar.make(getView(), R.string.permission_storage_frationale,
                    Snackbar.LENGTH_INDEFINITE).setAction(R.string.changelog_ok_button, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Request the permission
                    try {
                        // Any exception from the request, such as the fragment having been
                        // detached by the time the button is tapped, is swallowed. In that case
                        // the user simply sees nothing happen.
                        LanguageListFragment.this.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                1);
                    } catch (Exception e) {
                    }
                }
            }).show();
        } else {
            // Storage permission has not been granted yet. Request it directly.
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
        }
    }

    /**
     * When the hosting activity was started with a "versaodownload" extra, clicks the row whose
     * code matches it, which opens that version without a tap from the user. This runs after
     * onCreateView, so items has already been rebuilt.
     */
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            // If the extra is absent, versionName is null and contentEquals throws on the first
            // item. The outer catch swallows that, so nothing is clicked.
            if (getActivity().getIntent() != null) {
                String versionName = getActivity().getIntent().getStringExtra("versaodownload");
                for (int i = 0; i < items.size(); i++) {
                    int position = i;
                    // Every row with a matching code is clicked. Each click is scheduled
                    // separately with its own captured position.
                    if (items.get(i).status.contentEquals(versionName)){
                        // The 100 ms delay lets the RecyclerView lay out its rows first.
                        // findViewHolderForAdapterPosition returns null for a row that is not laid
                        // out, and the inner catch absorbs that.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Log.v("Tiago cliquei", position+" "+versionName);
                                    recyclerView.findViewHolderForAdapterPosition(position).itemView.performClick();
                                } catch (Exception e) {
                                }
                            }
                        }, 100);
                    }


                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Same flow as requestStoragePermission, but with request code 0 and a different rationale
     * text. Code 0 makes onRequestPermissionsResult click the row at selectedPosition again.
     */
    public void requestStorageAccess() {
        Log.i("Versoes", "STORAGE permission has NOT been granted. Requesting permission.");

        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                Manifest.permission.READ_EXTERNAL_STORAGE)) {
            Log.i("Versoes",
                    "Displaying Storage permission rationale to provide additional context.");

            // Display a SnackBar with a button to request the missing permission.
            Snackbar.make(getView(), R.string.permission_storage_vrationale,
                    Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.changelog_ok_button, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Request the permission
                            try {
                                // Failures are logged and not rethrown. The user sees no further
                                // prompt in that case.
                                LanguageListFragment.this.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                        0);
                            } catch (Exception e) {
                                Log.i("Versoes", e.toString());

                            }

                        }
                    })
                    .show();
        } else {
            // Storage permission has not been granted yet. Request it directly.
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
        }
    }

    /**
     * Rebuilds the whole list on each call. This includes the reattach that the erase action
     * triggers, so file-based state such as download marks and local sqlite entries is recomputed
     * here.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup containerx, Bundle savedInstanceState) {
        context = getActivity();
        container = containerx;
        backupManager = new BackupManager(context);
        // All preferences in this fragment live in the private "Options" file. This includes the
        // current version ("versaob"), the sign-in position keys and the stored purchase data.
        prefs = context.getSharedPreferences("Options", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        mode = prefs.getInt("modo", 0);
        saveAds = prefs.getBoolean("salvarads", false);
        currentVersion = prefs.getString("versaob", getString(R.string.versaob));
        selectedPosition = 0;
        // Record this fragment in the fragment history
        int tfragment_size = prefs.getInt("tfragment_size", 0);
        prefsEditor.putString("tfragment_" + tfragment_size, getClass().getSimpleName());
        tfragment_size = tfragment_size + 1;
        prefsEditor.putInt("tfragment_size", tfragment_size);
        prefsEditor.commit();
        rootView = inflater.inflate(R.layout.pref_lang_main_recycler_noads, containerx, false);
        FirebaseAuth.getInstance();

        // Each resource entry has the form "code;name;description;type". The list is copied into
        // an ArrayList because the result of Arrays.asList cannot grow or shrink, and entries are
        // both removed and added below.
        List<String> languageList = new ArrayList<>(Arrays.asList(context.getResources().getStringArray(R.array.pref_lang_new)));
        Iterator<String> iterator = languageList.iterator();
        while (iterator.hasNext()) {
            String s = iterator.next(); // must be called before you can call iterator.remove()
            // Removes every entry whose text contains "apostolica" anywhere, not only in its code
            // field.
            if (s.contains("apostolica")){
                iterator.remove();
            }

        }
        //
        //Update the list to show all the local sqlite databases
        //
        Boolean filterSqlite = true;
        // Same folder the erase action empties. Downloaded version markers and imported sqlite
        // files are both looked up here.
        File appDirectory = new File(getActivity().getExternalFilesDir(null), "/" + getActivity().getPackageName() + "/versions/");

        // listFiles returns null when the folder does not exist or cannot be read. In that case no
        // local entries are added.
        File[] files = appDirectory.listFiles();
        if (files != null) {
            Log.v("Sem Sqlite Total: ", files.length + "");
                for (int i = 0; i < files.length; i++) {
                    File file = files[i];
                    Log.v("Sqlite", file.getName());
                    // Every matching file must have at least four characters after the 7-character
                    // "sqlite_" prefix. A shorter name makes the substring calls below throw.
                    if (file.getName().startsWith("sqlite_")) {
                        Log.v("Sqlite", "Entrei para atualizar Sqlite");
                        // Adds the header entry "0;Sqlite;0;Sqlite" only once, just before the
                        // first local sqlite file.
                        if (filterSqlite) {
                            filterSqlite = false;
                            languageList.add("0;Sqlite;0;Sqlite");
                        }
                        // Drops the last four characters of the file name, treated as the
                        // extension, to form the code and description. The title adds the part
                        // after "sqlite_". For example, "sqlite_abc.sql" becomes code "sqlite_abc"
                        // with the title ending in "abc".
                        languageList.add(file.getName().substring(0, file.getName().length() - 4)
                                + ";B\u00edblia Sqlite: " + file.getName().substring(7, file.getName().length() - 4)
                                + ";" + file.getName().substring(0, file.getName().length() - 4) + ";Sqlite");
                    }
                }
        }

        String[] langRaw = new String[languageList.size()];
        languageList.toArray(langRaw);
        Log.v("Sqlite Total: ", languageList.size() + "");
        listSize = languageList.size();
        names = new String[listSize];
        codes = new String[listSize];
        downloaded = new Integer[listSize];
        descriptions = new String[listSize];
        types = new String[listSize];
        for (int i = 0; i < listSize; i++) {
            Log.v("LangNew", langRaw[i]);
            // Each entry must have four fields. split drops trailing empty fields, so an entry
            // such as "a;b;c;" yields only three, and reading separated[3] then throws.
            String[] separated = langRaw[i].split(";");
            names[i] = separated[1];
            codes[i] = separated[0];
            descriptions[i] = separated[2];
            types[i] = separated[3];
            if (codes[i].contentEquals(currentVersion)) {
            } else {
            }
            //Verify what version is downloaded and set values
            //It can't be on Background
            File appDirectory_d = new File(getActivity().getExternalFilesDir(null), "/" + getActivity().getPackageName() + "/versions/" + codes[i] + ".jpg");

            // A version counts as downloaded when a file named code + ".jpg" exists in the
            // versions folder. The entry at index 1 always counts as downloaded, whether or not
            // that file exists.
            if (appDirectory_d.exists() || i == 1) {
                downloaded[i] = 1;
            } else {
                downloaded[i] = 0;
            }
        }
        // Get a handle to the RecyclerView.
        recyclerView = (RecyclerView) rootView.findViewById(R.id.myList);
        // The layout manager is created here but attached only after the loop. That way
        // scrollToPositionWithOffset calls made during the loop set the initial scroll before the
        // first layout.
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        // Replaces the shared static list. Any adapter still holding the old list keeps it until
        // it is given this one.
        items = new ArrayList<>();
        Drawable d;
        for (int i = 0; i < names.length; i++) {
            Log.v("Sqlite Total i: ", names[i] + " " + i);
            CardItem item = new CardItem();
            item.title = names[i];
            item.status = codes[i];
            item.subtitle = descriptions[i];
            item.description = types[i];
            // The row's original index, kept as text so the row still knows its place in the full
            // list after search filtering.
            item.category = String.valueOf(i);
            // Downloaded rows and the "kja" code get the save icon. Other rows get the download
            // icon unless they are the current version.
            if ((downloaded[i] == 1) || ("kja".contentEquals(codes[i]))) {
                d = VectorDrawableCompat.create(getResources(), R.drawable.ic_save_black_24dp, getContext().getTheme());
                // The current version always shows the save icon and becomes the initial scroll
                // target. If several codes match, the last one wins.
                if (codes[i].contentEquals(currentVersion)) {
                    d = VectorDrawableCompat.create(getResources(), R.drawable.ic_save_black_24dp, getContext().getTheme());
                    llm.scrollToPositionWithOffset(i, 0);
                }
                // Only mode 1 tints icons white. VectorDrawableCompat.create returns a new
                // drawable for each call, so the tint does not leak to other rows.
                if (mode == 1) {
                    d.setColorFilter(ContextCompat.getColor(context, R.color.white), PorterDuff.Mode.SRC_ATOP);
                }
                item.icon = d;
            } else {
                d = VectorDrawableCompat.create(getResources(), R.drawable.ic_cloud_download_black_24dp, getContext().getTheme());
                if (codes[i].contentEquals(currentVersion)) {
                    d = VectorDrawableCompat.create(getResources(), R.drawable.ic_save_black_24dp, getContext().getTheme());
                    llm.scrollToPositionWithOffset(i, 0);
                }
                if (mode == 1) {
                    d.setColorFilter(ContextCompat.getColor(context, R.color.white), PorterDuff.Mode.SRC_ATOP);
                }
                item.icon = d;
            }
            // The account icon is filled when a Firebase user is signed in and outlined otherwise.
            // The check is repeated for every row, though the answer is the same for all rows in
            // one build.
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            Drawable daccount = VectorDrawableCompat.create(getResources(), R.drawable.ic_person_outline_black_24dp, getContext().getTheme());
            if (user != null) {
                daccount = VectorDrawableCompat.create(getResources(), R.drawable.ic_person_black_24dp, getContext().getTheme());
            }
            if (mode == 1) {
                daccount.setColorFilter(ContextCompat.getColor(context, R.color.white), PorterDuff.Mode.SRC_ATOP);
            }
            item.iconAlt = daccount;
            item.level = 4;
            items.add(item);
        }
        recyclerView.setLayoutManager(llm);
        // The listener runs when a row needs storage access. It remembers the row so the click can
        // be replayed after the permission dialog.
        adapter = new BibleVersionAdapter(items, context, new BibleVersionAdapter.PermissionRequestListener() {
            @Override
            public void onItemNeedsPermission(View view, int position) {
                // Remember the item and request storage permission if missing
                try {
                    // Stored before the permission check, so a later grant for request code 0
                    // clicks this row.
                    selectedPosition = position;
                    // On API levels below 23, or when permission is already held, the listener
                    // does nothing. The adapter's own handling of the row is left as is.
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= 23) {
                        requestStorageAccess();
                    }
                } catch (Exception e) {

                }
            }
        });
        // Any failure while attaching the adapter is swallowed, and the view is returned without a
        // list.
        try {
            recyclerView.setAdapter(adapter);
        } catch (Exception e) {

        }
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Only section 1 gets the menu, so the import button, search and erase actions exist only
        // there. fileButton stays null in other sections.
        if (sectionNumber == 1) {
            // Inflate the menu; this adds items to the action bar if it is present.
            inflater.inflate(R.menu.menu_lang_new, menu);
            // In dark mode every menu icon and the toolbar overflow icon are tinted white. A
            // failure on one item skips only that item's tint.
            if (ThemeHelper.isDarkMode(mode)){
                for (int i = 0; i < menu.size(); i++) {
                    try {
                        Drawable drawable = menu.getItem(i).getIcon();
                        if (drawable != null) {
                            // mutate gives this icon its own state, so the white filter does not
                            // change other users of the same drawable resource.
                            drawable.mutate();
                            drawable.setColorFilter(ContextCompat.getColor(getActivity(), R.color.white), PorterDuff.Mode.SRC_ATOP);
                        }
                        //for overflow icon
                        androidx.appcompat.widget.Toolbar toolbar = (androidx.appcompat.widget.Toolbar) getActivity().findViewById(com.tappx.sdk.android.R.id.toolbar);
                        Drawable overflowIcon = toolbar.getOverflowIcon();
                        if (overflowIcon != null) {
                            overflowIcon = DrawableCompat.wrap(overflowIcon);
                            DrawableCompat.setTint(overflowIcon.mutate(), ContextCompat.getColor(getActivity(), R.color.white));
                            toolbar.setOverflowIcon(overflowIcon);
                        }
                    } catch (Exception e) {
                    }
                }
            }
            // The import menu item uses a custom action view. Its button is stored in fileButton
            // so onRequestPermissionsResult can click it after request code 1 is granted.
            Button button = (Button) MenuItemCompat.getActionView(menu.findItem(R.id.import_menu)).findViewById(R.id.import_mode);
            button.setOnClickListener(importClickListener);
            fileButton = button;
            // Set up the search icon.

            MenuItem searchItem = menu.findItem(R.id.action_search);
            SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
            if (searchView != null) {
                // Typing in the search box calls onQueryTextChange, which filters the list on
                // every keystroke.
                searchView.setOnQueryTextListener(this);
            }
            MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    return true;  // Return true to expand action view
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    // Closing the search puts the full, unfiltered list back in the adapter.
                    adapter.setItems(items);
                    return true;  // Return true to collapse action view
                }
            });
        }
    }

    @Override
    public boolean onQueryTextChange(String newText) {

        // Filters the full static list, not the list currently shown, so deleting characters
        // widens the results again.
        List<CardItem> filteredQueryTextModelList = filterItems(items, newText);
        adapter.setItems(filteredQueryTextModelList);

        return true;
    }

    /**
     * Keeps items whose subtitle, title or description contains the query, ignoring case. An empty
     * query matches every item because every string contains "". Lowercasing uses the default
     * locale for both sides.
     */
    private List<CardItem> filterItems(List<CardItem> list, String query) {
        query = query.toLowerCase();
        final List<CardItem> filteredModelList = new ArrayList<>();
        for (CardItem itemShowingQuery : list) {
            final String subtitle = itemShowingQuery.getSubtitle().toLowerCase();
            final String title = itemShowingQuery.getTitle().toLowerCase();
            final String description = itemShowingQuery.getDescription().toLowerCase();
            if (subtitle.contains(query) || title.contains(query) || description.contains(query)) {
                filteredModelList.add(itemShowingQuery);
            }
        }
        return filteredModelList;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinds all rows, so icons reflect changes made while the fragment was paused. adapter
        // is set in onCreateView, which runs before the first onResume.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this, the system never calls onCreateOptionsMenu for this fragment, and the
        // search, import and erase actions do not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityResult(int requestType, int resultCode, Intent data) {
        super.onActivityResult(requestType, resultCode, data);
        Log.v("Versoes", "onActivityResult " + requestType);
        // Request codes 101 to 116 are sign-in results (one per licensed version, as
        // BibleVersionAdapter sends them). Anything else is ignored here.
        if ((requestType >= 101 && requestType <= 116) ||
                requestType == 110 ||
                requestType == 111 ||
                requestType == 112 ||
                requestType == 102 ||
                requestType == 101 ||
                requestType == 104 ||
                requestType == 103 ||
                requestType == 105) {
            // Only request codes 101 to 116 reach handleSignInResult. All other results are logged
            // and ignored.
            handleSignInResult(resultCode, data, requestType);
        }
    }

    /**
     * On success, finds the row to replay and passes the request code to selectVersion. On
     * failure, shows one Snackbar: cancelled when the response is null, no internet for
     * NO_NETWORK, and an unknown error otherwise.
     */
    private void handleSignInResult(int resultCode, Intent response, int requestType) {
        IdpResponse idpResponse = IdpResponse.fromResultIntent(response);
        if (resultCode == Activity.RESULT_OK) {
            // Successfully signed in
            // The split tab's list asks sign-in with its own row: the version's row here is the one to click.
            for (int i = 0; i < adapter.items.size(); i++) {
                // Matches each shown row's code against the stored "versionlang" value. If several
                // rows match, the last index is stored. If none match, the earlier stored value
                // stays.
                if (adapter.items.get(i).status.contentEquals(prefs.getString("versionlang", ""))) {
                    prefsEditor.putInt("positionlang", i).commit();
                }
            }
            // Uses 1 when "positionlang" was never stored. The position is an index into
            // adapter.items, which may be a filtered list.
            selectVersion(requestType, prefs.getInt("positionlang", 1));
            return;
        } else {
            // Sign in failed
            if (idpResponse == null) {
                // User pressed back button
                showSnackbar(R.string.sign_in_cancelled);
                return;
            }

            // getError() is read only after a non-null response. Any error other than NO_NETWORK
            // falls through to the generic message.
            if (idpResponse.getError().getErrorCode() == ErrorCodes.NO_NETWORK) {
                showSnackbar(R.string.no_internet_connection);
                return;
            }

            showSnackbar(R.string.unknown_error);
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    /**
     * Each key from 101 to 116 maps to one version tag, for example 101 to "arc" and 106 to "ara".
     * For its key, the method syncs the user record with that tag and then clicks the row at
     * position after 100 ms. Other keys do nothing.
     */
    private void selectVersion(int key, int position) {
        if (key == 101) {
            syncUserToFirebase("arc");
            try {
                // The delay lets the list finish laying out first. A row that is not laid out
                // yields null, and the catch absorbs it, so the click is silently skipped.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            recyclerView.findViewHolderForAdapterPosition(position).itemView.performClick();
                        } catch (Exception e) {
                        }
                    }
                }, 100);
            } catch (Exception e) {
            }
        }
        if (key == 102) {
            syncUserToFirebase("ntlh");
            try {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            recyclerView.findViewHolderForAdapterPosition(position).itemView.performClick();
                        } catch (Exception e) {
                        }
                    }
                }, 100);
            } catch (Exception e) {
            }
        }
        // Key 113 maps to "msgpt". The branches are checked in no numeric order, but only the one
        // matching key runs.
        if (key == 113) {
            syncUserToFirebase("msgpt");
            try {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            recyclerView.findViewHolderForAdapterPosition(position).itemView.performClick();
                        } catch (Exception e) {
                        }
                    }
                }, 100);
            } catch (Exception e) {
            }
        }
        if (key == 104) {
            syncUserToFirebase("nvies");
            try {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            recyclerView.findViewHolderForAdapterPosition(position).itemView.performClick();
                        } catch (Exception e) {
                        }
                    }
                }, 100);
            } catch (Exception e) {
            }
        }
        if (key == 103) {
            syncUserToFirebase("nvipt");
            try {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            recyclerView.findViewHolderForAdapterPosition(position).itemView.performClick();
                        } catch (Exception e) {
                        }
                    }
                }, 100);
            } catch (Exception e) {
            }
        }
        if (key == 105) {
            syncUserToFirebase("nvt");
            try {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            recyclerView.findViewHolderForAdapterPosition(position).itemView.performClick();
                        } catch (Exception e) {
                        }
                    }
                }, 100);
            } catch (Exception e) {
            }
        }
        if (key == 106) {
            syncUserToFirebase("ara");
            try {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            recyclerView.findViewHolderForAdapterPosition(position).itemView.performClick();
                        } catch (Exception e) {
                        }
                    }
                }, 100);
            } catch (Exception e) {
            }
        }
        if (key == 107) {
            syncUserToFirebase("naa");
            try {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            recyclerView.findViewHolderForAdapterPosition(position).itemView.performClick();
                        } catch (Exception e) {
                        }
                    }
                }, 100);
            } catch (Exception e) {
            }
        }
        if (key == 108) {
            syncUserToFirebase("rc69");
            try {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            recyclerView.findViewHolderForAdapterPosition(position).itemView.performClick();
                        } catch (Exception e) {
                        }
                    }
                }, 100);
            } catch (Exception e) {
            }
        }
        if (key == 109) {
            syncUserToFirebase("aec");
            try {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            recyclerView.findViewHolderForAdapterPosition(position).itemView.performClick();
                        } catch (Exception e) {
                        }
                    }
                }, 100);
            } catch (Exception e) {
            }
        }
        if (key == 110) {
            syncUserToFirebase("rvc");
            try {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            recyclerView.findViewHolderForAdapterPosition(position).itemView.performClick();
                        } catch (Exception e) {
                        }
                    }
                }, 100);
            } catch (Exception e) {
            }
        }
        if (key == 111) {
            syncUserToFirebase("rvr95");
            try {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            recyclerView.findViewHolderForAdapterPosition(position).itemView.performClick();
                        } catch (Exception e) {
                        }
                    }
                }, 100);
            } catch (Exception e) {
            }
        }
        if (key == 112) {
            syncUserToFirebase("rvr1960");
            try {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            recyclerView.findViewHolderForAdapterPosition(position).itemView.performClick();
                        } catch (Exception e) {
                        }
                    }
                }, 100);
            } catch (Exception e) {
            }
        }
        if (key == 114) {
            syncUserToFirebase("a21");
            try {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            recyclerView.findViewHolderForAdapterPosition(position).itemView.performClick();
                        } catch (Exception e) {
                        }
                    }
                }, 100);
            } catch (Exception e) {
            }
        }
        if (key == 115) {
            syncUserToFirebase("nbv");
            try {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            recyclerView.findViewHolderForAdapterPosition(position).itemView.performClick();
                        } catch (Exception e) {
                        }
                    }
                }, 100);
            } catch (Exception e) {
            }
        }
        // Last mapping: key 116 syncs "hfa" and replays the same delayed click as every other
        // branch.
        if (key == 116) {
            syncUserToFirebase("hfa");
            try {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            recyclerView.findViewHolderForAdapterPosition(position).itemView.performClick();
                        } catch (Exception e) {
                        }
                    }
                }, 100);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.import_menu:
                Log.v("Versoes", "Entrei Support1");
                // Same permission check and file browser launch as importClickListener, used when
                // the menu item itself is selected instead of its action view button.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT>=23) {
                    requestStoragePermission();
                } else {
                    Log.v("Versoes","Entrei Support2");
                    Intent intent = new Intent(context, FileExploreActivity.class);
                    startActivity(intent);
                }
                return true;
            case R.id.erasehistory:
                // Removes every entry directly inside the versions folder. These include download
                // markers and imported sqlite files, so their rows lose the downloaded mark or
                // disappear on reload.
                File appDirectory = new File(getActivity().getExternalFilesDir(null), "/" + getActivity().getPackageName() + "/versions/");
                File[] files = appDirectory.listFiles();
                if (files != null) {
                    for (int i = 0; i < files.length; i++) {
                        File file = files[i];

                        // The result of delete is ignored, so a file that cannot be removed stays
                        // without notice. Folders are removed only when empty.
                        file.delete();
                    }
                    // Reload this fragment
                    FragmentTransaction fragTransaction = getFragmentManager().beginTransaction();
                    // Detaching and reattaching in one transaction destroys and recreates the
                    // view, so onCreateView rebuilds the list from the now-empty folder. This
                    // happens only when listFiles returned a non-null array.
                    fragTransaction.detach(this);
                    fragTransaction.attach(this);
                    fragTransaction.commit();

                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        Log.i("Versoes", "Entrei no onRequestPermissionsResult. " + requestCode);
        // Code 0 comes from requestStorageAccess (a version row) and code 1 from
        // requestStoragePermission (file import). Any other code is passed to the superclass.
        if (requestCode == 0) {
            // Storage permission requested for a version item.
            Log.i("Versoes", "Received response for Storage permission request.");

            // Check if the only required permission has been granted
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Access to Storage granted: click the selected item again

                Log.i("Versoes", "Storage permission has now been granted. Showing preview.");
                // getView() must be non-null for the Snackbar. A null view throws here, before the
                // row is clicked.
                Snackbar.make(getView(), R.string.permision_available_vstorage,
                        Snackbar.LENGTH_SHORT)
                        .show();
                try {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Replays the tap on the row remembered in selectedPosition, after
                                // a short delay so the list is laid out.
                                recyclerView.findViewHolderForAdapterPosition(selectedPosition).itemView.performClick();
                            } catch (Exception e) {
                            }
                        }
                    }, 100);
                } catch (Exception e) {
                }
            } else {
                // Access to Storage was NOT granted.
                Log.i("Versoes", "Storage permission was NOT granted.");
                // A denial, or an empty result array from a cancelled dialog, shows the same
                // message for both request codes.
                Snackbar.make(getView(), R.string.permissions_not_granted,
                        Snackbar.LENGTH_SHORT).show();
            }

        } else if (requestCode == 1) {
            // Storage permission requested for importing a file.
            Log.i("Versoes", "Received response for FSTORAGE permissions request.");
            // Check if the only required permission has been granted
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Snackbar.make(getView(), R.string.permision_available_fstorage,
                        Snackbar.LENGTH_SHORT)
                        .show();
                try {
                    // Clicking the stored import button runs importClickListener again. Now that
                    // permission is held, it opens the file browser. If fileButton was never set,
                    // the exception is swallowed.
                    fileButton.performClick();
                } catch (Exception e) {
                }
            } else {
                Log.i("Versoes", "Contacts permissions were NOT granted.");
                Snackbar.make(getView(), R.string.permissions_not_granted,
                        Snackbar.LENGTH_SHORT)
                        .show();
            }
        } else {
            // Not one of this fragment's permission requests. Pass it up.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void showSnackbar(int messageResId) {
        try {
            // Swallows the failure when the fragment has no view, so a result that arrives without
            // a view shows no message.
            Snackbar.make(getView(), messageResId, Snackbar.LENGTH_LONG).show();
        } catch (Exception e) {

        }
    }

    private void syncUserToFirebase(String version) {
        // Runs asynchronously once the instance ID token is ready. If fetching the token fails,
        // nothing is written. The callback assumes a signed-in user, which holds when it is
        // reached through a successful sign-in result.
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                String tokenId = instanceIdResult.getToken();
                FirebaseAuth auth = FirebaseAuth.getInstance();
                // Current signed-in user
                FirebaseUser user = auth.getCurrentUser();
                // getCurrentUser() is read inside the callback, so the user must still be signed
                // in when the token arrives.
                String userId = user.getUid();
                // Setup language
                String language = Locale.getDefault().getLanguage();

                String CountryCodeValue;
                try {
                    // Country comes from the mobile network ISO code. Without a TelephonyManager,
                    // or on any exception, it is empty and left out of the update.
                    TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
                    if (tm != null) {
                        // get Current Country ISO using TelephonyManager
                        CountryCodeValue = tm.getNetworkCountryIso();
                    } else {
                        // default Country ISO
                        CountryCodeValue = "";
                    }
                } catch (Exception e) {
                    // default Country ISO
                    CountryCodeValue = "";
                }

                FirebaseDatabase ff = FirebaseDatabase.getInstance();
                DatabaseReference db = ff.getReference();
                // All fields go under users/<uid>, where uid is the Firebase user ID.
                DatabaseReference dbUsers = db.child("users").child(userId);

                Map<String, Object> updatedValues = new HashMap<>();
                // Add token and preferences
                if (!TextUtils.isEmpty(user.getDisplayName())) {
                    updatedValues.put("username", user.getDisplayName());
                }
                if (!TextUtils.isEmpty(user.getEmail())) {
                    updatedValues.put("email", user.getEmail());
                }
                if (!TextUtils.isEmpty(language)) {
                    updatedValues.put("language", language);
                }
                if (!TextUtils.isEmpty(tokenId)) {
                    //Add all tokens to notificationToken object for search by tokens with push notification
                    updatedValues.put("tokenid", tokenId);
                    // In updateChildren, a key with slashes is a path, so this sets
                    // users/<uid>/notificationTokens/<token> to "true". Tokens already recorded
                    // there stay untouched.
                    updatedValues.put("/notificationTokens/" + tokenId, "true");
                }
                if (!TextUtils.isEmpty(CountryCodeValue)) {
                    updatedValues.put("country", CountryCodeValue);
                }
                if (!TextUtils.isEmpty(version)) {
                    //Add all versions to objects for search by users registers
                    updatedValues.put("version", version);
                    // Same path form: each synced version adds its own true flag under
                    // users/<uid>/versions, while "version" holds only the latest tag.
                    updatedValues.put("/versions/" + version, "true");
                }
                // "os" is always included, so the update map is never empty even when every
                // optional field is left out.
                updatedValues.put("os", "android");
                // updateChildren changes only the listed keys. Other fields already stored for the
                // user keep their values.
                dbUsers.updateChildren(updatedValues);
                // Purchase JSON stored under "purchaseData". When present, it is copied into the
                // purchase fields and written to the database.
                String purchaseData = prefs.getString("purchaseData", null);
                if (purchaseData != null && purchaseData != "") {
                    try {
                        // Each listed key must exist with the right type. A missing or malformed
                        // key throws JSONException, which is swallowed, and no purchase record is
                        // written.
                        JSONObject runData = new JSONObject(purchaseData);
                        orderId = runData.getString("orderId");
                        purchasePackageName = runData.getString("packageName");
                        productId = runData.getString("productId");
                        purchaseTime = runData.getLong("purchaseTime");
                        purchaseState = runData.getInt("purchaseState");
                        purchaseToken = runData.getString("purchaseToken");
                        purchaseAutoRenewing = runData.getBoolean("autoRenewing");
                        purchase = new UserApostolica(orderId, purchasePackageName, productId, purchaseTime, purchaseState, purchaseToken, purchaseAutoRenewing, "android", true, tokenId);
                        // setValue replaces whatever is stored at apostolica/<uid> with the
                        // UserApostolica object, which includes "android" and the current token.
                        DatabaseReference dbPurchase = db.child("apostolica").child(userId);
                        dbPurchase.setValue(purchase);
                    } catch (Exception e) {
                    }
                }
            }
        });

    }

}
