/*
 * Shows one video item from a reading plan's day. It reads the plan list, plan code, day, item
 * index and last day from the launching intent, loads the video's YouTube thumbnail and opens a
 * fullscreen player when the thumbnail or play icon is tapped. The floating button marks the item
 * as read in the "Options" preferences, then either starts the screen for the next item with the
 * same extras or finishes. After the last item of the final day, it cancels the plan's reminder
 * alarm. A banner ad, when one is created, waits for the first layout before loading and follows
 * the activity's pause, resume and destroy calls.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.boasvindas

import android.app.ActivityOptions
import android.app.AlarmManager
import android.app.PendingIntent
import android.app.backup.BackupManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.MenuItem
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat

import com.pelnevio.bibleoffline_pt_kja.R
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper
import com.pelnevio.bibleoffline_pt_ra.android.youtube.FullscreenDemoActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.DevPlanoTextoActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.NewPlanoTexto
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.Notification_Plano_Receiver
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.ReflexaoTextoActivityAnimation
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.squareup.picasso.Picasso

import com.pelnevio.bibleoffline_pt_kja.R.id as ViewIds

import app.model.ListItemInfo

import java.util.Calendar

class VideoPlanoActivity : AppCompatActivity() {
    private var prefs: SharedPreferences? = null
    private var prefsEditor: SharedPreferences.Editor? = null
    private var modo = 0
    private var adsDisabled: Boolean? = null
    private var planItems: ArrayList<ListItemInfo>? = null
    private var planCode: String? = null
    private var planDay = 0
    private var itemIndex = 0
    private var itemCount = 0
    private var lastDay = 0
    private var adView: AdView? = null
    private var adLayoutDone = false
    /**
     * Fallback video id, used when the current item's nota is null.
     */
    private var videoId = "J7sgH1qfZVY"

    /**
     * Stores a done flag under the key planCode_planDay_itemIndex, so plan "abc", day 2, item 1
     * gives "abc_2_1". It then moves the index forward. With itemCount 3, index 1 becomes 2 and
     * the next screen opens; index 2 becomes 3, which fails the bound check and takes the
     * finishing branch.
     */
    private fun advanceToNext() {
        val editor = prefsEditor
        editor?.putBoolean(planCode + "_" + planDay + "_" + itemIndex, true)
        // commit writes synchronously, so the flag is saved before the next activity starts or
        // this one finishes.
        prefsEditor?.commit()
        itemIndex++
        if (itemIndex < itemCount) {
            // NewPlanoTexto is the default, so a null or unrecognised namecod still opens a
            // screen.
            var intent = Intent(this, NewPlanoTexto::class.java)
            val tipo = planItems?.get(itemIndex)?.namecod
            if (tipo != null) {
                if ("texto".contentEquals(tipo)) {
                    intent = Intent(this, com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.DevPlanoTextoActivity::class.java)
                }
                if ("versiculo".contentEquals(tipo)) {
                    intent = Intent(this, NewPlanoTexto::class.java)
                }
                if ("video".contentEquals(tipo)) {
                    intent = Intent(this, VideoPlanoActivity::class.java)
                }
                if ("imagem".contentEquals(tipo)) {
                    intent = Intent(this, ImagemPlanoActivity::class.java)
                }
            }
            // These are the same extras onCreate reads, which lets each item screen pass the chain
            // on to the next.
            intent.putParcelableArrayListExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_MODEL, planItems)
            intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO, planCode)
            intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB, planDay)
            intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_VER, itemIndex)
            intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_LAST_DAY, lastDay)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            // The slide-left animation is supplied through the options bundle alongside the
            // no-animation flag.
            val options = ActivityOptions.makeCustomAnimation(
                this, R.anim.anim_slide_in_left, R.anim.anim_slide_out_left
            ).toBundle()
            startActivity(intent, options)
            // Finishing here keeps one item screen on the back stack instead of a growing chain.
            finish()
        } else {
            // The reminder is cancelled only when planDay equals lastDay minus one; with lastDay
            // 30, that is planDay 29.
            if (planDay == lastDay - 1) {
                val cod = planCode
                if (cod != null) {
                    cancelReminder(cod, "", "", false)
                }
            }
            // Puts the index back on the last valid item before the activity closes.
            itemIndex--
            finish()
        }
    }

    /**
     * Converts the container width from pixels to dp for an adaptive banner. For example, 1080 px
     * at density 2.75 gives 392 dp. Before layout the container width is 0, so the full screen
     * width is used instead.
     */
    private fun computeAdSize(): AdSize {
        val display = windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)
        val density = outMetrics.density
        val adFrame = findViewById<FrameLayout>(ViewIds.ad_view_container)
        var adWidthPixels = adFrame.width.toFloat()
        if (adWidthPixels == 0f) {
            adWidthPixels = outMetrics.widthPixels.toFloat()
        }
        val adWidth = (adWidthPixels / density).toInt()
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }

    private fun loadBannerAd() {
        // Relies on adView having been set in onCreate before the layout listener calls this.
        val ad = adView!!
        ad.adUnitId = getString(R.string.banner_versoes)
        ad.setAdSize(computeAdSize())
        val adRequest = AdRequest.Builder().build()
        ad.loadAd(adRequest)
    }

    fun openVideo() {
        val intent = Intent(this@VideoPlanoActivity, FullscreenDemoActivity::class.java)
        // The player receives the video id and the title that onCreate set from the current item.
        intent.putExtra("EXTRALINK", videoId)
        intent.putExtra("EXTRATITLE", title)
        startActivity(intent)
    }

    /**
     * Rebuilds a PendingIntent with the same receiver class and request code (the plan code's
     * hashCode) that the alarm was scheduled with. Intent extras play no part in PendingIntent
     * matching, so the title and image values do not affect which alarm is cancelled.
     */
    protected fun cancelReminder(cod_Plano: String, titulo: String, imagem: String, active: Boolean) {
        val calendar = Calendar.getInstance()
        val intent = Intent(this.applicationContext, Notification_Plano_Receiver::class.java)
        intent.putExtra("notId", cod_Plano.hashCode())
        intent.putExtra("titPlano", titulo)
        intent.putExtra("imgPlano", imagem)
        val pendingIntent: PendingIntent?

        pendingIntent = PendingIntent.getBroadcast(this.applicationContext, cod_Plano.hashCode(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.cancel(pendingIntent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        BackupManager(this)
        val sharedPreferences = getSharedPreferences("Options", 0)
        prefs = sharedPreferences
        prefsEditor = sharedPreferences?.edit()
        adsDisabled = true
        modo = prefs!!.getInt("modo", 0)
        prefs?.getString("versaob", getString(R.string.versaob))
        // The theme is applied before setContentView so the inflated views use it; modo 0 keeps
        // the default theme.
        if (modo >= 1) {
            setTheme(ThemeHelper.themeFor(modo, adsDisabled))
        }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setContentView(R.layout.activity_video_plano)
        val extras = intent
        planDay = extras.getIntExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB, 0)
        planCode = extras.getStringExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO)
        itemIndex = extras.getIntExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_VER, 0)
        lastDay = extras.getIntExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_LAST_DAY, 0)
        planItems = extras.getParcelableArrayListExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_MODEL)
        // A missing list gives a count of 0, so no next item is ever opened.
        itemCount = planItems?.size ?: 0
        val items = planItems
        if (items != null) {
            // itemIndex must be a valid position in the list, otherwise this lookup throws.
            videoId = items[itemIndex].nota ?: "J7sgH1qfZVY"
            setTitle(items[itemIndex].name)
            val picasso = Picasso.get()
            // The thumbnail URL is built from the video id; the same grey drawable is shown while
            // loading and on failure.
            val requestCreator = picasso.load("https://img.youtube.com/vi/$videoId/hqdefault.jpg")
            requestCreator.placeholder(R.drawable.degrade_bgrey)
            requestCreator.error(R.drawable.degrade_bgrey)
            requestCreator.into(findViewById<ImageView>(ViewIds.video_thumbnail))
            findViewById<ImageView>(ViewIds.video_thumbnail).setOnClickListener { this@VideoPlanoActivity.openVideo() }
            findViewById<ImageView>(ViewIds.play_icon).setOnClickListener { this@VideoPlanoActivity.openVideo() }
        }
        val btnProximo = findViewById<FloatingActionButton>(ViewIds.fabava)
        val color = ThemeHelper.attrColor(this, com.google.ads.mediation.inmobi.R.attr.colorAccent)
        btnProximo.backgroundTintList = ColorStateList.valueOf(color)

        var drawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_chevron_right_black_24dp, getTheme())
        // On the last item, such as index 3 of 4, a check icon replaces the chevron to show that
        // the button ends the day.
        if (itemIndex == itemCount - 1) {
            drawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_check_black_24dp, getTheme())
        }
        // SRC_ATOP tints the black vector icon white while keeping its shape.
        drawable?.setColorFilter(
            ContextCompat.getColor(this, R.color.white),
            PorterDuff.Mode.SRC_ATOP
        )
        btnProximo.setImageDrawable(drawable)


        btnProximo.setOnClickListener { this@VideoPlanoActivity.advanceToNext() }
        // Keeps the button drawn above the thumbnail and ad container.
        btnProximo.bringToFront()


        if (adsDisabled == false) {
            val ad = AdView(this)
            adView = ad
            ad.adListener = object : com.google.android.gms.ads.AdListener() {
                override fun onAdLoaded() {
                    findViewById<FrameLayout>(ViewIds.ad_view_container).setBackgroundColor(Color.BLACK)
                }
            }
            val adContainer = findViewById<FrameLayout>(ViewIds.ad_view_container)
            adContainer.addView(ad)
            val viewTreeObserver = findViewById<FrameLayout>(ViewIds.ad_view_container).viewTreeObserver
            // The banner size depends on the container width, so load it once the layout is known
            viewTreeObserver.addOnGlobalLayoutListener(ViewTreeObserver.OnGlobalLayoutListener {
                // Global layout callbacks can fire many times and the listener is never removed,
                // so this flag limits the ad request to a single load.
                if (!adLayoutDone) {
                    adLayoutDone = true
                    loadBannerAd()
                }
            })
        }
    }

    override fun onDestroy() {
        // The ad view is released before the activity is torn down.
        adView?.destroy()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        val id = menuItem.itemId
        if (id == android.R.id.home) {
            // The action bar's up arrow behaves like the back button.
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(menuItem)
    }

    override fun onPause() {
        super.onPause()
        // Ad refresh is paused while the activity is not in the foreground and resumed in
        // onResume.
        adView?.pause()
    }

    override fun onResume() {
        super.onResume()
        adView?.resume()
    }
}
