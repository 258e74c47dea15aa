// Stand-in for the maker's mirage window options: the settings of a cast, carried in a Bundle.
package com.oplus.miragewindow;

import android.os.Bundle;

public class OplusMirageOptions {
    static final String KEY_DISPLAY_ID = "mirage_display_id";
    static final String KEY_CAST_MODE = "mirage_cast_mode";
    static final String KEY_MOVE_TO_FRONT = "mirage_move_to_front";

    private final Bundle bundle = new Bundle();

    public static OplusMirageOptions makeBasic() {
        return new OplusMirageOptions();
    }

    public void setDisplayId(int displayId) {
        bundle.putInt(KEY_DISPLAY_ID, displayId);
    }

    public void setCastMode(int castMode) {
        bundle.putInt(KEY_CAST_MODE, castMode);
    }

    public void setMoveToFront(boolean moveToFront) {
        bundle.putBoolean(KEY_MOVE_TO_FRONT, moveToFront);
    }

    public Bundle toBundle() {
        return new Bundle(bundle);
    }
}
