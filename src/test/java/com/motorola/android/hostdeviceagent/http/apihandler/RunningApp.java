package com.motorola.android.hostdeviceagent.http.apihandler;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import device.DeviceHost;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Boots the app on the device host before each test and takes the link down after it. */
@RunWith(RobolectricTestRunner.class)
public abstract class RunningApp {
    protected final DeviceHost host = new DeviceHost();
    protected final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void start() throws Exception {
        host.start();
    }

    @After
    public void stop() throws Exception {
        host.stop();
    }

    protected static void assertReply(String expected, String reply) {
        assertTrue(reply, reply.matches("(?s)" + expected));
    }
}
