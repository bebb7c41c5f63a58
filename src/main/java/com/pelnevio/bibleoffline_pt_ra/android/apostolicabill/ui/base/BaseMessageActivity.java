/*
 * Gives activities short and long toast messages through one ToastHelper, which is created in
 * onCreate and dropped in onDestroy.
 */
package com.pelnevio.bibleoffline_pt_ra.android.apostolicabill.ui.base;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.pelnevio.bibleoffline_pt_ra.android.apostolicabill.ui.helper.ToastHelper;

/**
 * Prover funcionalidade base para Activities.
 *
 */
public abstract class BaseMessageActivity extends AppCompatActivity {

    /**
     * Built with this activity as its context.
     */
    private ToastHelper toaster;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toaster = new ToastHelper(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        toaster = null;
    }

    /**
     * Metodos utilitarios para mensagens visuais
     */

    protected void showShortMessage(String message) {
        // Call this and showLongMessage only between onCreate and onDestroy, because toaster is
        // null outside that window.
        toaster.showShort(message);
    }

    protected void showLongMessage(String message) {
    	toaster.showLong(message);
    }
}
