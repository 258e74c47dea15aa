package com.coloros.exsystemservice;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.oppo.nhs.damila.cellular.pwr.NhsMdPwrModemActivityInfoService;

import java.io.File;

/**
 * Host behaviour: the other programs the app binds to are published before the app starts, as on
 * a device where they are installed; then the app starts as usual.
 */
public class HostApplication extends ExSystemServiceApplication {
    /** The modem activity JSON the NHS stand-in answers with. */
    public static final File NHS_REPORT = new File("target/nhs/modem_activity.json");

    @Override
    public void onCreate() {
        NHS_REPORT.delete();
        NhsMdPwrModemActivityInfoService nhs = new NhsMdPwrModemActivityInfoService(NHS_REPORT, getMainLooper());
        Intent intent = new Intent().setComponent(NhsMdPwrModemActivityInfoService.COMPONENT);
        shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(intent, NhsMdPwrModemActivityInfoService.COMPONENT, nhs.onBind(intent));
        super.onCreate();
    }
}
