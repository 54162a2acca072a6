/*
 * Asks either for the listed runtime permissions or, when "perms" is missing or empty, for
 * discoverable consent through a dialog. Whichever path runs ends in answer, which sends one
 * package-limited broadcast with the outcome and finishes the activity.
 */
package com.miui.mishare.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.miui.mishare.R;

import java.util.ArrayList;

/**
 * Asks the user for the runtime permissions the service lists in "perms", or, when there are
 * none, for consent to be discoverable; answers with the GRANT_PERMISSION or DENY_PERMISSION
 * broadcast and finishes.
 */
public class MiSharePermissionActivity extends Activity {
    private static final int REQUEST_PERMISSIONS = 1;
    private boolean answered;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<String> perms = getIntent().getStringArrayListExtra("perms");
        if (perms != null && !perms.isEmpty()) {
            // The system calls onRequestPermissionsResult with the outcome under
            // REQUEST_PERMISSIONS.
            requestPermissions(perms.toArray(new String[0]), REQUEST_PERMISSIONS);
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.mishare_service_name)
                    .setMessage(R.string.mishare_discoverable_consent)
                    .setPositiveButton(R.string.mishare_allow, (dialog, which) -> answer(true))
                    .setNegativeButton(R.string.mishare_deny, (dialog, which) -> answer(false))
                    .setOnCancelListener(dialog -> answer(false))
                    .show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Granted only if at least one result exists and every result is PERMISSION_GRANTED. Empty
        // results, as from an interrupted request, count as denied.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults)
            granted &= result == PackageManager.PERMISSION_GRANTED;
        answer(granted);
    }

    private void answer(boolean granted) {
        // Several callbacks can reach here, such as a button followed by a cancel. The flag sends
        // only the first answer.
        if (answered)
            return;
        answered = true;
        Intent intent = new Intent(granted ? "com.miui.mishare.action.GRANT_PERMISSION" : "com.miui.mishare.action.DENY_PERMISSION");
        // Limits delivery to this app's own package, and only receivers holding the named
        // permission get it.
        intent.setPackage(getPackageName());
        sendBroadcast(intent, "com.miui.mishare.PERMISSION.ALL");
        finish();
    }
}
