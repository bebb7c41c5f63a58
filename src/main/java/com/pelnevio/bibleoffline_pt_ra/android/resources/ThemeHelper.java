package com.pelnevio.bibleoffline_pt_ra.android.resources;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.util.TypedValue;

import com.pelnevio.bibleoffline_pt_kja.R;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * The app's shared helper: book codes ("01O".."39O", "40N".."66N" for indices 0..65), book names,
 * chapter counts, the theme for the "modo" preference, verse marker colours, version languages,
 * the base address of downloads, links and the reading-plan date rules.
 */
public final class ThemeHelper {

    /** System property that points downloads at a server; runs set it to this machine. */
    public static final String BASE_URL_PROPERTY = "bibleoffline.baseUrl";
    static final String DEFAULT_BASE_URL = "http://127.0.0.1:8765";

    private static final int OLD_TESTAMENT_BOOKS = 39;

    private static final int[] CHAPTERS = {
            50, 40, 27, 36, 34, 24, 21, 4, 31, 24, 22, 25, 29, 36, 10, 13, 10, 42, 150, 31, 12, 8,
            66, 52, 5, 48, 12, 14, 3, 9, 1, 4, 7, 3, 3, 3, 2, 14, 4,
            28, 16, 24, 21, 28, 16, 16, 13, 6, 6, 4, 4, 5, 3, 6, 4, 3, 1, 13, 5, 5, 3, 5, 1, 1, 1, 22};

    // Abbreviations that links and references use, in book order.
    private static final List<String> ABBREV_PT = Arrays.asList(("gn ex lv nm dt js jz rt 1sm 2sm 1rs 2rs 1cr 2cr ed ne et"
            + " jó sl pv ec ct is jr lm ez dn os jl am ob jn mq na hc sf ag zc ml mt mc lc jo at rm 1co 2co gl ef fp cl"
            + " 1ts 2ts 1tm 2tm tt fm hb tg 1pe 2pe 1jo 2jo 3jo jd ap").split(" "));
    private static final List<String> ABBREV_EN = Arrays.asList(("gen exo lev num deu jos jdg rut 1sa 2sa 1ki 2ki 1ch 2ch"
            + " ezr neh est job psa pro ecc sng isa jer lam ezk dan hos jol amo oba jon mic nam hab zep hag zec mal"
            + " mat mrk luk jhn act rom 1co 2co gal eph php col 1th 2th 1ti 2ti tit phm heb jas 1pe 2pe 1jn 2jn 3jn"
            + " jud rev").split(" "));

    private static final Set<String> ENGLISH = new HashSet<>(Arrays.asList("niv", "kjv", "nkjv", "esv", "asv", "web", "nlt", "nasb", "bbe"));
    private static final Set<String> SPANISH = new HashSet<>(Arrays.asList("rvr95", "rvr1960", "nvies", "rvc", "lbla", "nbv"));

    // Books whose notes and introductions are open without the apostolica purchase.
    private static final Set<String> FREE_BOOKS = new HashSet<>(Arrays.asList("01O", "40N"));

    // Reading-plan kinds, by plan code.
    private static final Set<String> DEVOTIONAL_PLANS = new HashSet<>(Arrays.asList("conhecendojesus"));
    private static final Set<String> FIRST_DAY_DEVOTIONAL_PLANS = new HashSet<>(Arrays.asList("marriage", "apo_plano1"));
    private static final Set<String> WEEKLY_DEVOTIONAL_PLANS = new HashSet<>(Arrays.asList("cronologica", "apo_semanal"));
    private static final Set<String> HIDDEN_PLANS = new HashSet<>(Arrays.asList("pascoa", "apo_oculto"));

    private static final String[] MARKER_NAMES = {"amarelo", "vermelho", "verde", "azul", "laranja", "rosa", "roxo"};
    private static final int[] MARKER_COLORS = {R.color.anotacoes_bible_offline_amarelo, R.color.anotacoes_bible_offline_vermelho,
            R.color.anotacoes_bible_offline_verde, R.color.anotacoes_bible_offline_azul, R.color.anotacoes_bible_offline_laranja,
            R.color.anotacoes_bible_offline_rosa, R.color.anotacoes_bible_offline_roxo};

    // Theme per "modo" value 0..15 (white, black, red, pink, purple, deep purple, indigo, blue,
    // light blue, cyan, teal, green, orange, brown, blue grey, soft black).
    private static final int[] THEMES = {R.style.AppTheme, R.style.Tema_1, R.style.Tema_2, R.style.Tema_3, R.style.Tema_4,
            R.style.Tema_5, R.style.Tema_6, R.style.Tema_7, R.style.Tema_8, R.style.Tema_9, R.style.Tema_10, R.style.Tema_11,
            R.style.Tema_12, R.style.Tema_13, R.style.Tema_14, R.style.Tema_15};
    private static final int[] THEMES_NO_ACTION_BAR = {R.style.AppTheme_NoActionBar, R.style.Tema_1_NoActionBar,
            R.style.Tema_2_NoActionBar, R.style.Tema_3_NoActionBar, R.style.Tema_4_NoActionBar, R.style.Tema_5_NoActionBar,
            R.style.Tema_6_NoActionBar, R.style.Tema_7_NoActionBar, R.style.Tema_8_NoActionBar, R.style.Tema_9_NoActionBar,
            R.style.Tema_10_NoActionBar, R.style.Tema_11_NoActionBar, R.style.Tema_12_NoActionBar, R.style.Tema_13_NoActionBar,
            R.style.Tema_14_NoActionBar, R.style.Tema_15_NoActionBar};

    private ThemeHelper() {
    }

    // ---- books ----

    /** Index 0..65 of a book code such as "01O" or "43N"; 0 when the code does not parse. */
    public static int bookIndex(String code) {
        try {
            int n = Integer.parseInt(code.substring(0, 2));
            return n >= 1 && n <= CHAPTERS.length ? n - 1 : 0;
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** Book code of index 0..65: "01O".."39O" for the Old Testament, "40N".."66N" for the New. */
    public static String bookCode(int index) {
        return String.format(Locale.ROOT, "%02d%s", index + 1, index < OLD_TESTAMENT_BOOKS ? "O" : "N");
    }

    public static int chapterCount(String code) {
        return CHAPTERS[bookIndex(code)];
    }

    /**
     * Counts the book's chapters marked read ("read_<book>_<chapter>") and stores the count as
     * "readtotal_<book>", as the split reader's read button does; the progress screen adds these up.
     */
    public static int storeReadTotal(SharedPreferences prefs, String code) {
        int read = 0;
        for (int i = 1; i <= chapterCount(code); i++) {
            if (prefs.getBoolean("read_" + code + "_" + i, false)) {
                read++;
            }
        }
        prefs.edit().putInt("readtotal_" + code, read).commit();
        return read;
    }

    /** Book code from a link or reference part: a code ("43N"), a number 1..66 or an abbreviation ("jo 3:16"). */
    public static String bookFromLink(String token) {
        String t = token == null ? "" : token.trim().toLowerCase(Locale.ROOT);
        t = t.replaceAll("\\s+\\d+([:.].*)?$", "").replace(" ", "");
        if (t.matches("\\d\\d[on]")) {
            return t.toUpperCase(Locale.ROOT);
        }
        if (t.matches("\\d{1,2}")) {
            int n = Integer.parseInt(t);
            if (n >= 1 && n <= CHAPTERS.length) {
                return bookCode(n - 1);
            }
        }
        int i = ABBREV_PT.indexOf(t);
        if (i < 0) {
            i = ABBREV_EN.indexOf(t);
        }
        return bookCode(Math.max(i, 0));
    }

    /** Book names in the version's language. */
    public static String[] bookNames(String version, Context context) {
        return context.getResources().getStringArray(bookNamesArray(version));
    }

    public static int bookNamesArray(String version) {
        switch (language(version)) {
            case "en":
                return R.array.livros_en;
            case "es":
                return R.array.livros_es;
            default:
                return R.array.livros_pt;
        }
    }

    /** Whether a book's notes and introduction can be read: free books, or any book once bought. */
    public static boolean isBookUnlocked(String code, Boolean purchased) {
        return Boolean.TRUE.equals(purchased) || FREE_BOOKS.contains(code);
    }

    // ---- versions and languages ----

    static String language(String version) {
        String v = version == null ? "" : version.toLowerCase(Locale.ROOT);
        if (ENGLISH.contains(v)) {
            return "en";
        }
        return SPANISH.contains(v) ? "es" : "pt";
    }

    /** True when the version is {@code key} itself or is written in language {@code key}. */
    public static boolean checkLanguage(String version, String key) {
        return key != null && (key.equals(version) || key.equals(language(version)));
    }

    /** Collection name for a language: the base name for Portuguese, else base_language. */
    public static String checkLingua(String version, String locale, String base) {
        String lang = locale == null || locale.isEmpty() ? language(version) : locale;
        return lang.startsWith("pt") ? base : base + "_" + lang;
    }

    public static boolean isPortuguese(String version) {
        return checkLanguage(version, "pt");
    }

    public static boolean isEnglishVersion(String version) {
        return checkLanguage(version, "en");
    }

    /** Hymnals are in Portuguese, so they come with the Portuguese versions. */
    public static boolean hasHinario(String version) {
        return isPortuguese(version);
    }

    public static String versionLabel(String version) {
        return version == null ? "" : version.toUpperCase(Locale.ROOT);
    }

    /** Puts the app's resources in the version's language. */
    public static void applyLocale(String version, Context context) {
        Resources res = context.getResources();
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(new Locale(language(version)));
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    public static String copyright(String version, Context context) {
        return stringNamed(context, "copyright_" + version, R.string.copyright_padrao);
    }

    public static String audioCopyright(String version, Context context) {
        return stringNamed(context, "copyright_audio_" + version, R.string.copyright_audio_padrao);
    }

    private static String stringNamed(Context context, String name, int fallback) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return context.getString(id != 0 ? id : fallback);
    }

    /** Lyrics as the JSON holds them, with escaped line breaks made real. */
    public static String formatLyrics(String lyrics) {
        return lyrics == null ? "" : lyrics.replace("\\n", "\n").trim();
    }

    // ---- themes and colours ----

    private static int mode(Integer mode) {
        return mode == null || mode < 0 || mode >= THEMES.length ? 0 : mode;
    }

    /** Theme for a "modo" value; with an action bar, or without one for screens with their own toolbar. */
    public static int themeFor(Integer mode, Boolean actionBar) {
        return Boolean.FALSE.equals(actionBar) ? THEMES_NO_ACTION_BAR[mode(mode)] : THEMES[mode(mode)];
    }

    public static int getDialogTheme(Integer mode, Boolean unused) {
        return isDarkMode(mode) ? R.style.Tema_Dialog_Escuro : R.style.Tema_Dialog;
    }

    /** The black themes (1 and 15) are dark: toolbar icons and text are drawn white on them. */
    public static boolean isDarkMode(Integer mode) {
        int m = mode(mode);
        return m == 1 || m == 15;
    }

    public static int backgroundResource(Context context, Integer mode) {
        return isDarkMode(mode) ? R.color.tema_fundo_escuro : R.color.tema_fundo_claro;
    }

    public static int backgroundColor(Context context, Integer mode) {
        return context.getResources().getColor(backgroundResource(context, mode));
    }

    public static int panelColor(Context context, Integer mode) {
        return context.getResources().getColor(isDarkMode(mode) ? R.color.tema_painel_escuro : R.color.tema_painel_claro);
    }

    public static int textColor(Context context, Integer mode) {
        return context.getResources().getColor(isDarkMode(mode) ? R.color.tema_texto_escuro : R.color.tema_texto_claro);
    }

    /** Colour that a theme attribute (colorAccent, colorPrimary...) resolves to in the context's theme. */
    public static int attrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.resourceId != 0 ? context.getResources().getColor(value.resourceId) : value.data;
    }

    /** Background of a verse marked with a colour name ("amarelo"...) or a custom hex ("ff8800"); transparent otherwise. */
    public static int markerBackground(String name, Context context) {
        int i = name == null ? -1 : Arrays.asList(MARKER_NAMES).indexOf(name);
        if (i >= 0) {
            return context.getResources().getColor(MARKER_COLORS[i]);
        }
        if ("cinza".equals(name)) { // the plan reader's highlight of a selected verse
            return Color.LTGRAY;
        }
        try {
            return Color.parseColor("#" + name);
        } catch (RuntimeException e) {
            return Color.TRANSPARENT;
        }
    }

    /** Text on a marked verse is black, or white on a dark custom colour; unmarked text follows the theme. */
    public static int markerTextColor(String name, Context context, Integer mode) {
        int background = markerBackground(name, context);
        if (Color.alpha(background) == 0) {
            return textColor(context, mode);
        }
        double light = 0.299 * Color.red(background) + 0.587 * Color.green(background) + 0.114 * Color.blue(background);
        return light < 110 ? Color.WHITE : Color.BLACK;
    }

    // ---- addresses and links ----

    /** Base address of downloads, without a trailing slash: the {@link #BASE_URL_PROPERTY} setting. */
    public static String baseUrl() {
        String url = System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL);
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /** Folder of the server's images and data files. */
    public static String resUrl() {
        return baseUrl() + "/res";
    }

    public static String termsUrl() {
        return baseUrl() + "/terms/";
    }

    public static String privacyUrl() {
        return baseUrl() + "/privacy/";
    }

    /** Sets the base address to its default unless a run has set it. */
    public static void initialize() {
        if (System.getProperty(BASE_URL_PROPERTY) == null) {
            System.setProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL);
        }
    }

    /** Shows a page in the app's web view screen. */
    public static void openUrl(Context context, String url, String title) {
        Intent intent = new Intent().setClassName(context, "com.pelnevio.bibleoffline_pt_ra.bibleoffline.contact.WebViewHelperActivity");
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** Opens a YouTube video by its id in the app or browser that handles it. */
    public static void openVideo(Context context, String videoId, String title) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://youtu.be/" + videoId));
        intent.putExtra(Intent.EXTRA_TITLE, title);
        context.startActivity(Intent.createChooser(intent, title));
    }

    /** Opens the plan's page on the site, where the plan's author can be reached. */
    public static void openPlanEditor(Context context, String planCode, String title) {
        openUrl(context, baseUrl() + "/plano/?codplano=" + Uri.encode(planCode), title);
    }

    /**
     * Push topics from the settings flags (1 subscribed, 0 not): "PT"/"EN" + plano, data, domingo,
     * news (data and news with the "Apo" suffix when the apostolica purchase is active), and
     * "verseday" by dayF. day is the stored "pushday" choice, which selects no topic of its own.
     */
    public static void applyPushSettings(Context context, String lang, Boolean apo, int domingoF, int dataF,
                                         int planoF, int newsF, int day, int dayF) {
        com.google.firebase.messaging.FirebaseMessaging messaging = com.google.firebase.messaging.FirebaseMessaging.getInstance();
        String prefix = "pt".equals(lang) ? "PT" : "EN";
        String suffix = Boolean.TRUE.equals(apo) ? "Apo" : "";
        String[] topics = {prefix + "plano", prefix + "data" + suffix, prefix + "domingo", prefix + "news" + suffix, "verseday"};
        int[] flags = {planoF, dataF, domingoF, newsF, dayF};
        for (int i = 0; i < topics.length; i++) {
            if (flags[i] == 1) {
                messaging.subscribeToTopic(topics[i]);
            } else {
                messaging.unsubscribeFromTopic(topics[i]);
            }
        }
    }

    // ---- reading plans ----

    /** Plan code without its kind prefix ("apo_", "internet_"). */
    public static String planName(String code) {
        return code == null ? "" : code.replaceFirst("^(apo_|internet_)", "");
    }

    public static String planInfo(String code, Context context) {
        return stringNamed(context, "info_" + planName(code), R.string.info_plano_padrao);
    }

    public static boolean isPlanHidden(String code) {
        return HIDDEN_PLANS.contains(code);
    }

    /** A devotional text opens every day of the plan. */
    public static boolean isDevotionalPlan(String code) {
        return DEVOTIONAL_PLANS.contains(code);
    }

    public static boolean hasDevotionalOnFirstDay(String code) {
        return FIRST_DAY_DEVOTIONAL_PLANS.contains(code);
    }

    /** A devotional text opens on the first day of each week. */
    public static boolean hasWeeklyDevotional(String code) {
        return WEEKLY_DEVOTIONAL_PLANS.contains(code);
    }

    // ---- dates ----

    public static Date addDays(Date date, int days) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTime();
    }

    public static Date startOfDay(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /** Whole days from one date to another; rounded, so a daylight-saving hour does not count. */
    public static int daysBetween(Date from, Date to) {
        return (int) Math.round((to.getTime() - from.getTime()) / (double) TimeUnit.DAYS.toMillis(1));
    }

    public static boolean isSameDay(Date a, Date b) {
        return startOfDay(a).equals(startOfDay(b));
    }
}
