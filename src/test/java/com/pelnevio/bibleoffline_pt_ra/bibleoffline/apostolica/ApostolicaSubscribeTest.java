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
import android.widget.TextView;

import com.android.vending.billing.util.IabHelper;
import com.pelnevio.bibleoffline_pt_kja.R;
import com.pelnevio.bibleoffline_pt_ra.android.apostolicabill.ui.PurchasePassportActivity;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica.subscribe.ApostolicaMainActivity;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica.subscribe.SubApostolicaActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ApostolicaSubscribeTest {
    static final String APOSTOLICA = "com.pelnevio.bibleoffline_pt_kja.item.apostolica";

    @After
    public void clearStore() {
        IabHelper.setTestPurchase(APOSTOLICA, null);
        IabHelper.setTestPurchase("com.pelnevio.bibleoffline_pt_kja.item.msgpt", null);
        IabHelper.setTestPurchase("com.pelnevio.bibleoffline_pt_kja.item.nivlive", null);
    }

    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("Options", 0);
    }

    /** Runs a billing screen against the stand-in store and returns it finished, with its result. */
    private static ShadowActivity runBilling(Class<? extends Activity> screen) {
        ActivityController<? extends Activity> c = Robolectric.buildActivity(screen).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.getName() + " finishes", c.get().isFinishing());
        return shadowOf(c.get());
    }

    /** Clicks "Assinar", runs the buy screen it starts and hands that screen's result back. */
    private SubApostolicaActivity subscribe() {
        SubApostolicaActivity sub = Robolectric.buildActivity(SubApostolicaActivity.class).setup().get();
        sub.findViewById(R.id.apo_assinar).performClick();
        Intent buy = shadowOf(sub).getNextStartedActivityForResult().intent;
        assertEquals(PurchasePassportActivity.class.getName(), buy.getComponent().getClassName());
        shadowOf(sub).getNextStartedActivity();
        ShadowActivity bought = runBilling(PurchasePassportActivity.class);
        shadowOf(sub).receiveResult(buy, bought.getResultCode(), bought.getResultIntent());
        return sub;
    }

    @Test
    public void subscribingAgainstTheStoreEndsUnpaid() {
        SubApostolicaActivity sub = subscribe();

        assertFalse(prefs().getBoolean("compra_apostolica", false));
        assertNull(prefs().getString("purchaseData", null));
        assertFalse(sub.isFinishing());
        assertEquals(sub.getString(R.string.apo_assinatura_descricao),
                ((TextView) sub.findViewById(R.id.apo_assinatura_texto)).getText().toString());
        assertNull(shadowOf(sub).getNextStartedActivity());
    }

    @Test
    public void aPurchaseTheStoreConfirmsUnlocksAndKeepsItsData() throws Exception {
        String json = "{\"orderId\":\"GPA.1\",\"packageName\":\"com.pelnevio.bibleoffline_pt_kja\",\"productId\":\"" + APOSTOLICA
                + "\",\"purchaseTime\":1,\"purchaseState\":0,\"purchaseToken\":\"tk\",\"autoRenewing\":true}";
        IabHelper.setTestPurchase(APOSTOLICA, json);

        SubApostolicaActivity sub = subscribe();

        assertTrue(prefs().getBoolean("compra_apostolica", false));
        assertEquals("tk", new JSONObject(prefs().getString("purchaseData", null)).getString("purchaseToken"));
        assertEquals(ApostolicaMainActivity.class.getName(),
                shadowOf(sub).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void eachPackageOnlyAnswersItsOwnItem() {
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
            String other = sku.equals(APOSTOLICA) ? "com.pelnevio.bibleoffline_pt_kja.item.nivlive" : APOSTOLICA;
            IabHelper.setTestPurchase(other, "{}");
            assertEquals(screen.getName(), Activity.RESULT_CANCELED, runBilling(screen).getResultCode());
            IabHelper.setTestPurchase(sku, "{\"productId\":\"" + sku + "\"}");
            assertEquals(screen.getName(), Activity.RESULT_OK, runBilling(screen).getResultCode());
            clearStore();
        }
    }
}
