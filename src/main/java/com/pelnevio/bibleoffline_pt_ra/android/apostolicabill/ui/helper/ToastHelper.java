package com.pelnevio.bibleoffline_pt_ra.android.apostolicabill.ui.helper;

import android.content.Context;
import android.widget.Toast;

/**
 * Prove utilitario para mostrar mensagens para o usuário
 *
 */
public class ToastHelper {

    /**
     * Held for this helper's whole life. BaseMessageActivity drops its helper in onDestroy.
     */
    private final Context context;

    /**
     * Cria uma nova ToastHelper associada com o contexto especificado
     *
     * @param context the context.
     */
    public ToastHelper(Context context) {
        this.context = context;
    }

    private Toast makeToast(String message, int duration) {
        // Each call builds a new Toast. None is reused or cancelled by this class.
        return Toast.makeText(context, message, duration);
    }

    /**
     * Mostra uma mensagem curta
     *
     * @param message message to display.
     */
    public void showShort(String message) {
        makeToast(message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Mostra uma mensagem longa
     *
     * @param message message to display.
     */
    public void showLong(String message) {
        makeToast(message, Toast.LENGTH_LONG).show();
    }
}
