/*
 * Lists the quiz themes for the device language from a Firebase Realtime Database and merges each
 * theme with the signed-in user's saved progress. onCreate applies the theme and sets up the
 * toolbar, profile photo, collapsing title and card grid, then calls loadGames. loadGames reads
 * the themes once, fills the shared games list and builds the adapter. It then starts one read per
 * theme of the user's record; each of those callbacks fills in points and the last answered
 * question, refreshes the adapter and calls loadUserScore for the header score. Unless the no-ads
 * purchase flag is set, a banner is requested after the first layout pass and is paused, resumed
 * and destroyed with the activity.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.game;

import android.animation.ValueAnimator;
import android.app.backup.BackupManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnevio.bibleoffline_pt_kja.R;
import com.pelnevio.bibleoffline_pt_ra.android.resources.CircleTransform;
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserInfo;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import app.core.game.quiz.adapter.QuizAdapter;
import app.model.QuizProgress;
import app.model.UserScore;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GameMainActivity extends AppCompatActivity {

    /**
     * Shared by loadGames and its nested callbacks. It is replaced by a new list on each theme
     * read, and the adapter holds the same instance, so changes made in callbacks show up after
     * notifyDataSetChanged.
     */
    private List<QuizProgress> games;
    ImageView profileImage;
    TextView scoreText;
    private DatabaseReference database;

    Boolean noAds;
    private SharedPreferences preferences;
    FirebaseUser user;
    private QuizAdapter adapter;
    Integer mode;
    RecyclerView cardList;
    ProgressBar progressBar;

    private AdView adView;
    private FrameLayout adContainer;
    /**
     * Set on the first layout pass so that later layout passes do not request another banner.
     */
    private Boolean adRequested = false;

    /**
     * Counts the score text from valorInit up to valorFinal over time milliseconds, writing the
     * number followed by the result label on each animation frame.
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
     * Reads the user's own record once and copies its overall pontuacaop into pontuacaopT of every
     * loaded game, so each card can show the overall total. It then counts the header up to that
     * score over 500 ms. It is called from each per-theme callback in loadGames, so with several
     * themes it runs once per theme. It uses user.getUid(), so it depends on a signed-in user.
     */
    private void loadUserScore(){
        database.child("jogos")
                .child("users")
                .child(user.getUid())
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        UserScore score = dataSnapshot.getValue(UserScore.class);
                        if(score!=null){
                            for(int i = 0;i<games.size();i++){
                                games.get(i).pontuacaopT = score.pontuacaop;
                            }
                        }

                        adapter.notifyDataSetChanged();
                        // The stored score is animated only when the record has a pontuacaop
                        // child; otherwise the header is set to 0.
                        if(dataSnapshot.hasChild("pontuacaop")){
                            animateScore(0,(int) score.pontuacaop, scoreText,500);
                        }else{
                            animateScore(0,0, scoreText,500);
                        }

                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });
    }

    /**
     * Turns the screen width into density-independent pixels for the adaptive banner. For example,
     * 1080 px at density 2.75 gives 392 dp. The anchored size returned matches the current
     * orientation.
     */
    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * The global layout listener fires on every layout pass and is never removed, so this flag
     * keeps the banner from being requested more than once.
     */
    private void loadBannerOnce(){
        if(!adRequested){
            adRequested = true;
            loadBanner();
        }
    }

    /**
     * The ad unit id and size are set before loadAd, since the request is made with them.
     */
    private void loadBanner(){
        AdSize adSize = getAdSize();
        adView.setAdUnitId(getString(R.string.banner_versoes));
        adView.setAdSize(adSize);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    /**
     * Starts from the account photo. When a linked provider's id contains "facebook.com" and the
     * account photo URL does not contain the listed host, that provider's photo is used instead.
     * Nothing is loaded when no URI results. onCreate wraps this call in a try block, so any
     * exception here just leaves the layout's default image in place.
     */
    private void loadProfileImage() {
        if (user != null) {
            Uri uri = user.getPhotoUrl();
            String name = user.getDisplayName();
            String email = user.getEmail();
            Log.v("gamesmain",user.getEmail()+" "+user.getDisplayName()+" "+user.getProviderId());

            for (UserInfo userx : user.getProviderData()) {
                Log.v("gamesmain",userx.getEmail()+" "+userx.getDisplayName()+" "+user.getProviderId());
                if(userx.getProviderId().contains("facebook.com") && !uri.toString().contains("photo-store.example") ){
                    uri = userx.getPhotoUrl();
                }
            }

            if (uri != null) {
                // Picasso loads the image off the main thread and crops it to a circle before
                // placing it in profileImage.
                Picasso.get()
                        .load(uri)
                        .transform(new CircleTransform())
                        .into(profileImage, new Callback() {
                            @Override
                            public void onSuccess() {
                                Log.v("gamesmain","Carreguei a imagem ");
                            }

                            @Override
                            public void onError(Exception e) {
                                Log.v("gamesmain","Deu pau na imagem");
                                // If the load fails, the view shows the generic account icon,
                                // resolved against the current theme.
                                VectorDrawableCompat d = VectorDrawableCompat.create(getResources(), R.drawable.ic_account_circle_black_24dp, getTheme());
                                profileImage.setImageDrawable(d);
                            }
                        });
            }


        }
    }

    /**
     * Picks the theme language from the device locale: "pt" and "es" are used as they are, and any
     * other language falls back to "en". For example, a French device reads the English themes.
     * The read happens once, not as a live listener.
     */
    public void loadGames() {

        String base_lang = Locale.getDefault().getLanguage();
        String reflang = "en";

        if (base_lang.contentEquals("pt")) {
            reflang = "pt";
        } else if (base_lang.contentEquals("es")) {
            reflang = "es";
        }

        database.child("jogos")
                .child("temas")
                .child(reflang)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                        Log.v("Entrei", "3");
                        try {
                            // The list is rebuilt on each read, so themes from an earlier call are
                            // not kept.
                            games = new ArrayList<>();
                            for (DataSnapshot snapshot : dataSnapshot.getChildren()) {

                                Log.v("Entrei", snapshot.getKey());

                                final QuizProgress game = snapshot.getValue(QuizProgress.class);

                                games.add(game);
                                // Each theme's progress is stored under the user's uid, keyed by
                                // the theme's own key, which QuizProgress.id is compared against
                                // below.
                                DatabaseReference ref = database.child("jogos")
                                        .child("users")
                                        .child(user.getUid())
                                        .child(snapshot.getKey());

                                ref.addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                                        // Finds the loaded game whose id equals this snapshot's
                                        // key. If several match, the last one wins; if none match,
                                        // index stays -1.
                                        int index = -1;

                                        for (int i = 0; i < games.size(); i++) {
                                            if (games.get(i).id.contentEquals(dataSnapshot.getKey())) {
                                                index = i;
                                            }
                                        }

                                        // This default stays in place when the user has no
                                        // "respostas" child for the theme.
                                        String perguntaslast = "000";

                                        for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                                            try {
                                                if (snapshot.getKey().contentEquals("pontuacaop")) {
                                                    // The score is read as a double. Any failure in this
                                                    // block, such as a missing or non-numeric value or a
                                                    // missing match, is caught and the game keeps its
                                                    // current score.
                                                    double points = snapshot.getValue(double.class);
                                                    games.get(index).pontuacaop = points;
                                                }
                                            } catch (Exception e) {

                                            }

                                            // The key of the last child visited under "respostas"
                                            // becomes the last answered question.
                                            if(snapshot.getKey().contentEquals("respostas")){
                                                for (DataSnapshot snapshot2 : snapshot.getChildren()) {
                                                    Log.v("Entrei 1", snapshot2.getKey());
                                                    perguntaslast = snapshot2.getKey();
                                                }
                                            }
                                        }

                                        if (index >= 0) {
                                            games.get(index).perguntalast = perguntaslast;
                                        }
                                        adapter.notifyDataSetChanged();
                                        loadUserScore();

                                    }

                                    @Override
                                    public void onCancelled(@NonNull DatabaseError databaseError) {

                                    }
                                });
                            }

                            // The adapter is assigned after the loop but within the same callback.
                            // The per-theme reads above are answered later, so their
                            // notifyDataSetChanged calls reach this adapter and the shared list.
                            adapter = new QuizAdapter(games, GameMainActivity.this);
                            cardList.setAdapter(adapter);
                            progressBar.setVisibility(View.GONE);

                        } catch (Exception e) {

                        }

                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        // A failed or denied read only hides the spinner and leaves the list
                        // empty.
                        progressBar.setVisibility(View.GONE);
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

        // The same "modo" preference also decides white text and icons in dark mode, both here and
        // in the toolbar listener.
        mode = preferences.getInt("modo",0);
        String versao =  preferences.getString("versaob",getString(R.string.versaob));
        noAds = preferences.getBoolean("compra_noads",false);

        // Passing FALSE here, where the other game screens pass TRUE, selects this screen's
        // variant of the theme; it must be set before setContentView.
        if(mode>=1){
            setTheme(ThemeHelper.themeFor(mode,Boolean.FALSE));
        }
        //App settings --END

        setContentView(R.layout.activity_game_main);

        adContainer = findViewById(R.id.ad_view_container);

        setTitle(" ");
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The up arrow sends android.R.id.home, which onOptionsItemSelected turns into a back
        // press.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        user = FirebaseAuth.getInstance().getCurrentUser();
        profileImage = findViewById(R.id.image_profile);
        scoreText = findViewById(R.id.pontuacao);
        // Any exception in loadProfileImage is ignored, so the layout's default image stays.
        try{
            loadProfileImage();
        }catch (Exception e){

        }

        final CollapsingToolbarLayout collapsingToolbarLayout = findViewById(R.id.toolbar_layout);

        AppBarLayout appBarLayout = findViewById(R.id.app_bar);
        // verticalOffset runs from 0 when fully expanded down to minus the total scroll range when
        // fully collapsed. With a range of 300, an offset of -300 shows the menu title, and any
        // other offset after that blanks it. isShow makes sure the title is cleared only once
        // after leaving the collapsed state.
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            boolean isShow = false;
            int scrollRange = -1;
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // The range is measured on the first callback, once the layout has a size, and is
                // then reused.
                if (scrollRange == -1) {
                    scrollRange = appBarLayout.getTotalScrollRange();
                }
                if (scrollRange + verticalOffset == 0) {
                    collapsingToolbarLayout.setTitle(getString(R.string.game_menu));
                    if(ThemeHelper.isDarkMode(mode)){
                        collapsingToolbarLayout.setCollapsedTitleTextColor(Color.WHITE);
                    }
                    isShow = true;
                } else if(isShow) {
                    collapsingToolbarLayout.setTitle(" ");
                    isShow = false;
                }
            }
        });


        //Fim do Collapsnig view

        /*
         * This is the code to bootstrap this activity backed by the Firebase realtime Database, using the
         * RecyclerView.
         * RecyclerView requires a layout manager which is how you will define how each of your items is
         * laid out within it.
         * The most common layouts are, via the LinearLayoutManager, lists and grids, and this sample uses
         * a grid.
         */

        String urlx = "https://game-store.example/";

        // Both reads in this activity go through this root reference, so it must be set before
        // loadGames runs.
        database = FirebaseDatabase
                .getInstance(urlx)
                .getReference();
        cardList= findViewById(R.id.cardList);
        cardList.setHasFixedSize(true);

        // One column in portrait and two in landscape, both scrolling vertically.
        LinearLayoutManager manager = new GridLayoutManager(this, 1);
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            manager = new GridLayoutManager(this, 2);
        }

        manager.setOrientation(LinearLayoutManager.VERTICAL);

        cardList.setLayoutManager(manager);

        progressBar = findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);

        // Called only after database, cardList and progressBar are assigned, because its callbacks
        // use all three.
        loadGames();

        //Botao de Patrocinio
        LinearLayout patrocinio = findViewById(R.id.patrocinio);

        patrocinio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = "https://rules.example/regras-do-sorteio/";
                ThemeHelper.openUrl(GameMainActivity.this,url, "Regulamento");
            }
        });

        // The remote config flag decides whether the sponsorship button is visible. INVISIBLE
        // keeps its space in the layout, unlike GONE.
        Boolean regras_ativa = Boolean.valueOf(FirebaseRemoteConfig.getInstance().getBoolean("jogos_sorteio_ativo"));

        if(regras_ativa){
            patrocinio.setVisibility(View.VISIBLE);
        }else{
            patrocinio.setVisibility(View.INVISIBLE);
        }

        //Fim do Botao

        if(!noAds){
            // adView is created only when the no-ads flag is false; the lifecycle methods below
            // check it for null for that reason.
            adView = new AdView(this);
            adContainer.addView(adView);

            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    // The container background turns black only after an ad has actually loaded.
                    GameMainActivity.this.adContainer.setBackgroundColor(Color.BLACK);
                }
            });

            // The request waits for a layout pass, so that the ad is built after the screen has
            // been laid out.
            adContainer.getViewTreeObserver().addOnGlobalLayoutListener(
                    this::loadBannerOnce);
        }


        // Dark themes switch the score text and the toolbar's up and overflow icons to white.
        if(ThemeHelper.isDarkMode(mode)){

            scoreText.setTextColor(Color.WHITE);

            toolbar.getNavigationIcon().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
            toolbar.getOverflowIcon().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);

        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {


        // Adds the ranking entry that onOptionsItemSelected handles.
        getMenuInflater().inflate(R.menu.menu_ranking, menu);

        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adView != null) {
            adView.destroy();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){

            // Opens the ranking screen on top of this one without finishing it, so back returns
            // here.
            case R.id.item_ranking:
                Intent it = new Intent(this,GameRankingActivity.class);
                startActivity(it);
                return true;
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (adView != null) {
            // Pausing and resuming the banner follow the activity's own pause and resume calls.
            adView.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

}
