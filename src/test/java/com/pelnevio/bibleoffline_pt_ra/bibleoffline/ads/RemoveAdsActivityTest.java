/*
 * Drives RemoveAdsActivity through billing. The drawer's ads item opens it, and on setup it starts
 * a purchase screen for a result. Its buy and restore buttons start further purchase or restore
 * screens. runStore builds whichever store screen was asked for, lets it finish, and feeds its
 * result back, so each round trip completes synchronously. Owned items are set per SKU on
 * IabHelper. The outcome is read from the compra_noads flag in the Options preferences and from
 * the latest toast.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.util.IabHelper;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.pelnevio.bibleoffline_pt_kja.R;
import com.pelnevio.bibleoffline_pt_ra.android.bill.ui.PurchasePassportActivity;
import com.pelnevio.bibleoffline_pt_ra.android.bill.ui.RestorePurchaseActivity;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.homedrawer.YourAppMainActivityDrawer;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Remove ads: the drawer's item, the no-ads item bought or restored through the store stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RemoveAdsActivityTest {
    /**
     * Product id of the Apostolic Bible. Owning it is used to show that a purchase other than the
     * no-ads SKU leaves ads on.
     */
    static final String APOSTOLICA = "com.pelnevio.bibleoffline_pt_kja.item.apostolica";

    @Before
    public void signedOut() {
        // Every test starts signed out, which decides how restore is routed.
        FirebaseAuth.getInstance().signOut();
    }

    @After
    public void clearStore() {
        // Test purchases are held statically in IabHelper and outlive a test. Both SKUs are
        // therefore cleared after each one so ownership does not leak into the next.
        IabHelper.setTestPurchase(APOSTOLICA, null);
        IabHelper.setTestPurchase(PurchasePassportActivity.SKU_NOADS, null);
    }

    /** Runs the store screen the intent names and hands its result back to the screen that asked. */
    private static void runStore(RemoveAdsActivity screen, ShadowActivity.IntentForResult asked) throws Exception {
        // The store activity class is loaded from the component name in the requested intent, so
        // any store screen the activity asks for can be run the same way.
        @SuppressWarnings("unchecked") Class<? extends Activity> type =
                (Class<? extends Activity>) Class.forName(asked.intent.getComponent().getClassName());
        ActivityController<? extends Activity> store = Robolectric.buildActivity(type, asked.intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // The store screen must finish during setup. Otherwise it would have no result code or
        // data to return.
        assertTrue(store.get().isFinishing());
        shadowOf(screen).receiveResult(asked.intent, shadowOf(store.get()).getResultCode(), shadowOf(store.get()).getResultIntent());
    }

    private static boolean adsRemoved(Context context) {
        return context.getSharedPreferences("Options", Context.MODE_PRIVATE).getBoolean("compra_noads", false);
    }

    private static RemoveAdsActivity openFromTheDrawer() {
        // Picasso's content provider is set up before the drawer is built.
        Robolectric.setupContentProvider(PicassoProvider.class);
        YourAppMainActivityDrawer drawer = Robolectric.buildActivity(YourAppMainActivityDrawer.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Drains every activity the drawer started on launch, so the next started intent is the
        // one from the menu tap.
        while (shadowOf(drawer).getNextStartedActivity() != null) { }
        assertTrue(((NavigationView) drawer.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.ads_menu, 0));
        Intent next = shadowOf(drawer).getNextStartedActivity();
        assertEquals(RemoveAdsActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(RemoveAdsActivity.class, next).setup().get();
    }

    @Test
    public void onlyTheNoAdsItemRemovesAds() throws Exception {
        IabHelper.setTestPurchase(APOSTOLICA, "{\"productId\":\"" + APOSTOLICA + "\"}");
        RemoveAdsActivity screen = openFromTheDrawer();
        // The screen asks for a purchase as soon as it is set up, with RC_REQUEST_PASS as the
        // request code.
        ShadowActivity.IntentForResult buy = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(PurchasePassportActivity.class.getName(), buy.intent.getComponent().getClassName());
        assertEquals(RemoveAdsActivity.RC_REQUEST_PASS, buy.requestCode);

        // Owning the Apostolic Bible is not the no-ads item.
        runStore(screen, buy);
        assertFalse(adsRemoved(screen));

        IabHelper.setTestPurchase(PurchasePassportActivity.SKU_NOADS, "{\"productId\":\"" + PurchasePassportActivity.SKU_NOADS + "\"}");
        // The buy button starts a fresh purchase request. Now that the no-ads SKU is owned, the
        // returned result sets compra_noads and shows purchase_successful.
        screen.findViewById(R.id.btncompra).performClick();
        runStore(screen, shadowOf(screen).getNextStartedActivityForResult());
        assertTrue(adsRemoved(screen));
        assertEquals(screen.getString(R.string.purchase_successful), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unpaidBuyAndRestoreChangeNothing() throws Exception {
        // Built without the drawer and with nothing owned. The automatic purchase returns unpaid,
        // so the flag stays false and purchase_no_successful is shown.
        RemoveAdsActivity screen = Robolectric.buildActivity(RemoveAdsActivity.class).setup().get();
        runStore(screen, shadowOf(screen).getNextStartedActivityForResult());
        assertFalse(adsRemoved(screen));
        assertEquals(screen.getString(R.string.purchase_no_successful), ShadowToast.getTextOfLatestToast());

        // Without a signed-in user the restore asks the store.
        screen.findViewById(R.id.btnrestore).performClick();
        ShadowActivity.IntentForResult restore = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(RestorePurchaseActivity.class.getName(), restore.intent.getComponent().getClassName());
        assertEquals(RemoveAdsActivity.RC_REQUEST_RESTORE, restore.requestCode);
        // With nothing owned, restore leaves the flag false and reports
        // restore_purchase_no_config.
        runStore(screen, restore);
        assertFalse(adsRemoved(screen));
        assertEquals(screen.getString(R.string.restore_purchase_no_config), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void restoreFindsOnlyTheNoAdsItem() throws Exception {
        IabHelper.setTestPurchase(APOSTOLICA, "{}");
        RemoveAdsActivity screen = Robolectric.buildActivity(RemoveAdsActivity.class).setup().get();
        // Takes the automatic purchase request off the queue without running it, so the next
        // request read is the one the restore button starts.
        shadowOf(screen).getNextStartedActivityForResult();
        screen.findViewById(R.id.btnrestore).performClick();
        // Only the Apostolic Bible is owned here, and the test expects restore to leave ads on.
        runStore(screen, shadowOf(screen).getNextStartedActivityForResult());
        assertFalse(adsRemoved(screen));

        // The no-ads SKU is now owned with an empty JSON object as its data. The test expects
        // restore to find it by SKU, set the flag and show restore_purchase_config.
        IabHelper.setTestPurchase(PurchasePassportActivity.SKU_NOADS, "{}");
        screen.findViewById(R.id.btnrestore).performClick();
        runStore(screen, shadowOf(screen).getNextStartedActivityForResult());
        assertTrue(adsRemoved(screen));
        assertEquals(screen.getString(R.string.restore_purchase_config), ShadowToast.getTextOfLatestToast());
    }
}
