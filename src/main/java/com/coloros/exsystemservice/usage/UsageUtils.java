/*
 * Decides whether a uid or package belongs to a system app, and converts between byte arrays, Byte
 * lists and zero-terminated strings. isCallerSystemApp takes the uid of the current binder caller
 * and passes it to isSystemAppUid, which calls isSystemAppByPkgName for each package sharing that
 * uid. Logging in these checks is on when either of two system properties is set.
 */
package com.coloros.exsystemservice.usage;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Process;
import android.os.SystemProperties;
import android.util.Slog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class UsageUtils {
    private static final String TAG = "OplusUsageService.UsageUtils";
    private static final boolean DEBUG = SystemProperties.getBoolean("persist.sys.usage.debug",false);
    private static final boolean DEBUG_PANIC = DEBUG || SystemProperties.getBoolean("persist.sys.assert.panic",false);

    /**
     * Supplies the PackageManager for the uid checks.
     */
    private Context context;

    public UsageUtils(Context context){
        this.context = context;
    }


    public boolean isCallerSystemApp(){
        return isSystemAppUid(Binder.getCallingUid());
    }


    public boolean isSystemAppUid(int uid){
        // Uids below the first application uid count as system without a package lookup.
        if (uid < Process.FIRST_APPLICATION_UID) {
            if (DEBUG_PANIC) Slog.d(TAG,"isSystemApp system app, uid =" + uid);
            return true;
        } else {
            PackageManager packageManager = context.getPackageManager();
            String[] pkgs = packageManager.getPackagesForUid(uid);
            // When several packages share the uid, one system package is enough; a uid with no
            // packages at all is also treated as system.
            if(pkgs != null && pkgs.length != 0){
                for(int k = 0 ; k < pkgs.length;k++){
                    String pkgName = pkgs[k];
                    if(isSystemAppByPkgName(pkgName, packageManager)){
                        if(DEBUG_PANIC) Slog.d(TAG,"isSystemApp:"+pkgName);
                        return true;
                    }
                }
                if (DEBUG_PANIC) Slog.d(TAG,"not system app for uid:"+uid);
                return false;
            }
            else{
                if (DEBUG_PANIC) Slog.d(TAG,"isSystemApp, no pkgs for uid:" + uid);
                return true;
            }
        }
    }


    public boolean isSystemAppByPkgName(String packageName,PackageManager pkgManager){
        if(packageName != null){
            ApplicationInfo app = null;
            try{
                PackageInfo pkgInfo = pkgManager.getPackageInfo(packageName,0);
                if (pkgInfo != null) {
                    app = pkgInfo.applicationInfo;
                }
            }catch(PackageManager.NameNotFoundException e){
                if(DEBUG_PANIC) Slog.d(TAG,"isSystemAppByPkgName NameNotFoundException, return false");
                return false;
            }
            // A system app is one whose FLAG_SYSTEM bit is set; an unknown package or a null name
            // gives false.
            if(app != null && (app.flags & ApplicationInfo.FLAG_SYSTEM) != 0){
                if(DEBUG_PANIC) Slog.d(TAG,"isSystemAppByPkgName system app");
                return true;
            }
        }
        return false;
    }

    public static ArrayList<Byte> toByteList(byte[] raw) {
        // Null and empty input both give null, not an empty list; toByteArray does the same in the
        // other direction.
        if (raw != null && raw.length != 0) {
            ArrayList<Byte> arrayList = new ArrayList<Byte>();
            for (int i = 0; i < raw.length; i++) {
                // Inserts at index i, which is always the current end, so the order of raw is
                // kept.
                arrayList.add(i, raw[i]);
            }
            return arrayList;
        }
        return null;
    }
    public static byte[] toByteArray(List<Byte> value) {
        if (value != null && value.size() != 0) {
            byte[] raw = new byte[value.size()];
            for (int i = 0; i < value.size(); i++) {
                raw[i] = value.get(i).byteValue();
            }
            return raw;
        }
        return null;
    }
    public static String bytesToCString(byte[] temp) {
        if (temp != null && temp.length > 0) {
            int nTokenLen = temp.length;
            // Stops at the first zero byte: for five bytes whose third is zero, only the first two
            // are decoded as UTF-8, and with no zero byte the whole array is decoded.
            for (int nIndex = 0; nIndex < nTokenLen; nIndex++) {
                if (0 == temp[nIndex] ) {
                    nTokenLen = nIndex;
                    break;
                }
            }
            return new String(temp, 0, nTokenLen, StandardCharsets.UTF_8) ;
        } else {
            return null;
        }
    }

}
