// Stand-in for the maker's multi-user manager: the multi-system user is the user id that the
// property persist.sys.oplus.multi_system_user names, if any.
package com.oplus.multiuser;

import android.os.SystemProperties;

public class OplusMultiUserManager {
    private static final OplusMultiUserManager INSTANCE = new OplusMultiUserManager();

    public static OplusMultiUserManager getInstance() {
        return INSTANCE;
    }

    public boolean hasMultiSystemUser() {
        return getMultiSystemUserId() >= 0;
    }

    public int getMultiSystemUserId() {
        return SystemProperties.getInt("persist.sys.oplus.multi_system_user", -1);
    }
}
