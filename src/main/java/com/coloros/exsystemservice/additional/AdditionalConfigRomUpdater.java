/*
 * Loads a versioned XML config through the RomUpdateHelper base and passes each parsed value on to
 * registered callbacks, as a single shared instance. The base is given one system-image path and
 * one data-partition path, plus two VersionedConfigUpdater instances, and loading starts from
 * onSystemReady. Each updater accepts new content only when its version element is higher than the
 * version it holds. Parsing walks every start tag, records the version, and gives qualifying tags
 * to every callback with the parser positioned on the tag's text. After the parse ends,
 * onConfigUpdate is sent once.
 */
package com.coloros.exsystemservice.additional;

import android.content.Context;
import android.util.Log;
import android.util.Slog;
import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import com.coloros.romupdate.RomUpdateHelper;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AdditionalConfigRomUpdater extends RomUpdateHelper {

    /**
     * Contract for config consumers: onConfigParse runs once per qualifying start tag, with the
     * parser already moved past the tag; onConfigUpdate runs once after each parse attempt ends,
     * including a failed one.
     */
    public interface ConfigUpdateCallback {
        void onConfigUpdate();

        void onConfigParse(String type, XmlPullParser parser);
    }

    /**
     * Created lazily by getInstance; the Context from the first call is kept and contexts from
     * later calls are ignored.
     */
    private static AdditionalConfigRomUpdater instance = null;

    /**
     * Both updaters go to the base through setUpdaters, and each tracks its own currentVersion.
     */
    private VersionedConfigUpdater primaryUpdater = new VersionedConfigUpdater();
    private VersionedConfigUpdater secondaryUpdater = new VersionedConfigUpdater();

    /**
     * Kept in registration order with no duplicate check, so a callback registered twice is
     * notified twice.
     */
    private ArrayList<ConfigUpdateCallback> callbacks = new ArrayList<ConfigUpdateCallback>();

    private Context context = null;

    private AdditionalConfigRomUpdater(Context context) {
        // Arguments are the config name, the file shipped in the system image and the updated copy
        // under the data partition; RomUpdateHelper decides which one is read.
        super(context, "criticallog_config", "system/system_ext/etc/criticallog_config.xml",
                "data/oppo/log/rus_critical/criticallog_config.xml");
        this.context = context;
        setUpdaters(primaryUpdater, secondaryUpdater);
    }

    public static AdditionalConfigRomUpdater getInstance(Context context) {
        if (instance == null)
            instance = new AdditionalConfigRomUpdater(context);
        return instance;
    }

    public void onSystemReady() {
        Slog.d("AdditionalConfigRomUpdater", "onSystemReady");
        loadConfig();
    }

    /**
     * Null is logged and ignored; any other callback is appended.
     */
    public void registerConfigUpdateCallback(ConfigUpdateCallback callback) {
        if (callback == null) {
            Slog.e("AdditionalConfigRomUpdater",
                    "registerConfigUpdateCallback: illegal callback");
            return;
        }
        callbacks.add(callback);
    }

    private void notifyConfigUpdate() {
        if (callbacks.size() <= 0)
            return;

        // Callbacks run synchronously, in order, on the thread that is parsing.
        for (ConfigUpdateCallback cb : callbacks)
            cb.onConfigUpdate();
    }

    private void notifyConfigParse(String name, XmlPullParser parser) {
        if (callbacks.size() <= 0)
            return;

        for (ConfigUpdateCallback cb : callbacks)
            cb.onConfigParse(name, parser);
    }

    private class VersionedConfigUpdater extends RomUpdateHelper.UpdateInfo {
        public VersionedConfigUpdater() {
            super();
        }

        /**
         * Only the "version" tag changes currentVersion; text that is not numeric replaces the old
         * value with a fixed default rather than leaving it unchanged.
         */
        private void updateConfigVersion(String name, String value) {
            if ("version".equals(name)) {
                try {
                    currentVersion = Integer.parseInt(value);
                } catch (Exception e) {
                    Log.e("AdditionalConfigRomUpdater", "updateConfigVersion parse version faild",
                            e);
                    currentVersion = 20180101L;
                }
                Slog.d("AdditionalConfigRomUpdater",
                        hashCode() + " updateConfigVersion, type = " + name + ", value = " + value);
            }
        }

        /**
         * Example: content holding version 5 against currentVersion 3 is accepted; an equal
         * version is rejected, and so is content with no version tag, because readVersion returns
         * -1.
         */
        @Override
        public boolean allowUpdate(String content) {
            Slog.d("AdditionalConfigRomUpdater", "updateToThisVersion");
            long version = readVersion(content);
            if (version > currentVersion) {
                Log.d("AdditionalConfigRomUpdater",
                        "updateToThisVersion:allow to update to newer version");
                return true;
            } else {
                Log.w("AdditionalConfigRomUpdater",
                        "updateToThisVersion:not allow to update to lower version");
                return false;
            }
        }

        /**
         * Null content returns at once, and no callback is notified in that case.
         */
        @Override
        public void parseConfig(String content) {
            if (content == null) {
                return;
            }
            StringReader strReader = null;
            try {
                XmlPullParser parser = Xml.newPullParser();
                strReader = new StringReader(content);
                parser.setInput(strReader);
                for (int type = parser.getEventType();
                     // not END_DOCUMENT should goon
                     type != XmlPullParser.END_DOCUMENT;
                     type = parser.next()) {
                    if (type == XmlPullParser.START_DOCUMENT) {
                        continue;
                    }
                    // Only start tags matter; text and end tags are skipped by the loop's
                    // parser.next().
                    if (type == XmlPullParser.START_TAG) {
                        char[] tagName = parser.getName().toCharArray();
                        if (tagName == null) {
                            Log.w("AdditionalConfigRomUpdater",
                                    "parse res is null to:" + parser.getName());
                        } else if (tagName.length > 3) {
                            // Moves to the event after the start tag, normally its text, so
                            // getText gives the element's value to both updateConfigVersion and
                            // the callbacks.
                            parser.next();
                            updateConfigVersion(String.valueOf(tagName), parser.getText());
                            notifyConfigParse(String.valueOf(tagName), parser);
                        }
                    }
                }
            } catch (XmlPullParserException xmle) {
                AdditionalConfigRomUpdater.this.logError("Got execption parsing permissions.", xmle);
            } catch (IOException ioe) {
                AdditionalConfigRomUpdater.this.logError("Got execption parsing permissions.", ioe);
            } finally {
                if (strReader != null) {
                    try {
                        strReader.close();
                    } catch (Exception ioe) {
                        AdditionalConfigRomUpdater.this.logError("Got execption close permReader.", ioe);
                    }
                }
                Log.d("AdditionalConfigRomUpdater", "parse finish, informConfigUpdate....");
                AdditionalConfigRomUpdater.this.notifyConfigUpdate();
            }
        }

        /**
         * Returns the first version element's value as a long, or -1 for null content, a missing
         * tag or a parse/IO error.
         */
        private long readVersion(String content) {
            if (content == null)
                return -1;

            boolean found = false;
            long version = -1;
            StringReader strReader = null;
            try {
                XmlPullParser parser = Xml.newPullParser();
                strReader = new StringReader(content);
                parser.setInput(strReader);
                int type = parser.getEventType();
                while (type != XmlPullParser.END_DOCUMENT) {
                    if (type != XmlPullParser.START_DOCUMENT) {
                        if (type == XmlPullParser.START_TAG
                                && "version".equals(parser.getName())) {
                            // The parser.next() inside this log call is what moves the parser onto
                            // the text read on the next line; dropping the log statement would
                            // parse the tag instead.
                            Slog.d("AdditionalConfigRomUpdater",
                                    "eventType = " + parser.next() + ", text = " + parser.getText());
                            version = Integer.parseInt(parser.getText());
                            found = true;
                        }
                    }
                    // Stops at the first version tag; later tags are never read.
                    if (found)
                        break;
                    type = parser.next();
                }
            } catch (XmlPullParserException xmle) {
                AdditionalConfigRomUpdater.this.logError("Got execption parsing permissions.", xmle);
                version = -1;
            } catch (IOException ioe) {
                AdditionalConfigRomUpdater.this.logError("Got execption parsing permissions.", ioe);
                version = -1;
            } finally {
                if (strReader != null) {
                    try {
                        strReader.close();
                    } catch (Exception ioe) {
                        AdditionalConfigRomUpdater.this.logError("Got execption close permReader.", ioe);
                    }
                }
            }

            return version;
        }
    }
}
