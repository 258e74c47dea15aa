/*
 * Routes delayed retry messages. what is the messageId used to look up a ServicesCompanion in
 * ColorServicesInfoManager. arg1 equal to 1 binds, with arg2 as the force flag; anything else
 * unbinds. Unknown ids are logged and dropped.
 */
package com.coloros.appmanager;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Slog;

public class ServicesHandler extends Handler {
    private Context context;

    public ServicesHandler(Context context) {
        this.context = context;
    }

    @Override
    public void handleMessage(Message msg) {
        int messageId = msg.what;
        int startMode = msg.arg1;
        boolean forcebind = msg.arg2 == 1;
        ServicesCompanion colorServicesCompanion = ColorServicesInfoManager.getInstance().getServiceHolder(messageId);
        if (colorServicesCompanion == null) {
            Slog.d("AppManager.ColorServicesHandler", "colorServicesCompanion is null");
            return;
        }
        Slog.d("AppManager.ColorServicesHandler", colorServicesCompanion.getServiceInfo().className + " startMode == " + startMode + " forceBind == " + forcebind);
        // Any startMode other than 1, including 0, unbinds through stop().
        if (startMode == 1) {
            colorServicesCompanion.bind(forcebind);
        } else {
            colorServicesCompanion.stop();
        }
    }
}
