/*
 * Covers GET c=2, the stored update result, and GET c=6, the recovery log, each consumed by one
 * read, and POST c=7, which asks for a bootloader reboot.
 */
package com.motorola.android.hostdeviceagent.http.apihandler;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.PowerManager;

import com.motorola.android.hostdeviceagent.CUS.CUS_Err;

import org.junit.Test;

/** Stored result and log, and the switch to fastboot. */
public class UpgradeHandlerTest extends UpgradeJob {
    @Test
    public void resultIsReadOnce() throws Exception {
        assertReply("HTTP/1.1 200 OK.*\\{\"status\":\"none\"}\n", get(2));
        updateResult(CUS_Err.ERR_OK, null);
        assertReply("HTTP/1.1 200 OK.*\\{\"status\":\"success\"}\n", get(2));
        // A repeated read after success is none again; an apply failure reads as fail.
        assertReply("HTTP/1.1 200 OK.*\\{\"status\":\"none\"}\n", get(2));
        updateResult(CUS_Err.ERR_APPLYFAIL, null);
        assertReply("HTTP/1.1 200 OK.*\\{\"status\":\"fail\"}\n", get(2));
    }

    @Test
    public void recoveryLogIsReadOnce() throws Exception {
        updateResult(CUS_Err.ERR_APPLYFAIL, "E: signature verification failed");
        assertReply("HTTP/1.1 200 OK.*\r\n\r\nE: signature verification failed\n", get(6));
        // Once served, the log is gone and the same request answers 404.
        assertReply("HTTP/1.1 404 Not Found.*The log file does not exist", get(6));
    }

    @Test
    public void fastbootAsksForARebootToTheBootloader() throws Exception {
        // The request answers 500 even though the power manager shadow records a reboot with
        // reason bootloader.
        assertReply("HTTP/1.1 500 Internal Server Error.*Fails to reboot device", post("c=7"));
        assertEquals("bootloader", shadowOf((PowerManager) mApp.getSystemService(Context.POWER_SERVICE))
                .getRebootReasons().get(0));
    }
}
