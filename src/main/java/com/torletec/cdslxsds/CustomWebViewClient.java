/*
 * Lets a caller-supplied listener replace individual WebView resource loads with a fixed
 * placeholder HTML page, and asks the user through a dialog how to handle TLS certificate errors.
 * For each request the WebView calls shouldInterceptRequest, which asks the listener and then
 * returns either the placeholder or null, which lets the normal load go ahead. The listener is the
 * only state, and it is kept for the client's lifetime.
 */
package com.torletec.cdslxsds;

import android.content.DialogInterface;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

public class CustomWebViewClient extends WebViewClient {
    /**
     * Never null-checked, so a null listener sends every request into the catch below, and each
     * one loads normally.
     */
    private NavigatingListener listener;

    public CustomWebViewClient(NavigatingListener listener) {
        this.listener = listener;
    }

    /**
     * WebView calls this off the UI thread, so onNavigating runs there as well.
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(
            final WebView view, final WebResourceRequest request) {
        try {

            String data = "*** REDIRECTING ***";
            WebResourceResponse response = null;
            // The listener decides whether this request is replaced by a placeholder page
            if (listener.onNavigating(request)) {
                response =
                        new WebResourceResponse(
                                "text/html",
                                "UTF-8",
                                new ByteArrayInputStream(
                                        data.getBytes(StandardCharsets.UTF_8.name())));
            }
            return response;
        } catch (Exception ignored) {
            // Any exception from the listener becomes a normal load rather than a failed one,
            // including the checked exceptions its signature allows.
            return null;
        }
    }

    public static interface NavigatingListener {
        boolean onNavigating(WebResourceRequest request) throws Exception;
    }

    /**
     * The handler stays pending until a button is pressed: continue calls proceed and cancel calls
     * cancel.
     */
    @Override
    public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
        builder.setMessage("Invalid Ssl cert Connection");
        builder.setPositiveButton("continue", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                handler.proceed();
            }
        });
        builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                handler.cancel();
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();
    }
}
