/*
 * Publishes the engineer shell binder when the service starts, so onStart must run before any
 * shell command can reach it. Each incoming command builds a new EngineerShellCommand with the
 * service context and hands it the binder itself, the three streams, the arguments, the callback
 * and the result receiver.
 */
package com.coloros.exsystemservice.engineer;

import android.content.Context;
import android.os.Binder;
import android.os.ResultReceiver;
import android.os.ShellCallback;

import com.coloros.exsystemservice.ColorSystemService;

import java.io.FileDescriptor;

/** Publishes the binder that runs {@link EngineerShellCommand} for {@code cmd engineer_shell}. */
public class EngineerShellService extends ColorSystemService {
    public static final String NAME = "engineer_shell";

    public EngineerShellService(Context context) {
        super(context);
    }

    @Override
    public void onStart() {
        // The anonymous Binder overrides only onShellCommand, so shell invocations are the only
        // calls it handles beyond the base Binder behaviour.
        publishBinderService(NAME, new Binder() {
            @Override
            public void onShellCommand(FileDescriptor in, FileDescriptor out, FileDescriptor err,
                    String[] args, ShellCallback callback, ResultReceiver resultReceiver) {
                // No command object is reused, so each invocation starts from a fresh
                // EngineerShellCommand.
                new EngineerShellCommand(getContext()).exec(this, in, out, err, args, callback, resultReceiver);
            }
        });
    }
}
