/*
 * Shows a splash screen with three buttons. One opens a news article in whatever app handles web
 * links, one closes the screen, and one launches a separate installed app. If that app is absent,
 * the third button opens the app's store listing instead.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.fbcw

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.pelnevio.bibleoffline_pt_kja.R
import com.pelnevio.bibleoffline_pt_kja.R.id as ViewIds

class SplashFBCWActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash_fbcw)
        findViewById<Button>(ViewIds.btnArticle).setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("https://www.orangeobserver.com/article/churches-join-for-bigger-purpose")
            startActivity(intent)
        }
        findViewById<Button>(ViewIds.btnClose).setOnClickListener {
            finish()
        }
        findViewById<Button>(ViewIds.btnOpenApp).setOnClickListener {
            val pm = getPackageManager()
            // getLaunchIntentForPackage returns null when that package is not installed or has no
            // launcher entry, and null selects the store fallback below.
            val launchIntent = pm.getLaunchIntentForPackage("com.inpeace.fbcwbrasil.orlando")
            if (launchIntent != null) {
                // NEW_TASK starts the other app in its own task rather than stacking it on this
                // screen's task.
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(launchIntent)
            } else {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The market: scheme needs an installed store app to resolve it; without one,
                // startActivity throws ActivityNotFoundException.
                intent.data =
                    Uri.parse("market://details?id=com.inpeace.fbcwbrasil.orlando");
                try {
                    startActivity(intent);
                } catch (e: ActivityNotFoundException) {
                    // No store app is installed to show the listing; stay on this screen.
                }
            }
        }
    }
}
