/*
 * Renders one verse or range as a square picture and shares it as a PNG. onCreate reads book,
 * chapter and verses from the extras, loads the verse texts from the Bible database joined by
 * spaces, and builds the reference from the book name in the chosen version. drawPicture lays out
 * text and reference on a 720-pixel square; the button's share writes that picture to the cache
 * and sends it through a FileProvider uri with the reference as text. The fields picture, text and
 * reference carry this state from onCreate to share.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.share;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.pelnevio.bibleoffline_pt_kja.R;
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import app.bible.offline.data.db.helper.BibleDatabaseHelper;

/**
 * Shares a verse as a picture. Extras: livrod = book code, capd = chapter, verd = verse or
 * "first-last"; sver is handed on by some callers and not needed here. The verse text comes from
 * the Bible database; the picture holds the text and the reference.
 */
public class ShareImageActivity extends AppCompatActivity {

    Bitmap picture;
    String text = "";
    String reference = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_image);
        Bundle extras = getIntent().getExtras();
        // String.valueOf keeps the extra whether it was put as text or as a number; a missing key
        // becomes the text "null".
        String book = extras == null ? "01O" : String.valueOf(extras.get("livrod"));
        String chapter = extras == null ? "1" : String.valueOf(extras.get("capd"));
        String verses = extras == null ? "1" : String.valueOf(extras.get("verd"));
        SharedPreferences prefs = getSharedPreferences("Options", Context.MODE_PRIVATE);
        String version = prefs.getString("versaob", getString(R.string.versaob));
        // "3-5" gives first 3 and last 5; "3" gives a single element, so first and last are both
        // 3.
        String[] first_last = verses.split("-");
        String last = first_last[first_last.length - 1].trim();
        BibleDatabaseHelper dbHelper = new BibleDatabaseHelper(this);
        try {
            dbHelper.createDatabase();
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery("select texto from bible where livro = ? and capitulo = ? and versiculo >= ? and versiculo <= ? order by versiculo",
                    new String[]{book, chapter, first_last[0].trim(), last});
            StringBuilder sb = new StringBuilder();
            try {
                while (cursor.moveToNext()) {
                    // Verses are joined by one space, so the picture shows a single paragraph.
                    if (sb.length() > 0) sb.append(' ');
                    // Drops the "{~}" marker and anything inside angle brackets, so only plain
                    // text is drawn.
                    sb.append(cursor.getString(0).replace("\ufffd", "\u00e0").replace("{~}", "")
                            .replaceAll("<[^>]*>", ""));
                }
            } finally {
                cursor.close();
            }
            text = sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            dbHelper.close();
        }
        reference = ThemeHelper.bookNames(version, this)[ThemeHelper.bookIndex(book)] + " " + chapter + ":" + verses;
        picture = drawPicture(text, reference);
        ((ImageView) findViewById(R.id.shareImage)).setImageBitmap(picture);
        ((Button) findViewById(R.id.shareImageButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share();
            }
        });
    }

    /** The verse in white on a dark square, the reference under it. */
    static Bitmap drawPicture(String text, String reference) {
        int size = 720, margin = 60;
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(0x1f, 0x3a, 0x5f));
        TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(40);
        // Width is 600 pixels after two 60-pixel margins; the two newlines leave a blank line
        // between text and reference.
        StaticLayout layout = new StaticLayout(text + "\n\n" + reference, paint, size - 2 * margin,
                Layout.Alignment.ALIGN_CENTER, 1.1f, 0f, false);
        // Centers the block: a 300-pixel layout starts at (720 - 300) / 2 = 210; a layout taller
        // than 600 starts at the 60-pixel margin.
        canvas.translate(margin, Math.max(margin, (size - layout.getHeight()) / 2f));
        layout.draw(canvas);
        return bitmap;
    }

    void share() {
        try {
            File dir = new File(getCacheDir(), "images");
            // Each share overwrites the same verse.png in this folder.
            dir.mkdirs();
            File file = new File(dir, "verse.png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            // FileProvider maps the file to a content uri through the provider with this
            // authority; the file must lie under a path that provider shares.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", file);
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("image/png");
            send.putExtra(Intent.EXTRA_STREAM, uri);
            send.putExtra(Intent.EXTRA_TEXT, reference);
            // Lets the receiving app read the content uri.
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(send, getString(R.string.share)));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
