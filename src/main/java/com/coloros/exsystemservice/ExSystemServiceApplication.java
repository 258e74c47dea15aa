/*
 * Brings up the services this app hosts when its process starts. First it enables the background
 * stream tile, registers the multi-user statistics receiver, and gives ExFunctionManager its
 * context before its repair receiver is registered. Then it builds the eleven services, starts
 * each one, and only after all have started delivers the two boot phases.
 */
package com.coloros.exsystemservice;

import android.app.Application;

import com.calvofen.exfunction.ExFunctionManager;
import com.coloros.backgroundstream.BackgroundStreamController;
import com.coloros.exsystemservice.additional.OppoAdditionalService;
import com.coloros.exsystemservice.appdata.OppoAppDataService;
import com.coloros.exsystemservice.engineer.EngineerShellService;
import com.coloros.exsystemservice.hephaestus.HephaestusSystemService;
import com.coloros.exsystemservice.killer.KillerManagerService;
import com.coloros.exsystemservice.luckymoney.LuckyMoneyService;
import com.coloros.exsystemservice.powermonitor.PowerMonitor;
import com.coloros.exsystemservice.statistics.MultiUserStatistics;
import com.coloros.exsystemservice.usage.UsageService;
import com.oplus.exsystemservice.a.AntiRootDialogService;
import com.oplus.exsystemservice.b.DistributedDeviceService;
import com.oplus.statistics.OsLaunchService;

/** Starts the services of this app: creates each, starts it, then delivers the boot phases. */
public class ExSystemServiceApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        BackgroundStreamController.getInstance().enableTileService(this);
        new MultiUserStatistics(this).registerReceiver();
        ExFunctionManager.getInstance().setContext(this);
        ExFunctionManager.getInstance().registerRepairReceiver();
        ColorSystemService[] services = {
                new HephaestusSystemService(this),
                new KillerManagerService(this),
                new DistributedDeviceService(this),
                new UsageService(this),
                new LuckyMoneyService(this),
                new PowerMonitor(this),
                new OppoAdditionalService(this),
                new OsLaunchService(this),
                new AntiRootDialogService(this),
                new OppoAppDataService(this),
                new EngineerShellService(this),
        };
        // Every onStart runs before any onBootPhase, so each service in the array has already
        // started when the first phase arrives.
        for (ColorSystemService service : services) {
            service.onStart();
        }
        // The phase loop is outermost: every service gets PHASE_SYSTEM_SERVICES_READY (500), then
        // every service gets PHASE_BOOT_COMPLETED (1000), each time in array order.
        for (int phase : new int[] {ColorSystemService.PHASE_SYSTEM_SERVICES_READY, ColorSystemService.PHASE_BOOT_COMPLETED}) {
            for (ColorSystemService service : services) {
                service.onBootPhase(phase);
            }
        }
    }
}
