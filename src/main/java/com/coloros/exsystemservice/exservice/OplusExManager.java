/*
 * Runs one process-wide input event receiver on a dedicated foreground handler thread and hands
 * each event to a listener. start must come first, because it initializes the helper and starts
 * the thread whose looper the receiver is bound to. enableInputReceiver creates a fresh
 * InputChannel, registers it with the helper under a fixed name and attaches an InputReceiver to
 * it. disableInputReceiver unregisters that name.
 */
package com.coloros.exsystemservice.exservice;

import android.content.Context;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.os.SystemProperties;
import android.util.Log;
import android.view.InputChannel;
import android.view.InputEvent;
import android.view.InputEventReceiver;

public class OplusExManager {
    static final String TAG = "OIM_OplusExManager";
    private static final boolean assertPanic = SystemProperties.getBoolean("persist.sys.assert.panic", false);
    private static volatile OplusExManager instance = null;
    private HandlerThread handlerThread;
    private InputChannel inputChannel;
    private InputReceiver inputReceiver;

    public OplusExManager() {
        this.inputReceiver = null;
        this.inputChannel = null;
        // The thread starts only in start.
        this.handlerThread = new HandlerThread(TAG, Process.THREAD_PRIORITY_FOREGROUND);
    }

    public interface InputEventListener {
        boolean handleInputEvent(InputEvent inputEvent);
    }

    /**
     * Uses double-checked locking; the volatile field makes the constructed instance visible to
     * threads that skip the lock.
     */
    public static OplusExManager getInstance() {
        if (instance == null) {
            synchronized (OplusExManager.class) {
                if (instance == null) {
                    instance = new OplusExManager();
                }
            }
        }
        return instance;
    }

    private final class InputReceiver extends InputEventReceiver {
        private InputEventListener listener;

        public void setListener(InputEventListener listener) {
            this.listener = listener;
        }

        public InputReceiver(InputChannel inputChannel, Looper looper) {
            super(inputChannel, looper);
        }

        @Override
        public void onInputEvent(InputEvent event) {
            // Every event is finished, and counts as unhandled when no listener is set, so the
            // sender is not left waiting for it.
            boolean handled = false;
            if (this.listener != null) {
                handled = this.listener.handleInputEvent(event);
            }
            finishInputEvent(event, handled);
        }
    }

    public void start(Context context) {
        ServiceHelper.getInstance().init(context);
        this.handlerThread.start();
    }

    public boolean enableInputReceiver(InputEventListener listener) {
        // Returns true only when a new receiver was built; otherwise the existing receiver is kept
        // and the listener passed in is not applied.
        boolean result = false;
        boolean isMonitoring = ServiceHelper.getInstance().isMonitoring("OppoExInputReceiver");
        Log.d(TAG, "enableInputReceiver, receiver=" + this.inputReceiver + ", channel=" + this.inputChannel + ", moniting=" + isMonitoring);
        // Register a new channel and receiver only when the existing ones are missing or no longer monitored
        if (this.inputReceiver == null || this.inputChannel == null || !isMonitoring) {
            if (this.inputReceiver != null) {
                // Disposing the old receiver disposes its channel too.
                this.inputReceiver.dispose();
            }
            this.inputChannel = new InputChannel();
            ServiceHelper.getInstance().register("OppoExInputReceiver", this.inputChannel);
            // HandlerThread.getLooper returns null until start has run, so this call must follow
            // start.
            this.inputReceiver = new InputReceiver(this.inputChannel, this.handlerThread.getLooper());
            this.inputReceiver.setListener(listener);
            result = true;
        }
        return result;
    }

    /**
     * The receiver and channel fields stay set; a later enableInputReceiver rebuilds them once the
     * helper no longer reports the name as monitoring.
     */
    public void disableInputReceiver() {
        ServiceHelper.getInstance().unregister("OppoExInputReceiver");
    }
}
