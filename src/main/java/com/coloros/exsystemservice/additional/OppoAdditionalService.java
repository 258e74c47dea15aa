/*
 * Runs a system service that builds a set of helper components on one dedicated handler thread and
 * exposes them through a binder published under the name "OPPO". The constructor starts the thread
 * and then creates every component, and onStart publishes the binder. onBootPhase finishes setup
 * in two steps. At system-services-ready the log service gets the handler and the config updater
 * is told the system is ready; at boot-completed PaiChannelManager is started and, unless the
 * cn.google.services feature is present, a client-ID update alarm is scheduled. Binder calls
 * forward to the log service, the flash-light singleton, the zone-info controller or the stamp and
 * DCS reporters, some gated on a permission or the system UID.
 */
package com.coloros.exsystemservice.additional;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.IOplusService;
import android.os.Process;
import android.util.Slog;

import com.coloros.exsystemservice.ColorSystemService;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Map;

public class OppoAdditionalService extends ColorSystemService {
    private static final String TAG = "OppoAdditionalService";
    private PaiChannelManager paiChannelManager;
    private ChargePowerOffHelper chargePowerOffHelper = null;
    /**
     * Binder stub published by onStart; its methods run on binder threads and act through the
     * outer service's fields. Calls that reach the log service or zone-info controller do nothing,
     * or return false or null, while that field is null; StartLogCoreService instead creates the
     * log service.
     */
    private IBinder binder = new IOplusService.Stub() {

        public void dump(FileDescriptor fd, PrintWriter fout, String[] args) {
            // A result other than 0 (PackageManager.PERMISSION_GRANTED) means neither the caller
            // nor this process holds android.permission.DUMP, so nothing is dumped.
            if (OppoAdditionalService.this.context.checkCallingOrSelfPermission("android.permission.DUMP") != 0) {
                fout.println("Permission Denial: can't dump PowerManager from from pid=" + Binder.getCallingPid() + ", uid=" + Binder.getCallingUid());
                return;
            }
            if (args != null) {
                Slog.d(OppoAdditionalService.TAG, "dump, args=" + Arrays.toString(args));
            }
            // Flash-light state is written first and log-service state after it, both into the
            // same writer.
            FlashLightService.getInstance(OppoAdditionalService.this.context).dump(fd, fout, args);
            if (OppoAdditionalService.this.logService != null) {
                OppoAdditionalService.this.logService.dump(fd, fout, args);
            }
        }

        public void startSensorLog(boolean isOutPutFile) {
            Slog.i(OppoAdditionalService.TAG, "startSensorLog, isOutPutFile:" + isOutPutFile);
            if (OppoAdditionalService.this.logService != null) {
                OppoAdditionalService.this.logService.startSensorLog(isOutPutFile);
            }
        }

        public void stopSensorLog() {
            Slog.i(OppoAdditionalService.TAG, "startSensorLog");
            if (OppoAdditionalService.this.logService != null) {
                OppoAdditionalService.this.logService.stopSensorLog();
            }
        }

        public boolean openFlashLight() {
            Slog.i(OppoAdditionalService.TAG, "openFlashLight");
            return FlashLightService.getInstance(OppoAdditionalService.this.context).openFlashLight();
        }

        public boolean closeFlashLight() {
            Slog.i(OppoAdditionalService.TAG, "closeFlashLight");
            return FlashLightService.getInstance(OppoAdditionalService.this.context).closeFlashLight();
        }

        public String getFlashLightState() {
            Slog.i(OppoAdditionalService.TAG, "getFlashLightState");
            return FlashLightService.getInstance(OppoAdditionalService.this.context).getFlashLightState();
        }

        public boolean iScoreLogServiceRunning() {
            boolean isRunning = false;
            Slog.i(OppoAdditionalService.TAG, "iScoreLogServiceRunning");
            if (OppoAdditionalService.this.logService != null) {
                isRunning = OppoAdditionalService.this.logService.isCoreLogServiceRunning();
                Slog.v(OppoAdditionalService.TAG, "LogCoreService Running : " + isRunning);
            }
            // Returns false both when the log service reports it is not running and when there is
            // no log service at all.
            return isRunning;
        }

        public void StartLogCoreService() {
            Slog.v(OppoAdditionalService.TAG, "StartLogCoreService : " + OppoAdditionalService.this.logService);
            // Unlike the other log calls, this one creates the log service when the field is null
            // instead of skipping the call.
            if (OppoAdditionalService.this.logService == null) {
                OppoAdditionalService.this.logService = new OppoLogService(OppoAdditionalService.this.context);
            }
            OppoAdditionalService.this.logService.startLogCoreService();
        }

        public void unbindCoreLogService() {
            Slog.i(OppoAdditionalService.TAG, "unbindCoreLogService");
            if (OppoAdditionalService.this.logService != null) {
                OppoAdditionalService.this.logService.unbindCoreLogService();
            }
        }

        public void assertKernelPanic() {
            Slog.i(OppoAdditionalService.TAG, "assertKernelPanic");
            int uid = Binder.getCallingUid();
            int permission = OppoAdditionalService.this.context.checkCallingPermission("oppo.permission.OPPO_COMPONENT_SAFE");
            // Runs only when the caller holds OPPO_COMPONENT_SAFE or is the system UID, and a log
            // service exists; otherwise the call is ignored without logging the denial.
            if ((permission == PackageManager.PERMISSION_GRANTED || uid == Process.SYSTEM_UID) && OppoAdditionalService.this.logService != null) {
                OppoAdditionalService.this.logService.assertKernelPanic();
            }
        }

        public String getOplusLogInfoString(int mode) {
            Slog.d(OppoAdditionalService.TAG, "getOppoLogInfoString index:" + mode);
            if (OppoAdditionalService.this.logService != null) {
                return OppoAdditionalService.this.logService.getLogInfoString(mode);
            }
            return null;
        }

        public void deleteSystemLogFile() {
            Slog.i(OppoAdditionalService.TAG, "deleteSystemLogFile");
            if (OppoAdditionalService.this.logService != null) {
                OppoAdditionalService.this.logService.deleteSystemLogFile();
            }
        }

        public boolean copyFileForDcs(String src, String dst) {
            boolean result = false;
            Slog.i(OppoAdditionalService.TAG, "copyFileForDcs");
            int uid = Binder.getCallingUid();
            int permission = OppoAdditionalService.this.context.checkCallingPermission("oppo.permission.OPPO_COMPONENT_SAFE");
            // Same gate as assertKernelPanic; a denied caller simply gets false, the same answer
            // as a failed copy.
            if ((permission == PackageManager.PERMISSION_GRANTED || uid == Process.SYSTEM_UID) && OppoAdditionalService.this.logService != null) {
                result = OppoAdditionalService.this.logService.copyFileForDcs(src, dst);
            }
            return result;
        }

        public void deleteFileForDcs(String path) {
            Slog.i(OppoAdditionalService.TAG, "deleteFileForDcs");
            int uid = Binder.getCallingUid();
            int permission = OppoAdditionalService.this.context.checkCallingPermission("oppo.permission.OPPO_COMPONENT_SAFE");
            // Same gate again; this call returns nothing, so the caller cannot tell a denied
            // request from a performed one.
            if ((permission == PackageManager.PERMISSION_GRANTED || uid == Process.SYSTEM_UID) && OppoAdditionalService.this.logService != null) {
                OppoAdditionalService.this.logService.deleteFileForDcs(path);
            }
        }

        public void startOplusFileEncodeHelperService() {
            Slog.v(OppoAdditionalService.TAG, "StartOppolfehService.");
            if (OppoAdditionalService.this.logService != null) {
                OppoAdditionalService.this.logService.startFileEncodeHelperService();
            }
        }

        public void unbindOplusFileEncodeHelperService() {
            Slog.i(OppoAdditionalService.TAG, "unbindOppoFileEncodeHelperService");
            if (OppoAdditionalService.this.logService != null) {
                OppoAdditionalService.this.logService.unbindFileEncodeHelperService();
            }
        }

        public boolean copyFile(String destPath, String srcPath) {
            Slog.i(OppoAdditionalService.TAG, "copyFile");
            // Both paths must be non-null and non-empty before the zone-info controller is asked;
            // for example copyFile("", src) returns false at this first check without touching the
            // controller.
            if (destPath == null || destPath.isEmpty()) {
                Slog.e(OppoAdditionalService.TAG, "tzupdate copyFile destPat illegal");
                return false;
            } else if (srcPath == null || srcPath.isEmpty()) {
                Slog.e(OppoAdditionalService.TAG, "tzupdate copyFile srcPath illegal");
                return false;
            } else if (OppoAdditionalService.this.zoneInfoController != null) {
                return OppoAdditionalService.this.zoneInfoController.copyFile(destPath, srcPath);
            } else {
                return false;
            }
        }

        public boolean deleteFile(String fileName) {
            Slog.i(OppoAdditionalService.TAG, "deleteFile");
            // An empty or null name is rejected before the controller is consulted, returning
            // false.
            if (fileName == null || fileName.isEmpty()) {
                Slog.e(OppoAdditionalService.TAG, "deleteFile copyFile destPat illegal");
                return false;
            } else if (OppoAdditionalService.this.zoneInfoController != null) {
                return OppoAdditionalService.this.zoneInfoController.deleteFile(fileName);
            } else {
                return false;
            }
        }

        public void sendOnStampEvent(String stampId, Map stampMap) {
            int uid = Binder.getCallingUid();
            int permission = OppoAdditionalService.this.context.checkCallingPermission("oppo.permission.OPPO_COMPONENT_SAFE");
            if (permission == PackageManager.PERMISSION_GRANTED || uid == Process.SYSTEM_UID) {
                // stampReporter is set in initComponents during construction, so it exists by the
                // time onStart publishes this binder.
                OppoAdditionalService.this.stampReporter.sendStamp(stampId, stampMap);
            } else {
                Slog.e(OppoAdditionalService.TAG, "stamp no oppo component");
            }
        }

        public void sendDeleteStampId(String stampId) {
            int uid = Binder.getCallingUid();
            int permission = OppoAdditionalService.this.context.checkCallingPermission("oppo.permission.OPPO_COMPONENT_SAFE");
            if (permission == PackageManager.PERMISSION_GRANTED || uid == Process.SYSTEM_UID) {
                OppoAdditionalService.this.stampReporter.requestDeleteStamp(stampId);
            } else {
                Slog.e(OppoAdditionalService.TAG, "delete stamp no oppo component");
            }
        }

        public void sendQualityDCSEvent(String eventTag, Map eventMap) {
            int uid = Binder.getCallingUid();
            int permission = OppoAdditionalService.this.context.checkCallingPermission("oppo.permission.OPPO_COMPONENT_SAFE");
            if (permission == PackageManager.PERMISSION_GRANTED || uid == Process.SYSTEM_UID) {
                // Denied callers are logged and the event is dropped; nothing is returned to
                // signal the failure.
                OppoAdditionalService.this.qualityDcsReporter.sendEvent(eventTag, eventMap);
            } else {
                Slog.e(OppoAdditionalService.TAG, "no permission, send quality dcs event failed");
            }
        }
    };
    /**
     * Field initializers run after super(context) and before the constructor body, so this null is
     * replaced by the assignment that follows in the constructor.
     */
    private Context context = null;
    private DcsEventSender qualityDcsReporter;
    private NodeConfigExecutor nodeConfigExecutor = null;
    /**
     * Handler of handlerThread, handed to the log service at system-services-ready.
     */
    private Handler handler = null;
    /**
     * Background thread whose looper drives the zone-info controller and PaiChannelManager.
     */
    private HandlerThread handlerThread = null;
    private ZoneInfoDataFileController zoneInfoController = null;
    private OppoLogService logService = null;
    private AdditionalConfigRomUpdater configRomUpdater = null;
    private SensorManagerHelper sensorManagerHelper = null;
    private CriticalConfigUpdater criticalConfigUpdater = null;
    private StampEventRecorder stampReporter = null;
    private IOSchedulerParameter ioSchedulerParameter = null;

    public OppoAdditionalService(Context context) {
        super(context);
        this.context = context;
        Slog.d(TAG, "OppoAdditionalService create begin");
        // The thread must be started before initComponents, because getLooper returns null for a
        // thread that was never started and two components are built on its looper.
        this.handlerThread = new HandlerThread(TAG);
        this.handlerThread.start();
        this.handler = this.handlerThread.getThreadHandler();
        // Runs after this.context is assigned, since initComponents passes this.context to the
        // components.
        initComponents(context);
        Slog.d(TAG, "OppoAdditionalService create end.");
    }

    @Override // com.coloros.exsystemservice.ColorSystemService
    public void onStart() {
        Slog.d(TAG, "OppoAdditionalService onStart begin");
        // All components already exist here because the constructor built them before the system
        // calls onStart.
        publishBinderService("OPPO", this.binder);
        Slog.d(TAG, "OppoAdditionalService onStart end.");
    }

    @Override // com.coloros.exsystemservice.ColorSystemService
    public void onBootPhase(int phase) {
        super.onBootPhase(phase);
        Slog.d(TAG, "OppoAdditionalService onBootPhase:" + phase);
        // Only these two phases act here; any other phase just reaches the base class and is
        // logged.
        if (PHASE_SYSTEM_SERVICES_READY == phase) {
            onSystemReady();
        } else if (PHASE_BOOT_COMPLETED == phase) {
            // The feature check decides two things: PaiChannelManager.start receives its negation,
            // and when the feature is present the method returns before any alarm is set.
            boolean isCnVersion = this.context.getPackageManager().hasSystemFeature("cn.google.services");
            this.paiChannelManager.start(!isCnVersion);
            if (isCnVersion) {
                Slog.d(TAG, "cn will not update clientID");
                return;
            }
            AlarmManager alarmManager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null) {
                Slog.d(TAG, "set alarm for clientid");
                Intent intent = new Intent("oplus.intent.action.CLIENT_ID_UPDATE");
                intent.setComponent(new ComponentName(this.context, ClientIDUpdateReceiver.class));
                // Schedules a one-shot broadcast to ClientIDUpdateReceiver 20000 ms (20 s) after
                // the current wall-clock time. RTC_WAKEUP with setExactAndAllowWhileIdle lets it
                // fire even while the device sleeps or idles. The explicit component means only
                // that receiver gets it.
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 20000, PendingIntent.getBroadcast(this.context, 0, intent, 0));
            }
        }
    }

    private void onSystemReady() {
        Slog.d(TAG, "OppoAdditionalService systemReady");
        // Relies on initComponents having created logService and configRomUpdater; the log service
        // receives the shared handler here rather than at construction.
        this.logService.systemReady(this.handler);
        this.configRomUpdater.onSystemReady();
    }

    private void initComponents(Context context) {
        // configRomUpdater comes from a shared getInstance, while the other components are created
        // fresh for this service.
        this.configRomUpdater = AdditionalConfigRomUpdater.getInstance(this.context);
        this.logService = new OppoLogService(this.context);
        this.zoneInfoController = new ZoneInfoDataFileController(this.handlerThread.getLooper(), this.context);
        this.sensorManagerHelper = new SensorManagerHelper(this.context);
        this.ioSchedulerParameter = new IOSchedulerParameter(this.context);
        this.chargePowerOffHelper = new ChargePowerOffHelper(this.context);
        this.nodeConfigExecutor = new NodeConfigExecutor(this.context);
        this.criticalConfigUpdater = new CriticalConfigUpdater(this.context);
        this.stampReporter = new StampEventRecorder(this.context);
        this.qualityDcsReporter = new DcsEventSender(this.context);
        // Uses the parameter context, which is the same object as this.context when called from
        // the constructor.
        this.paiChannelManager = new PaiChannelManager(context, this.handlerThread.getLooper());
        // Called last, after every component is built, so a callback a component registers in its
        // constructor, as NodeConfigExecutor does, already exists when initConfig runs.
        this.configRomUpdater.initConfig();
    }
}
