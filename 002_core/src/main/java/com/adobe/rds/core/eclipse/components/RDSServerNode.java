/*
 * A TreeParent node that keeps the RDSServer it stands for next to its display name and always
 * uses the IMG_OBJ_ELEMENTS image key.
 */
package com.adobe.rds.core.eclipse.components;

import com.adobe.rds.core.RDSServer;

public class RDSServerNode extends TreeParent {
    private RDSServer server;

    public RDSServerNode(String name, RDSServer server) {
        super(name);
        this.setImageKey("IMG_OBJ_ELEMENTS");
        this.server = server;
    }

    public RDSServer getServer() {
        return server;
    }
}
