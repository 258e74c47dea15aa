/*
 * Applies config entries tagged "Node" by writing a string value into the file at a given path.
 * The constructor hands an anonymous ConfigUpdateCallback to the inherited
 * registerConfigUpdateCallback. When onConfigParse later receives a Node element, it reads the
 * path and value from the parser's current element and passes them to writeNodeValue.
 * writeNodeValue opens the file, writes the value as UTF-8 bytes and closes the stream. Exceptions
 * are logged rather than thrown; other throwables are rethrown after the stream is closed.
 */
package com.coloros.exsystemservice.additional;

import android.content.Context;
import android.util.Slog;

import java.io.File;
import java.io.FileOutputStream;

import org.xmlpull.v1.XmlPullParser;

public class NodeConfigExecutor extends AdditionalFunction {
    private static final String TAG = "NodeConfigExecutor";
    private AdditionalConfigRomUpdater.ConfigUpdateCallback configListener = new AdditionalConfigRomUpdater.ConfigUpdateCallback() {

        @Override // com.coloros.exsystemservice.additional.AdditionalConfigRomUpdater.ConfigUpdateCallback
        public void onConfigUpdate() {
            Slog.d(NodeConfigExecutor.TAG, "onConfigUpdate");
        }

        @Override // com.coloros.exsystemservice.additional.AdditionalConfigRomUpdater.ConfigUpdateCallback
        public void onConfigParse(String xmlTag, XmlPullParser parser) {
            Slog.d(NodeConfigExecutor.TAG, "onConfigParse, type:" + xmlTag);
            // Only elements tagged exactly "Node" are acted on; a null tag or any other tag is
            // only logged.
            if (xmlTag != null && xmlTag.equals("Node")) {
                Slog.v(NodeConfigExecutor.TAG, "check node");
                // Attributes are read by position, not by name, so the first attribute of the
                // element must be the path and the second the value; reordering them in the config
                // swaps the two.
                String path = parser.getAttributeValue(0);
                String value = parser.getAttributeValue(1);
                Slog.v(NodeConfigExecutor.TAG, "path " + path + " value " + value);
                NodeConfigExecutor.this.writeNodeValue(path, value);
            }
        }
    };

    public NodeConfigExecutor(Context context) {
        super(context);
        registerConfigUpdateCallback(this.configListener);
    }

    private void writeNodeValue(String path, String value) {
        FileOutputStream fos = null;
        try {
            try {
                Slog.v(TAG, "write " + path + " " + value);
                // FileOutputStream opened without append truncates an existing file, so the target
                // ends up holding exactly the new value, with no newline added.
                fos = new FileOutputStream(new File(path));
                fos.write(value.getBytes("utf-8"));
                try {
                    fos.close();
                    return;
                } catch (Exception e) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("wirte Node close error : ");
                    sb.append(e.toString());
                    Slog.v(TAG, sb.toString());
                }
            } catch (Exception e) {
                // Covers a failed open as well as a failed write; fos is still null if the
                // constructor threw, which is why close is guarded.
                Slog.v(TAG, "wirte Node error : " + e.toString());
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (Exception closeError) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("wirte Node close error : ");
                        sb.append(closeError.toString());
                        Slog.v(TAG, sb.toString());
                    }
                }
            }
        } catch (Throwable t) {
            // Reached only for throwables that are not Exceptions; the stream is closed before the
            // throwable is rethrown to the caller.
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                    Slog.v(TAG, "wirte Node close error : " + e.toString());
                }
            }
            throw t;
        }
    }
}
