/*
 * Publishes a binder service named "anti_root_dialog" whose one call takes a uid and shows a
 * warning dialog, deferring it while the screen is not interactive or a call is active.
 * displayDialog either posts a display message to the handler at once or parks the uid in the
 * shared pendingUid, and a USER_PRESENT receiver or a call-state listener posts that message
 * later. The handler picks a dialog by uid range: uids 1 to 9999 get a dialog that reboots the
 * device 15 seconds after it appears, uids 10000 and above get one offering an optional reboot.
 * Static sDialogShowing and sDialog track what is on screen, so optional dialogs never stack and a
 * forced dialog replaces an optional one.
 */
package com.oplus.exsystemservice.a;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.WindowManager;

import com.coloros.exsystemservice.ColorSystemService;
import com.coloros.exsystemservice.R;
import com.oplus.theme.OplusThemeStyle;

import java.util.Timer;
import java.util.TimerTask;

public final class AntiRootDialogService extends ColorSystemService {

    private static final String SYS_ASSERT_PANIC = "persist.sys.assert.panic";
    private static final String SYS_ASSERT_SWITCH = "persist.sys.assert.enable";
    private static final String SERVER_NAME = "anti_root_dialog";

    private static final String sTAG = "OplusAntiRootDialogService";
    private static boolean sPanicEnabled = SystemProperties.getBoolean(SYS_ASSERT_PANIC, false);
    private static boolean sAssertEnabled = SystemProperties.getBoolean(SYS_ASSERT_SWITCH, false);
    /**
     * Debug logging is on if either persisted property is true; both are read once at class load,
     * so later property changes take effect only after a restart.
     */
    private static boolean sDebugEnabled = sPanicEnabled || sAssertEnabled;

    private static final int MSG_DISPLAY_DIALOG = 1;
    private static AlertDialog sDialog;
    private static boolean sDialogShowing = false;
    /**
     * -1 means nothing is waiting; there is a single slot, so a later deferred call overwrites an
     * earlier uid.
     */
    private static int pendingUid = -1;  // pending for sending warning dialog

    private Context context = null;
    private TelephonyManager telephonyManager = null;
    private PowerManager powerManager = null;
    private UserPresentReceiver userPresentReceiver = null;

    public AntiRootDialogService(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public void onStart() {
        // The binder becomes callable here, before boot completes, which is why displayDialog also
        // fetches the managers lazily.
        publishBinderService(SERVER_NAME, new AntiRootDialogImpl());
        userPresentReceiver = new UserPresentReceiver();
        Log.d(sTAG, "onStart start " + SERVER_NAME);
    }

    @Override
    public void onBootPhase(int phase) {
        super.onBootPhase(phase);
        if (phase == PHASE_BOOT_COMPLETED) {
            telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        }
    }

    private final class AntiRootDialogImpl extends IAntiRootDialog.AntiRootDialogStub {
        public void displayDialog(int uid) {
            if (sDebugEnabled) {
                Log.d(sTAG, "displayDialog uid = " + uid);
            }


            if (telephonyManager == null) {
                telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            }

            if (powerManager == null) {
                powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            }

            // If either manager is still unavailable the request is dropped rather than deferred.
            if (powerManager == null || telephonyManager == null) {
                return;
            }

            // A non-interactive screen defers the dialog until ACTION_USER_PRESENT, which arrives
            // after the user unlocks, and keeps the uid for the receiver.
            if (!powerManager.isInteractive()) {
                IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_USER_PRESENT);
                context.registerReceiver(userPresentReceiver, filter);
                pendingUid = uid;
                return;
            }

            // During a ringing or active call the dialog waits for the listener below to see
            // CALL_STATE_IDLE.
            if (telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
                pendingUid = uid;
                return;
            } else {
                // Posting to the handler builds and shows the dialog on the handler's looper
                // instead of the binder thread that received the call.
                Message msg = handler.obtainMessage();
                msg.what = MSG_DISPLAY_DIALOG;
                msg.obj = uid;
                handler.sendMessage(msg);
            }
        }
    }

    private class UserPresentReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case Intent.ACTION_USER_PRESENT:
                    // Unregistering first makes each deferral consume exactly one USER_PRESENT
                    // broadcast.
                    AntiRootDialogService.this.context.unregisterReceiver(userPresentReceiver);
                    Message msg = handler.obtainMessage();
                    msg.what = MSG_DISPLAY_DIALOG;
                    msg.obj = pendingUid;
                    handler.sendMessage(msg);
                    // Clearing is safe after sendMessage because msg.obj already holds its own
                    // boxed copy of the uid.
                    pendingUid = -1;
                    break;
            }
        }
    }

    /**
     * Ringing and off-hook only log; on idle the listener stops itself, posts the parked uid and
     * resets the slot.
     */
    PhoneStateListener phoneStateListener = new PhoneStateListener() {
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            switch (state) {
                case TelephonyManager.CALL_STATE_OFFHOOK:  // fall-through
                case TelephonyManager.CALL_STATE_RINGING:
                    if (sDebugEnabled) {
                        Log.d(sTAG, "PhoneStateListener phone idle false");
                    }
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
                    Message msg = handler.obtainMessage();
                    msg.what = MSG_DISPLAY_DIALOG;
                    msg.obj = pendingUid;
                    handler.sendMessage(msg);
                    if (sDebugEnabled) {
                        Log.d(sTAG, "PhoneStateListener phone idle true");
                    }

                    pendingUid = -1;
                    break;
            }
        }
    };

    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_DISPLAY_DIALOG:
                    // A uid of 0 or the -1 "nothing pending" value matches neither branch below,
                    // so no dialog appears; for example 1000 gives the forced dialog and 10123 the
                    // optional one.
                    int uid = (Integer) msg.obj;
                    PackageManager pm = context.getPackageManager();
                    String packageName = pm.getNameForUid(uid);
                    // System uids get the forced reboot dialog, app uids the optional one
                    if (uid > 0 && uid < 10000) {
                        showForceRebootDialog(context, uid, packageName);
                    } else if (uid >= 10000) {
                        showRebootDialog(context, uid, packageName);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Returns immediately while any dialog, forced or optional, is on screen. The dialog cannot be
     * cancelled with back or an outside tap; the positive button reboots, the negative one only
     * logs, and either button dismisses it.
     */
    private void showRebootDialog(final Context context, final int uid, final String packageName) {
        if (sDialogShowing)
            return;
        final AlertDialog.Builder builder;
        int defaultId = new OplusThemeStyle().getDialogThemeStyle(1);
        builder = new AlertDialog.Builder(context, defaultId);
        final AlertDialog alertDialog = builder.setTitle(R.string.antiroot_dialog_title)
                .setMessage(R.string.antiroot_normal_prompt)
                .setPositiveButton(R.string.antiroot_reboot_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (sDebugEnabled) {
                            Log.d(sTAG, "Reboot now");
                        }
                        if (powerManager != null) {
                            powerManager.reboot("Milicious app try to root devices");
                        }
                    }
                })
                .setNegativeButton(R.string.antiroot_neutral_choice, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (sDebugEnabled) {
                            Log.d(sTAG, "Got it");
                        }
                    }
                })
                .setCancelable(false)
                .create();
        // The system-dialog window type lets this service context show the dialog without an
        // activity.
        alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_DIALOG);
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // State is set when the dialog actually appears and cleared on dismiss, so the
                // flags match what the user sees.
                sDialogShowing = true;
                sDialog = alertDialog;
            }
        });
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                sDialogShowing = false;
                sDialog = null;
            }
        });
        alertDialog.show();
    }

    /**
     * Skips only when a forced dialog is already up, recognised by sDialogShowing set while
     * sDialog stays null; an open optional dialog is dismissed first, and its dismiss listener
     * clears both fields.
     */
    private void showForceRebootDialog(final Context context, final int uid, final String packageName) {
        if (sDialogShowing && sDialog == null)
            return;

        if (sDialog != null) {
            sDialog.dismiss();
        }

        final AlertDialog.Builder builder;
        int defaultId = new OplusThemeStyle().getDialogThemeStyle(1);

        builder = new AlertDialog.Builder(context, defaultId);
        final AlertDialog alertDialog = builder.setTitle(R.string.antiroot_dialog_title)
                .setMessage(R.string.antiroot_force_reboot_prompt)
                .setNeutralButton(R.string.antiroot_neutral_choice, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .setCancelable(false)
                .create();
        alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_DIALOG);
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // sDialog is deliberately left null here, which is how the check at the top of
                // this method tells a forced dialog from an optional one.
                sDialogShowing = true;
                //Set a 15s delayed task to execute reboot
                TimerTask rebootTask = new TimerTask() {
                    @Override
                    public void run() {
                        if (powerManager != null) {
                            powerManager.reboot("Milicious app try to root devices");
                        }
                    }
                };

                // The Timer runs the task on its own thread 15000 ms after the dialog is shown,
                // whether or not the user has dismissed it by then.
                Timer timer = new Timer();
                timer.schedule(rebootTask, 15000);
            }
        });

        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                sDialogShowing = false;
            }
        });
        alertDialog.show();
    }
}
