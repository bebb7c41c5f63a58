/*
 * Shows a ranking of the players with the highest pontuacaop values, read once from the same
 * Firebase Realtime Database as the game screens. onCreate applies the saved theme, sets up a
 * one-column list and the database reference, then calls loadRanking. That method runs a query
 * sorted by score, reverses the result so the highest comes first, and puts it in a
 * RankingAdapter.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.game;

import android.app.backup.BackupManager;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnevio.bibleoffline_pt_kja.R;
import com.pelnevio.bibleoffline_pt_ra.android.resources.RankingAdapter;
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import app.model.UserScore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GameRankingActivity extends AppCompatActivity {


    private List<UserScore> rankings;
    RecyclerView cardList;
    ProgressBar progressBar;
    private DatabaseReference database;
    Boolean noAds;
    private SharedPreferences preferences;
    private RankingAdapter adapter;
    Integer mode;
    /**
     * The query sorts users by pontuacaop in ascending order and keeps the last 20, which are the
     * highest scores. For example, scores 5, 9 and 12 arrive as 5, 9, 12, and the reverse turns
     * them into 12, 9, 5 for display. The spinner is shown while the read is pending and hidden on
     * both success and cancellation.
     */
    protected void loadRanking() {

        progressBar.setVisibility(View.VISIBLE);

        database.child("jogos")
                .child("users")
                .orderByChild("pontuacaop")
                .limitToLast(20)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        // A fresh list and adapter are built on each call, so repeated loads do
                        // not pile up entries.
                        rankings = new ArrayList<>();

                        for(DataSnapshot snapshot: dataSnapshot.getChildren()){
                            UserScore score = snapshot.getValue(UserScore.class);

                            rankings.add(score);
                        }

                        // Needed because the limited query returns its results in ascending order;
                        // without it the lowest of the top scores would be listed first.
                        Collections.reverse(rankings);

                        adapter = new RankingAdapter(rankings,GameRankingActivity.this);
                        cardList.setAdapter(adapter);
                        progressBar.setVisibility(View.INVISIBLE);

                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        // A cancelled or denied read only hides the spinner; the list keeps
                        // whatever adapter it had.
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                });

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // App settings
        BackupManager backupManager = new BackupManager(this);
        preferences = getSharedPreferences("Options",0);
        SharedPreferences.Editor editor = preferences.edit();

        noAds = preferences.getBoolean("compra_noads",false);
        mode = preferences.getInt("modo",0);
        // The theme is applied before the layout is inflated; a value of 0 keeps the default
        // theme.
        if(mode>=1){
            setTheme(ThemeHelper.themeFor(mode,Boolean.TRUE));
        }
        //App settings --END

        if(noAds){
            setContentView(R.layout.activity_game_ranking);
        }else{
            setContentView(R.layout.activity_game_ranking);
        }

        cardList= findViewById(R.id.cardList);
        cardList.setHasFixedSize(true);

        // A single-column grid, which lays out the same as a plain vertical list.
        LinearLayoutManager manager = new GridLayoutManager(this, 1);
        manager.setOrientation(LinearLayoutManager.VERTICAL);

        cardList.setLayoutManager(manager);

        progressBar = findViewById(R.id.progressBar);

        String urlx = "https://game-store.example/";

        database = FirebaseDatabase
                .getInstance(urlx)
                .getReference();

        // Called only after cardList, progressBar and database are assigned, because loadRanking
        // and its callbacks use all three.
        loadRanking();

    }
}
