/*
 * Runs shell commands against the binder published under EngineerShellService.NAME and reads back
 * what it writes to the output descriptor. Before each test the engineer-mode component is mapped
 * to the binder of a locally created EngineerShellCommandService, and bindService connects at
 * once. The last test makes that component unbindable and expects empty output.
 */
package com.coloros.exsystemservice.engineer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.ServiceManager;

import com.oppo.engineermode.assistant.EngineerShellCommandService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** {@code cmd engineer_shell ...} through the binder the app published. */
@RunWith(RobolectricTestRunner.class)
public class EngineerShellCommandTest {
    private static final ComponentName ENGINEER_MODE = new ComponentName("com.oppo.engineermode",
            "com.oppo.engineermode.assistant.EngineerShellCommandService");
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void publishEngineerMode() {
        shadowOf(app).setComponentNameAndServiceForBindService(ENGINEER_MODE,
                new EngineerShellCommandService().onBind(null));
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);
    }

    private String shell(String... args) throws Exception {
        // stdout and stderr share one temp file, so the returned text is everything the command
        // printed.
        File out = File.createTempFile("engineer_shell", ".out");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            FileDescriptor fd = stream.getFD();
            ServiceManager.getService(EngineerShellService.NAME).shellCommand(FileDescriptor.in, fd, fd, args, null, null);
            return new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
        } finally {
            out.delete();
        }
    }

    @Test
    public void argsGoToEngineerModeAndItsAnswerIsPrinted() throws Exception {
        // Arguments starting with dashes go to engineer mode, and its reply is printed followed by
        // a newline.
        assertEquals("executed: --read-nv 550\n", shell("--read-nv", "550"));
    }

    @Test
    public void withoutDashesPrintsHelp() throws Exception {
        // An argument without leading dashes is not forwarded; the command prints its help
        // instead.
        assertTrue(shell("status").startsWith("Engineer shell commands:"));
    }

    @Test
    public void unreachableEngineerModeTimesOutWithoutOutput() throws Exception {
        shadowOf(app).declareComponentUnbindable(ENGINEER_MODE);
        // With the bind refused, the command gives up after its wait and prints nothing.
        assertEquals("", shell("--read-nv", "550"));
    }
}
