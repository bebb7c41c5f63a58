/*
 * Shows the score screen at the end of a quiz round. It applies the saved theme, then reads the
 * game mode and point totals from the launching intent and counts the points up on screen. The
 * overall total is shown only in the "perguntasrank" mode. A button returns to GameMainActivity
 * and closes this screen.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.game;

import android.animation.ValueAnimator;
import android.app.backup.BackupManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.pelnevio.bibleoffline_pt_kja.R;
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper;

public class GameFinalActivity extends AppCompatActivity {

    int totalPoints,localPoints,themeMode;
    String gameMode;
    private SharedPreferences preferences;

    /**
     * Counts the shown number from valorInit to valorFinal over time milliseconds, rewriting
     * txtTarget on every frame as the number followed by the result label. For example, 0 to 40
     * over 1000 ms steps through the intermediate integers until the text reads "40" plus the
     * label.
     */
    private void animateScore(int valorInit, int valorFinal, TextView txtTarget, int time){
        ValueAnimator animator = ValueAnimator.ofInt(valorInit, valorFinal);
        animator.setDuration(time);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                txtTarget.setText(String.format("%s %s",animation.getAnimatedValue().toString() ,getString(R.string.tab_jogos_result)));
            }
        });
        animator.start();
    }

    /**
     * The view parameter lets this be passed as a click handler. Calling finish() removes this
     * result screen from the back stack, so pressing back on the main game screen does not return
     * here.
     */
    private void openGameMain(View v){
        Intent it = new Intent(this,GameMainActivity.class);
        startActivity(it);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // App settings
        BackupManager backupManager = new BackupManager(this);
        preferences = getSharedPreferences("Options",0);
        SharedPreferences.Editor editor = preferences.edit();

        Boolean noAds = preferences.getBoolean("compra_noads",false);

        // The theme has to be applied before setContentView, or the inflated views would keep the
        // default theme; a value of 0 keeps the manifest theme.
        themeMode = preferences.getInt("modo",0);
        if(themeMode>=1){
            setTheme(ThemeHelper.themeFor(themeMode,true));
        }
        //App settings --END

        setContentView(R.layout.activity_game_final);

        ConstraintLayout l = findViewById(R.id.finalayout);
        TextView tpontos = findViewById(R.id.totalpontos);
        TextView tpontoslocal = findViewById(R.id.localpontos);
        l.setBackgroundColor(ThemeHelper.attrColor(this, R.attr.colorPrimary));

        Bundle params = getIntent().getExtras();

        // With no extras, neither text view gets a score and the total view keeps whatever
        // visibility the layout gives it.
        if(params!=null){
            gameMode = params.getString("modojogo", "perguntastreino");
            String arca = params.getString("tipo", "arca");
            totalPoints = params.getInt("totalpontos", 0);
            localPoints = params.getInt("totalpontoslocal", 0);

            animateScore(0,localPoints, tpontoslocal,1000);
            // Only the ranked mode shows the accumulated total. Other modes use GONE, so the
            // hidden view also takes no space in the layout.
            if(gameMode.contentEquals("perguntasrank")){
                animateScore(0,totalPoints, tpontos,1000);
                tpontos.setVisibility(View.VISIBLE);
            }else{
                tpontos.setVisibility(View.GONE);
            }

        }
        // The dark themes get white score text so it stays readable against the primary-colour
        // background set above.
        if(ThemeHelper.isDarkMode(themeMode)){
            tpontoslocal.setTextColor(Color.WHITE);
            tpontos.setTextColor(Color.WHITE);
        }

        Button b = findViewById(R.id.button2);
        b.setOnClickListener(this::openGameMain);
    }
}
