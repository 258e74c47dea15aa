package com.coloros.backgroundstream.rus;

import android.util.Log;

import com.oplus.backgroundstream.OplusBackgroudStreamRUSConfig;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.util.List;

/**
 * Writes and reads the background stream package list: one {@code <item>} element per package
 * inside the list's own element.
 */
public class ServiceHelper {
    private static final String TAG = "OplusBackgroundStreamServiceHelper";
    private static final String ITEM = "item";
    private static final ServiceHelper INSTANCE = new ServiceHelper();

    public static ServiceHelper getInstance() {
        return INSTANCE;
    }

    /** Writes the config's packages; the caller has opened the element named tag. */
    public void writePackageList(XmlSerializer serializer, OplusBackgroudStreamRUSConfig config, String tag)
            throws IOException {
        for (String pkg : config.getPkgList()) {
            serializer.startTag(null, ITEM);
            serializer.text(pkg);
            serializer.endTag(null, ITEM);
        }
        Log.d(TAG, "wrote " + config.getPkgList().size() + " packages to " + tag);
    }

    /**
     * Adds the text of each item inside the list element the parser stands on, and leaves the
     * parser on that element's end tag.
     */
    public void readPackageList(XmlPullParser parser, List<String> pkgList)
            throws XmlPullParserException, IOException {
        int depth = parser.getDepth();
        int eventType;
        while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT
                && (eventType != XmlPullParser.END_TAG || parser.getDepth() > depth)) {
            if (eventType == XmlPullParser.START_TAG && ITEM.equals(parser.getName())) {
                String pkg = parser.nextText().trim();
                if (!pkg.isEmpty()) {
                    pkgList.add(pkg);
                }
            }
        }
    }
}
