package com.oplus.statistics.event;

import android.content.Context;

/**
 * A source of statistics events. StatisticsClient registers each recorder once; from then on the
 * recorder reports its events through {@link com.oplus.statistics.EventReporter}.
 */
public abstract class BaseEventRecorder {
    public abstract void register(Context context);
}
