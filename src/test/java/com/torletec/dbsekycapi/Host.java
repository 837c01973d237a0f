/*
 * Drives the library's activities under Robolectric the way a host app and Android would. The
 * constructor builds the first activity from an intent. Each round of await then idles the main
 * looper and lets step move results along a stack of live activities. An activity started for a
 * result is pushed together with its request code. A finishing top activity is popped, and its
 * result reaches the activity below through onActivityResult, or lands in result once the stack is
 * empty. startServer, lastOtp and serverOutput share one static buffer that copies everything
 * printed to System.out, so tests can read back what the server printed.
 */
package com.torletec.dbsekycapi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.torletec.cdslxsds.ESignLibApiParams;
import com.sun.net.httpserver.HttpServer;

import esignstub.EsignServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Plays the host app's and Android's part: starts ESignActivity for a result, starts each
 * activity that the library launches and hands its result back to the one that launched it.
 */
public final class Host {

    /**
     * A format string whose single %s fills AuthMode, so callers write String.format(REQUEST,
     * "1"). It carries txn, aspId and AuthMode, the three attributes that EsignServer.checkRequest
     * rejects a request without.
     */
    public static final String REQUEST = "<Esign ver=\"2.1\" ts=\"2026-12-14T10:15:30\" txn=\"TXN-1\" aspId=\"ASP-1\""
            + " AuthMode=\"%s\" responseUrl=\"https://asp.example/back\"><Docs><InputHash id=\"1\" hashAlgorithm=\"SHA256\""
            + " docInfo=\"doc\">9f86d081884c7d659a2feaa0c55ad015a3bf4f1b2b0b822cd15d6c15b0f00a08</InputHash></Docs></Esign>";
    /**
     * Lives for the whole JVM run and is never cleared. To see only new output, remember its
     * length first and take a substring, as RulesTest does. Every access locks the buffer because
     * the HttpServer's thread prints while test code reads.
     */
    private static final ByteArrayOutputStream SERVER_OUTPUT = new ByteArrayOutputStream();
    private static HttpServer server;

    /**
     * Bottom activity first. requestCodes has one entry per activity above the bottom, the code it
     * was started with, so while the flow runs its size is stack.size() - 1.
     */
    private final List<Activity> stack = new ArrayList<>();
    private final List<Integer> requestCodes = new ArrayList<>();
    /** The intents of the activities that the library started. */
    public final List<Intent> started = new ArrayList<>();
    /** What came back to the host app; null while the flow runs. */
    public Intent result;

    /**
     * The activity is created and set up before the constructor returns. The environment string is
     * passed on unchanged; RulesTest relies on "Prod" and "production" being told apart.
     */
    public Host(String requestXml, String environment) {
        ESignLibApiParams params = new ESignLibApiParams();
        params.setRequestXML(requestXml);
        params.setEnvironment(environment);
        start(new Intent(RuntimeEnvironment.getApplication(), ESignActivity.class).putExtra("API_PARAMS", params));
    }

    /**
     * The intent must be explicit and name an Activity subclass on the classpath; see start.
     */
    public Host(Intent intent) {
        start(intent);
    }

    /** Starts the stand-in eSign server once, on a free port, and points Globals' setting at it. */
    public static synchronized void startServer() throws Exception {
        // Only the first call swaps System.out and starts a server. Later calls reuse that server
        // and only set the property again.
        if (server == null) {
            PrintStream out = System.out;
            // Forwards to the previous System.out with autoflush and copies every byte into
            // SERVER_OUTPUT. println reaches this write overload through PrintStream's internal
            // writer, so both the console and the buffer see the text.
            System.setOut(new PrintStream(out, true) {
                @Override
                public void write(byte[] b, int off, int len) {
                    super.write(b, off, len);
                    synchronized (SERVER_OUTPUT) {
                        SERVER_OUTPUT.write(b, off, len);
                    }
                }
            });
            // Port 0 lets the system choose a free port, so parallel JVMs do not collide.
            server = EsignServer.start(0);
        }
        // The value is built from localhost and the port the server actually bound, not the 0 that
        // was asked for.
        System.setProperty("esign.server.url", "http://localhost:" + server.getAddress().getPort());
    }

    /** The last OTP that the stand-in server sent as an SMS. */
    public static String lastOtp() {
        synchronized (SERVER_OUTPUT) {
            // Scans the whole buffer and keeps the last match, so after two OTPs the later one
            // wins, and the result is null if none was printed. A line ending "your eSign OTP is
            // 004211 (…)" yields "004211", because EsignServer pads OTPs to six digits.
            Matcher m = Pattern.compile("OTP is (\\d{6})").matcher(SERVER_OUTPUT.toString());
            String otp = null;
            while (m.find()) {
                otp = m.group(1);
            }
            return otp;
        }
    }

    public static String serverOutput() {
        synchronized (SERVER_OUTPUT) {
            return SERVER_OUTPUT.toString();
        }
    }

    private void start(Intent intent) {
        try {
            // An intent with no component fails here with NullPointerException. A class that is
            // not an Activity fails in asSubclass with ClassCastException, and a missing class
            // becomes an AssertionError.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() runs create, start and resume before the push. Anything the activity
            // launches in onCreate is therefore already queued on its shadow for step to collect.
            stack.add(Robolectric.buildActivity(type, intent).setup().get());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    /** Runs the UI thread and the hand-offs between activities until the condition holds. */
    public void await(BooleanSupplier condition) throws InterruptedException {
        // A 20-second wall-clock limit. The timeout message names the activity on top to show
        // where the flow stalled.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Idling first lets posted UI work run, so step sees the finishes and launches it
            // causes.
            shadowOf(Looper.getMainLooper()).idle();
            step();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; screen: " + top());
            }
            // Gives other threads, such as the server's, time to answer before the next round.
            Thread.sleep(10);
        }
    }

    /** Waits until the flow returns to the host app. */
    public Intent awaitResult() throws InterruptedException {
        await(() -> result != null);
        return result;
    }

    /** A finishing activity hands its result back first; what it started as it finished is dropped. */
    private void step() {
        // Repeats until a round changes nothing or the stack empties. Example: A starts B for
        // result with code 7; a round pushes 7 and B. B finishes in onCreate; the next round pops
        // B and calls A.onActivityResult(7, B's result code, B's data). The round after that finds
        // nothing and stops.
        for (boolean changed = true; changed && !stack.isEmpty(); ) {
            Activity top = top();
            // Fetching consumes the queued start, so each launch is handled once. When the top is
            // finishing, the fetched launch is simply not followed.
            ShadowActivity.IntentForResult next = shadowOf(top).getNextStartedActivityForResult();
            changed = next != null || top.isFinishing();
            if (top.isFinishing()) {
                stack.remove(stack.size() - 1);
                Intent data = shadowOf(top).getResultIntent();
                if (stack.isEmpty()) {
                    // A bottom activity that set no data still yields a non-null Intent, so
                    // awaitResult's condition becomes true.
                    result = data == null ? new Intent() : data;
                } else {
                    // The last request code belongs to the activity just popped, since codes are
                    // pushed and popped in step with the stack above the bottom.
                    shadowOf(top()).callOnActivityResult(requestCodes.remove(requestCodes.size() - 1), shadowOf(top).getResultCode(), data);
                    // Runs work posted by onActivityResult before the loop looks at the new top.
                    shadowOf(Looper.getMainLooper()).idle();
                }
            } else if (next != null) {
                requestCodes.add(next.requestCode);
                started.add(next.intent);
                start(next.intent);
            }
        }
    }

    /** The message of the latest dialog, if it is showing. */
    public static String dialogMessage() {
        // Only the most recent dialog is looked at; earlier ones that are still showing are
        // ignored.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        TextView message = dialog.findViewById(android.R.id.message);
        return message.getText().toString();
    }

    public static boolean progressShowing() {
        // Looks through every shown dialog, not only the latest, so a progress dialog under an
        // alert still counts.
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing());
    }
}
