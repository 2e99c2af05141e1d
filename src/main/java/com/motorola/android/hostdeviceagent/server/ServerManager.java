/*
 * Starts and stops socket servers per network interface type in response to events, which are
 * handled one at a time on the manager's own handler thread. activate() must run before
 * sendMessage(), because it creates that thread and handler. Address-on events go to
 * handleAddressOn(), which builds and launches the servers configured for the interface.
 * Address-off events go to reap(), which terminates the servers and rechecks every two seconds
 * until their connections are gone. mServers holds the servers by interface type, and the static
 * executor runs both the servers' accept loops and the client jobs passed in through addJob().
 */
package com.motorola.android.hostdeviceagent.server;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.motorola.android.hostdeviceagent.R;
import com.motorola.android.hostdeviceagent.http.HttpServer;
import com.motorola.android.hostdeviceagent.net.NetworkManager;
import com.motorola.android.hostdeviceagent.utility.HDAException;
import com.motorola.android.hostdeviceagent.utility.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public class ServerManager
{

    //===========================================================================================
    // STATIC
    //===========================================================================================

    public static final String TAG = "ServerManager";

    public static final int PROTOCOL_HTTP = 0;

    /**
     * Message codes for sendMessage(); DELAYED_REAP is posted only by reap() itself, to recheck
     * servers that are still draining.
     */
    public static final int SERVER_EVENT_ADDRESS_ON = 0;
    public static final int SERVER_EVENT_ADDRESS_OFF = 1;
    public static final int SERVER_EVENT_DELAYED_REAP = 2;

    //===========================================================================================
    // MEMBERS
    //===========================================================================================

    private static ExecutorService mExecutor = null;
    /**
     * Keyed by the interface type string from the event bundle; a key is present while servers for
     * that type are running or still draining.
     */
    private HashMap<String, Vector<SocketServer>> mServers = new HashMap<String, Vector<SocketServer>>();

    Context mContext = null;
    Handler mHandler = null;

    private boolean mRunning = false;

    //===========================================================================================
    // IMPLEMENTATION
    //===========================================================================================

    // CONSTRUCTOR

    public ServerManager(Context ctx)
    {
        mContext = ctx;
        // The executor is static and is also used by addJob(), so each new ServerManager replaces
        // the pool for every caller. A cached pool adds threads as needed: one per server accept
        // loop and one per live client job.
        mExecutor = Executors.newCachedThreadPool();
    }

    // MAIN FUNCTION

    public synchronized void activate()
    {
        // Start handler thread

        Log.i(TAG, "Activating server manager...");
        HandlerThread thread = new HandlerThread("ServerManager");
        thread.start();
        // handleMessage runs on this thread's looper, so events are processed one after another in
        // the order they were sent.
        mHandler = new ServerManagerHandler(thread.getLooper());
        mRunning = true;
    }

    public synchronized void close()
    {
        // shutdownNow() interrupts running jobs and refuses new ones, so later addJob() calls fail
        // with BAD_JOB. The servers are terminated first, and the handler thread ends.
        for (Vector<SocketServer> servers : mServers.values())
        {
            for (SocketServer server : servers)
            {
                server.terminate();
            }
        }
        mExecutor.shutdownNow();
        mServers.clear();
        if (mHandler != null)
        {
            mHandler.getLooper().quit();
        }
    }

    public void sendMessage(int event, Bundle bundle)
    {
        // Requires activate() to have run, since mHandler is created there; the event is handled
        // later, on the handler thread.
        Message msg = mHandler.obtainMessage();
        msg.what = event;
        if (bundle != null)
        {
            msg.setData(bundle);
        }
        mHandler.sendMessage(msg);
    }

    public synchronized boolean isRunning()
    {
        return mRunning;
    }

    /**
     * Starts servers for an interface type only once. A second ADDRESS_ON for a type already in
     * mServers is ignored, even when its servers are still draining after an ADDRESS_OFF.
     */
    private synchronized void handleAddressOn(Bundle bundle)
    {
        if (bundle == null)
        {
            Log.e(TAG, "handleAddressOn - null bundle");
            return;
        }
        String ni = bundle.getString(NetworkManager.KEY_NETWORK_INTERFACE_TYPE);
        Vector<SocketServer> servers = mServers.get(ni);
        if (servers != null)
        {
            Log.i(TAG, "Servers already running on interface " + ni);
            return;
        }

        // Name not in list, create servers
        Resources res = mContext.getResources();
        Vector<SocketServer> serverList = new Vector<SocketServer>();

        if (ni.equals(NetworkManager.INTERFACE_USBLAN))
        {
            String uServices[] = res.getStringArray(R.array.USBLAN_SERVICES);
            // The list is stored before any service starts and is filled in place as each server
            // initialises.
            mServers.put(ni, serverList);

            for (String service : uServices)
            {
                // Only "HTTP" entries create a server; other names in the resource array are
                // skipped without a log.
                if (service.equalsIgnoreCase("HTTP"))
                {
                    SocketServer server = new HttpServer(this, bundle);
                    try
                    {
                        // If init() fails, the server is never added to the list or scheduled, and
                        // the loop moves on to the next service.
                        server.init();
                    }
                    catch (IOException ioe)
                    {
                        Log.e(TAG, "Failed to start service:" + service + "/" + ni + ", " + ioe.toString());
                        continue;
                    }
                    catch (NumberFormatException nfe)
                    {
                        Log.e(TAG, "Failed to start service:" + service + "/" + ni + ", " + nfe.toString());
                        continue;
                    }
                    serverList.add(server);
                    mExecutor.execute(server);
                }
            }
        }
        else
        {
            Log.e(TAG, "Unexpected interface, name = " + ni);
        }

        // Example: if USBLAN_SERVICES holds only "HTTP" and its init() throws, the list stays
        // empty and the key is removed, so a later ADDRESS_ON tries again.
        if (serverList.size() == 0)
        {
            mServers.remove(ni);
        }
    }

    private void handleAddressOff(Bundle bundle)
    {
        reap(bundle, false);
    }

    private void handleDelayedReap(Bundle bundle)
    {
        reap(bundle, true);
    }

    /**
     * Serves both off events: the immediate one terminates every server first, while the delayed
     * one only recounts connections. Example: two servers with 1 and 0 live connections give
     * connCount 1, so the entry stays and a DELAYED_REAP with the same bundle follows in 2000 ms.
     * Once the count reaches 0, the entry is removed and isIdle() can report true.
     */
    private synchronized void reap(Bundle bundle, boolean delayed)
    {
        if (bundle == null)
        {
            Log.e(TAG, "reap - null bundle");
            return;
        }

        String ni = bundle.getString(NetworkManager.KEY_NETWORK_INTERFACE_TYPE);
        Vector<SocketServer> servers = mServers.get(ni);
        if (servers != null)
        {
            Log.i(TAG, "Reaping servers on interface " + ni);
            int connCount = 0;

            for (int i = 0; i < servers.size(); i++)
            {
                if (!delayed)
                {
                    Log.i(TAG, "Terminating servers on interface " + ni);
                    servers.elementAt(i).terminate();
                }
                // Counted after terminate(), which closes the client sockets; a connection stays
                // counted until its session calls removeConnection().
                connCount += servers.elementAt(i).getActiveConnectionCount();
            }

            // Remove servers and rearm if need be

            Log.i(TAG, "connCount = " + connCount);
            if (connCount == 0)
            {
                mServers.remove(ni);
            }
            else
            {
                Message msg = mHandler.obtainMessage();
                msg.what = SERVER_EVENT_DELAYED_REAP;
                msg.setData(bundle);
                Log.i(TAG, "Post delayed reap on interface " + ni);
                mHandler.sendMessageDelayed(msg, 2000); // wait a bit hoping for connections to bleed out
            }
        }
        else
        {
            Log.w(TAG, "Server already gone on interface " + ni);
        }
    }

    //===========================================================================================
    // STATIC
    //===========================================================================================

    public static synchronized void addJob(Runnable command)
        throws HDAException
    {
        try
        {
            // Synchronized on the class, not on an instance. Executor failures become HDAException
            // BAD_JOB, whether the command is null or the pool has been shut down by close().
            mExecutor.execute(command);
        }
        catch (NullPointerException npe)
        {
            Log.e(TAG, "addJob, NullPointerException " + npe);
            npe.printStackTrace();
            throw new HDAException(HDAException.Type.BAD_JOB);
        }
        catch (RejectedExecutionException ree)
        {
            Log.e(TAG, "addJob, RejectedExecutionException " + ree);
            ree.printStackTrace();
            throw new HDAException(HDAException.Type.BAD_JOB);
        }
    }

    public synchronized boolean isIdle()
    {
        // True only when no interface type has servers recorded, including servers that are still
        // draining.
        return (mServers.size() == 0);
    }

    //===========================================================================================
    // HANDLER THREAD
    //===========================================================================================

    private final class ServerManagerHandler extends Handler
    {
        public ServerManagerHandler(Looper looper)
        {
            super(looper);
        }

        @Override
        public synchronized void handleMessage(Message msg)
        {
            Log.i(TAG, "Message = " + msg.what);

            switch (msg.what)
            {
                case SERVER_EVENT_ADDRESS_ON:
                    handleAddressOn(msg.getData());
                    break;

                case SERVER_EVENT_ADDRESS_OFF:
                    handleAddressOff(msg.getData());
                    break;

                case SERVER_EVENT_DELAYED_REAP:
                    handleDelayedReap(msg.getData());
                    break;
            }
        }
    }
}
