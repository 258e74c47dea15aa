/*
 * Reads and writes OEM-specific job constraints on a JobInfo.Builder by reflection, through static
 * helpers that take the builder as their first argument. Each BuilderNative method first checks
 * the running platform version and throws UnSupportedApiVersionException if it is too old. Only
 * after that check does it touch ReflectInfo, whose static block binds the handle fields against
 * the OEM base builder and JobInfo.Builder classes. Because Java initializes ReflectInfo on its
 * first use, that binding runs only once some version check has passed.
 */
package com.heytap.compat.app.job;

import android.app.job.JobInfo;
import android.app.job.OplusBaseJobInfo;

import com.heytap.compat.annotation.Oem;
import com.heytap.compat.utils.util.UnSupportedApiVersionException;
import com.heytap.compat.utils.util.VersionUtils;
import com.heytap.reflect.MethodName;
import com.heytap.reflect.RefBoolean;
import com.heytap.reflect.RefClass;
import com.heytap.reflect.RefInt;
import com.heytap.reflect.RefMethod;
import com.heytap.reflect.RefObject;

/**
 * A wrapper class of {@link android.app.job.JobInfo}.
 */
public class JobInfoNative {
    private static final String TAG = "JobInfoNative";

    private JobInfoNative() {
    }

    /**
     * Public and mutable rather than final constants; TYPE_PROTECT_FORE_FRAME has no initializer,
     * so as declared here it holds Java's default of 0.
     */
    @Oem
    public static int TYPE_PROTECT_FORE_NET = 0x01;
    @Oem
    public static int TYPE_PROTECT_FORE_FRAME;

    /**
     * Holds stateless static helpers; each one operates on whatever builder instance it is given.
     */
    public static final class BuilderNative {
        private BuilderNative() {
        }

        /**
         * Set standby status constraint on job.
         *
         * @param requiresBattIdle Whether, when the job comes ready, the device must be in battery
         *                         idle mode.
         * @throws UnSupportedApiVersionException before N_MR1
         */
        @Oem
        public static void setRequiresBattIdle(JobInfo.Builder builder, boolean requiresBattIdle, int state) throws
                UnSupportedApiVersionException {
            // The check comes before any ReflectInfo access, so on older versions ReflectInfo is
            // never initialized.
            if (!VersionUtils.isN_MR1()) {
                throw new UnSupportedApiVersionException("not supported before N_MR1");
            }
            // Invokes the bound (boolean, int) method rather than writing a field as the other
            // setters do; state is passed through unchanged.
            ReflectInfo.setRequiresBattIdle.call(builder, requiresBattIdle, state);
        }

        /**
         * Whether set standby status constraint on job.
         *
         * @throws UnSupportedApiVersionException before N_MR1
         */
        @Oem
        public static boolean getRequiresBattIdle(JobInfo.Builder builder) throws UnSupportedApiVersionException {
            if (!VersionUtils.isN_MR1()) {
                throw new UnSupportedApiVersionException("not supported before N_MR1");
            }
            // Reads the backing field directly instead of calling a getter method.
            return ReflectInfo.mRequiresBattIdle.get(builder);
        }

        /**
         * Mark this job is color job
         *
         * @throws UnSupportedApiVersionException before Q
         */
        @Oem
        public static void setColorJob(JobInfo.Builder builder, boolean isOppoJob) throws UnSupportedApiVersionException {
            // Every remaining helper, from here on, requires Q instead of N_MR1.
            if (!VersionUtils.isQ()) {
                throw new UnSupportedApiVersionException("not supported before Q");
            }
            ReflectInfo.mIsOppoJob.set(builder, isOppoJob);
        }

        /**
         * Whether this job is color job
         *
         * @throws UnSupportedApiVersionException before Q
         */
        @Oem
        public static boolean getColorJob(JobInfo.Builder builder) throws UnSupportedApiVersionException {
            if (!VersionUtils.isQ()) {
                throw new UnSupportedApiVersionException("not supported before Q");
            }
            return ReflectInfo.mIsOppoJob.get(builder);
        }

        @Oem
        public static void setRequiresProtectFore(JobInfo.Builder builder, boolean requireProtect) throws UnSupportedApiVersionException {
            if (!VersionUtils.isQ()) {
                throw new UnSupportedApiVersionException("not supported before Q");
            }
            ReflectInfo.mRequiresProtectFore.set(builder, requireProtect);
        }

        /**
         * Writes the flag and then the type, for example (builder, true, TYPE_PROTECT_FORE_NET)
         * stores true and 1; the two-argument overload leaves the stored type as it was.
         */
        @Oem
        public static void setRequiresProtectFore(JobInfo.Builder builder, boolean requireProtect, int type) throws UnSupportedApiVersionException {
            if (!VersionUtils.isQ()) {
                throw new UnSupportedApiVersionException("not supported before Q");
            }
            ReflectInfo.mRequiresProtectFore.set(builder, requireProtect);
            ReflectInfo.mProtectForeType.set(builder, type);
        }

        @Oem
        public static boolean getRequiresProtectFore(JobInfo.Builder builder) throws UnSupportedApiVersionException {
            if (!VersionUtils.isQ()) {
                throw new UnSupportedApiVersionException("not supported before Q");
            }
            return ReflectInfo.mRequiresProtectFore.get(builder);
        }

        @Oem
        public static void setHasCpuConstraint(JobInfo.Builder builder, boolean hasConstraint) throws UnSupportedApiVersionException {
            if (!VersionUtils.isQ()) {
                throw new UnSupportedApiVersionException("not supported before Q");
            }
            ReflectInfo.mHasCpuConstraint.set(builder, hasConstraint);
        }

        @Oem
        public static boolean getHasCpuConstraint(JobInfo.Builder builder) throws UnSupportedApiVersionException {
            if (!VersionUtils.isQ()) {
                throw new UnSupportedApiVersionException("not supported before Q");
            }
            return ReflectInfo.mHasCpuConstraint.get(builder);
        }

        @Oem
        public static void setColorExtraStr(JobInfo.Builder builder, String extraStr) throws UnSupportedApiVersionException {
            if (!VersionUtils.isQ()) {
                throw new UnSupportedApiVersionException("not supported before Q");
            }
            ReflectInfo.mOppoExtraStr.set(builder, extraStr);
        }

        @Oem
        public static String getColorExtraStr(JobInfo.Builder builder) throws UnSupportedApiVersionException {
            if (!VersionUtils.isQ()) {
                throw new UnSupportedApiVersionException("not supported before Q");
            }
            return ReflectInfo.mOppoExtraStr.get(builder);
        }
    }

    /**
     * Holds the reflection handles shared by all BuilderNative methods; they are usable only after
     * the static block has run.
     */
    private static class ReflectInfo {

        /**
         * The annotation selects the target method by name and by its (boolean, int) parameter
         * types.
         */
        @MethodName(name = "setRequiresBattIdle"
                , params = {boolean.class, int.class})
        private static RefMethod<Void> setRequiresBattIdle;

        /**
         * Whether set standby status constraint on job.
         */
        private static RefBoolean mRequiresBattIdle;

        /**
         * Mark this job is color job
         */
        private static RefBoolean mIsOppoJob;

        /**
         * save extra info for color
         */
        private static RefObject<String> mOppoExtraStr;

        private static RefBoolean mRequiresProtectFore;

        private static RefBoolean mHasCpuConstraint;

        /**
         * Written only by the three-argument setRequiresProtectFore overload; no helper shown
         * reads it back.
         */
        private static RefInt mProtectForeType;

        static {
            // Bind the fields above to the OEM base builder first, then to the framework builder
            RefClass.load(ReflectInfo.class, OplusBaseJobInfo.BaseBuilder.class);
            RefClass.load(ReflectInfo.class, JobInfo.Builder.class);
        }
    }
}
