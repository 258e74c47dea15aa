package com.coloros.appmanager;

import android.content.ComponentName;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

/**
 * One service's explicit start intent plus its strong and weak start conditions, each -1
 * (unchecked), 0 or 1.
 */
public class ColorStartServicesInfo {

    /** service class name. */
    private String className = null;
    /** service intent action.  */
    private String action = null;
    /** service's package name. */
    private String packageName = null;
    /** service's start intent.  */
    private Intent intent = null;
    /** current active time for strong trigger. */
    private long strongTime = 0;
    /** current active time for weak trigger. */
    private long weakTime = 0;
    /** this service can enable or disable. */
    private boolean forceDisabled = false;
    /** start state for strong trigger. */
    private int strongState = -1;  // -1:need to check    0:disable   1:enable
    /** start state for weak trigger. */
    private int weakState = -1;  // -1:need to check    0:disable   1:enable

    public ColorStartServicesInfo(String packageName, String action, String className){
        this.packageName = packageName;
        this.action = action;
        this.className = className;
        // The explicit component makes the intent reach exactly this class, even if other services
        // match the action.
        intent = new Intent(action);
        intent.setComponent(new ComponentName(packageName, className));
    }

    public Intent getIntent(){
        return intent;
    }

    public long getTime(){
        // The system user gets the strong-trigger time; other users get the weak-trigger time.
        if (ColorServicesInfoManager.getInstance().isSystemUser()) {
            return strongTime;
        } else {
            return weakTime;
        }
    }

    /**
     * Precedence is forceDisabled, then a set strong state (0 or 1 decides), then weak (only 0
     * blocks), then true. Example: strong 1 with weak 0 gives true; strong -1 with weak 0 gives
     * false.
     */
    public boolean shouldStart(){
        if (forceDisabled){
            return false;
        }

        // check strong
        if (strongState != -1){
            if (strongState == 0){
                return false;
            }else if (strongState == 1){
                return true;
            }
        }

        // check weak
        if (weakState != -1){
            if (weakState == 0){
                return false;
            }
        }

        return true;
    }

    public void setStrongTime(long time){
        strongTime = time;
    }

    public void setWeakTime(long time){
        weakTime = time;
    }

    public String getClassName(){
        return className;
    }

    /**
     * Set special state.
     * @param type is strong or weak
     * @param state the state to be set
     */
    public void setCondition(String type, boolean state){
        // A null or empty type is ignored.
        if (TextUtils.isEmpty(type)){
            return;
        }

        if (type.equals("strong")){
            setStrongState(state?1:0);
        }else if (type.equals("weak")){
            setWeakState(state?1:0);
        }else {
            Log.d("ColorStartServicesInfo","error !! condition state is illegal!!  " + type);
        }

    }

    /**
     * The strong state only moves toward 0: -1→1 and 1→0 are allowed, but 0 never changes again.
     */
    private void setStrongState(int state){
        if (strongState == 0){ // once disabled, the strong state stays disabled
            return;
        }

        strongState = state;
    }

    /**
     * The weak state only moves toward 1: -1→0 and 0→1 are allowed, but 1 never changes again.
     */
    private void setWeakState(int state){
        if (weakState == 1){ // once enabled, the weak state stays enabled
            return;
        }

        weakState = state;
    }

    /**
     * Set the service can enable or disable by force.
     * @param forced is force state
     */
    public void setForceDisabled(boolean forced){
        // Overrides both condition states in shouldStart, and unlike them it can be cleared again.
        forceDisabled = forced;
    }
}
