package com.coloros.exsystemservice.exservice;

import android.content.Context;
import android.view.InputChannel;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one gesture input monitor ({@link ColorInputConsumer}) per receiver name; {@link #init}
 * gives the context the monitors are created with.
 */
public class ServiceHelper {
    private static final ServiceHelper INSTANCE = new ServiceHelper();

    private final Map<String, ColorInputConsumer> consumers = new HashMap<>();
    private Context context;

    public static ServiceHelper getInstance() {
        return INSTANCE;
    }

    public synchronized void init(Context context) {
        this.context = context;
    }

    /** True when a monitor was registered under name and is active. */
    public synchronized boolean isMonitoring(String name) {
        ColorInputConsumer consumer = consumers.get(name);
        return consumer != null && consumer.isMonitorActive();
    }

    /** Starts a gesture monitor under name whose events go to inputChannel; disposes an earlier one. */
    public synchronized void register(String name, InputChannel inputChannel) {
        unregister(name);
        consumers.put(name, new ColorInputConsumer(context, name, inputChannel));
    }

    public synchronized void unregister(String name) {
        ColorInputConsumer consumer = consumers.remove(name);
        if (consumer != null) {
            consumer.dispose();
        }
    }
}
