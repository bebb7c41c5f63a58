/*
 * Exercises the Apostolic subscription and its content download under Robolectric.
 * IabHelper.setTestPurchase decides which purchases the billing screens find for each product id,
 * and a local HttpServer serves the sample zip. subscribe() clicks "Assinar", runs the
 * PurchasePassportActivity it starts until that screen finishes, and feeds its result back. The
 * outcome is then read from the "Options" preferences and from what the subscribe screen starts
 * next. Downloads run on another thread, so the waits alternate idling the main looper with 25 ms
 * sleeps. clearStore runs after each test, and one test also calls it between rows.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.vending.billing.util.IabHelper;
import com.pelnevio.bibleoffline_pt_kja.R;
import com.pelnevio.bibleoffline_pt_ra.android.apostolicabill.ui.PurchasePassportActivity;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica.introducao.IntroducaoAPOActivity;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica.subscribe.ApostolicaMainActivity;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica.subscribe.SubApostolicaActivity;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.lang.LangNewActivity;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.lang.VersionsFragment;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ApostolicaSubscribeTest {
    /**
     * Product id of the Apostolic subscription; the msgpt and nivlive ids used below share its
     * prefix.
     */
    static final String APOSTOLICA = "com.pelnevio.bibleoffline_pt_kja.item.apostolica";

    /**
     * Null until serveContentPackage starts a server; clearStore uses null to tell whether a
     * server and the base-url property need undoing.
     */
    private HttpServer server;

    /**
     * After each test, stops any server, removes "bibleoffline.baseUrl" and clears the test
     * purchase of all three products. Because it nulls server, running it twice does no harm.
     */
    @After
    public void clearStore() {
        if (server != null) {
            server.stop(0);
            server = null;
            System.clearProperty("bibleoffline.baseUrl");
        }
        IabHelper.setTestPurchase(APOSTOLICA, null);
        IabHelper.setTestPurchase("com.pelnevio.bibleoffline_pt_kja.item.msgpt", null);
        IabHelper.setTestPurchase("com.pelnevio.bibleoffline_pt_kja.item.nivlive", null);
    }

    /**
     * The same "Options" file where the app keeps "compra_apostolica" and "purchaseData".
     */
    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("Options", 0);
    }

    /** Runs a billing screen against the stand-in store and returns it finished, with its result. */
    private static ShadowActivity runBilling(Class<? extends Activity> screen) {
        // setup() takes the billing screen through creation and resume.
        ActivityController<? extends Activity> c = Robolectric.buildActivity(screen).setup();
        // Idling the main looper runs the billing callbacks the screen posted, after which every
        // billing screen is expected to have called finish.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.getName() + " finishes", c.get().isFinishing());
        return shadowOf(c.get());
    }

    /** Clicks "Assinar", runs the buy screen it starts and hands that screen's result back. */
    private SubApostolicaActivity subscribe() {
        SubApostolicaActivity sub = Robolectric.buildActivity(SubApostolicaActivity.class).setup().get();
        sub.findViewById(R.id.apo_assinar).performClick();
        // The purchase screen is started for a result, so its request Intent is taken from the
        // for-result queue.
        Intent buy = shadowOf(sub).getNextStartedActivityForResult().intent;
        assertEquals(PurchasePassportActivity.class.getName(), buy.getComponent().getClassName());
        // Removes the next entry from the plain started-activity queue, so later reads of that
        // queue, such as the null check in the first test, see only screens started after the
        // purchase.
        shadowOf(sub).getNextStartedActivity();
        ShadowActivity bought = runBilling(PurchasePassportActivity.class);
        // Delivers the purchase screen's result code and Intent to the subscribe screen's
        // onActivityResult, as if it had returned.
        shadowOf(sub).receiveResult(buy, bought.getResultCode(), bought.getResultIntent());
        return sub;
    }

    @Test
    public void subscribingAgainstTheStoreEndsUnpaid() {
        SubApostolicaActivity sub = subscribe();

        // With no test purchase set, nothing is stored, the screen stays open with the description
        // text, and nothing else is started.
        assertFalse(prefs().getBoolean("compra_apostolica", false));
        assertNull(prefs().getString("purchaseData", null));
        assertFalse(sub.isFinishing());
        assertEquals(sub.getString(R.string.apo_assinatura_descricao),
                ((TextView) sub.findViewById(R.id.apo_assinatura_texto)).getText().toString());
        assertNull(shadowOf(sub).getNextStartedActivity());
    }

    @Test
    public void aPurchaseTheStoreConfirmsUnlocksAndKeepsItsData() throws Exception {
        // A purchase with purchaseState 0 and purchaseToken "tk"; the server is also started
        // because an accepted purchase goes on to fetch the content.
        String json = "{\"orderId\":\"GPA.1\",\"packageName\":\"com.pelnevio.bibleoffline_pt_kja\",\"productId\":\"" + APOSTOLICA
                + "\",\"purchaseTime\":1,\"purchaseState\":0,\"purchaseToken\":\"tk\",\"autoRenewing\":true}";
        IabHelper.setTestPurchase(APOSTOLICA, json);
        serveContentPackage();

        SubApostolicaActivity sub = subscribe();

        assertTrue(prefs().getBoolean("compra_apostolica", false));
        // purchaseData keeps the purchase JSON, read back here through its token.
        assertEquals("tk", new JSONObject(prefs().getString("purchaseData", null)).getString("purchaseToken"));
        // The new subscriber's content is fetched before the main screen opens on it.
        assertEquals(ApostolicaMainActivity.class.getName(), waitForNext(sub).getComponent().getClassName());
        // The extracted introduction page shows the zip was downloaded and unpacked, not just that
        // the next screen started.
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "unzipFolder/files/introducao/introducao.html").exists());
    }

    @Test
    public void eachPackageOnlyAnswersItsOwnItem() {
        // Each row pairs a billing screen with the one product id it is expected to accept.
        Object[][] screens = {
                {com.pelnevio.bibleoffline_pt_ra.android.apostolicabill.ui.RestorePurchaseActivity.class, APOSTOLICA},
                {com.pelnevio.bibleoffline_pt_ra.android.msgbill.ui.PurchasePassportActivity.class, "com.pelnevio.bibleoffline_pt_kja.item.msgpt"},
                {com.pelnevio.bibleoffline_pt_ra.android.msgbill.ui.RestorePurchaseActivity.class, "com.pelnevio.bibleoffline_pt_kja.item.msgpt"},
                {com.pelnevio.bibleoffline_pt_ra.android.nivbill.ui.PurchasePassportActivity.class, "com.pelnevio.bibleoffline_pt_kja.item.nivlive"},
                {com.pelnevio.bibleoffline_pt_ra.android.nivbill.ui.RestorePurchaseActivity.class, "com.pelnevio.bibleoffline_pt_kja.item.nivlive"},
        };
        for (Object[] s : screens) {
            @SuppressWarnings("unchecked") Class<? extends Activity> screen = (Class<? extends Activity>) s[0];
            String sku = (String) s[1];
            // A product belonging to some other screen: nivlive for the Apostolic row, the
            // Apostolic id for every other row.
            String other = sku.equals(APOSTOLICA) ? "com.pelnevio.bibleoffline_pt_kja.item.nivlive" : APOSTOLICA;
            IabHelper.setTestPurchase(other, "{}");
            // With only the other product's purchase present, the screen finishes with
            // RESULT_CANCELED.
            assertEquals(screen.getName(), Activity.RESULT_CANCELED, runBilling(screen).getResultCode());
            // The other product's "{}" purchase stays set, so RESULT_OK shows the screen picks its
            // own productId out of several purchases.
            IabHelper.setTestPurchase(sku, "{\"productId\":\"" + sku + "\"}");
            assertEquals(screen.getName(), Activity.RESULT_OK, runBilling(screen).getResultCode());
            // Resets all test purchases before the next row, so one row's purchases don't decide
            // another's result.
            clearStore();
        }
    }

    /** Serves the sample content package as the apostolica version's download. */
    private void serveContentPackage() throws Exception {
        byte[] zip;
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("apostolica_files.zip")) {
            zip = in.readAllBytes();
        }
        // Port 0 lets the system pick a free port, which is read back when the base URL is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Any request to this path is answered with status 200, the exact zip length and the raw
        // zip bytes.
        server.createContext("/versions/apostolica.jpg", exchange -> {
            exchange.sendResponseHeaders(200, zip.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(zip);
            }
        });
        server.start();
        // Points "bibleoffline.baseUrl" at the local server; clearStore removes it again.
        System.setProperty("bibleoffline.baseUrl", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Taps the apostolica row under "my versions" and returns the screen it starts. */
    private static Intent tapApostolicaVersion() {
        // Opens the languages screen with "tabselect" 1, then idles so its fragments are attached
        // before they are searched.
        LangNewActivity screen = Robolectric.buildActivity(LangNewActivity.class,
                new Intent().putExtra("tabselect", 1)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = null;
        // Takes the list from whichever attached fragment is a VersionsFragment; if none is
        // attached, list stays null and the measure call fails.
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof VersionsFragment) list = f.getView().findViewById(R.id.myList);
        }
        // A 4000-pixel-tall layout lets the list bind enough rows to reach the Apostolic entry.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        // Rows are matched by their shown name; if none matches, the search ends in an
        // AssertionError.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.txt_name)).getText().toString().equals("Bíblia Apostólica")) {
                row.performClick();
                return shadowOf(screen).getNextStartedActivity();
            }
        }
        throw new AssertionError("no apostolica row");
    }

    /** Lets the download run on its thread; returns the screen the subscribe screen then started. */
    private static Intent waitForNext(Activity activity) throws InterruptedException {
        // Up to 200 rounds of 25 ms, about five seconds. Returns the first started Intent, null if
        // the screen finishes without starting one, or null on timeout.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null || activity.isFinishing()) return next;
            Thread.sleep(25);
        }
        return null;
    }

    @Test
    public void aSubscriberTappingTheVersionInstallsItsContentFromTheServer() throws Exception {
        serveContentPackage();
        File app = RuntimeEnvironment.getApplication().getFilesDir();
        // hash.txt records which package was installed; its contents decide whether the version
        // needs a download.
        File hash = new File(app, "unzipFolder/files/hash/hash.txt");
        // An earlier package lists the version under "my versions"; its content is out of date.
        File versions = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null),
                RuntimeEnvironment.getApplication().getPackageName() + "/versions");
        versions.mkdirs();
        // A one-byte apostolica.jpg in the external versions folder is enough to list the version
        // under "my versions".
        Files.write(new File(versions, "apostolica.jpg").toPath(), new byte[]{1});
        hash.getParentFile().mkdirs();
        // A hash of "old" differs from the served package's, so the installed content counts as
        // out of date.
        Files.write(hash.toPath(), "old".getBytes(StandardCharsets.UTF_8));

        // Unpaid, the version only offers the subscription.
        Intent offer = tapApostolicaVersion();
        assertEquals(SubApostolicaActivity.class.getName(), offer.getComponent().getClassName());
        // While unpaid, the tap offers the subscription with neither a "download" nor a "copy"
        // request.
        assertFalse(offer.hasExtra("download") || offer.hasExtra("copy"));

        IabHelper.setTestPurchase(APOSTOLICA, "{\"purchaseToken\":\"tk\"}");
        // Drops the start left by subscribing before the version row is tapped again.
        shadowOf(subscribe()).getNextStartedActivity();
        Intent download = tapApostolicaVersion();
        // Paid, but with an out-of-date hash, the tap asks the subscribe screen to download.
        assertTrue(download.getBooleanExtra("download", false));
        SubApostolicaActivity sub = Robolectric.buildActivity(SubApostolicaActivity.class, download).setup().get();
        Intent main = waitForNext(sub);
        assertEquals(ApostolicaMainActivity.class.getName(), main.getComponent().getClassName());
        // After the download, hash.txt holds the hash of the served package.
        assertTrue(new String(Files.readAllBytes(hash.toPath()), StandardCharsets.UTF_8).contains("bee2b62a26f5b2aad6b1e42a2e4aa1e8"));

        ApostolicaMainActivity content = Robolectric.buildActivity(ApostolicaMainActivity.class, main).setup().get();
        content.findViewById(R.id.apo_introducao_geral).performClick();
        Intent intro = shadowOf(content).getNextStartedActivity();
        IntroducaoAPOActivity page = Robolectric.buildActivity(IntroducaoAPOActivity.class, intro).setup().get();
        WebView webView = page.findViewById(R.id.webView);
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("Introdução à Bíblia Apostólica"));

        // Now current, the content opens without a download.
        server.stop(0);
        Intent copy = tapApostolicaVersion();
        assertTrue(copy.getBooleanExtra("copy", false));
        SubApostolicaActivity again = Robolectric.buildActivity(SubApostolicaActivity.class, copy).setup().get();
        // In the copy case the main screen is started right away, without waiting on another
        // thread.
        assertEquals(ApostolicaMainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aFailedDownloadKeepsTheSubscribeScreen() throws Exception {
        // The base URL now points at a closed port, so the download requested below fails.
        serveContentPackage();
        server.stop(0);
        IabHelper.setTestPurchase(APOSTOLICA, "{\"purchaseToken\":\"tk\"}");
        shadowOf(subscribe()).getNextStartedActivity();
        Intent download = new Intent(RuntimeEnvironment.getApplication(), SubApostolicaActivity.class).putExtra("download", true);
        SubApostolicaActivity sub = Robolectric.buildActivity(SubApostolicaActivity.class, download).setup().get();

        TextView state = sub.findViewById(R.id.apo_assinatura_texto);
        // Waits while the status still reads "downloading", for up to 200 rounds.
        for (int i = 0; i < 200 && state.getText().toString().equals(sub.getString(R.string.progress_downloading)); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // After the failure, the text returns to the active-subscription message, the screen stays
        // open, nothing is started and no content is extracted.
        assertEquals(sub.getString(R.string.apo_assinatura_ativa), state.getText().toString());
        assertFalse(sub.isFinishing());
        assertNull(shadowOf(sub).getNextStartedActivity());
        assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "unzipFolder/files/introducao/introducao.html").exists());
    }
}
