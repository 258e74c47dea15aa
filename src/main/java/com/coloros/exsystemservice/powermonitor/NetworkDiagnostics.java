/*
 * Diagnoses why the cellular modem drew power while the screen was off or the network was down,
 * using activity reports from a bound external service. After boot it binds that service and keeps
 * a Messenger to it. Screen and network transitions send it request codes 42 to 45, each carrying
 * replyTo set to a Messenger on a private worker thread. The replies (codes 40 and 41) are split
 * per SIM slot into buffers and folded into slot 0 and slot 1 summaries. diagnose() combines those
 * summaries with externally set ratios and durations to pick a numeric diagnose type. All state
 * shared between the worker thread and callers is guarded by the lock object.
 */
package com.coloros.exsystemservice.powermonitor;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.os.UserHandle;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.util.Slog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class NetworkDiagnostics {
    public static final String EXTRA_POWER_REPORT_REPLY_DISCONN = "POWER_REPORT_MODEM_INFO_DISCONN";
    public static final String EXTRA_POWER_REPORT_REPLY_SCREENON = "POWER_REPORT_MODEM_INFO_SCREENON";
    private static final String TAG = "NetworkDiagnostics";
    /**
     * Only gates the SIM-count log line in updateSimCardCount.
     */
    public static boolean debugEnabled = true;
    public static boolean sInitialized = false;
    private double wifiRatio;
    private long connectedDuration;
    private Context context;
    private int currentNetworkType;
    private boolean diagnosed;
    private long disconnectedDuration;
    private int lastDiagnoseType;
    private int lastNetworkType;
    private Object lock;
    private double poorSignalRatio;
    private ReplyHandler replyHandler;
    private ArrayList<Double> switchCountSamples;
    private ArrayList<Double> wifiRatioSamples;
    private HandlerThread workerThread;
    private long lastSwitchTime = 0;
    private boolean screenOff = false;
    private long screenOffStartTime = 0;
    private long lastReplyTime = 0;
    private long lastScreenEventTime = 0;
    private long screenOnTime = 0;
    /**
     * Two minutes between a binder death and the rebind attempt.
     */
    private long reconnectDelay = 120000;
    /**
     * Delay in ms before message 30 refreshes the SIM count after a screen-off.
     */
    private long replyDelay = 1000;
    /**
     * The thresholds are compared in diagnose with a strict greater-than, except
     * appResumeCountThreshold, which uses greater-or-equal.
     */
    private long switchCountThreshold = 6;
    private double wifiRatioThreshold = 0.4d;
    private int rrcDurationThreshold = 50;
    private double rrcRatioThreshold = 0.5d;
    private double poorSignalThreshold = 0.5d;
    private double searchRatioThreshold = 0.4d;
    private double wifiRatioScreenOffThreshold = 0.6d;
    private double wifiRatioDisconnThreshold = 0.4d;
    private int appResumeCountThreshold = 60;
    /**
     * Limits for wifiRatio and poorSignalRatio, checked inclusively on whatever scale their
     * setters were given.
     */
    private double wifiRatioLimit = 40.0d;
    private double poorSignalLimit = 60.0d;
    /**
     * Filled from code 41 and code 40 replies respectively, and both emptied at every screen-off.
     */
    private ArrayList<MpssActivityInfo> disconnMpssInfos = new ArrayList<>();
    private ArrayList<MpssActivityInfo> screenOnMpssInfos = new ArrayList<>();
    /**
     * Both start at construction time, not zero.
     */
    private long lastDisconnectTime = SystemClock.elapsedRealtime();
    private long lastConnectTime = 0;
    private long lastNetworkEventTime = SystemClock.elapsedRealtime();
    private Messenger replyMessenger = null;
    private NhsServiceConnection nhsConnection = null;
    private Messenger nhsMessenger = null;
    private int simCardCount = 0;
    private boolean featureEnabled = false;
    /**
     * Per-slot summaries created once in the constructor, overwritten in place by copyFrom and
     * read by diagnose.
     */
    private MpssActivityInfo disconnSlot0Info = null;
    private MpssActivityInfo screenOffSlot0Info = null;
    private MpssActivityInfo disconnSlot1Info = null;
    private MpssActivityInfo screenOffSlot1Info = null;

    public NetworkDiagnostics(PowerMonitor powerMonitor, Context context, Looper looper) {
        this.context = context;
        // The thread must be started before getLooper, so the reply handler has a live looper to
        // run on.
        HandlerThread handlerThread = new HandlerThread(TAG);
        this.workerThread = handlerThread;
        handlerThread.start();
        ReplyHandler replyHandler = new ReplyHandler(this.workerThread.getLooper());
        this.replyHandler = replyHandler;
        this.nhsConnection = new NhsServiceConnection();
        // Wrapping the worker handler means replies from the service are handled on the worker
        // thread, not the caller's.
        this.replyMessenger = new Messenger(this.replyHandler);
        this.lock = new Object();
        this.disconnSlot0Info = new MpssActivityInfo();
        this.screenOffSlot0Info = new MpssActivityInfo();
        this.disconnSlot1Info = new MpssActivityInfo();
        this.screenOffSlot1Info = new MpssActivityInfo();
    }

    /**
     * The first bind happens only here; later rebinds come from binderDied.
     */
    public void onBootCompleted() {
        Slog.d(TAG, "onBootCompleted");
        connectService();
    }

    public void setSwitchCountSamples(ArrayList<Double> samples) {
        synchronized (this.lock) {
            this.switchCountSamples = samples;
        }
    }

    public void setWifiRatioSamples(ArrayList<Double> samples) {
        synchronized (this.lock) {
            this.wifiRatioSamples = samples;
        }
    }

    public void setWifiRatio(double ratio) {
        synchronized (this.lock) {
            this.wifiRatio = ratio;
        }
    }

    public void setPoorSignalRatio(double ratio) {
        synchronized (this.lock) {
            this.poorSignalRatio = ratio;
        }
    }

    public void setConnectedDuration(long duration) {
        synchronized (this.lock) {
            this.connectedDuration = duration;
        }
    }

    public void setDisconnectedDuration(long duration) {
        synchronized (this.lock) {
            this.disconnectedDuration = duration;
        }
    }

    public void connectService() {
        Slog.d(TAG, "connectService");
        Intent component = new Intent().setComponent(new ComponentName("com.oppo.nhs", "com.oppo.nhs.damila.cellular.pwr.NhsMdPwrModemActivityInfoService"));
        component.addFlags(8388608);
        try {
            // Binding is done for the calling user only. A failed bind is logged and not retried
            // here.
            if (!this.context.bindServiceAsUser(component, this.nhsConnection, Context.BIND_AUTO_CREATE, new UserHandle(UserHandle.myUserId()))) {
                Slog.e(TAG, "Unable to bind service: " + component);
            } else {
                Slog.d(TAG, "success to bind nhs service");
            }
        } catch (SecurityException e) {
            Slog.e(TAG, "Unable to bind service: " + component, e);
        }
    }

    public boolean isFeatureEnabled() {
        return this.featureEnabled;
    }

    public void setFeatureEnabled(boolean enabled) {
        Slog.d(TAG, "setFeatureEnabled " + enabled);
        this.featureEnabled = enabled;
    }

    private void scheduleConnect(long j) {
        // Posting to the worker handler runs the rebind on the worker thread after j ms.
        this.replyHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                NetworkDiagnostics.this.connectService();
            }
        }, j);
    }

    public void onNetworkTypeChanged(int networkType) {
        // lastNetworkType moves only on a real change, so repeating the same type keeps the
        // previous one. On screen off, 1 then -1 sends a disconnect, and a second -1 sends it
        // again.
        int previousType = this.currentNetworkType;
        if (previousType != networkType) {
            this.lastNetworkType = previousType;
            this.currentNetworkType = networkType;
        }
        Slog.d(TAG, "mCurrentNetWorkType=" + this.currentNetworkType + " mLastNetWorkType=" + this.lastNetworkType + " mScreenOff=" + this.screenOff);
        // Any negative type counts as no connection. Transitions are reported only while the
        // screen is off.
        if (this.screenOff && this.currentNetworkType >= 0 && this.lastNetworkType < 0) {
            notifyNetworkConnected();
        } else if (this.screenOff && this.currentNetworkType < 0 && this.lastNetworkType >= 0) {
            notifyNetworkDisconnected();
        }
    }

    private void notifyNetworkDisconnected() {
        Slog.d(TAG, "notifyNetWorkDisConnected");
        // The time is recorded even when no service is connected and the request is dropped.
        this.lastDisconnectTime = SystemClock.elapsedRealtime();
        Messenger messenger = this.nhsMessenger;
        if (messenger == null) {
            Slog.d(TAG, "Messenger is null");
            return;
        }
        // Each request carries replyTo so the service answers on the worker thread. A
        // RemoteException is printed and never retried.
        Message request = Message.obtain();
        request.what = 45;
        request.replyTo = this.replyMessenger;
        try {
            messenger.send(request);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void notifyNetworkConnected() {
        Slog.d(TAG, "notifyNetWorkConnected");
        this.lastNetworkEventTime = SystemClock.elapsedRealtime();
        Messenger messenger = this.nhsMessenger;
        if (messenger == null) {
            Slog.d(TAG, "Messenger is null");
            return;
        }
        Message request = Message.obtain();
        request.what = 44;
        request.replyTo = this.replyMessenger;
        try {
            messenger.send(request);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void notifyScreenOn() {
        Slog.d(TAG, "notifyScreenOn");
        // The screen-on and connected requests both refresh lastNetworkEventTime rather than a
        // time of their own.
        this.lastNetworkEventTime = SystemClock.elapsedRealtime();
        Messenger messenger = this.nhsMessenger;
        if (messenger == null) {
            Slog.d(TAG, "Messenger is null");
            return;
        }
        Message request = Message.obtain();
        request.what = 43;
        request.replyTo = this.replyMessenger;
        try {
            messenger.send(request);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void notifyScreenOff() {
        Slog.d(TAG, "notifyScreenOff");
        this.lastNetworkEventTime = SystemClock.elapsedRealtime();
        this.screenOff = true;
        // A pending message 30 is left alone, so rapid screen-offs schedule at most one SIM-count
        // refresh.
        if (!this.replyHandler.hasMessages(30)) {
            this.replyHandler.sendMessageDelayed(this.replyHandler.obtainMessage(30), this.replyDelay);
        }
        // Emptying the buffers before sending the request makes later replies belong to this
        // screen-off session. The slot summaries keep their last values until new replies arrive.
        clearMpssBuffers();
        Messenger messenger = this.nhsMessenger;
        if (messenger == null) {
            Slog.d(TAG, "Messenger is null");
            return;
        }
        Message request = Message.obtain();
        request.what = 42;
        request.replyTo = this.replyMessenger;
        try {
            messenger.send(request);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Inclusive comparison: a wifiRatio of exactly 40 counts as high.
     */
    private boolean isWifiRatioHigh() {
        boolean z;
        synchronized (this.lock) {
            z = this.wifiRatio >= this.wifiRatioLimit;
        }
        return z;
    }

    private boolean isPoorSignalHigh() {
        boolean z;
        synchronized (this.lock) {
            z = this.poorSignalRatio >= this.poorSignalLimit;
        }
        return z;
    }

    /**
     * Builds the disconnect summaries from the code-41 replies, one per SIM slot (0 and 1); other
     * slots are ignored. A later entry overwrites an earlier one for the same slot. An empty buffer
     * leaves the previous summary as it was.
     */
    private void updateDisconnMpssSummary() {
        Slog.d(TAG, "updateDisconnMpssActivitySunmary");
        synchronized (this.lock) {
            int size = this.disconnMpssInfos.size();
            if (size <= 0) {
                return;
            }
            for (int i = 0; i < size; i++) {
                MpssActivityInfo mpssActivityInfo = this.disconnMpssInfos.get(i);
                if (mpssActivityInfo != null) {
                    if (mpssActivityInfo.simCardIndex == 0) {
                        this.disconnSlot0Info.copyFrom(mpssActivityInfo);
                    } else if (mpssActivityInfo.simCardIndex == 1) {
                        this.disconnSlot1Info.copyFrom(mpssActivityInfo);
                    }
                }
            }
        }
    }

    /**
     * Folds the code-40 replies into the screenOff slot summaries by the same rules as the
     * disconnect version: slots 0 and 1 only, last entry wins, and an empty buffer keeps the old
     * values.
     */
    private void updateScreenOffMpssSummary() {
        Slog.d(TAG, "updateScreenoffMpssActivitySunmary");
        synchronized (this.lock) {
            int size = this.screenOnMpssInfos.size();
            if (size <= 0) {
                return;
            }
            for (int i = 0; i < size; i++) {
                MpssActivityInfo mpssActivityInfo = this.screenOnMpssInfos.get(i);
                if (mpssActivityInfo != null) {
                    if (mpssActivityInfo.simCardIndex == 0) {
                        this.screenOffSlot0Info.copyFrom(mpssActivityInfo);
                    } else if (mpssActivityInfo.simCardIndex == 1) {
                        this.screenOffSlot1Info.copyFrom(mpssActivityInfo);
                    }
                }
            }
        }
    }

    /**
     * Computes per-slot statistics over the screen-off window and the disconnected window, logs
     * them, then walks a fixed decision order. No-registration plus search gives 1505. A high wifi
     * ratio gives 1503, 1504 or 1501. Otherwise, screen-off checks give 1506, 1503 or 1507, or the
     * result falls back to the switch-count type. The default is 1500.
     */
    public int diagnose() {
        int diagnoseType;
        Slog.d(TAG, "beigin diagnose");
        synchronized (this.lock) {
            // This measures from the last screen-off even if the screen is on now. Before any
            // screen-off, screenOffStartTime is 0, so it covers all time since boot.
            long screenOffWindow = SystemClock.elapsedRealtime() - this.screenOffStartTime;
            long disconnectedWindow = this.disconnectedDuration;
            // Each statistic gets its window in its own unit. A 30-minute window of 1,800,000 ms
            // becomes 30.0 minutes here, 1800 seconds, and 0.5 hours for the wakeup rate.
            double screenOffMinutes = screenOffWindow / 60000.0d;
            double countRatioOff0 = this.screenOffSlot0Info.getCountRatio(screenOffMinutes);
            double wlanActiveRatioOff0 = this.screenOffSlot0Info.getWlanActiveRatio(screenOffWindow);
            double rrcTimePerConnOff0 = this.screenOffSlot0Info.getRrcTimePerConn();
            // Long division truncates, so 1999 ms counts as 1 second.
            double noRegisterRatioOff0 = this.screenOffSlot0Info.getNoRegisterRatio(screenOffWindow / 1000);
            double searchRatioOff0 = this.screenOffSlot0Info.getSearchRatio();
            double sigGridRatioOff0 = this.screenOffSlot0Info.getSigGridRatio(screenOffWindow / 1000);
            double appWakeupRatioOff0 = this.screenOffSlot0Info.getAppWakeupRatio(screenOffWindow / 3600000.0d);
            double disconnectedMinutes = disconnectedWindow / 60000.0d;
            double countRatioDisconn0 = this.disconnSlot0Info.getCountRatio(disconnectedMinutes);
            double wlanActiveRatioDisconn0 = this.disconnSlot0Info.getWlanActiveRatio(disconnectedWindow);
            double rrcTimePerConnDisconn0 = this.disconnSlot0Info.getRrcTimePerConn();
            double noRegisterRatioDisconn0 = this.disconnSlot0Info.getNoRegisterRatio(disconnectedWindow / 1000);
            double searchRatioDisconn0 = this.disconnSlot0Info.getSearchRatio();
            double sigGridRatioDisconn0 = this.disconnSlot0Info.getSigGridRatio(disconnectedWindow / 1000);
            double appWakeupRatioDisconn0 = this.disconnSlot0Info.getAppWakeupRatio(disconnectedWindow / 3600000.0d);
            double countRatioOff1 = this.screenOffSlot1Info.getCountRatio(screenOffMinutes);
            double wlanActiveRatioOff1 = this.screenOffSlot1Info.getWlanActiveRatio(screenOffWindow);
            double rrcTimePerConnOff1 = this.screenOffSlot1Info.getRrcTimePerConn();
            double noRegisterRatioOff1 = this.screenOffSlot1Info.getNoRegisterRatio(screenOffWindow / 1000);
            double searchRatioOff1 = this.screenOffSlot1Info.getSearchRatio();
            double sigGridRatioOff1 = this.screenOffSlot1Info.getSigGridRatio(screenOffWindow / 1000);
            double appWakeupRatioOff1 = this.screenOffSlot1Info.getAppWakeupRatio(screenOffWindow / 3600000.0d);
            double countRatioDisconn1 = this.disconnSlot1Info.getCountRatio(disconnectedMinutes);
            double wlanActiveRatioDisconn1 = this.disconnSlot1Info.getWlanActiveRatio(disconnectedWindow);
            double rrcTimePerConnDisconn1 = this.disconnSlot1Info.getRrcTimePerConn();
            double noRegisterRatioDisconn1 = this.disconnSlot1Info.getNoRegisterRatio(disconnectedWindow / 1000);
            double searchRatioDisconn1 = this.disconnSlot1Info.getSearchRatio();
            double sigGridRatioDisconn1 = this.disconnSlot1Info.getSigGridRatio(disconnectedWindow / 1000);
            double appWakeupRatioDisconn1 = this.disconnSlot1Info.getAppWakeupRatio(disconnectedWindow / 3600000.0d);
            Slog.d(TAG, String.format(Locale.US, "switchCountsPerMinuScreenOff: [%.2f, %.2f]", Double.valueOf(countRatioOff0), Double.valueOf(countRatioOff1)));
            Slog.d(TAG, String.format(Locale.US, "wifiRatioScreenOff: [%.2f, %.2f]", Double.valueOf(wlanActiveRatioOff0), Double.valueOf(wlanActiveRatioOff1)));
            Slog.d(TAG, String.format(Locale.US, "rrcAverageDurationScreenOff: [%.2f, %.2f]", Double.valueOf(rrcTimePerConnOff0), Double.valueOf(rrcTimePerConnOff1)));
            Slog.d(TAG, String.format(Locale.US, "noRegServiceTimeRatioScreenOff: [%.2f, %.2f]", Double.valueOf(noRegisterRatioOff0), Double.valueOf(noRegisterRatioOff1)));
            Slog.d(TAG, String.format(Locale.US, "searchAndNoServiceTimeRatioScreenOff: [%.2f, %.2f]", Double.valueOf(searchRatioOff0), Double.valueOf(searchRatioOff1)));
            Slog.d(TAG, String.format(Locale.US, "poorSignalRatioScreenOff: [%.2f, %.2f]", Double.valueOf(sigGridRatioOff0), Double.valueOf(sigGridRatioOff1)));
            Slog.d(TAG, String.format(Locale.US, "appResumeCountsPerHourScreenOff: [%.2f, %.2f]", Double.valueOf(appWakeupRatioOff0), Double.valueOf(appWakeupRatioOff1)));
            Slog.d(TAG, "\n");
            Slog.d(TAG, String.format(Locale.US, "switchCountsDisConnected: [%.2f, %.2f]", Double.valueOf(countRatioDisconn0), Double.valueOf(countRatioDisconn1)));
            Slog.d(TAG, String.format(Locale.US, "wifiRatioDisConnected: [%.2f, %.2f]", Double.valueOf(wlanActiveRatioDisconn0), Double.valueOf(wlanActiveRatioDisconn1)));
            Slog.d(TAG, String.format(Locale.US, "rrcAverageDurationDisConnected: [%.2f, %.2f]", Double.valueOf(rrcTimePerConnDisconn0), Double.valueOf(rrcTimePerConnDisconn1)));
            Slog.d(TAG, String.format(Locale.US, "noRegServiceTimeRatioDisConnected: [%.2f, %.2f]", Double.valueOf(noRegisterRatioDisconn0), Double.valueOf(noRegisterRatioDisconn1)));
            Slog.d(TAG, String.format(Locale.US, "searchAndNoServiceTimeRatioDisConnected: [%.2f, %.2f]", Double.valueOf(searchRatioDisconn0), Double.valueOf(searchRatioDisconn1)));
            Slog.d(TAG, String.format(Locale.US, "poorSignalRatioDisConnected: [%.2f, %.2f]", Double.valueOf(sigGridRatioDisconn0), Double.valueOf(sigGridRatioDisconn1)));
            Slog.d(TAG, String.format(Locale.US, "appResumeCountsPerHourDisConnected: [%.2f, %.2f]", Double.valueOf(appWakeupRatioDisconn0), Double.valueOf(appWakeupRatioDisconn1)));
            // Pick the diagnose type from the statistics of both SIM slots
            diagnoseType = 1500;
            // More than 6 switches per minute on either slot makes the fallback 1502. At exactly 6
            // it stays 1500.
            int switchType = Math.max(countRatioOff0, countRatioOff1) > this.switchCountThreshold ? 1502 : 1500;
            // Either slot may satisfy each half, so slot 0's no-registration ratio and slot 1's
            // search ratio together are enough.
            if (Math.max(noRegisterRatioOff0, noRegisterRatioOff1) > this.rrcRatioThreshold && Math.max(searchRatioOff0, searchRatioOff1) > this.searchRatioThreshold) {
                diagnoseType = 1505;
            } else if (isWifiRatioHigh()) {
                if (Math.max(wlanActiveRatioDisconn0, wlanActiveRatioDisconn1) > this.wifiRatioThreshold) {
                    diagnoseType = 1503;
                } else if (Math.max(wlanActiveRatioDisconn0, wlanActiveRatioDisconn1) <= this.wifiRatioThreshold) {
                    if (Math.max(rrcTimePerConnDisconn0, rrcTimePerConnDisconn1) > this.rrcDurationThreshold) {
                        diagnoseType = 1504;
                    } else {
                        diagnoseType = 1501;
                    }
                } else {
                    diagnoseType = switchType;
                }
            } else if ((!isWifiRatioHigh() && switchType != 1502) || isPoorSignalHigh()) {
                if (Math.max(sigGridRatioOff0, sigGridRatioOff1) > this.poorSignalThreshold) {
                    diagnoseType = 1506;
                } else if (Math.max(wlanActiveRatioOff0, wlanActiveRatioOff1) > this.wifiRatioScreenOffThreshold) {
                    diagnoseType = 1503;
                } else if (Math.max(appWakeupRatioOff0, appWakeupRatioOff1) >= this.appResumeCountThreshold) {
                    diagnoseType = 1507;
                }
            } else {
                diagnoseType = switchType;
            }
            Slog.d(TAG, "diagnose type :" + diagnoseType);
            // Every value assigned above is at least 1500, so the result is always recorded.
            if (diagnoseType > 0) {
                this.lastDiagnoseType = diagnoseType;
                this.diagnosed = true;
            }
        }
        return diagnoseType;
    }

    public void onScreenOff() {
        // notifyScreenOff takes the same lock again inside clearMpssBuffers. Java monitors are
        // reentrant, so this nesting does not block.
        synchronized (this.lock) {
            this.screenOff = true;
            this.screenOffStartTime = SystemClock.elapsedRealtime();
            notifyScreenOff();
        }
    }

    public void onScreenOn() {
        synchronized (this.lock) {
            this.screenOff = false;
            this.screenOnTime = SystemClock.elapsedRealtime();
            // If the screen comes on while still disconnected, the connected request (44) goes out
            // before the screen-on request (43).
            if (this.currentNetworkType < 0 && this.lastNetworkType >= 0) {
                notifyNetworkConnected();
            }
            notifyScreenOn();
        }
    }

    /**
     * Runs on the worker thread via message 30. A null list or an exception keeps the previous
     * count, which starts at 0.
     */
    private void updateSimCardCount() {
        SubscriptionManager from = SubscriptionManager.from(this.context);
        if (from != null) {
            List<SubscriptionInfo> list = null;
            try {
                list = from.getActiveSubscriptionInfoList();
            } catch (Exception e) {
                Slog.e(TAG, "getActiveSubscriptionInfoList failed!", e);
            }
            if (list != null) {
                this.simCardCount = list.size();
            }
            if (debugEnabled) {
                Slog.d(TAG, "SimCardCount=" + this.simCardCount);
            }
        }
    }

    private void addToMpssActivityBuffers(String reply, ArrayList<MpssActivityInfo> buffer) {
        Slog.d(TAG, "addToMpssActivityBuffers");
        if (reply == null) {
            Slog.d(TAG, "mpssReply is null");
            return;
        }
        if (buffer != null) {
            // One entry per active SIM is built from the same reply, passing slot index i. With a
            // count of 0, no entries are added, and a third SIM's index 2 is ignored by the
            // summaries.
            for (int i = 0; i < this.simCardCount; i++) {
                MpssActivityInfo mpssActivityInfo = new MpssActivityInfo(reply, i);
                buffer.add(mpssActivityInfo);
                Slog.d(TAG, "add MpssActivityInfo: \n" + mpssActivityInfo.toString());
            }
        }
    }

    private void appendMpssReply(String reply, int what) {
        synchronized (this.lock) {
            // Codes other than 40 and 41 add nothing.
            if (what == 41) {
                addToMpssActivityBuffers(reply, this.disconnMpssInfos);
            } else if (what == 40) {
                addToMpssActivityBuffers(reply, this.screenOnMpssInfos);
            }
        }
    }

    private void clearMpssBuffers() {
        synchronized (this.lock) {
            ArrayList<MpssActivityInfo> arrayList = this.disconnMpssInfos;
            if (arrayList != null) {
                arrayList.clear();
            }
            ArrayList<MpssActivityInfo> arrayList2 = this.screenOnMpssInfos;
            if (arrayList2 != null) {
                arrayList2.clear();
            }
        }
    }

    private class ReplyHandler extends Handler {
        ReplyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            if (message.getData() == null) {
                Slog.e(NetworkDiagnostics.TAG, "msg.getData() is null");
                return;
            }
            int what = message.what;
            if (what != 30) {
                if (what != 40) {
                    if (what == 41) {
                        // The disconnect reply is read under its own bundle key. A missing key
                        // yields null, which addToMpssActivityBuffers logs and skips.
                        String disconnReply = message.getData().getString(NetworkDiagnostics.EXTRA_POWER_REPORT_REPLY_DISCONN);
                        Slog.d(NetworkDiagnostics.TAG, "reply=" + disconnReply);
                        Slog.d(NetworkDiagnostics.TAG, "what=" + message.what);
                        NetworkDiagnostics.this.appendMpssReply(disconnReply, 41);
                        NetworkDiagnostics.this.updateDisconnMpssSummary();
                        return;
                    }
                    return;
                }
                String screenOnReply = message.getData().getString(NetworkDiagnostics.EXTRA_POWER_REPORT_REPLY_SCREENON);
                Slog.d(NetworkDiagnostics.TAG, "reply=" + screenOnReply);
                Slog.d(NetworkDiagnostics.TAG, "what=" + message.what);
                NetworkDiagnostics.this.appendMpssReply(screenOnReply, 40);
                NetworkDiagnostics.this.updateScreenOffMpssSummary();
                return;
            }
            NetworkDiagnostics.this.updateSimCardCount();
        }
    }

    private final class NhsServiceConnection implements ServiceConnection, IBinder.DeathRecipient {
        private NhsServiceConnection() {
        }

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Slog.d(NetworkDiagnostics.TAG, "onServiceConnected");
            // From here on, the notify methods send their requests instead of dropping them.
            NetworkDiagnostics.this.nhsMessenger = new Messenger(iBinder);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Slog.d(NetworkDiagnostics.TAG, "onServiceDisconnected");
            // Clearing the Messenger makes later notifications log and return until a reconnect.
            NetworkDiagnostics.this.nhsMessenger = null;
        }

        @Override
        public void binderDied() {
            // A dead binder triggers a delayed rebind through scheduleConnect.
            NetworkDiagnostics networkDiagnostics = NetworkDiagnostics.this;
            networkDiagnostics.scheduleConnect(networkDiagnostics.reconnectDelay);
        }
    }
}
