/*
 * Shows a loading layout, then on a background thread sets up the Mobile Ads SDK, resets two saved
 * counters and forwards the launch intent's extras and data to the home screen that matches the
 * stored menu style, or to the chooser on first use. If starting the thread throws, the drawer
 * home screen opens directly with the extras only. Both paths finish this activity so it leaves
 * the back stack.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.splash;

import android.app.Activity;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.pelnevio.bibleoffline_pt_kja.R;
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.YourAppMainActivity;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.homedrawer.YourAppMainActivityDrawer;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.settings.EscolherVersaoActivity;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.ArrayList;
import java.util.List;

public class Splash extends Activity {


    //
    //
    //  Splash screen / Propaganda
    //
    //
    private SharedPreferences preferences;
    private SharedPreferences.Editor prefsEditor;
    /**
     * Menu style read from "escolheumenu"; 1, which is also the default, selects the drawer home
     * screen, and any other value selects the plain one.
     */
    private Integer menuChoice = 1;
    /**
     * Runs on the worker thread started in onCreate. Ads setup comes first, then preferences, then
     * the target intent is built; startActivity and finish are the last two steps, so the splash
     * ends only after the next screen has been requested.
     */
    private void launchApp() {
        // Starts the Mobile Ads SDK asynchronously; the callback is empty, so nothing here waits
        // for initialization to finish.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        // Devices in this list receive test ads instead of live ones once the configuration below
        // is applied globally.
        List<String> testDeviceIds = new ArrayList<>();
        testDeviceIds.add("B3EEABB8EE11C2BE770B684D95219ECB");
        testDeviceIds.add("B6F4FE01AD6844AA8EF2E7172193ABCC");
        testDeviceIds.add("C9D8EC1E8A9D6D721711FCF47A7F2D03");
        testDeviceIds.add("F975CDE573738FB22B3471657528D6C3");
        testDeviceIds.add("9E01BCE62C9A9A927AB6D6F88EA59464");
        RequestConfiguration configuration =
                new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
        MobileAds.setRequestConfiguration(configuration);

        BackupManager bm = new BackupManager(this);
        preferences = getSharedPreferences("Options", Context.MODE_PRIVATE);
        prefsEditor = preferences.edit();
        menuChoice = preferences.getInt("escolheumenu", 1);
        boolean menuFirst = preferences.getBoolean("menufirst", false);

        // Both counters go back to zero on every launch, so other screens start from an empty
        // count; apply() writes them asynchronously.
        prefsEditor.putInt("backstackkey_size", 0);
        prefsEditor.putInt("tfragment_size", 0);
        prefsEditor.apply();

        ThemeHelper.initialize();


        // Extras and data URI of the intent that started the splash; both are copied onto the next
        // intent below, so launch parameters and links survive the hop.
        Bundle b = getIntent().getExtras();
        Uri uri = getIntent().getData();
        int flag = getIntent().getFlags();
        Log.v("intent extras 1", getIntent().toString());
        Intent inull = new Intent(getApplicationContext(), YourAppMainActivityDrawer.class);

        Intent i;
        // For example, escolheumenu = 1 gives the drawer screen and 2 gives the plain one; the
        // chooser override below wins while menufirst is still false.
        if (menuChoice == 1){
            i = new Intent(getApplicationContext(), YourAppMainActivityDrawer.class);
        } else{
            i = new Intent(getApplicationContext(), YourAppMainActivity.class);
        }
        // Until the menu style has been chosen once ("menufirst"), its chooser opens first and
        // passes the same extras and data on.
        if (!menuFirst) {
            i = new Intent(getApplicationContext(), EscolherVersaoActivity.class);
        }

        if (b != null) {
                Log.v("intent extras 3", b.toString());
                i.putExtras(b);
        }

        if (uri != null) {
            Log.v("intent extras 4", uri.toString());
            i.setData(uri);
        }
        // Calling finish() right after starting the target removes the splash, so Back from the
        // next screen does not return here.
        startActivity(i);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splashload);

        // The setup runs off the main thread so the splash layout can show meanwhile; the catch
        // covers only a failure to create or start the thread, not errors inside launchApp.
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    launchApp();
                }
            }).start();
        } catch (Exception e) {
            // Falha ao iniciar a thread: abre direto a tela principal
            Bundle b = getIntent().getExtras();
            // This fallback ignores the stored menu style and the data URI and always targets the
            // drawer screen.
            Intent i = new Intent(getApplicationContext(), YourAppMainActivityDrawer.class);
            if (b != null) {
                i.putExtras(b);
            }
            startActivity(i);
            finish();
        }

        }
}
