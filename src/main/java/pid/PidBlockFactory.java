/*
 * Parses the certificate and hands it, with the OTP, to PidBlockBuilder; no encryption happens
 * until buildXml is called.
 */
package pid;

import app.pid.PidBlockBuilder;

import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public final class PidBlockFactory {

    private PidBlockFactory() {
    }

    /**
     * Reads the X.509 encryption certificate from the stream; throws when it holds none.
     */
    public static PidBlockBuilder create(String otp, InputStream certificate) throws CertificateException {
        // The stream is read but not closed here, so the caller keeps ownership of it.
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(certificate);
        return new PidBlockBuilder(otp, cert);
    }
}
