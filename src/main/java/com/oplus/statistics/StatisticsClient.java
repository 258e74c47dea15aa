/*
 * Builds and registers event recorders for a given type, then initializes event reporting. install
 * only queues the work, and doInstall runs on the shared single statistics thread.
 */
package com.oplus.statistics;

import android.content.Context;
import android.util.Log;

import com.oplus.statistics.event.BaseEventRecorder;
import com.oplus.statistics.event.applaunch.AppLaunchEventRecorder;

import java.util.ArrayList;
import java.util.List;

public class StatisticsClient {
    private final Context context;
    private final List<BaseEventRecorder> recorders;

    public StatisticsClient(Context context) {
        this.context = context;
        this.recorders = new ArrayList<>();
    }

    public void install(int recorderType) {
        Log.i("DCSEX-StatisticsClient", "install.");
        StatisticsExecutor.getInstance().execute(() -> doInstall(recorderType));
    }

    private void doInstall(int recorderType) {
        // Stops a second install on the same client: the single thread runs queued calls one after
        // another, so the second call finds the list filled and returns. Only type 9001 adds a
        // recorder, so any other type leaves the list empty and does not block a later install.
        if (!this.recorders.isEmpty()) {
            Log.w("DCSEX-StatisticsClient", "duplicate install.");
            return;
        }
        if (recorderType == 9001) {
            this.recorders.add(new AppLaunchEventRecorder());
        }
        this.recorders.forEach(recorder -> registerRecorder(recorder));
        EventReporter.init(this.context);
    }

    private void registerRecorder(BaseEventRecorder recorder) {
        recorder.register(this.context);
    }
}
