/*
 * Runs one biometric step of an eSign flow. It reads the transaction id, auth mode, Aadhaar
 * number, consent and API parameters from the launching intent, and shows text and an icon for the
 * mode. On the capture button it starts ECSBioCaptureActivity with fingerprint, iris or face
 * settings. The returned PID XML is Base64-encoded together with the request XML into an
 * ECSRDKycRequest and posted on a worker thread to the prod or UAT eSign URL. A successful reply
 * is decoded and handed back as RESULT_OK extras, while errors go to dialogs or the shared error
 * and response handlers.
 */
package com.torletec.dbsekycapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.torletec.cdslutils.Base64;
import com.torletec.cdslutils.DialogUtils;
import com.torletec.cdslutils.ErrorHandler;
import com.torletec.cdslutils.Globals;
import com.torletec.cdslutils.ProgressUtil;
import com.torletec.cdslutils.ResponseHandler;
import com.torletec.cdslutils.ServerUtil;
import com.torletec.cdslxsds.ECSRDKycRequest;
import com.torletec.cdslxsds.ECSRDKycResponse;
import com.torletec.cdslxsds.ESignLibApiParams;
import com.torletec.rdlibrary.ECSBioCaptureActivity;

import java.nio.charset.StandardCharsets;

public class DBSFingerprintCaptureActivity extends AppCompatActivity {
    CardView btnCapture;
    private TextView authDesc;
    private ImageView authImg;
    private String authMode, aadhaarNo, aspTxn, consent;
    private ESignLibApiParams apiParams;
    private ResponseHandler responseHandler;
    /**
     * There is one launcher per modality so that each result callback knows which biometric-type
     * string to send: FMR,FIR for fingerprint, FID for face and IIR for iris.
     */
    private ActivityResultLauncher<Intent> bioCaptureLauncher, faceCaptureLauncher, irisCaptureLauncher;

    private void viewInitialize() {
        authDesc = findViewById(R.id.authDesc);
        authImg = findViewById(R.id.authImage);
        btnCapture = findViewById(R.id.btnCapture);
    }

    /**
     * The back view cancels the flow with code E998 through ErrorHandler, because the system back
     * key is ignored in onBackPressed.
     */
    private void onClickListener() {
        findViewById(R.id.back).setOnClickListener(view -> {
            ErrorHandler errorHandler = new ErrorHandler();
            errorHandler.returnError(DBSFingerprintCaptureActivity.this, aspTxn, "E998", getString(R.string.user_Cancel));
        });
        btnCapture.setOnClickListener(v -> captureFingerprint());
    }

    /**
     * Mode 3 shows iris and mode 4 shows face; any other non-null value, including 2 for
     * fingerprint, gets the fingerprint text and image.
     */
    private void updateAuthIcon() {
        if (authMode.equals("3")) {
            authDesc.setText(getString(R.string.iris_auth));
            authImg.setImageResource(R.drawable.eye_scanner);
        } else if (authMode.equals("4")) {
            authDesc.setText(getString(R.string.face_auth));
            authImg.setImageResource(R.drawable.face_scanner);
        } else {
            authDesc.setText(getString(R.string.bio_auth));
            authImg.setImageResource(R.drawable.biometric);
        }
    }

    /**
     * Each extra is read only if its key is present, so a missing key leaves the field null; the
     * Aadhaar number is read with getSerializable and cast to String.
     */
    private void receiveBundle() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("ASP_TXN")) {
                aspTxn = bundle.getString("ASP_TXN");
            }
            if (bundle.containsKey("AUTH_MODE")) {
                authMode = bundle.getString("AUTH_MODE");
            }
            if (bundle.containsKey("AADHAAR_NUMBER")) {
                aadhaarNo = (String) bundle.getSerializable("AADHAAR_NUMBER");
            }
            if (bundle.containsKey("API_PARAMS")) {
                apiParams = (ESignLibApiParams) bundle.getSerializable("API_PARAMS");
            }
            if (bundle.containsKey("CONSENT")) {
                consent = bundle.getString("CONSENT");
            }
        }
    }

    /**
     * Builds one capture intent with operation K and the DE, LR and PFR flags off, then adds the
     * modality extras and picks the launcher; a bio value other than BIO, IRIS or FACE launches
     * nothing. For example, mode 3 passes IRIS with device type I, so only BCOUNT 1 is added and
     * irisCaptureLauncher receives the result.
     */
    private void sendRequestToCapture(String bio, String deviceType, String environment) {
        Intent captureIntent = new Intent(DBSFingerprintCaptureActivity.this, ECSBioCaptureActivity.class);
        captureIntent.putExtra("OPERATION", "K");
        captureIntent.putExtra("DEVICETYPE", deviceType);
        captureIntent.putExtra("UIDAIENVIRONMENT", environment);
        captureIntent.putExtra("DE", false);
        captureIntent.putExtra("LR", false);
        captureIntent.putExtra("PFR", false);
        if (bio.equals("BIO")) {
            captureIntent.putExtra("BTYPE", "2");
            bioCaptureLauncher.launch(captureIntent);
        }
        if (bio.equals("IRIS")) {
            captureIntent.putExtra("BCOUNT", "1");
            irisCaptureLauncher.launch(captureIntent);
        }
        if (bio.equals("FACE")) {
            captureIntent.putExtra("PCOUNT", "1");
            captureIntent.putExtra("BTYPE", "1");
            faceCaptureLauncher.launch(captureIntent);
        }
    }

    /**
     * Called from onCreate because registerForActivityResult must run before the activity is
     * started; each callback passes the result intent, which can be null, to handlePidData.
     */
    private void registerLauncher() {

        bioCaptureLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            handlePidData(result.getData(), "FMR,FIR");
        });

        faceCaptureLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> handlePidData(result.getData(), "FID"));

        irisCaptureLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> handlePidData(result.getData(), "IIR"));
    }

    /**
     * A null intent or a missing PID_DATA extra shows an error dialog and keeps the screen open so
     * the user can capture again; any exception while preparing the request is shown with a PID-
     * prefix.
     */
    private void handlePidData(Intent data, String usesBt) {
        if (data != null) {
            try {
                String pidData = data.getStringExtra("PID_DATA");
                if (pidData == null) {
                    String errMsg = data.getStringExtra("ERROR_MESSAGE");
                    DialogUtils.showErrorDialog(DBSFingerprintCaptureActivity.this, errMsg);
                } else {
                    // Normalize self-closing tags in the PID XML
                    String convert = pidData.replace("/ >", "/>");
                    validateRequest(convert, usesBt);
                }
            } catch (Exception e) {
                DialogUtils.showErrorDialog(DBSFingerprintCaptureActivity.this, "PID-" + e.getMessage());
            }
        } else {
            DialogUtils.showErrorDialog(DBSFingerprintCaptureActivity.this, getString(R.string.uable_to_get_piddata));
        }
    }

    /**
     * Posts to the UI thread because validateRequest calls it from a worker thread; it closes the
     * progress dialog and finishes with the decoded XML and the error flag.
     */
    private void returnSuccessResponse(ECSRDKycResponse res) {
        runOnUiThread(() -> {
            ProgressUtil.getInstance().destroyProgressDialog();
            String esignResponseXml = decodeBase64(res.getESIGN_XML());
            boolean isError = res.isError();
            Intent returnSuccessIntent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("ESIGN_RESPONSE_XML", esignResponseXml);
            bundle.putBoolean("ERROR", isError);
            returnSuccessIntent.putExtras(bundle);
            setResult(Activity.RESULT_OK, returnSuccessIntent);
            finish();
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // receiveBundle must run before updateAuthIcon, which reads authMode, and the launchers
        // are registered here so they exist before any click.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fingerprint_capture_dbs);
        btnCapture = findViewById(R.id.btnCapture);
        responseHandler = new ResponseHandler();
        receiveBundle();
        viewInitialize();
        updateAuthIcon();
        onClickListener();
        registerLauncher();
    }

    /**
     * The environment maps to P for prod (compared ignoring case) and to PP for anything else;
     * auth modes other than 2, 3 and 4 do nothing on click.
     */
    public void captureFingerprint() {
        String env;
        if (apiParams.getEnvironment().equalsIgnoreCase("prod")) {
            env = "P";
        } else {

            env = "PP";
        }
        switch (authMode) {
            case "2":
                sendRequestToCapture("BIO", "F", env);
                break;
            case "3":
                sendRequestToCapture("IRIS", "I", env);
                break;
            case "4":
                sendRequestToCapture("FACE", "FACE", env);
                break;
        }

    }

    /**
     * The system back key does nothing here, so leaving goes through the back view instead.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Shows the progress dialog on the calling thread, then builds and posts the request on a new
     * thread so the server call does not block the UI. Only biometric auth is flagged and the OTP
     * fields are cleared.
     */
    public void validateRequest(String pidData, String usesBt) {
        ProgressUtil.getInstance().showProgressDialog(DBSFingerprintCaptureActivity.this, "Validating...");
        ServerUtil util = ServerUtil.getInstance();
        new Thread(() -> {
            ECSRDKycRequest request = new ECSRDKycRequest();
            request.setPfr(false);
            request.setLr(false);
            request.setConsent(consent);
            request.setPidData(Base64.encode(pidData.getBytes()));
            request.setUid(aadhaarNo);
            request.setUsesBio(true);
            request.setUsesBt(usesBt);
            request.setUsesOtp(false);
            request.setOtpTxn(null);
            request.setEsignXML(Base64.encode(apiParams.getRequestXML().getBytes()));
            ECSRDKycResponse res = null;
            if (apiParams.getEnvironment().equalsIgnoreCase("prod")) {
                res = util.performServerCall(DBSFingerprintCaptureActivity.this, Globals.getProdEsignUrl(), request, aspTxn, ECSRDKycResponse.class, true);
            } else {
                res = util.performServerCall(DBSFingerprintCaptureActivity.this, Globals.getUatEsignUrl(), request, aspTxn, ECSRDKycResponse.class, true);
            }
            // An error reply returns its error XML through ResponseHandler, and a success goes to
            // returnSuccessResponse.
            if (res != null) {
                if (res.isError()) {
                    String xml = res.getErrXML();
                    responseHandler.returnErrorResponse(DBSFingerprintCaptureActivity.this, xml);
                } else {
                    returnSuccessResponse(res);
                }
            }
        }).start();
    }

    /**
     * Decodes with DEFAULT flags and reads the bytes as UTF-8 from KitKat on, or with the platform
     * charset below it; below Froyo the buffer stays empty, so an empty string is returned.
     */
    public String decodeBase64(String encodedXml) {
        byte[] buf = new byte[0];
        int currentApiVersion = Build.VERSION.SDK_INT;
        if (currentApiVersion >= Build.VERSION_CODES.FROYO) {
            buf = android.util.Base64.decode(encodedXml, android.util.Base64.DEFAULT);
        }
        if (currentApiVersion >= Build.VERSION_CODES.KITKAT) {
            return new String(buf, StandardCharsets.UTF_8);
        } else {
            return new String(buf);
        }
    }
}
