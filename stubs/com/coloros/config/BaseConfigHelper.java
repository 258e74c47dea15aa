// Stand-in for the maker's config helper: a named XML config whose custom copy overrides the default
// one; initConfig() picks the file in force, loadConfig() reads it and then calls onConfigChanged().
package com.coloros.config;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class BaseConfigHelper {
    private final String name;
    private final File defConfig;
    private final File customConfig;
    private File config;
    protected String content;

    public BaseConfigHelper(Context context, String name, String defConfig, String customConfig) {
        this.name = name;
        this.defConfig = new File(defConfig);
        this.customConfig = new File(customConfig);
    }

    public void initConfig() {
        config = customConfig.exists() ? customConfig : defConfig;
    }

    public void loadConfig() {
        try {
            content = new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.w(name, "cannot read " + config + ": " + e);
            return;
        }
        onConfigChanged();
    }

    public void onConfigChanged() {
        Log.d(name, "config loaded from " + config);
    }
}
