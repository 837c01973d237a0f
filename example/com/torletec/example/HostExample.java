/*
 * Runs as a Robolectric test so the library's activities can start without a device. It reads the
 * file named by the request property, passes the trimmed XML and the environment (uat when unset)
 * to Host, then polls through host.await until a result has come back or ESignActivity is no
 * longer on top. A result is listed extra by extra. Otherwise print walks the top activity's view
 * tree from its decor view and writes one line per visible widget.
 */
package com.torletec.example;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.torletec.dbsekycapi.ESignActivity;
import com.torletec.dbsekycapi.Host;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (not part of the test run): a host app's part under Robolectric. It builds
 * ESignLibApiParams from the request XML file -Drequest and the -Denvironment, starts ESignActivity
 * for a result against the eSign server of Globals' setting, and prints the screen that then waits
 * for the signer, or the result extras that came back. See the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() throws Exception {
        // The request property must be set: without it Paths.get receives null and the run throws
        // before Host is built.
        String xml = new String(Files.readAllBytes(Paths.get(System.getProperty("request"))), StandardCharsets.UTF_8);
        Host host = new Host(xml.trim(), System.getProperty("environment", "uat"));
        host.await(() -> host.result != null || !(host.top() instanceof ESignActivity));
        if (host.result != null) {
            Bundle extras = host.result.getExtras();
            System.out.println("Result returned to the host app:");
            for (String key : extras.keySet()) {
                System.out.println("  " + key + " = " + extras.get(key));
            }
        } else {
            System.out.println(host.top().getClass().getSimpleName() + " waits for the signer:");
            print(host.top().getWindow().getDecorView());
        }
    }

    /**
     * The order of the checks matters. EditText and CheckBox are TextViews and Spinner is a
     * ViewGroup, so each is tested before the general branch that would otherwise print it or
     * descend into it. An empty plain TextView prints nothing.
     */
    private static void print(View view) {
        // A view that is INVISIBLE or GONE hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof Spinner) {
            System.out.println("  [" + ((Spinner) view).getSelectedItem() + " v]");
        } else if (view instanceof EditText) {
            System.out.println("  [" + ((EditText) view).getHint() + ": " + ((EditText) view).getText() + "]");
        } else if (view instanceof CheckBox) {
            System.out.println("  [" + (((CheckBox) view).isChecked() ? "x" : " ") + "]");
        } else if (view instanceof TextView && ((TextView) view).length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
