/*
 * Collects multi-user statistics. A broadcast receiver listens for user switches and date changes,
 * builds a snapshot of every user with getUsersInfo and hands it to StatisticsUploader, tagged
 * user_switched or user_state. The receiver is created in the constructor but only starts
 * receiving after registerReceiver is called. getUsersInfo reads the context stored by the
 * constructor.
 */
package com.coloros.exsystemservice.statistics;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.UserInfo;
import android.os.RemoteException;
import android.os.UserManager;
import android.util.Log;

import com.oplus.multiuser.OplusMultiUserManager;

import java.util.HashMap;
import java.util.Map;

public class MultiUserStatistics {
    private Context context;
    public BroadcastReceiver userChangeReceiver;

    public MultiUserStatistics(Context context) {
        // A switch reports the new user from the user_handle extra, or -1 if that extra is absent.
        // A date change reports the current foreground user, giving one state sample at each date
        // change.
        this.userChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                switch (intent.getAction()) {
                    case "android.intent.action.USER_SWITCHED":
                        int userid = intent.getIntExtra("android.intent.extra.user_handle", -1);
                        StatisticsUploader.getInstance().upload(context, MultiUserStatistics.this.getUsersInfo(userid), "user_switched");
                        return;
                    case "android.intent.action.DATE_CHANGED":
                        StatisticsUploader.getInstance().upload(context, MultiUserStatistics.this.getUsersInfo(ActivityManager.getCurrentUser()), "user_state");
                        return;
                    default:
                        return;
                }
            }
        };
        this.context = context;
    }

    public void registerReceiver() {
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction("android.intent.action.USER_SWITCHED");
        iFilter.addAction("android.intent.action.DATE_CHANGED");
        // Only broadcasters holding MANAGE_USERS can deliver to this receiver. It runs on the main
        // thread because no handler is passed.
        this.context.registerReceiver(this.userChangeReceiver, iFilter, "android.permission.MANAGE_USERS", null);
    }

    /**
     * Builds a map with the given user id and a "&&"-joined list of
     * "id##running|stop##serialNumber##isMultiSystemUser" entries.
     */
    public Map<String, String> getUsersInfo(int userId) {
        Map<String, String> exbundle = new HashMap<>();
        UserManager userManager = (UserManager) this.context.getSystemService("user");
        exbundle.put("userId", String.valueOf(userId));
        // -1 when there is no multi-system user, so no listed user is flagged.
        int multiuserID = OplusMultiUserManager.getInstance().hasMultiSystemUser()
                ? OplusMultiUserManager.getInstance().getMultiSystemUserId() : -1;
        int[] runningUserIds = null;
        try {
            runningUserIds = ActivityManager.getService().getRunningUserIds();
        } catch (RemoteException e) {
            Log.d("MultiUserStatisticsManager", "getRunningUserIds Exception: ", e);
        }
        String usersInfo = "";
        for (UserInfo info : userManager.getUsers()) {
            int isMultiUserId = 0;
            if (info.id == multiuserID) {
                isMultiUserId = 1;
            }
            // If getRunningUserIds failed, every user is skipped and usersInfo stays empty.
            // Example: user 0 running with serial 0 and user 10 stopped with serial 11 give
            // "0##running##0##0&&10##stop##11##0&&", including the trailing separator.
            if (runningUserIds != null) {
                if (isUserRunning(runningUserIds, info.id)) {
                    usersInfo = usersInfo + info.id + "##running##" + info.serialNumber + "##" + isMultiUserId + "&&";
                } else {
                    usersInfo = usersInfo + info.id + "##stop##" + info.serialNumber + "##" + isMultiUserId + "&&";
                }
            } else {
                Log.d("MultiUserStatisticsManager", "runningUserIds is null");
            }
        }
        exbundle.put("usersInfo", usersInfo);
        return exbundle;
    }

    /**
     * Linear scan over all ids; returns true if any id equals the target.
     */
    public boolean isUserRunning(int[] userIds, int targetUserId) {
        boolean isRunning = false;
        for (int userId : userIds) {
            if (userId == targetUserId) {
                isRunning = true;
            }
        }
        return isRunning;
    }
}
