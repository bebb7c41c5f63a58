package com.pelnevio.bibleoffline_pt_ra.bibleoffline.home;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelnevio.bibleoffline_pt_kja.R;

/**
 * Shown when a chapter is marked read: extras "livro" = book name, "cap" = chapter and
 * "readtotal" = how many chapters of that book are read now.
 */
public class CheckViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_view);
        String book = getIntent().getStringExtra("livro");
        int chapter = getIntent().getIntExtra("cap", 1);
        int readTotal = getIntent().getIntExtra("readtotal", 0);
        ((TextView) findViewById(R.id.checkTitle)).setText(getString(R.string.check_lido, book, chapter));
        ((TextView) findViewById(R.id.checkText)).setText(getResources().getQuantityString(R.plurals.check_total, readTotal, readTotal));
        ((Button) findViewById(R.id.checkButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
