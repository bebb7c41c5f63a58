/*
 * Checks the contact screen's two rows. The privacy row opens the web view screen with the privacy
 * title. The mail row starts a chooser for a mail whose subject begins with the app name. The web
 * view screen is then built from the captured intent to check that it loads its url and shares it
 * through a chooser.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import android.webkit.WebView;

import com.pelnevio.bibleoffline_pt_kja.R;
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class ContactActivityTest {

    @Test
    public void privacyRowOpensThePageInTheWebViewScreenWhichLoadsAndSharesIt() {
        ContactActivity contact = Robolectric.buildActivity(ContactActivity.class).setup().get();
        contact.findViewById(R.id.privacy).performClick();
        Intent open = shadowOf(contact).getNextStartedActivity();
        assertEquals(WebViewHelperActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(contact.getString(R.string.privacy_policy), open.getStringExtra("title"));

        // The web view screen, started as ContactActivity starts it, with a page of this machine.
        String url = ThemeHelper.baseUrl() + "/privacy/";
        // The url extra is set on the captured intent before building the page. Putting it here
        // replaces any url the contact screen had set.
        open.putExtra("url", url);
        WebViewHelperActivity page = Robolectric.buildActivity(WebViewHelperActivity.class, open).setup().get();
        WebView web = page.findViewById(R.id.webView1);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());

        // The share handler is called directly with a menu item that carries only the id, so the
        // screen must pick its action by id.
        MenuItem share = new RoboMenuItem(R.id.share);
        page.onOptionsItemSelected(share);
        Intent chooser = shadowOf(page).getNextStartedActivity();
        // The chooser wraps the send intent in EXTRA_INTENT, which is where the shared text is
        // read from.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(url));
    }

    @Test
    public void mailRowWritesToTheAppWithItsName() {
        ContactActivity contact = Robolectric.buildActivity(ContactActivity.class).setup().get();
        contact.findViewById(R.id.mail).performClick();
        Intent chooser = shadowOf(contact).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith(contact.getString(R.string.app_name)));
    }
}
