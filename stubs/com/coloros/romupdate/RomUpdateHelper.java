// Stand-in for the maker's config-update helper: reads a named XML config from its data path, else
// its system path; the updater in force vets each text by its version and the spare one parses it.
// It loads again on oppo.intent.action.ROM_UPDATE_CONFIG_SUCCESS when the broadcast's config list
// (extra ROM_UPDATE_CONFIG_LIST) names it.
package com.coloros.romupdate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

public class RomUpdateHelper {
    private final String name;
    private final File systemFile;
    private final File dataFile;
    private UpdateInfo current;
    private UpdateInfo spare;

    public RomUpdateHelper(Context context, String name, String systemPath, String dataPath) {
        this.name = name;
        this.systemFile = new File(systemPath);
        this.dataFile = new File(dataPath);
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ArrayList<String> configList = intent.getStringArrayListExtra("ROM_UPDATE_CONFIG_LIST");
                if (configList != null && configList.contains(RomUpdateHelper.this.name)) {
                    loadConfig();
                }
            }
        }, new IntentFilter("oppo.intent.action.ROM_UPDATE_CONFIG_SUCCESS"));
    }

    public void setUpdaters(UpdateInfo current, UpdateInfo spare) {
        this.current = current;
        this.spare = spare;
    }

    /** Makes the folder that updated configs are dropped into. */
    public void initConfig() {
        File dir = dataFile.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            Log.w(name, "cannot create " + dir);
        }
    }

    /** Loads the config in force; a text the current updater allows is parsed by the spare, which then takes over. */
    public void loadConfig() {
        File file = dataFile.exists() ? dataFile : systemFile;
        try {
            String content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            if (current.allowUpdate(content)) {
                spare.parseConfig(content);
                UpdateInfo parsed = spare;
                spare = current;
                current = parsed;
            }
        } catch (Exception e) {
            logError("cannot load " + file, e);
        }
    }

    public void logError(String msg, Throwable e) {
        Log.e(name, msg, e);
    }

    public abstract static class UpdateInfo {
        protected long currentVersion;

        public abstract boolean allowUpdate(String content);

        public abstract void parseConfig(String content);
    }
}
