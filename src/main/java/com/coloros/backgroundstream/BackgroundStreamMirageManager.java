/*
 * Runs a background-stream mode that casts the current full-screen app into a mirage window
 * through OplusMirageWindowManager. startBackgroundStream first checks that the top full-screen
 * app is on the allowed list. It then shows a one-time confirmation dialog or starts the cast
 * directly, depending on a stored preference. registerListeners hooks screen and user-switch
 * broadcasts and a mirage display observer, whose callbacks set the shared displayState, post or
 * clear notification id 1, and upload the cast duration. Most state is static and shared by all
 * callbacks, so refreshAllowedPackages must run before isAppSupported can accept any app, and
 * registerListeners must run before a cast for notifications and statistics to follow it.
 */
package com.coloros.backgroundstream;

import android.app.ActivityThread;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.OplusActivityManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.security.KeyStore;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.coloros.exsystemservice.R;
import com.coloros.exsystemservice.statistics.BackgroundStreamStatistics;
import com.oplus.app.OplusAppInfo;
import com.oplus.backgroundstream.BackgroundStreamConfigManager;
import com.oplus.miragewindow.IOplusMirageDisplayObserver;
import com.oplus.miragewindow.OplusMirageDisplayCastInfo;
import com.oplus.miragewindow.OplusMirageOptions;
import com.oplus.miragewindow.OplusMirageWindowManager;
import com.oplus.zoomwindow.OplusZoomWindowManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Used mostly through getInstance. The static fields below are written by the static helpers as
 * well as by instance methods, so every instance sees the same values.
 */
public class BackgroundStreamMirageManager {

    private static final String TAG = "OplusBackgroundStreamMirageManager";
    public Context context;
    /**
     * Set only by the display observer: 1 after a cast succeeds, 2 after the display exits, 3
     * after a cast fails, 4 after a config change. It stays 0 until the first callback. The
     * screen-off receiver and onDisplayResumed treat 1 as a running cast.
     */
    public static int displayState;
    /**
     * Set by screenReceiver: 1 for screen on, 2 for screen off, 3 for user present. It starts at
     * 3.
     */
    public static int screenState = 3;
    public static ApplicationInfo fullScreenAppInfo;
    public static String appName;
    /**
     * Empty until refreshAllowedPackages replaces the whole list, so isAppSupported rejects every
     * app before the first refresh.
     */
    public static List<String> allowedPackages = new ArrayList<>();
    /**
     * Holds the id returned by startMirageWindowMode. Negative or zero means there is no running
     * session. quitBackgroundStream also passes it as the display id to stop the cast.
     */
    public static int sessionId = -1;
    private IOplusMirageDisplayObserver.Stub displayObserver;
    public static List<String> homePackages = new ArrayList<>();
    private final int displayMode;
    private final String channelId;
    private NotificationCompat.Builder notificationBuilder;
    public androidx.appcompat.app.AlertDialog dialog;
    /**
     * volatile lets the double-checked lock in getInstance publish a fully built instance to other
     * threads.
     */
    private volatile static BackgroundStreamMirageManager instance;

    /**
     * The stored context is used for toasts, the dialog message and the receiver registrations.
     * Notifications and preferences go through the application context instead.
     */
    public BackgroundStreamMirageManager(Context context) {
        this.displayMode = 1;
        this.channelId = "SCN_HEADSUP";
        this.dialog = null;
        this.castStartTime = 0;
        this.castEndTime = 0;
        this.context = context;
    }

    /**
     * Double-checked locking: only the first caller that finds no instance builds one, using the
     * application context, and later callers skip the lock.
     */
    public static BackgroundStreamMirageManager getInstance() {
        if (instance == null) {
            synchronized (BackgroundStreamMirageManager.class) {
                if (instance == null) {
                    instance = new BackgroundStreamMirageManager(KeyStore.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * Reloads both lists that isAppSupported consults. The home packages are used only to choose
     * which rejection toast to show.
     */
    public static void refreshAllowedPackages() {
        homePackages = getHomePackages();
        allowedPackages = BackgroundStreamConfigManager.getInstance().getConfig().getPkgList();
        if (allowedPackages == null || allowedPackages.size() == 0) {
            Log.d(TAG, "mAllowedBgSpkg is empty");
        } else {
            Log.d(TAG, "mAllowedBgSpkg size = : " + allowedPackages.size());
        }
    }

    /**
     * Collects the package of every activity that answers the HOME intent. Any exception is logged
     * and yields the entries gathered so far, often an empty list.
     */
    public static List<String> getHomePackages() {
        List<String> homePackages = new ArrayList<>();
        try {
            PackageManager packageManager = KeyStore.getApplicationContext().getPackageManager();
            Intent intent = new Intent("android.intent.action.MAIN");
            intent.addCategory("android.intent.category.HOME");
            // Only home activities that accept the default category are counted.
            List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : list) {
                homePackages.add(resolveInfo.activityInfo.packageName);
                Log.d(TAG, "launcher pkgname : " + resolveInfo.activityInfo.packageName);
            }
        } catch (Exception e) {
            Log.e(TAG, "getHomePackages Exception");
            e.printStackTrace();
        }
        return homePackages;
    }

    /**
     * The stored verify count decides the path. When it is 0 (never set), the confirmation dialog
     * is shown; when it is 1 or more, the cast starts directly. Example: on a first run the key is
     * missing, so the count is 0 and the dialog appears. The dialog's dismiss listener then stores
     * 1, so the next call goes straight to startMirageWindow.
     */
    public void startBackgroundStream() {
        if (!isAppSupported()) {
            return;
        }
        SharedPreferences sharedPreferences =
                KeyStore.getApplicationContext().getSharedPreferences("preferences_bgs", Context.MODE_PRIVATE);
        int verifyTime = sharedPreferences.getInt("dialog_verify_time_key", 0);
        Log.d(TAG, "sharedPreferences.getInt(" + "DIALOG_VERIFY_TIME_KEY, 0) " + ": "
                + sharedPreferences.getInt("dialog_verify_time_key", 0));
        if (verifyTime < 1) {
            // isAppSupported runs again here, and again inside startMirageWindow on the other
            // path. Each rejection shows its own toast, so one rejected start can show the same
            // toast twice.
            if (isAppSupported()) {
                showVerifyDialog();
            }
        } else {
            int result = startMirageWindow();
            if (result > 0) {
                Log.i(TAG, "startMirageWindowMode success" + "sessionID: " + result);
            } else {
                Log.w(TAG, "startMirageWindowMode Failed" + "sessionID: " + sessionId);
            }
        }
    }

    /**
     * Besides returning the verdict, this sets the static fullScreenAppInfo and appName, which the
     * notification, the dialog and exit statistics later read. A rejected app that is a launcher
     * gets the "interface not supported" toast; any other rejected app gets a toast naming it.
     */
    public boolean isAppSupported() {
        fullScreenAppInfo = getFullScreenAppInfo();
        if (fullScreenAppInfo == null) {
            Log.d(TAG, "getFullScreenAppInfo failed");
            return false;
        }
        appName = getAppLabel(fullScreenAppInfo.packageName);
        if (allowedPackages.contains(fullScreenAppInfo.packageName)) {
            return true;
        } else if (homePackages.contains(fullScreenAppInfo.packageName)) {
            Toast.makeText(context, context.getString(R.string.bgs_not_support_interface),
                    Toast.LENGTH_SHORT).show();
            return false;
        } else {
            Toast.makeText(context, context.getString(R.string.bgs_not_support_app,
                    appName), Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /**
     * Walks the top-app list in order and returns the first entry in full-screen windowing mode.
     * Each split-screen entry met before that shows a toast. On RemoteException the list stays the
     * empty one created above, so the loop is skipped and null is returned.
     */
    public static ApplicationInfo getFullScreenAppInfo() {
        OplusActivityManager activityManager = new OplusActivityManager();
        List<OplusAppInfo> appInfos = new ArrayList<>();
        try {
            appInfos = activityManager.getAllTopAppInfos();
            if (appInfos == null || appInfos.size() == 0) {
                Log.e(TAG, "getFullScreenAppPkg Failed");
                return null;
            } else {
                for (int i = 0; i < appInfos.size(); i++) {
                    Log.i(TAG, " TopAppInfos" + " " + i + ":" + appInfos.get(i));
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            Log.e(TAG, "getAllTopAppInfos() RemoteException");
        }
        // Example: for the entries [split primary, fullscreen X], one split-screen toast is shown
        // and X's ApplicationInfo is returned. For [split primary, split secondary], two toasts
        // are shown and null is returned.
        for (OplusAppInfo appInfo : appInfos) {
            if (appInfo.windowingMode == OplusZoomWindowManager.WINDOWING_MODE_FULLSCREEN) {
                return appInfo.appInfo;
            } else if (appInfo.windowingMode == 3 || appInfo.windowingMode == 4) {
                // split screen primary / secondary
                showToast(KeyStore.getApplicationContext().getString(R.string.bgs_not_support_Split_Screen));
            }
        }
        return null;
    }

    /**
     * Loads the label of each installed app before comparing package names, so the cost grows with
     * the number of installed apps. It returns null when the package is not found.
     */
    public String getAppLabel(String pkgName) {
        PackageManager pm = KeyStore.getApplicationContext().getPackageManager();
        List<ApplicationInfo> installedApplications = pm.getInstalledApplications(0);
        for (ApplicationInfo info : installedApplications) {
            String appLabel = pm.getApplicationLabel(info).toString();
            if (pkgName.equals(info.packageName)) {
                return appLabel;
            }
        }
        return null;
    }

    /**
     * Rechecks the current app and requests a cast with cast mode 4 and no first argument. The
     * static sessionId keeps the returned value even when it is not positive. The method returns
     * that id on success and -1 on any failure or rejection.
     */
    public int startMirageWindow() {
        Log.d(TAG, "startMirageWindowJudge");
        if (isAppSupported()) {
            Bundle bundle;
            OplusMirageOptions options = OplusMirageOptions.makeBasic();
            options.setCastMode(4);
            bundle = options.toBundle();
            sessionId = OplusMirageWindowManager.getInstance().startMirageWindowMode(null, bundle);
            if (sessionId > 0) {
                Log.i(TAG, "startMirageWindowMode success" + "sessionID: " + sessionId);
                Log.d(TAG, appName);
                return sessionId;
            } else {
                Log.w(TAG, "startMirageWindowMode Failed" + "sessionID: " + sessionId);
            }
        }
        return -1;
    }

    /**
     * Does nothing unless a positive session id is held. setMoveToFront(false) stops the cast
     * without bringing the app back to the front. sessionId is not reset here, so a later call
     * repeats the stop for the same id.
     */
    public void quitBackgroundStream() {
        Bundle bundle;
        Log.d(TAG, "quitBackgroundStream" + "sessionID: " + sessionId);
        if (sessionId > 0) {
            OplusMirageOptions options = OplusMirageOptions.makeBasic();
            options.setDisplayId(sessionId);
            options.setMoveToFront(false);
            bundle = options.toBundle();
            OplusMirageWindowManager.getInstance().stopMirageWindowMode(bundle);
            Log.d(TAG, "stopMirageWindowMode sessionID: " + sessionId);
        }
    }

    /**
     * Registers two receivers on the stored context, then a new observer. Only the observer
     * registration decides the return value. The user-switch receiver only accepts broadcasts from
     * senders that hold MANAGE_USERS.
     */
    public boolean registerListeners() {
        IntentFilter screenFilter = new IntentFilter();
        screenFilter.addAction("android.intent.action.SCREEN_ON");
        screenFilter.addAction("android.intent.action.SCREEN_OFF");
        screenFilter.addAction("android.intent.action.USER_PRESENT");
        context.registerReceiver(screenReceiver, screenFilter, null, null);
        //register mUserSwitchReceiver
        IntentFilter userSwitchFilter = new IntentFilter();
        userSwitchFilter.addAction("android.intent.action.USER_SWITCHED");
        context.registerReceiver(userSwitchReceiver, userSwitchFilter, "android.permission.MANAGE_USERS", null);
        // Binder callbacks come on a binder thread. That is why the toast below goes through
        // showToast, which brings its own Looper.
        displayObserver = new IOplusMirageDisplayObserver.Stub() {
            @Override
            public void onMirageDisplayCastSuccess(OplusMirageDisplayCastInfo mirageDisplayCastInfo,
                                                   int errorCode) {
                Log.d(TAG + " onMirageDisplayCastSuccess: ", "appNameDis :" + appName);
                displayState = 1;
                // Start of the cast, in wall-clock milliseconds, paired with castEndTime in the
                // exit callback for the duration upload.
                castStartTime = System.currentTimeMillis(); // ms
                // Posts notification id 1, titled with the appName chosen when the cast was
                // requested.
                sendNotification();
            }
            @Override
            public void onMirageDisplayCastFailed(int errorCode) {
                Log.d(TAG, "onMirageDisplayCastFailed");
                displayState = 3;
            }
            @Override
            public void onMirageDisplayExit(int errorCode) {
                Log.d(TAG, "onMirageDisplayExit");
                // Marks the display as exited; the observer does not set displayState to 1 again
                // until a later cast succeeds.
                displayState = 2;
                castEndTime = System.currentTimeMillis();
                // This uses castStartTime from onMirageDisplayCastSuccess and reads
                // fullScreenAppInfo, which a later isAppSupported sets to null when it finds no
                // full-screen app; the exit is then reported without a package.
                BackgroundStreamStatistics.getInstance().uploadStreamDuration(KeyStore.getApplicationContext(),
                        fullScreenAppInfo == null ? null : fullScreenAppInfo.packageName, "background_stream_exit", castStartTime, castEndTime);
                // Removes notification id 1, the id every sendNotification call posts under.
                clearNotification();
                showToast(context.getString(R.string.bgs_quit_background_stream_mode));
            }
            @Override
            public void onMirageDisplayConfigChanged(OplusMirageDisplayCastInfo mirageDisplayCastInfo,
                                                     int changeFlag) {
                Log.d(TAG, "onMirageDisplayConfigChanged");
                // Leaves displayState at 4, so the screen-off receiver and onDisplayResumed stop
                // reposting the notification until the next cast success.
                displayState = 4;
            }
        };
        return OplusMirageWindowManager.getInstance().registerMirageDisplayObserver(displayObserver);
    }

    /**
     * Screen events only update screenState, except that turning the screen off during a cast
     * posts the notification again.
     */
    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "registerMirageDisplayListener BroadcastReceiver onReceive");
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                Log.d(TAG, "ACTION_SCREEN_ON");
                screenState = 1;
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                Log.d(TAG, "ACTION_SCREEN_OFF");
                screenState = 2;
                if (displayState == 1) {
                    sendNotification();
                }
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                Log.d(TAG, "ACTION_USER_PRESENT");
                screenState = 3;
            }
        }
    };
    /**
     * A user switch stops any running cast. Every other action is ignored.
     */
    public BroadcastReceiver userSwitchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "registerMirageDisplayListener mUserSwitchReceiver onReceive");
            String action = intent.getAction();
            switch (action) {
                case Intent.ACTION_USER_SWITCHED:
                    quitBackgroundStream();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Static, so the static getFullScreenAppInfo can call it. It starts one short-lived thread per
     * message.
     */
    public static void showToast(final String message) {
        Log.d(TAG, "showToast");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A Toast needs a Looper on the posting thread. A fresh prepared thread lets this
                // be called from binder callbacks and receivers that have none. The looper quits
                // once the short toast (2 s) is over, so the thread ends.
                Looper.prepare();
                Toast.makeText(KeyStore.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                new Handler(Looper.myLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Looper.myLooper().quitSafely();
                    }
                }, 2000);
                Looper.loop();
            }
        }).start();
    }

    /**
     * Below API 26 no channel exists, and the null return makes createNotification stop before it
     * builds anything. The channel is created through the system context's NotificationManager,
     * with no sound or vibration and public on the lock screen.
     */
    private String createNotificationChannel(String channelId, String channelName, int importance) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager
                    = (NotificationManager) ((Context) ActivityThread.currentActivityThread().getSystemContext())
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            // visibility public
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.enableVibration(false);
            channel.setSound(null, null);
            notificationManager.createNotificationChannel(channel);
            return channelId;
        }
        return null;
    }

    /**
     * Builds a new notification on each call and posts it under id 1, replacing any earlier one,
     * so repeated calls from the screen-off and resume paths show one entry.
     */
    public void sendNotification() {
        createNotification();
        NotificationManager notificationManager =
                NotificationManager.from(ActivityThread.currentActivityThread().getSystemContext());
        if (notificationManager == null) {
            Log.e(TAG, "notification is null");
            return;
        }
        notificationManager.notify(1, notificationBuilder.build());
    }

    /**
     * Stores the result in notificationBuilder for sendNotification to post. The channel is
     * (re)created on each call before the builder is made.
     */
    public void createNotification() {
        Log.d(TAG, "createNotification");
        String channelName = KeyStore.getApplicationContext().getString(R.string.bgs_mode_name);
        String channelId = createNotificationChannel("SCN_HEADSUP",
                channelName, NotificationManager.IMPORTANCE_HIGH);

        if (channelId == null) {
            Log.d(TAG, "channelId == null");
            return;
        }
        notificationBuilder = new NotificationCompat.Builder(KeyStore.getApplicationContext(), channelId);

        // Tapping the notification sends a broadcast to OplusBGSReceiver.
        // FLAG_RECEIVER_INCLUDE_BACKGROUND lets the broadcast reach that manifest receiver while
        // the app is in the background. Request code 0 with FLAG_UPDATE_CURRENT reuses one
        // PendingIntent across posts.
        Intent intent = new Intent(KeyStore.getApplicationContext(), OplusBGSReceiver.class);
        intent.setFlags(Intent.FLAG_RECEIVER_INCLUDE_BACKGROUND);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(KeyStore.getApplicationContext(),
                0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentTitle(KeyStore.getApplicationContext().getString(R.string.bgs_notification_content_title,
                appName));
        notificationBuilder.setContentText(KeyStore.getApplicationContext().getString(
                R.string.bgs_notification_content_text));
        notificationBuilder.setContentIntent(pendingIntent);

        notificationBuilder.setSmallIcon(R.drawable.background_stream_notification);
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        notificationBuilder.setAutoCancel(true);
        // Ongoing keeps the user from swiping the notification away. clearNotification removes it
        // when the cast exits.
        notificationBuilder.setOngoing(true);
        notificationBuilder.setShowWhen(false);
        notificationBuilder.setColor(0);
        notificationBuilder.setOnlyAlertOnce(true);
        notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        // With this permission, the "android.substName" extra replaces the app name shown in the
        // notification header with the mode name. Without it the header keeps this app's own name.
        if (KeyStore.getApplicationContext().getPackageManager().checkPermission(
                "android.permission.SUBSTITUTE_NOTIFICATION_APP_NAME",
                KeyStore.getApplicationContext().getPackageName()) == PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "have the permisson: android.permission.SUBSTITUTE_NOTIFICATION_APP_NAME");
            Bundle extras = new Bundle();
            String substName =
                    KeyStore.getApplicationContext().getString(R.string.bgs_mode_name);
            extras.putString("android.substName", substName);
            notificationBuilder.addExtras(extras);
        } else {
            Log.d(TAG, "not have the permisson: android.permission.SUBSTITUTE_NOTIFICATION_APP_NAME");
        }
    }

    public void clearNotification() {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(ActivityThread.currentActivityThread().getSystemContext());
        notificationManager.cancel(1);
    }

    /**
     * Any dialog still showing is dismissed first, which also fires its dismiss listener. The
     * positive button starts with no listener and is disabled until the countdown in the show
     * listener finishes.
     */
    private void showVerifyDialog() {
        Log.d(TAG, "createVerifyDialog");
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        String message = context.getString(R.string.bgs_dialog_message,
                appName);
        dialog = new androidx.appcompat.app.AlertDialog.Builder(KeyStore.getApplicationContext(), R.style.myAppBaseStyle).setMessage(message).setTitle(R.string.bgs_dialog_title_start_bgs_mode).setCancelable(false).setNegativeButton(R.string.bgs_dialog_btn_negative,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialog.dismiss();
                    }
                }).setPositiveButton(R.string.bgs_dialog_btn_positive, null).create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Three seconds of countdown with one-second ticks.
                final int progressCountdown = 3000;//ms
                final Button positiveButton = ((androidx.appcompat.app.AlertDialog) dialogInterface).getButton(DialogInterface.BUTTON_POSITIVE);
                positiveButton.setEnabled(false);
                final CharSequence oldText = positiveButton.getText();
                // Example: the ticks arrive with about 2990, 1990 and 990 ms left. toSeconds gives
                // 2, 1 and 0, and adding 1 shows 3s, 2s and 1s; onFinish then restores the plain
                // label.
                new CountDownTimer(progressCountdown, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        positiveButton.setText(String.format(Locale.getDefault(), "%s (%ds)",
                                oldText, TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) + 1));
                    }
                    @Override
                    public void onFinish() {
                        CharSequence dialogPosButtonTxt =
                                context.getString(R.string.bgs_dialog_btn_positive);
                        positiveButton.setEnabled(true);
                        positiveButton.setText(String.format(Locale.getDefault(), "%s",
                                dialogPosButtonTxt));
                        // After the countdown, the positive button gets a listener, so a click on
                        // it now starts the cast.
                        dialog.setButton(DialogInterface.BUTTON_POSITIVE, dialogPosButtonTxt,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface positiveDialog, int which) {
                                        Log.d(TAG,
                                                "show the dialog first time, and click the BUTTON_POSITIVE");
                                        Bundle bundle;
                                        OplusMirageOptions options =
                                                OplusMirageOptions.makeBasic();
                                        options.setCastMode(4);
                                        bundle = options.toBundle();
                                        // Starts the cast with the same options as
                                        // startMirageWindow, but without rechecking
                                        // isAppSupported. Its own static sessionId is stored for a
                                        // later quit.
                                        sessionId = OplusMirageWindowManager.getInstance().startMirageWindowMode(null, bundle);
                                    }
                                });
                    }
                }.start();
            }
        });
        // An overlay window type lets the dialog show from a non-activity context over other apps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //TYPE_APPLICATION_OVERLAY start from sdk 26(8.0)
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        } else {
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }
        // Fires on every dismissal: the negative button, the dismiss at the top of
        // showVerifyDialog and the dismiss in onDisplayResumed. Each one stores 1, so later starts
        // skip the dialog even if the user declined.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                SharedPreferences sharedPreferences = KeyStore.getApplicationContext()
                        .getSharedPreferences("preferences_bgs", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putInt("dialog_verify_time_key",
                        1);
                editor.apply();
            }
        });
        dialog.show();
    }

    /**
     * A dialog that is showing is dismissed and shown again, which also records the verify key
     * through its dismiss listener. While a cast is running the notification is posted again under
     * the same id.
     */
    public void onDisplayResumed() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog.show();
        }
        // 1: mirage display is on
        if (displayState == 1) {
            Log.d(TAG, "MIRAGE_DISPLAY_STATE_ON , sendNotification again");
            sendNotification();
        }
    }


    /**
     * Epoch milliseconds set in onMirageDisplayCastSuccess and read, together with castEndTime,
     * when the display exits. Both start at 0 in the constructor.
     */
    private long castStartTime;
    private long castEndTime;
}
