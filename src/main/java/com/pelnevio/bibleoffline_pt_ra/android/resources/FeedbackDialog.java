/*
 * Keeps a launch counter and a done flag in private shared preferences. Each show call either
 * stores the raised counter or, once the counter reaches the session value, resets it and opens a
 * star dialog. The chosen rating decides what follows: at or above the threshold it opens the
 * store page, and below it a second dialog collects text for the listener. Settings come from the
 * Builder, whose fields the dialog reads at each call.
 */
package com.pelnevio.bibleoffline_pt_ra.android.resources;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import androidx.appcompat.app.AlertDialog;

import com.pelnevio.bibleoffline_pt_kja.R;

/**
 * Asks for a rating once every {@code session} launches. A rating at or above the threshold opens
 * the app's store page; a lower one asks what to improve and hands the text to the listener.
 * Rating or sending feedback ends the asking; "not now" asks again after another run of launches.
 */
public class FeedbackDialog {

    private static final String PREFS = "FeedbackDialog";

    private final Builder builder;

    private FeedbackDialog(Builder builder) {
        this.builder = builder;
    }

    /** Counts this launch and shows the dialog when the count reaches the session value. */
    public void show() {
        SharedPreferences prefs = builder.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Once this is set, every later call returns here, so the dialog never appears again.
        if (prefs.getBoolean("done", false)) {
            return;
        }
        // With session 3, the first two calls store 1 and 2; the third computes 3, resets the
        // counter and shows the dialog. With the default of 1, every call shows it.
        int count = prefs.getInt("session_count", 0) + 1;
        if (count < builder.session) {
            prefs.edit().putInt("session_count", count).apply();
            return;
        }
        // The counter is reset before showing, so "not now" leaves a full new run of launches
        // before the next prompt.
        prefs.edit().putInt("session_count", 0).apply();

        final RatingBar ratingBar = new RatingBar(builder.context);
        ratingBar.setNumStars(5);
        ratingBar.setStepSize(1f);
        LinearLayout layout = new LinearLayout(builder.context);
        layout.addView(ratingBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        new AlertDialog.Builder(builder.context)
                .setTitle(R.string.hub_feedback_titulo)
                .setView(layout)
                .setPositiveButton(R.string.hub_feedback_avaliar, (dialog, which) -> onRated(prefs, ratingBar.getRating()))
                .setNegativeButton(R.string.hub_feedback_depois, (dialog, which) -> dialog.cancel())
                .show();
    }

    private void onRated(SharedPreferences prefs, float rating) {
        // A rating of no stars is ignored: done stays false and the prompt returns later.
        if (rating <= 0) {
            return;
        }
        // This is set before branching, so a low rating ends the prompts even if its text dialog
        // is then cancelled.
        prefs.edit().putBoolean("done", true).apply();
        if (rating >= builder.threshold) {
            String packageName = builder.context.getPackageName();
            try {
                // The market scheme is handled by a store app; when no app handles it, the same
                // page opens through its web address.
                builder.context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
            } catch (ActivityNotFoundException e) {
                builder.context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            }
        } else {
            final EditText feedback = new EditText(builder.context);
            feedback.setHint(R.string.hub_feedback_texto);
            new AlertDialog.Builder(builder.context)
                    .setTitle(R.string.hub_feedback_texto)
                    .setView(feedback)
                    .setPositiveButton(R.string.hub_feedback_enviar, (dialog, which) -> {
                        // Empty text is not passed on, and nothing is sent when no listener was
                        // set.
                        if (builder.listener != null && feedback.getText().length() > 0) {
                            builder.listener.onFeedbackSubmitted(feedback.getText().toString());
                        }
                    })
                    .setNegativeButton(R.string.hub_feedback_depois, (dialog, which) -> dialog.cancel())
                    .show();
        }
    }

    public static class Builder {

        /** Receives the text of a low rating's feedback. */
        public interface FeedbackListener {
            void onFeedbackSubmitted(String feedback);
        }

        private final Context context;
        /**
         * With the default of 4, four or five stars go to the store and one to three ask for
         * feedback.
         */
        private float threshold = 4f;
        private int session = 1;
        private FeedbackListener listener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setThreshold(float threshold) {
            this.threshold = threshold;
            return this;
        }

        public Builder setSession(int session) {
            this.session = session;
            return this;
        }

        public Builder setFeedbackListener(FeedbackListener listener) {
            this.listener = listener;
            return this;
        }

        public FeedbackDialog build() {
            return new FeedbackDialog(this);
        }
    }
}
