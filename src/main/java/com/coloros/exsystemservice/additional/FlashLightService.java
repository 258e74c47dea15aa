/*
 * Controls a flashlight through a proc node, as a single shared instance. Open and close write "1"
 * or "0" only for callers that hold the component permission or run as the system uid. Reading the
 * state needs no check. dump maps text commands onto the same operations with the binder identity
 * cleared.
 */
package com.coloros.exsystemservice.additional;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Process;
import android.util.Slog;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class FlashLightService {

    private Context     context  = null;

    private static FlashLightService instance = null;

    private FlashLightService(Context context) {
        this.context = context;
    }

    public static FlashLightService getInstance(Context context) {
        if (instance == null) {
            instance = new FlashLightService(context);
        }
        return instance;
    }

    /**
     * checkCallingPermission reports denied outside an incoming binder call, so direct callers
     * pass only through the system-uid test.
     */
    private boolean hasFlashPermission() {
        int uid = Binder.getCallingUid();
        if (context.checkCallingPermission("oppo.permission.OPPO_COMPONENT_SAFE") == PackageManager.PERMISSION_GRANTED || uid == Process.SYSTEM_UID) {
            return true;
        }
        return false;
    }

    public boolean openFlashLight() {
        if (hasFlashPermission()) {
            return writeFlashNode("1");
        } else {
            Slog.e("OppoService", "no permission to openFlashLight");
            return false;
        }
    }

    public boolean closeFlashLight() {
        if (hasFlashPermission()) {
            return writeFlashNode("0");
        } else {
            // The close path logs the same message as the open path.
            Slog.e("OppoService", "no permission to openFlashLight");
            return false;
        }
    }

    public String getFlashLightState() {
        return readFlashNode();
    }

    /**
     * Null or empty values are rejected; true means the write finished without an IOException.
     */
    private boolean writeFlashNode(String newValue) {
        Slog.d("OppoService", "writeValueToFlashLightNode, new value:" + newValue);
        if (newValue == null || newValue.length() <= 0) {
            Slog.w("OppoService", "writeValueToFlashLightNode:value unavailable!");
            return false;
        }

        File flashNode = new File("/proc/qcom_flash");
        FileWriter writer = null;
        try {
            writer = new FileWriter(flashNode);
            writer.write(newValue);
            Slog.d("OppoService", "write flashLight node succeed!");
        } catch (IOException ex) {
            ex.printStackTrace();
            Slog.e("OppoService", "write flashLight node failed!");
            return false;
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ex) {
                    ;
                }
            }
        }
        return true;
    }

    private String readFlashNode() {
        File flashNode = new File("/proc/qcom_flash");
        FileReader reader = null;
        String state = "";

        // Reads at most 10 chars; trim strips the unused NUL padding and any newline, so node text
        // "1\n" yields "1".
        char[] buff = new char[10];
        int len = 0;
        try {
            reader = new FileReader(flashNode);
            len = reader.read(buff);
            // A failed read is only logged; the empty buffer then trims to "".
            if (len < 0) {
                Slog.d("OppoService", "getCurrentFlashLightState read fail");
            }
            state = new String(buff).trim();
        } catch (IOException ex) {
            ex.printStackTrace();
            Slog.e("OppoService", "read flashLight node failed!");
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ex) {
                    ;
                }
            }
        }
        Slog.d("OppoService", "getCurrentFlashLightState:" + state);
        return state;
    }

    /**
     * With the identity cleared, the permission check sees this process's own uid instead of the
     * dump caller's. Only the first argument is used, and unknown commands do nothing.
     */
    public void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
        if (args != null && args.length > 0) {
            long ident = Binder.clearCallingIdentity();
            try {
                switch (args[0]) {
                    case "flashon":
                        openFlashLight();
                        break;
                    case "flashoff":
                        closeFlashLight();
                        break;
                    case "flashget":
                        pw.println("flashget:" + readFlashNode());
                        break;
                    default:
                        break;
                }
            } finally {
                Binder.restoreCallingIdentity(ident);
            }
        }
    }
}
