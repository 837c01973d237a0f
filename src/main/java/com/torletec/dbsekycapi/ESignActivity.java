/*
 * Starts the eSign flow. It takes API parameters from the intent, reads AuthMode, responseUrl and
 * txn from the unsigned request XML, and posts that XML to the prod or UAT bio URL on a worker
 * thread. On a successful reply it launches BiometricActivity with the parameters, transaction id
 * and auth mode. It then turns that screen's result into a success or error response through
 * ResponseHandler, and ErrorHandler reports server errors, a missing result and a back press.
 */
package com.torletec.dbsekycapi;

import android.content.Intent;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.torletec.cdslutils.ErrorHandler;
import com.torletec.cdslutils.Globals;
import com.torletec.cdslutils.ProgressUtil;
import com.torletec.cdslutils.ResponseHandler;
import com.torletec.cdslutils.ServerUtil;
import com.torletec.cdslxsds.ESignLibApiParams;
import com.torletec.cdslxsds.ESignProcessorResponse;
import com.torletec.cdslxsds.XMLUtilities;

public class ESignActivity extends AppCompatActivity {

    private ESignLibApiParams apiParams;
    private ActivityResultLauncher<Intent> bioLauncher, webLauncher;
    private ErrorHandler errorHandler;
    private ResponseHandler responseHandler;
    ServerUtil util;
    private String authMode, responseURL;
    private String aspTxn;

    /**
     * The progress dialog is shown before the thread starts and is closed on the UI thread for
     * either server outcome. The fields set here are later read by navToBioActivity and the error
     * paths.
     */
    private void extractingAuthMode() {
        ProgressUtil.getInstance().showProgressDialog(ESignActivity.this, "Please wait...");
        new Thread(() -> {
            String unsignedXML = apiParams.getRequestXML();
            authMode = XMLUtilities.getXMLValue(unsignedXML, "AuthMode");
            responseURL = XMLUtilities.getXMLValue(unsignedXML, "responseUrl");
            aspTxn = XMLUtilities.getXMLValue(unsignedXML, "txn");
            ESignProcessorResponse res = null;
            if (apiParams.getEnvironment().equalsIgnoreCase("prod")) {
                res = util.performServerCall(ESignActivity.this, Globals.getProdBioUrl(), unsignedXML, aspTxn, ESignProcessorResponse.class, false);
            } else {
                res = util.performServerCall(ESignActivity.this, Globals.getUatBioUrl(), unsignedXML, aspTxn, ESignProcessorResponse.class, false);
            }
            if (res != null) {
                if (res.isErr()) {
                    String errMsg = res.getErrMsg();
                    String errCode = res.getErrCode();
                    runOnUiThread(() -> {
                        ProgressUtil.getInstance().destroyProgressDialog();
                        errorHandler.returnError(ESignActivity.this, aspTxn, errCode, errMsg);
                    });
                } else {
                    sendSuccessResponse(res);
                }
            }
        }).start();
    }

    /**
     * The response content is not read: a success only moves on to the biometric screen, on the UI
     * thread because the caller is a worker thread.
     */
    private void sendSuccessResponse(ESignProcessorResponse response) {
        runOnUiThread(() -> {
            ProgressUtil.getInstance().destroyProgressDialog();
            navToBioActivity();
        });
    }

    /**
     * Expects ERROR, ESIGN_ERROR_XML and ESIGN_RESPONSE_XML extras from the biometric screen; a
     * null intent is reported with code Error- and the null_data message.
     */
    private void handleBioData(Intent result) {
        if (result != null) {
            boolean isError = result.getBooleanExtra("ERROR", false);
            if (isError) {
                String errorXml = result.getStringExtra("ESIGN_ERROR_XML");
                responseHandler.returnErrorResponse(ESignActivity.this, errorXml);
            } else {
                String esignResponseXml = result.getStringExtra("ESIGN_RESPONSE_XML");
                responseHandler.returnSuccessResponse(ESignActivity.this, esignResponseXml);
            }
        } else {
            errorHandler.returnError(ESignActivity.this, aspTxn, "Error-", getString(R.string.null_data));
        }
    }

    private void registerLauncher() {
        bioLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> handleBioData(result.getData()));
        webLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> responseHandler.returnSuccessResponse(ESignActivity.this, ""));
    }

    private void instantiate() {
        util = ServerUtil.getInstance();
        errorHandler = new ErrorHandler();
        responseHandler = new ResponseHandler();
    }

    /**
     * Without any extras the flow ends with E014. With extras but no API_PARAMS key, apiParams
     * stays null and onCreate skips the server call.
     */
    private void receivedBundle() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("API_PARAMS")) {
                apiParams = (ESignLibApiParams) bundle.getSerializable("API_PARAMS");
            }
        } else {
            errorHandler.returnError(ESignActivity.this, aspTxn, "E014", "Null Data");
        }
    }

    private void navToBioActivity() {
        Intent bioIntent = new Intent(ESignActivity.this, BiometricActivity.class);
        bioIntent.putExtra("API_PARAMS", apiParams);
        bioIntent.putExtra("ASP_TXN", aspTxn);
        bioIntent.putExtra("AUTH_MODE", authMode);
        bioLauncher.launch(bioIntent);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The handlers are created before receivedBundle may report an error, and the launchers
        // are registered before the activity starts.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_esign_layout);
        instantiate();
        receivedBundle();
        registerLauncher();
        if (apiParams != null) {
            extractingAuthMode();
        }
    }

    /**
     * A back press cancels the whole flow with code E998 through ErrorHandler.
     */
    @Override
    public void onBackPressed() {
        errorHandler.returnError(ESignActivity.this, aspTxn, "E998", getString(R.string.user_Cancel));
    }
}
