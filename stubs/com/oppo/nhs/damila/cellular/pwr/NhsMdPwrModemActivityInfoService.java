// Stand-in for the NHS app's modem activity service (another program): over a Messenger it answers
// a screen-on request (43) with report 40 and a network-connected request (44) with report 41, each
// carrying the modem activity JSON read from a file of the run ("{}" while there is none). Screen
// off (42) and network lost (45) open the period and have nothing to report yet.
package com.oppo.nhs.damila.cellular.pwr;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class NhsMdPwrModemActivityInfoService {
    public static final ComponentName COMPONENT = new ComponentName("com.oppo.nhs", NhsMdPwrModemActivityInfoService.class.getName());
    private static final String TAG = "NhsModemActivity";

    private final File report;
    private final Messenger messenger;

    public NhsMdPwrModemActivityInfoService(File report, Looper looper) {
        this.report = report;
        this.messenger = new Messenger(new Handler(looper) {
            @Override
            public void handleMessage(Message msg) {
                reply(msg);
            }
        });
    }

    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    private void reply(Message request) {
        Log.d(TAG, "request " + request.what);
        Message reply;
        if (request.what == 43) {
            reply = Message.obtain(null, 40);
            reply.getData().putString("POWER_REPORT_MODEM_INFO_SCREENON", readReport());
        } else if (request.what == 44) {
            reply = Message.obtain(null, 41);
            reply.getData().putString("POWER_REPORT_MODEM_INFO_DISCONN", readReport());
        } else {
            return;
        }
        try {
            request.replyTo.send(reply);
        } catch (RemoteException e) {
            Log.w(TAG, "reply failed", e);
        }
    }

    private String readReport() {
        try {
            return new String(Files.readAllBytes(report.toPath()));
        } catch (IOException e) {
            return "{}";
        }
    }
}
