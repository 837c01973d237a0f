/*
 * One stateless shared instance makes blocking XML POSTs. A failure while sending, a non-200
 * status or an unparsable body each end the activity through ErrorHandler with code E999 and its
 * own message. The caller then gets null and must stop, because the activity is already finishing.
 */
package com.torletec.cdslutils;

import android.app.Activity;

import com.torletec.cdslxsds.XMLUtilities;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class ServerUtil {

    private static final ServerUtil INSTANCE = new ServerUtil();

    private ServerUtil() {
    }

    public static ServerUtil getInstance() {
        return INSTANCE;
    }

    /**
     * POSTs the request as XML (written with XMLUtilities.getXML when isObject, else sent as it
     * is) and reads the answer into responseClass. Runs on a worker thread. On any failure the
     * error is returned to the caller's host with aspTxn, and null is returned.
     */
    public <T> T performServerCall(Activity activity, String url, Object request, String aspTxn,
                                   Class<T> responseClass, boolean isObject) {
        String answer;
        try {
            // When isObject is false the request must be a String; anything else throws
            // ClassCastException, which the catch below turns into E999.
            String body = isObject ? XMLUtilities.getXML(request) : (String) request;
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Timeouts are 30 s to connect and 60 s to read. A timeout is an IOException and so
            // also ends in E999.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(60000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/xml; charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            // Any status other than 200, even another 2xx, counts as a failure, and the body is
            // not read.
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                fail(activity, aspTxn, "The eSign server answered HTTP " + status);
                return null;
            }
            answer = read(connection.getInputStream());
        } catch (Exception e) {
            fail(activity, aspTxn, "Unable to reach the eSign server: " + e.getMessage());
            return null;
        }
        try {
            // Parsing has its own try so that a bad body is reported as unreadable rather than
            // unreachable. A parse result of another type fails the cast and lands here too.
            return responseClass.cast(XMLUtilities.parseXML(responseClass, answer));
        } catch (Exception e) {
            fail(activity, aspTxn, "Unreadable answer from the eSign server: " + e.getMessage());
            return null;
        }
    }

    private void fail(Activity activity, String aspTxn, String message) {
        new ErrorHandler().returnError(activity, aspTxn, "E999", message);
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at end of stream, and the 4096-byte buffer means 0 cannot stop the
            // loop early. The body is decoded as UTF-8 whatever charset the server names.
            for (int n; (n = stream.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
