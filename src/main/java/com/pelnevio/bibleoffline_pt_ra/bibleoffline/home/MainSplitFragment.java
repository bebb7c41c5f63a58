package com.pelnevio.bibleoffline_pt_ra.bibleoffline.home;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.backup.BackupManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnevio.bibleoffline_pt_kja.R;
import com.pelnevio.bibleoffline_pt_ra.android.resources.AppBuy;
import com.pelnevio.bibleoffline_pt_ra.android.resources.AudioPlaybackService;
import com.pelnevio.bibleoffline_pt_ra.android.resources.FeedbackDialog;
import com.pelnevio.bibleoffline_pt_ra.android.resources.ObservableScrollView;
import com.pelnevio.bibleoffline_pt_ra.android.resources.ScrollChangeListener;
import com.pelnevio.bibleoffline_pt_ra.android.resources.ShareOptionsAdapter;
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper;
import com.pelnevio.bibleoffline_pt_ra.android.resources.VerseReferences;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica.oracao.OracaoAPOActivity;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica.subscribe.SubApostolicaActivity;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.bookmark.CardBookmark;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.busca.NewBuscaActivity;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.devocional.DevocionaisActivity;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.dicionario.DicionarioActivity;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.game.GameMainActivity;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.adapter.ColorOptionAdapter;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.anotacoes.AnotacoesNew;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.cores.CoresNew;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.livro.LivroActivity;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.inbox.InboxMainActivity;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.lang.LangNewActivity;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.lang.LangSplitDialogActivity;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.mapa.MapaActivity;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.nivlivebuy.NivLiveBuyActivity;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.notes.CardNote;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.profetizando.ProfetizandoMainActivity;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.settings.FontMainActivity;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.share.ShareImageActivity;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.talmidim.TalmidimActivityAnimation;
import com.facebook.LoggingBehavior;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import androidx.core.view.MenuItemCompat;

import app.bible.offline.data.db.helper.BibleDatabaseHelper;
import app.bible.offline.data.db.helper.SplitDatabaseHelper;
import app.model.ColorOption;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

import org.json.JSONArray;

public class MainSplitFragment extends Fragment implements ScrollChangeListener {
    /**
     * onResume sets this to 1. The global layout listeners restore the saved scroll position only
     * while it is 1 and then reset it to 0, so the restore happens on one layout pass and every
     * later pass does nothing.
     */
    Integer scrollPending;
    /**
     * Read from "full" in onCreateView. A value of 1 switches the host window to FLAG_FULLSCREEN;
     * any other value forces the non-fullscreen flag.
     */
    Integer fullScreen;
    /**
     * Number of chapters in the current book, counted by a "group by capitulo" query that returns
     * one row per chapter. It stays null until a loading task has run that query, and
     * goToNextChapter and the end-of-audio advance do nothing while it is null. LoadVerseTextTask
     * runs the same query on the split database and overwrites the value taken from the main one.
     */
    Integer chapterCount;
    LinearLayout bigControlsLayout;
    /**
     * Chapter count of the book before the current one (index bookIndex - 1). It is the target
     * chapter when going back from chapter 1, and goToPreviousChapter does nothing while it is
     * null.
     */
    Integer previousBookChapters;
    TextView totalTimeView;
    /**
     * Position of bookId as returned by ThemeHelper.bookIndex, set once in onCreateView. The
     * chapter moves treat 0 and 65 as the ends where they wrap around.
     */
    Integer bookIndex;
    Button speedButton;
    /**
     * Counts the one-second retries of startAudioPlayback while the service has not started
     * playing yet. It goes back to 0 when the player panel is shown.
     */
    Integer retryCount;
    TextView currentTimeView;
    /**
     * Zero-based row of the first selected verse, set by shareSelection. ShareVerseTask and
     * showShareDialog add 1 to turn it into the verse number used in links.
     */
    Integer selectedVerseIndex;
    ImageButton fullBackButton;
    /**
     * Read from "compra_noads". When it is true, no AdView is created and no rating reminder is
     * scheduled.
     */
    Boolean noAds;
    ImageButton fullPlayStopButton;
    /**
     * playAudio reads "compra_niv" again right before checking this, so the value loaded in
     * onCreateView only matters until then.
     */
    Boolean nivPurchased;
    ImageButton fullForwardButton;
    /**
     * From "jesus_red", default true. When set, "<J>" and "</J>" tags in the verse text become a
     * fixed font colour span in both columns.
     */
    Boolean jesusRed;
    ImageButton closeAudioPanelButton;
    /**
     * Text size in sp from "fonte", default 18. It applies to verse rows and note markers and is
     * also used for measuring the right column.
     */
    Float fontSize;
    TextView audioTitleView;
    /**
     * Current audio speed factor, stored under "speed_tipo". changePlaybackSpeed cycles it through
     * 0.75, 0.9, 1.0, 1.25 and 1.5, and speedLabel turns it into the button text.
     */
    Float playbackSpeed;
    ImageButton miniBackButton;
    /**
     * The colour and action panel. It is visible while verses are selected, and the chapter
     * buttons are shown again only once it and the player are both gone.
     */
    LinearLayout coresLayout;
    ImageButton miniForwardButton;
    /**
     * Left column rows, one TextView per verse of the main version. Row i has view id i, which is
     * how the click listeners map a tapped view back to its index. An empty chapter gets a single
     * message row instead.
     */
    TextView[] verseViews;
    SeekBar audioSeekBar;
    /**
     * Right column rows for the split version. They get the same ids as verseViews, so a tap in
     * either column selects the same index.
     */
    TextView[] verseViewsAlt;
    ImageButton closeAudioButton;
    /**
     * Sized per verse but filled only for verses with a stored note; the other slots stay null.
     * Each marker's id is its row index, and noteClickListener turns that into the verse number.
     */
    TextView[] noteMarkerViews;
    ImageButton playStopButton;
    TextView[] extraViews;
    TextView[] noteViews;
    /**
     * Preference key "read_<bookId>_<chapter>" that holds whether the current chapter is marked as
     * read. toggleRead flips it.
     */
    String readKey;
    /**
     * Sized per verse, but only the last slot gets a button: the read toggle placed after the
     * final verse.
     */
    Button[] readButtons;
    private FrameLayout adContainer;
    /**
     * Filled only for "niv" verses that have notes. It holds the verse as HTML with each note's
     * text kept inline between "{ " and " }".
     */
    String[] verseHtml;
    private AdView adView;
    /**
     * Filled only for "niv" verses that have notes. It holds the verse as HTML with each note's
     * text replaced by a bold "{}", and refreshVerseColors puts this back into both columns when
     * it clears a selection.
     */
    String[] verseHtmlAlt;
    /**
     * Number of "<n>" note tags in each verse's text, counted only when the version is "niv".
     * LoadVerseTextTask reallocates it for the right column and fills it with 0 first, so after
     * both tasks have run its length follows the split chapter.
     */
    Integer[] verseNoteCounts;
    com.facebook.CallbackManager callbackManager;
    /**
     * Selection state per row: 1 for selected, 0 otherwise. Each loading task reallocates it, so
     * its final length is the split chapter's verse count, and the loops over it stop at
     * verseCount. highlightVerse also sets a 1 for the verse being played.
     */
    int[] selectedFlags;
    ShareDialog shareDialog;
    private boolean optionsInflated;
    LinearLayout versesLayout;
    LinearLayout spacerLayout;
    private Context context;
    LinearLayout versesColumnLayout;
    /**
     * Main version database helper. loadVerseText creates and stores a new one on each call, and
     * onDestroy closes whichever one is stored last.
     */
    BibleDatabaseHelper dbHelper;
    private SharedPreferences prefs;
    /**
     * Split version database helper, opened by LoadVerseTextTask and closed in onDestroy.
     */
    SplitDatabaseHelper dataHelper;
    private SharedPreferences.Editor prefsEditor;
    /**
     * Book names for the main version. Every title and share text indexes it with
     * ThemeHelper.bookIndex(bookId).
     */
    String[] bookNames;
    private BackupManager backupManager;
    /**
     * Timings split from the mp3's album tag, one entry per verse in seconds, or the single entry
     * "naotem" when the tag is missing. The seek and highlight methods read it.
     */
    String[] audioTimes;
    View rootView;
    /**
     * Book code of the chapter shown, such as "01O". It is read from "livro" in onCreateView,
     * onStart and onCreateOptionsMenu, and a "livrow" launch extra can overwrite it.
     */
    String bookId;
    ArrayList<String> verseRefList;
    String verseColor;
    private ViewGroup container;
    String verseNote;
    MenuItem livrosItem;
    String verseNumberText;
    MenuItem capItem;
    /**
     * Main version code, from "versaob". It selects the left column's text rules, the audio
     * folder, the "niv" purchase gate and the reference lists.
     */
    String versionCode;
    MenuItem langItem;
    /**
     * Label of the main version taken from pref_lang_new in onCreateView. It stays null when no
     * entry matches, and the code then falls back to ThemeHelper.versionLabel.
     */
    String langLabel;
    ProgressBar progressBar;
    /**
     * Verse number, as text, that is sent to the note screen. noteClickListener and
     * openNotesForSelection set it.
     */
    String readKeyVerse;
    /**
     * Cursor over the main version's verses for the current chapter. loadVerseText also stores its
     * own one-off queries in this field.
     */
    Cursor verseCursor;
    /**
     * Array of recent readings, each in the form "book@chapter@verse@seconds". onCreateView pushes
     * the current chapter to the front.
     */
    String historyJson;
    /**
     * Cursor over the split version's verses, filled and closed by LoadVerseTextTask.
     */
    Cursor chapterCursor;
    /**
     * Version code shown in the right column, from "versaosplitCOD". The left column uses
     * versionCode instead.
     */
    String versionSplit;
    String bookLabel;
    /**
     * Current chapter number. It is read from "cap" in onCreateView, onStart and
     * onCreateOptionsMenu, and a "capw" launch extra can overwrite it.
     */
    Integer chapter;
    FloatingActionButton nextChapterFab;
    /**
     * Theme setting from "modo". It is passed to ThemeHelper for every colour choice.
     */
    Integer themeMode;
    FloatingActionButton previousChapterFab;
    /**
     * Number of rows the selection loops cover. After the left task it is the main chapter's verse
     * count; after the right task it is the smaller of the two columns' counts.
     */
    Integer verseCount;
    FloatingActionButton closeSplitFab;
    /**
     * Verse to show. It is loaded from "ver", clamped to 1 when it lies outside the chapter, and
     * saved back by onPause from the topmost visible row.
     */
    Integer verse;
    /**
     * The audio player panel. While it is visible, refreshVerseColors does not bring back the
     * chapter buttons.
     */
    LinearLayout playerLayout;
    /**
     * Bottom padding in pixels under each verse row, from "espac". measureTextHeight adds the same
     * padding when it measures.
     */
    Integer verseSpacing;
    /**
     * Scroll view of the left column; altScroll holds the right one. Both report to
     * onScrollChanged so they move together.
     */
    ObservableScrollView verseScroll;
    /**
     * Index into typefaces, from "fonte_tipo", with values 0 to 3.
     */
    Integer fontType;
    ObservableScrollView altScroll;
    /**
     * From "power". A value of 1 adds the keep-screen-on flag to the window in onCreateView.
     */
    Integer keepScreenOn;
    /**
     * Width in pixels of one column, used when measuring right column text. It is half the display
     * width in landscape and the full width in portrait.
     */
    int columnWidth;
    // Set to 1 while moving to another chapter, so onPause does not store the visible verse
    Integer leavingChapter;
    /**
     * Set by audioConnection when the service binds. Every playback call goes through it, and it
     * stays set after a disconnect.
     */
    AudioPlaybackService audioService;
    /**
     * Indexed by fontType, so a stored "fonte_tipo" outside 0 to 3 would fail where a row is
     * styled.
     */
    Typeface[] typefaces = {Typeface.DEFAULT, Typeface.MONOSPACE, Typeface.SANS_SERIF, Typeface.SERIF};
    /**
     * Main-thread handler that schedules the 500 ms progress ticks and the one-second waits for
     * playback to start.
     */
    private final Handler handler = new Handler();
    /**
     * From "deep_link". When it is true, the rating reminder and feedback dialog are skipped for
     * this launch and the flag is cleared.
     */
    Boolean deepLink;
    /**
     * Set by the connection callback. onDestroy unbinds only when it is true.
     */
    boolean serviceBound;
    /**
     * Guard for onScrollChanged. It is false while one column is being moved to follow the other,
     * so that move does not bounce back.
     */
    boolean scrollSyncing;
    /**
     * Whether the current chapter is marked as read, loaded from readKey. It decides the read
     * button's label.
     */
    boolean isRead;
    /**
     * Makes sure loadBannerOnce requests a banner only once, even though its layout listener fires
     * on every layout pass.
     */
    private Boolean adRequested;
    /**
     * Base for audio download URLs. onCreateView replaces the constructor's value with
     * ThemeHelper.baseUrl() plus "/audio/", and downloadAudio replaces it again with the remote
     * config value "hostaudio" when that value is not empty.
     */
    String audioBaseUrl;

    /**
     * Opens the version picker for a result with request code 500 and a slide-up transition. A
     * failure to start it is ignored.
     */
    private View.OnClickListener languageClickListener = new View.OnClickListener() {
        public void onClick(final View v) {
            try {
                Intent intent = new Intent(getActivity(), LangNewActivity.class);
                startActivityForResult(intent, 500);
                getActivity().overridePendingTransition(R.anim.bottom_up, R.anim.bottom_down);
            } catch (Exception e) {
            }
        }
    };

    /**
     * Opens the book picker LivroActivity with request code 500 and the same slide-up transition
     * as the version button.
     */
    private View.OnClickListener bookClickListener = new View.OnClickListener() {
        public void onClick(final View v) {
            try {
                Intent intent = new Intent(getActivity(), LivroActivity.class);
                startActivityForResult(intent, 500);
                getActivity().overridePendingTransition(R.anim.bottom_up, R.anim.bottom_down);
            } catch (Exception e) {
            }
        }
    };

    /**
     * Opens the same picker as bookClickListener, but first commits "tabcapo" = 1 to the shared
     * preferences.
     */
    private View.OnClickListener chapterClickListener = new View.OnClickListener() {
        public void onClick(final View v) {
            prefsEditor.putInt("tabcapo", 1);
            prefsEditor.commit();
            try {
                Intent intent = new Intent(getActivity(), LivroActivity.class);
                startActivityForResult(intent, 500);
                getActivity().overridePendingTransition(R.anim.bottom_up, R.anim.bottom_down);
            } catch (Exception e) {
            }
        }
    };

    /**
     * Handles taps on verse rows in either column. The tapped view is matched to its row by id,
     * because verseViews and verseViewsAlt rows share the id i. A selected row is unselected and
     * gets its saved marker colour back in both columns; an unselected row is flagged and greyed.
     * When no row is left selected, deselectAll closes the panel.
     */
    private View.OnClickListener verseClickListener = new View.OnClickListener() {
        public void onClick(final View v) {
            try {
                Log.v("V4", "Entrei no versiculo");
                getActivity().invalidateOptionsMenu();

                for (int i = 0; i < verseCount; i++) {
                    if (verseViews[i].getId() == v.getId()) {
                        // Unselecting reads the colour name stored under
                        // "cores_<bookIndex>_<chapter>_<verse>", where verse = row + 1. For
                        // example, row 4 of chapter 3 reads "cores_<bookIndex>_3_5".
                        if (selectedFlags[i] == 1) {
                            Log.v("Split", "Entrei 1 : " + i);

                            verseColor = prefs
                                    .getString("cores_"
                                            + ThemeHelper.bookIndex(bookId)
                                            + "_"
                                            + chapter
                                            + "_" + (i + 1), "");

                            verseViews[i].setBackgroundColor(ThemeHelper.markerBackground(verseColor, getActivity()));
                            verseViews[i].setTextColor(ThemeHelper.markerTextColor(verseColor, getActivity(), themeMode));
                            verseViewsAlt[i].setBackgroundColor(ThemeHelper.markerBackground(verseColor, getActivity()));
                            verseViewsAlt[i].setTextColor(ThemeHelper.markerTextColor(verseColor, getActivity(), themeMode));

                            selectedFlags[i] = 0;
                        } else {
                            // Selecting turns only the tapped view light grey. The same row in the
                            // other column keeps its colour until the selection is cleared.
                            selectedFlags[i] = 1;
                            TextView textView = ((TextView) v);
                            textView.setBackgroundColor(Color.LTGRAY);
                            showToolbarBars();
                            // Orientation 2 is landscape. There the close-split button is hidden
                            // while verses are selected, and refreshVerseColors brings it back.
                            if (getResources().getConfiguration().orientation == 2
                                    && closeSplitFab.getVisibility() == View.VISIBLE) {
                                Animation myAnim = AnimationUtils.loadAnimation(getContext(), R.anim.shrink_grow);
                                closeSplitFab.startAnimation(myAnim);
                                closeSplitFab.setVisibility(View.INVISIBLE);
                                closeSplitFab.setClickable(false);
                            }
                        }
                    }
                }

                // After the toggle, t becomes 1 if any row is still selected; with none left, the
                // panel is closed.
                int t = 0;

                for (int i = 0; i < verseCount; i++) {
                    if (selectedFlags[i] == 1) {
                        t = 1;
                    }
                }

                if (t == 0) {
                    deselectAll();
                }
            } catch (final Exception e) {
                Log.v("Split", e.getMessage());
            }
        }
    };

    /**
     * Handles taps on a note marker row. The marker's id is its row index, so id 6 opens verse 7.
     * The verse text comes from the main database, the stored note comes from
     * "anotacoes_<bookIndex>_<chapter>_7", and both are passed to AnotacoesNew.
     */
    private View.OnClickListener noteClickListener = new View.OnClickListener() {
        public void onClick(final View v) {
            Log.v("NOTAS -->", String.valueOf(v.getId()));
            readKeyVerse = String.valueOf(v.getId() + 1);
            String verseText = loadVerseText(bookId, chapter.toString(), readKeyVerse);
            String note = prefs.getString("anotacoes_"
                    + ThemeHelper.bookIndex(bookId) + "_" + chapter + "_" + readKeyVerse, "");

            Intent intent = new Intent(getActivity(), AnotacoesNew.class);
            intent.putExtra("livrod", bookId);
            intent.putExtra("capd", chapter);
            intent.putExtra("verd", readKeyVerse);
            intent.putExtra("shareText", verseText);
            intent.putExtra("shareText1", readKeyVerse);
            intent.putExtra("shareText3", note);
            startActivity(intent);
        }
    };

    /**
     * Connection for the bound AudioPlaybackService. onStart binds it, and onDestroy unbinds it
     * when serviceBound is set.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            AudioPlaybackService.LocalBinder myBinder = (AudioPlaybackService.LocalBinder) binder;
            // A null binder leaves audioService null, while serviceBound still becomes true.
            audioService = myBinder == null ? null : myBinder.getService();
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Sets defaults for fields that are used before onCreateView runs. onCreateView later replaces
     * audioBaseUrl with the ThemeHelper base.
     */
    public MainSplitFragment() {
        new Handler();
        deepLink = false;
        serviceBound = false;
        scrollSyncing = true;
        isRead = false;
        adRequested = false;
        audioBaseUrl = "https://cdn.app.example/audio/";
    }

    /**
     * Play/pause on the compact bar uses the same toggle as the big player's button.
     */
    private void onPlayPauseFullClick(View view) {
        togglePlayback(audioTimes);
    }

    /**
     * The small back button steps back one verse using the timings from the album tag.
     */
    private void onPrevVerseClick(View view) {
        seekToPreviousVerse(audioTimes);
    }

    /**
     * Expands the player: it shows the panel with its time, speed and seek controls, hides the
     * compact play, back and forward buttons, and hides the three floating buttons so they do not
     * cover it.
     */
    private void showBigAudioControls() {
        Log.v("Alex", "audioBIGAnimation");
        playerLayout.setVisibility(View.VISIBLE);
        bigControlsLayout.setVisibility(View.VISIBLE);
        totalTimeView.setVisibility(View.VISIBLE);
        speedButton.setVisibility(View.VISIBLE);
        currentTimeView.setVisibility(View.VISIBLE);
        fullBackButton.setVisibility(View.GONE);
        fullPlayStopButton.setVisibility(View.GONE);
        fullForwardButton.setVisibility(View.GONE);

        if (nextChapterFab.getVisibility() == View.VISIBLE) {
            nextChapterFab.hide();
        }
        if (previousChapterFab.getVisibility() == View.VISIBLE) {
            previousChapterFab.hide();
        }
        if (closeSplitFab.getVisibility() == View.VISIBLE) {
            closeSplitFab.hide();
        }
    }

    /**
     * Collapses the player panel and shows the chapter and close-split buttons again where they
     * were hidden.
     */
    private void showMiniAudioControls() {
        playerLayout.setVisibility(View.GONE);
        bigControlsLayout.setVisibility(View.VISIBLE);
        totalTimeView.setVisibility(View.VISIBLE);
        speedButton.setVisibility(View.VISIBLE);
        currentTimeView.setVisibility(View.VISIBLE);
        fullBackButton.setVisibility(View.GONE);
        fullPlayStopButton.setVisibility(View.GONE);
        fullForwardButton.setVisibility(View.GONE);

        if (nextChapterFab.getVisibility() == View.GONE) {
            nextChapterFab.show();
        }
        if (previousChapterFab.getVisibility() == View.GONE) {
            previousChapterFab.show();
        }
        if (closeSplitFab.getVisibility() == View.GONE) {
            closeSplitFab.show();
        }
    }

    /**
     * The compact bar's back button steps back one verse, like the big player's.
     */
    private void onRewindClick(View view) {
        seekToPreviousVerse(audioTimes);
    }

    /**
     * Moves to the next chapter by writing "livro", "cap" and "ver" and navigating to the split
     * destination, whose new fragment reads them. On a book's last chapter it goes to chapter 1 of
     * the next book, and at index 65 it wraps to "01O" chapter 1. For example, chapter 50 of 50 at
     * index 0 gives ThemeHelper.bookCode(1), chapter 1. While chapterCount is null nothing is
     * committed and no navigation happens.
     */
    private void goToNextChapter() {
        leavingChapter = 1;
        prefsEditor.putInt("ver", 1);
        if (chapterCount != null) {
            if (chapter.intValue() == chapterCount.intValue()) {
                // Index 65 is the last book these moves handle; goToPreviousChapter wraps the
                // other way at index 0.
                if (bookIndex.intValue() == 65) {
                    prefsEditor.putInt("cap", 1);
                    prefsEditor.putString("livro", "01O");
                    prefsEditor.commit();
                } else {
                    prefsEditor.putString("livro", ThemeHelper.bookCode(bookIndex + 1));
                    prefsEditor.putInt("cap", 1);
                    prefsEditor.commit();
                }
            } else {
                prefsEditor.putInt("cap", chapter + 1);
                prefsEditor.putString("livro", bookId);
                prefsEditor.commit();
            }
            // Tells the backup service that preferences changed, as every write of the reading
            // position in this class does.
            backupManager.dataChanged();
            try {
                // A navigation failure, such as the fragment no longer being attached, is ignored
                // after the new position is already committed.
                NavHostFragment.findNavController(this).navigate(R.id.action_biblia_menu_to_biblia_menu_avancar_split);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Opens the note editor for the selection. The title joins the 1-based numbers of the selected
     * rows with no separator. readKeyVerse ends up as the number at the start of the last selected
     * row's text, cut before the first "-" or ".", so "12. In the..." gives "12". The note stored
     * for that verse is loaded, and the selection is cleared before AnotacoesNew starts.
     */
    private void openNotesForSelection() {
        readKeyVerse = "";
        String mVerseShare = "";
        for (int i = 0; i < verseCount; i++) {
            if (selectedFlags[i] == 1) {
                mVerseShare += i + 1;
                // The split keeps the verse label written at the start of each row, "<n>.", so the
                // number matches the one used in the row's preference keys.
                readKeyVerse = verseViews[i].getText().toString().split("-|\\.")[0];
            }
        }
        String mTitleShare = bookNames[ThemeHelper.bookIndex(bookId)] + " " + chapter + ": "
                + mVerseShare;

        // The note key uses the same "<bookIndex>_<chapter>_<verse>" suffix as the colour and
        // bookmark keys.
        String note = prefs.getString("anotacoes_"
                + ThemeHelper.bookIndex(bookId) + "_" + chapter + "_" + readKeyVerse, "");
        deselectAll();
        refreshVerseColors();
        Log.v("Alex Anot", bookId + " - "
                + chapter + " - " + readKeyVerse + " - " + mTitleShare + " - " + mTitleShare + " - " + note);
        Intent intent = new Intent(getActivity(), AnotacoesNew.class);
        intent.putExtra("livrod", bookId);
        intent.putExtra("capd", chapter);
        intent.putExtra("verd", readKeyVerse);
        intent.putExtra("shareText", mTitleShare);
        intent.putExtra("shareText1", readKeyVerse);
        intent.putExtra("shareText3", note);
        startActivity(intent);
    }

    /**
     * The small forward button skips to the next verse's start.
     */
    private void onNextVerseClick(View view) {
        seekToNextVerse(audioTimes);
    }

    /**
     * Plays the chapter audio. With audioPreview true and audio already playing, it only switches
     * between the big and compact player and returns. Otherwise it checks storage permission,
     * gates "niv" audio behind a purchase, and either plays the downloaded mp3 or downloads it
     * first. Every path except the early return ends by clearing the selection. The next chapter's
     * loading task calls this with false when navigation passed "audiodownload".
     */
    private void playAudio(boolean audioPreview) {
        if (audioPreview) {
            try {
                if (audioService != null && audioService.isPlaying()) {
                    if (playerLayout.getVisibility() == View.VISIBLE) {
                        showMiniAudioControls();
                    } else {
                        showBigAudioControls();
                    }
                    return;
                }
            } catch (Exception e) {
            }
        }

        String mVerseShare = "";

        // The text of every verse is gathered only in the preview case, and downloadAudio receives
        // it.
        if (audioPreview) {
            try {
                for (int i = 0; i < verseCount; i++) {
                    mVerseShare = mVerseShare + " " + verseViews[i].getText().toString();
                }
            } catch (Exception e) {
            }
        }

        // 0 is PackageManager.PERMISSION_GRANTED. On API 23 and later, a missing
        // READ_EXTERNAL_STORAGE grant goes through requestStoragePermission, and the grant
        // callback calls playAudio(true) again.
        if (androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), "android.permission.READ_EXTERNAL_STORAGE") != 0
                && Build.VERSION.SDK_INT >= 23) {
            requestStoragePermission();
        } else {
            Log.i("Split", "STORAGE permission has already been granted. Displaying Storage preview.");
            Log.i("Split", versionCode + " " + bookId + " " + nivPurchased);

            // For "niv", audio for any book other than "01O" and "40N" needs the "compra_niv"
            // purchase. Without it, a dialog offers the purchase screen instead of playing.
            // Read here, so a purchase made on the buy screen since the reader opened counts.
            nivPurchased = prefs.getBoolean("compra_niv", false);
            if (versionCode.contentEquals("niv") && !bookId.contentEquals("01O")
                    && !bookId.contentEquals("40N") && !nivPurchased) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getString(R.string.nivbuydialogtext));
                builder.setTitle(getString(R.string.nivbuydialogtitle));
                builder.setCancelable(true);
                builder.setPositiveButton(getString(R.string.nivbuydialogviewprice),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent intent = new Intent(getActivity(), NivLiveBuyActivity.class);
                                startActivity(intent);
                            }
                        });
                builder.setNegativeButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                builder.show();
            } else {
                Log.i("Split", "Audio comprado");
                // The mp3 lives under the app's external files directory at
                // "<package>/<versionCode>/mp3/<bookId>_<chapter>.mp3", for example
                // ".../acf/mp3/01O_3.mp3" for chapter 3 of "01O" in "acf". DownloadAudioTask and
                // playDownloadedAudio build the same path.
                File file = new File(getActivity().getExternalFilesDir(null),
                        "/" + getActivity().getPackageName() + "/" + versionCode + "/mp3/" + bookId + "_"
                                + chapter + ".mp3");

                // An existing file plays at once. A missing one is fetched first, and
                // DownloadAudioTask starts playback when it finishes.
                if (file.exists()) {
                    playDownloadedAudio();
                } else {
                    downloadAudio(versionCode, mVerseShare);
                }
            }
        }
        // Runs right after the dialog or download has been started; both continue on their own.
        deselectAll();
        refreshVerseColors();
    }

    /**
     * Saves a bookmark for each selected verse under "bookmark_<bookIndex>_<chapter>_<n>", where n
     * is the number at the start of the row text. The value is "<book name> <chapter>: <row
     * text>". verseBookmark records which rows were saved, so the snackbar's undo removes exactly
     * those keys.
     */
    private void bookmarkSelection() {
        int[] verseBookmark = new int[selectedFlags.length];
        for (int i = 0; i < verseCount; i++) {
            verseBookmark[i] = 0;
            if (selectedFlags[i] == 1) {
                String mVerseText = verseViews[i].getText().toString();
                // "5. In the beginning" splits at the first "." into "5", which becomes the last
                // part of the key.
                String[] mVerseTextParts = mVerseText.split("-|\\.");
                String mTitleShare = bookNames[ThemeHelper.bookIndex(bookId)] + " " + chapter + ": "
                        + mVerseText;
                prefsEditor.putString(
                        "bookmark_"
                                + ThemeHelper.bookIndex(bookId)
                                + "_" + chapter
                                + "_" + mVerseTextParts[0], mTitleShare);
                prefsEditor.commit();
                backupManager.dataChanged();
                // verseBookmark is sized to selectedFlags, so its indexes match the rows scanned
                // here.
                verseBookmark[i] = 1;
            }
        }
        // The snackbar is shown even when nothing was selected; undo then removes nothing.
        Snackbar snackbar = Snackbar.make(rootView, getString(R.string.bookmarkm), Snackbar.LENGTH_LONG);
        snackbar.setAction(getString(R.string.undo), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.v("Entrei no click Snack", "1");
                // Undo rebuilds each key from the row text, as the save did, and removes it.
                for (int i = 0; i < verseCount; i++) {
                    if (verseBookmark[i] == 1) {
                        String[] mVerseTextParts = verseViews[i].getText().toString().split("-|\\.");
                        prefsEditor.remove("bookmark_"
                                + ThemeHelper.bookIndex(bookId)
                                + "_" + chapter
                                + "_" + mVerseTextParts[0]);
                        prefsEditor.commit();
                        backupManager.dataChanged();
                        verseBookmark[i] = 0;
                    }
                }
            }
        });
        snackbar.show();

        deselectAll();
        refreshVerseColors();
    }

    /**
     * The big player's forward button skips to the next verse's start, like the compact one.
     */
    private void onFastForwardClick(View view) {
        seekToNextVerse(audioTimes);
    }

    /**
     * Clears every selected row: it restores the saved marker colour of that verse in both
     * columns, puts back the "{}" form of "niv" verses with notes, and resets the flag. The loop
     * ends at verseCount or at the first exception, such as a row the arrays do not hold.
     * Afterwards it closes the colour panel, shows the chapter buttons if both the panel and the
     * player are gone, and in landscape brings back the close-split button that verseClickListener
     * hid.
     */
    private void refreshVerseColors() {
        int t = 0;
        while (true) {
            try {
                if (t >= verseCount) {
                    break;
                }
                if (selectedFlags[t] == 1) {
                    Log.v("Split", "Entrei 1 : " + t);
                    verseColor = prefs
                            .getString("cores_"
                                    + ThemeHelper.bookIndex(bookId)
                                    + "_"
                                    + chapter
                                    + "_" + (t + 1), "");

                    // For "niv" verses with notes, both columns get verseHtmlAlt back in place of
                    // the text the row showed.
                    if (versionCode.contentEquals("niv") && verseNoteCounts[t] > 0) {
                        verseViews[t].setText(Html.fromHtml(verseHtmlAlt[t]));
                        verseViewsAlt[t].setText(Html.fromHtml(verseHtmlAlt[t]));
                    }
                    verseViews[t].setBackgroundColor(ThemeHelper.markerBackground(verseColor, getActivity()));
                    verseViews[t].setTextColor(ThemeHelper.markerTextColor(verseColor, getActivity(), themeMode));

                    verseViewsAlt[t].setBackgroundColor(ThemeHelper.markerBackground(verseColor, getActivity()));
                    verseViewsAlt[t].setTextColor(ThemeHelper.markerTextColor(verseColor, getActivity(), themeMode));

                    selectedFlags[t] = 0;
                }
            } catch (Exception ignored) {
                break;
            }
            t++;
        }
        // This block runs even when the loop ended early, and its own failures are ignored.
        try {
            if (coresLayout.getVisibility() == View.VISIBLE) {
                coresLayout.setVisibility(View.GONE);
            }

            // The chapter buttons come back only when neither the colour panel nor the audio
            // player takes the bottom area.
            if (coresLayout.getVisibility() == View.GONE && playerLayout.getVisibility() == View.GONE) {
                if (previousChapterFab.getVisibility() == View.GONE) {
                    previousChapterFab.show();
                    previousChapterFab.setClickable(true);
                }
                if (nextChapterFab.getVisibility() == View.GONE) {
                    nextChapterFab.show();
                    nextChapterFab.setClickable(true);
                }
                if (getResources().getConfiguration().orientation == 2
                        && closeSplitFab.getVisibility() == View.INVISIBLE) {
                    Animation myAnim = AnimationUtils.loadAnimation(getContext(), R.anim.grow_shrink);
                    closeSplitFab.startAnimation(myAnim);
                    closeSplitFab.setVisibility(View.VISIBLE);
                    closeSplitFab.setClickable(true);
                }
            }
            getActivity().invalidateOptionsMenu();
        } catch (Exception ignored) {
        }
    }

    /**
     * Copies the selected rows to the clipboard as "<book name> <chapter>:<rows> - <app name>",
     * with the rows joined by spaces. For "niv" verses with notes, the regex chain strips note
     * text out of the whole string built so far: "3. a {x} b" becomes "3. a {} b", then "3. a  b",
     * then "3. a b".
     */
    private void copySelection() {
        try {
            ClipboardManager myClipboard = (ClipboardManager) getActivity().getSystemService(getActivity().CLIPBOARD_SERVICE);

            String mVerseShare = "";
            for (int i = 0; i < verseCount; i++) {
                if (selectedFlags[i] == 1) {
                    mVerseShare = mVerseShare + " " + verseViews[i].getText().toString().trim();
                    if (versionCode.contentEquals("niv") && verseNoteCounts[i] > 0) {
                        mVerseShare = mVerseShare.replaceAll("(?<=\\{).*?(?=\\})", "").replaceAll("\\{\\}", "").replaceAll("  ", " ");
                    }
                }
            }

            String appName = getString(R.string.app_name);

            // Uses the older android.text ClipboardManager, whose setText replaces the clipboard
            // with plain text.
            myClipboard.setText(bookNames[ThemeHelper.bookIndex(bookId)] + " " + chapter + ":" + mVerseShare.trim() + " - "
                    + appName);

            Snackbar.make(getView(), getString(R.string.copiarm), Snackbar.LENGTH_LONG).show();

            deselectAll();
            refreshVerseColors();
        } catch (Exception e) {
        }
    }

    /**
     * Cycles the speed 0.75, 0.9, 1.0, 1.25, 1.5 and back to 0.75, applies it to the service at
     * once, stores it and updates the button label. A stored value outside these five is left
     * unchanged by the chain. The float comparisons match because every value comes from these
     * same literals.
     */
    private void changePlaybackSpeed(View button) {
        if (playbackSpeed == 1.0f) {
            playbackSpeed = 1.25f;
        } else if (playbackSpeed == 0.75f) {
            playbackSpeed = 0.9f;
        } else if (playbackSpeed == 0.9f) {
            playbackSpeed = 1.0f;
        } else if (playbackSpeed == 1.25f) {
            playbackSpeed = 1.5f;
        } else if (playbackSpeed == 1.5f) {
            playbackSpeed = 0.75f;
        }
        // audioService must already be bound; this runs only from the speed button, which
        // showAudioPanel wires after playback has started.
        audioService.setPlaybackSpeed(playbackSpeed);
        prefsEditor.putFloat("speed_tipo", playbackSpeed);
        prefsEditor.commit();
        speedButton.setText(speedLabel(playbackSpeed));
    }

    /**
     * Collects the selection for sharing. mVerseShare joins the selected rows' text.
     * mVerseShareAlter holds their 1-based numbers joined by ";", so rows 2 and 4 give "3;5".
     * selectedVerseIndex keeps the first selected row. The text with the app name (or a fixed
     * label for "kja") becomes showShareDialog's first text, and the plain one its last. With
     * sendPicture true, the dialog is skipped and the image screen opens directly.
     */
    private void shareSelection(Boolean sendPicture) {
        try {
            selectedVerseIndex = 0;

            int u = 0;
            String mVerseShare = "";
            String mVerseShareAlter = "";
            for (int i = 0; i < verseCount; i++) {
                if (selectedFlags[i] == 1) {
                    int b = i + 1;
                    mVerseShare = mVerseShare + " " + verseViews[i].getText().toString();
                    // The first number starts the list and later ones are appended after ";", so
                    // the list never starts with a separator.
                    if (mVerseShareAlter.contentEquals("")) {
                        mVerseShareAlter = "" + b;
                    } else {
                        mVerseShareAlter = mVerseShareAlter + ";" + b;
                    }

                    if (versionCode.contentEquals("niv") && verseNoteCounts[i] > 0) {
                        mVerseShare = mVerseShare.replaceAll("(?<=\\{).*?(?=\\})", "").replaceAll("\\{\\}", "").replaceAll("  ", " ");
                    }
                    // The first selected verse is the one the share link points to
                    if (u == 0) {
                        selectedVerseIndex = i;
                        u = 1;
                    }
                }
            }

            String shareText = getString(R.string.app_name);

            // Only "kja" overrides the app name in the shared text.
            if (versionCode.contentEquals("kja")) {
                shareText = "B\u00edblia KJA Offline";
            }
            String TitleShare = bookNames[ThemeHelper.bookIndex(bookId)] + " " + chapter + ":"
                    + mVerseShare;
            String TitleShareAlter = bookNames[ThemeHelper.bookIndex(bookId)] + " " + chapter + ":"
                    + mVerseShare + " - " + shareText;

            // The selection is cleared before the dialog opens; everything the dialog needs was
            // already collected above.
            deselectAll();
            getActivity().invalidateOptionsMenu();
            showShareDialog(TitleShareAlter, bookId, chapter, selectedVerseIndex, mVerseShareAlter, TitleShare, sendPicture);
        } catch (Exception e) {
        }
    }

    /**
     * Seeks back one verse. The code treats timesArray[f] as the second at which row f ends, so
     * the first entry later than the position marks the current row f, and row f - 1 starts at
     * timesArray[f - 2]. With times "5,12,20,30" and position 13 s, f is 2 and the seek goes to
     * 5000 ms; at 7 s, f is 1 and it seeks to 0; before 5 s nothing happens. A "naotem" entry
     * fails to parse, and the exception ends the search.
     */
    private void seekToPreviousVerse(String[] timesArray) {
        double position = audioService.getCurrentPosition();
        position = position * 0.001;
        try {
            for (int f = 0; f < timesArray.length; f++) {
                Double time = Double.valueOf(timesArray[f]);
                if (position < time) {
                    if (f >= 1) {
                        if (f == 1) {
                            audioService.seekTo(0);
                        } else {
                            // Timings are in seconds and seekTo takes milliseconds, so 5.0 becomes
                            // 5000.
                            int timeMili = (int) (Double.parseDouble(timesArray[f - 2]) * 1000);
                            audioService.seekTo(timeMili);
                        }
                    }
                    break;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Fills the AdView created in onCreateView with the sized banner unit and starts the request;
     * failures leave the container empty.
     */
    private void loadBannerAd() {
        try {
            AdSize adSize = getBannerAdSize();
            adView.setAdUnitId(getString(R.string.banner_principal));
            adView.setAdSize(adSize);

            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        } catch (Exception ignored) {
        }
    }

    /**
     * Seeks forward one verse to the end of the current row, which is where the next one starts.
     * With times "5,12,20,30" and position 13 s, f is 2 and the seek goes to 20000 ms. In the last
     * row no seek happens, and "naotem" entries are skipped.
     */
    private void seekToNextVerse(String[] timesArray) {
        double position = audioService.getCurrentPosition();
        position = position * 0.001;
        try {
            for (int f = 0; f < timesArray.length; f++) {
                if (!timesArray[f].contentEquals("naotem")) {
                    Double time = Double.valueOf(timesArray[f]);
                    if (position < time) {
                        // The last row has no following verse to jump to, so the loop stops
                        // without seeking.
                        if (f < timesArray.length - 1) {
                            int timeMili = (int) (Double.parseDouble(timesArray[f]) * 1000);
                            audioService.seekTo(timeMili);
                        }
                        break;
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns the main version's text for one verse ("7") or a range ("3-5", matched with >= and
     * <=). The verses of a range are concatenated without separators. Each text has one character
     * swapped for another, "{~}" removed and the contents of <n>…</n> notes emptied. Any failure
     * returns "" or whatever text was gathered so far.
     */
    private String loadVerseText(String book, String chap, String verseNumbers) {
        String verseText = "";
        // Each call creates and stores a new helper, which onDestroy closes if it is the last one
        // stored.
        dbHelper = new BibleDatabaseHelper(getActivity());
        try {
            dbHelper.createDatabase();
        } catch (IOException ignored) {
        }
        try {
            dbHelper.openDatabase();
        } catch (SQLException ignored) {
        }
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // "3-5" splits into two parts and switches to the range query; a single number keeps
            // the equality query with the original string.
            String[] range = verseNumbers.split("-");
            String selection = "livro = ? and capitulo = ? and versiculo = ?";
            String[] selectionArgs = {book, chap, verseNumbers};
            if (range.length >= 2) {
                selection = "livro = ? and capitulo = ? and ( versiculo >= ? and versiculo <= ? )";
                selectionArgs = new String[]{book, chap, range[0], range[1]};
            }
            verseCursor = db.query("bible", new String[]{"texto", "capitulo", "versiculo", "livro"}, selection,
                    selectionArgs, null, null, null);
            verseText = "";
            for (int i = 0; i < verseCursor.getCount(); i++) {
                verseCursor.moveToPosition(i);
                // The lookarounds empty only what lies between "<n>" and "</n>", so "a<n>x</n>b"
                // becomes "a<n></n>b".
                verseText = verseText + verseCursor.getString(0).replace("\ufffd", "\u00e0").replace("{~}", "")
                        .replaceAll("(?<=<n>).*?(?=</n>)", "");
            }
            verseCursor.close();
        } catch (Exception ignored) {
        }
        return verseText;
    }

    /**
     * Toggles playback. Starting again restarts the progress loop, because updateAudioProgress
     * stops rescheduling itself once playback is paused. An IllegalStateException from play()
     * pauses instead.
     */
    private void togglePlayback(final String[] timesArray) {
        audioService.getCurrentPosition();
        if (audioService.isPlaying()) {
            Log.v(" ENTREI ", " 2");
            playStopButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
            audioService.pause();
        } else {
            Log.v(" ENTREI ", " 1");
            playStopButton.setImageResource(R.drawable.ic_pause_black_24dp);
            try {
                audioService.play();
                updateAudioProgress(timesArray);
            } catch (final IllegalStateException ignored) {
                audioService.pause();
            }
        }
    }

    /**
     * Paints one row in both columns with a marker colour and stores it under
     * "cores_<bookIndex>_<chapter>_<position + 1>".
     */
    private void setVerseColor(String color, Integer position) {
        verseViews[position].setBackgroundColor(ThemeHelper.markerBackground(color, getActivity()));
        verseViews[position].setTextColor(ThemeHelper.markerTextColor(color, getActivity(), themeMode));

        verseViewsAlt[position].setBackgroundColor(ThemeHelper.markerBackground(color, getActivity()));
        verseViewsAlt[position].setTextColor(ThemeHelper.markerTextColor(color, getActivity(), themeMode));

        // "transparent" stores null, which in SharedPreferences removes the key instead of saving
        // a colour name.
        if (color.contentEquals("transparent")) {
            prefsEditor.putString(
                    "cores_" + ThemeHelper.bookIndex(bookId) + "_"
                            + chapter + "_" + (position + 1), null);
            prefsEditor.commit();
        } else {
            prefsEditor.putString(
                    "cores_" + ThemeHelper.bookIndex(bookId) + "_"
                            + chapter + "_" + (position + 1), color);
            prefsEditor.commit();
        }
    }

    /**
     * Hides the search action only when the host activity's class name contains
     * "homedrawer.YourAppMainActivityDrawer". Any other host, or a failure, shows it.
     */
    private Boolean shouldShowSearch() {
        Boolean show = true;

        try {
            if (getActivity().getLocalClassName().contains("homedrawer.YourAppMainActivityDrawer")) {
                show = false;
            } else {
                getActivity().getLocalClassName().contains("home.YourAppMainActivity");
            }
        } catch (Exception e) {
        }

        return show;
    }

    /**
     * Requests READ_EXTERNAL_STORAGE with request code 0, which onRequestPermissionsResult
     * handles. When the system says a rationale is due, an indefinite snackbar explains it first,
     * and the request starts only from its button.
     */
    private void requestStoragePermission() {
        Log.i("Split", "STORAGE permission has NOT been granted. Requesting permission.");

        // shouldShowRequestPermissionRationale is true after an earlier refusal without "don't ask
        // again".
        if (androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), "android.permission.READ_EXTERNAL_STORAGE")) {
            Log.i("Split", "Displaying Storage permission rationale to provide additional context.");
            Snackbar snackbar = Snackbar.make(getView(), R.string.permission_storage_rationale, Snackbar.LENGTH_INDEFINITE);
            snackbar.setAction(R.string.changelog_ok_button, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        requestPermissions(new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, 0);
                    } catch (Exception ignored) {
                    }
                }
            });
            snackbar.show();
        } else {
            requestPermissions(new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, 0);
        }
    }

    /**
     * Jumps playback to the seek bar's progress while audio is playing. The bar's range is the
     * duration in milliseconds, set by showAudioPanel.
     */
    private void onSeekBarTouch(View view) {
        if (audioService.isPlaying()) {
            SeekBar seekBar = (SeekBar) view;
            audioService.seekTo(seekBar.getProgress());
        }
    }

    /**
     * Leaves split mode: it commits "split" = false and navigates to the single-column reader
     * destination.
     */
    private void closeSplit() {
        try {
            prefsEditor.putBoolean("split", false);
            prefsEditor.commit();
            backupManager.dataChanged();
            NavHostFragment.findNavController(this).navigate(R.id.action_biblia_menu);
        } catch (Exception e) {
        }
    }

    /**
     * Sets up the player for a chapter that has started. It sets the title "<book name> <chapter>
     * - <version label>", the seek range from the service's duration, the timings from the album
     * tag (or the single "naotem" entry without one) and every button's handler, then starts the
     * progress loop and expands the panel. A NullPointerException, such as from views or a service
     * not yet set, abandons the setup.
     */
    private void showAudioPanel(String playbackTime) {
        try {
            String label = langLabel == null ? ThemeHelper.versionLabel(versionCode) : langLabel;
            audioTitleView.setText(String.format("%s %d - %s", bookNames[ThemeHelper.bookIndex(bookId)], chapter, label));
            Log.v("Alex", "Entrei aqui no showCustom");
            showBigAudioControls();
            closeAudioPanelButton.setOnClickListener(view -> showCompactAudioControls(view));
            closeAudioButton.setOnClickListener(view -> onCloseAudioClick(view));
            // The seek bar works in milliseconds, the same unit as getCurrentPosition and seekTo.
            audioSeekBar.setMax(audioService.getDuration());
            totalTimeView.setText(audioService.getDurationText());
            audioSeekBar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    onSeekBarTouch(view);
                    return false;
                }
            });
            // The audio file's album tag holds the start time of each verse, comma separated
            if (playbackTime != null) {
                audioTimes = playbackTime.split(",");
            } else {
                // Without a tag, the single "naotem" entry makes updateAudioProgress skip verse
                // highlighting while playback still runs.
                audioTimes = new String[1];
                audioTimes[0] = "naotem";
            }
            // This starts the 500 ms tick loop for this chapter.
            try {
                updateAudioProgress(audioTimes);
            } catch (IllegalStateException ignored) {
            }
            playStopButton.setImageResource(R.drawable.ic_pause_black_24dp);
            playStopButton.setOnClickListener(view -> onPlayClick(view));
            fullPlayStopButton.setImageResource(R.drawable.ic_pause_black_24dp);
            fullPlayStopButton.setOnClickListener(view -> onPlayPauseFullClick(view));
            miniBackButton.setOnClickListener(view -> onPrevVerseClick(view));
            fullBackButton.setOnClickListener(view -> onRewindClick(view));
            miniForwardButton.setOnClickListener(view -> onNextVerseClick(view));
            fullForwardButton.setOnClickListener(view -> onFastForwardClick(view));
            speedButton.setText(speedLabel(playbackSpeed));
            speedButton.setOnClickListener(view -> changePlaybackSpeed(view));
        } catch (NullPointerException e) {
            Log.v("score error", e.toString());
        }
    }

    /**
     * Closes the colour panel, shows the chapter buttons again if they were hidden, and clears the
     * selection through refreshVerseColors, which also restores the marker colours.
     */
    private void deselectAll() {
        coresLayout.setVisibility(View.GONE);

        if (previousChapterFab.getVisibility() == View.GONE) {
            previousChapterFab.show();
            previousChapterFab.setClickable(true);
        }
        if (nextChapterFab.getVisibility() == View.GONE) {
            nextChapterFab.show();
            nextChapterFab.setClickable(true);
        }

        refreshVerseColors();
    }

    /**
     * Downloads the chapter mp3 when a network is available. The URL is the base, the version
     * code, "/16/", then "<bookId>_<chapter>.mp3". Without a network, only a dialog is shown.
     */
    private void downloadAudio(final String versionCode2, String mVerseShareAlter) {
        if (isNetworkAvailable()) {
            com.google.firebase.remoteconfig.FirebaseRemoteConfig mFirebaseRemoteConfig = com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance();
            // A non-empty remote config value "hostaudio" replaces the base for this and later
            // downloads in this fragment.
            if (!mFirebaseRemoteConfig.getString("hostaudio").isEmpty()) {
                audioBaseUrl = mFirebaseRemoteConfig.getString("hostaudio");
            }
            // Example: base B, version "acf", book "01O", chapter 3 gives B + "acf/16/01O_3.mp3".
            String audioURL = audioBaseUrl + versionCode + "/16/" + bookId + "_"
                    + chapter + ".mp3";
            new DownloadAudioTask().execute(new String[]{audioURL});
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(getString(R.string.isdownload));
            builder.setCancelable(false);
            builder.setNegativeButton(getString(R.string.close),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            builder.create().show();
        }
    }

    /**
     * Asks for an anchored adaptive banner as wide as the screen in dp: 1080 px at density 2.625
     * gives 411 dp. Any failure falls back to the fixed BANNER size.
     */
    private AdSize getBannerAdSize() {
        try {
            Display display = getActivity().getWindowManager().getDefaultDisplay();

            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);
            // The cast truncates the width to whole dp.
            int adWidth = (int) (outMetrics.widthPixels / outMetrics.density);
            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(getActivity(), adWidth);
        } catch (Exception ignored) {
            return AdSize.BANNER;
        }
    }

    /**
     * Starts the service on the downloaded mp3 with action "action_play", passing the path
     * relative to the external files directory, a title, the book and chapter, and the speed. It
     * then reads the album tag, which holds the verse timings, and hands it to startAudioPlayback,
     * which waits for playback before showing the panel. If the file is missing, for example after
     * a failed download, an error dialog is shown instead.
     */
    private void playDownloadedAudio() {
        try {
            File file = new File(getActivity().getExternalFilesDir(null),
                    "/" + getActivity().getPackageName() + "/" + versionCode + "/mp3/" + bookId + "_"
                            + chapter + ".mp3");
            if (file.exists()) {
                Intent serviceIntent = new Intent(context, AudioPlaybackService.class);
                serviceIntent.putExtra("audio_url", "/"
                        + getActivity().getPackageName()
                        + "/"
                        + versionCode + "/mp3/"
                        + bookId + "_" + chapter + ".mp3");
                serviceIntent.putExtra("title_url",
                        bookNames[ThemeHelper.bookIndex(bookId)] + " - " + chapter);

                // The book and chapter go into the intent under the keys "01O" and "1", so the
                // service has to read them with those same keys.
                serviceIntent.putExtra("01O", bookId);
                serviceIntent.putExtra("1", chapter);
                serviceIntent.putExtra("speed", playbackSpeed);
                serviceIntent.setAction("action_play");

                getActivity().startService(serviceIntent);

                // Reading the tag happens after the service start request, so the panel setup
                // waits in startAudioPlayback instead of here.
                MediaMetadataRetriever mmr = new MediaMetadataRetriever();

                Uri myUri = Uri.fromFile(file);
                String timings;
                try {
                    mmr.setDataSource(getActivity(), myUri);
                    timings = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                } finally {
                    // release() runs in finally, so the retriever is freed even when reading the
                    // tag fails.
                    mmr.release();
                }
                startAudioPlayback(timings);
            } else {
                Log.v("AN", "Entrei no else");
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(getString(R.string.audio_error));
                builder.setCancelable(true);
                builder.setNegativeButton(getString(R.string.close),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                builder.create().show();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Highlights the verse being played at pos milliseconds: the first timing later than the
     * position picks row f. When a row two below exists and is scrolled out of view, the column
     * scrolls to row f's top. Then the previous highlight is cleared and row f is flagged and
     * greyed, so the next refresh restores its own colour. With times "5,12,20,30" and pos 13000,
     * row 2 is highlighted.
     */
    private void highlightVerse(String[] timesArray, int pos) {
        double positionD = pos;
        try {
            double position = positionD * 0.001;
            ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.scrollView1);
            for (int f = 0; f < timesArray.length; f++) {
                if (position < Double.valueOf(timesArray[f])) {
                    Log.v("Media", "Vou highlight versiculo: " + f);
                    // Checking row f + 2 instead of f keeps the playing verse from sitting at the
                    // very bottom edge before the column scrolls.
                    if (f < timesArray.length - 2 && verseViews[f].getVisibility() != View.GONE) {
                        if (isViewVisible(verseViews[f + 2], scrollView)) {
                            Log.v("Media", "Estou visivel");
                        } else {
                            scrollView.smoothScrollTo(0, verseViews[f].getTop());
                        }
                    }
                    // Clearing first removes the grey from the previous verse, because that verse
                    // was flagged when it was highlighted.
                    refreshVerseColors();
                    selectedFlags[f] = 1;
                    verseViews[f].setBackgroundColor(Color.LTGRAY);
                    return;
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Opens the colour and action panel and hides the chapter buttons, making them unclickable
     * while verses are selected.
     */
    private void showToolbarBars() {
        if (coresLayout.getVisibility() == View.GONE) {
            coresLayout.setVisibility(View.VISIBLE);
        }

        if (previousChapterFab.getVisibility() == View.VISIBLE) {
            previousChapterFab.hide();
            previousChapterFab.setClickable(false);
        }
        if (nextChapterFab.getVisibility() == View.VISIBLE) {
            nextChapterFab.hide();
            nextChapterFab.setClickable(false);
        }
    }

    /**
     * Mirror of goToNextChapter. From chapter 1 it goes to the last chapter (previousBookChapters)
     * of the previous book, and from chapter 1 at index 0 it wraps to "66N" chapter 22; otherwise
     * it goes to chapter - 1 of the same book. For example, chapter 1 at index 1 with
     * previousBookChapters 50 gives ThemeHelper.bookCode(0), chapter 50. While
     * previousBookChapters is null, nothing is committed and no navigation happens.
     */
    private void goToPreviousChapter() {
        prefsEditor.putInt("ver", 1);
        leavingChapter = 1;
        if (previousBookChapters != null) {
            if (chapter.intValue() == 1) {
                if (bookIndex.intValue() == 0) {
                    prefsEditor.putInt("cap", 22);
                    prefsEditor.putString("livro", "66N");
                    prefsEditor.commit();
                } else {
                    prefsEditor.putString("livro", ThemeHelper.bookCode(bookIndex - 1));
                    prefsEditor.putInt("cap", previousBookChapters);
                    prefsEditor.commit();
                }
            } else {
                prefsEditor.putInt("cap", chapter - 1);
                prefsEditor.putString("livro", bookId);
                prefsEditor.commit();
            }
            backupManager.dataChanged();
            try {
                NavHostFragment.findNavController(this).navigate(R.id.action_biblia_menu_to_biblia_menu_voltar_split);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Checks whether any part of view lies inside the scroll view's visible window. The view's hit
     * rect is in its parent's coordinates and is compared with the window from scrollY to scrollY
     * + height, which treats the parent as starting at the top of the scrolled content.
     */
    private boolean isViewVisible(View view, ScrollView scrollview) {
        final Rect scrollBounds = new Rect();
        view.getHitRect(scrollBounds);
        final Rect visibleBounds = new Rect(scrollview.getScrollX(), scrollview.getScrollY(),
                scrollview.getScrollX() + scrollview.getWidth(), scrollview.getScrollY() + scrollview.getHeight());

        Boolean visible = false;
        Log.v("Media", scrollBounds + " --- " + visibleBounds);
        // A rect that touches the window by a single pixel already counts as visible.
        if (Rect.intersects(visibleBounds, scrollBounds)) {
            visible = true;
        }

        return visible;
    }

    /**
     * Saves a new marker name typed in the dialog. A blank name shows an error and closes the
     * dialog without saving.
     */
    private void saveMarkerName(EditText editText2, String name, DialogInterface dialog, int position) {
        Editable cat = editText2.getText();
        boolean categoryGood = true;
        if (cat.toString().trim().length() == 0) {
            editText2.setError(getString(R.string.new_macador_color));
            categoryGood = false;
        }
        if (categoryGood) {
            // Keys of the form "namemarker_<code>" are written only when <code> is one of the
            // custom colours in "coresCustom". Any other key, such as "MarkerAzul", is written as
            // given.
            if (name.contains("namemarker_")) {
                Set<String> set = prefs.getStringSet("coresCustom", new HashSet<String>());
                List<String> list = new ArrayList<>(set);
                for (int i = 0; i < list.size(); i++) {
                    if (name.contentEquals("namemarker_" + list.get(i))) {
                        prefsEditor.putString("namemarker_" + list.get(i), cat.toString());
                    }
                }
            } else {
                prefsEditor.putString(name, cat.toString());
            }
            prefsEditor.commit();
            dialog.dismiss();
        } else {
            Snackbar.make(getView(), getString(R.string.new_macador_color), Snackbar.LENGTH_LONG)
                    .show();
            dialog.dismiss();
        }
    }

    /**
     * Shows the rename dialog for a marker, prefilled with its current label. Saving goes to
     * saveMarkerName with the preference key passed as name.
     */
    private void showEditMarkerDialog(String label, String name, View v) {
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        b.setTitle(getString(R.string.editmarker));
        View text_entry_view = getLayoutInflater().inflate(
                R.layout.coresnewdialog, null);
        final EditText editText = (EditText) text_entry_view
                .findViewById(R.id.categoryEditText);
        b.setView(text_entry_view);
        editText.setText(label);
        b.setPositiveButton(getString(R.string.save), (dialog, id) -> saveMarkerName(editText, name, dialog, id));
        b.setNegativeButton(getString(android.R.string.cancel), (dialog, id) -> dialog.cancel());
        b.show();
    }

    /**
     * The panel's close button clears the selection the same way as unselecting the last verse.
     */
    private void onClosePanelClick(View view) {
        deselectAll();
    }

    /**
     * Callback from the colour list; it returns kotlin Unit for the adapter. Each selected row is
     * painted and stored through setVerseColor: the seven built-in names use their own "Marker…"
     * label keys, and any other name is a custom colour with a "namemarker_<name>" label. "more"
     * instead collects the rows' numbers and texts and opens CoresNew with them. All flags are
     * then cleared and, when a colour was applied, a snackbar names the marker and offers to
     * rename it.
     */
    private Unit applyMarkerColor(ColorOption color, Integer item) {
        try {
            List<String> cores = new ArrayList<>();
            List<String> cores2 = new ArrayList<>();
            Boolean cor = false;
            Integer q = 0;
            String coresCustomArray = "";
            String mMarker = "";

            for (int i = 0; i < verseCount; i++) {
                if (selectedFlags[i] == 1) {
                    if (color.getNomeCor().contentEquals("amarelo")) {
                        setVerseColor("amarelo", i);
                        cor = true;
                        mMarker = prefs.getString("MarkerAmarelo", getString(R.string.amarelo));
                        coresCustomArray = "MarkerAmarelo";
                    } else if (color.getNomeCor().contentEquals("azul")) {
                        setVerseColor("azul", i);
                        cor = true;
                        mMarker = prefs.getString("MarkerAzul", getString(R.string.azul));
                        coresCustomArray = "MarkerAzul";
                    } else if (color.getNomeCor().contentEquals("verde")) {
                        setVerseColor("verde", i);
                        cor = true;
                        mMarker = prefs.getString("MarkerVerde", getString(R.string.verde));
                        coresCustomArray = "MarkerVerde";
                    } else if (color.getNomeCor().contentEquals("vermelho")) {
                        setVerseColor("vermelho", i);
                        cor = true;
                        mMarker = prefs.getString("MarkerVermelho", getString(R.string.vermelho));
                        coresCustomArray = "MarkerVermelho";
                    } else if (color.getNomeCor().contentEquals("laranja")) {
                        setVerseColor("laranja", i);
                        cor = true;
                        mMarker = prefs.getString("MarkerLaranja", getString(R.string.laranja));
                        coresCustomArray = "MarkerLaranja";
                    } else if (color.getNomeCor().contentEquals("rosa")) {
                        setVerseColor("rosa", i);
                        cor = true;
                        mMarker = prefs.getString("MarkerRosa", getString(R.string.rosa));
                        coresCustomArray = "MarkerRosa";
                    } else if (color.getNomeCor().contentEquals("roxo")) {
                        setVerseColor("roxo", i);
                        cor = true;
                        mMarker = prefs.getString("MarkerRoxo", getString(R.string.roxo));
                        coresCustomArray = "MarkerRoxo";
                    } else if (color.getNomeCor().contentEquals("more")) {
                        // For "more", cores receives 1-based numbers and cores2 the row texts, so
                        // rows 1 and 4 give {"2", "5"}.
                        cores.add(q, String.valueOf(i + 1));
                        cores2.add(q, verseViews[i].getText().toString());
                        q = q + 1;
                        cor = false;
                    } else {
                        setVerseColor(color.getNomeCor(), i);
                        cor = true;
                        mMarker = prefs.getString("namemarker_" + color.getNomeCor(), color.getNomeCor());
                        coresCustomArray = "namemarker_" + color.getNomeCor();
                    }
                }
            }

            // CoresNew receives the raw flags too, before the loop below clears them.
            if (color.getNomeCor().contentEquals("more")) {
                Log.v("versiculoArray", "" + cores.toArray(new String[0]).length);
                Intent intent = new Intent(getActivity(), CoresNew.class);
                intent.putExtra("radif", selectedFlags);
                intent.putExtra("livrod", bookId);
                intent.putExtra("capd", chapter);
                intent.putExtra("versiculoArray", cores.toArray(new String[0]));
                intent.putExtra("textoArray", cores2.toArray(new String[0]));
                startActivity(intent);
                cor = false;
            }

            // Flags are cleared here because refreshVerseColors would otherwise repaint the rows
            // with the colours read back from preferences one by one.
            for (int i = 0; i < verseCount; i++) {
                selectedFlags[i] = 0;
            }

            deselectAll();
            refreshVerseColors();

            backupManager.dataChanged();
            // cor reflects the last selected row handled. With nothing selected it stays false,
            // and no snackbar appears.
            if (cor) {
                Snackbar snackbar =
                        Snackbar.make(getView(), String.format(getString(R.string.snackmarkertext), mMarker), Snackbar.LENGTH_LONG);
                // Copies made for the lambda, which needs effectively final values.
                final String mMarkerCopy = mMarker;
                final String coresCustomArrayCopy = coresCustomArray;
                snackbar.setAction(getString(R.string.eanotacoes_editar), (v) -> showEditMarkerDialog(mMarkerCopy, coresCustomArrayCopy, v));
                snackbar.show();
            }
        } catch (Exception e) {
        }

        return Unit.INSTANCE;
    }

    /**
     * Shares as text through the target dialog.
     */
    private void onShareClick(View view) {
        shareSelection(false);
    }

    private void onCopyClick(View view) {
        copySelection();
    }

    private void onBookmarkClick(View view) {
        bookmarkSelection();
    }

    private void onEditClick(View view) {
        openNotesForSelection();
    }

    /**
     * Shares as an image, skipping the target dialog.
     */
    private void onImageShareClick(View view) {
        shareSelection(true);
    }

    /**
     * The global layout listener calls this on every layout pass; only the first call loads the
     * banner.
     */
    private void loadBannerOnce() {
        if (!adRequested) {
            adRequested = true;
            loadBannerAd();
        }
    }

    /**
     * Shrinks the player to its compact bar: it hides the big controls and times and shows the
     * compact play, back, forward and close buttons.
     */
    private void showCompactAudioControls(View view) {
        bigControlsLayout.setVisibility(View.GONE);
        totalTimeView.setVisibility(View.GONE);
        speedButton.setVisibility(View.GONE);
        currentTimeView.setVisibility(View.GONE);
        closeAudioButton.setVisibility(View.VISIBLE);
        fullBackButton.setVisibility(View.VISIBLE);
        fullPlayStopButton.setVisibility(View.VISIBLE);
        fullForwardButton.setVisibility(View.VISIBLE);
    }

    /**
     * Stops playback through the service and returns to the collapsed player, clearing the
     * highlighted verse.
     */
    private void onCloseAudioClick(View view) {
        audioService.stopPlayback();
        try {
            showMiniAudioControls();
            refreshVerseColors();
        } catch (Exception e) {
        }
    }

    /**
     * The big player's play button uses the same toggle as the compact one.
     */
    private void onPlayClick(View view) {
        togglePlayback(audioTimes);
    }

    /**
     * Flips the read state of the current chapter under readKey, and the button then offers the
     * opposite action. It recounts the book's read chapters and stores the total under
     * "readtotal_<bookId>". Only marking a chapter as read opens CheckViewActivity with the book
     * name, chapter and total.
     */
    private void toggleRead(int position, View v) {
        if (isRead) {
            isRead = false;
            prefsEditor.putBoolean(readKey, false);
            readButtons[position].setText(getString(R.string.progress_lido));
        } else {
            isRead = true;
            prefsEditor.putBoolean(readKey, true);
            readButtons[position].setText(getString(R.string.progress_naolido));
        }

        prefsEditor.commit();

        int readed = 0;

        // Checks "read_<bookId>_<i>" for every chapter from 1 to ThemeHelper.chapterCount(bookId);
        // 3 read out of 50 stores 3.
        for (int i = 1; i <= ThemeHelper.chapterCount(bookId); i++) {
            if (prefs.getBoolean("read_" + bookId + "_" + i, false)) {
                readed++;
            }
        }
        String readChapTKey = "readtotal_" + bookId;
        prefsEditor.putInt(readChapTKey, readed);
        prefsEditor.commit();
        // isRead is already the new state here, so the summary screen opens only on marking as
        // read.
        if (isRead) {
            Intent intent = new Intent(getActivity(), CheckViewActivity.class);
            intent.putExtra("livro", bookNames[ThemeHelper.bookIndex(bookId)]);
            intent.putExtra("cap", chapter);
            intent.putExtra("readtotal", readed);
            startActivity(intent);
        }
    }

    /**
     * Acts once on extras of the host activity's launch intent; onStart calls it. A "classw" extra
     * names a screen to open and is removed so it does not fire again. Plan destinations go
     * through the nav controller when "escolheumenu" is 1 and through the bottom navigation
     * otherwise. Without "classw", "livrow" and "capw" set the book and chapter fields, and only a
     * "verw" extra commits the position and navigates to the split destination.
     */
    public void handleLaunchExtras() {
        try {
            Bundle extras = getActivity().getIntent().getExtras();
            if (extras != null) {
                Log.v("Split", extras.toString());
                String classw = extras.getString("classw");
                if (classw != null) {
                    // Removing the extra before acting keeps a later onStart from opening the same
                    // screen again.
                    getActivity().getIntent().removeExtra("classw");

                    // "escolheumenu" defaults to 1, which takes the nav controller route for the
                    // plan screens.
                    Integer splitMode = prefs.getInt("escolheumenu", 1);
                    if (classw.contentEquals("nivlivebuy")) {
                        startActivity(new Intent(getActivity(), NivLiveBuyActivity.class));
                    } else if (classw.contentEquals("devocional")) {
                        startActivity(new Intent(getActivity(), DevocionaisActivity.class));
                    } else if (classw.contentEquals("mapa")) {
                        startActivity(new Intent(getActivity(), MapaActivity.class));
                    } else if (classw.contentEquals("plano")) {
                        if (splitMode == 1) {
                            NavHostFragment.findNavController(this).navigate(R.id.plano_menu);
                        } else {
                            BottomNavigationView navigationView = getActivity().findViewById(R.id.nav_view);
                            navigationView.setSelectedItemId(R.id.plano_menu);
                        }
                    } else if (classw.contentEquals("newplano")) {
                        if (splitMode == 1) {
                            NavHostFragment.findNavController(this).navigate(R.id.plano_menu);
                        } else {
                            BottomNavigationView navigationView = getActivity().findViewById(R.id.nav_view);
                            navigationView.setSelectedItemId(R.id.plano_menu);
                        }
                    } else if (classw.contentEquals("newplanoapo")) {
                        if (splitMode == 1) {
                            NavHostFragment.findNavController(this).navigate(R.id.plano_menu);
                        } else {
                            BottomNavigationView navigationView = getActivity().findViewById(R.id.nav_view);
                            navigationView.setSelectedItemId(R.id.plano_menu);
                        }
                    } else if (classw.contentEquals("lang")) {
                        startActivity(new Intent(getActivity(), LangNewActivity.class));
                    } else if (classw.contentEquals("bookmark")) {
                        startActivity(new Intent(getActivity(), CardBookmark.class));
                    } else if (classw.contentEquals("busca")) {
                        startActivity(new Intent(getActivity(), NewBuscaActivity.class));
                    } else if (classw.contentEquals("dicionario")) {
                        startActivity(new Intent(getActivity(), DicionarioActivity.class));
                    } else if (classw.contentEquals("hinario")) {
                        // nothing to open here
                    } else if (classw.contentEquals("notes")) {
                        startActivity(new Intent(getActivity(), CardNote.class));
                    } else if (classw.contentEquals("pesquisa") || classw.contentEquals("splitscreen")) {
                        // nothing to open here
                    } else if (classw.contentEquals("land")) {
                        startActivity(new Intent(getActivity(), SubApostolicaActivity.class));
                    } else if (classw.contentEquals("meusplanos")) {
                        // nothing to open here
                    } else if (classw.contentEquals("oracaoapostolica")) {
                        startActivity(new Intent(getActivity(), OracaoAPOActivity.class));
                    } else if (classw.contentEquals("inbox")) {
                        startActivity(new Intent(getActivity(), InboxMainActivity.class));
                    } else if (classw.contentEquals("webview")) {
                        // "webview" needs "urlw". URLs that contain the host string checked below
                        // relaunch the host activity with the URL as its data and the routing
                        // extras removed; other URLs go to ThemeHelper.openUrl with "titlew".
                        String mUrl = extras.getString("urlw");
                        String mTitle = extras.getString("titlew");
                        if (mUrl != null && getActivity() != null) {
                            if (mUrl.contains("link.app.example")) {
                                Intent intent = getActivity().getIntent();
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                intent.setData(Uri.parse(mUrl));
                                getActivity().getIntent().removeExtra("classw");
                                getActivity().getIntent().removeExtra("urlw");
                                getActivity().getIntent().removeExtra("titlew");
                                getActivity().finish();
                                startActivity(intent);
                            } else {
                                ThemeHelper.openUrl(getActivity(), mUrl, mTitle);
                            }
                        }
                    } else if (classw.contentEquals("games")) {
                        startActivity(new Intent(getActivity(), GameMainActivity.class));
                    } else if (classw.contentEquals("profetizando")) {
                        Intent intent = new Intent(getActivity(), ProfetizandoMainActivity.class);
                        intent.putExtra("tipo", "profetizando");
                        startActivity(intent);
                    } else if (classw.contentEquals("talmidim")) {
                        startActivity(new Intent(getActivity(), TalmidimActivityAnimation.class));
                    } else if (classw.contentEquals("miaf")) {
                        Intent intent = new Intent(getActivity(), ProfetizandoMainActivity.class);
                        intent.putExtra("tipo", "miaf");
                        startActivity(intent);
                    } else if (classw.contentEquals("lumo")) {
                        Intent intent = new Intent(getActivity(), ProfetizandoMainActivity.class);
                        intent.putExtra("tipo", "lumo");
                        startActivity(intent);
                    } else if (classw.contentEquals("nmm")) {
                        Intent intent = new Intent(getActivity(), ProfetizandoMainActivity.class);
                        intent.putExtra("tipo", "tab_devocionais_nmn_1");
                        startActivity(intent);
                    }
                } else {
                    Log.v("Split", extras.toString());
                    // A position link: "livrow" and "capw" only update the fields, which "verw"
                    // then commits together with the verse before navigating.
                    String livrow = extras.getString("livrow");
                    if (livrow != null) {
                        bookId = livrow;
                        getActivity().getIntent().removeExtra("livrow");
                    }
                    String capw = extras.getString("capw");
                    if (capw != null) {
                        chapter = Integer.valueOf(capw);
                        getActivity().getIntent().removeExtra("capw");
                    }
                    String verw = extras.getString("verw");
                    // The navigation target reads the committed "livro", "cap" and "ver", so the
                    // commit must come first.
                    if (verw != null) {
                        Log.v("from: verw", extras.toString());
                        verse = Integer.valueOf(verw);
                        Log.v("Split", verse.toString() + " -");
                        getActivity().getIntent().removeExtra("verw");
                        prefsEditor.putInt("ver", verse);
                        prefsEditor.putInt("cap", chapter);
                        prefsEditor.putString("livro", bookId);
                        prefsEditor.commit();
                        backupManager.dataChanged();

                        NavHostFragment.findNavController(this).navigate(R.id.action_biblia_menu_to_biblia_menu_avancar_split);
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Offers share targets for a selection. Option 0 posts a link with the text as quote through
     * ShareVerseTask, 1 sends the text and a verse link to the com.whatsapp package, 2 opens
     * ShareImageActivity, and 3 opens the system chooser with the text. lastVerseNumber is a
     * zero-based row that becomes the verse number in links and on the image screen. sendPicture
     * goes straight to the image screen. Every way of leaving the dialog calls refreshVerseColors.
     */
    public void showShareDialog(String lastVerseText, String lastVerseBook, int lastVerseChapter, int lastVerseNumber, String lastVerseRef, String lastVerseTextAlter, Boolean sendPicture) {
        final String chapterText = String.valueOf(lastVerseChapter);
        final String verseText = String.valueOf(lastVerseNumber + 1);
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        Collections.reverse(getActivity().getPackageManager().queryIntentActivities(sendIntent, 0));

        String[] shareItems = {"Facebook", "WhatsApp",
                getString(R.string.shareimagetext),
                getString(R.string.shareimageapps)};
        Integer[] shareIcons = {R.drawable.facebook48,
                R.drawable.whatsapp48,
                R.drawable.photos,
                R.drawable.more};
        ShareOptionsAdapter adp = new ShareOptionsAdapter(getActivity(), shareItems, shareIcons);

        // The image screen gets the book, chapter, first verse and the ";"-joined list of selected
        // verse numbers.
        if (sendPicture) {
            Bundle bundle = new Bundle();
            bundle.putString("item_id", lastVerseBook + "_" + chapterText + "_" + verseText);
            bundle.putString("content_type", "versiculomain");
            bundle.putString("versionsid", versionCode);
            bundle.putString("method", "Image");

            Intent intent = new Intent(getActivity(), ShareImageActivity.class);
            intent.putExtra("livrod", lastVerseBook);
            intent.putExtra("capd", chapterText);
            intent.putExtra("verd", verseText);
            intent.putExtra("sver", lastVerseRef);
            startActivity(intent);
            return;
        }
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());

        b.setTitle(getString(R.string.share));
        // which is the position tapped in shareItems; the labels and icons share positions.
        b.setAdapter(adp, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The link share runs only when the share dialog can show link content; otherwise
                // the tap does nothing.
                if (which == 0) {
                    Log.i("Facebook", "Entrei no log do Facebook");
                    if (ShareDialog.canShow(com.facebook.share.model.ShareLinkContent.class)) {
                        Log.i("Facebook", "Entrei no log do Facebook 2");
                        new ShareVerseTask().execute(new String[]{lastVerseText});
                    }
                }

                // The link is built from the version, book, chapter and 1-based verse, appended
                // after the plain text.
                if (which == 1) {
                    Intent whatsapp_intent = new Intent();
                    whatsapp_intent.setAction(Intent.ACTION_SEND);
                    whatsapp_intent.putExtra(Intent.EXTRA_TEXT, lastVerseTextAlter
                            + "\n https://app.example/app/" + versionCode + "/" + lastVerseBook + "/" + chapterText
                            + "/" + verseText);
                    whatsapp_intent.setType("text/plain");
                    whatsapp_intent.setPackage("com.whatsapp");
                    try {
                        startActivity(whatsapp_intent);
                    } catch (Exception e) {
                    }
                }

                if (which == 2) {
                    Intent intent = new Intent(getActivity(), ShareImageActivity.class);
                    intent.putExtra("livrod", lastVerseBook);
                    intent.putExtra("capd", chapterText);
                    intent.putExtra("verd", verseText);
                    intent.putExtra("sver", lastVerseRef);
                    startActivity(intent);
                }

                if (which == 3) {
                    Intent textIntent = new Intent(Intent.ACTION_SEND);
                    textIntent.setType("text/plain");
                    textIntent.putExtra(Intent.EXTRA_TEXT, lastVerseText);
                    try {
                        startActivity(Intent.createChooser(textIntent, getString(R.string.share)));
                    } catch (Exception e) {
                    }
                }

                // Runs for every choice, after the chosen share has been started.
                refreshVerseColors();
            }
        });
        Dialog ad = b.show();

        // Cancel and dismiss both clear the selection too, so leaving the dialog any way restores
        // the row colours.
        ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                refreshVerseColors();
            }
        });

        ad.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                refreshVerseColors();
            }
        });
    }

    /**
     * Button label for a speed factor; values other than the five used by changePlaybackSpeed show
     * as "1.00x".
     */
    public static String speedLabel(Float speed) {
        if (speed == 1.0f) {
            return "1.00x";
        } else if (speed == 0.75f) {
            return "0.75x";
        } else if (speed == 0.9f) {
            return "0.90x";
        } else if (speed == 1.25f) {
            return "1.25x";
        } else if (speed == 1.5f) {
            return "1.50x";
        } else {
            return "1.00x";
        }
    }

    /**
     * Measures how tall text would be as a verse row at the given width. It uses an unattached
     * TextView with the same padding (12 dp on the sides, verseSpacing at the bottom), typeface
     * and size, an AT_MOST deviceWidth width and an unbounded height.
     */
    public int measureTextHeight(Context context, CharSequence text, float textSize, int deviceWidth, Typeface type) {
        TextView textView = new TextView(context);

        // The 12 dp side padding is rounded to pixels: at density 3, 36.5 becomes 36.
        int sidePixels = (int) (12 * getResources().getDisplayMetrics().density + 0.5f);

        textView.setPadding(sidePixels, 0, sidePixels, verseSpacing);
        textView.setTypeface(type);
        textView.setText(text, TextView.BufferType.SPANNABLE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

        textView.measure(View.MeasureSpec.makeMeasureSpec(deviceWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        return textView.getMeasuredHeight();
    }

    /**
     * One tick of the playback loop. While the position is more than 0.3 s before the end (59.7 s
     * for a 60000 ms file) and audio is playing, it highlights the current verse and schedules the
     * next tick in 500 ms; paused audio ends the loop. At the end it stops playback and advances
     * like goToNextChapter, adding "audiodownload" = true so the next chapter's loading task calls
     * playAudio(false).
     */
    public void updateAudioProgress(final String[] timesArray) {
        int pos;
        try {
            pos = audioService.getCurrentPosition();
        } catch (final Exception e) {
            return;
        }

        double position;
        int duration;
        try {
            position = pos * 0.001;
            duration = audioService.getDuration();
        } catch (final Exception e) {
            return;
        }
        try {
            // The 0.3 s margin treats the last moments of the file as finished, since the position
            // may never reach the exact duration.
            if (position < duration * 0.001 - 0.3) {
                if (audioService.isPlaying()) {
                    // The runnable shows the position read at this tick, so the seek bar and clock
                    // lag one tick behind; 125000 ms shows as "02:05".
                    final Runnable progressRunnable = new Runnable() {
                        @Override
                        public void run() {
                            updateAudioProgress(timesArray);

                            audioSeekBar.setProgress(pos);

                            currentTimeView.setText(String.format(Locale.ENGLISH, "%02d:%02d",
                                    TimeUnit.MILLISECONDS.toMinutes(pos),
                                    TimeUnit.MILLISECONDS.toSeconds(pos) -
                                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(pos))));
                        }
                    };

                    // Skips highlighting when showAudioPanel stored the "naotem" entry because the
                    // file had no timings.
                    if (timesArray.length >= 1 && timesArray[0] != "naotem") {
                        highlightVerse(timesArray, pos);
                    }

                    handler.postDelayed(progressRunnable, 500L);
                } else {
                    // Playback stopped outside this loop (pause button, service): the loop ends
                    // here and the highlight is cleared.
                    audioService.pause();
                    refreshVerseColors();
                }
            } else if (getActivity() != null) {
                // Chapter finished: move on to the next one
                audioService.pause();
                // The next chapter's audio is fetched or played by the new fragment, so this one
                // only stores the position.
                audioService.stopPlayback();
                refreshVerseColors();
                leavingChapter = 1;
                prefsEditor.putInt("ver", 1);
                if (chapterCount != null) {
                    if (chapter.intValue() == chapterCount.intValue()) {
                        if (bookIndex.intValue() == 65) {
                            prefsEditor.putInt("cap", 1);
                            prefsEditor.putString("livro", "01O");
                            prefsEditor.commit();
                        } else {
                            prefsEditor.putString("livro", ThemeHelper.bookCode(bookIndex + 1));
                            prefsEditor.putInt("cap", 1);
                            prefsEditor.commit();
                        }
                    } else {
                        prefsEditor.putInt("cap", chapter + 1);
                        prefsEditor.putString("livro", bookId);
                        prefsEditor.commit();
                    }
                    backupManager.dataChanged();
                    // The flag travels as a navigation argument, and LoadBibleVersesTask reads it
                    // from getArguments once its rows are built.
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("audiodownload", true);
                    NavHostFragment.findNavController(this).navigate(R.id.action_biblia_menu_to_biblia_menu_avancar_split, bundle);
                }
            }
        } catch (final Exception ignored) {
        }
    }

    /**
     * True when the active network is connected or connecting; no active network gives false.
     */
    public boolean isNetworkAvailable() {
        final NetworkInfo activeNetworkInfo = ((ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    // Waits (up to about ten seconds) for the service to start playing before showing the audio panel
    public void startAudioPlayback(String s) {
        // Polls once per second while the service has not started playing, for up to 11 tries,
        // then shows the panel either way; audioService must already be set.
        Log.v("Media", "Inicei o Progresas: " + audioService.isPlaying());
        final String mediaDuration = s;
        if (!audioService.isPlaying() && retryCount <= 10) {
            final Runnable progressRunnable = new Runnable() {
                @Override
                public void run() {
                    startAudioPlayback(mediaDuration);
                }
            };
            retryCount = retryCount + 1;
            handler.postDelayed(progressRunnable, 1000L);
        } else {
            retryCount = 0;
            showAudioPanel(mediaDuration);
        }
    }

    /**
     * Mirrors one column's scroll onto the other at the same x and y. scrollSyncing is cleared
     * while forwarding, so the follower's own callback does not send the move back.
     */
    @Override
    public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
        if (scrollSyncing) {
            scrollSyncing = false;
            if (scrollView == verseScroll) {
                altScroll.onOverScrolled(x, y, true, true);
            } else if (scrollView == altScroll) {
                verseScroll.onOverScrolled(x, y, true, true);
            }
            scrollSyncing = true;
        }
    }

    /**
     * Enables the options menu, so onCreateOptionsMenu runs for this fragment.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * Results, including those of the pickers started with request 500, are passed only to the
     * share callback manager; failures are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent acceptedIntent) {
        super.onActivityResult(requestCode, resultCode, acceptedIntent);
        try {
            callbackManager.onActivityResult(requestCode, resultCode, acceptedIntent);
        } catch (Exception e) {
        }
    }

    /**
     * Builds the reader toolbar menu. In dark mode every icon and the overflow icon get a white
     * tint; otherwise, with "escolheumenu" at 1, the navigation icon is tinted black. The book,
     * chapter and version buttons are action views labelled from the preferences read again here,
     * and each opens its picker.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater i) {
        super.onCreateOptionsMenu(menu, i);

        // Clearing first keeps items from an earlier build out of the menu, so each rebuild starts
        // from new_menu_bible alone.
        menu.clear();
        i.inflate(R.menu.new_menu_bible, menu);

        Toolbar toolbar = (Toolbar) getActivity().findViewById(com.tappx.sdk.android.R.id.toolbar);
        if (ThemeHelper.isDarkMode(themeMode)) {
            for (int index = 0; index < menu.size(); index++) {
                Drawable drawable = menu.getItem(index).getIcon();

                if (drawable != null) {
                    drawable.mutate();
                    drawable.setColorFilter(androidx.core.content.ContextCompat.getColor(getActivity(), R.color.white), PorterDuff.Mode.SRC_ATOP);
                }
                Drawable overflow = toolbar.getOverflowIcon();
                if (overflow != null) {
                    overflow.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
                }
            }
        } else if (Integer.valueOf(prefs.getInt("escolheumenu", 1)).intValue() == 1) {
            Drawable drawable = toolbar.getNavigationIcon();
            if (drawable != null) {
                drawable.setColorFilter(getResources().getColor(R.color.black), PorterDuff.Mode.SRC_ATOP);
            }
        }

        // Book, chapter and names are read again here, so the labels follow the stored position
        // whenever the menu is rebuilt.
        if (getActivity() != null) {
            backupManager = new BackupManager(getActivity());
            prefs = getActivity().getSharedPreferences("Options", 0);
            bookId = prefs.getString("livro", "01O");
            chapter = prefs.getInt("cap", 1);
            bookNames = ThemeHelper.bookNames(versionCode, context);
        }

        livrosItem = menu.findItem(R.id.bible_livros);

        final Button livroButton = (Button) MenuItemCompat.getActionView(livrosItem)
                .findViewById(R.id.bible_mode_livro);

        // The book button stays unlabelled while bookId is unknown.
        if (bookId != null) {
            bookLabel = bookNames[ThemeHelper.bookIndex(bookId)];
            livroButton.setText(bookLabel);
        }
        livroButton.setOnClickListener(bookClickListener);

        capItem = menu.findItem(R.id.bible_cap);

        final Button capButton = (Button) MenuItemCompat.getActionView(capItem)
                .findViewById(R.id.bible_mode_cap);

        if (chapter != null) {
            capButton.setText(chapter.toString());
        }
        capButton.setOnClickListener(chapterClickListener);

        langItem = menu.findItem(R.id.bible_lang);
        final Button langButton = (Button) MenuItemCompat.getActionView(langItem)
                .findViewById(R.id.bible_mode_cap);
        // Falls back to ThemeHelper's label when no pref_lang_new entry matched the version.
        if (langLabel != null) {
            langButton.setText(langLabel);
        } else {
            langButton.setText(ThemeHelper.versionLabel(versionCode));
        }

        langButton.setOnClickListener(languageClickListener);

        if (ThemeHelper.isDarkMode(themeMode)) {
            capButton.setTextColor(Color.WHITE);
            livroButton.setTextColor(Color.WHITE);
            langButton.setTextColor(Color.WHITE);
            capButton.setBackgroundResource(R.drawable.border_textview_white);
            livroButton.setBackgroundResource(R.drawable.border_textview_white);
            langButton.setBackgroundResource(R.drawable.border_textview_white);
        } else {
            capButton.setTextColor(Color.BLACK);
            livroButton.setTextColor(Color.BLACK);
            langButton.setTextColor(Color.BLACK);
            capButton.setBackgroundResource(R.drawable.border_textview_black);
            livroButton.setBackgroundResource(R.drawable.border_textview_black);
            langButton.setBackgroundResource(R.drawable.border_textview_black);
        }
        optionsInflated = false;
        // The search item's visibility follows shouldShowSearch.
        menu.findItem(R.id.imagebusca).setVisible(shouldShowSearch());
    }

    /**
     * Reads reader settings, records this visit in the back stack and history preferences, binds
     * views and colours, builds the marker list, and wires the floating buttons, ads and feedback
     * dialog. Verse content is loaded afterwards by LoadBibleVersesTask.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Enables extra SDK logging and creates the callback manager and share dialog that the
        // link share and onActivityResult use.
        com.facebook.FacebookSdk.addLoggingBehavior(LoggingBehavior.DEVELOPER_ERRORS);
        com.facebook.FacebookSdk.addLoggingBehavior(LoggingBehavior.GRAPH_API_DEBUG_INFO);
        callbackManager = com.facebook.CallbackManager.Factory.create();
        shareDialog = new ShareDialog(this);

        this.container = container;
        context = getActivity();

        backupManager = new BackupManager(context);
        Integer zero = 0;
        prefs = getActivity().getSharedPreferences("Options", 0);
        prefsEditor = prefs.edit();

        // The stored reading position; onStart reads it again before handleLaunchExtras.
        bookId = prefs.getString("livro", "01O");
        chapter = prefs.getInt("cap", 1);
        verse = prefs.getInt("ver", 1);
        fontSize = prefs.getFloat("fonte", 18.0f);
        verseSpacing = prefs.getInt("espac", 0);
        Log.v("SettingsActivity", verseSpacing + " ");
        fontType = prefs.getInt("fonte_tipo", 0);
        themeMode = prefs.getInt("modo", 0);
        keepScreenOn = prefs.getInt("power", 0);
        prefs.getInt("rtitulos", 0);
        prefs.getInt("news2_607", 0);
        prefs.getBoolean("config_first", false);
        // Both version codes default to the string resource versaob.
        versionCode = prefs.getString("versaob",
                getString(R.string.versaob));
        versionSplit = prefs.getString("versaosplitCOD",
                getString(R.string.versaob));

        Log.v("Split", versionSplit + " versaosplitCOD");
        deepLink = prefs.getBoolean("deep_link", false);
        fullScreen = prefs.getInt("full", 0);
        // The default history is twenty identical entries in the "book@chapter@verse@seconds"
        // form.
        historyJson = prefs.getString("history",
                "[\"01O@1@1@1434724751\","
                        + "\"01O@1@1@1434724751\","
                        + "\"01O@1@1@1434724751\","
                        + "\"01O@1@1@1434724751\","
                        + "\"01O@1@1@1434724751\","
                        + "\"01O@1@1@1434724751\","
                        + "\"01O@1@1@1434724751\","
                        + "\"01O@1@1@1434724751\","
                        + "\"01O@1@1@1434724751\","
                        + "\"01O@1@1@1434724751\","
                        + "\"01O@1@1@1434724751\","
                        + "\"01O@1@1@1434724751\","
                        + "\"01O@1@1@1434724751\","
                        + "\"01O@1@1@1434724751\","
                        + "\"01O@1@1@1434724751\","
                        + "\"01O@1@1@1434724751\","
                        + "\"01O@1@1@1434724751\","
                        + "\"01O@1@1@1434724751\","
                        + "\"01O@1@1@1434724751\","
                        + "\"01O@1@1@1434724751\"]");

        // bookIndex is set once here; chapter moves create a new fragment instead of changing it.
        bookIndex = ThemeHelper.bookIndex(bookId);
        retryCount = zero;
        prefs.getInt("rinvite", 0);

        // Loaded here and read again in playAudio before it is checked.
        nivPurchased = prefs.getBoolean("compra_niv", false);

        playbackSpeed = prefs.getFloat("speed_tipo", 1.0f);

        jesusRed = prefs.getBoolean("jesus_red", true);

        // The key depends on bookId and chapter as read above, so the read state always belongs to
        // the chapter this instance shows.
        readKey = "read_" + bookId + "_" + chapter;
        isRead = prefs.getBoolean(readKey, false);

        // Replaces the constructor's base; downloadAudio may replace it again from remote config.
        audioBaseUrl = ThemeHelper.baseUrl() + "/audio/";
        // Finds the main version's label: each pref_lang_new entry is split on ";", field 0 is
        // compared with versionCode, and field 2 becomes langLabel. With no match, langLabel stays
        // null.
        List<String> strList = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.pref_lang_new)));
        int versionCount = strList.size();
        String[] versionNamesArray = new String[versionCount];
        strList.toArray(versionNamesArray);

        for (int q = 0; q < versionCount; q++) {
            String[] version = versionNamesArray[q].split(";");
            if (version[0].contentEquals(versionCode)) {
                langLabel = version[2];
            }
        }

        // Pushes this visit onto two preference stacks: "backstackkey_<n>" gets
        // "book;chapter;verse" and "tfragment_<n>" the class name, each with its size counter
        // incremented. The back key handler in onResume pops them.
        int size = prefs.getInt("backstackkey_size", 0);
        int size_t = prefs.getInt("tfragment_size", 0);
        String key = bookId + ";" + chapter + ";" + verse;
        prefsEditor.putString("backstackkey_" + size, key);
        prefsEditor.putInt("backstackkey_size", size + 1);
        prefsEditor.putString("tfragment_" + size_t, getClass().getSimpleName());
        prefsEditor.putInt("tfragment_size", size_t + 1);

        // Shifts the history one slot toward the end, dropping the last entry, and writes the
        // current position with the time in seconds at index 0; the array is saved through
        // Arrays.toString. Parse failures leave the stored history unchanged.
        try {
            String currentTimeString = Long.valueOf(System.currentTimeMillis() / 1000L).toString();
            String[] myNewString = new JSONArray(historyJson).join(",").split(",");

            // Shift the history one slot back and put the current chapter first
            for (int j = myNewString.length - 1; j >= 0; j--) {
                Log.v("History: 1", myNewString[j]);
                if (j > 0) {
                    myNewString[j] = myNewString[j - 1];
                } else {
                    myNewString[j] = bookId + "@" + chapter + "@" + verse + "@" + currentTimeString;
                }
            }
            String historyStringVolta = Arrays.toString(myNewString);
            Log.v("History: Volta", historyStringVolta);
            prefsEditor.putString("history", historyStringVolta);
        } catch (Exception ignored) {
        }

        // A single commit writes the back stack entries and the history.
        prefsEditor.commit();

        for (int i = 0; i < size; i++) {
            Log.v("Array Capitulos", prefs.getString("backstackkey_" + i, null));
        }

        noAds = prefs.getBoolean("compra_noads", false);

        // leavingChapter starts at 0, so onPause saves the visible verse until a chapter move sets
        // it.
        leavingChapter = zero;
        scrollPending = zero;
        // Applies the "full" preference to the host window.
        if (fullScreen.intValue() == 1) {
            getActivity().getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getActivity().getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getActivity().getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getActivity().getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }

        rootView = inflater.inflate(R.layout.fragment_mainsplit, container, false);
        adContainer = (FrameLayout) rootView.findViewById(R.id.ad_view_container);

        ViewGroup InnerRelativeLayout = (ConstraintLayout) rootView.findViewById(R.id.InnerRelativeLayoutAD);

        getActivity().setTitle("");

        progressBar = (ProgressBar) rootView.findViewById(com.tappx.sdk.android.R.id.progressBar);
        // Only adds the keep-screen-on flag; this code does not clear it when the setting is off.
        if (keepScreenOn.intValue() == 1) {
            getActivity().getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // The view linhaRisca takes the theme attribute colorAccent as its background.
        rootView.findViewById(R.id.linhaRisca)
                .setBackgroundColor(ThemeHelper.attrColor(getActivity(), com.google.ads.mediation.inmobi.R.attr.colorAccent));

        versesLayout = (LinearLayout) rootView.findViewById(R.id.linearLayout1);
        versesColumnLayout = (LinearLayout) rootView.findViewById(R.id.linearLayout2);
        coresLayout = (LinearLayout) rootView.findViewById(R.id.hscrollcores);
        playerLayout = (LinearLayout) rootView.findViewById(R.id.playeraudio);
        verseScroll = (ObservableScrollView) rootView.findViewById(R.id.scrollView1);
        altScroll = (ObservableScrollView) rootView.findViewById(R.id.scrollView2);
        // Both columns report scrolling to onScrollChanged.
        verseScroll.setScrollViewListener(this);
        altScroll.setScrollViewListener(this);

        bigControlsLayout = (LinearLayout) rootView.findViewById(R.id.bigControls);
        totalTimeView = (TextView) rootView.findViewById(R.id.totalTime);
        speedButton = (Button) rootView.findViewById(R.id.speedButton);
        currentTimeView = (TextView) rootView.findViewById(R.id.actualTime);
        fullBackButton = (ImageButton) rootView.findViewById(R.id.ButtonBackVM);
        fullPlayStopButton = (ImageButton) rootView.findViewById(R.id.ButtonPlayStopM);
        fullForwardButton = (ImageButton) rootView.findViewById(R.id.ButtonForwardVM);
        closeAudioPanelButton = (ImageButton) rootView.findViewById(R.id.buttonAFechar);
        audioTitleView = (TextView) rootView.findViewById(R.id.tituloAudio);

        miniBackButton = (ImageButton) rootView.findViewById(R.id.ButtonBackV);
        miniForwardButton = (ImageButton) rootView.findViewById(R.id.ButtonForwardV);
        audioSeekBar = (SeekBar) rootView.findViewById(R.id.SeekBarAudio);
        closeAudioButton = (ImageButton) rootView.findViewById(R.id.fecharAudio);
        playStopButton = (ImageButton) rootView.findViewById(R.id.ButtonPlayStop);

        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerViewCores);

        // Backgrounds follow themeMode: the page colour for the outer layout, and the panel colour
        // for the colour panel, its list and the player.
        InnerRelativeLayout.setBackgroundColor(ThemeHelper.backgroundColor(getActivity(), themeMode));
        coresLayout.setBackgroundColor(ThemeHelper.panelColor(getActivity(), themeMode));
        recyclerView.setBackgroundColor(ThemeHelper.panelColor(getActivity(), themeMode));
        playerLayout.setBackgroundColor(ThemeHelper.panelColor(getActivity(), themeMode));

        miniBackButton.setColorFilter(ThemeHelper.textColor(getActivity(), themeMode), PorterDuff.Mode.SRC_ATOP);
        playStopButton.setColorFilter(ThemeHelper.textColor(getActivity(), themeMode), PorterDuff.Mode.SRC_ATOP);
        miniForwardButton.setColorFilter(ThemeHelper.textColor(getActivity(), themeMode), PorterDuff.Mode.SRC_ATOP);
        closeAudioPanelButton.setColorFilter(ThemeHelper.textColor(getActivity(), themeMode), PorterDuff.Mode.SRC_ATOP);
        fullBackButton.setColorFilter(ThemeHelper.textColor(getActivity(), themeMode), PorterDuff.Mode.SRC_ATOP);
        fullPlayStopButton.setColorFilter(ThemeHelper.textColor(getActivity(), themeMode), PorterDuff.Mode.SRC_ATOP);
        fullForwardButton.setColorFilter(ThemeHelper.textColor(getActivity(), themeMode), PorterDuff.Mode.SRC_ATOP);

        bookNames = ThemeHelper.bookNames(versionCode, context);

        String Amarelo = prefs.getString("MarkerAmarelo", getString(R.string.amarelo));
        String Vermelho = prefs.getString("MarkerVermelho", getString(R.string.vermelho));
        String Verde = prefs.getString("MarkerVerde", getString(R.string.verde));
        String Azul = prefs.getString("MarkerAzul", getString(R.string.azul));
        String Laranja = prefs.getString("MarkerLaranja", getString(R.string.laranja));
        String Rosa = prefs.getString("MarkerRosa", getString(R.string.rosa));
        String Roxo = prefs.getString("MarkerRoxo", getString(R.string.roxo));

        // Custom colours come first. Each entry in "coresCustom" is a hex code parsed with a
        // leading "#" and named by "namemarker_<code>" or by the code itself; entries that fail to
        // parse are skipped. The seven built-in colours and "more" follow.
        ArrayList<ColorOption> model = new ArrayList<ColorOption>();
        Set<String> Map1 = prefs.getStringSet("coresCustom", new HashSet<String>());
        List<String> coresCustomArray = new ArrayList<>(Map1);

        for (int i = 0; i < coresCustomArray.size(); i++) {
            String mMarker = prefs.getString("namemarker_" + coresCustomArray.get(i), coresCustomArray.get(i));
            try {
                model.add(new ColorOption(coresCustomArray.get(i), Integer.valueOf(Color.parseColor("#" + coresCustomArray.get(i))), mMarker, false, false));
            } catch (Exception e) {
            }
        }

        model.add(new ColorOption("amarelo", Integer.valueOf(getResources().getColor(R.color.anotacoes_bible_offline_amarelo)), Amarelo, false, false));
        model.add(new ColorOption("vermelho", Integer.valueOf(getResources().getColor(R.color.anotacoes_bible_offline_vermelho)), Vermelho, false, false));
        model.add(new ColorOption("verde", Integer.valueOf(getResources().getColor(R.color.anotacoes_bible_offline_verde)), Verde, false, false));
        model.add(new ColorOption("azul", Integer.valueOf(getResources().getColor(R.color.anotacoes_bible_offline_azul)), Azul, false, false));
        model.add(new ColorOption("laranja", Integer.valueOf(getResources().getColor(R.color.anotacoes_bible_offline_laranja)), Laranja, false, false));
        model.add(new ColorOption("rosa", Integer.valueOf(getResources().getColor(R.color.anotacoes_bible_offline_rosa)), Rosa, false, false));
        model.add(new ColorOption("roxo", Integer.valueOf(getResources().getColor(R.color.anotacoes_bible_offline_roxo)), Roxo, false, false));
        model.add(new ColorOption("more", Integer.valueOf(getResources().getColor(R.color.white)), getString(R.string.more), true, false));

        // Taps on the list call applyMarkerColor with the chosen option.
        recyclerView.setAdapter(new ColorOptionAdapter(model, getActivity(), this::applyMarkerColor));

        ((ImageButton) rootView.findViewById(R.id.icon_share)).setOnClickListener(this::onShareClick);
        ((ImageButton) rootView.findViewById(R.id.icon_copy)).setOnClickListener(this::onCopyClick);
        ((ImageButton) rootView.findViewById(R.id.icon_bookmark)).setOnClickListener(this::onBookmarkClick);
        ((ImageButton) rootView.findViewById(R.id.icon_edit)).setOnClickListener(this::onEditClick);
        ((ImageButton) rootView.findViewById(R.id.icon_image_share)).setOnClickListener(this::onImageShareClick);

        spacerLayout = new LinearLayout(getActivity());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );

        params.gravity = Gravity.CENTER;
        int sidePixels = (int) (12 * getResources().getDisplayMetrics().density + 0.5f);

        params.setMargins(sidePixels, 50, sidePixels, 150);
        spacerLayout.setLayoutParams(params);

        // The floating buttons are brought to the front so the columns cannot cover them.
        nextChapterFab = (FloatingActionButton) rootView.findViewById(R.id.fabava);
        nextChapterFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToNextChapter();
            }
        });
        nextChapterFab.bringToFront();
        previousChapterFab = (FloatingActionButton) rootView.findViewById(R.id.fabvol);
        previousChapterFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToPreviousChapter();
            }
        });
        previousChapterFab.bringToFront();

        closeSplitFab = (FloatingActionButton) rootView.findViewById(R.id.closesplit);
        closeSplitFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeSplit();
            }
        });
        closeSplitFab.bringToFront();

        // Landscape example: a display 1920 px wide gives columnWidth 960, the width each column
        // gets for measuring.
        Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE) {
            if (Build.VERSION.SDK_INT >= 13) {
                Point size2 = new Point();
                display.getSize(size2);
                columnWidth = size2.x / 2;
            } else {
                columnWidth = display.getWidth() / 2;
            }
        } else {
            if (Build.VERSION.SDK_INT >= 13) {
                Point size2 = new Point();
                display.getSize(size2);
                columnWidth = size2.x;
            } else {
                columnWidth = display.getWidth();
            }
        }

        Log.v("Tempo", "onCreateView 1 Antes AD");

        // Ads are shown only without "compra_noads". The banner request waits for the container's
        // first layout pass.
        if (!noAds) {
            adView = new AdView(getActivity());
            adContainer.addView(adView);

            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    adContainer.setBackgroundColor(Color.BLACK);
                }
            });

            // The listener is never removed; loadBannerOnce makes later passes do nothing.
            adContainer.getViewTreeObserver().addOnGlobalLayoutListener(() -> loadBannerOnce());

            // The rating reminder is skipped for deep-link launches as well as purchased ad-free
            // installs.
            if (!deepLink && !noAds) {
                AppBuy.checkRateReminder(getActivity());
            }
        }

        // Outside deep links, a feedback dialog is built; submitted feedback goes into an email
        // draft, and a missing mail app shows a snackbar.
        if (!deepLink) {
            FeedbackDialog.Builder feedbackDialogBuilder = new FeedbackDialog.Builder(getActivity());
            feedbackDialogBuilder.setThreshold(4.0f);
            feedbackDialogBuilder.setSession(7);
            feedbackDialogBuilder.setFeedbackListener(new FeedbackDialog.Builder.FeedbackListener() {
                @Override
                public void onFeedbackSubmitted(final String feedback) {
                    String[] emailList = {"contact@app.example"};
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setData(Uri.parse("mailto:"));
                    sendIntent.setType("message/rfc822");
                    sendIntent.putExtra(Intent.EXTRA_EMAIL, emailList);
                    sendIntent.putExtra(
                            Intent.EXTRA_SUBJECT,
                            getString(R.string.app_name)
                                    + " - Android - Feedback");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, feedback);
                    try {
                        startActivity(Intent.createChooser(sendIntent,
                                getString(R.string.send_email)));
                    } catch (ActivityNotFoundException ex) {
                        Snackbar.make(rootView.findViewById(android.R.id.content), getString(R.string.send_email_fail), Snackbar.LENGTH_LONG)
                                .show();
                    }
                }
            });
            feedbackDialogBuilder.build().show();
        } else {
            // Clearing "deep_link" means only the one launch that set it skips the feedback
            // dialog.
            prefsEditor.putBoolean("deep_link", false);
            prefsEditor.commit();
            backupManager.dataChanged();
        }

        // Loads the left column; its onPostExecute then starts the right column task.
        new LoadBibleVersesTask().execute(new Void[0]);

        ((ImageButton) rootView.findViewById(R.id.close_panel)).setOnClickListener(this::onClosePanelClick);

        Log.d("DENSITY", String.valueOf(getResources().getDisplayMetrics().widthPixels));

        return rootView;
    }

    /**
     * Releases the banner, both database helpers and the service binding.
     */
    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }

        if (dbHelper != null) {
            dbHelper.close();
        }

        if (dataHelper != null) {
            dataHelper.close();
        }

        if (serviceBound) {
            getActivity().unbindService(audioConnection);
            serviceBound = false;
        }

        Log.v("Destroy", "Entrei e Destroy o app");
        super.onDestroy();
    }

    /**
     * Menu actions: imageaudio plays or resizes the player, and imageclear clears the selection.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.changeFont:
                startActivity(new Intent(getActivity(), FontMainActivity.class));
                return true;
            case R.id.changeVer:
                startActivity(new Intent(getActivity(), LangSplitDialogActivity.class));
                return true;
            case R.id.imageaudio:
                playAudio(true);
                return true;
            case R.id.imagebusca:
                startActivity(new Intent(getActivity(), NewBuscaActivity.class));
                return true;
            case R.id.imageclear:
                refreshVerseColors();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Saves the reading position. Unless leavingChapter is set, the first row with any visible
     * part becomes "ver" as row id + 1, so a top visible row 9 stores 10.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (adView != null) {
            adView.pause();
        }

        try {
            final Rect scrollBounds = new Rect();
            ((ScrollView) rootView.findViewById(R.id.scrollView1)).getHitRect(scrollBounds);

            // A chapter move has already committed "ver" = 1 for the next chapter; skipping here
            // keeps that value.
            if (verseCount != null && leavingChapter.intValue() == 0) {
                for (int t = 0; t < verseCount; t++) {
                    Log.v("Entrei ------------>", "PAUSE 2");

                    // getLocalVisibleRect is true when at least part of the row is on screen, so a
                    // half-hidden top row counts.
                    if (verseViews[t].getLocalVisibleRect(scrollBounds)) {
                        Log.v("Entrei ------------>", verseViews[t].getId() + " " + scrollBounds.toString());
                        verse = verseViews[t].getId() + 1;
                        prefsEditor.putInt("ver", verse);
                        prefsEditor.commit();
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Request code 0 is the storage request. PERMISSION_GRANTED (0) as the single result retries
     * playAudio(true).
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.i("Split", "Entrei no onRequestPermissionsResult. " + requestCode);
        if (requestCode == 0) {
            Log.i("Split", "Received response for Storage permission request.");
            if (grantResults.length == 1 && grantResults[0] == 0) {
                Log.i("Split", "Storage permission has now been granted. Showing preview.");
                Snackbar.make(getView(), R.string.permision_available_storage, Snackbar.LENGTH_SHORT).show();
                playAudio(true);
            } else {
                Log.i("Split", "Storage permission was NOT granted.");
                Snackbar.make(getView(), R.string.permissions_not_granted, Snackbar.LENGTH_SHORT).show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Installs the back key handler and schedules the scroll restore. On back, the top "tfragment"
     * entry is popped; if it was this class, the "backstackkey" stack drops to size - 2, and that
     * entry's book, chapter and verse become the stored position. With size 5, entry 3 is read and
     * the size set to 3. The handler returns false, so normal back handling still follows.
     */
    @Override
    public void onResume() {
        super.onResume();
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    Log.v("Last Frag :", "Cliquei Back");
                    try {
                        int size = prefs.getInt("tfragment_size", 0);
                        Log.v("Last Frag:", String.valueOf(size));
                        if (size > 0) {
                            int newSize = size - 1;
                            prefsEditor.putInt("tfragment_size", newSize);
                            prefsEditor.commit();
                            Log.v("Last Frag:", prefs.getString("tfragment_" + newSize, "Zero"));
                            // Entry size - 1 belongs to the visit being left, so size - 2 is the
                            // one to return to, clamped at 0.
                            if (prefs.getString("tfragment_" + newSize, "Zero").contains("MainSplitFragment")) {
                                int size2 = prefs.getInt("backstackkey_size", 0);
                                Log.v("Last Frag: 1", "" + size2);
                                int newSize2 = size2 - 2;
                                if (newSize2 <= -1) {
                                    newSize2 = 0;
                                }

                                String key = prefs.getString("backstackkey_" + newSize2, "falhou");

                                if (!key.contains("falhou") || newSize2 < 0) {
                                    String[] keyW = key.split(";");
                                    prefsEditor.putInt("ver", Integer.valueOf(keyW[2]));
                                    prefsEditor.putInt("cap", Integer.valueOf(keyW[1]));
                                    prefsEditor.putString("livro", keyW[0]);
                                    prefsEditor.putInt("backstackkey_size", newSize2);
                                    prefsEditor.commit();
                                    Log.v("Last Frag:", key);
                                    Log.v("Last Frag: 2", "" + newSize2);
                                }
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }
                return false;
            }
        });
        Log.v("V4", "RESUME");
        scrollPending = 1;
        if (adView != null) {
            adView.resume();
        }

        // Runs only when the rows already exist, such as when returning to this view; on first
        // load LoadBibleVersesTask adds the same listener.
        if (verseViews != null) {
            versesLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (scrollPending == 1) {
                        try {
                            Log.v("Entrei ------------>", "RESUME Tree");
                            verse = prefs.getInt("ver", 1);
                            Log.v("Entrei ------------>", "RESUME " + verse);
                            int[] location = new int[2];
                            int[] scrollLocation = new int[2];
                            // A saved verse beyond this chapter's rows restores to verse 1.
                            if (verse == null) {
                                verse = 1;
                            }
                            if (verseViews.length < verse) {
                                verse = 1;
                            }
                            if (verseViews.length > 0 && verseViews[verse - 1] != null) {
                                if (verseViews.length < verse - 1) {
                                    verse = verseViews.length;
                                }
                                Log.v("Entrei ------------>", "RESUME VER " + verse);
                                verseViews[verse - 1].getLocationOnScreen(location);
                                ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.scrollView1);
                                scrollView.getLocationOnScreen(scrollLocation);
                                Log.d("Entrei ------------>", scrollLocation[1] + " " + location[1]);
                                // Scrolls by the on-screen distance between the column top and the
                                // saved verse row: a column at y 200 and a row at y 1400 gives
                                // scrollTo(0, 1200). Rows above the column top are not scrolled
                                // to.
                                if (location[1] > scrollLocation[1]) {
                                    if (verse == 1) {
                                        scrollView.scrollTo(0, 0);
                                    } else {
                                        scrollView.scrollTo(0, location[1] - scrollLocation[1]);
                                    }
                                }
                            }
                        } catch (Exception ignored) {
                        }
                    }
                    // Reset on every pass, so the restore happens once per resume.
                    scrollPending = 0;
                }
            });
        }
    }

    /**
     * Reloads the stored position, binds the audio service (unbound in onDestroy) and handles
     * launch extras; an extra with "verw" navigates away at once.
     */
    @Override
    public void onStart() {
        super.onStart();
        Log.v("V4", "START");
        bookId = prefs.getString("livro", "01O");
        chapter = prefs.getInt("cap", 1);
        verse = prefs.getInt("ver", 1);
        try {
            Intent intent = new Intent(getActivity(), AudioPlaybackService.class);
            getActivity().bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
        }

        handleLaunchExtras();
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.v("V4", "STOP");
    }

    /**
     * Shares a verse link, with the selected text as quote, through the share dialog, showing a
     * progress dialog meanwhile. The link's verse is selectedVerseIndex + 1, so row 0 links verse
     * 1.
     */
    class ShareVerseTask extends AsyncTask<String, String, String> {
        private ProgressDialog progressDialog;

        @Override
        protected String doInBackground(String... f_url) {
            int count = selectedVerseIndex + 1;
            com.facebook.share.model.ShareContent.Builder builder = new com.facebook.share.model.ShareLinkContent.Builder();
            builder.setContentUrl(Uri.parse("https://app.example/app/" + versionCode + "/" + bookId
                    + "/" + chapter + "/" + count));
            com.facebook.share.model.ShareLinkContent.Builder linkBuilder = (com.facebook.share.model.ShareLinkContent.Builder) builder;
            linkBuilder.setQuote(f_url[0]);
            com.facebook.share.model.ShareLinkContent content = linkBuilder.build();
            shareDialog.show(content);
            return "Done!";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.share_dialog));
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    /**
     * Downloads the chapter mp3 to the path that playAudio checks, with a horizontal percentage
     * dialog. Its onPostExecute calls playDownloadedAudio whether or not the download succeeded,
     * and that method plays the file or shows an error dialog when there is none.
     */
    class DownloadAudioTask extends AsyncTask<String, String, String> {
        private ProgressDialog progressDialog;

        @Override
        protected String doInBackground(String... f_url) {
            InputStream input = null;
            OutputStream output = null;
            File target = null;
            try {
                URL url = new URL(f_url[0]);
                URLConnection conection = url.openConnection();
                conection.connect();
                // Responses reported shorter than 1000 bytes, or with unknown length (-1), are not
                // written.
                int lenghtOfFile = conection.getContentLength();

                Log.d("ANDRO_ASYNC", "Lenght of file: " + lenghtOfFile);
                if (lenghtOfFile >= 1000) {
                    Log.v("ANDRO_ASYNC", "Entrei no if " + lenghtOfFile);
                    input = new BufferedInputStream(url.openStream());
                    // The directory tree is created first, so FileOutputStream can open the file.
                    new File(getActivity().getExternalFilesDir(null).getPath()
                            + "/"
                            + getActivity().getPackageName()
                            + "/" + versionCode
                            + "/mp3/").mkdirs();

                    target = new File(getActivity()
                            .getExternalFilesDir(null)
                            .getPath()
                            + "/"
                            + getActivity().getPackageName()
                            + "/" + versionCode
                            + "/mp3/" + bookId + "_"
                            + chapter + ".mp3");
                    output = new FileOutputStream(target);

                    byte[] data = new byte[1024];

                    long total = 0L;

                    while (true) {
                        int count = input.read(data);
                        if (count == -1) {
                            break;
                        }
                        total += (long) count;
                        // Percent done = 100 * bytes so far / length: 512000 of 2048000 bytes
                        // gives 25.
                        publishProgress(new String[]{"" + (int) (100L * total / lenghtOfFile)});
                        output.write(data, 0, count);
                    }

                    output.flush();
                    output.close();
                    input.close();
                    return null;
                }
            } catch (Exception e) {
                // An incomplete file is removed so it is not taken for a finished download.
                if (output != null) try { output.close(); } catch (IOException ignored) { }
                if (input != null) try { input.close(); } catch (IOException ignored) { }
                if (target != null) target.delete();
            }

            return null;
        }

        /**
         * Dismisses the progress dialog if the task was cancelled; failures in dismissing are
         * ignored.
         */
        @Override
        protected void onCancelled(String s) {
            Log.d("ANDRO_ASYNC", "Lenght of file Canceled: " + s);
            try {
                progressDialog.dismiss();
            } catch (Exception ignored) {
            }
        }

        /**
         * Dismisses the dialog, then tries to play the file that was just written.
         */
        @Override
        protected void onPostExecute(String s) {
            try {
                progressDialog.dismiss();
            } catch (Exception ignored) {
            }

            playDownloadedAudio();
        }

        /**
         * Moves the horizontal bar to the percentage sent by publishProgress.
         */
        @Override
        protected void onProgressUpdate(String... values) {
            Log.d("ANDRO_ASYNC", values[0]);
            try {
                progressDialog.setProgress(Integer.parseInt(values[0]));
            } catch (Exception ignored) {
            }
        }

        /**
         * Shows the cancelable horizontal progress dialog and keeps the screen on while it is
         * open.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(true);
            progressDialog.getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            progressDialog.setMessage(getString(R.string.download));
            if (progressDialog != null) {
                progressDialog.show();
            }
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                }
            });
        }
    }

    // Loads the chapter in the second (split) version into the right-hand column
    class LoadVerseTextTask extends AsyncTask<Void, Void, String> {
        /**
         * Opens the split database and queries its chapter; for "ntlh" and "msgpt" the extra
         * "rver" column is read for the verse label. It also counts the chapters of the current
         * and previous book there and reallocates the shared per-row arrays at the split chapter's
         * size. A failed createDatabase throws an Error, which the catch blocks here do not catch.
         */
        @Override
        protected String doInBackground(Void... params) {
            try {
                Log.v("Tempo", "onCreateView 1 Antes DB");
                dataHelper = new SplitDatabaseHelper(context);

                try {
                    dataHelper.createDatabase();
                } catch (IOException ioe) {
                    throw new Error("Unable to create database");
                }

                try {
                    dataHelper.openDatabase();
                } catch (SQLException sqle) {
                    throw sqle;
                }
                try {
                    SQLiteDatabase db = dataHelper.getWritableDatabase();

                    if (!versionSplit.contentEquals("ntlh") && !versionSplit.contentEquals("msgpt")) {
                        chapterCursor = db
                                .query("bible", new String[]{"livro",
                                                "capitulo", "versiculo", "texto"},
                                        "livro = ? and capitulo = ?",
                                        new String[]{bookId, String.valueOf(chapter)}, null, null, null);
                    } else {
                        chapterCursor = db
                                .query("bible", new String[]{"livro",
                                                "capitulo", "versiculo", "texto", "rver"},
                                        "livro = ? and capitulo = ?",
                                        new String[]{bookId, String.valueOf(chapter)}, null, null, null);
                    }

                    // The previous book's chapters are counted with a "group by capitulo" query,
                    // which returns one row per chapter.
                    Cursor cursor = db
                            .query("bible", new String[]{"livro",
                                            "capitulo", "versiculo", "texto"},
                                    "livro = ? group by capitulo",
                                    new String[]{ThemeHelper.bookCode(bookIndex - 1)}, null, null, null);
                    previousBookChapters = cursor.getCount();

                    Cursor cursor2 = db
                            .query("bible", new String[]{"livro",
                                            "capitulo", "versiculo", "texto"},
                                    "livro = ? group by capitulo",
                                    new String[]{bookId}, null, null, null);

                    chapterCount = cursor2.getCount();

                    cursor.close();
                    cursor2.close();
                } catch (final Exception ignored) {
                }

                // Clamps verse to 1 when it lies outside the split chapter.
                if (verse < 1 || verse > chapterCursor.getCount()) {
                    verse = 1;
                }
                verseViewsAlt = new TextView[chapterCursor.getCount()];
                noteMarkerViews = new TextView[chapterCursor.getCount()];
                extraViews = new TextView[chapterCursor.getCount()];
                noteViews = new TextView[chapterCursor.getCount()];
                verseHtml = new String[chapterCursor.getCount()];
                verseHtmlAlt = new String[chapterCursor.getCount()];
                verseNoteCounts = new Integer[chapterCursor.getCount()];
                Arrays.fill(verseNoteCounts, 0);
                selectedFlags = new int[chapterCursor.getCount()];

                // The reference lists are chosen by the main version code, not by versionSplit.
                if (versionCode.contentEquals("acf") || versionCode.contentEquals("portuguese") || versionCode.contentEquals("kja") || versionCode.contentEquals("ptrecebida") || versionCode.contentEquals("ptantiga") || versionCode.contains("sqlite") || versionCode.contains("apostolica") || versionCode.contains("arc") || versionCode.contentEquals("ntlh") || versionCode.contentEquals("nvt")) {
                    verseRefList = VerseReferences.load(context, bookId + "@" + chapter + "@", "3");
                }

                if (versionCode.contentEquals("niv")) {
                    verseRefList = VerseReferences.load(context, bookId + "@" + chapter + "@", "4");
                }

                if (versionCode.contentEquals("nvipt")) {
                    Log.v("Split", "ZAPA: " + versionCode);
                    verseRefList = VerseReferences.load(context, bookId + "@" + chapter + "@", "5");
                }

                if (versionCode.contentEquals("nvies")) {
                    Log.v("Split", "ZAPA: " + versionCode);
                    verseRefList = VerseReferences.load(context, bookId + "@" + chapter + "@", "6");
                }

                if (versionCode.contentEquals("arc")) {
                    verseRefList = VerseReferences.load(context, bookId + "@" + chapter + "@", "7");
                }

                if (versionCode.contentEquals("ntlh")) {
                    verseRefList = VerseReferences.load(context, bookId + "@" + chapter + "@", "8");
                }

                if (versionCode.contentEquals("nvt")) {
                    verseRefList = VerseReferences.load(context, bookId + "@" + chapter + "@", "9");
                }
            } catch (final Exception ignored) {
            }
            return "Done!";
        }

        /**
         * Builds the right column. Each row shows "<b>n.</b> text" with note contents removed,
         * "{}" markers for "niv" notes, optional coloured "<J>" spans, and line breaks for "ntlh"
         * and "msgpt". A note marker may follow a row, and rows that both columns have get the
         * taller of their two heights.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            try {
                final int sidePixels = (int) (12 * getResources().getDisplayMetrics().density + 0.5f);
                // From here on the selection loops run over the rows both columns have: verseViews
                // keeps the left count, while doInBackground sized the other arrays to the right one.
                verseCount = Math.min(verseViews.length, chapterCursor.getCount());

                if (versionSplit.contentEquals("niv")) {
                    for (int i = 0; i < chapterCursor.getCount(); i++) {
                        chapterCursor.moveToPosition(i);
                        // split with limit -1 keeps trailing empty pieces, so "a<n>x</n>b<n>y</n>"
                        // gives 3 pieces and therefore 2 notes.
                        int noteCount = chapterCursor.getString(3).split("<n>", -1).length - 1;
                        verseNoteCounts[i] = noteCount;
                    }
                }

                // An empty split chapter shows one message row, chosen by whether the book index
                // is at most 38.
                if (chapterCursor.getCount() == 0) {
                    verseViewsAlt = new TextView[1];
                    verseViewsAlt[0] = new TextView(context);
                    String biblevt;
                    if (ThemeHelper.bookIndex(bookId) <= 38) {
                        biblevt = getString(R.string.biblent);
                    } else {
                        biblevt = getString(R.string.biblevt);
                    }
                    verseViewsAlt[0].setText(Html.fromHtml(biblevt));

                    verseViewsAlt[0].setLayoutParams(new TableRow.LayoutParams(
                            TableRow.LayoutParams.MATCH_PARENT,
                            TableRow.LayoutParams.WRAP_CONTENT));
                    verseViewsAlt[0].setTextSize(fontSize);
                    verseViewsAlt[0].setTypeface(typefaces[fontType]);
                    verseViewsAlt[0].setTextColor(ThemeHelper.textColor(getActivity(), themeMode));
                    verseViewsAlt[0].isFocusable();

                    if (chapterCursor.getCount() - 1 == 0) {
                        verseViewsAlt[0].setPadding(sidePixels, 0, sidePixels, verseSpacing);
                    } else {
                        verseViewsAlt[0].setPadding(sidePixels, 0, sidePixels, verseSpacing);
                    }

                    verseViewsAlt[0].setId(0);
                    versesColumnLayout.addView(verseViewsAlt[0]);
                }

                // Row i takes its id, colour key and note key from the verse number in column 2 of
                // the same cursor position.
                for (int i = 0; i < chapterCursor.getCount(); i++) {
                    chapterCursor.moveToPosition(i);
                    verseViewsAlt[i] = new TextView(context);
                    if (versionSplit.contentEquals("niv")) {
                        Log.v("Split", verseNoteCounts[i] + " ");
                        if (verseNoteCounts[i] > 0) {
                            Log.v("BANCO: 1", "" + verseNoteCounts[i]);
                            verseViewsAlt[i].setText(Html.fromHtml("<b>"
                                    + chapterCursor.getString(2) + ".</b> "
                                    + chapterCursor.getString(3).replace("\ufffd", "\u00e0").replace("{~}", "").replaceAll("(?<=<n>).*?(?=</n>)", "<b>{}</b>")));
                            verseHtml[i] = "<b>" + chapterCursor.getString(2) + ".</b> "
                                    + chapterCursor.getString(3).replace("\ufffd", "\u00e0").replace("{~}", "").replaceAll("<n>", "<b>{ ").replaceAll("</n>", " }</b>");
                            verseHtmlAlt[i] = "<b>" + chapterCursor.getString(2) + ".</b> "
                                    + chapterCursor.getString(3).replace("\ufffd", "\u00e0").replace("{~}", "").replaceAll("(?<=<n>).*?(?=</n>)", "<b>{}</b>");
                        } else {
                            verseViewsAlt[i].setText(Html.fromHtml("<b>"
                                    + chapterCursor.getString(2) + ".</b> "
                                    + chapterCursor.getString(3).replace("\ufffd", "\u00e0").replace("{~}", "").replaceAll("(?<=<n>).*?(?=</n>)", "")));
                        }
                    } else {
                        String versiculoNumber = chapterCursor.getString(2);
                        // For these two versions the label comes from "rver" instead of
                        // "versiculo", while preference keys still use "versiculo".
                        if (versionSplit.contentEquals("ntlh") || versionSplit.contentEquals("msgpt")) {
                            versiculoNumber = chapterCursor.getString(4);
                        }
                        String verseText = "<b>" + versiculoNumber + ".</b> "
                                + chapterCursor.getString(3).replace("\ufffd", "\u00e0").replace("{~}", "").replaceAll("(?<=<n>).*?(?=</n>)", "");
                        // The "<J>" spans are swapped for a fixed font colour before the HTML is
                        // parsed.
                        if (jesusRed) {
                            verseText = verseText.replace("<J>", "<font color=\"#901f32\">").replace("</J>", "</font>");
                        }
                        if (!versionSplit.contentEquals("ntlh") && !versionSplit.contentEquals("msgpt")) {
                            verseViewsAlt[i].setText(Html.fromHtml(verseText));
                        } else {
                            verseViewsAlt[i].setText(Html.fromHtml(verseText.replace("\n", "<br />")));
                            Log.v("Split", "Tamanho: " + chapterCursor.getString(3).length());
                            if (chapterCursor.getString(3).length() == 0) {
                                verseViewsAlt[i].setVisibility(View.VISIBLE);
                            }
                        }
                    }

                    verseViewsAlt[i].setLayoutParams(new TableRow.LayoutParams(
                            TableRow.LayoutParams.MATCH_PARENT,
                            TableRow.LayoutParams.WRAP_CONTENT));
                    if (Build.VERSION.SDK_INT >= 18) {
                        verseViewsAlt[i].setTextDirection(View.TEXT_DIRECTION_ANY_RTL);
                    }
                    verseViewsAlt[i].setTextSize(fontSize);
                    verseViewsAlt[i].setTypeface(typefaces[fontType]);
                    verseViewsAlt[i].setTextColor(ThemeHelper.textColor(getActivity(), themeMode));
                    verseViewsAlt[i].isFocusable();
                    verseViewsAlt[i].setOnClickListener(verseClickListener);
                    if (i == chapterCursor.getCount() - 1) {
                        verseViewsAlt[i].setPadding(sidePixels, 0, sidePixels, verseSpacing);
                    } else {
                        verseViewsAlt[i].setPadding(sidePixels, 0, sidePixels, verseSpacing);
                    }

                    verseViewsAlt[i].setId(i);
                    // The colour is looked up by the verse number from the cursor, matching the
                    // keys that setVerseColor writes.
                    verseColor = prefs
                            .getString("cores_"
                                    + ThemeHelper.bookIndex(bookId)
                                    + "_"
                                    + chapter
                                    + "_"
                                    + chapterCursor.getString(2), "");

                    verseViewsAlt[i].setBackgroundColor(ThemeHelper.markerBackground(verseColor, getActivity()));
                    verseViewsAlt[i].setTextColor(ThemeHelper.markerTextColor(verseColor, getActivity(), themeMode));

                    versesColumnLayout.addView(verseViewsAlt[i]);

                    // When a note is stored for this verse, a tappable marker row is added right
                    // after it.
                    verseNote = prefs.getString("anotacoes_"
                            + ThemeHelper.bookIndex(bookId) + "_" + chapter
                            + "_" + chapterCursor.getString(2), "");
                    verseNumberText = chapterCursor.getString(2);
                    if (verseNote != "") {
                        noteMarkerViews[i] = new TextView(context);
                        noteMarkerViews[i].setText(getString(R.string.anotacoes_texto));
                        noteMarkerViews[i].setLayoutParams(new TableRow.LayoutParams(
                                TableRow.LayoutParams.MATCH_PARENT,
                                TableRow.LayoutParams.WRAP_CONTENT));
                        noteMarkerViews[i].setTextSize(fontSize);
                        noteMarkerViews[i].setTextColor(ThemeHelper.attrColor(context, com.google.ads.mediation.inmobi.R.attr.colorAccent));
                        noteMarkerViews[i].setOnClickListener(noteClickListener);
                        noteMarkerViews[i].setId(i);
                        noteMarkerViews[i].setPadding(sidePixels, 0, sidePixels, 0);

                        versesColumnLayout.addView(noteMarkerViews[i]);
                    }

                    // The last row gets extra height, 1350 px on the right and 750 px on the left
                    // when the left column ends at the same row, so the final verses can be
                    // scrolled up.
                    if (i == chapterCursor.getCount() - 1) {
                        if (i == verseCursor.getCount() - 1) {
                            ViewGroup.LayoutParams params = verseViews[i].getLayoutParams();
                            params.height = verseViews[i].getHeight() + 750;
                            verseViews[i].setLayoutParams(params);
                        }
                        ViewGroup.LayoutParams params2 = verseViewsAlt[i].getLayoutParams();
                        params2.height = verseViewsAlt[i].getHeight() + 1350;
                        verseViewsAlt[i].setLayoutParams(params2);
                    }

                    // Rows past the left column's last verse have no left row to align with
                    if (i >= verseCursor.getCount()) {
                        continue;
                    }
                    // Keep both columns aligned: each verse row takes the taller of the two heights
                    int height1 = measureTextHeight(getActivity(), verseViewsAlt[i].getText(), fontSize, columnWidth, typefaces[fontType]);
                    Log.v("Split", (i + 1) + " - Radi: " + verseViews[i].getHeight() + " - Radi2: " + height1);

                    if (height1 >= verseViews[i].getHeight()) {
                        ViewGroup.LayoutParams params1 = verseViews[i].getLayoutParams();
                        params1.height = height1;
                        verseViews[i].setLayoutParams(params1);
                    } else {
                        ViewGroup.LayoutParams params = verseViewsAlt[i].getLayoutParams();
                        params.height = verseViews[i].getHeight();
                        verseViewsAlt[i].setLayoutParams(params);
                    }
                }
                Log.v("Tempo", "onCreateView 1 FIM VERSE");

                if (chapter == null) {
                    chapter = 1;
                }

                // The cursor is closed only after every row has been built from it.
                chapterCursor.close();
            } catch (Exception ignored) {
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    // Loads the chapter in the main version into the left-hand column
    class LoadBibleVersesTask extends AsyncTask<Void, Void, String> {
        /**
         * Opens the main database, rereads "versaob" and queries the chapter ordered by verse
         * number, plus the chapter counts of this book and the previous one. On an SQLException,
         * restoreDatabase runs and the exception goes on to the outer catch, which leaves the row
         * arrays unset. A failed createDatabase throws an Error, which the catch blocks here do
         * not catch.
         */
        @Override
        protected String doInBackground(Void... params) {
            try {
                Log.v("Tempo", "onCreateView 1 Antes DB");
                dbHelper = new BibleDatabaseHelper(context);

                try {
                    dbHelper.createDatabase();
                } catch (IOException ioe) {
                    throw new Error("Unable to create database");
                }

                try {
                    dbHelper.openDatabase();
                } catch (SQLException sqle) {
                    throw sqle;
                }

                // Read again here, so the columns use the stored version even if it changed since
                // onCreateView.
                versionCode = prefs.getString("versaob",
                        getString(R.string.versaob));
                Log.v("Split", "lingua: " + versionCode);

                try {
                    SQLiteDatabase db = dbHelper.getWritableDatabase();

                    // "ntlh" and "msgpt" also fetch "rver", the column their rows use as the verse
                    // label.
                    if (!versionCode.contentEquals("ntlh") && !versionCode.contentEquals("msgpt")) {
                        verseCursor = db
                                .query("bible", new String[]{"livro",
                                                "capitulo", "versiculo", "texto"},
                                        "livro = ? and capitulo = ? order by versiculo",
                                        new String[]{bookId, String.valueOf(chapter)}, null, null, null);
                    } else {
                        verseCursor = db
                                .query("bible", new String[]{"livro",
                                                "capitulo", "versiculo", "texto", "rver"},
                                        "livro = ? and capitulo = ? order by versiculo",
                                        new String[]{bookId, String.valueOf(chapter)}, null, null, null);
                    }

                    Cursor cursor = db
                            .query("bible", new String[]{"livro",
                                            "capitulo", "versiculo", "texto"},
                                    "livro = ? group by capitulo",
                                    new String[]{ThemeHelper.bookCode(bookIndex - 1)}, null, null, null);

                    previousBookChapters = cursor.getCount();

                    Cursor cursor2 = db
                            .query("bible", new String[]{"livro",
                                            "capitulo", "versiculo", "texto"},
                                    "livro = ? group by capitulo",
                                    new String[]{bookId}, null, null, null);

                    chapterCount = cursor2.getCount();
                    cursor.close();
                    cursor2.close();
                } catch (SQLException sqle) {
                    try {
                        dbHelper.restoreDatabase();
                    } catch (IOException ioe) {
                        throw new Error("Unable to create database");
                    }
                    throw sqle;
                }

                // Clamps verse to 1 when it lies outside the main chapter.
                if (verse < 1 || verse > verseCursor.getCount()) {
                    verse = 1;
                }

                // Every per-row array is sized to the main chapter; LoadVerseTextTask later
                // resizes most of them to the split chapter.
                verseViews = new TextView[verseCursor.getCount()];
                noteMarkerViews = new TextView[verseCursor.getCount()];
                extraViews = new TextView[verseCursor.getCount()];
                readButtons = new Button[verseCursor.getCount()];
                noteViews = new TextView[verseCursor.getCount()];
                verseHtml = new String[verseCursor.getCount()];
                verseHtmlAlt = new String[verseCursor.getCount()];
                verseNoteCounts = new Integer[verseCursor.getCount()];
                selectedFlags = new int[verseCursor.getCount()];

                if (versionCode.contentEquals("acf") || versionCode.contentEquals("portuguese") || versionCode.contentEquals("kja") || versionCode.contentEquals("ptrecebida") || versionCode.contentEquals("ptantiga") || versionCode.contains("sqlite") || versionCode.contains("apostolica") || versionCode.contains("arc") || versionCode.contentEquals("ntlh") || versionCode.contentEquals("nvt")) {
                    verseRefList = VerseReferences.load(context, bookId + "@" + chapter + "@", "3");
                }

                if (versionCode.contentEquals("niv")) {
                    verseRefList = VerseReferences.load(context, bookId + "@" + chapter + "@", "4");
                }

                if (versionCode.contentEquals("nvipt")) {
                    Log.v("Split", "ZAPA: " + versionCode);
                    verseRefList = VerseReferences.load(context, bookId + "@" + chapter + "@", "5");
                }

                if (versionCode.contentEquals("nvies")) {
                    Log.v("Split", "ZAPA: " + versionCode);
                    verseRefList = VerseReferences.load(context, bookId + "@" + chapter + "@", "6");
                }

                if (versionCode.contentEquals("arc")) {
                    verseRefList = VerseReferences.load(context, bookId + "@" + chapter + "@", "7");
                }

                if (versionCode.contentEquals("ntlh")) {
                    verseRefList = VerseReferences.load(context, bookId + "@" + chapter + "@", "8");
                }

                if (versionCode.contentEquals("nvt")) {
                    verseRefList = VerseReferences.load(context, bookId + "@" + chapter + "@", "9");
                }
            } catch (final Exception ignored) {
            }
            return "Done!";
        }

        /**
         * Builds the left column and then starts the right one, which needs verseViews and
         * verseCursor's count. Rows follow the same text rules as in LoadVerseTextTask. After the
         * last verse come the read toggle button and an empty row with 750 px bottom padding. Then
         * it adds the scroll restore listener and, when the arguments carry "audiodownload",
         * starts playback of the new chapter.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            try {
                final int sidePixels = (int) (12 * getResources().getDisplayMetrics().density + 0.5f);
                // At this point verseCount is the main chapter's verse count; the right column
                // task lowers it to the shorter column.
                verseCount = verseCursor.getCount();

                if (versionCode.contentEquals("niv")) {
                    for (int i = 0; i < verseCursor.getCount(); i++) {
                        verseCursor.moveToPosition(i);
                        Log.v("BANCO: ", verseCursor.getString(3));
                        int noteCount = verseCursor.getString(3).split("<n>", -1).length - 1;
                        verseNoteCounts[i] = noteCount;
                    }
                }

                // An empty main chapter shows one message row, chosen by whether the book index is
                // at most 38.
                if (verseCursor.getCount() == 0) {
                    verseViews = new TextView[1];
                    verseViews[0] = new TextView(context);
                    String biblevt;
                    if (ThemeHelper.bookIndex(bookId) <= 38) {
                        biblevt = getString(R.string.biblent);
                    } else {
                        biblevt = getString(R.string.biblevt);
                    }
                    verseViews[0].setText(Html.fromHtml(biblevt));

                    verseViews[0].setLayoutParams(new TableRow.LayoutParams(
                            TableRow.LayoutParams.MATCH_PARENT,
                            TableRow.LayoutParams.WRAP_CONTENT));
                    verseViews[0].setTextSize(fontSize);
                    verseViews[0].setTypeface(typefaces[fontType]);
                    verseViews[0].setTextColor(ThemeHelper.textColor(getActivity(), themeMode));
                    verseViews[0].isFocusable();

                    if (verseCursor.getCount() - 1 == 0) {
                        verseViews[0].setPadding(sidePixels, 0, sidePixels, verseSpacing);
                    } else {
                        verseViews[0].setPadding(sidePixels, 0, sidePixels, verseSpacing);
                    }

                    verseViews[0].setId(0);
                    versesLayout.addView(verseViews[0]);
                }

                for (int i = 0; i < verseCursor.getCount(); i++) {
                    verseCursor.moveToPosition(i);
                    verseViews[i] = new TextView(context);
                    // For "niv", rows with notes show a bold "{}" per note and keep both HTML
                    // forms for refreshVerseColors; rows without notes show plain text.
                    if (versionCode.contentEquals("niv")) {
                        if (verseNoteCounts[i] > 0) {
                            Log.v("BANCO: 1", "" + verseNoteCounts[i]);
                            verseViews[i].setText(Html.fromHtml("<b>"
                                    + verseCursor.getString(2) + ".</b> "
                                    + verseCursor.getString(3).replace("\ufffd", "\u00e0").replace("{~}", "").replaceAll("(?<=<n>).*?(?=</n>)", "<b>{}</b>")));
                            verseHtml[i] = "<b>" + verseCursor.getString(2) + ".</b> "
                                    + verseCursor.getString(3).replace("\ufffd", "\u00e0").replace("{~}", "").replaceAll("<n>", "<b>{ ").replaceAll("</n>", " }</b>");
                            verseHtmlAlt[i] = "<b>" + verseCursor.getString(2) + ".</b> "
                                    + verseCursor.getString(3).replace("\ufffd", "\u00e0").replace("{~}", "").replaceAll("(?<=<n>).*?(?=</n>)", "<b>{}</b>");
                        } else {
                            verseViews[i].setText(Html.fromHtml("<b>"
                                    + verseCursor.getString(2) + ".</b> "
                                    + verseCursor.getString(3).replace("\ufffd", "\u00e0").replace("{~}", "").replaceAll("(?<=<n>).*?(?=</n>)", "")));
                        }
                    } else {
                        String versiculoNumber = verseCursor.getString(2);
                        if (versionCode.contentEquals("ntlh") || versionCode.contentEquals("msgpt")) {
                            versiculoNumber = verseCursor.getString(4);
                        }
                        String verseText = "<b>" + versiculoNumber + ".</b> "
                                + verseCursor.getString(3).replace("\ufffd", "\u00e0").replace("{~}", "").replaceAll("(?<=<n>).*?(?=</n>)", "");
                        if (jesusRed) {
                            verseText = verseText.replace("<J>", "<font color=\"#901f32\">").replace("</J>", "</font>");
                        }
                        if (!versionCode.contentEquals("ntlh") && !versionCode.contentEquals("msgpt")) {
                            verseViews[i].setText(Html.fromHtml(verseText));
                        } else {
                            verseViews[i].setText(Html.fromHtml(verseText.replace("\n", "<br />")));
                            Log.v("Split", "Tamanho: " + verseCursor.getString(3).length());
                            if (verseCursor.getString(3).length() == 0) {
                                verseViews[i].setVisibility(View.VISIBLE);
                            }
                        }
                    }

                    verseViews[i].setLayoutParams(new TableRow.LayoutParams(
                            TableRow.LayoutParams.MATCH_PARENT,
                            TableRow.LayoutParams.WRAP_CONTENT));
                    if (Build.VERSION.SDK_INT >= 18) {
                        verseViews[i].setTextDirection(View.TEXT_DIRECTION_ANY_RTL);
                    }
                    verseViews[i].setTextSize(fontSize);
                    verseViews[i].setTypeface(typefaces[fontType]);
                    verseViews[i].setTextColor(ThemeHelper.textColor(getActivity(), themeMode));
                    verseViews[i].isFocusable();
                    verseViews[i].setOnClickListener(verseClickListener);
                    if (i == verseCursor.getCount() - 1) {
                        verseViews[i].setPadding(sidePixels, 0, sidePixels, verseSpacing);
                    } else {
                        verseViews[i].setPadding(sidePixels, 0, sidePixels, verseSpacing);
                    }

                    verseViews[i].setId(i);
                    // The colour is looked up by the verse number from the cursor, matching the
                    // keys that setVerseColor writes.
                    verseColor = prefs
                            .getString("cores_"
                                    + ThemeHelper.bookIndex(bookId)
                                    + "_"
                                    + chapter
                                    + "_"
                                    + verseCursor.getString(2), "");
                    verseViews[i].setBackgroundColor(ThemeHelper.markerBackground(verseColor, getActivity()));
                    verseViews[i].setTextColor(ThemeHelper.markerTextColor(verseColor, getActivity(), themeMode));

                    versesLayout.addView(verseViews[i]);

                    verseNote = prefs.getString("anotacoes_"
                            + ThemeHelper.bookIndex(bookId) + "_" + chapter
                            + "_" + verseCursor.getString(2), "");
                    verseNumberText = verseCursor.getString(2);
                    if (verseNote != "") {
                        noteMarkerViews[i] = new TextView(context);
                        noteMarkerViews[i].setText(getString(R.string.anotacoes_texto));
                        noteMarkerViews[i].setLayoutParams(new TableRow.LayoutParams(
                                TableRow.LayoutParams.MATCH_PARENT,
                                TableRow.LayoutParams.WRAP_CONTENT));
                        noteMarkerViews[i].setTextSize(fontSize);
                        noteMarkerViews[i].setTextColor(ThemeHelper.attrColor(context, com.google.ads.mediation.inmobi.R.attr.colorAccent));
                        noteMarkerViews[i].setOnClickListener(noteClickListener);
                        noteMarkerViews[i].setId(i);
                        noteMarkerViews[i].setPadding(sidePixels, 0, sidePixels, 0);

                        versesLayout.addView(noteMarkerViews[i]);
                    }

                    // Only the last verse is followed by the read toggle and the bottom spacer.
                    if (i == verseCursor.getCount() - 1) {
                        readButtons[i] = new Button(context);
                        LinearLayout.LayoutParams button = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT
                        );
                        readButtons[i].setLayoutParams(button);

                        readButtons[i].setGravity(Gravity.CENTER);
                        readButtons[i].setId(com.tappx.sdk.android.R.id.hybrid);
                        // The label offers the opposite of the current state: a read chapter shows
                        // the "not read" action.
                        if (isRead) {
                            readButtons[i].setText(getString(R.string.progress_naolido));
                        } else {
                            readButtons[i].setText(getString(R.string.progress_lido));
                        }
                        final int position = i;
                        readButtons[i].setOnClickListener((view) -> toggleRead(position, view));

                        versesLayout.addView(readButtons[i]);

                        // The empty spacer's 750 px bottom padding lets the last verse scroll up
                        // off the bottom edge.
                        TextView bottomSpacer = new TextView(context);
                        bottomSpacer.setText("");
                        bottomSpacer.setLayoutParams(new TableRow.LayoutParams(
                                TableRow.LayoutParams.MATCH_PARENT,
                                TableRow.LayoutParams.WRAP_CONTENT));
                        bottomSpacer.setTextSize(fontSize);
                        bottomSpacer.setTextColor(ThemeHelper.attrColor(context, com.google.ads.mediation.inmobi.R.attr.colorAccent));
                        bottomSpacer.setId(i);
                        bottomSpacer.setPadding(sidePixels, 0, sidePixels, 750);
                        versesLayout.addView(bottomSpacer);
                    }
                }

                Log.v("Tempo", "onCreateView 1 FIM VERSE");

                if (chapter == null) {
                    chapter = 1;
                }
                verseCursor.close();
                versesLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Same one-time restore as in onResume, for the first load, when onResume
                        // found no rows yet.
                        if (scrollPending == 1) {
                            Log.v("Entrei ------------>", "RESUME Tree");
                            verse = prefs.getInt("ver", 1);
                            Log.v("Entrei ------------>", "RESUME " + verse);
                            int[] location = new int[2];
                            int[] scrollLocation = new int[2];
                            if (verse == null) {
                                verse = 1;
                            }
                            if (verseViews.length < verse) {
                                verse = 1;
                            }
                            if (verseViews.length > 0 && verseViews[verse - 1] != null) {
                                if (verseViews.length < verse - 1) {
                                    verse = verseViews.length;
                                }
                                Log.v("Entrei ------------>", "RESUME VER " + verse);
                                verseViews[verse - 1].getLocationOnScreen(location);
                                ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.scrollView1);
                                scrollView.getLocationOnScreen(scrollLocation);
                                Log.d("Entrei ------------>", scrollLocation[1] + " " + location[1]);
                                if (location[1] > scrollLocation[1]) {
                                    if (verse == 1) {
                                        scrollView.scrollTo(0, 0);
                                    } else {
                                        scrollView.scrollTo(0, location[1] - scrollLocation[1]);
                                    }
                                }
                            }
                        }
                        scrollPending = 0;
                    }
                });
                // updateAudioProgress sets "audiodownload" when a chapter's audio ended, so
                // playback continues in this next chapter.
                Bundle arguments = getArguments();
                if (arguments != null && Boolean.valueOf(arguments.getBoolean("audiodownload", false))) {
                    playAudio(false);
                }
                // The right column starts only now, because it sizes and aligns its rows against
                // verseViews.
                new LoadVerseTextTask().execute(new Void[0]);
                progressBar.setVisibility(View.GONE);
            } catch (Exception ignored) {
            }
        }

        /**
         * Shows the progress bar that onPostExecute hides once the rows are in place.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }
    }
}
