/*
 * Drives GET /status through curl against the running app and checks each c command: 1 for version
 * details, 2 for battery percent, 3 for df output, 4 for statfs of a partition and 5 for in-call
 * state. It also checks the 400 replies for missing, malformed, repeated or unknown commands.
 */
package com.motorola.android.hostdeviceagent.http.apihandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowStatFs;

import java.nio.file.Files;
import java.nio.file.Paths;

/** GET /status from the host PC. */
public class DeviceStatusHandlerTest extends RunningApp {
    /**
     * The JSON body starts four characters after the first CRLF CRLF, which ends the headers; a
     * non-200 reply fails the test with the whole reply as the message.
     */
    private JSONObject get(String query) throws Exception {
        String reply = host.curl("-i", host.url("/status?" + query));
        assertTrue(reply, reply.startsWith("HTTP/1.1 200 OK"));
        return new JSONObject(reply.substring(reply.indexOf("\r\n\r\n") + 4));
    }

    @Test
    public void deviceVersion() throws Exception {
        JSONObject version = get("c=1").getJSONObject("version");
        assertEquals(Build.ID, version.getString("Build ID"));
        assertEquals(Build.MODEL, version.getString("Model"));
        assertEquals("Unknown", version.getString("Device ID"));
        assertEquals(new String(Files.readAllBytes(Paths.get("/proc/version"))).trim(),
                version.getString("Kernel Version"));
    }

    @Test
    public void batteryLevelIsScaledToPercent() throws Exception {
        host.battery(45, 60);
        // A level of 45 on a scale of 60 gives 45 * 100 / 60 = 75 percent.
        assertEquals(75, get("c=2").getInt("battery"));
    }

    @Test
    public void diskFreeRunsDf() throws Exception {
        String all = get("c=3").getString("df");
        String root = get("c=3&p=/").getString("df");
        assertTrue(all, all.startsWith("Filesystem"));
        // Restricted to / the output has only the header line and one row, which ends with the
        // mount point.
        assertEquals(root, 2, root.split("\n").length);
        assertTrue(root, root.trim().endsWith(" /"));
    }

    @Test
    public void statFsOfAPartition() throws Exception {
        ShadowStatFs.registerStats("/data", 100, 50, 40);
        // The expected figures are 100, 60 and 40 blocks of 4096 bytes, so used is total minus
        // available blocks (100 - 40), not minus the 50 free ones.
        assertEquals("/data: 409600 bytes total, 245760 bytes used, 163840 bytes available",
                get("c=4&p=/data").getString("statfs"));
        assertReply("HTTP/1.1 400 Bad Request.*\r\n\r\nPartition not given", host.curl("-i", host.url("/status?c=4")));
    }

    @Test
    public void inCallState() throws Exception {
        assertEquals("false", get("c=5").getString("incall"));
        TelephonyManager tm = (TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertEquals("true", get("c=5").getString("incall"));
    }

    @Test
    public void missingBadOrUnknownCommandsAre400() throws Exception {
        // An empty query, an empty value, a non-numeric value and a repeated c all count as
        // invalid; --max-time bounds each request to ten seconds.
        for (String query : new String[] {"", "c=", "c=x", "c=1&c=2"}) {
            assertReply("HTTP/1.1 400 Bad Request.*Invalid GET request",
                    host.curl("-i", "--max-time", "10", host.url("/status?" + query)));
        }
        assertReply("HTTP/1.1 400 Bad Request.*Unsupported GET command", host.curl("-i", host.url("/status?c=9")));
    }
}
