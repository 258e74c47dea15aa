package com.coloros.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A named XML config shipped at an OTA path that a copy at a data path overrides. init() picks the
 * file in force, loadConfig() reads it and then calls onConfigUpdated().
 */
public class XmlConfigHelper {
    private static final String TAG = "XmlConfigHelper";
    private final String name;
    private final File otaXmlFile;
    private final File dataXmlFile;
    private File configFile;
    protected String content;

    public XmlConfigHelper(Context context, String name, String otaXmlPath, String dataXmlPath) {
        this.name = name;
        this.otaXmlFile = new File(otaXmlPath);
        this.dataXmlFile = new File(dataXmlPath);
    }

    public void init() {
        configFile = dataXmlFile.exists() ? dataXmlFile : otaXmlFile;
    }

    public void loadConfig() {
        try {
            content = new String(Files.readAllBytes(configFile.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.w(TAG, name + ": cannot read " + configFile + ": " + e);
            return;
        }
        onConfigUpdated();
    }

    public void onConfigUpdated() {
        Log.d(TAG, name + ": config loaded from " + configFile);
    }
}
