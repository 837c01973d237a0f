/*
 * buildXml does all the work, and each call takes a new timestamp and a new session key, so two
 * calls with the same OTP give different blocks. The timestamp bytes serve both as the Data prefix
 * and as the source of the GCM parameters in encrypt, which seals the Pid XML and then its SHA-256
 * digest. The RSA cipher built from the certificate wraps the raw session key, and the pieces are
 * Base64-encoded into the PidData fields before XMLUtilities writes the XML.
 */
package app.pid;

import com.torletec.cdslutils.Base64;
import com.torletec.cdslxsds.XMLUtilities;
import com.torletec.rd.piddata.xsd.DataBlock;
import com.torletec.rd.piddata.xsd.DeviceInfo;
import com.torletec.rd.piddata.xsd.PidData;
import com.torletec.rd.piddata.xsd.Resp;
import com.torletec.rd.piddata.xsd.Skey;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Builds the PidData block of an OTP authentication, encrypted as the Aadhaar authentication API
 * specifies: a fresh AES-256 session key encrypts the Pid XML with AES/GCM (IV the last 12 bytes
 * of the Pid timestamp, AAD its last 16 bytes; Data is the timestamp followed by the cipher text),
 * Hmac is the encrypted SHA-256 of the Pid, and Skey is the session key encrypted with the
 * certificate's RSA key, ci being the certificate's expiry date.
 */
public class PidBlockBuilder {

    private final String otp;
    private final X509Certificate certificate;

    public PidBlockBuilder(String otp, X509Certificate certificate) {
        this.otp = otp;
        this.certificate = certificate;
    }

    public String buildXml() throws Exception {
        // Locale.US keeps ASCII digits, so ts is always 19 bytes, such as 2026-12-14T10:15:30,
        // which covers the 12 and 16 bytes encrypt takes from its end; the default time zone is
        // used.
        String ts = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date());
        // The otp goes into the attribute without escaping, so it must contain no quote, < or &.
        byte[] pid = ("<Pid ts=\"" + ts + "\" ver=\"2.0\"><Pv otp=\"" + otp + "\"/></Pid>").getBytes(StandardCharsets.UTF_8);
        byte[] tsBytes = ts.getBytes(StandardCharsets.UTF_8);
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256);
        SecretKey sessionKey = generator.generateKey();

        byte[] encryptedPid = encrypt(sessionKey, tsBytes, pid);
        // Java's GCM output ends with the 16-byte tag, so data is 19 + Pid length + 16 bytes long.
        byte[] data = Arrays.copyOf(tsBytes, tsBytes.length + encryptedPid.length);
        System.arraycopy(encryptedPid, 0, data, tsBytes.length, encryptedPid.length);
        // The 32-byte digest is sealed with the same key and timestamp, giving 48 bytes.
        byte[] hmac = encrypt(sessionKey, tsBytes, MessageDigest.getInstance("SHA-256").digest(pid));
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, certificate.getPublicKey());

        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.clearDc();
        deviceInfo.clearDpId();
        deviceInfo.clearMc();
        deviceInfo.clearMi();
        deviceInfo.clearRdsId();
        deviceInfo.clearRdsVer();
        deviceInfo.clearSrno();
        DataBlock dataBlock = new DataBlock();
        dataBlock.setDefaultType();
        dataBlock.setValue(Base64.encode(data));
        Skey skey = new Skey();
        // ci is the expiry in the default time zone; a certificate ending 30 June 2030 gives
        // 20300630.
        skey.setCi(new SimpleDateFormat("yyyyMMdd", Locale.US).format(certificate.getNotAfter()));
        skey.setValue(Base64.encode(rsa.doFinal(sessionKey.getEncoded())));
        Resp resp = new Resp();
        resp.setErrCode("0");

        PidData pidData = new PidData();
        pidData.setDeviceInfo(deviceInfo);
        pidData.setData(dataBlock);
        pidData.setSkey(skey);
        pidData.setHmac(Base64.encode(hmac));
        pidData.setResp(resp);
        return XMLUtilities.getXML(pidData);
    }

    /**
     * ts must be at least 16 bytes, or copyOfRange gets a negative start and throws. With
     * 2026-12-14T10:15:30 the IV is -14T10:15:30 and the AAD is 6-12-14T10:15:30.
     */
    private static byte[] encrypt(SecretKey key, byte[] ts, byte[] plain) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, Arrays.copyOfRange(ts, ts.length - 12, ts.length)));
        cipher.updateAAD(Arrays.copyOfRange(ts, ts.length - 16, ts.length));
        return cipher.doFinal(plain);
    }
}
