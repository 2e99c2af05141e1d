/*
 * Drives the upload-permission command through its replies in order, and the steps share one
 * pending upgrade. The busy reply depends on the ok reply just before it, so these steps cannot be
 * reordered.
 */
package com.motorola.android.hostdeviceagent.http.apihandler;

import android.os.Build;

import org.junit.Test;
import org.robolectric.shadows.ShadowStatFs;

/** The upload permission depends on free space, the version and a pending upgrade. */
public class UploadPermissionTest extends UpgradeJob {
    @Test
    public void permissionIsOkLowspaceOrBusy() throws Exception {
        // Ten available blocks of 4096 bytes make 40960 bytes, so a 50000-byte upload gives
        // lowspace while 10 bytes fits.
        ShadowStatFs.registerStats(mApp.getFilesDir(), 10, 10, 10);
        assertReply("HTTP/1.1 200 OK.*\\{\"status\":\"lowspace\"}\n", permission(50000));
        // A target version equal to the running build is refused as invalid.
        assertReply("HTTP/1.1 500 .*Invalid version", post("c=3", "size=10", "dstver=" + Build.ID));
        assertReply("HTTP/1.1 200 OK.*\\{\"status\":\"ok\"}\n", permission(10));
        assertReply("HTTP/1.1 200 OK.*\\{\"status\":\"busy\"}\n", permission(10));
        assertReply("HTTP/1.1 400 Bad Request.*Invalid size", post("c=3", "size=ten", "dstver=NEXT"));
        assertReply("HTTP/1.1 400 Bad Request.*Missing dstver", post("c=3", "size=10"));
        assertReply("HTTP/1.1 400 Bad Request.*Unsupported POST command", post("c=9"));
    }
}
