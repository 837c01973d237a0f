package com.torletec.rdlibrary;

// STAND-IN for the RD capture library's activity (it drives a registered fingerprint, iris or
// face scanner). No device exists here: this activity "captures" at once and returns a PidData
// XML for the asked device type and counts, or ERROR_MESSAGE for a device type it has no scanner
// for. Not part of the library; it is compiled beside it only so that the capture flow runs.

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.security.SecureRandom;

public class ECSBioCaptureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        String type = String.valueOf(request.getStringExtra("DEVICETYPE"));
        int fingers = type.equals("F") ? 1 : 0;
        int irises = type.equals("I") ? count(request.getStringExtra("BCOUNT")) : 0;
        int faces = type.equals("FACE") ? count(request.getStringExtra("PCOUNT")) : 0;
        Intent result = new Intent();
        if (fingers + irises + faces == 0) {
            result.putExtra("ERROR_MESSAGE", "No scanner for device type " + type);
        } else {
            byte[] capture = new byte[64];
            new SecureRandom().nextBytes(capture);
            String bytes = Base64.encodeToString(capture, Base64.NO_WRAP);
            result.putExtra("PID_DATA", "<PidData><Resp errCode=\"0\" errInfo=\"Capture Success\" fCount=\"" + fingers
                    + "\" iCount=\"" + irises + "\" pCount=\"" + faces + "\"/><DeviceInfo dpId=\"STUB\" rdsId=\"STUB.RD\""
                    + " rdsVer=\"1.0\" mi=\"STUB-" + type + "\" dc=\"STUB-DC\"/><Skey ci=\"20991231\">" + bytes
                    + "</Skey><Hmac>" + bytes + "</Hmac><Data type=\"X\">" + bytes + "</Data></PidData>");
        }
        setResult(RESULT_OK, result);
        finish();
    }

    private static int count(String value) {
        return value == null ? 1 : Integer.parseInt(value);
    }
}
