/*
 * Hosts the shared buy fragment, set up for the MSG version with its product SKU, the "compra_msg"
 * purchase flag and the MSG title.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.mensagem;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.pelnevio.bibleoffline_pt_kja.R;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.nivlivebuy.NivBuyFragment;

/** The buy screen of the MSG version (flag compra_msg, which the version list reads). */
public class BuyMsgActivity extends AppCompatActivity {
    public static final String SKU_MSG = "com.pelnevio.bibleoffline_pt_kja.item.msgpt";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy);
        setTitle(R.string.msgbuytitle);
        // The fragment is added only on first creation; after recreation the fragment manager
        // restores it, and replacing it would discard its state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.buy_container, NivBuyFragment.newInstance(SKU_MSG, "compra_msg", R.string.msgbuytitle))
                    .commit();
        }
    }
}
