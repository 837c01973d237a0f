/*
 * Checks library helpers a host app can call directly, without the server: CustomWebViewClient's
 * request interception and SSL-error prompt, and XMLUtilities' parsing, serialising and attribute
 * lookup. Each test builds its inputs in place and asserts on return values or on the dialog the
 * client shows.
 */
package com.torletec.dbsekycapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Looper;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import com.torletec.cdslxsds.CustomWebViewClient;
import com.torletec.cdslxsds.ECSRDKycResponse;
import com.torletec.cdslxsds.ECSRDOtpRequest;
import com.torletec.cdslxsds.XMLUtilities;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PublicApiTest {

    /**
     * Only the URL varies. The other members are fixed, so the client always sees a main-frame GET
     * with no headers and no redirect.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void webViewClientRedirectsWhenTheListenerSaysSoAndAsksOnSslErrors() throws Exception {
        // The listener accepts only the path "/back", so the first request below is intercepted
        // and the one with path "/page" is not.
        CustomWebViewClient client = new CustomWebViewClient(request -> request.getUrl().getPath().equals("/back"));
        WebView view = new WebView(Robolectric.buildActivity(Activity.class).setup().get());
        WebResourceResponse response = client.shouldInterceptRequest(view, request("https://asp.example/back"));
        assertEquals("text/html", response.getMimeType());
        assertEquals("*** REDIRECTING ***", new String(response.getData().readAllBytes(), StandardCharsets.UTF_8));
        // Null is the WebViewClient way of letting the WebView load the request itself.
        assertNull(client.shouldInterceptRequest(view, request("https://asp.example/page")));

        // Index 0 is set by proceed and index 1 by cancel, so the test can tell which button
        // reached the handler.
        boolean[] proceeded = new boolean[2];
        SslErrorHandler handler = new SslErrorHandler() {
            public void proceed() { proceeded[0] = true; }
            public void cancel() { proceeded[1] = true; }
        };
        // The SslError argument is null here; the assertions depend only on the dialog and the
        // handler.
        client.onReceivedSslError(view, handler, null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs any click handling posted to the main looper before the flag is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(proceeded[0]);
        // The second call shows a new dialog, which becomes the latest, so the negative button is
        // pressed on that one.
        client.onReceivedSslError(view, handler, null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(proceeded[1]);
    }

    @Test
    public void xmlUtilitiesParseWriteAndReadAttributes() throws Exception {
        // errXML holds escaped markup. The assertion below expects the parsed value with the
        // entities decoded back to "<EsignResp/>".
        ECSRDKycResponse parsed = (ECSRDKycResponse) XMLUtilities.parseXML(ECSRDKycResponse.class,
                "<ECSRDKycResponse><error>true</error><errXML>&lt;EsignResp/&gt;</errXML><name>A</name></ECSRDKycResponse>");
        assertTrue(parsed.isError());
        assertEquals("<EsignResp/>", parsed.getErrXML());

        ECSRDOtpRequest request = new ECSRDOtpRequest();
        request.setUid("234567890124");
        request.setChannel("00");
        request.setConsent("Y");
        String xml = XMLUtilities.getXML(request);
        // The fields must come out as attributes of the root element, not as child elements.
        assertTrue(xml, xml.startsWith("<ECSRDOtpRequest") && xml.contains("uid=\"234567890124\"") && xml.contains("channel=\"00\""));

        assertEquals("TXN-1", XMLUtilities.getXMLValue(String.format(Host.REQUEST, "1"), "txn"));
        // An absent attribute gives an empty string, not null.
        assertEquals("", XMLUtilities.getXMLValue(String.format(Host.REQUEST, "1"), "missing"));
        assertFalse(XMLUtilities.getXMLValue("<a b=\"1\"/>", "b").isEmpty());
        // AuthMode appears only inside another attribute's value, not as an attribute name, so the
        // lookup must find nothing.
        assertEquals("", XMLUtilities.getXMLValue("<Esign txn=\"T\"><Docs><InputHash docInfo=\"AuthMode form\"/></Docs></Esign>", "AuthMode"));
        // xts ends in "ts", yet only the attribute named exactly ts matches, giving "2".
        assertEquals("2", XMLUtilities.getXMLValue("<Esign xts=\"1\" ts=\"2\"/>", "ts"));
    }
}
