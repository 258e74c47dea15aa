/*
 * Keeps one shared background-stream config object in memory and mirrors it to an XML file under
 * the app data directory. setConfig swaps the in-memory object under the lock and posts message 1
 * to a dedicated HandlerThread, whose handler calls persistConfig to serialize it through
 * AtomicFile. Reads never use the in-memory field: getConfig and readConfig parse the file when it
 * exists and otherwise fall back to a bundled XML resource. A read made right after setConfig can
 * therefore return the older file contents until the worker has run. setContext must be called
 * before any read or write, since every file path is built from context.getDataDir().
 */
package com.oplus.backgroundstream;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.security.KeyStore;
import android.util.AtomicFile;
import android.util.Log;
import android.util.Slog;
import android.util.Xml;

import com.coloros.backgroundstream.rus.ServiceHelper;
import com.coloros.exsystemservice.R;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class BackgroundStreamConfigManager {
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed instance
     * to other threads.
     */
    private static volatile BackgroundStreamConfigManager instance = null;
    /**
     * Last config handed to setConfig, read and replaced only while holding lock; it starts as an
     * empty config.
     */
    private OplusBackgroudStreamRUSConfig config = null;
    /**
     * Guards config: setConfig waits while a write is in progress, and the writer serializes one
     * consistent reference for the whole document.
     */
    private final Object lock = new Object();
    private Context context;
    private Handler handler;
    private Handler workerHandler;
    private HandlerThread thread;

    private BackgroundStreamConfigManager() {
        this.config = new OplusBackgroudStreamRUSConfig();
        this.handler = new Handler();
        // The thread is started in the constructor and never quit, so the single instance owns one
        // long-lived worker looper for file writes.
        this.thread = new HandlerThread("OplusBackgroundStreamRUSManager");
        this.thread.start();
        this.workerHandler = new Handler(this.thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // what == 1: write the current config to disk
                if (msg.what == 1) {
                    BackgroundStreamConfigManager.this.persistConfig();
                }

            }
        };
    }

    /**
     * Lazily creates the singleton; the second null check inside the class lock stops two threads
     * that both saw null from building two managers and two worker threads.
     */
    public static BackgroundStreamConfigManager getInstance() {
        if (instance == null) {
            synchronized (BackgroundStreamConfigManager.class) {
                if (instance == null) {
                    instance = new BackgroundStreamConfigManager();
                }
            }
        }

        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setConfig(OplusBackgroudStreamRUSConfig config) {
        Log.i("OplusBackgroundStreamRUSManager", "setBackgroundStreamConfig start");
        synchronized(this.lock) {
            // The caller's object is stored by reference, so changes the caller makes to it before
            // the queued write runs appear in the written file.
            this.config = config;
            Log.i("OplusBackgroundStreamRUSManager", "setBackgroundStreamConfig: " + this.config.toString());
            Message msg = Message.obtain();
            msg.what = 1;
            // Each call queues its own write message; several quick calls lead to several writes,
            // each serializing whatever config is current when it runs.
            this.workerHandler.sendMessage(msg);
        }

        Log.i("OplusBackgroundStreamRUSManager", "setBackgroundStreamConfig end");
    }

    /**
     * Runs on the worker thread; holding lock for the whole write means a concurrent setConfig
     * blocks until the file write finishes.
     */
    private void persistConfig() {
        synchronized(this.lock) {
            this.writeConfigFile(this.config);
        }
    }

    /**
     * Public and unsynchronized, so direct callers bypass lock and the worker queue. The output is
     * a filter-conf root holding version, filter-name, background_stream_switch and
     * support_pkg_list, with the list body delegated to ServiceHelper.
     */
    public void writeConfigFile(OplusBackgroudStreamRUSConfig config) {
        Log.i("OplusBackgroundStreamRUSManager", "writeBackgroundStreamConfigFile start path:app_config/sys_background_stream_config.xml");
        File directory = new File(this.context.getDataDir(), "app_config/");
        if (!directory.exists()) {
            Log.i("OplusBackgroundStreamRUSManager", "mkdir for path: " + directory.toString());
            // If the directory cannot be created, nothing is written and the method returns after
            // logging.
            if (!directory.mkdirs()) {
                Log.e("OplusBackgroundStreamRUSManager", "mkdir failed for path: " + directory.toString());
                return;
            }
        }

        File file = new File(this.context.getDataDir(), "app_config/sys_background_stream_config.xml");
        Log.i("OplusBackgroundStreamRUSManager", "Failed create file " + file.toString());
        // An empty file is created first because the write below only runs when the file exists;
        // if creation fails, the exists check below skips the write entirely.
        if (!file.exists()) {
            Log.i("OplusBackgroundStreamRUSManager", "file :" + file.toString() + "is not exists");

            try {
                if (!file.createNewFile()) {
                    Log.i("OplusBackgroundStreamRUSManager", "Failed create file " + file.toString());
                }
            } catch (IOException e) {
                Log.i("OplusBackgroundStreamRUSManager", "failed create file " + e);
            }
        }

        if (file.exists()) {
            // finishWrite is reached only after the whole document has been serialized without an
            // exception. Any exception skips it and rolls the write back with failWrite.
            AtomicFile atomicFile = new AtomicFile(file);
            FileOutputStream fos = null;

            try {
                // AtomicFile keeps the previous contents recoverable until finishWrite commits the
                // new ones.
                fos = atomicFile.startWrite();
                XmlSerializer serializer = Xml.newSerializer();
                serializer.setOutput(fos, StandardCharsets.UTF_8.name());
                serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
                // The encoding argument is null, so the declaration uses the UTF-8 encoding
                // already given to setOutput; true marks the document standalone.
                serializer.startDocument(null, true);
                serializer.startTag(null, "filter-conf");
                serializer.startTag(null, "version");
                serializer.text(String.valueOf(config.getVersion()));
                serializer.endTag(null, "version");
                serializer.startTag(null, "filter-name");
                // String.valueOf turns a null filter name into the text "null", which a later read
                // stores back as the four-letter string "null" rather than null.
                serializer.text(String.valueOf(config.getFilterName()));
                serializer.endTag(null, "filter-name");
                serializer.startTag(null, "background_stream_switch");
                // Booleans are written as "true" or "false", the forms Boolean.parseBoolean
                // accepts when read back; any other text would read as false.
                serializer.text(String.valueOf(config.getBgStreamSwitch()));
                serializer.endTag(null, "background_stream_switch");
                serializer.startTag(null, "support_pkg_list");
                ServiceHelper.getInstance().writePackageList(serializer, config, "support_pkg_list");
                serializer.endTag(null, "support_pkg_list");
                serializer.endTag(null, "filter-conf");
                serializer.endDocument();
                atomicFile.finishWrite(fos);
            } catch (IllegalArgumentException e) {
                // Every catch branch logs and calls failWrite, discarding the partial output so
                // the earlier file contents stay in place.
                Slog.e("OplusBackgroundStreamRUSManager", "failed write file " + e);
                atomicFile.failWrite(fos);
            } catch (IllegalStateException e) {
                Slog.e("OplusBackgroundStreamRUSManager", "failed write file " + e);
                atomicFile.failWrite(fos);
            } catch (IOException e) {
                Slog.e("OplusBackgroundStreamRUSManager", "failed write file " + e);
                atomicFile.failWrite(fos);
            } catch (Exception e) {
                Slog.e("OplusBackgroundStreamRUSManager", "failed write file " + e);
                atomicFile.failWrite(fos);
            } finally {
                // fos stays null when startWrite itself threw, so nothing is closed in that case.
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        Slog.e("OplusBackgroundStreamRUSManager", "failed close stream " + e);
                    }
                }

            }
        }

    }

    /**
     * Returns a freshly parsed config from disk or defaults, not the in-memory object set by
     * setConfig.
     */
    public OplusBackgroudStreamRUSConfig getConfig() {
        OplusBackgroudStreamRUSConfig resultConfig = new OplusBackgroudStreamRUSConfig();
        Log.i("OplusBackgroundStreamRUSManager", "getBackgroundStreamConfig start");
        resultConfig = this.readConfig();
        return resultConfig;
    }

    /**
     * Picks the source by file existence alone: if the file exists but holds broken XML, the
     * partial result of parsing it is returned and the bundled defaults are not consulted.
     */
    public OplusBackgroudStreamRUSConfig readConfig() {
        Log.i("OplusBackgroundStreamRUSManager", "readBackgroundStreamConfig start");
        OplusBackgroudStreamRUSConfig resultConfig = new OplusBackgroudStreamRUSConfig();
        File directory = new File(this.context.getDataDir(), "app_config/");
        // A mkdirs failure is only logged; reading goes on and falls through to the defaults,
        // since the file cannot exist without its directory.
        if (!directory.exists()) {
            Log.i("OplusBackgroundStreamRUSManager", "mkdir for path: " + directory.toString());
            if (!directory.mkdirs()) {
                Log.e("OplusBackgroundStreamRUSManager", "mkdir failed for path: " + directory.toString());
            }
        }

        File file = new File(this.context.getDataDir(), "app_config/sys_background_stream_config.xml");
        if (file.exists()) {
            Log.e("OplusBackgroundStreamRUSManager", file.toString() + "not exit");
            resultConfig = this.readConfigFile(file.toString());
        } else {
            Log.e("OplusBackgroundStreamRUSManager", file.toString() + "is not exit");
            resultConfig = this.readDefaultConfig();
        }

        Log.i("OplusBackgroundStreamRUSManager", "readBackgroundStreamConfig end");
        return resultConfig;
    }

    /**
     * With no file at path the result is an empty config: version 0, null filter name, switch
     * false and an empty package list.
     */
    public OplusBackgroudStreamRUSConfig readConfigFile(String path) {
        OplusBackgroudStreamRUSConfig resultConfig = new OplusBackgroudStreamRUSConfig();
        File file = new File(path);
        if (!file.exists()) {
            Log.e("OplusBackgroundStreamRUSManager", "No config file in path:" + path);
            return resultConfig;
        } else {
            Log.i("OplusBackgroundStreamRUSManager", "readBackgroundStreamConfigFile start in path:" + path);
            this.parseConfigFile(file, resultConfig);
            return resultConfig;
        }
    }

    /**
     * Fills resultConfig in place, so on any exception the fields set before the failure stay set
     * and the rest keep their empty values. Tags other than the four known names, including the
     * filter-conf root, are skipped.
     */
    private void parseConfigFile(File file, OplusBackgroudStreamRUSConfig resultConfig) {
        FileInputStream inputStream = null;
        XmlPullParser parser = null;

        try {
            inputStream = new FileInputStream(file);

            try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                parser = factory.newPullParser();
                parser.setInput(inputStream, null);

                int eventType;
                do {
                    // next() advances one event at a time; nextText consumes the element's text
                    // and leaves the parser on its end tag, so the loop resumes after each handled
                    // element.
                    eventType = parser.next();
                    if (eventType == XmlPullParser.START_TAG) {
                        String name = parser.getName();
                        if (name != null && !name.isEmpty()) {
                            switch(name) {
                                case "version":
                                    // A non-numeric version such as "v2" throws
                                    // NumberFormatException, which the catch below takes, ending
                                    // the parse; tags after it are not read.
                                    resultConfig.setVersion(Integer.parseInt(parser.nextText()));
                                    break;
                                case "filter-name":
                                    resultConfig.setFilterName(String.valueOf(parser.nextText()));
                                    break;
                                case "background_stream_switch":
                                    resultConfig.setBgStreamSwitch(Boolean.parseBoolean(parser.nextText()));
                                    break;
                                case "support_pkg_list":
                                    // The live package list is passed in, so ServiceHelper appends
                                    // entries directly into resultConfig.
                                    ServiceHelper.getInstance().readPackageList(parser, resultConfig.getPkgList());
                                    break;
                            }
                        }
                    }
                } while (eventType != XmlPullParser.END_DOCUMENT);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    // These closing steps run whether parsing succeeded or not; the parser is
                    // closed only if its implementation is Closeable.
                    if (parser instanceof Closeable) {
                        ((Closeable)parser).close();
                    }

                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException e) {
                    Log.e("OplusBackgroundStreamRUSManager", "Failed to close!");
                    e.printStackTrace();
                }

            }

        } catch (Exception e) {
            // Reached when opening the file fails, for example if it vanished after the exists
            // check; the config then stays empty.
            e.printStackTrace();
        }
    }

    /**
     * Parses the bundled default XML resource with the same tag rules as parseConfigFile. Only
     * XML, IO and missing-resource errors are caught; a NumberFormatException from a bad version
     * escapes to the caller after finally closes the parser.
     */
    public OplusBackgroudStreamRUSConfig readDefaultConfig() {
        OplusBackgroudStreamRUSConfig resultConfig = new OplusBackgroudStreamRUSConfig();
        XmlResourceParser xrp = null;
        try {
            // The resource is resolved through the application context that KeyStore exposes, not
            // the context field, so this method by itself does not depend on setContext.
            xrp = KeyStore.getApplicationContext().getResources().getXml(R.xml.sys_background_stream_config);

            int eventType;
            do {
                eventType = xrp.next();
                if (eventType == XmlPullParser.START_TAG) {
                    String name = xrp.getName();
                    if (name != null && !name.isEmpty()) {
                        switch(name) {
                            case "version":
                                resultConfig.setVersion(Integer.parseInt(xrp.nextText()));
                                break;
                            case "filter-name":
                                resultConfig.setFilterName(String.valueOf(xrp.nextText()));
                                break;
                            case "background_stream_switch":
                                resultConfig.setBgStreamSwitch(Boolean.parseBoolean(xrp.nextText()));
                                break;
                            case "support_pkg_list":
                                ServiceHelper.getInstance().readPackageList(xrp, resultConfig.getPkgList());
                                break;
                        }
                    }
                }
            } while (eventType != XmlPullParser.END_DOCUMENT);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        } finally {
            if (xrp != null) {
                xrp.close();
            }

        }

        // Logs the result, whether complete, partial, or empty after a caught error.
        Log.d("OplusBackgroundStreamRUSManager", "parseConfigFromDefaultXml: " + resultConfig.toString());
        return resultConfig;
    }
}
