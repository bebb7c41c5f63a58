/*
 * Offers one paid store item for purchase and records ownership as a boolean flag in the "Options"
 * preferences. onCreateView reads the item id, flag key and title from the arguments, keeps the
 * buy button disabled and starts IabHelper setup; only a successful setup enables the button and
 * queries the inventory. A finished purchase and an inventory that already holds the item both end
 * in setPurchased, which writes the flag, asks for a backup and disables the button. onDestroyView
 * disposes the helper.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.nivlivebuy;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.vending.billing.util.IabHelper;
import com.pelnevio.bibleoffline_pt_kja.R;

/**
 * The buy panel of a paid package (by default the NIV audio): the buy button runs the store's
 * purchase flow for the item; a bought or already owned item sets its "Options" flag
 * (compra_niv), which the audio gates read.
 */
public class NivBuyFragment extends Fragment {
    public static final String ARG_SKU = "sku";
    public static final String ARG_PREF = "pref";
    public static final String ARG_TITLE = "title";
    public static final String SKU_NIV = "com.pelnevio.bibleoffline_pt_kja.item.nivlive";
    static final int PURCHASE_REQUEST = 2012;

    private IabHelper helper;
    /**
     * Defaults used when the fragment is created without arguments, as NivLiveBuyActivity does;
     * arguments replace them in onCreateView.
     */
    private String sku = SKU_NIV;
    private String pref = "compra_niv";
    private TextView status;
    private Button buy;

    public static NivBuyFragment newInstance(String sku, String pref, int title) {
        NivBuyFragment f = new NivBuyFragment();
        Bundle args = new Bundle();
        args.putString(ARG_SKU, sku);
        args.putString(ARG_PREF, pref);
        args.putInt(ARG_TITLE, title);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_niv_buy, container, false);
        int title = R.string.nivbuydialogtitle;
        if (getArguments() != null) {
            sku = getArguments().getString(ARG_SKU, SKU_NIV);
            pref = getArguments().getString(ARG_PREF, pref);
            title = getArguments().getInt(ARG_TITLE, title);
        }
        ((TextView) v.findViewById(R.id.buy_title)).setText(title);
        status = v.findViewById(R.id.buy_status);
        buy = v.findViewById(R.id.buy_button);
        // Stays disabled until setup succeeds, so the click handler only reaches
        // launchPurchaseFlow on a ready helper; a failed setup leaves it disabled.
        buy.setEnabled(false);
        buy.setOnClickListener(b -> helper.launchPurchaseFlow(requireActivity(), sku, PURCHASE_REQUEST,
                (result, info) -> {
                    // A result that reports success but carries no purchase info counts as not
                    // bought.
                    if (result.isSuccess() && info != null) {
                        setPurchased();
                    } else {
                        status.setText(R.string.buy_not_done);
                    }
                }));
        helper = new IabHelper(requireContext(), "");
        helper.startSetup(result -> {
            if (!result.isSuccess()) {
                status.setText(R.string.purchase_not_available);
                return;
            }
            buy.setEnabled(true);
            helper.queryInventoryAsync((r, inv) -> {
                // Restores an earlier purchase: if the store already lists the item, the flag is
                // set without buying again.
                if (r.isSuccess() && inv != null && inv.getPurchase(sku) != null) setPurchased();
            });
        });
        return v;
    }

    private void setPurchased() {
        SharedPreferences prefs = requireContext().getSharedPreferences("Options", Context.MODE_PRIVATE);
        // commit writes synchronously, so the flag is stored before the backup request below.
        prefs.edit().putBoolean(pref, true).commit();
        new BackupManager(requireContext()).dataChanged();
        status.setText(R.string.buy_done);
        buy.setEnabled(false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (helper != null) helper.dispose();
    }
}
