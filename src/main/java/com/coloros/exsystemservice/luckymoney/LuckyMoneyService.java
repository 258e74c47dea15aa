/*
 * Runs a system service around a controller. The constructor starts a worker thread and builds the
 * controller, the network state receiver and the statistics reporter. onStart publishes a binder
 * named "luckymoney", and the system-services-ready boot phase starts the controller, receiver and
 * reporter before marking the service initialized. Most binder calls log when debug is on and
 * forward to the controller or reporter, while dump also serves as a shell command interface for
 * enabling, debug logging and hash mode. Because the binder is published before the ready phase,
 * clients can call in early, and isInitialized reports false until then.
 */
package com.coloros.exsystemservice.luckymoney;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;
import android.util.Slog;

import com.android.internal.app.ILMServiceManager;
import com.coloros.exsystemservice.ColorSystemService;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Arrays;

public class LuckyMoneyService extends ColorSystemService {
    /**
     * Static, so one flag covers every instance and the binder stub. Running dump with "debug 1"
     * turns it on, and any other second argument, such as "true", turns it off.
     */
    public static boolean debug = true;
    private IBinder binder = new ILMServiceManager.Stub() {
        @Override // com.android.internal.app.ILMServiceManager
        public void writeDCS(Bundle bundle) {
            if (debug) {
                Slog.d("LMManagerService", "writeDCS");
            }
            // Reaches DcsReporter.write, whose keys stay null until onSystemReady has called
            // start().
            LuckyMoneyService.this.dcsReporter.write(bundle);
        }

        @Override // com.android.internal.app.ILMServiceManager
        public boolean enableMobileBoost() {
            // Returns false without consulting the controller.
            return false;
        }

        @Override // com.android.internal.app.ILMServiceManager
        public boolean enableBoost(int pid, int uid, int timeout, int code) {
            if (debug) {
                Slog.d("LMManagerService", "enableBoost, pid:" + pid + ", uid:" + uid + ", timeout:" + timeout + ", code:" + code);
            }
            return LuckyMoneyService.this.controller.enableBoost(pid, uid, timeout, code);
        }

        @Override // com.android.internal.app.ILMServiceManager
        public String getLuckyMoneyInfo(int type) {
            if (debug) {
                Slog.d("LMManagerService", "getLuckyMoneyInfo:" + type);
            }
            return LuckyMoneyService.this.controller.getLuckyMoneyInfo(type);
        }

        @Override // com.android.internal.app.ILMServiceManager
        public Bundle getSwitchInfo() {
            if (debug) {
                Slog.d("LMManagerService", "getSwitchInfo");
            }
            return LuckyMoneyService.this.controller.getSwitchInfo();
        }

        @Override // com.android.internal.app.ILMServiceManager
        public Bundle getModeEnableInfo(int type, int versionCode) {
            if (debug) {
                Slog.d("LMManagerService", "getModeEnableInfo:" + type + "," + versionCode);
            }
            return LuckyMoneyService.this.controller.getModeEnableInfo(type, versionCode);
        }

        @Override // com.android.internal.app.ILMServiceManager
        public Bundle getModeData(int type, int versionCode, int defaultMode) {
            if (debug) {
                Slog.d("LMManagerService", "getModeData  type:" + type + ", versionCode:" + versionCode + ", defaultMode:" + defaultMode);
            }
            return LuckyMoneyService.this.controller.getModeData(type, versionCode, defaultMode);
        }

        @Override // com.android.internal.app.ILMServiceManager
        public boolean isInitialized() {
            if (debug) {
                Slog.d("LMManagerService", "isInitialized");
            }
            // False from construction until onSystemReady finishes.
            return LuckyMoneyService.this.initialized;
        }

        @Override // com.android.internal.app.ILMServiceManager
        public boolean inDebugMode() {
            if (debug) {
                Slog.d("LMManagerService", "inDebugMode");
            }
            return debug;
        }

        @Override // android.os.Binder
        public void dump(FileDescriptor fileDescriptor, PrintWriter printWriter, String[] args) {
            // Callers without the DUMP permission get only a denial line with their pid and uid,
            // and no state.
            if (LuckyMoneyService.this.context.checkCallingOrSelfPermission("android.permission.DUMP") != PackageManager.PERMISSION_GRANTED) {
                printWriter.println("Permission Denial: can't dump PowerManager from from pid=" + Binder.getCallingPid() + ", uid=" + Binder.getCallingUid());
                return;
            }
            if (debug && args != null) {
                Slog.d("LMManagerService", "dump, args=" + Arrays.toString(args));
            }
            // One argument changes state and then falls through to the state dump below. -d
            // disables the controller, -D enables it, and -t sends a test broadcast that only
            // receivers holding the given permission get. Any other value prints the help line
            // before dumping. Zero arguments, or three or more, go straight to the dump.
            if (args.length == 1) {
                String option = args[0];
                if ("-d".equals(option)) {
                    LuckyMoneyService.this.controller.setEnabled(false);
                } else if ("-D".equals(option)) {
                    LuckyMoneyService.this.controller.setEnabled(true);
                } else if ("-t".equals(option)) {
                    Intent intent = new Intent("com.oppo.intent.action.rp.TEST_REPORT");
                    LuckyMoneyService.this.context.sendBroadcast(intent, "oppo.permission.OPPO_COMPONENT_SAFE");
                } else {
                    printWriter.println("Invalid argument! Get detail help as bellow: -d disable -D enable");
                }
            } else if (args.length == 2) {
                String option = args[0];
                if ("debug".equals(option)) {
                    LuckyMoneyService.debug = "1".equals(args[1]);
                } else if ("hash".equals(option)) {
                    // As with debug, only "1" turns hash mode on, so "hash 0" and "hash true" both
                    // turn it off.
                    LuckyMoneyService.this.controller.setHashMode("1".equals(args[1]));
                } else {
                    printWriter.println("Invalid argument! Get detail help as bellow:");
                }
                return;
            }
            // Clears the caller's identity so the controller's dump runs as this service, and
            // restores it in finally even if dumping throws.
            long clearCallingIdentity = Binder.clearCallingIdentity();
            try {
                LuckyMoneyService.this.dumpState(printWriter);
            } finally {
                Binder.restoreCallingIdentity(clearCallingIdentity);
            }
        }
    };
    private DcsReporter dcsReporter;
    private LuckyMoneyController controller;
    private Context context = null;
    private NetworkStateReceiver receiver = null;
    private HandlerThread workerThread = null;
    private boolean initialized = false;

    public LuckyMoneyService(Context context) {
        super(context);
        this.controller = null;
        this.dcsReporter = null;
        this.context = context;
        if (debug) {
            Slog.d("LMManagerService", "LMManagerService create begin");
        }
        // The thread must be started before getLooper, which returns null for a thread that is not
        // yet alive. The controller's work then runs on this display-priority looper.
        this.workerThread = new HandlerThread("LMMThread", Process.THREAD_PRIORITY_DISPLAY);
        this.workerThread.start();
        this.controller = new LuckyMoneyController(this.context, this.workerThread.getLooper());
        // The receiver is built here but registers for nothing until its start() runs in
        // onSystemReady.
        this.receiver = new NetworkStateReceiver(this.context, this.controller);
        this.dcsReporter = new DcsReporter(this.context);
        if (debug) {
            Slog.d("LMManagerService", "LMManagerService create end.");
        }
    }

    @Override // com.coloros.exsystemservice.ColorSystemService
    public void onStart() {
        if (debug) {
            Slog.d("LMManagerService", "LMManagerService onStart begin");
        }
        publishBinderService("luckymoney", this.binder);
        if (debug) {
            Slog.d("LMManagerService", "LMManagerService onStart end.");
        }
    }

    @Override // com.coloros.exsystemservice.ColorSystemService
    public void onBootPhase(int phase) {
        super.onBootPhase(phase);
        if (debug) {
            Slog.d("LMManagerService", "LMManagerService onBootPhase:" + phase);
        }
        // Only the system-services-ready phase triggers startup; other phases just log.
        if (PHASE_SYSTEM_SERVICES_READY == phase) {
            onSystemReady();
        }
    }

    private void onSystemReady() {
        if (debug) {
            Slog.d("LMManagerService", "LMManagerService systemReady");
        }
        // The controller is made ready before the receiver registers, because receiver callbacks
        // call straight into it. initialized is set last, so isInitialized turns true only after
        // all three have started.
        this.controller.systemReady();
        this.receiver.start();
        this.dcsReporter.start();
        this.initialized = true;
    }

    private void dumpState(PrintWriter printWriter) {
        this.controller.dump(printWriter);
    }
}
