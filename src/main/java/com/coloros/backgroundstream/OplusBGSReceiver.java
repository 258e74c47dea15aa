/*
 * Stops the mirage window session when its broadcast arrives, provided
 * BackgroundStreamMirageManager records a positive session id. That id is passed as the display
 * id, with cast mode 4 and move-to-front set, and the options travel as a bundle. A session id of
 * zero or less is only logged.
 */
package com.coloros.backgroundstream;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.oplus.miragewindow.OplusMirageOptions;
import com.oplus.miragewindow.OplusMirageWindowManager;

public class OplusBGSReceiver extends BroadcastReceiver {
    private static final String TAG = "OplusBGSReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "onReceive() start intent = " + intent);
        if (BackgroundStreamMirageManager.sessionId > 0) {
            OplusMirageOptions options = OplusMirageOptions.makeBasic();
            options.setDisplayId(BackgroundStreamMirageManager.sessionId);
            options.setCastMode(4);
            options.setMoveToFront(true);
            OplusMirageWindowManager.getInstance().stopMirageWindowMode(options.toBundle());
            Log.d(TAG, "stopMirageWindowMode sessionID: " + BackgroundStreamMirageManager.sessionId);
        }else {
            Log.w(TAG, "sessionID : " + BackgroundStreamMirageManager.sessionId);
        }
    }
}
