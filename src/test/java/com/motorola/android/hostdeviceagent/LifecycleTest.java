package com.motorola.android.hostdeviceagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.PowerManager;

import device.DeviceHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.InputStream;
import java.net.Socket;

/** The USB LAN up broadcast starts the agent; the down broadcast stops it. */
@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {
    @Test
    public void linkUpServesTheHostPcAndLinkDownStopsTheService() throws Exception {
        DeviceHost host = new DeviceHost();
        host.start();
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        assertTrue(host.curl("-i", host.url("/meta")).startsWith("HTTP/1.1 200 OK"));

        // A client with the device's own address is closed unanswered
        int read = host.call(() -> {
            try (Socket s = new Socket(DeviceHost.address(), host.port())) {
                s.getOutputStream().write("GET /meta HTTP/1.1\r\n\r\n".getBytes());
                InputStream in = s.getInputStream();
                return in.read();
            }
        });
        assertEquals(-1, read);

        // An upload permission leaves a copy-failed notice for the link going down
        host.post("/upgrade", "c=3", "size=10", "dstver=NEXT");
        assertTrue(host.updateService().isPending());

        // Connections that end at once are still counted off, so the servers can be reaped
        host.curl("-o", "/dev/null", host.url("/none[1-300]"));

        host.stop();
        assertFalse(host.updateService().isPending());
        assertEquals("000", host.curl("-o", "/dev/null", "-w", "%{http_code}", host.url("/meta")));
        assertFalse(lock.isHeld());
    }
}
