/*
 * Grants permission for a 3000-byte package, uploads it and checks it is saved as rw-r--r--, then
 * shows that a size mismatch (3000 announced, 100 sent) answers 409 and clears the pending update.
 */
package com.motorola.android.hostdeviceagent.http.apihandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

/** The package is saved readable; a failed size check tells the update service. */
public class PackageUploadTest extends UpgradeJob {
    @Test
    public void packageIsSavedAndABadCopyIsReported() throws Exception {
        permission(3000);
        assertReply("HTTP/1.1 200 OK.*pkg.zip\"}}\n", uploadPackage("filename=\"pkg.zip\"", 3000));
        assertEquals("rw-r--r--", PosixFilePermissions.toString(
                Files.getPosixFilePermissions(new File(mApp.getFilesDir(), "pkg.zip").toPath())));
        // The accepted upload leaves the update service pending until the bad one clears it.
        assertTrue(host.updateService().isPending());

        assertReply("HTTP/1.1 409 Conflict.*", uploadPackage("filename=\"bad.zip\"; v=t; s=3000", 100));
        host.until(() -> !host.updateService().isPending());
    }
}
