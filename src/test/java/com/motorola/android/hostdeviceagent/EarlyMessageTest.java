package com.motorola.android.hostdeviceagent;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import device.DeviceHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

/** A connect message that comes before the server manager runs is replayed once it runs. */
@RunWith(RobolectricTestRunner.class)
public class EarlyMessageTest {
    @Test
    public void connectBeforeStartIsReplayed() throws Exception {
        DeviceHost host = new DeviceHost();
        host.boot();
        ServiceController<HostDeviceAgentService> service = host.create();
        host.link(true);
        shadowOf(Looper.getMainLooper()).idle();
        service.startCommand(0, 1);

        // The main looper stays paused, so only the replayed message can start the server
        boolean listening = false;
        for (int i = 0; i < 50 && !listening; i++) {
            listening = host.listening();
            if (!listening) {
                Thread.sleep(100);
            }
        }
        assertTrue(listening);
        // The start-up probe runs before the link goes down, as it does on a device
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        host.stop();
    }
}
