package com.coloros.exsystemservice.luckymoney;

import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Slog;

import com.android.internal.app.ILMServiceManager;
import com.coloros.exsystemservice.ColorSystemService;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Arrays;

public class LuckyMoneyService extends ColorSystemService {
    public static boolean debug = true;
    private IBinder binder = new ILMServiceManager.Stub() {
        @Override // com.android.internal.app.ILMServiceManager
        public void writeDCS(Bundle bundle) {
            if (debug) {
                Slog.d("LMManagerService", "writeDCS");
            }
            LuckyMoneyService.this.dcsReporter.write(bundle);
        }

        @Override // com.android.internal.app.ILMServiceManager
        public boolean enableMobileBoost() {
            return false;
        }

        @Override // com.android.internal.app.ILMServiceManager
        public boolean enableBoost(int i, int i2, int i3, int i4) {
            if (debug) {
                Slog.d("LMManagerService", "enableBoost, pid:" + i + ", uid:" + i2 + ", timeout:" + i3 + ", code:" + i4);
            }
            return LuckyMoneyService.this.dispatcher.enableBoost(i, i2, i3, i4);
        }

        @Override // com.android.internal.app.ILMServiceManager
        public String getLuckyMoneyInfo(int i) {
            if (debug) {
                Slog.d("LMManagerService", "getLuckyMoneyInfo:" + i);
            }
            return LuckyMoneyService.this.dispatcher.getLuckyMoneyInfo(i);
        }

        @Override // com.android.internal.app.ILMServiceManager
        public Bundle getSwitchInfo() {
            if (debug) {
                Slog.d("LMManagerService", "getSwitchInfo");
            }
            return LuckyMoneyService.this.dispatcher.getSwitchInfo();
        }

        @Override // com.android.internal.app.ILMServiceManager
        public Bundle getModeEnableInfo(int i, int i2) {
            if (debug) {
                Slog.d("LMManagerService", "getModeEnableInfo:" + i + "," + i2);
            }
            return LuckyMoneyService.this.dispatcher.getModeEnableInfo(i, i2);
        }

        @Override // com.android.internal.app.ILMServiceManager
        public Bundle getModeData(int i, int i2, int i3) {
            if (debug) {
                Slog.d("LMManagerService", "getModeData  type:" + i + ", versionCode:" + i2 + ", defaultMode:" + i3);
            }
            return LuckyMoneyService.this.dispatcher.getModeData(i, i2, i3);
        }

        @Override // com.android.internal.app.ILMServiceManager
        public boolean isInitialized() {
            if (debug) {
                Slog.d("LMManagerService", "isInitialized");
            }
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
        public void dump(FileDescriptor fileDescriptor, PrintWriter printWriter, String[] strArr) {
            if (LuckyMoneyService.this.context.checkCallingOrSelfPermission("android.permission.DUMP") != 0) {
                printWriter.println("Permission Denial: can't dump PowerManager from from pid=" + Binder.getCallingPid() + ", uid=" + Binder.getCallingUid());
                return;
            }
            if (debug && strArr != null) {
                Slog.d("LMManagerService", "dump, args=" + Arrays.toString(strArr));
            }
            if (strArr.length == 1) {
                String str2 = strArr[0];
                if ("-d".equals(str2)) {
                    LuckyMoneyService.this.dispatcher.setEnabled(false);
                } else if ("-D".equals(str2)) {
                    LuckyMoneyService.this.dispatcher.setEnabled(true);
                } else if ("-t".equals(str2)) {
                    Intent intent = new Intent("com.oppo.intent.action.rp.TEST_REPORT");
                    LuckyMoneyService.this.context.sendBroadcast(intent, "oppo.permission.OPPO_COMPONENT_SAFE");
                } else {
                    printWriter.println("Invalid argument! Get detail help as bellow: -d disable -D enable");
                }
            } else if (strArr.length == 2) {
                String str = strArr[0];
                if ("debug".equals(str)) {
                    LuckyMoneyService.debug = "1".equals(strArr[1]);
                } else if ("hash".equals(str)) {
                    LuckyMoneyService.this.dispatcher.setHashMode("1".equals(strArr[1]));
                } else {
                    printWriter.println("Invalid argument! Get detail help as bellow:");
                }
                return;
            }
            long clearCallingIdentity = Binder.clearCallingIdentity();
            try {
                LuckyMoneyService.this.dumpState(printWriter);
            } finally {
                Binder.restoreCallingIdentity(clearCallingIdentity);
            }
        }
    };
    private DcsReporter dcsReporter;
    private LuckyMoneyController dispatcher;
    private Context context = null;
    private NetworkStateReceiver receiver = null;
    private HandlerThread workerThread = null;
    private boolean initialized = false;

    public LuckyMoneyService(Context context) {
        super(context);
        this.dispatcher = null;
        this.dcsReporter = null;
        this.context = context;
        if (debug) {
            Slog.d("LMManagerService", "LMManagerService create begin");
        }
        this.workerThread = new HandlerThread("LMMThread", -4);
        this.workerThread.start();
        this.dispatcher = new LuckyMoneyController(this.context, this.workerThread.getLooper());
        this.receiver = new NetworkStateReceiver(this.context, this.dispatcher);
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
    public void onBootPhase(int i) {
        super.onBootPhase(i);
        if (debug) {
            Slog.d("LMManagerService", "LMManagerService onBootPhase:" + i);
        }
        if (500 == i) {
            onSystemReady();
        }
    }

    private void onSystemReady() {
        if (debug) {
            Slog.d("LMManagerService", "LMManagerService systemReady");
        }
        this.dispatcher.systemReady();
        this.receiver.start();
        this.dcsReporter.start();
        this.initialized = true;
    }

    private void dumpState(PrintWriter printWriter) {
        this.dispatcher.dump(printWriter);
    }
}
