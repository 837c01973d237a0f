/*
 * Checks rules the flow depends on: Verhoeff validation of 12- and 16-digit numbers, how the
 * environment string picks the server paths, and what the OTP PID block contains. Screens are
 * driven with ESignFlowTest's otpScreen, details and assertSigned. The shared server is started
 * before each test, so its growing log can be sliced by length to see which paths one flow hit.
 */
package com.torletec.dbsekycapi;

import static com.torletec.dbsekycapi.ESignFlowTest.assertSigned;
import static com.torletec.dbsekycapi.ESignFlowTest.details;
import static com.torletec.dbsekycapi.ESignFlowTest.otpScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.widget.TextView;

import com.torletec.cdslutils.Verhoeff;

import esignstub.EsignServer;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Element;

import pid.PidBlockFactory;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Before
    public void startServer() throws Exception {
        // startServer starts the server only once per JVM, so calling it before every test is
        // cheap.
        Host.startServer();
    }

    @Test
    public void verhoeffAcceptsValidNumbersOnly() {
        for (String valid : new String[]{"234567890124", "9876543210987659", "990912252495", "119172741594", "398259791909"}) {
            assertTrue(valid, Verhoeff.validateVerhoeff(valid));
        }
        // 234567890125 changes the last digit and 234567809124 swaps two adjacent digits of the
        // first valid number, both of which a Verhoeff check detects. The remaining cases cover a
        // letter, the empty string and a minus sign.
        for (String invalid : new String[]{"234567890125", "234567809124", "2345678901a4", "", "-34567890124"}) {
            assertFalse(invalid, Verhoeff.validateVerhoeff(invalid));
        }
    }

    @Test
    public void prodInAnyCaseSelectsTheProdAddressesAndCertificate() throws Exception {
        // Log lines from earlier tests stay in the buffer, so only the text after this offset
        // belongs to this flow.
        int before = Host.serverOutput().length();
        Host prod = new Host(String.format(Host.REQUEST, "1"), "Prod");
        BiometricActivity screen = otpScreen(prod);
        ((TextView) screen.findViewById(R.id.edtOtp)).setText(Host.lastOtp());
        screen.findViewById(R.id.btnProceed).performClick();
        assertSigned(prod.awaitResult());
        String log = Host.serverOutput().substring(before);
        // Both requests of the mixed-case "Prod" flow must reach the prod paths, and none may
        // reach uat.
        assertTrue(log, log.contains("POST /prod/bio") && log.contains("POST /prod/esign") && !log.contains("/uat/"));

        before = Host.serverOutput().length();
        // "production" is not "prod" in any case, so this flow must go to uat; only its bio
        // request is checked.
        details(new Host(String.format(Host.REQUEST, "1"), "production"));
        assertTrue(Host.serverOutput().substring(before).contains("POST /uat/bio"));
    }

    @Test
    public void otpPidBlockHoldsTheOtpForTheCertificatesKey() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(res.openRawResource(R.raw.uidai_auth_prod));
        // Builds an OTP PID block for 482913 against the prod certificate, then decrypts it with
        // the matching prod private key, as the server would.
        Element pid = EsignServer.parse(PidBlockFactory.create("482913", res.openRawResource(R.raw.uidai_auth_prod)).buildXml());
        assertTrue(EsignServer.decryptPid(pid, EsignServer.key("prod")).contains("<Pv otp=\"482913\"/>"));
        // The Skey ci attribute must be the certificate's expiry as yyyyMMdd. Locale.US keeps the
        // digits ASCII.
        assertEquals(new SimpleDateFormat("yyyyMMdd", Locale.US).format(cert.getNotAfter()),
                ((Element) pid.getElementsByTagName("Skey").item(0)).getAttribute("ci"));
        assertEquals("0", ((Element) pid.getElementsByTagName("Resp").item(0)).getAttribute("errCode"));

        // Bytes that are not a certificate must make create throw CertificateException rather than
        // build a block.
        assertThrows(CertificateException.class,
                () -> PidBlockFactory.create("482913", new ByteArrayInputStream("no certificate".getBytes())));
    }
}
