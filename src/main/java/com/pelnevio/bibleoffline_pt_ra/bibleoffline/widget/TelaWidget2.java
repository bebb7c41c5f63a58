/*
 * Home-screen widget that shows one randomly chosen verse from the "verseswidget" resource array.
 * The verse is fetched from the bible database and placed in a layout chosen by the widget's
 * minimum height, from widgetsmall up to widgetlarge4. For every widget id, onUpdate and
 * onAppWidgetOptionsChanged build a WidgetUpdateTask and call its run() in place. The constructor
 * selects the RemoteViews, and run() sets the reference, the cleaned text and a click intent
 * carrying book, chapter and verse before pushing the views. The verses and bibleDb fields belong
 * to the provider and are rewritten on every run, and an Exception in run is swallowed after the
 * cursor and database are closed.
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
public class TelaWidget2 extends AppWidgetProvider {
    /**
     * Localized book names for the chosen version; each run reloads them before indexing with
     * ThemeHelper.bookIndex.
     */
    String[] verses;
    /**
     * Per-run helper, nulled at the start of run so the catch only closes what that run opened.
     */
    BibleDatabaseHelper bibleDb;

    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Updates run one after another on the calling thread; nothing is scheduled.
        for (int widgetId : appWidgetIds) {
            TelaWidget2.WidgetUpdateTask task = new TelaWidget2.WidgetUpdateTask(context, appWidgetManager, widgetId);
            task.run();
            Log.i("ImagesWidgetProvider", "onUpdate " + widgetId);
        }
    }

    /**
     * Maps a size in dp to cells as (length + 30) / 70, with the int cast truncating: 30 gives 0,
     * 60 gives 1, 120 gives 2, 200 gives 3, 300 gives 4.
     */
    private static int computeRows(int length) {
        int min = 50;
        int padding = 30;
        return (int) (Math.ceil((double) length + padding) / (min + 20));
    }

    /**
     * Height alone picks the layout; columns only feeds the log. 0 or 1 rows give widgetsmall, 2
     * gives widget, 3 gives widgetlarge2, 4 gives widgetlarge3, and anything larger gives
     * widgetlarge4.
     */
    private RemoteViews buildRemoteViews(Context context, int minWidth, int minHeight) {
        int rows = computeRows(minHeight);
        int columns = computeRows(minWidth);
        Log.d("ImagesWidgetProvider", "Rows: " + rows + " Columms: " + columns);

        RemoteViews widgetView;
        if (rows <= 1) {
            // small widget
            widgetView = new RemoteViews(context.getPackageName(), R.layout.widgetsmall);
        } else if (rows == 2) {
            widgetView = new RemoteViews(context.getPackageName(), R.layout.widget);
        } else if (rows == 3) {
            widgetView = new RemoteViews(context.getPackageName(), R.layout.widgetlarge2);
        } else if (rows == 4) {
            widgetView = new RemoteViews(context.getPackageName(), R.layout.widgetlarge3);
        } else {
            widgetView = new RemoteViews(context.getPackageName(), R.layout.widgetlarge4);
        }


        return widgetView;
    }

    /**
     * Pushes an empty layout matching the new size, then runs a new task that rebuilds views from
     * the same options and fills them.
     */
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        Log.d("ImagesWidgetProvider", "Changed dimensions");
        Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
        int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
        int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        appWidgetManager.updateAppWidget(appWidgetId, buildRemoteViews(context, minWidth, minHeight));
        TelaWidget2.WidgetUpdateTask task = new TelaWidget2.WidgetUpdateTask(context, appWidgetManager, appWidgetId);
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
     * Extends TimerTask but is only constructed and run directly. Built for one widget id, it
     * holds the views that run() fills and sends.
     */
    private class WidgetUpdateTask extends TimerTask {
        RemoteViews views;
        int widgetId;
        AppWidgetManager appWidgetManager;
        Context context;

        public WidgetUpdateTask(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
            this.appWidgetManager = appWidgetManager;
            this.context = context;
            // From Jelly Bean on, the widget's reported size drives the layout; before that,
            // widgetsmall is used.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
                int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
                int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
                views = buildRemoteViews(context, minWidth, minHeight);
            } else {
                views = new RemoteViews(context.getPackageName(), R.layout.widgetsmall);
            }
            this.widgetId = appWidgetId;
        }

        public void run() {

            Cursor cursor = null;
            // Reset so a failure before the helper is created does not close one left by a
            // previous run.
            bibleDb = null;
            try {
                // Recover Shared Preferences
                SharedPreferences prefs = context.getSharedPreferences("Options", Context.MODE_PRIVATE);

                // With no stored "versaob" value, the default version string resource is used.
                String versao = prefs.getString("versaob", context.getResources().getString(R.string.versaob));
                verses = ThemeHelper.bookNames(versao, context);
                // Create Bible Database link
                bibleDb = new BibleDatabaseHelper(context);
                // A failed creation becomes an Error, which is outside catch (Exception) and
                // escapes to the caller.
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

                // Each entry is book|chapter|verse. An empty array or an entry with under three
                // fields throws, which ends the run in the catch block.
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

                // Exact match on book, chapter and verse as bound arguments; if no row exists, the
                // getString calls throw and the widget is not updated.
                cursor = database.query("bible", columns, queryCategory, new String[]{rr[0], rr[1], rr[2]}, null, null, null);
                cursor.moveToPosition(0);

                Log.i("ImagesWidgetProvider", "---------------------------------->" + cursor.getString(0));

                // The stored book value is turned into an index into the localized names.
                String livro = (verses[ThemeHelper.bookIndex(cursor.getString(0))]);
                String capitulo = cursor.getString(1);
                String versiculo = cursor.getString(2);
                String textook = cursor.getString(3);
                String fornatedText = "";

                // Replacement characters become "à", "{~}" markers go, and the lazy lookaround
                // regex empties each <n> ... </n> span but keeps the tags, which Html.fromHtml
                // then drops. Example: "x<n>a</n>y<n>b</n>z" becomes "x<n></n>y<n></n>z" and
                // renders as "xyz".
                textook = textook.replace("\uFFFD", "à");
                textook = textook.replace("{~}", "");
                String regex = "(?<=<n>).*?(?=</n>)";
                textook = textook.replaceAll(regex, "");
                String formated = Html.fromHtml(textook) + "";

                fornatedText += "" + formated;
                // The heading is book, " - ", chapter, ".", verse and ":", e.g. "Name - 1.1:".
                views.setTextViewText(R.id.w_title_verse, livro + " - " + capitulo + "." + versiculo + ":");
                views.setTextViewText(R.id.w_verse, fornatedText);

                // A missing value or 1 selects the drawer activity; other values select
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
                // widgetId as request code keeps one PendingIntent per widget, and
                // FLAG_UPDATE_CURRENT puts the new verse's extras into it.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, widgetId, wintent, PendingIntent.FLAG_UPDATE_CURRENT);

                views.setOnClickPendingIntent(R.id.w_widget_click, pendingIntent);
                appWidgetManager.updateAppWidget(widgetId, views);
                // Resources are closed after the push on success, and in the catch block on
                // failure, where the exception is dropped without logging.
                cursor.close();
                bibleDb.close();

            } catch (Exception e) {
                if (cursor != null) {
                    cursor.close();
                }
                if (bibleDb != null) {
                    bibleDb.close();
                }
            }
        }
    }
}
