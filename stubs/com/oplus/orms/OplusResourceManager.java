// Stand-in for the maker's resource manager (ORMS): each scene action it is given is logged under
// the tag "OplusResourceManager" instead of raising the device's performance levels.
package com.oplus.orms;

import android.util.Log;

import com.oplus.orms.info.OrmsSaParam;

public class OplusResourceManager {
    public static final String TAG = "OplusResourceManager";

    private final String owner;

    private OplusResourceManager(String owner) {
        this.owner = owner;
    }

    public static OplusResourceManager getInstance(Class<?> cls) {
        return new OplusResourceManager(cls.getName());
    }

    public void ormsSetSceneAction(OrmsSaParam param) {
        Log.i(TAG, owner + " scene=" + param.scene + " action=" + param.action + " timeout=" + param.timeout);
    }
}
