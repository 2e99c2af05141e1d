package com.motorola.android.hostdeviceagent;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import device.DeviceHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.time.Duration;

/**
 * An up broadcast that comes again before the interface has its address still finds it,
 * and a service that is stopped from outside closes its server.
 */
@RunWith(RobolectricTestRunner.class)
public class LateAddressTest {
    private static void address(String op, String cidr) throws Exception {
        new ProcessBuilder("ip", "addr", op, cidr, "dev", DeviceHost.USB_INTERFACE).inheritIO().start().waitFor();
    }

    @Test
    public void upBeforeTheAddressRetriesAndAnOutsideStopClosesTheServer() throws Exception {
        DeviceHost host = new DeviceHost();
        InetAddress addr = DeviceHost.address();
        String cidr = addr.getHostAddress() + "/24";
        address("del", cidr);
        try {
            host.boot();
            host.create().startCommand(0, 1);
            // The start-up probe gives up while there is no address
            long probed = System.currentTimeMillis() + 1500;
            host.until(() -> System.currentTimeMillis() > probed);
            host.link(true);
            // The looper runs by hand from here: the host would announce the address itself
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            address("add", cidr);
            boolean found = false;
            for (int i = 0; i < 10 && !found; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
                Thread.sleep(150);
                found = host.listening();
            }
            assertTrue(found);

            host.create().destroy();
            assertFalse(host.listening());
        } finally {
            address("replace", cidr);
        }
    }
}
