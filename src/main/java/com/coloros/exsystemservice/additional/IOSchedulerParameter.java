/*
 * Reads the "io_scheduler_noop" config flag and, after each parse, passes it to setIoScheduler,
 * which only logs "noop" or "cfq".
 */
package com.coloros.exsystemservice.additional;

import android.content.Context;
import android.util.Slog;

import org.xmlpull.v1.XmlPullParser;

public class IOSchedulerParameter extends AdditionalFunction {

    /**
     * Defaults to true and keeps its last parsed value when a later config lacks the tag.
     */
    private boolean ioSchedulerNoop = true;

    private AdditionalConfigRomUpdater.ConfigUpdateCallback configCallback = new AdditionalConfigRomUpdater.ConfigUpdateCallback() {

        @Override
        public void onConfigUpdate() {
            Slog.d("IOSchedulerParameter", "onConfigUpdate");
            IOSchedulerParameter.this.setIoScheduler(ioSchedulerNoop);
        }

        @Override
        public void onConfigParse(String name, XmlPullParser parser) {
            if ((name != null) && (name.equals("io_scheduler_noop"))) {
                Slog.d("IOSchedulerParameter", "onConfigParse, type:" + name);
                String text = parser.getText();
                // Only the exact text "false" selects cfq; anything else, including missing text,
                // selects noop.
                if ((text != null) && (text.equals("false"))) {
                    Slog.v("IOSchedulerParameter", "io_scheduler_noop false");
                    ioSchedulerNoop = false;
                } else {
                    Slog.v("IOSchedulerParameter", "io_scheduler_noop true");
                    ioSchedulerNoop = true;
                }
            }
        }
    };

    public IOSchedulerParameter(Context context) {
        super(context);
        registerConfigUpdateCallback(configCallback);
    }

    /**
     * Package-private and free of side effects beyond logging, so calling it repeatedly is
     * harmless.
     */
    void setIoScheduler(boolean ioSchedulerNoop) {
        if (ioSchedulerNoop == true) {
            Slog.v("IOSchedulerParameter", "write noop");
        } else {
            Slog.v("IOSchedulerParameter", "write cfq");
        }
    }
}
