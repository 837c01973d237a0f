/*
 * Drives the whole eSign flow under Robolectric through Host, from the request check to a signed
 * or error result. It runs against whatever Host.startServer sets up, or against fakeServer for
 * the failure cases. The static helpers are shared with DetailsScreenTest: details waits for the
 * details screen, proceed fills it in and submits it, otpScreen goes on to the OTP entry, and the
 * assert helpers check the extras that ResponseHandler sets.
 */
package com.torletec.dbsekycapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.torletec.cdslxsds.ESignLibApiParams;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ESignFlowTest {

    /**
     * A 12-digit number that passes the Verhoeff check, so the details screen accepts it.
     */
    static final String AADHAAR = "234567890124";

    @Before
    public void startServer() throws Exception {
        Host.startServer();
    }

    /**
     * Waits until the details activity is on top; the cast below relies on that wait.
     */
    static BiometricActivity details(Host host) throws InterruptedException {
        host.await(() -> host.top() instanceof BiometricActivity);
        return (BiometricActivity) host.top();
    }

    /**
     * Number and consent are both set before the click, so the screen sees both when proceed is
     * pressed.
     */
    static void proceed(Activity details, String number, boolean consent) {
        ((TextView) details.findViewById(R.id.etEkycAadhaarNo)).setText(number);
        ((CheckBox) details.findViewById(R.id.ch_consent)).setChecked(consent);
        details.findViewById(R.id.btnProceed).performClick();
    }

    /**
     * OTP entry is a layout of the same activity, so the details activity itself is returned once
     * otpLayout becomes visible.
     */
    static BiometricActivity otpScreen(Host host) throws InterruptedException {
        BiometricActivity details = details(host);
        proceed(details, AADHAAR, true);
        host.await(() -> details.findViewById(R.id.otpLayout).getVisibility() == View.VISIBLE);
        return details;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The default of false makes a missing ERROR extra fail. The XML must carry the expected
     * errCode and the request's txn, TXN-1.
     */
    static void assertError(Intent result, String errCode) {
        assertTrue(result.getBooleanExtra("ERROR", false));
        String xml = result.getStringExtra("ESIGN_ERROR_XML");
        assertTrue(xml, xml.contains("errCode=\"" + errCode + "\"") && xml.contains("txn=\"TXN-1\""));
    }

    /**
     * Here the default is true, so a missing ERROR extra also fails. The XML must be a status 1
     * EsignResp for TXN-1 with a signature whose id is 1.
     */
    static void assertSigned(Intent result) {
        assertFalse(result.getBooleanExtra("ERROR", true));
        String xml = result.getStringExtra("ESIGN_RESPONSE_XML");
        assertTrue(xml, xml.startsWith("<EsignResp") && xml.contains("status=\"1\"") && xml.contains("txn=\"TXN-1\"")
                && xml.contains("<DocSignature id=\"1\""));
    }

    /** Points Globals' setting at a server that answers the bio address and the eSign address as given. */
    static HttpServer fakeServer(int bioStatus, String bio, String esign) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/uat/bio", exchange -> answer(exchange, bioStatus, bio));
        server.createContext("/uat/esign", exchange -> answer(exchange, 200, esign));
        server.start();
        System.setProperty("esign.server.url", "http://localhost:" + server.getAddress().getPort());
        return server;
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The length is the body's byte count. For an empty body that is 0, which HttpServer
        // treats as chunked, with nothing written.
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Test
    public void requestCheckOpensDetailsOrReturnsTheServersError() throws Exception {
        Host host = new Host(String.format(Host.REQUEST, "1"), "uat");
        details(host);
        // The first started intent is the one that opened details. It carries the txn, the auth
        // mode from the format argument, and the unchanged request XML inside ESignLibApiParams.
        Intent opened = host.started.get(0);
        assertEquals("TXN-1", opened.getStringExtra("ASP_TXN"));
        assertEquals("1", opened.getStringExtra("AUTH_MODE"));
        assertEquals(String.format(Host.REQUEST, "1"), ((ESignLibApiParams) opened.getSerializableExtra("API_PARAMS")).getRequestXML());

        // Dropping aspId must fail the request check with ESP-102 and a stated reason.
        Host rejected = new Host(String.format(Host.REQUEST, "1").replace(" aspId=\"ASP-1\"", ""), "uat");
        assertError(rejected.awaitResult(), "ESP-102");
        assertTrue(rejected.result.getStringExtra("ESIGN_ERROR_XML").contains("The request XML has no aspId"));
    }

    @Test
    public void noExtrasReturnsE014Only() throws Exception {
        // An intent with no extras at all must end with E014 and leave no progress dialog behind.
        Host host = new Host(new Intent(RuntimeEnvironment.getApplication(), ESignActivity.class));
        Intent result = host.awaitResult();
        assertTrue(result.getBooleanExtra("ERROR", false));
        assertTrue(result.getStringExtra("ESIGN_ERROR_XML").contains("errCode=\"E014\""));
        assertFalse(Host.progressShowing());
    }

    @Test
    public void otpRequestShowsOtpEntryAndResendAsksAgain() throws Exception {
        Host host = new Host(String.format(Host.REQUEST, "1"), "uat");
        BiometricActivity screen = otpScreen(host);
        assertEquals(View.GONE, screen.findViewById(R.id.aadhaarLayout).getVisibility());
        assertEquals("OTP sent to the mobile number XXXXXX0124", text(screen, R.id.maskedDetails));
        assertEquals("Validate OTP", text(screen, R.id.tvBtnText));
        // The countdown must read 50 to 69 right after sending.
        assertTrue(text(screen, R.id.tvTimeRemaining).matches("[56][0-9]"));
        assertFalse(screen.findViewById(R.id.ch_consent).isEnabled());

        // Advancing the main looper's clock by 61 seconds runs the countdown out, which must
        // enable resend.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(screen.findViewById(R.id.resendOtp).isEnabled());
        // split gives one more piece than there are occurrences, so the wait below passes once one
        // new SMS line has appeared.
        int sent = Host.serverOutput().split("SMS to XXXXXX0124").length;
        screen.findViewById(R.id.resendOtp).performClick();
        host.await(() -> Host.serverOutput().split("SMS to XXXXXX0124").length == sent + 1);
        // The wait for the progress dialog to go comes before typing, so that the code from the
        // resend is the one entered.
        host.await(() -> !Host.progressShowing());
        ((TextView) screen.findViewById(R.id.edtOtp)).setText(Host.lastOtp());
        screen.findViewById(R.id.btnProceed).performClick();
        assertSigned(host.awaitResult());
    }

    @Test
    public void otpSignChecksTheOtpAndReturnsTheSignedResponse() throws Exception {
        Host host = new Host(String.format(Host.REQUEST, "1"), "uat");
        BiometricActivity screen = otpScreen(host);
        screen.findViewById(R.id.btnProceed).performClick();
        // An empty field and a 5-digit code are each refused with a dialog.
        assertEquals("Please enter otp", Host.dialogMessage());
        ((TextView) screen.findViewById(R.id.edtOtp)).setText("12345");
        screen.findViewById(R.id.btnProceed).performClick();
        assertEquals("Please enter valid otp", Host.dialogMessage());
        ((TextView) screen.findViewById(R.id.edtOtp)).setText(Host.lastOtp());
        screen.findViewById(R.id.btnProceed).performClick();
        assertSigned(host.awaitResult());

        Host wrong = new Host(String.format(Host.REQUEST, "1"), "uat");
        BiometricActivity wrongScreen = otpScreen(wrong);
        ((TextView) wrongScreen.findViewById(R.id.edtOtp)).setText(Host.lastOtp().equals("000000") ? "111111" : "000000");
        // The code typed above is sure to differ from the one sent, so the flow must end with
        // error code 400.
        wrongScreen.findViewById(R.id.btnProceed).performClick();
        assertError(wrong.awaitResult(), "400");
    }

    @Test
    public void biometricSignRunsThroughTheCaptureDevice() throws Exception {
        // Each row gives the auth mode put into the request and the DEVICETYPE the device intent
        // must carry. icons and texts hold the expected image and description at the same index.
        String[][] modes = {
                {"2", "F", "FMR,FIR"}, {"3", "I", "IIR"}, {"4", "FACE", "FID"}};
        int[] icons = {R.drawable.biometric, R.drawable.eye_scanner, R.drawable.face_scanner};
        int[] texts = {R.string.bio_auth, R.string.iris_auth, R.string.face_auth};
        for (int i = 0; i < modes.length; i++) {
            // PROD must become the P environment for the device and the /prod/esign address.
            Host host = new Host(String.format(Host.REQUEST, modes[i][0]), "PROD");
            BiometricActivity details = details(host);
            assertEquals("eSign type: Biometric", text(details, R.id.esignType));
            proceed(details, AADHAAR, true);
            host.await(() -> host.top() instanceof DBSFingerprintCaptureActivity);
            Activity capture = host.top();
            assertEquals(capture.getString(texts[i]), text(capture, R.id.authDesc));
            ImageView icon = capture.findViewById(R.id.authImage);
            assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
            capture.findViewById(R.id.btnCapture).performClick();
            assertSigned(host.awaitResult());
            // Index 2 is the third started intent, the one sent to the capture device.
            Intent device = host.started.get(2);
            assertEquals(modes[i][1], device.getStringExtra("DEVICETYPE"));
            assertEquals("P", device.getStringExtra("UIDAIENVIRONMENT"));
            assertTrue(Host.serverOutput().contains("POST /prod/esign"));
        }
    }

    @Test
    public void captureFailuresShowTheirMessageOrTheServersError() throws Exception {
        Host host = new Host(String.format(Host.REQUEST, "2"), "uat");
        proceed(details(host), AADHAAR, true);
        host.await(() -> host.top() instanceof DBSFingerprintCaptureActivity);
        Activity capture = host.top();
        // Each capture click must start an activity for result. getNextStartedActivityForResult
        // takes that intent off the queue so its request code can be answered by hand.
        ShadowActivity shadow = shadowOf(capture);

        capture.findViewById(R.id.btnCapture).performClick();
        shadow.callOnActivityResult(shadow.getNextStartedActivityForResult().requestCode, Activity.RESULT_OK,
                new Intent().putExtra("ERROR_MESSAGE", "Device not ready"));
        assertEquals("Device not ready", Host.dialogMessage());

        capture.findViewById(R.id.btnCapture).performClick();
        // A cancel with no data gives the generic message and leaves capture on top.
        shadow.callOnActivityResult(shadow.getNextStartedActivityForResult().requestCode, Activity.RESULT_CANCELED, null);
        assertEquals("Unable to get PID data", Host.dialogMessage());
        assertSame(capture, host.top());

        capture.findViewById(R.id.btnCapture).performClick();
        // PID data whose Resp has a nonzero errCode ends the flow with error code 300.
        shadow.callOnActivityResult(shadow.getNextStartedActivityForResult().requestCode, Activity.RESULT_OK,
                new Intent().putExtra("PID_DATA", "<PidData><Resp errCode=\"720\" fCount=\"0\"/><Data type=\"X\">AA==</Data></PidData>"));
        assertError(host.awaitResult(), "300");
    }

    @Test
    public void cancelReturnsE998AndHardwareBackOnCaptureIsIgnored() throws Exception {
        Host cancelled = new Host(String.format(Host.REQUEST, "1"), "uat");
        details(cancelled).findViewById(R.id.cancel).performClick();
        assertError(cancelled.awaitResult(), "E998");

        Host backOnDetails = new Host(String.format(Host.REQUEST, "1"), "uat");
        // Hardware back on details counts as cancel. So does back on the screen that is on top
        // straight after the Host is built.
        details(backOnDetails).onBackPressed();
        assertError(backOnDetails.awaitResult(), "E998");

        Host backOnStart = new Host(String.format(Host.REQUEST, "1"), "uat");
        backOnStart.top().onBackPressed();
        assertError(backOnStart.awaitResult(), "E998");

        Host capture = new Host(String.format(Host.REQUEST, "3"), "uat");
        proceed(details(capture), AADHAAR, true);
        capture.await(() -> capture.top() instanceof DBSFingerprintCaptureActivity);
        // On the capture screen hardware back does nothing; only its own back view cancels with
        // E998.
        capture.top().onBackPressed();
        assertFalse(capture.top().isFinishing());
        capture.top().findViewById(R.id.back).performClick();
        assertError(capture.awaitResult(), "E998");
    }

    @Test
    public void serverFailuresEndWithAnErrorCarryingTheTxn() throws Exception {
        int closedPort;
        // Opening and closing a socket on port 0 yields a port that nothing listens on, so the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("esign.server.url", "http://localhost:" + closedPort);
        Host unreachable = new Host(String.format(Host.REQUEST, "1"), "uat");
        assertError(unreachable.awaitResult(), "E999");
        assertFalse(Host.progressShowing());

        String ok = "<ESignProcessorResponse><err>false</err></ESignProcessorResponse>";
        // bio status, bio answer, eSign answer (an OTP request is made only when one is given), error code
        String[][] answers = {{"500", ok, "", "E999"}, {"200", "not xml", "", "E999"},
                {"200", ok, "<ECSRDOtpResponse><garbage", "E999"},
                {"200", ok, "<ECSRDOtpResponse><error>true</error><statusCode>998</statusCode>"
                        + "<statusDescription>Invalid Aadhaar</statusDescription></ECSRDOtpResponse>", "998"}};
        // A bio status of 500, a bio body that is not XML and a broken OTP answer all end in E999.
        // An OTP answer with error true must pass its statusCode, 998, through as the error code.
        for (String[] answer : answers) {
            // Each case gets its own server, stopped in finally so that a failed assertion does
            // not leave it running.
            HttpServer server = fakeServer(Integer.parseInt(answer[0]), answer[1], answer[2]);
            try {
                Host host = new Host(String.format(Host.REQUEST, "1"), "uat");
                if (!answer[2].isEmpty()) {
                    proceed(details(host), AADHAAR, true);
                }
                assertError(host.awaitResult(), answer[3]);
                assertFalse(Host.progressShowing());
            } finally {
                server.stop(0);
            }
        }
    }
}
