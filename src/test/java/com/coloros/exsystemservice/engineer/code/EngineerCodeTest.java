/*
 * Drives the engineer secret-code features under Robolectric and checks what the user sees. A
 * secret-code broadcast is resolved against the manifest and handed to the one declared receiver,
 * which should show a software-version dialog only when the version property is non-empty.
 * DeviceIdHandler.showDeviceId is called directly after system properties, Settings.Global flags
 * and shadowed TelephonyManager values are set, and the newest AlertDialog's title and row views
 * are inspected, including the long-press copy to the clipboard. The APN shortcut is run once
 * before and once after its Settings.Global switch is set.
 */
package com.coloros.exsystemservice.engineer.code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemProperties;
import android.provider.Settings;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.coloros.exsystemservice.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowToast;

/** The engineer-mode secret codes: software version, device ids, APN shortcut. */
@RunWith(RobolectricTestRunner.class)
public class EngineerCodeTest {
    /**
     * Every lookup of resources, system services, the package manager and started activities goes
     * through this Robolectric application.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Delivers a dialled secret code to the receivers the manifest declares for it. */
    private void sendSecretCode() throws Exception {
        // The intent is limited to this package, so only receivers declared in this app's manifest
        // are resolved.
        Intent intent = new Intent(TelephonyManager.ACTION_SECRET_CODE, Uri.parse("android_secret_code://0000"))
                .setPackage(app.getPackageName());
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        // Exactly one receiver must match, so a second declaration for the same code fails here
        // before any dialog is checked.
        assertEquals(1, receivers.size());
        ((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance()).onReceive(app, intent);
        // The receiver is instantiated by reflection and called directly; idling the main looper
        // then runs any work it posted before the caller looks for a dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void secretCodeShowsSoftwareVersion() throws Exception {
        // The dialog message must be the property value verbatim.
        SystemProperties.set("ro.oplus.sae.version", "SAE_1.2.3");
        sendSecretCode();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.software_version_title), shadowOf(dialog).getTitle().toString());
        assertEquals("SAE_1.2.3", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void secretCodeWithoutVersionShowsNothing() throws Exception {
        // An empty version must show no dialog at all, so getLatestAlertDialog stays null.
        SystemProperties.set("ro.oplus.sae.version", "");
        sendSecretCode();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * findViewById infers TextView from the return type, so a row of another view type would fail
     * here with ClassCastException.
     */
    private TextView row(AlertDialog dialog, int id) {
        return dialog.findViewById(id);
    }

    @Test
    public void deviceIdShowsMeidAndImeisAndCopiesARow() {
        // With the multi-SIM config at dsds and the CN region mark, the dialog is expected to use
        // the MEID/IMEI title and give each slot its own numbered IMEI row.
        SystemProperties.set("persist.radio.multisim.config", "dsds");
        SystemProperties.set("ro.vendor.oplus.regionmark", "CN");
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        shadowOf(tm).setImei(0, "861111");
        shadowOf(tm).setImei(1, "862222");
        shadowOf(tm).setMeid(0, "A1000");
        DeviceIdHandler.showDeviceId(app);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.meid_imei_title), shadowOf(dialog).getTitle().toString());
        assertEquals("MEID:A1000", row(dialog, R.id.message_meid).getText().toString());
        assertEquals("IMEI2:862222", row(dialog, R.id.message_imei2).getText().toString());
        // The IMEI SV switch in Settings.Global is not set in this test, so that row stays hidden.
        assertEquals(View.GONE, row(dialog, R.id.message_imeisv).getVisibility());

        // A long press copies the row's whole text, label included, and shows the copied toast.
        row(dialog, R.id.message_imei1).performLongClick();
        assertEquals("IMEI1:861111", app.getSystemService(ClipboardManager.class).getText().toString());
        assertEquals(app.getString(R.string.text_copied), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void meidRowHiddenOnlyWithANonCtSim() {
        SystemProperties.set("persist.radio.multisim.config", "dsds");
        SystemProperties.set("ro.vendor.oplus.regionmark", "CN");
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        shadowOf(tm).setMeid(0, "A1000");
        // Slot 0 holds a ready SIM, and with its card type at USIM the MEID row is hidden.
        shadowOf(tm).setSimState(0, TelephonyManager.SIM_STATE_READY);
        SystemProperties.set("gsm.sim.card_type0", "USIM");
        DeviceIdHandler.showDeviceId(app);
        assertEquals(View.GONE, row(ShadowAlertDialog.getLatestAlertDialog(), R.id.message_meid).getVisibility());

        SystemProperties.set("gsm.sim.card_type0", "CSIM");
        // Each call builds a new dialog, so the newest one reflects the property just changed; a
        // CSIM card type brings the row back.
        DeviceIdHandler.showDeviceId(app);
        assertEquals(View.VISIBLE, row(ShadowAlertDialog.getLatestAlertDialog(), R.id.message_meid).getVisibility());

        SystemProperties.set("gsm.sim.card_type0", "USIM");
        // With the type back at USIM but the SIM absent the row shows again, so hiding needs both
        // a ready SIM and a non-CSIM type.
        shadowOf(tm).setSimState(0, TelephonyManager.SIM_STATE_ABSENT);
        DeviceIdHandler.showDeviceId(app);
        assertEquals(View.VISIBLE, row(ShadowAlertDialog.getLatestAlertDialog(), R.id.message_meid).getVisibility());
    }

    @Test
    public void deviceIdOnSingleSimShowsImeiAndSoftwareVersion() {
        // ssss is single-SIM mode, where the title becomes the plain IMEI string and the label
        // drops the slot number.
        SystemProperties.set("persist.radio.multisim.config", "ssss");
        // This flag turns on the IMEI SV row, filled from the device software version as
        // SVN:value.
        Settings.Global.putInt(app.getContentResolver(), "com.android.contacts.show_imei_sv", 1);
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        shadowOf(tm).setImei(0, "861111");
        shadowOf(tm).setDeviceSoftwareVersion("07");
        DeviceIdHandler.showDeviceId(app);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.imei), shadowOf(dialog).getTitle().toString());
        assertEquals("IMEI:861111", row(dialog, R.id.message_imei1).getText().toString());
        // No MEID is set here and the row is expected hidden.
        assertEquals(View.GONE, row(dialog, R.id.message_meid).getVisibility());
        assertEquals(View.VISIBLE, row(dialog, R.id.message_imeisv).getVisibility());
        assertEquals("SVN:07", row(dialog, R.id.message_imeisv).getText().toString());
    }

    @Test
    public void apnShortcutOpensApnSettingsForTheDefaultSimSlot() {
        ComponentName apn = new ComponentName("com.android.phone", "com.android.simsettings.apn.ApnSettings");
        // Registering the ApnSettings activity lets the explicit intent resolve under the shadow
        // package manager.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(apn);
        // Default subscription 7 sits in SIM slot 1; the extra checked below is that slot index,
        // 1, not the id 7.
        ShadowSubscriptionManager.setDefaultSubscriptionId(7);
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(7).setSimSlotIndex(1).buildSubscriptionInfo());

        ApnDisplayHandler.openApnSettings(app);
        // With the display_apn switch unset the shortcut starts nothing.
        assertNull(shadowOf(app).getNextStartedActivity());

        // Setting the switch to 1 lets the same call launch ApnSettings.
        Settings.Global.putInt(app.getContentResolver(), "com.android.contacts.display_apn", 1);
        ApnDisplayHandler.openApnSettings(app);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(apn, started.getComponent());
        // The -1 default would show the subscription extra was left out.
        assertEquals(1, started.getIntExtra("subscription", -1));
    }
}
