/*
 * Shows a sorted, searchable list of theme entries read from a string-array resource. A button
 * opens a dialog of two-character prefixes to jump to, and a floating label shows the prefix of
 * the first visible row. An adaptive banner ad is shown unless the "compra_noads" preference is
 * set. onCreateView does all setup: it reads preferences, picks the women's array when the
 * "mulheres" argument is true, sorts it, and parses it through parseVerses, which fills the full
 * list and the parallel letters/letterPositions index before the list goes to NotesAdapter2.
 * Search filters that full list on each keystroke, collapsing the search restores it, and the ad
 * view follows the fragment's pause, resume and destroy.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.temas;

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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnevio.bibleoffline_pt_kja.R;
import com.pelnevio.bibleoffline_pt_ra.android.resources.NotesAdapter2;
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.YourAppMainActivity;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.homedrawer.YourAppMainActivityDrawer;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.model.ReadingNote;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TemasMainFragment extends Fragment implements SearchView.OnQueryTextListener {

    /**
     * Theme mode read from the "modo" preference; ThemeHelper.isDarkMode decides from it whether
     * menu icons are tinted white.
     */
    Integer mode;
    /**
     * True when the "compra_noads" preference is set; then no AdView is created and adView stays
     * null, which the lifecycle methods check.
     */
    Boolean noAds;
    /**
     * Guards requestAdOnce, because the global layout listener that calls it can fire on every
     * layout pass.
     */
    private Boolean adRequested = false;
    private SharedPreferences prefs;
    TextView letterText;
    FloatingActionButton floatButton;
    RecyclerView recyclerView;
    private NotesAdapter2 adapter;
    /**
     * Full parsed list in sorted order; it is the source for every search, the list restored when
     * search collapses, and the lookup for the floating prefix label.
     */
    private List<ReadingNote> verses;
    /**
     * Distinct prefixes in the order they first appear; letterPositions holds, at the same index,
     * the list position where each one starts. Example: entries titled "Amor", "Anjos", "Batismo"
     * give letters [Am, An, Ba] and positions [0, 1, 2].
     */
    ArrayList<String> letters;
    ArrayList<Integer> letterPositions;

    private FrameLayout adContainer;
    private AdView adView;

    /**
     * Loads the banner the first time only; later layout passes return at once.
     */
    private void requestAdOnce() {
        if (!adRequested) {
            adRequested = true;
            loadBanner();
        }
    }

    /**
     * Needs adView, which exists only when noAds is false; the listener that leads here is
     * registered only in that case.
     */
    private void loadBanner() {
        AdSize adSize = getAdSize();
        adView.setAdUnitId(getString(R.string.banner_mapasbiblicos));
        adView.setAdSize(adSize);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }


    /**
     * Picks the host by a substring of the activity's class name, sets its toolbar title with two
     * leading spaces and refreshes its menu. Any exception, such as a null activity before
     * attachment, is swallowed, so the title update is best effort.
     */
    private void updateActivityTitle() {
        try {
            if (getActivity().getLocalClassName().contains("homedrawer.YourAppMainActivityDrawer")) {
                ((YourAppMainActivityDrawer) getActivity()).setToolbarTitle("  " + getString(R.string.tema_menu));
                ((YourAppMainActivityDrawer) getActivity()).refreshOptionsMenu();
            } else if (getActivity().getLocalClassName().contains("home.YourAppMainActivity")) {
                ((YourAppMainActivity) getActivity()).setToolbarTitle("  " + getString(R.string.tema_menu));
                ((YourAppMainActivity) getActivity()).refreshOptionsMenu();
            }
        } catch (Exception igError) {
        }
    }

    /**
     * Hides the host activity's progress indicator, choosing the host by class name as
     * updateActivityTitle does; failures are ignored.
     */
    private void updateActivityMenu() {
        try {
            if (getActivity().getLocalClassName().contains("homedrawer.YourAppMainActivityDrawer")) {
                ((YourAppMainActivityDrawer) getActivity()).showProgress(false);
            } else if (getActivity().getLocalClassName().contains("home.YourAppMainActivity")) {
                ((YourAppMainActivity) getActivity()).showProgress(false);
            }
        } catch (Exception igError) {
        }
    }

    /**
     * Lists letters in a dialog; the tapped row's index goes to onLetterSelected, which maps it
     * through letterPositions.
     */
    private void showLetterDialog() {
        Log.v("Temas", letters.toString());
        Log.v("Temas", letterPositions.toString());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.select_dialog_item, letters);
        builder.setNegativeButton(getString(android.R.string.cancel), (dialog, which) -> dialog.dismiss());
        builder.setAdapter(dataAdapter, (dialog, which) -> onLetterSelected(dialog, which));
        builder.show();

    }

    /**
     * Each entry is split on "|": field 0 becomes the title, field 1 is skipped, and fields 2
     * onward are joined with "@" into the verses text. The prefix is the title's first character
     * upper-cased plus its second. Example: "amor|x|Jo 3.16|1Co 13" gives title "amor", verses "Jo
     * 3.16@1Co 13" and prefix "Am". The method replaces this.verses and appends to letters and
     * letterPositions, which must already exist.
     */
    private List<ReadingNote> parseVerses(String[] verses) {
        this.verses = new ArrayList<>();
        String ultima = "";
        for (int i = 0; i < verses.length; i++) {
            ReadingNote rn = new ReadingNote();
            String[] rr1 = verses[i].split("\\|");
            // An entry with fewer than two fields is still added below as an empty note, so list
            // positions stay equal to array indexes.
            if (rr1.length >= 2) {
                String textoVerso = "";
                for (int a = 2; a < rr1.length; a++) {
                    if (a == 2) {
                        // Primeiro versiculo
                        textoVerso = rr1[a];
                    } else {
                        // coloca o restante
                        textoVerso += "@" + rr1[a];
                    }
                }
                rn.verses = textoVerso;

                rn.title = rr1[0];
                // Titles need at least two characters; a shorter one makes charAt throw.
                char primeira = rr1[0].charAt(0);
                char segunda = rr1[0].charAt(1);
                rn.nota = String.valueOf(primeira).toUpperCase() + segunda;

                // A new index entry is made whenever the prefix differs from the previous entry's,
                // so this relies on sorted input to keep each prefix in one run; a prefix that
                // recurs after another one is listed again.
                if (!rn.nota.contentEquals(ultima)) {
                    letters.add(rn.nota);
                    letterPositions.add(i);
                    ultima = rn.nota;
                }

            }
            this.verses.add(rn);
        }
        return this.verses;
    }

    /**
     * Case-insensitive substring match on the prefix and title of each note; returns a new list
     * and leaves the input unchanged. An empty query matches every entry.
     */
    private List<ReadingNote> filterVerses(List<ReadingNote> verses, String query) {
        query = query.toLowerCase();

        final List<ReadingNote> filteredVerses = new ArrayList<>();
        for (ReadingNote verse : verses) {
            final String text = verse.getNota().toLowerCase();
            final String name = verse.getTitle().toLowerCase();

            if (text.contains(query) || name.contains(query)) {
                filteredVerses.add(verse);
            }
        }

        return filteredVerses;
    }

    /**
     * Converts the screen width to density-independent pixels for the adaptive banner; for example
     * 1080 px at density 2.75 gives 392 dp.
     */
    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(getActivity(), adWidth);
    }


    /**
     * Returning false leaves submit handling to the SearchView, since filtering already happens as
     * the text changes.
     */
    @Override
    public boolean onQueryTextSubmit(String s) {
        return false;
    }

    /**
     * Filters the full list on every change rather than the last result, so deleting characters
     * widens the results again.
     */
    @Override
    public boolean onQueryTextChange(String s) {
        final List<ReadingNote> filteredVerses = filterVerses(verses, s);
        adapter.updateList(filteredVerses);
        return true;
    }

    /**
     * position indexes letters; the target is where that prefix first appears in the full list.
     */
    private void onLetterSelected(DialogInterface dialog, int position) {
        recyclerView.scrollToPosition(letterPositions.get(position));
    }

    private void onFabClick(View view) {
        showLetterDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Clears the menu so only this fragment's items show, inflates them, and in dark mode tints
     * each icon white; mutate() keeps the tint from reaching other users of the same drawable. It
     * then wires the search view to this fragment and restores the full list when the search item
     * collapses.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        menu.clear();

        inflater.inflate(R.menu.menu_temas_biblia, menu);

        if (ThemeHelper.isDarkMode(mode)) {
            for (int i = 0; i < menu.size(); i++) {
                Drawable drawable = menu.getItem(i).getIcon();
                if (drawable != null) {
                    drawable.mutate();
                    drawable.setColorFilter(ContextCompat.getColor(getActivity(), R.color.white), PorterDuff.Mode.SRC_ATOP);
                }
            }
        }


        final MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        if (searchView != null) {
            searchView.setOnQueryTextListener(this);
        }
        // Both callbacks return true so the item is allowed to expand and collapse.
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                adapter.updateList(TemasMainFragment.this.verses);
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }
        });

    }

    /**
     * Builds the view and all state in order: preferences, list, parsed data and adapter, floating
     * controls, then the ad, title and progress state.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        BackupManager bm = new BackupManager(getActivity());

        // Recover Shared Preferences
        prefs = this.getActivity().getSharedPreferences("Options", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        //Is this COMPRADO NO ADS?
        noAds = prefs.getBoolean("compra_noads", false);

        mode = prefs.getInt("modo", 0);

        // Inflated with the host activity's inflater and not attached to container, since the
        // fragment returns it.
        View v = getActivity().getLayoutInflater().inflate(R.layout.activity_temas_main, container, false);
        // Without this, onCreateOptionsMenu is not called for this fragment.
        setHasOptionsMenu(true);


        adContainer = (FrameLayout) v.findViewById(R.id.ad_view_container);

        recyclerView = (RecyclerView) v.findViewById(R.id.temasList);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(llm);
        // Updates the floating label with the prefix of the first visible row on every scroll.
        // Exceptions are ignored, for example an index of -1 when no row is visible.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                try {

                    int position = llm.findFirstVisibleItemPosition();
                    letterText.setText(verses.get(position).getNota());

                } catch (Exception e) {

                }
            }
        });

        int temasID;

        Intent intent = getActivity().getIntent();
        // The drawer's women's item passes "mulheres" as the destination's argument.
        Bundle extras = getArguments() != null ? getArguments() : intent.getExtras();
        // Defaults to the general themes when there are no arguments or extras.
        Boolean abrecap;
        if (extras != null) {
            abrecap = extras.getBoolean("mulheres", false);
        } else {
            abrecap = false;
        }

        if (abrecap) {
            temasID = R.array.array_temas_mulher;
        } else {
            temasID = R.array.array_temas;
        }
        String[] titles = getResources().getStringArray(temasID);
        // Sorting here keeps each prefix in one run for parseVerses and makes letterPositions
        // ascend.
        Arrays.sort(titles);

        // Created before parseVerses runs, since it appends to both lists.
        letters = new ArrayList<>();
        letterPositions = new ArrayList<>();

        adapter = new NotesAdapter2(parseVerses(titles), getContext());
        recyclerView.setAdapter(adapter);

        letterText = v.findViewById(R.id.letterFloat);
        floatButton = v.findViewById(R.id.floatButton);
        floatButton.setOnClickListener(view -> onFabClick(view));


        // Ad setup happens only for users without the no-ads purchase.
        if (!noAds) {
            adView = new AdView(this.getActivity());
            adContainer.addView(adView);

            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    // The container turns black only once an ad has loaded.
                    adContainer.setBackgroundColor(Color.BLACK);
                }
            });

            // The request waits for the first layout and then runs once through requestAdOnce.
            adContainer.getViewTreeObserver().addOnGlobalLayoutListener(
                    () -> requestAdOnce());
        }


        updateActivityTitle();
        // The centered progress bar is hidden once the list has been set up.
        ProgressBar mProgressBarCenter = (ProgressBar) v.findViewById(R.id.progressBarCenter);
        mProgressBarCenter.setVisibility(View.GONE);


        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // adView is null when ads are off, so each lifecycle call checks it.
        if (adView != null) {
            adView.destroy();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (adView != null) {
            adView.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hides the host's progress indicator each time the fragment comes back.
        updateActivityMenu();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }


}
