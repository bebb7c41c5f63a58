package com.pelnevio.bibleoffline_pt_ra.bibleoffline.nivlivebuy;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.pelnevio.bibleoffline_pt_kja.R;

/** The NIV audio package's buy screen (the drawer's nivlive item, the audio gates). */
public class NivLiveBuyActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy);
        setTitle(R.string.nivbuydialogtitle);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.buy_container, new NivBuyFragment()).commit();
        }
    }
}
