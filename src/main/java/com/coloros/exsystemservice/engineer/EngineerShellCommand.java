/*
 * Forwards a shell command to a separate engineer-mode service and prints its reply. onCommand
 * binds that service, and once it connects the connection callback hands the shell arguments to
 * the remote execute call. The remote result callback, a binder death or a RemoteException each
 * store a value in the shared PendingResult, which the shell thread waits on for up to 20 seconds.
 * The calling identity is cleared for the whole exchange and restored in the finally block.
 */
package com.coloros.exsystemservice.engineer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.engineer.IEngineerCommand;
import android.engineer.IEngineerCommandCallback;
import android.engineer.IEngineerRemoteService;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ShellCommand;
import android.text.TextUtils;
import android.util.Slog;

import com.coloros.exsystemservice.engineer.dci.PendingResult;

import java.io.PrintWriter;
import java.util.concurrent.TimeUnit;

public class EngineerShellCommand extends ShellCommand {

    private Context context;
    /**
     * Set when the service connects and set back to null when its binder dies.
     */
    private IEngineerRemoteService engineerService;
    /**
     * Created fresh for each command before binding, so the connection callbacks and the waiting
     * shell thread share one result slot per call.
     */
    private PendingResult<String> resultHolder;

    EngineerShellCommand(Context context) {
        this.context = context;
    }

    @Override
    public int onCommand(String cmd) {
        // Only input starting with "--" is forwarded; empty or other input prints the help and
        // returns 0.
        if (TextUtils.isEmpty(cmd) || !cmd.startsWith("--")) {
            onHelp();
            return 0;
        }
        PrintWriter pw = getOutPrintWriter();
        // The bind runs under this process's own identity rather than the shell caller's; finally
        // restores the id on every exit path.
        long id = Binder.clearCallingIdentity();
        resultHolder = new PendingResult<>(null);
        try {
            Slog.d("EngineerShell", "+++ s = " + cmd);
            // step 1. bind service in engineermode
            Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.oppo.engineermode",
                    "com.oppo.engineermode.assistant.EngineerShellCommandService"));
            // The connection callbacks arrive asynchronously, so the reply cannot be read here;
            // onCommand instead blocks on resultHolder below.
            context.bindService(intent, new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    // step 2. obtain remote engineer shell command interface
                    engineerService = IEngineerRemoteService.IEngineerRemoteServiceStub.asInterface(service);
                    try {
                        // If the remote process dies, a null result is stored for the waiting
                        // shell thread.
                        engineerService.asBinder().linkToDeath(new IBinder.DeathRecipient() {
                            @Override
                            public void binderDied() {
                                engineerService.asBinder().unlinkToDeath(this, 0);
                                engineerService = null;
                                resultHolder.setResult(null);
                            }
                        }, 0);
                        // step 3. execute command in remote service
                        if (engineerService != null) {
                            // getAllArgs passes the whole shell argument array, including the
                            // leading "--" command itself, wrapped in an IEngineerCommand.
                            engineerService.execute(new IEngineerCommand(getAllArgs()), new IEngineerCommandCallback.IEngineerCommandCallbackStub() {
                                @Override
                                public void onResult(String result) {
                                    Slog.i("EngineerShell", "onCommandHandled");
                                    resultHolder.setResult(result);
                                }
                            });
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        // A failed link or execute call stores null, which leads to nothing being
                        // printed.
                        resultHolder.setResult(null);
                    }
                    context.unbindService(this);
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    resultHolder.release();
                }
            }, Context.BIND_AUTO_CREATE);
            // Blocks the shell thread for at most 20 seconds, waiting for one of the callbacks
            // above to store a result.
            String result = resultHolder.awaitResult(20L, TimeUnit.SECONDS);
            // A null or empty reply prints nothing, and the command still returns 0.
            if (!TextUtils.isEmpty(result)) {
                pw.println(result);
            }
            Slog.d("EngineerShell", "--- s = " + cmd);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } finally {
            Binder.restoreCallingIdentity(id);
        }
        return 0;
    }

    @Override
    public void onHelp() {
        PrintWriter pw = getOutPrintWriter();
        pw.println("Engineer shell commands:");
        pw.println("  --<command> [args...]");
        pw.println("    Hands all arguments to the engineer-mode app and prints its answer.");
    }
}
