/*
 * Shows one image step of a reading plan: onCreate takes the plan's item list, day and position
 * from the launching intent, loads the current item's image with Picasso and sets up two floating
 * buttons. Tapping the image or the share button goes through shareWithPermissionCheck, which
 * either shares at once or requests storage permissions and resumes sharing from
 * onRequestPermissionsResult. The forward button records the step as done in the "Options"
 * preferences and starts the activity matching the next item's namecod, passing on the same
 * extras, so each step hands the plan state to the next one. A banner ad is built only when the
 * no-ads flag is false, loaded after the first layout pass, and paused, resumed and destroyed
 * along with the activity.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.boasvindas

import android.Manifest
import android.app.ActivityOptions
import android.app.AlarmManager
import android.app.PendingIntent
import android.app.backup.BackupManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.DisplayMetrics
import android.view.MenuItem
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.pelnevio.bibleoffline_pt_kja.R
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.DevPlanoTextoActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.NewPlanoTexto
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.Notification_Plano_Receiver
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.ReflexaoTextoActivityAnimation
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.squareup.picasso.Picasso
import app.model.ListItemInfo
import android.view.View
import android.view.ViewGroup
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.util.Calendar

class ImagemPlanoActivity : AppCompatActivity() {
    // Views of the layout (looked up each time, as kotlinx synthetic properties did).
    private val capaImage: ImageView get() = findViewById(R.id.capaImage)
    private val fabava: FloatingActionButton get() = findViewById(R.id.fabava)
    private val shareButton: FloatingActionButton get() = findViewById(R.id.shareButton)
    private val ad_view_container: ViewGroup get() = findViewById(R.id.ad_view_container)
    private val rootLayout: View get() = findViewById(R.id.rootLayout)

    /**
     * Used when the current item or its nota is null; the value is passed to Picasso as the load
     * path.
     */
    private var imageUrl:String = "J7sgH1qfZVY"
    /**
     * Request codes are told apart in onRequestPermissionsResult; this one belongs to the request
     * made by requestStoragePermissions.
     */
    private val storageRequestCode = 23
    private val permissionRequestCode = 107
    /**
     * Null until assigned; the safe-call forEach in onRequestPermissionsResult adds nothing while
     * it is null.
     */
    private var permissionsToRequest: ArrayList<String>? = null
    /**
     * Filled in onRequestPermissionsResult; its first entry decides whether the rationale dialog
     * is shown.
     */
    private val deniedPermissions = ArrayList<String>()

    /**
     * Steps of the plan received in EXTRA_PLANO_MODEL; currentIndex is this activity's position in
     * it.
     */
    private var planItems: ArrayList<ListItemInfo>? = null
    private var planCode: String? = null
    private var planNumber: Int = 0
    private var currentIndex: Int = 0
    private var itemCount: Int = 0
    /**
     * Count from EXTRA_PLANO_TAB_COUNT, compared with planNumber when the last item is passed.
     */
    private var lastPlanNumber: Int = 0
    private lateinit var adView: AdView
    /**
     * Lets the global-layout listener load the banner once, even though that listener fires on
     * every layout pass.
     */
    private var layoutReady = false

    private var preferences: SharedPreferences? = null
    private var preferencesEditor: SharedPreferences.Editor? = null

    /**
     * Read from "compra_noads"; only a false value creates the banner in onCreate.
     */
    private var purchasedNoAds: Boolean? = null
    /**
     * The "modo" preference: 0 keeps the default theme, while 1 or more selects a ThemeHelper
     * theme.
     */
    private var themeMode = 0


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val backupManager = BackupManager(this)
        preferences = getSharedPreferences("Options", Context.MODE_PRIVATE)
        preferencesEditor = preferences?.edit()
        purchasedNoAds = preferences?.getBoolean("compra_noads", false)
        themeMode = preferences!!.getInt("modo", 0)
        preferences?.getString("versaob", getString(R.string.versaob))
        // setTheme has to run before setContentView so the layout inflates with the chosen theme,
        // including the colorAccent read for the buttons below.
        if (themeMode >= 1) setTheme(ThemeHelper.themeFor(themeMode, true))

        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
        }

        setContentView(R.layout.activity_imagem_plano)

        val intent = intent
        // Missing extras default to 0, meaning day 0 and the first item.
        planNumber = intent.getIntExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB, 0)
        planCode = intent.getStringExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO)
        currentIndex = intent.getIntExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_VER, 0)
        lastPlanNumber = intent.getIntExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_COUNT, 0)
        planItems = intent.getParcelableArrayListExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_MODEL)
        // With no list, itemCount is 0, so for any non-negative index finishAndOpenNext takes its
        // else branch.
        itemCount = planItems?.size ?: 0


        // Without a list, no image or title is loaded and the image gets no click handler, but the
        // buttons below are still set up.
        if(planItems != null){
            // currentIndex must be within planItems, because get throws on an out-of-range index;
            // only a null item or a null nota falls back to the default.
            imageUrl = planItems?.get(currentIndex)?.nota ?: "J7sgH1qfZVY"
            val titleImagem = planItems?.get(currentIndex)?.name
            this.title = titleImagem

            // The same drawable serves as placeholder and error image, so a failed load leaves the
            // gradient in capaImage, and that gradient is what shareImage would share.
            Picasso.get().load(imageUrl).placeholder(R.drawable.degrade_bgrey).error(R.drawable.degrade_bgrey).into(capaImage)
            capaImage.setOnClickListener {
                shareWithPermissionCheck()
            }

        }



            fabava.backgroundTintList = ColorStateList.valueOf(ThemeHelper.attrColor(this, R.attr.colorAccent))
            var btndrawable = VectorDrawableCompat.create(resources, R.drawable.ic_chevron_right_black_24dp, theme)
            // On the last item, for example index 4 of 5 items, the chevron becomes a check mark
            // because the tap then ends the sequence.
            if (currentIndex == itemCount - 1) {
                btndrawable = VectorDrawableCompat.create(resources, R.drawable.ic_check_black_24dp, theme)
            }
            // SRC_ATOP paints the vector's opaque pixels white and keeps its transparent areas.
            btndrawable?.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP)
            fabava.setImageDrawable(btndrawable)

            fabava.setOnClickListener { finishAndOpenNext() }
            fabava.bringToFront()


            shareButton.backgroundTintList =
                ColorStateList.valueOf(ThemeHelper.attrColor(this, R.attr.colorAccent))
            val btnShare = VectorDrawableCompat.create(resources, R.drawable.ic_share_black_48dp, theme)
            btnShare?.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP)
            shareButton.setImageDrawable(btnShare)
            shareButton.setOnClickListener { shareWithPermissionCheck() }
            shareButton.bringToFront()


        if(purchasedNoAds == false) {
            adView = AdView(this)
            adView.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    ad_view_container.setBackgroundColor(Color.BLACK)
                }
            }
            ad_view_container.addView(adView)
            // The listener is never removed; layoutReady makes it call loadBanner only once, after
            // the container has a measured width for adSize to use.
            ad_view_container.viewTreeObserver.addOnGlobalLayoutListener {
                if (!layoutReady) {
                    layoutReady = true
                    loadBanner()
                }
            }
        }

    }

    /**
     * Marks the step as done and moves on. For example, planCode "p1", planNumber 3 and
     * currentIndex 2 store key "p1_3_2" as true, and commit writes it synchronously before the
     * next activity starts.
     */
    private fun finishAndOpenNext() {
        preferencesEditor?.putBoolean("${planCode}_${planNumber}_${currentIndex}", true)
        preferencesEditor?.commit()

        // After the increment, index 2 becomes 3, which is sent to the next activity as
        // EXTRA_PLANO_TAB_VER.
        currentIndex++

        if (currentIndex < itemCount) {
            // NewPlanoTexto is the default for a null or unknown namecod; at most one of the
            // checks below can match and replace it.
            var intent = Intent(this, NewPlanoTexto::class.java)
            val namecod = planItems?.get(currentIndex)?.namecod

            if (namecod != null) {
                if ("texto".contentEquals(namecod))
                    intent = Intent(this, DevPlanoTextoActivity::class.java)
                if ("versiculo".contentEquals(namecod))
                    intent = Intent(this, NewPlanoTexto::class.java)
                if ("video".contentEquals(namecod))
                    intent = Intent(this, VideoPlanoActivity::class.java)
                if ("imagem".contentEquals(namecod))
                    intent = Intent(this, ImagemPlanoActivity::class.java)
            }
            // Pass the plan data on to the next activity.
            intent.putParcelableArrayListExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_MODEL, planItems)
            intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO, planCode)
            intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB, planNumber)
            intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_VER, currentIndex)
            intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_COUNT, lastPlanNumber)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            val options =
                ActivityOptions.makeCustomAnimation(this, R.anim.anim_slide_in_left, R.anim.anim_slide_out_left)
            startActivity(intent, options.toBundle())
            // Finishing means Back from the next step does not return to this completed one.
            finish()
        } else {
            // Past the last item, the plan's alarm is cancelled only when this plan number equals
            // the last day of the count passed in EXTRA_PLANO_TAB_COUNT (days are 0-based).
            if(planNumber == lastPlanNumber - 1) {
                // Only the plan code matters here, because the PendingIntent is matched by
                // receiver class and request code, and extras play no part in that match.
                planCode?.let { cancelNotification(it, "", "", false) }
            }
            currentIndex--
            finish()
        }

    }


    /**
     * Returns true on API 22 and below; from API 23 it asks checkSelfPermission.
     */
    private fun isPermissionGranted(permission: String): Boolean {
        return if (!needsRuntimePermissions()) {
            true
        } else Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
    }


    private fun needsRuntimePermissions(): Boolean {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1
    }


    /**
     * Width in dp for the adaptive banner. For example, a 1080 px container at density 2.75 gives
     * 392 dp after truncation; while the container still measures 0, the full screen width is used
     * instead.
     */
    private val adSize: AdSize
        get() {
            val display = windowManager.defaultDisplay
            val outMetrics = DisplayMetrics()
            display.getMetrics(outMetrics)
            val density = outMetrics.density
            val layout = ad_view_container
            var adWidthPixels = layout.width.toFloat()
            if (adWidthPixels == 0f) {
                adWidthPixels = outMetrics.widthPixels.toFloat()
            }
            val adWidth = (adWidthPixels / density).toInt()
            val size = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
            return size

        }

    /**
     * The analytics event is logged before the try, so it is recorded even when sharing fails.
     * Each call converts the shown drawable to a bitmap, adds a new "temp" entry to the device
     * image store and offers its URI through a chooser.
     */
    fun shareImage(){
        val mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
        val bundle = Bundle()
        bundle.putString("planosid", planCode)
        mFirebaseAnalytics.logEvent("planoImagem", bundle)
        try {
            val image = capaImage as ImageView
            val bitmapDrawable = image.drawable
            val bitmap = bitmapDrawable.toBitmap()

            val path = MediaStore.Images.Media.insertImage(this.contentResolver, bitmap,"temp", "teste")
            val uri = Uri.parse(path)

            val sharingIntent = Intent(Intent.ACTION_SEND)
            sharingIntent.type = "image/jpeg"

            sharingIntent.putExtra(Intent.EXTRA_STREAM, uri)

            startActivity(Intent.createChooser(sharingIntent, getString(R.string.share)))
        }catch (e: Exception){
            Snackbar.make(rootLayout, R.string.unknown_error, Snackbar.LENGTH_SHORT).show()
        }
    }

    /**
     * AlarmManager.cancel removes alarms whose PendingIntent matches this one, with the same
     * receiver and request code cod_Plano.hashCode(). FLAG_IMMUTABLE meets the mutability-flag
     * requirement of Android 12 and later.
     */
    protected fun cancelNotification(cod_Plano: String, titPlano: String, imgPlano: String, flag: Boolean ) {
        val alarmTime = Calendar.getInstance()

        val intent = Intent(applicationContext, Notification_Plano_Receiver::class.java)
        intent.putExtra("notId", cod_Plano.hashCode())
        intent.putExtra("titPlano", titPlano)
        intent.putExtra("imgPlano", imgPlano)

        val pendingIntent = PendingIntent.getBroadcast(applicationContext, cod_Plano.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.cancel(pendingIntent)

    }

    private fun hasStoragePermissions(): Boolean {
        val readPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
        val writePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Sharing goes ahead directly only when both read and write are granted.
        return readPermission == PackageManager.PERMISSION_GRANTED && writePermission == PackageManager.PERMISSION_GRANTED
    }

    private fun loadBanner() {
        adView.adUnitId = getString(R.string.banner_versoes)
        adView.adSize = adSize

        // Create an ad request.
        val adRequest = AdRequest.Builder().build()

        // Start loading the ad in the background.
        adView.loadAd(adRequest)
    }

    private fun requestStoragePermissions() {
        val permissions = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)
        // The result comes back in onRequestPermissionsResult under storageRequestCode.
        ActivityCompat.requestPermissions(this, permissions, storageRequestCode)
    }

    private fun showPermissionDialog(message: String, okListener: DialogInterface.OnClickListener) {
        AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(getString(android.R.string.ok), okListener)
            .setNegativeButton(getString(android.R.string.cancel), null)
            .create()
            .show()
    }

    /**
     * Shared entry point for the image tap and the share button.
     */
    fun shareWithPermissionCheck(){
        if(hasStoragePermissions()) shareImage()
        else requestStoragePermissions()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {

        if (requestCode == storageRequestCode) {
            // grantResults[0] is the read permission, the first entry in
            // requestStoragePermissions' array; the write result is not checked here.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Snackbar.make(rootLayout, R.string.permision_available_storage, Snackbar.LENGTH_SHORT)
                        .show()

                shareImage()
            } else {
                Snackbar.make(rootLayout, R.string.permissions_not_granted, Snackbar.LENGTH_SHORT)
                        .show()
            }
        }


        // This branch handles only requests made with permissionRequestCode, which come from the
        // rationale dialog's OK button.
        if (requestCode == permissionRequestCode) {
            try{
                permissionsToRequest?.forEach {
                    permissions ->
                    if (!isPermissionGranted(permissions)) {
                        deniedPermissions.add(permissions)
                    }
                }
            }catch (e: Exception){}

            if (deniedPermissions.size > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The dialog appears only when the system reports that a rationale should be
                // shown; if it does not, nothing is shown and the permission stays denied.
                if (shouldShowRequestPermissionRationale(deniedPermissions[0])) {
                    showPermissionDialog(
                        "These permissions are mandatory for the application. Please allow access.",
                        DialogInterface.OnClickListener { dialog, which ->
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                requestPermissions(deniedPermissions.toTypedArray(), permissionRequestCode)
                            }
                        })
                }
            }

        }
    }

    public override fun onPause() {
        super.onPause()
        // adView exists only if the banner was created in onCreate; isInitialized avoids touching
        // the uninitialized lateinit property.
        if (::adView.isInitialized) {
            adView.pause()
        }
    }


    override fun onResume() {
        super.onResume()

        if (::adView.isInitialized) {
        adView.resume()
        }

    }


    /** Called before the activity is destroyed.  */
    public override fun onDestroy() {
        // The ad is destroyed before super.onDestroy, using the same guard as onPause and
        // onResume.
        if (::adView.isInitialized) {
            adView.destroy()
        }
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // The Up arrow acts like Back, leaving without marking the step done.
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }


}
