/*
 * Answers the secret-code broadcast by reading the ro.oplus.sae.version system property. When the
 * property is non-empty, it shows the value in a system-window dialog with a single dismiss
 * button. Other actions and an empty property produce nothing visible.
 */
package com.coloros.exsystemservice.engineer.code;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemProperties;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Slog;
import android.view.WindowManager;

import com.coloros.exsystemservice.R;

/**
 * Secret code broadcast receiver.
 * Shows the OPLUS software version in a system dialog.
 */
public class SecretCodeBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // The receiver may get other actions, so anything except ACTION_SECRET_CODE is ignored
        // without logging.
        if (!TelephonyManager.ACTION_SECRET_CODE.equals(action)) {
            return;
        }

        try {
            // A null default makes an unset property fail the isEmpty check below, so no dialog is
            // built.
            String versionStr = SystemProperties.get("ro.oplus.sae.version", null);
            if (!TextUtils.isEmpty(versionStr)) {
                AlertDialog dialog = new AlertDialog.Builder(context)
                        .setTitle(R.string.software_version_title)
                        .setMessage(versionStr)
                        .setPositiveButton(R.string.software_version_confirm_str, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setCancelable(true)
                        .create();
                // A receiver's context has no activity window, so the dialog needs a system window
                // type to be shown at all.
                dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_DIALOG);
                dialog.show();
            }
        } catch (Exception e) {
            // Failures such as a rejected window type or a failed show() are only logged, so the
            // receiver returns normally without a dialog.
            Slog.i("SecretCodeBroadcastReceiver", "show software version failed, e = " + e.getMessage());
        }
    }
}
