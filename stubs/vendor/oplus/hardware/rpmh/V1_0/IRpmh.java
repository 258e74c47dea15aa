// Stand-in for the vendor RPMH HAL: getProcInfo answers with the content of the requested node
// read from a folder of the run (Java property "vendor.rpmh.root", default "rpmh" in the working
// directory) instead of the device's kernel node.
package vendor.oplus.hardware.rpmh.V1_0;

import android.os.IHwBinder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class IRpmh {
    public interface getProcInfoCallback {
        void onValues(int status, String data);
    }

    private static final IRpmh INSTANCE = new IRpmh();

    public static IRpmh getService() {
        return INSTANCE;
    }

    public boolean linkToDeath(IHwBinder.DeathRecipient recipient, long cookie) {
        return true;
    }

    public boolean unlinkToDeath(IHwBinder.DeathRecipient recipient) {
        return true;
    }

    public void getProcInfo(String path, getProcInfoCallback callback) {
        File node = new File(System.getProperty("vendor.rpmh.root", "rpmh"), path);
        try {
            callback.onValues(0, new String(Files.readAllBytes(node.toPath())));
        } catch (IOException e) {
            callback.onValues(-1, null);
        }
    }
}
