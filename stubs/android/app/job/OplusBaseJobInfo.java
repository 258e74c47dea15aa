// Stand-in for the maker's JobInfo base: the job extras its JobInfo.Builder inherits from BaseBuilder.
package android.app.job;

public class OplusBaseJobInfo {

    /**
     * The maker's fields of a JobInfo.Builder (the maker's JobInfo.Builder extends this class).
     */
    public static class BaseBuilder {
        boolean mRequiresBattIdle;
        int mBattIdleState;
        boolean mIsOppoJob;
        String mOppoExtraStr;
        boolean mRequiresProtectFore;
        int mProtectForeType;
        boolean mHasCpuConstraint;

        void setRequiresBattIdle(boolean requiresBattIdle, int state) {
            mRequiresBattIdle = requiresBattIdle;
            mBattIdleState = state;
        }
    }
}
