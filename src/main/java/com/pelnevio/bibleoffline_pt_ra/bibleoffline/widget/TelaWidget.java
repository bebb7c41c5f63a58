/*
 * Home-screen widget that shows one verse picked at random from the "verseswidget" resource array.
 * The verse is looked up in the bible database and drawn in a layout chosen by the widget's
 * minimum height. For each widget id, onUpdate and onAppWidgetOptionsChanged create a
 * WidgetUpdateTask and call run() directly on the calling thread. The constructor chooses the
 * RemoteViews, and run() fills the reference and text, attaches a click intent carrying book,
 * chapter and verse, and pushes the views. The verses and bibleDb fields are shared with the task
 * and reset on each run, and an Exception inside run is logged after closing the cursor and
 * database.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.widget.RemoteViews;

import com.pelnevio.bibleoffline_pt_kja.R;
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.YourAppMainActivity;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.homedrawer.YourAppMainActivityDrawer;

import app.bible.offline.data.db.helper.BibleDatabaseHelper;

import java.io.IOException;
import java.util.Random;
import java.util.TimerTask;

/**
 * Implementation of App Widget functionality.
 */
public class TelaWidget extends AppWidgetProvider {

    /**
     * Book names for the preferred version, refilled by each run and indexed through
     * ThemeHelper.bookIndex.
     */
    String[] verses;
    /**
     * Helper for the current run; reset to null at its start so the failure path closes only a
     * helper that run itself opened.
     */
    BibleDatabaseHelper bibleDb;

    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Each id is filled synchronously; run() is called directly, not scheduled on a Timer.
        for (int widgetId : appWidgetIds) {
            WidgetUpdateTask task = new WidgetUpdateTask(context, appWidgetManager, widgetId);
            task.run();
            Log.i("ImagesWidgetProvider", "onUpdate " + widgetId);
        }
    }

    /**
     * Converts a dimension in dp to a cell count as (length + 30) / 70, truncated by the int cast.
     * Examples: 40 gives 1, 110 gives 2, 180 gives 3, 250 gives 4.
     */
    private static int computeRows(int length) {
        int min = 50;
        int padding = 30;
        return (int) (Math.ceil((double) length + padding) / (min + 20));
    }

    /**
     * Only the row count chooses the layout; columns is computed for the log alone. Rows of 1 or
     * less use the small layout, and 5 or more reuse widgetlarge4, the same as 4.
     */
    private RemoteViews buildRemoteViews(Context context, int minWidth, int minHeight) {
        int rows = computeRows(minHeight);
        int columns = computeRows(minWidth);
        Log.d("ImagesWidgetProvider", "Rows: " + rows + " Columms: " + columns);

        RemoteViews widgetView;
        if (rows <= 1) {
            // small widget
            widgetView = new RemoteViews(context.getPackageName(), R.layout.widget);
        } else if (rows == 2) {
            widgetView = new RemoteViews(context.getPackageName(), R.layout.widgetlarge2);
        } else if (rows == 3) {
            widgetView = new RemoteViews(context.getPackageName(), R.layout.widgetlarge3);
        } else if (rows == 4) {
            widgetView = new RemoteViews(context.getPackageName(), R.layout.widgetlarge4);
        } else {
            widgetView = new RemoteViews(context.getPackageName(), R.layout.widgetlarge4);
        }


        return widgetView;
    }

    /**
     * First pushes an unfilled layout sized for the new options, then a fresh task builds its own
     * views from those options and fills them.
     */
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        Log.d("ImagesWidgetProvider", "Changed dimensions");
        Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
        int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
        int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        appWidgetManager.updateAppWidget(appWidgetId, buildRemoteViews(context, minWidth, minHeight));
        WidgetUpdateTask task = new TelaWidget.WidgetUpdateTask(context, appWidgetManager, appWidgetId);
        task.run();
        Log.i("ImagesWidgetProvider", "onUpdate " + appWidgetId);

        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        Log.d("ImagesWidgetProvider", "onEnabled");
    }

    /**
     * Although it extends TimerTask, it is only run in place by the provider. The constructor
     * fixes the layout for one widget id; run() fills and pushes it.
     */
    private class WidgetUpdateTask extends TimerTask {
        RemoteViews views;
        int widgetId;
        AppWidgetManager appWidgetManager;
        Context context;

        public WidgetUpdateTask(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
            this.appWidgetManager = appWidgetManager;
            this.context = context;
            // On Jelly Bean and later the layout follows the widget's reported size; older systems
            // get the small layout.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
                int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
                int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
                views = buildRemoteViews(context, minWidth, minHeight);
            } else {
                views = new RemoteViews(context.getPackageName(), R.layout.widget);
            }
            this.widgetId = appWidgetId;
        }

        public void run() {

            Cursor cursor = null;
            // Cleared so the catch block never closes a helper from an earlier run.
            bibleDb = null;
            try {
                // Recover Shared Preferences
                SharedPreferences prefs = context.getSharedPreferences("Options", Context.MODE_PRIVATE);

                // The version falls back to the app's default string resource when no preference
                // is stored.
                String versao = prefs.getString("versaob", context.getResources().getString(R.string.versaob));
                verses = ThemeHelper.bookNames(versao, context);
                // Create Bible Database link
                bibleDb = new BibleDatabaseHelper(context);
                // An IOException is turned into an Error, which the catch (Exception) below does
                // not intercept, so it propagates out of run to the provider callback.
                try {
                    bibleDb.createDatabase();
                } catch (IOException ioe) {
                    throw new Error("Unable to create database");
                }

                try {
                    bibleDb.openDatabase();
                } catch (SQLException sqle) {
                    throw sqle;
                }

                // Entries have the form book|chapter|verse; an empty array or an entry with fewer
                // than three fields throws and lands in the catch below.
                String[] verseswidget = context.getResources().getStringArray(R.array.verseswidget);
                final int index = new Random().nextInt(verseswidget.length);
                String verseCall = verseswidget[index];
                final String[] rr = verseCall.split("\\|");

                Log.v(" Teste 1 ------> ", verseCall);
                Log.v(" Teste 2 ------> ", rr[0]);
                Log.v(" Teste 3 ------> ", rr[1]);
                Log.v(" Teste 4 ------> ", rr[2]);


                SQLiteDatabase database = bibleDb.getWritableDatabase();
                String[] columns = new String[]{"livro", "capitulo", "versiculo", "texto"};
                String queryCategory = "livro = ? and capitulo = ? and versiculo = ?";

                // The three fields are bound as arguments, so only an exact book, chapter and
                // verse match is read; with no row, the reads below throw and no views are pushed.
                cursor = database.query("bible", columns, queryCategory, new String[]{rr[0], rr[1], rr[2]}, null, null, null);
                cursor.moveToPosition(0);

                Log.i("ImagesWidgetProvider", "---------------------------------->" + cursor.getString(0));

                // bookIndex maps the stored book value to its index in the localized names.
                String livro = (verses[ThemeHelper.bookIndex(cursor.getString(0))]);
                String capitulo = cursor.getString(1);
                String versiculo = cursor.getString(2);
                String textook = cursor.getString(3);
                String fornatedText = "";

                // Cleans the stored text: the Unicode replacement character becomes "à", "{~}"
                // markers are dropped, and everything between <n> and </n> is removed. The
                // lookarounds keep the tags themselves, which Html.fromHtml then ignores. Example:
                // "a<n>12</n>b" becomes "a<n></n>b" and renders as "ab"; the lazy match removes
                // each note separately.
                textook = textook.replace("\uFFFD", "à");
                textook = textook.replace("{~}", "");
                String regex = "(?<=<n>).*?(?=</n>)";
                textook = textook.replaceAll(regex, "");
                String formated = Html.fromHtml(textook) + "";

                fornatedText += "" + formated;
                // The reference is shown as book, a dash, then chapter.verse and a colon, e.g.
                // "Name - 3.16:".
                views.setTextViewText(R.id.w_title_verse, livro + " - " + capitulo + "." + versiculo + ":");
                views.setTextViewText(R.id.w_verse, fornatedText);

                // The default 1 opens the drawer activity; any other stored value opens
                // YourAppMainActivity.
                Integer escolheumenu = prefs.getInt("escolheumenu", 1);
                Intent wintent;
                if(escolheumenu != 1){
                    wintent = new Intent(context, YourAppMainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                }else{
                    wintent = new Intent(context, YourAppMainActivityDrawer.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                }

                wintent.putExtra("livrow", rr[0]);
                wintent.putExtra("capw", rr[1]);
                wintent.putExtra("verw", rr[2]);
                // Using the widget id as request code gives each widget its own PendingIntent, and
                // FLAG_UPDATE_CURRENT replaces its extras with the newly chosen verse; otherwise
                // intents differing only in extras would share one.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, widgetId, wintent, PendingIntent.FLAG_UPDATE_CURRENT);

                views.setOnClickPendingIntent(R.id.w_widget_click, pendingIntent);
                appWidgetManager.updateAppWidget(widgetId, views);
                // Closed only after the views are pushed; the catch closes them when a step fails.
                cursor.close();
                bibleDb.close();

            } catch (Exception e) {
                if (cursor != null) {
                    cursor.close();
                }
                if (bibleDb != null) {
                    bibleDb.close();
                }
                Log.v("WIDGET", e.getMessage());
            }
        }
    }


}
