/*
 * Picks the newer of a cloud-delivered XML config and a locally cached copy, then applies it.
 * syncConfig fetches the remote XML from a content provider and the local text from a fixed file,
 * and compares the first version tag in each. It parses whichever one wins when that text is
 * non-empty. When the remote copy wins, or no local file exists, the remote text is also written
 * back to the local path. Parsing walks the document with a pull parser, passes per-package delay
 * times to the ColorServicesInfoManager singleton, overwrites static duration fields on AppConfig,
 * and finally hands three de-duplicated package lists to the same singleton.
 */
package com.coloros.appmanager.utils;

import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.util.Slog;

import com.coloros.appmanager.AppConfig;
import com.coloros.appmanager.AppManagerFileUtils;
import com.coloros.appmanager.ColorServicesInfoManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class AppManagerConfigParser {
    /**
     * Queried with a filtername selection; only the xml column of the first matching row is used.
     */
    private static final Uri remoteConfigUri = Uri.parse("content://com.nearme.romupdate.provider.db/update_list");
    private static final String TAG = "AppManager.AppManagerConfigParser";
    private static final String SYS_XML_FILE = "/data/oppo/coloros/appmanager/sys_appmanager_config.xml";
    /**
     * Used only to obtain a Context for the provider query; parsed values go to
     * ColorServicesInfoManager.getInstance() instead.
     */
    private ColorServicesInfoManager infoManager;

    public AppManagerConfigParser(ColorServicesInfoManager infoManager) {
        this.infoManager = infoManager;
    }

    /**
     * 用于更新配置文件(对比云端和本地配置文件版本，使用最新的配置文件)
     */
    public void updateConfig() {
        syncConfig();
    }

    private void syncConfig() {
        String filtername = "sys_appmanager_config";

        // The remote string is null when no row matches or when the query throws any exception.
        String xmlRemote = queryRemoteConfig(filtername);
        String xmlLocal = readLocalConfig(SYS_XML_FILE);

        //当远程及本地配置文件皆为空，直接返回
        if (TextUtils.isEmpty(xmlRemote) && TextUtils.isEmpty(xmlLocal)) {
            Slog.d(TAG, "remote and local config is not exist, so return");
            return;
        }

        // The branch is chosen by whether the file exists, not by whether its text was readable or
        // non-empty.
        if (AppManagerFileUtils.fileExists(SYS_XML_FILE)) {
            // Equal versions keep the local copy: local 3 against remote 3 takes the else branch,
            // while remote 4 wins. A missing or non-numeric version counts as 0.
            if (isRemoteNewer(xmlLocal, xmlRemote)) {
                if (!TextUtils.isEmpty(xmlRemote)) {
                    parseConfig(xmlRemote);
                }
                Slog.i(TAG, "remote list updated, update it to local");
                writeLocalConfig(xmlRemote, SYS_XML_FILE);
            } else {
                Slog.i(TAG, "local list is the latest, no need to update");
                //采用本地配置文件
                if (!TextUtils.isEmpty(xmlLocal)) {
                    parseConfig(xmlLocal);
                }
            }
        } else {
            //本地配置文件不存在，采用远程配置文件
            Slog.i(TAG, "local file not exist, update remote list to local");
            if (!TextUtils.isEmpty(xmlRemote)) {
                parseConfig(xmlRemote);
            }
            writeLocalConfig(xmlRemote, SYS_XML_FILE);
        }
    }

    /**
     * Applies one XML config text. Values are applied as each element is met, so an error part-way
     * leaves the earlier settings in effect. The three lists collected so far are still delivered
     * at the end, because the setters sit after the try block.
     */
    private void parseConfig(String content) {
        if (content == null) {
            Slog.d(TAG, "xmlString is null");
            return;
        }
        Slog.d(TAG, "start parseFile");
        InputStream inputStream = toInputStream(content);
        XmlPullParser parser = createParser(inputStream);
        List<String> persistentAppForbidList = new ArrayList<>();
        List<String> startAppForbidList = new ArrayList<>();
        List<String> persistentAppList = new ArrayList<>();
        // Returning here skips the setters at the end, so the singleton's previous lists stay
        // untouched when the text is empty or has no leading tag.
        if (parser == null) {
            Slog.d(TAG, "XmlPullParser is null");
            return;
        }
        try {
            int event;
            do {
                // createParser has already moved to the first start tag, so this next() moves past
                // it, and the outermost element's own name is never matched below.
                event = parser.next();
                if (event == XmlPullParser.START_TAG) {
                    if (parser.getName().equals("persistent_app_delay_time")) {
                        event = parser.next();
                        String packageName = parser.getAttributeValue(null, "packageName");
                        String delayTime = parser.getAttributeValue(null, "time");
                        if (packageName != null && delayTime != null) {
                            Long delay = Long.valueOf(delayTime);
                            ColorServicesInfoManager.getInstance().setPersistentAppDelayTime(packageName, delay);
                        }
                    } else if (parser.getName().equals("start_app_delay_time")) {
                        event = parser.next();
                        String packageName = parser.getAttributeValue(null, "packageName");
                        String delayTime = parser.getAttributeValue(null, "time");
                        if (packageName != null && delayTime != null) {
                            Long delay = Long.valueOf(delayTime);
                            ColorServicesInfoManager.getInstance().setStartAppDelayTime(packageName, delay);
                        }
                    } else if (parser.getName().equals("forbid_persistent_app")) {
                        event = parser.next();
                        String packageName = parser.getAttributeValue(null, "packageName");
                        // The contains() check drops repeated package names and keeps the
                        // first-seen order; the same rule applies to the other two lists.
                        if (packageName != null && !persistentAppForbidList.contains(packageName)) {
                            persistentAppForbidList.add(packageName);
                        }
                    } else if (parser.getName().equals("forbid_start_app")) {
                        event = parser.next();
                        String packageName = parser.getAttributeValue(null, "packageName");
                        if (packageName != null && !startAppForbidList.contains(packageName)) {
                            startAppForbidList.add(packageName);
                        }
                    } else if (parser.getName().equals("white_restart_app")) {
                        event = parser.next();
                        String packageName = parser.getAttributeValue(null, "packageName");
                        if (packageName != null && !persistentAppList.contains(packageName)) {
                            persistentAppList.add(packageName);
                            Slog.d(TAG, "parse white_restart_app packageName = " + packageName);
                        }
                    } else if (parser.getName().equals("service_restart_duartion")) {
                        // nextText() returns the element's text. Empty text is skipped, but
                        // whitespace or non-numeric text makes parseLong throw, which ends the
                        // whole parse through the catch below.
                        String base = parser.nextText();
                        if (!base.equals("")) {
                            Slog.d(TAG, "parse service_restart_duartion = " + base);
                            AppConfig.serviceRestartDuration = Long.parseLong(base);
                        }
                    } else if (parser.getName().equals("max_service_restart_duration")) {
                        String base = parser.nextText();
                        if (!base.equals("")) {
                            Slog.d(TAG, "parse max_service_restart_duration = " + base);
                            AppConfig.maxServiceRestartDuration = Long.parseLong(base);
                        }
                    } else if (parser.getName().equals("service_reset_run_duration")) {
                        String base = parser.nextText();
                        if (!base.equals("")) {
                            Slog.d(TAG, "parse service_reset_run_duration = " + base);
                            AppConfig.serviceResetRunDuration = Long.parseLong(base);
                        }
                    } else if (parser.getName().equals("service_restart_duration_factor")) {
                        String base = parser.nextText();
                        if (!base.equals("")) {
                            Slog.d(TAG, "parse service_restart_duration_factor = " + base);
                            // This value is read with parseInt, unlike the three Long fields
                            // above, so it must fit in an int.
                            AppConfig.serviceRestartDurationFactor = Integer.parseInt(base);
                        }
                    }
                }
            } while (event != XmlPullParser.END_DOCUMENT);
        } catch (Exception e) {
            // Any failure here, including a NumberFormatException from a delay or duration value,
            // stops the loop; there is no per-element recovery.
            Slog.d(TAG, "parse config file get error");
            e.printStackTrace();
        } finally {
            closeQuietly(inputStream);
        }

        ColorServicesInfoManager.getInstance().setPersistentAppForbidList(persistentAppForbidList);
        ColorServicesInfoManager.getInstance().setStartAppForbidList(startAppForbidList);
        ColorServicesInfoManager.getInstance().setPersistentAppList(persistentAppList);
    }

    private String queryRemoteConfig(String filtername) {
        if (TextUtils.isEmpty(filtername)) {
            return null;
        }

        Cursor cursor = null;
        String[] projection = {"xml"};
        try {
            // The selection wraps the name in double quotes, giving
            // filtername="sys_appmanager_config" for the call above.
            cursor = infoManager.getContext().getContentResolver().query(remoteConfigUri, projection, "filtername=\"" + filtername + "\"", null, null);
            if (cursor != null && cursor.getCount() > 0) {
                int columnIndex = cursor.getColumnIndex("xml");
                // Moves from before-first to row 0, so with several matching rows only the first
                // is read.
                cursor.moveToNext();
                return cursor.getString(columnIndex);
            } else {
                Slog.d(TAG, "remote config not exist");
                return null;
            }
        } catch (Exception e) {
            // Any exception from the provider is treated the same as a missing remote config.
            Slog.d(TAG, "We can not get remote app data from provider,because of" + e);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private String readLocalConfig(String filePath) {
        return AppManagerFileUtils.readFile(filePath);
    }


    /**
     * 获取内容xml版本号，对比内容xml版本号
     */
    public boolean isRemoteNewer(String localXml, String remoteXml) {
        long localVersionCode = getVersion(localXml);
        long remoteVersionCode = getVersion(remoteXml);

        Log.i(TAG, "local version : " + localVersionCode + " remote version : " + remoteVersionCode);

        // The comparison is strictly greater, so a tie, including two absent versions (0 against
        // 0), returns false.
        return remoteVersionCode > localVersionCode;
    }

    /**
     * Returns the text of the first version tag found anywhere in the document, matched
     * case-insensitively. Returns 0 on empty input, when there is no such tag, when its text is
     * not a bare number, or on XML or IO errors.
     */
    private long getVersion(String xmlContent) {
        if (TextUtils.isEmpty(xmlContent)) {
            return 0;
        }
        try {
            XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = parserFactory.newPullParser();
            parser.setInput(new StringReader(xmlContent));

            int eventType;
            while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG: {
                        String tagName = parser.getName();
                        if ("version".equalsIgnoreCase(tagName)) {
                            String versionAsString = parser.nextText();
                            return Long.parseLong(versionAsString);
                        }
                    }
                    break;
                    case XmlPullParser.END_TAG:
                    default:
                        // do nothing
                        break;
                }
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return 0;
    }

    private void writeLocalConfig(String contents, String path) {
        AppManagerFileUtils.writeFile(contents, path);
    }

    /**
     * Returns a parser positioned on the document's first start tag. nextTag() throws if the first
     * non-whitespace content is not a tag; null is then returned and parseConfig gives up.
     */
    private XmlPullParser createParser(InputStream inputStream) {
        if (inputStream != null) {
            XmlPullParser parser;
            try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                parser = factory.newPullParser();
                // Decodes with the platform default charset, the same one toInputStream used to
                // encode the bytes.
                InputStreamReader reader = new InputStreamReader(inputStream);
                parser.setInput(reader);
                parser.nextTag();
                return parser;
            } catch (Exception exception) {
                Slog.d(TAG, "get xml parser get error: " + exception);
                return null;
            }
        } else {
            return null;
        }
    }

    private InputStream toInputStream(String xmlString) {
        // Null or empty text yields null, which createParser passes through as a null parser.
        if (TextUtils.isEmpty(xmlString)) {
            return null;
        }
        return new ByteArrayInputStream(xmlString.getBytes());
    }

    /**
     * Close failures are swallowed; for the ByteArrayInputStream built above, close() has no
     * effect anyway.
     */
    private void closeQuietly(InputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (Exception e) {

            }
        }
    }
}
