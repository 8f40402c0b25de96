package com.norrera.vimebato.utility;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.norrera.vimebato.HomeActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Opened after a login. Asks at run time (API 23 and up) for the storage permissions not granted yet:
 * the gallery reads videos, the alarm and history screens save them. Then, whatever the answer, opens HomeActivity.
 */
public class ProvidePermissionMarshmallow extends Activity {

    private static final int REQUEST_PERMISSIONS = 1;
    private static final String[] PERMISSIONS = {
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            goToHome();
            return;
        }
        List<String> missing = new ArrayList<String>();
        for (String permission : PERMISSIONS) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            goToHome();
        } else {
            requestPermissions(missing.toArray(new String[missing.size()]), REQUEST_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        goToHome();
    }

    private void goToHome() {
        Intent intent = new Intent(ProvidePermissionMarshmallow.this, HomeActivity.class);
        startActivity(intent);
        finish();
    }
}
