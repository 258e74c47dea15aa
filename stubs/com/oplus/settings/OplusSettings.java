// Stand-in for the maker's config-file settings: one file per user, type and name, kept under
// oplus_settings/ in the caller's device-protected data directory (readable before unlock).
package com.oplus.settings;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class OplusSettings {
    private static File file(Context context, String name, int userId, int type) {
        return new File(context.createDeviceProtectedStorageContext().getDataDir(),
                "oplus_settings/" + type + "/" + userId + "/" + name);
    }

    /** Returns 0 once the value is stored. */
    public static int writeConfigStringAsUser(Context context, String name, int userId, int type, String value)
            throws IOException {
        File file = file(context, name, userId, type);
        Files.createDirectories(file.getParentFile().toPath());
        Files.write(file.toPath(), value.getBytes(StandardCharsets.UTF_8));
        return 0;
    }

    /** Throws when nothing was stored under that name. */
    public static String readConfigStringAsUser(Context context, String name, int userId, int type)
            throws IOException {
        return new String(Files.readAllBytes(file(context, name, userId, type).toPath()), StandardCharsets.UTF_8);
    }
}
