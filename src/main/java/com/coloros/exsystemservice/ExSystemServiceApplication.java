package com.coloros.exsystemservice;

import android.app.Application;

import com.calvofen.exfunction.ExFunctionManager;
import com.coloros.exsystemservice.engineer.EngineerShellService;
import com.coloros.exsystemservice.hephaestus.HephaestusSystemService;
import com.coloros.exsystemservice.killer.KillerManagerService;
import com.oplus.exsystemservice.b.DistributedDeviceService;

/** Starts the services of this app: creates each, starts it, then delivers the boot phases. */
public class ExSystemServiceApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ExFunctionManager.getInstance().setContext(this);
        ExFunctionManager.getInstance().registerRepairReceiver();
        ColorSystemService[] services = {
                new HephaestusSystemService(this),
                new KillerManagerService(this),
                new DistributedDeviceService(this),
                new EngineerShellService(this),
        };
        for (ColorSystemService service : services) {
            service.onStart();
        }
        for (int phase : new int[] {ColorSystemService.PHASE_SYSTEM_SERVICES_READY, ColorSystemService.PHASE_BOOT_COMPLETED}) {
            for (ColorSystemService service : services) {
                service.onBootPhase(phase);
            }
        }
    }
}
