/*
 * Checks the details screen on its own, using ESignFlowTest's helpers to reach it and act on it.
 * Each Host is built from Host.REQUEST with the auth mode filled in.
 */
package com.torletec.dbsekycapi;

import static com.torletec.dbsekycapi.ESignFlowTest.details;
import static com.torletec.dbsekycapi.ESignFlowTest.proceed;
import static com.torletec.dbsekycapi.ESignFlowTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DetailsScreenTest {

    @Before
    public void startServer() throws Exception {
        Host.startServer();
    }

    @Test
    public void detailsShowTheRequestAndTheConsent() throws Exception {
        BiometricActivity screen = details(new Host(String.format(Host.REQUEST, "1"), "uat"));
        assertEquals("eSign type: OTP", text(screen, R.id.esignType));
        assertEquals("ASP-1", text(screen, R.id.aspId));
        assertEquals("TXN-1", text(screen, R.id.transcId));
        // The request's timestamp, 2026-12-14T10:15:30, shows as 14 Dec 2026, 10:15, with the
        // seconds dropped.
        assertEquals("14 Dec 2026, 10:15", text(screen, R.id.dateTime));
        assertEquals(screen.getString(R.string.consent), text(screen, R.id.txtConsent));
        Spinner languages = screen.findViewById(R.id.sp_consent);
        assertEquals(1, languages.getCount());
        assertEquals("English", languages.getSelectedItem());

        // A timestamp in another form must give the fallback text rather than a failure.
        String badTs = String.format(Host.REQUEST, "1").replace("2026-12-14T10:15:30", "14/12/2026");
        assertEquals("Invalid Timestamp", text(details(new Host(badTs, "uat")), R.id.dateTime));
    }

    @Test
    public void numberEntryIsCheckedLiveAndOnProceed() throws Exception {
        Host host = new Host(String.format(Host.REQUEST, "2"), "uat");
        BiometricActivity screen = details(host);
        TextView number = screen.findViewById(R.id.etEkycAadhaarNo);
        CardView proceed = screen.findViewById(R.id.btnProceed);
        // Each row pairs an entry with the expected live message. 11 digits gives the length
        // message; 234567890125 and 9876543210987658 fail the checksum; the same numbers ending in
        // 4 and 9 pass; an empty message means valid.
        String[][] cases = {
                {"23456789012", "Enter a 12-digit Aadhaar number or a 16-digit VID"},
                {"234567890125", "This Aadhaar number or VID is not valid"},
                {"234567890124", ""},
                {"9876543210987658", "This Aadhaar number or VID is not valid"},
                {"9876543210987659", ""},
                {"2", ""}};
        for (String[] c : cases) {
            number.setText(c[0]);
            assertEquals(c[0], c[1], text(screen, R.id.error));
            // For single-character entries only the message is checked, not the button state.
            if (c[0].length() > 1) {
                boolean valid = c[1].isEmpty();
                // The button is enabled exactly when no message shows, and its colour follows the
                // same state.
                assertEquals(c[0], valid, proceed.isEnabled());
                assertEquals(screen.getColor(valid ? R.color.colorButtonEnabled : R.color.colorBlue),
                        proceed.getCardBackgroundColor().getDefaultColor());
            }
        }

        // Pressing proceed with an invalid number shows a dialog even with consent ticked; a valid
        // number without consent gets the consent dialog instead.
        proceed(screen, "234567890125", true);
        assertEquals("Please enter a valid Aadhaar number or VID", Host.dialogMessage());
        proceed(screen, "23456789012", true);
        assertEquals("Please enter a valid Aadhaar number or VID", Host.dialogMessage());
        proceed(screen, "234567890124", false);
        assertEquals("Please tick the consent to proceed", Host.dialogMessage());
        // None of the three presses may move on: the screen stays on top and unfinished, and
        // host.started still holds a single entry.
        assertSame(screen, host.top());
        assertFalse(screen.isFinishing());
        assertTrue(host.started.size() == 1);
    }
}
