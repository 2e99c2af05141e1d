package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.motorola.android.hostdeviceagent.HostDeviceAgentService;
import com.motorola.android.hostdeviceagent.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for the Android device, run in Robolectric: it does the OS's part for the app. It sends
 * the sticky battery broadcast, gives StatFs this machine's space figures, registers the update
 * service stand-in, sends the USB LAN up and down broadcasts as usb0 appears and goes, creates and
 * starts the service when StartupReceiver asks for it, destroys it once it has stopped itself, and
 * keeps the main looper running with the real time that passes.
 * Start the app with: stubs/usblan.sh up && mvn test -Pdevice
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceHost {
    public static final String USB_INTERFACE = "usb0";
    private static final long WAIT_MS = 60000;

    private Application mApp;
    private UpdateService mUpdateService;
    private ServiceController<HostDeviceAgentService> mService = null;
    private boolean mLinkSeen = false;
    private int mStartId = 0;
    private int mStopped = 0;
    private long mLast;

    /** Runs the app until usb0 has gone and the service has stopped itself. */
    @Test
    public void run() throws Exception {
        boot();
        while (mStopped == 0) {
            step();
        }
    }

    public void boot() {
        mApp = RuntimeEnvironment.getApplication();
        battery(80, 100);
        File root = new File("/");
        ShadowStatFs.registerStats("/", (int) (root.getTotalSpace() / ShadowStatFs.BLOCK_SIZE),
                (int) (root.getFreeSpace() / ShadowStatFs.BLOCK_SIZE),
                (int) (root.getUsableSpace() / ShadowStatFs.BLOCK_SIZE));
        mUpdateService = new UpdateService(mApp);
        mApp.registerReceiver(mUpdateService, mUpdateService.filter());
        mLast = System.nanoTime();
    }

    /** One turn of the device: link changes, service requests, then the main looper. */
    public void step() throws InterruptedException {
        boolean up = address() != null;
        if (up != mLinkSeen) {
            link(up);
        }
        while (shadowOf(mApp).getNextStartedService() != null) {
            create().startCommand(0, ++mStartId);
        }
        if (mService != null && shadowOf(mService.get()).isStoppedBySelf()) {
            mService.destroy();
            mService = null;
            mStopped++;
        }
        long now = System.nanoTime();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - mLast));
        mLast = now;
        Thread.sleep(5);
    }

    /** Creates the service, as the OS does on the first request to start it. */
    public ServiceController<HostDeviceAgentService> create() {
        if (mService == null) {
            mService = Robolectric.buildService(HostDeviceAgentService.class).create();
        }
        return mService;
    }

    /** Sends the USB LAN up or down broadcast, as the OS does; later usb0 changes send their own. */
    public void link(boolean up) {
        mLinkSeen = address() != null;
        mApp.sendBroadcast(new Intent(mApp.getString(up ? R.string.USBLANUP_INTENT : R.string.USBLANDOWN_INTENT)));
    }

    public void battery(int level, int scale) {
        mApp.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra("level", level).putExtra("scale", scale));
    }

    /** Keeps the device running until the condition holds; fails after a minute. */
    public void until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + WAIT_MS;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("device host: condition not met in time");
            }
            step();
        }
    }

    /** Runs the job on another thread while the device keeps running. */
    public <T> T call(Callable<T> job) throws Exception {
        FutureTask<T> task = new FutureTask<T>(job);
        new Thread(task).start();
        until(task::isDone);
        return task.get();
    }

    /** Boots the device and waits until the app serves the host PC. */
    public void start() throws Exception {
        boot();
        until(() -> mService != null);
        while (!curl("-o", "/dev/null", "-w", "%{http_code}", url("/meta")).equals("200")) {
            step();
        }
    }

    /** Takes the link down and waits until the service has stopped itself. */
    public void stop() throws InterruptedException {
        link(false);
        until(() -> mStopped > 0);
    }

    /** A request from the host PC: curl -s run in the hdahost namespace. */
    public String curl(String... args) throws Exception {
        List<String> cmd = new ArrayList<String>(Arrays.asList("ip", "netns", "exec", "hdahost", "curl", "-s"));
        cmd.addAll(Arrays.asList(args));
        return call(() -> {
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            p.getInputStream().transferTo(out);
            p.waitFor();
            return out.toString("UTF-8");
        });
    }

    /** A form-urlencoded POST from the host PC. */
    public String post(String path, String... params) throws Exception {
        List<String> args = new ArrayList<String>(Arrays.asList("-i", url(path)));
        for (String param : params) {
            args.add("-d");
            args.add(param);
        }
        return curl(args.toArray(new String[0]));
    }

    /** A multipart/form-data POST from the host PC with one part named FILE. */
    public String upload(String url, String disposition, byte[] data, String... more) throws Exception {
        File body = File.createTempFile("upload", ".body");
        body.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(body)) {
            out.write(("--BOUNDARY\r\nContent-Disposition: form-data; name=\"FILE\"; " + disposition
                    + "\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes());
            out.write(data);
            out.write("\r\n--BOUNDARY--\r\n".getBytes());
        }
        List<String> args = new ArrayList<String>(Arrays.asList("-i", "-H", "Expect:", "-H",
                "Content-Type: multipart/form-data; boundary=BOUNDARY", "--data-binary", "@" + body.getPath(), url));
        args.addAll(Arrays.asList(more));
        return curl(args.toArray(new String[0]));
    }

    public String url(String path) {
        return "http://" + address().getHostAddress() + ":" + port() + path;
    }

    public int port() {
        return Integer.parseInt(mApp.getString(R.string.USBLAN_HTTP_PORT));
    }

    /** Whether the app accepts connections on usb0's address, waiting a second at most. */
    public boolean listening() {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(address(), port()), 1000);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static InetAddress address() {
        try {
            NetworkInterface ni = NetworkInterface.getByName(USB_INTERFACE);
            if (ni != null) {
                for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                    if (a instanceof Inet4Address) {
                        return a;
                    }
                }
            }
        } catch (java.net.SocketException e) {
            // no such link
        }
        return null;
    }

    public UpdateService updateService() {
        return mUpdateService;
    }
}
