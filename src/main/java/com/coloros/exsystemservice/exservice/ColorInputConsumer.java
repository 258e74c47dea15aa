/*
 * Wraps a platform gesture input monitor so that a channel supplied by the caller receives its
 * events, and lets the caller take over ongoing pointer streams or end the monitor. The
 * constructor creates the monitor once. isMonitorActive, dispose and pilferPointers each check the
 * monitor field, which stays null if construction stopped early.
 */
package com.coloros.exsystemservice.exservice;

import android.content.Context;
import android.hardware.input.InputManager;
import android.os.Binder;
import android.util.Slog;
import android.view.InputChannel;
import android.view.InputMonitor;

class ColorInputConsumer {
    private InputManager inputManager = null;
    private InputMonitor inputMonitor;

    public ColorInputConsumer(Context context, String name, InputChannel inputChannel) {
        if (this.inputManager == null) {
            if (context == null) {
                Slog.e("OIM_OplusInputConsumer", "context is null, init ColorInputConsumer failed");
                return;
            }
            this.inputManager = (InputManager) context.getSystemService(Context.INPUT_SERVICE);
        }
        // Clearing the binder caller's identity makes the monitor request run under this process's
        // own identity, and the finally block restores it even when monitoring throws.
        long token = Binder.clearCallingIdentity();
        try {
            // The second argument is the display id, so only display 0 is monitored.
            this.inputMonitor = this.inputManager.monitorGestureInput(name, 0);
            InputChannel monitorChannel = this.inputMonitor.getInputChannel();
            if (inputChannel != null) {
                // Copies the monitor's channel into the caller's channel, which then receives the
                // events.
                monitorChannel.copyTo(inputChannel);
            } else {
                Slog.e("OIM_OplusInputConsumer", "Has no input channel in InputMonitor, init ColorInputConsumer failed");
            }
        } finally {
            Binder.restoreCallingIdentity(token);
        }
    }

    public boolean isMonitorActive() {
        // Returns true once a monitor was created; dispose does not clear the field, so this stays
        // true afterwards.
        if (this.inputMonitor != null) {
            return true;
        }
        return false;
    }

    /** Ends the platform's gesture monitor: its events stop. */
    public void dispose() {
        if (this.inputMonitor != null) {
            this.inputMonitor.dispose();
        }
    }

    public void pilferPointers() {
        if (this.inputMonitor != null) {
            // Takes the current pointer gesture away from the other windows that were receiving
            // it.
            this.inputMonitor.pilferPointers();
        } else {
            Slog.e("OIM_OplusInputConsumer", "Has no input monitor, pilferPointers failed");
        }
    }
}
