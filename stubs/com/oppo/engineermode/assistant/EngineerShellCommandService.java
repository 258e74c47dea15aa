// Stand-in for the engineer-mode app's shell command service (another program): answers each command
// it gets with the arguments it ran.
package com.oppo.engineermode.assistant;

import android.app.Service;
import android.content.Intent;
import android.engineer.IEngineerCommand;
import android.engineer.IEngineerCommandCallback;
import android.engineer.IEngineerRemoteService;
import android.os.IBinder;
import android.os.RemoteException;

public class EngineerShellCommandService extends Service {
    private final IEngineerRemoteService.IEngineerRemoteServiceStub binder =
            new IEngineerRemoteService.IEngineerRemoteServiceStub() {
                @Override
                public void execute(IEngineerCommand command, IEngineerCommandCallback callback)
                        throws RemoteException {
                    callback.onResult("executed: " + String.join(" ", command.getArgs()));
                }
            };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
