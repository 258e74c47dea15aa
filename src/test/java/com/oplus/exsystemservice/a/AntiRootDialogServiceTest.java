package com.oplus.exsystemservice.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.PowerManager;
import android.os.ServiceManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.coloros.exsystemservice.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The anti-root warning through its published binder; reboots go to Robolectric's PowerManager. */
@RunWith(RobolectricTestRunner.class)
public class AntiRootDialogServiceTest {
    private static final String REBOOT_REASON = "Milicious app try to root devices";
    private final Application app = RuntimeEnvironment.getApplication();

    private static void display(int uid) throws Exception {
        IBinder binder = ServiceManager.getService("anti_root_dialog");
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken("com.oplus.exsystemservice.antirootdialog.IAntiRootDialog");
        data.writeInt(uid);
        binder.transact(IBinder.FIRST_CALL_TRANSACTION, data, Parcel.obtain(), 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String shownMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private boolean rebooted() {
        return shadowOf(app.getSystemService(PowerManager.class)).getRebootReasons().contains(REBOOT_REASON);
    }

    @After
    public void closeDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void appUidGetsChoiceToRebootNow() throws Exception {
        display(10050);
        assertEquals(app.getString(R.string.antiroot_normal_prompt), shownMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(rebooted());
    }

    @Test
    public void systemUidGetsForcedReboot() throws Exception {
        display(1000);
        assertEquals(app.getString(R.string.antiroot_force_reboot_prompt), shownMessage());
        for (int i = 0; i < 200 && !rebooted(); i++) {
            Thread.sleep(100);
        }
        assertTrue(rebooted());
    }

    @Test
    public void waitsForScreenOn() throws Exception {
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        display(10050);
        assertNull(shownMessage());
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.antiroot_normal_prompt), shownMessage());
    }

    @Test
    public void waitsForCallToEnd() throws Exception {
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        display(10050);
        assertNull(shownMessage());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.antiroot_normal_prompt), shownMessage());
    }
}
