package com.motorola.android.hostdeviceagent.http.apihandler;

import org.junit.Test;

/** The update service is free until an upload permission is granted. */
public class UpgradeStatusTest extends UpgradeJob {
    @Test
    public void statusIsFreeUntilAPermissionIsGranted() throws Exception {
        assertReply("HTTP/1.1 200 OK.*\\{\"status\":\"free\"}\n", get(1));
        permission(10);
        assertReply("HTTP/1.1 200 OK.*\\{\"status\":\"busy\"}\n", get(1));
        assertReply("HTTP/1.1 400 Bad Request.*Unsupported GET command", get(9));
    }
}
