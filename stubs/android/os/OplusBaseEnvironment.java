// Stand-in for the maker's partition paths: the region partition is, in runs, the folder my_region
// under the working directory.
package android.os;

import java.io.File;

public class OplusBaseEnvironment {
    public static File getMyRegionDirectory() {
        return new File("my_region");
    }
}
