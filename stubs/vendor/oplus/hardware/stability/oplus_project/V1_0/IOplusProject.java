// Stand-in for the vendor project HAL (HIDL vendor.oplus.hardware.stability.oplus_project@1.0::IOplusProject),
// a device: a plain production device, engineering version 0.
package vendor.oplus.hardware.stability.oplus_project.V1_0;

public class IOplusProject {
    private static final IOplusProject SERVICE = new IOplusProject(0);

    private final int engVersion;

    private IOplusProject(int engVersion) {
        this.engVersion = engVersion;
    }

    public static IOplusProject getService() {
        return SERVICE;
    }

    public int get_eng_version() {
        return engVersion;
    }
}
