package com.coloros.exsystemservice.additional;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.FileUtils;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemProperties;
import android.util.Slog;

import java.io.File;
import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The log controls of the "OPPO" service. The sensor log switch and the kernel panic request go to
 * the platform through system properties; the core log service and the file encode helper are
 * bound by their actions; log files are copied and deleted for DCS uploads. Deletions run on the
 * handler given at system ready.
 */
public class OppoLogService {
    private static final String TAG = "OppoLogService";
    static final String SENSOR_LOG_PROPERTY = "sys.oplus.sensor_log";
    static final String KERNEL_PANIC_PROPERTY = "sys.oplus.assert_panic";
    static final String ACTION_LOG_CORE = "oplus.intent.action.LOG_CORE_SERVICE";
    static final String ACTION_FILE_ENCODE_HELPER = "oplus.intent.action.FILE_ENCODE_HELPER_SERVICE";
    static final String SYSTEM_LOG_DIR = "data/oppo/log/system";

    private final Context context;
    private final ServiceBinding coreLog = new ServiceBinding(ACTION_LOG_CORE);
    private final ServiceBinding fileEncodeHelper = new ServiceBinding(ACTION_FILE_ENCODE_HELPER);
    private Handler handler;

    public OppoLogService(Context context) {
        this.context = context;
    }

    public void systemReady(Handler handler) {
        this.handler = handler;
    }

    public void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
        pw.println("sensor log: " + getLogInfoString(1));
        pw.println("core log service running: " + coreLog.connected);
        pw.println("file encode helper running: " + fileEncodeHelper.connected);
    }

    /** Sensor logs go to a file or to the log buffer until stopped. */
    public void startSensorLog(boolean isOutPutFile) {
        SystemProperties.set(SENSOR_LOG_PROPERTY, isOutPutFile ? "file" : "on");
    }

    public void stopSensorLog() {
        SystemProperties.set(SENSOR_LOG_PROPERTY, "off");
    }

    public boolean isCoreLogServiceRunning() {
        return coreLog.connected;
    }

    public void startLogCoreService() {
        coreLog.bind();
    }

    public void unbindCoreLogService() {
        coreLog.unbind();
    }

    /** Asks the platform for a kernel panic; only the platform acts on the property. */
    public void assertKernelPanic() {
        SystemProperties.set(KERNEL_PANIC_PROPERTY, "1");
    }

    /** 0: the system log folder, 1: the sensor log state; null for other modes. */
    public String getLogInfoString(int mode) {
        switch (mode) {
            case 0:
                return new File(SYSTEM_LOG_DIR).getAbsolutePath();
            case 1:
                return SystemProperties.get(SENSOR_LOG_PROPERTY, "off");
            default:
                return null;
        }
    }

    public void deleteSystemLogFile() {
        run(() -> FileUtils.deleteContents(new File(SYSTEM_LOG_DIR)));
    }

    public boolean copyFileForDcs(String src, String dst) {
        try {
            File target = new File(dst);
            target.getAbsoluteFile().getParentFile().mkdirs();
            Files.copy(new File(src).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (Exception e) {
            Slog.e(TAG, "copyFileForDcs failed: " + e);
            return false;
        }
    }

    public void deleteFileForDcs(String path) {
        run(() -> Slog.d(TAG, "delete " + path + ": " + new File(path).delete()));
    }

    public void startFileEncodeHelperService() {
        fileEncodeHelper.bind();
    }

    public void unbindFileEncodeHelperService() {
        fileEncodeHelper.unbind();
    }

    private void run(Runnable work) {
        if (handler != null) {
            handler.post(work);
        } else {
            work.run();
        }
    }

    /** A service found by its action, bound at most once at a time. */
    private final class ServiceBinding implements ServiceConnection {
        private final String action;
        private boolean bound;
        private volatile boolean connected;

        ServiceBinding(String action) {
            this.action = action;
        }

        synchronized void bind() {
            if (bound) {
                return;
            }
            Intent intent = new Intent(action);
            ResolveInfo info = context.getPackageManager().resolveService(intent, 0);
            if (info == null || info.serviceInfo == null) {
                Slog.w(TAG, "no service for " + action);
                return;
            }
            intent.setClassName(info.serviceInfo.packageName, info.serviceInfo.name);
            bound = context.bindService(intent, this, Context.BIND_AUTO_CREATE);
        }

        synchronized void unbind() {
            if (bound) {
                context.unbindService(this);
                bound = false;
                connected = false;
            }
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            connected = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            connected = false;
        }
    }
}
