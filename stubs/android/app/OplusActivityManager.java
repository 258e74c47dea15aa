// Stand-in for the maker's ActivityManager extension: answers from the platform's ActivityManager.
package android.app;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.RemoteException;
import android.util.Log;

import com.oplus.app.OplusAppInfo;

import java.util.ArrayList;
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

    /** The app on top of each visible task, most recent first, with the task's windowing mode. */
    public List<OplusAppInfo> getAllTopAppInfos() throws RemoteException {
        List<OplusAppInfo> infos = new ArrayList<>();
        PackageManager pm = ActivityThread.currentApplication().getPackageManager();
        for (ActivityManager.RunningTaskInfo task : activityManager().getRunningTasks(Integer.MAX_VALUE)) {
            if (!task.isVisible || task.topActivity == null) {
                continue;
            }
            OplusAppInfo info = new OplusAppInfo();
            try {
                info.appInfo = pm.getApplicationInfo(task.topActivity.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                continue;
            }
            info.windowingMode = task.configuration.windowConfiguration.getWindowingMode();
            infos.add(info);
        }
        return infos;
    }
}
