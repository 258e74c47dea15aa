package com.coloros.exsystemservice.additional;

import android.content.Context;
import android.hardware.SensorManager;

/** Holds the platform's sensor manager for the "OPPO" service. */
public class SensorManagerHelper {
    private final SensorManager sensorManager;

    public SensorManagerHelper(Context context) {
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }
}
