/*
 * Exposes repair mode through an IOplusExFunction binder. Entering creates a new user with call
 * and SMS restrictions lifted, marks setup as incomplete for user 888, writes create to the shared
 * flag file and reboots. Leaving writes delete and reboots. ExFunctionManager reads that flag file
 * after the locked boot to switch to or remove user 888, so each method takes effect only after
 * the reboot.
 */
package com.calvofen.exfunction;

import android.app.Service;
import android.content.Intent;
import android.content.pm.UserInfo;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.UserHandle;
import android.os.UserManager;
import android.provider.Settings;
import android.util.Log;

import com.oplus.exfunction.IOplusExFunction;
import com.oplus.settings.OplusSettings;

import java.io.IOException;

public class ExFunctionService extends Service {
    private UserInfo mUserInfo;
    private IOplusExFunction.Stub binder = new IOplusExFunction.Stub() {
        public int startRepairMode() {
            return ExFunctionService.this.enterRepairMode();
        }

        public int endRepairMode() {
            return ExFunctionService.this.exitRepairMode();
        }
    };

    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    /**
     * Returns -3 when user creation fails, -1 when the flag cannot be written, and otherwise the
     * result of rebootDevice. A caller without the permission gets a SecurityException before
     * anything changes.
     */
    public int enterRepairMode() {
        enforceCallingPermission("com.oppo.permission.safe.SECURITY", "startRepairMode");
        UserManager um = (UserManager) getSystemService("user");
        this.mUserInfo = um.createUser("维修空间", 134217728);
        UserInfo userInfo = this.mUserInfo;
        if (userInfo == null) {
            Log.e("ExFunctionService", "start Repair Mode createUser fail");
            return -3;
        }
        UserHandle userHandle = UserHandle.of(userInfo.id);
        // Passing false lifts these restrictions, so the new user can place calls and send SMS.
        um.setUserRestriction("no_outgoing_calls", false, userHandle);
        um.setUserRestriction("no_sms", false, userHandle);
        try {
            Settings.Secure.putIntForUser(getContentResolver(), "user_setup_complete", 0, 888);
            // Only a write result of 0 leads to a reboot; any other result returns -1 and leaves
            // the device running.
            if (OplusSettings.writeConfigStringAsUser(this, "repairmode/repairmode_flag.txt", 0, 0, "create") == 0) {
                return rebootDevice();
            }
            return -1;
        } catch (IOException e) {
            Log.e("ExFunctionService", " createUser fail ", e);
            return -1;
        }
    }

    public int exitRepairMode() {
        enforceCallingPermission("com.oppo.permission.safe.SECURITY", "endRepairMode");
        try {
            if (OplusSettings.writeConfigStringAsUser(this, "repairmode/repairmode_flag.txt", 0, 0, "delete") == 0) {
                return rebootDevice();
            }
            return -1;
        } catch (IOException e) {
            Log.e("ExFunctionService", "endRepairMode fail", e);
            return -1;
        }
    }

    /**
     * A successful reboot does not return, so -2 is reached only when reboot returns or throws.
     */
    public int rebootDevice() {
        try {
            ((PowerManager) getSystemService("power")).reboot(null);
        } catch (Exception e) {
            Log.e("ExFunctionService", "reboot error", e);
        }
        return -2;
    }
}
