/*
 * Publishes a binder service named "hephaestus_app_data_service". Its query call relays a string
 * to the service registered as "hephaestus_install" and returns that service's integer answer.
 * Callers without the system uid, a missing target service and a failed remote call each yield -1.
 */
package com.coloros.exsystemservice.hephaestus;

import android.content.Context;
import android.os.Binder;
import android.os.Process;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.UserHandle;
import android.util.Log;

import com.coloros.exsystemservice.ColorSystemService;
import com.oppo.hephaestus.IHephaestus;

public class HephaestusSystemService extends ColorSystemService {

    public HephaestusSystemService(Context context) {
        super(context);
    }

    @Override
    public void onStart() {
        publishBinderService("hephaestus_app_data_service", new HephaestusAppDataBinder());
    }

    private static class HephaestusAppDataBinder extends IHephaestus.Stub {

        @Override
        public int query(String str) {
            // only callers running with the system app id are allowed
            int uid = Binder.getCallingUid() % UserHandle.PER_USER_RANGE;
            if (uid != Process.SYSTEM_UID) {
                Log.w("HephaestusService", "uid not system, uid=" + uid);
                return -1;
            }
            // The service is looked up again on every call; the lookup gives null when nothing is
            // registered under that name, and the result then stays -1.
            IHephaestus hephaestusBinder = IHephaestus.Stub.asInterface(ServiceManager.getService("hephaestus_install"));
            int result = -1;
            if (hephaestusBinder != null) {
                try {
                    result = hephaestusBinder.query(str);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            return result;
        }

    }

}
