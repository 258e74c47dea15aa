package com.calvofen.exfunction;

import android.content.pm.UserInfo;
import android.os.UserManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUserManager;

/**
 * Host behaviour Robolectric lacks (its UserManager creates no users): the maker's platform creates
 * the repair user under id 888, the id the repair-mode code switches to and removes.
 */
@Implements(UserManager.class)
public class RepairUserShadow extends ShadowUserManager {
    @Implementation
    protected UserInfo createUser(String name, int flags) {
        return getUserInfo(addUser(888, name, flags).getIdentifier());
    }
}
