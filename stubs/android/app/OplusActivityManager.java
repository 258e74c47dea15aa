// Stand-in for the maker's ActivityManager extension: answers from the platform's ActivityManager.
package android.app;

import android.content.ComponentName;
import android.os.RemoteException;
import android.util.Log;

import java.util.List;

public class OplusActivityManager {
    private static final String TAG = "OplusActivityManager";

    private ActivityManager activityManager() {
        return ActivityThread.currentApplication().getSystemService(ActivityManager.class);
    }

    public ComponentName getTopActivityComponentName() throws RemoteException {
        List<ActivityManager.RunningTaskInfo> tasks = activityManager().getRunningTasks(1);
        return tasks.isEmpty() ? null : tasks.get(0).topActivity;
    }

    public void notifyAppKillReason(int pid, int uid, int level, int type, String reason) throws RemoteException {
        Log.i(TAG, "kill reason pid=" + pid + " uid=" + uid + " level=" + level + " type=" + type + " " + reason);
    }
}
