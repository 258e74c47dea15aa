/*
 * Sends raw binder transactions with the okillerservice token to the service published as
 * athenaservice and checks the effects on real processes of this Linux host. Each test starts a
 * sleeping child process to give the service an existing pid, and sets the calling uid to 1000
 * first. ShadowProcess records kills, the ActivityManager shadow records force stops per user, and
 * OplusActivityManager log lines carry the reported reason. Codes 101 and 103 kill one app by pid
 * or package, 202 kills a list of bundles, and 106, 201, 203 and 204 read scheduler, memory and
 * CPU figures compared with this JVM's /proc entries.
 */
package com.coloros.exsystemservice.killer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ServiceManager;
import android.system.OsConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowOs;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;
import java.util.function.Consumer;

/** The killer service through its published binder, on processes of this machine. */
@RunWith(RobolectricTestRunner.class)
public class KillerManagerServiceTest {
    /**
     * The test JVM's own pid, whose /proc entries feed the read-only queries.
     */
    private static final int JVM_PID = (int) ProcessHandle.current().pid();
    private Process child;

    @Before
    public void startChild() throws Exception {
        // A separate real process is needed because a tid that is only a thread of this JVM is not
        // killed.
        child = new ProcessBuilder("sleep", "60").start();
        ShadowBinder.setCallingUid(1000);
    }

    @After
    public void stopChild() {
        // Ends the child whether or not a test killed it.
        child.destroyForcibly();
    }

    private int childPid() {
        return (int) child.pid();
    }

    /**
     * Writes the token and then the arguments, transacts synchronously and rethrows any exception
     * the service wrote into the reply, so a SecurityException reaches assertThrows; the reply is
     * returned positioned at its first result.
     */
    private static Parcel call(int code, Consumer<Parcel> args) throws Exception {
        IBinder binder = ServiceManager.getService("athenaservice");
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken("okillerservice");
        args.accept(data);
        assertTrue(binder.transact(code, data, reply, 0));
        reply.readException();
        return reply;
    }

    /**
     * Argument layout shared by codes 101 and 103: uid, pid, package, flags and a 0, with only 103
     * adding a reason; returns the first int of the reply.
     */
    private static int killApp(int code, int uid, int pid, String pkg, int flags, int reason) throws Exception {
        return call(code, d -> {
            d.writeInt(uid);
            d.writeInt(pid);
            d.writeString(pkg);
            d.writeInt(flags);
            d.writeInt(0);
            if (code == 103) {
                d.writeInt(reason);
            }
        }).readInt();
    }

    /**
     * True when any OplusActivityManager line ends with the given text, so the expected text must
     * be the line's tail.
     */
    private static boolean reported(String reason) {
        return ShadowLog.getLogsForTag("OplusActivityManager").stream().anyMatch(item -> item.msg.endsWith(reason));
    }

    private static boolean forceStopped(String pkg, int userId) {
        ActivityManager am = RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class);
        return shadowOf(am).isPackageForceStoppedAsUser(pkg, userId);
    }

    @Test
    public void killAppKillsPidAndReportsReason() throws Exception {
        assertEquals(0, killApp(103, 10050, childPid(), "com.example.victim", 1, 3));
        assertTrue(ShadowProcess.wasKilled(childPid()));
        // Reason 3 appears as o-kill:3 at the end of the line, after the pid and uid that were
        // killed.
        assertTrue(reported("pid=" + childPid() + " uid=10050 level=13 type=15 o-kill:3"));
    }

    @Test
    public void killAppForceStopsPackageInUidsUser() throws Exception {
        // Uid 1010123 belongs to user 10, since 1010123 / 100000 = 10, so the force stop lands in
        // user 10 and not user 0; pid 0 with flags 2 takes the package path.
        killApp(103, 1010123, 0, "com.example.victim", 2, 3);
        assertTrue(forceStopped("com.example.victim", 10));
        assertFalse(forceStopped("com.example.victim", 0));
    }

    @Test
    public void legacyKillKillsPidOrForceStops() throws Exception {
        killApp(101, 10050, childPid(), "com.example.victim", 1, 0);
        assertTrue(ShadowProcess.wasKilled(childPid()));
        // The legacy code kills without writing any reason line.
        assertTrue(ShadowLog.getLogsForTag("OplusActivityManager").isEmpty());
        killApp(101, 10050, 0, "com.example.other", 2, 0);
        assertTrue(forceStopped("com.example.other", 0));
    }

    @Test
    public void callersWithoutThePermissionCannotKill() throws Exception {
        // Uid 10001 lacks the permission, so each kill code is refused and nothing is killed or
        // stopped.
        ShadowBinder.setCallingUid(10001);
        assertThrows(SecurityException.class, () -> killApp(103, 10050, childPid(), "com.example.victim", 1, 3));
        assertThrows(SecurityException.class, () -> killApp(101, 10050, 0, "com.example.other", 2, 0));
        assertThrows(SecurityException.class, () -> call(202, d -> d.writeTypedList(Arrays.asList(new Bundle()))));
        assertFalse(ShadowProcess.wasKilled(childPid()));
        assertFalse(forceStopped("com.example.other", 0));
    }

    @Test
    public void threadThatIsNotAProcessIsNotKilled() throws Exception {
        // Lists this JVM's thread ids and takes one that differs from its pid, a thread that is
        // not the process itself.
        String[] tids = new File("/proc/" + JVM_PID + "/task").list();
        int tid = Arrays.stream(tids).mapToInt(Integer::parseInt).filter(t -> t != JVM_PID).findFirst().getAsInt();
        killApp(103, 10050, tid, "com.example.victim", 1, 3);
        assertFalse(ShadowProcess.wasKilled(tid));
    }

    @Test
    public void killAppsKillsEachBundle() throws Exception {
        // One bundle names a process by pid with its own reason, the other a package in user 10;
        // both must be handled in one call.
        Bundle byPid = new Bundle();
        byPid.putInt("uid", 10060);
        byPid.putInt("pid", childPid());
        byPid.putString("procName", "com.example.a:remote");
        byPid.putInt("level", 1);
        byPid.putInt("reason", 55);
        Bundle byPackage = new Bundle();
        byPackage.putInt("userId", 10);
        byPackage.putString("packageName", "com.example.b");
        byPackage.putInt("level", 2);
        assertEquals(0, call(202, d -> d.writeTypedList(Arrays.asList(byPid, byPackage))).readInt());
        assertTrue(ShadowProcess.wasKilled(childPid()));
        // The bundle's reason 55 is reported as o-kill:55.
        assertTrue(reported("uid=10060 level=13 type=0 o-kill:55"));
        assertTrue(forceStopped("com.example.b", 10));
    }

    /**
     * Reads se.statistics.wait_count from the JVM's /proc sched file, or 0 when the line is
     * absent; the count only grows, so the service's value must fall between readings taken around
     * the call.
     */
    private static long kernelWaitCount() throws Exception {
        for (String line : Files.readAllLines(Paths.get("/proc/" + JVM_PID + "/sched"))) {
            if (line.startsWith("se.statistics.wait_count")) {
                return Long.parseLong(line.split(":")[1].trim());
            }
        }
        return 0;
    }

    @Test
    public void waitCountComesFromSched() throws Exception {
        long before = kernelWaitCount();
        long got = call(106, d -> d.writeInt(JVM_PID)).readLong();
        long after = kernelWaitCount();
        assertTrue(before <= got && got <= after);
    }

    @Test
    public void releaseMemoryComesFromStatus() throws Exception {
        Map<?, ?> memory = call(201, d -> d.writeList(Arrays.asList(JVM_PID))).readHashMap(null);
        // Code 201 maps each pid to a memory figure; a running JVM must give more than 1000.
        assertTrue((Long) memory.get(JVM_PID) > 1000);
    }

    @Test
    public void cpuTimesComeFromStat() throws Exception {
        ShadowOs.setSysconfValue(OsConstants._SC_CLK_TCK, 100); // host: the kernel's USER_HZ
        // Code 204 returns one pid's CPU time in milliseconds and 203 a map of them for a list of
        // pids.
        long one = call(204, d -> d.writeInt(JVM_PID)).readLong();
        Map<?, ?> many = call(203, d -> d.writeList(Arrays.asList(JVM_PID))).readHashMap(null);
        // The JVM's own CPU time in ms sets the bounds: the service's figure must exceed half of
        // it and be at most 100 ms above it; the map is read later, so its value can only be equal
        // or larger.
        long spent = ((OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getProcessCpuTime() / 1000000;
        assertTrue(one > spent / 2 && one <= spent + 100);
        assertTrue((Long) many.get(JVM_PID) >= one);
    }
}
