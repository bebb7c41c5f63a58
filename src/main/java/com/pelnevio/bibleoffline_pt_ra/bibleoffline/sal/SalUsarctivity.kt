/*
 * Displays an explanatory title and text chosen by the "tipoID" intent extra, alongside a YouTube
 * video. onCreate applies the theme from the "modo" preference, lets Firebase Remote Config
 * override the two video ids, starts the player fragment's asynchronous initialization and fills
 * in the texts. The success callback cues the video that matches the same tipoId and keeps the
 * player, so onDestroy can release it.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal

import android.app.backup.BackupManager
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.MenuItem
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import com.pelnevio.bibleoffline_pt_kja.R
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper
import com.google.android.youtube.player.YouTubeInitializationResult
import com.google.android.youtube.player.YouTubePlayer
import com.google.android.youtube.player.YouTubePlayerFragment
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

class SalUsarctivity : AppCompatActivity(), YouTubePlayer.OnInitializedListener {

    private var preferences: SharedPreferences? = null
    private var mode: Int = 0
    private var youTubePlayer: YouTubePlayer? = null
    /**
     * 0 selects the sal_oquee texts with usarVideoId; any other value selects the sal_funciona
     * texts with tutorialVideoId.
     */
    private var tipoId = 0
    /**
     * Default video ids, used when Remote Config returns an empty string for their keys.
     */
    private var tutorialVideoId = "spRMFsCTovg"
    private var usarVideoId = "-oDl6EchD_0"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        BackupManager(this)
        preferences = getSharedPreferences("Options", Context.MODE_PRIVATE)
        preferences?.edit()
        val customFont = preferences?.getBoolean("compra_noads", false)
        // Defaults to 0 when unset, which keeps the activity's declared theme.
        mode = preferences?.getInt("modo", 0)!!
        val languageAppCode = preferences?.getString("versaob", getString(R.string.versaob))


        // setTheme must run before setContentView so the inflated layout picks up the theme.
        if (mode >= 1) setTheme(ThemeHelper.themeFor(mode, true))
        setContentView(R.layout.activity_sal_usarctivity)

        /******* remote config ******/
        val mFirebaseRemoteConfig =  FirebaseRemoteConfig.getInstance()
        val source = mFirebaseRemoteConfig.getString("sal_usar_video")
        // FirebaseRemoteConfig.getString yields an empty string when the key has no value, so only
        // real values replace the defaults.
        if (source.isNotEmpty()) { usarVideoId = mFirebaseRemoteConfig.getString("sal_usar_video") }

        val source2 = mFirebaseRemoteConfig.getString("sal_tutorial_video")
        if (source2.isNotEmpty()) { tutorialVideoId = mFirebaseRemoteConfig.getString("sal_tutorial_video") }
        /******* end remote config ******/

        val youTubePlayerFragment = fragmentManager.findFragmentById(R.id.youtube_fragment) as YouTubePlayerFragment

        // Initialization is asynchronous. Its result arrives in onInitializationSuccess or
        // onInitializationFailure on this activity, by which time tipoId below has already been
        // set.
        youTubePlayerFragment.initialize("YOUR_YOUTUBE_API_KEY", this)

        val extra = intent.extras
        // Without extras, tipoId stays 0.
        if (extra != null) { tipoId = extra.getInt("tipoID", 0) }

        if (tipoId == 0) {
            title = getString(R.string.sal_oquee_titulo)
            val tituloB1: TextView = findViewById(R.id.tituloSal)
            tituloB1.text = getString(R.string.sal_oquee_subtitulo)
            val capituloVer: TextView = findViewById(R.id.textoSal)
            capituloVer.text = getString(R.string.sal_oquee_texto)
        } else {
            title = getString(R.string.sal_funciona_titulo)
            val tituloB1: TextView = findViewById(R.id.tituloSal)
            tituloB1.text = getString(R.string.sal_funciona_subtitulo)
            val capituloVer: TextView = findViewById(R.id.textoSal)
            capituloVer.text = getString(R.string.sal_funciona_texto)
        }

    }

    public override fun onInitializationSuccess(provider: YouTubePlayer.Provider?, youTubePlayer: YouTubePlayer?, restored: Boolean) {

        // When restored is true, the player has restored its own state, so the video is not cued
        // again and the player is not stored.
        if (!restored && youTubePlayer != null) {

            if (tipoId == 0) {
                // cueVideo loads the video's thumbnail without starting playback.
                youTubePlayer.cueVideo(usarVideoId)
                this.youTubePlayer = youTubePlayer
            } else {
                youTubePlayer.cueVideo(tutorialVideoId)
                this.youTubePlayer = youTubePlayer
            }

        }

    }

    public override fun onInitializationFailure(provider: YouTubePlayer.Provider?, error: YouTubeInitializationResult?) {

    }

    override fun onDestroy() {
        if (this.youTubePlayer != null) {
            // Releasing frees the player's resources and is done before super.onDestroy.
            this.youTubePlayer!!.release()
        }
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The action bar's home/up button behaves like the back button.
            android.R.id.home -> { onBackPressed(); return true }
        }
        return super.onOptionsItemSelected(item)
    }


}
