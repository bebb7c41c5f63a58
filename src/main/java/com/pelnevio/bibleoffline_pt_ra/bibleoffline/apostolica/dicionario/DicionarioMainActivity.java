package com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica.dicionario;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The Apostolic menu's dictionary is the app's Bible dictionary (dicionario.DicionarioActivity):
 * this entry hands on to it, named by class so that this file does not wait for that screen's build.
 */
public class DicionarioMainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent().setClassName(this, "com.pelnevio.bibleoffline_pt_ra.bibleoffline.dicionario.DicionarioActivity");
        if (getIntent().getExtras() != null) intent.putExtras(getIntent().getExtras());
        startActivity(intent);
        finish();
    }
}
