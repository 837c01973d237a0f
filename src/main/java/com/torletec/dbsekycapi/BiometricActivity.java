/*
 * Collects an Aadhaar or VID number and the user's consent, then runs one of two flows. Auth mode
 * "1" runs the OTP flow inside this screen; any other mode hands off to a fingerprint capture
 * screen. onCreate reads the launch bundle, fills the header from the request XML, wires the
 * listeners and leaves Proceed disabled. In OTP mode, Proceed first requests an OTP on a
 * background thread, switches to the OTP layout and sets toBeValidateOtp, so the same button then
 * validates. Validation sends a KYC request with a PID block and returns the decoded eSign XML, or
 * the error XML, through ResponseHandler. In biometric mode, the capture screen's result comes
 * back through bioLauncher.
 */
package com.torletec.dbsekycapi;

import app.pid.PidBlockBuilder;
import pid.PidBlockFactory;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.torletec.cdslutils.Base64;
import com.torletec.cdslutils.DialogUtils;
import com.torletec.cdslutils.ErrorHandler;
import com.torletec.cdslutils.Globals;
import com.torletec.cdslutils.ProgressUtil;
import com.torletec.cdslutils.ResponseHandler;
import com.torletec.cdslutils.ServerUtil;
import com.torletec.cdslutils.Verhoeff;
import com.torletec.cdslxsds.ECSRDKycRequest;
import com.torletec.cdslxsds.ECSRDKycResponse;
import com.torletec.cdslxsds.ECSRDOtpRequest;
import com.torletec.cdslxsds.ECSRDOtpResponse;
import com.torletec.cdslxsds.ESignLibApiParams;
import com.torletec.cdslxsds.XMLUtilities;
import com.google.android.material.textfield.TextInputEditText;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BiometricActivity extends AppCompatActivity {

    /**
     * Only the value "1" selects OTP, both in setUpEsignType and in doProceed; any other value, as
     * read from the AUTH_MODE extra, selects biometric capture.
     */
    private String authMode;

    /**
     * Set in setUpConsent, then sent in both the OTP and the KYC request and passed to the capture
     * screen.
     */
    private String consent;

    private TextView resendOtp;

    /**
     * Non-null only while a resend countdown is running: onFinish sets it back to null, and cancel
     * or back press stop it.
     */
    private CountDownTimer resendOtpTimer = null;

    private TextInputEditText edtOtp;

    /**
     * False while the Aadhaar entry is shown. It becomes true only after an OTP is generated
     * successfully, and from then on a Proceed click validates the OTP instead of calling
     * doProceed.
     */
    private boolean toBeValidateOtp = false;

    private ESignLibApiParams apiParams;

    /**
     * Response from the last successful OTP generation. Its transaction id goes into the KYC
     * request, and its masked mobile fills the details label.
     */
    private ECSRDOtpResponse otpResponse;

    /**
     * Number the current OTP was generated for, stored only on success. Resend and the KYC
     * request's uid both read it; it is null until the first OTP succeeds.
     */
    private String aaNoForValidate = null;

    private ResponseHandler responseHandler;

    private ErrorHandler errorHandler;

    private ServerUtil util = ServerUtil.getInstance();

    private TextInputEditText edtAadhaarNo;

    private TextView txtError;

    private Spinner spConsent;

    private CheckBox cbConsent;

    private LinearLayout otpLayout, aadhaarLayout;

    private TextView txtEsignType, tvTxnId, tvTimeRemaining, tvTimestamp, tvAspId, maskedDetails;

    private TextView tvBtnText;

    private CardView btnProceed;

    private void setUpEsignType() {
        if (authMode.equals("1")) {
            txtEsignType.setText(getString(R.string.esign_type, "OTP"));
        } else {
            txtEsignType.setText(getString(R.string.esign_type, "Biometric"));
        }
    }

    /**
     * Taken from the ASP_TXN extra and passed with every server call and error return; it stays
     * null if that extra is absent.
     */
    private String aspTxn;

    private void setUpConsent() {
        consent = getString(R.string.consent);
        // Only one language is offered. The capture screen is likewise told "ENGLISH" in
        // navToCaptureBio.
        String[] languages = new String[1];
        languages[0] = "English";
        ArrayAdapter<String> adapter = new ArrayAdapter<>(BiometricActivity.this, android.R.layout.simple_spinner_dropdown_item, languages);
        spConsent.setAdapter(adapter);
        spConsent.setSelection(0);
        ((TextView) findViewById(R.id.txtConsent)).setText(consent);
    }

    private void textWatcher() {
        edtAadhaarNo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Checks run in order: length, then Verhoeff checksum. For example, "12345" shows the
            // 12-or-16 message and disables Proceed. A text of 0 or 1 character only clears the
            // message and leaves the button as it was.
            public void afterTextChanged(Editable editable) {
                String text = editable.toString().trim();
                if (text.length() <= 1) {
                    txtError.setText("");
                } else if (text.length() != 12 && text.length() != 16) {
                    updateUi(getString(R.string.enter_12_or_16_vid_num), false);
                } else if (!Verhoeff.validateVerhoeff(text)) {
                    updateUi(getString(R.string.aadhaar_validation_failed), false);
                } else {
                    updateUi("", true);
                }
            }
        });
    }

    private ActivityResultLauncher<Intent> bioLauncher;

    private void registerBioLauncher() {
        // The callback reads the ERROR flag: when it is true, the error XML is returned; otherwise
        // the success XML is returned. A result with no Intent at all is reported as null_data.
        bioLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), (result) -> {
                    Intent intent = result.getData();
                    if (intent != null) {
                        boolean status = intent.getBooleanExtra("ERROR", false);
                        if (status) {
                            String error = intent.getStringExtra("ESIGN_ERROR_XML");
                            responseHandler.returnErrorResponse(this, error);
                        } else {
                            String success = intent.getStringExtra("ESIGN_RESPONSE_XML");
                            responseHandler.returnSuccessResponse(this, success);
                        }
                    } else {
                        errorHandler.returnError(BiometricActivity.this, aspTxn, "Error-", getString(R.string.null_data));
                    }
                });
    }

    /**
     * Each key is optional, and a missing key leaves its field null. onCreate then stops early if
     * API_PARAMS was not supplied.
     */
    private void receivedBundle() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("API_PARAMS")) {
                apiParams = (ESignLibApiParams) bundle.getSerializable("API_PARAMS");
            }
            if (bundle.containsKey("ASP_TXN")) {
                aspTxn = bundle.getString("ASP_TXN");
            }
            if (bundle.containsKey("AUTH_MODE")) {
                authMode = bundle.getString("AUTH_MODE");
            }
        } else {
            // aspTxn is still null at this point, because no bundle was read.
            errorHandler.returnError(BiometricActivity.this, aspTxn, "E014", "Null Data");
        }
    }

    /**
     * Sets colour, clickable and enabled together, so the button never looks enabled while
     * ignoring clicks. The message replaces the error text, and an empty string clears it.
     */
    private void updateUi(String msg, boolean enabled) {
        if (enabled) {
            btnProceed.setCardBackgroundColor(getResources().getColor(R.color.colorButtonEnabled));
            btnProceed.setClickable(true);
            btnProceed.setEnabled(true);
        } else {
            btnProceed.setCardBackgroundColor(getResources().getColor(R.color.colorBlue));
            btnProceed.setClickable(false);
            btnProceed.setEnabled(false);
        }
        txtError.setText(msg);
        tvBtnText.setTextColor(Color.WHITE);
    }

    private void onClickListener() {
        btnProceed.setOnClickListener(view -> {
            if (toBeValidateOtp) {
                String otp = String.valueOf(edtOtp.getText());
                // An empty OTP and one that is not 6 characters long get separate dialogs; for
                // example, "12345" shows "Please enter valid otp".
                if (otp.equals("")) {
                    DialogUtils.showErrorDialog(BiometricActivity.this, "Please enter otp");
                } else if (otp.length() != 6) {
                    DialogUtils.showErrorDialog(BiometricActivity.this, "Please enter valid otp");
                } else {
                    validateOtp(otp);
                }
            } else {
                doProceed();
            }
        });

        resendOtp.setOnClickListener(v -> {
            // Regenerates the OTP for the number the last OTP was sent to. On success, generateOtp
            // restarts the countdown.
            generateOtp(aaNoForValidate);
        });

        findViewById(R.id.cancel).setOnClickListener(view -> {
            if (resendOtpTimer != null) {
                resendOtpTimer.cancel();
            }
            // The countdown is cancelled before the E998 user-cancel error is returned, the same
            // as in onBackPressed.
            errorHandler.returnError(BiometricActivity.this, aspTxn, "E998", getString(R.string.user_Cancel));
        });
    }

    private void viewInitialize() {
        spConsent = findViewById(R.id.sp_consent);
        txtError = findViewById(R.id.error);
        tvAspId = findViewById(R.id.aspId);
        tvTimestamp = findViewById(R.id.dateTime);
        tvTxnId = findViewById(R.id.transcId);
        edtAadhaarNo = findViewById(R.id.etEkycAadhaarNo);
        edtOtp = findViewById(R.id.edtOtp);
        btnProceed = findViewById(R.id.btnProceed);
        cbConsent = findViewById(R.id.ch_consent);
        txtEsignType = findViewById(R.id.esignType);
        aadhaarLayout = findViewById(R.id.aadhaarLayout);
        tvTimeRemaining = findViewById(R.id.tvTimeRemaining);
        resendOtp = findViewById(R.id.resendOtp);
        tvBtnText = findViewById(R.id.tvBtnText);
        maskedDetails = findViewById(R.id.maskedDetails);
        otpLayout = findViewById(R.id.otpLayout);
    }

    private void extractXml() {
        // The ts, aspId and txn values are read from the request XML, and only ts is reformatted,
        // through convertTimestamp.
        String xml = apiParams.getRequestXML();
        String ts = convertTimestamp(XMLUtilities.getXMLValue(xml, "ts"));
        String aspId = XMLUtilities.getXMLValue(xml, "aspId");
        String txnId = XMLUtilities.getXMLValue(xml, "txn");
        tvAspId.setText(aspId);
        tvTxnId.setText(txnId);
        tvTimestamp.setText(ts);
    }

    private void doProceed() {
        // The watcher already checks the number, but it is checked again here together with the
        // consent checkbox. This text is not trimmed, so a trailing space makes a 12-digit number
        // 13 long, and the invalid-number dialog appears.
        String aadharNo = String.valueOf(edtAadhaarNo.getText());
        if (aadharNo.length() != 12 && aadharNo.length() != 16) {
            DialogUtils.showErrorDialog(BiometricActivity.this, getString(R.string.invalid_aadhaar_no));
        } else if (!Verhoeff.validateVerhoeff(aadharNo)) {
            DialogUtils.showErrorDialog(BiometricActivity.this, getString(R.string.invalid_aadhaar_no));
        } else if (!cbConsent.isChecked()) {
            DialogUtils.showErrorDialog(BiometricActivity.this, getString(R.string.select_consent));
        } else {
            if (authMode.equals("1")) {
                // The checkbox is locked once an OTP is requested, and it stays locked after the
                // switch to the OTP layout.
                cbConsent.setEnabled(false);
                generateOtp(aadharNo);
            } else {
                navToCaptureBio(aadharNo);
            }
        }
    }

    private void navToCaptureBio(String aadharNo) {
        // Passes the number, parameters, consent, transaction and auth mode to the capture screen.
        // That screen's result arrives in the bioLauncher callback registered in onCreate.
        Intent biometric = new Intent(BiometricActivity.this, DBSFingerprintCaptureActivity.class);
        biometric.putExtra("AADHAAR_NUMBER", aadharNo);
        biometric.putExtra("API_PARAMS", apiParams);
        biometric.putExtra("CONSENT", consent);
        biometric.putExtra("ASP_TXN", aspTxn);
        biometric.putExtra("CONSENT_LANGUAGE", "ENGLISH");
        biometric.putExtra("AUTH_MODE", authMode);
        bioLauncher.launch(biometric);
    }

    private void startResendOtpTimer() {
        // Counts down 60 s in 1 s ticks. The label shows whole seconds, e.g. 42500 ms left shows
        // "42". A countdown still running from an earlier OTP is cancelled first.
        if (resendOtpTimer != null) {
            resendOtpTimer.cancel();
        }
        tvTimeRemaining.setVisibility(View.VISIBLE);
        resendOtpTimer = new CountDownTimer(60000, 1000) {
            public void onTick(long millisUntilFinished) {
                tvTimeRemaining.setText(String.valueOf(millisUntilFinished / 1000));
            }

            public void onFinish() {
                tvTimeRemaining.setVisibility(View.GONE);
                resendOtp.setEnabled(true);
                resendOtp.setTextColor(ContextCompat.getColor(BiometricActivity.this, R.color.colorButtonEnabled));
                resendOtpTimer = null;
            }
        }.start();
    }

    private void setMaskedDetails() {
        // The label is set only when a masked mobile is present; otherwise it keeps its layout
        // text.
        String maskedMobile = otpResponse.getMaskedMobile();
        if (maskedMobile != null) {
            maskedDetails.setText(getString(R.string.set_masked_Mob, maskedMobile));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ekyc_dbs);
        errorHandler = new ErrorHandler();
        responseHandler = new ResponseHandler();
        // Runs after errorHandler is created, because a missing bundle is reported through it.
        // Runs before extractXml, which reads apiParams; without them the screen stops here.
        receivedBundle();
        // Without API_PARAMS nothing is bound or wired, and the error has already gone out through
        // receivedBundle.
        if (apiParams == null) {
            return;
        }
        viewInitialize();
        extractXml();
        onClickListener();
        textWatcher();
        setUpConsent();
        registerBioLauncher();
        setUpEsignType();
        // The screen starts in the Aadhaar-entry state; generateOtp later swaps these two layouts.
        aadhaarLayout.setVisibility(View.VISIBLE);
        otpLayout.setVisibility(View.GONE);
        // Proceed stays disabled until a valid number is entered
        btnProceed.setCardBackgroundColor(getResources().getColor(R.color.colorBlue));
        btnProceed.setClickable(false);
        btnProceed.setEnabled(false);
        tvBtnText.setTextColor(Color.WHITE);
    }

    @Override
    public void onBackPressed() {
        // Back press follows the same path as the cancel button: it stops the countdown and
        // reports user cancel as E998.
        if (resendOtpTimer != null) {
            resendOtpTimer.cancel();
        }
        errorHandler.returnError(BiometricActivity.this, aspTxn, "E998", getString(R.string.user_Cancel));
    }

    /**
     * Reformats an ISO-style timestamp without a zone into a display format using the device
     * locale. DateFormat.parse(String) ignores text after the matched pattern, so fractional
     * seconds or an offset do not fail. Text that does not match from the start yields "Invalid
     * Timestamp".
     */
    public String convertTimestamp(String isoTimestamp) {
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        SimpleDateFormat outputFormat = new SimpleDateFormat("dd MMM yyyy, HH:mm", Locale.getDefault());

        try {
            Date date = inputFormat.parse(isoTimestamp);
            return outputFormat.format(date);
        } catch (ParseException e) {
            return "Invalid Timestamp";
        }
    }

    /**
     * The progress dialog is shown on the UI thread, the server call runs on a new thread, and
     * results return through runOnUiThread. An environment equal to "prod" in any case selects the
     * production URL; any other value selects UAT.
     */
    public void generateOtp(String aadhar) {
        ProgressUtil.getInstance().showProgressDialog(BiometricActivity.this, "Generating otp...");
        new Thread(() -> {
            ECSRDOtpRequest req = new ECSRDOtpRequest();
            req.setUid(aadhar);
            // Channel "00" is sent with every OTP request, including resends.
            req.setChannel("00");
            req.setConsent(consent);
            ECSRDOtpResponse response;
            if (apiParams.getEnvironment().equalsIgnoreCase("prod")) {
                response = util.performServerCall(BiometricActivity.this, Globals.getProdEsignUrl(), req, aspTxn, ECSRDOtpResponse.class, true);
            } else {
                response = util.performServerCall(BiometricActivity.this, Globals.getUatEsignUrl(), req, aspTxn, ECSRDOtpResponse.class, true);
            }
            if (response != null) {
                if (response.isError()) {
                    runOnUiThread(() -> {
                        ProgressUtil.getInstance().destroyProgressDialog();
                        // A server-side error ends the flow through ErrorHandler, using the
                        // server's own status code and description.
                        errorHandler.returnError(BiometricActivity.this, aspTxn, response.getStatusCode(), response.getStatusDescription());
                    });
                } else {
                    runOnUiThread(() -> {
                        ProgressUtil.getInstance().destroyProgressDialog();
                        // The number and the response are stored only after success, so resend and
                        // validation always use the latest OTP that was actually sent.
                        aaNoForValidate = aadhar;
                        otpResponse = response;
                        aadhaarLayout.setVisibility(View.GONE);
                        otpLayout.setVisibility(View.VISIBLE);
                        tvBtnText.setVisibility(View.VISIBLE);
                        tvBtnText.setText(getString(R.string.validate_otp));
                        toBeValidateOtp = true;
                        // Runs on every success, including resends, and startResendOtpTimer
                        // cancels any countdown still running.
                        startResendOtpTimer();
                        setMaskedDetails();
                        edtOtp.requestFocus();
                    });
                }
            }
        }).start();
    }

    /**
     * Builds the PID block from the OTP on a background thread, sends a KYC request flagged as
     * OTP-based, and hands the decoded eSign XML or the error XML to ResponseHandler. It needs
     * generateOtp to have succeeded first, because it reads aaNoForValidate and otpResponse.
     */
    public void validateOtp(String otp) {
        ProgressUtil.getInstance().showProgressDialog(BiometricActivity.this, "Validating otp...");
        new Thread(() -> {
            String pid;
            try {
                PidBlockBuilder builder;
                if (apiParams.getEnvironment().equalsIgnoreCase("prod")) {
                    // The certificate resource is chosen by the same environment test as the
                    // server URL: "prod" takes the production file, and anything else takes the
                    // pre-production one.
                    InputStream certificate = getResources().openRawResource(R.raw.uidai_auth_prod); // prod
                    builder = PidBlockFactory.create(otp, certificate);
                } else {
                    InputStream certificate = getResources().openRawResource(R.raw.uidai_encryptionkey_pre_production); // uat
                    builder = PidBlockFactory.create(otp, certificate);
                }
                pid = builder.buildXml();
            } catch (Exception e) {
                // Any failure while building the PID is returned with an empty code and the
                // exception message, and no request is sent.
                ProgressUtil.getInstance().destroyProgressDialog();
                errorHandler.returnError(BiometricActivity.this, aspTxn, "", e.getMessage());
                return;
            }
            ECSRDKycRequest req = new ECSRDKycRequest();
            req.setPfr(false);
            req.setLr(false);
            req.setConsent(consent);
            // Self-closing tags written with a space before the slash-bracket are tightened before
            // encoding, so "<x / >" becomes "<x/>".
            pid = pid.replace("/ >", "/>");
            // getBytes uses the platform default charset here, and the Base64 helper comes from
            // cdslutils rather than android.util.
            String encodedPid = Base64.encode(pid.getBytes());
            req.setPidData(encodedPid);
            req.setUid(aaNoForValidate);
            // These flags mark the request as OTP authentication: biometric use is false and the
            // biometric type is null. udf1 carries the raw OTP, and otpTxn links the request to
            // the generation step.
            req.setUsesBio(false);
            req.setUsesBt(null);
            req.setUsesOtp(true);
            req.setUdf1(otp);
            req.setOtpTxn(otpResponse.getTransactionId());
            // The whole original request XML is sent Base64-encoded alongside the PID data.
            String encodedEsignXml = Base64.encode(apiParams.getRequestXML().getBytes());
            req.setEsignXML(encodedEsignXml);
            ECSRDKycResponse response;
            if (apiParams.getEnvironment().equalsIgnoreCase("prod")) {
                response = util.performServerCall(BiometricActivity.this, Globals.getProdEsignUrl(), req, aspTxn, ECSRDKycResponse.class, true);
            } else {
                response = util.performServerCall(BiometricActivity.this, Globals.getUatEsignUrl(), req, aspTxn, ECSRDKycResponse.class, true);
            }
            if (response != null) {
                if (response.isError()) {
                    runOnUiThread(() -> {
                        ProgressUtil.getInstance().destroyProgressDialog();
                        responseHandler.returnErrorResponse(BiometricActivity.this, response.getErrXML());
                    });
                } else {
                    runOnUiThread(() -> {
                        ProgressUtil.getInstance().destroyProgressDialog();
                        // The eSign XML arrives Base64-encoded and is decoded before it is
                        // returned.
                        String success = decodeBase64(response.getESIGN_XML());
                        responseHandler.returnSuccessResponse(BiometricActivity.this, success);
                    });
                }
            }
        }).start();
    }

    /**
     * Decodes with android.util.Base64 DEFAULT flags. From KitKat on, the bytes are read as UTF-8;
     * below that, the platform default charset is used. Below Froyo, the decode is skipped and the
     * result is an empty string.
     */
    public String decodeBase64(String encodedXml) {
        byte[] decodedHSMXml = new byte[0];
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            decodedHSMXml = android.util.Base64.decode(encodedXml, android.util.Base64.DEFAULT);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return new String(decodedHSMXml, StandardCharsets.UTF_8);
        }
        return new String(decodedHSMXml);
    }
}
