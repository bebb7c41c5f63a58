package com.pelnevio.bibleoffline_pt_kja;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app here, with Robolectric as its host: opens Splash with the Intent given on the command line,
 * follows each screen it starts to the last one, prints that screen's class and title and saves a screenshot.
 * Run: mvn -q test -Dtest=AppLauncher [-Dlaunch.data=URI] [-Dlaunch.extras=key=value,key=value]
 * [-Dlaunch.screenshot=target/screen.png] [-Dlaunch.firstRun=true]. It starts as a returning user, who has
 * chosen the menu style already; firstRun shows the first launch's choice instead. As Android does at the app's
 * start, it first creates the content providers the manifest declares (Picasso's among them). Not a test:
 * surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        createProviders();
        if (!Boolean.getBoolean("launch.firstRun")) {
            RuntimeEnvironment.getApplication().getSharedPreferences("Options", 0).edit().putBoolean("menufirst", true).commit();
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(),
                Class.forName("com.pelnevio.bibleoffline_pt_ra.bibleoffline.splash.Splash"));
        String data = System.getProperty("launch.data", "");
        if (!data.isEmpty()) {
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(data));
        }
        for (String pair : System.getProperty("launch.extras", "").split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                intent.putExtra(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        Activity activity = follow(intent, 10);
        System.out.println("Screen: " + activity.getClass().getName());
        System.out.println("Title: " + activity.getTitle());
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File(System.getProperty("launch.screenshot", "target/screen.png")).getAbsoluteFile();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screenshot: " + out);
    }

    /** Creates each content provider of the app's manifest under its authorities, as Android does before any screen. */
    @SuppressWarnings("unchecked")
    private static void createProviders() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ProviderInfo[] providers = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA).providers;
        for (ProviderInfo provider : providers == null ? new ProviderInfo[0] : providers) {
            Robolectric.buildContentProvider((Class<? extends ContentProvider>) Class.forName(provider.name)).create(provider);
        }
    }

    /** Starts the screen the Intent names, then each screen it starts in turn, and returns the last one. */
    @SuppressWarnings("unchecked")
    private static Activity follow(Intent intent, int hops) throws Exception {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next == null || next.getComponent() == null || hops == 0) {
            return activity;
        }
        return follow(next, hops - 1);
    }
}
