/*
 * Serves eSign calls over HTTP on the loopback address, with one bio and one esign context for
 * each of prod and uat, all handled by answer. An OTP request stores a random six-digit code under
 * a new transaction id. A KYC request that uses OTP must name that id, the same uid and
 * environment, and carry the code inside its encrypted PID block; a match removes the entry, so
 * each OTP works once. After the check, every InputHash of the embedded eSign request is signed
 * with the environment's key and returned Base64-encoded inside an ECSRDKycResponse.
 */
package esignstub;

// STAND-IN for the eSign server (it checks the request, authenticates the Aadhaar holder with
// UIDAI and signs). Plain JDK program, listening on this machine only:
//   java stubs/server/esignstub/EsignServer.java [port, default 8085]   (run from the project root)
// It serves /prod and /uat: bio (the raw eSign request), esign (ECSRDOtpRequest, ECSRDKycRequest).
// OTPs are printed here as the SMS they stand for. The PID block is decrypted, and the document
// hashes signed, with the private keys in stubs/keys that belong to the self-signed stand-in
// certificates in src/main/res/raw; no real UIDAI or CA key is involved.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public final class EsignServer {

    private static final SecureRandom RANDOM = new SecureRandom();
    /** Issued OTPs by OTP transaction id: uid, OTP, environment. */
    private final Map<String, String[]> otps = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8085);
        System.out.println("Stand-in eSign server on http://localhost:" + server.getAddress().getPort());
    }

    /** Starts the server on the loopback address; port 0 takes a free port. */
    public static HttpServer start(int port) throws Exception {
        EsignServer stub = new EsignServer();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        for (String env : new String[]{"prod", "uat"}) {
            server.createContext("/" + env + "/bio", exchange -> stub.answer(exchange, env, true));
            server.createContext("/" + env + "/esign", exchange -> stub.answer(exchange, env, false));
        }
        server.start();
        return server;
    }

    private void answer(HttpExchange exchange, String env, boolean bio) {
        try (exchange) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String answer;
            int status = 200;
            System.out.println("POST " + exchange.getRequestURI());
            if (bio) {
                answer = checkRequest(body);
            } else {
                Element request = parse(body);
                if (request.getTagName().equals("ECSRDOtpRequest")) {
                    answer = otp(request.getAttribute("uid"), env);
                } else if (request.getTagName().equals("ECSRDKycRequest")) {
                    answer = kyc(request, env);
                } else {
                    status = 400;
                    answer = "Unexpected request " + request.getTagName();
                }
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=UTF-8");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String checkRequest(String xml) {
        Element esign;
        try {
            esign = parse(xml);
        } catch (Exception e) {
            return processorError("ESP-101", "The request XML is not well-formed: " + e.getMessage());
        }
        for (String name : new String[]{"txn", "aspId", "AuthMode"}) {
            if (esign.getAttribute(name).isEmpty()) {
                return processorError("ESP-102", "The request XML has no " + name);
            }
        }
        return "<ESignProcessorResponse><err>false</err></ESignProcessorResponse>";
    }

    private static String processorError(String code, String message) {
        return "<ESignProcessorResponse><err>true</err><errCode>" + code + "</errCode><errMsg>" + escape(message)
                + "</errMsg></ESignProcessorResponse>";
    }

    private String otp(String uid, String env) {
        if (!uid.matches("\\d{12}|\\d{16}")) {
            return "<ECSRDOtpResponse><error>true</error><statusCode>998</statusCode>"
                    + "<statusDescription>Invalid Aadhaar number or VID</statusDescription></ECSRDOtpResponse>";
        }
        String otp = String.format("%06d", RANDOM.nextInt(1000000));
        String txn = "OTP-" + UUID.randomUUID();
        otps.put(txn, new String[]{uid, otp, env});
        String mobile = "XXXXXX" + uid.substring(uid.length() - 4);
        System.out.println("SMS to " + mobile + ": your eSign OTP is " + otp + " (" + txn + ")");
        return "<ECSRDOtpResponse><error>false</error><transactionId>" + txn + "</transactionId><maskedMobile>"
                + mobile + "</maskedMobile></ECSRDOtpResponse>";
    }

    private String kyc(Element request, String env) throws Exception {
        Element esign = parse(new String(Base64.getDecoder().decode(request.getAttribute("esignXML")), StandardCharsets.UTF_8));
        String txn = esign.getAttribute("txn");
        Element pid = parse(new String(Base64.getDecoder().decode(text(request, "PIDData")), StandardCharsets.UTF_8));
        PrivateKey key = key(env);
        if (Boolean.parseBoolean(request.getAttribute("usesOtp"))) {
            String[] issued = otps.get(request.getAttribute("otpTxn"));
            String otp;
            try {
                Element pv = (Element) parse(decryptPid(pid, key)).getElementsByTagName("Pv").item(0);
                otp = pv == null ? "" : pv.getAttribute("otp");
            } catch (Exception e) {
                return kycError("500", "Invalid encryption of the PID block", txn);
            }
            if (issued == null || !issued[0].equals(request.getAttribute("uid")) || !issued[2].equals(env) || !issued[1].equals(otp)) {
                return kycError("400", "Invalid OTP value", txn);
            }
            otps.remove(request.getAttribute("otpTxn"));
        } else if (Boolean.parseBoolean(request.getAttribute("usesBio"))) {
            // The biometric path accepts a capture only on its own errCode and the count that
            // matches usesBt, and never decrypts the PID block or compares it with any enrolled
            // data. The real service instead has UIDAI authenticate the holder's biometrics.
            Element resp = (Element) pid.getElementsByTagName("Resp").item(0);
            String usesBt = request.getAttribute("usesBt");
            if (resp == null || !resp.getAttribute("errCode").equals("0")) {
                return kycError("300", "Biometric data did not match", txn);
            }
            String counted = usesBt.equals("FMR,FIR") ? "fCount" : usesBt.equals("IIR") ? "iCount" : usesBt.equals("FID") ? "pCount" : null;
            if (counted == null || count(resp, counted) == 0) {
                return kycError("810", "Missing biometric data as specified in usesBt " + usesBt, txn);
            }
        } else {
            return kycError("810", "The request uses neither OTP nor biometrics", txn);
        }
        StringBuilder signatures = new StringBuilder();
        NodeList hashes = esign.getElementsByTagName("InputHash");
        for (int i = 0; i < hashes.getLength(); i++) {
            Element hash = (Element) hashes.item(i);
            Signature signer = Signature.getInstance("SHA256withRSA");
            signer.initSign(key);
            signer.update(hash.getTextContent().trim().getBytes(StandardCharsets.UTF_8));
            signatures.append("<DocSignature id=\"").append(escape(hash.getAttribute("id"))).append("\" sigHashAlgorithm=\"SHA256\">")
                    .append(Base64.getEncoder().encodeToString(signer.sign())).append("</DocSignature>");
        }
        String response = "<EsignResp ver=\"2.1\" status=\"1\" ts=\"" + now() + "\" txn=\"" + escape(txn) + "\" resCode=\""
                + UUID.randomUUID() + "\"><Signatures>" + signatures + "</Signatures></EsignResp>";
        return "<ECSRDKycResponse><error>false</error><ESIGN_XML>"
                + Base64.getEncoder().encodeToString(response.getBytes(StandardCharsets.UTF_8)) + "</ESIGN_XML></ECSRDKycResponse>";
    }

    /** The Pid XML of an encrypted PID block: Skey holds the AES session key, Data the timestamp and the GCM cipher text. */
    public static String decryptPid(Element pidData, PrivateKey key) throws Exception {
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, key);
        byte[] sessionKey = rsa.doFinal(Base64.getDecoder().decode(text(pidData, "Skey")));
        byte[] data = Base64.getDecoder().decode(text(pidData, "Data"));
        byte[] ts = Arrays.copyOf(data, 19);
        byte[] pid = gcm(sessionKey, ts, Arrays.copyOfRange(data, 19, data.length));
        if (!MessageDigest.isEqual(gcm(sessionKey, ts, Base64.getDecoder().decode(text(pidData, "Hmac"))),
                MessageDigest.getInstance("SHA-256").digest(pid))) {
            throw new SecurityException("Hmac does not match the Pid");
        }
        return new String(pid, StandardCharsets.UTF_8);
    }

    /** AES/GCM decryption with the IV and AAD taken from the Pid timestamp (its last 12 and 16 bytes). */
    private static byte[] gcm(byte[] key, byte[] ts, byte[] cipherText) throws Exception {
        Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, Arrays.copyOfRange(ts, 7, 19)));
        aes.updateAAD(Arrays.copyOfRange(ts, 3, 19));
        return aes.doFinal(cipherText);
    }

    /** The private key of the environment's stand-in certificate, read from stubs/keys. */
    public static PrivateKey key(String env) throws Exception {
        byte[] der = Files.readAllBytes(Path.of("stubs/keys", env + ".pk8"));
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
    }

    private static String kycError(String code, String message, String txn) {
        String error = "<EsignResp ver=\"2.1\" status=\"0\" ts=\"" + now() + "\" txn=\"" + escape(txn) + "\" errCode=\"" + code
                + "\" errMsg=\"" + escape(message) + "\"/>";
        return "<ECSRDKycResponse><error>true</error><errXML>" + escape(error) + "</errXML></ECSRDKycResponse>";
    }

    private static int count(Element resp, String name) {
        return resp.getAttribute(name).isEmpty() ? 0 : Integer.parseInt(resp.getAttribute(name));
    }

    public static Element parse(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
    }

    private static String text(Element parent, String tag) {
        return parent.getElementsByTagName(tag).item(0).getTextContent().trim();
    }

    private static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"));
    }

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
