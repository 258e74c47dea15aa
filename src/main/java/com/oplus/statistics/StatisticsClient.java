package com.oplus.statistics;

import android.content.Context;
import android.util.Log;

import com.oplus.statistics.event.BaseEventRecorder;
import com.oplus.statistics.event.applaunch.AppLaunchEventRecorder;

import java.util.ArrayList;
import java.util.List;

public class StatisticsClient {
    private final Context context;
    private final List<BaseEventRecorder> tasks;

    public StatisticsClient(Context context) {
        this.context = context;
        this.tasks = new ArrayList<>();
    }

    public void install(int i) {
        Log.i("DCSEX-StatisticsClient", "install.");
        // All install work runs on the shared single statistics thread.
        StatisticsExecutor.getInstance().execute(() -> doInstall(i));
    }

    private void doInstall(int i) {
        // Second install on the same instance is ignored.
        if (!this.tasks.isEmpty()) {
            Log.w("DCSEX-StatisticsClient", "duplicate install.");
            return;
        }
        // Other values register no recorder but still initialise EventReporter.
        if (i == 9001) {
            this.tasks.add(new AppLaunchEventRecorder());
        }
        this.tasks.forEach(task -> runTask(task));
        // Initialised after the recorders are registered.
        EventReporter.init(this.context);
    }

    private void runTask(BaseEventRecorder baseEventRecorder) {
        baseEventRecorder.register(this.context);
    }
}
