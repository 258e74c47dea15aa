// Stand-in for the maker's ORMS scene-action parameter: scene, action and timeout in ms.
package com.oplus.orms.info;

public class OrmsSaParam {
    public final String scene;
    public final String action;
    public final int timeout;

    public OrmsSaParam(String scene, String action, int timeout) {
        this.scene = scene;
        this.action = action;
        this.timeout = timeout;
    }
}
