/*
 * Runs a listening socket's accept loop and keeps track of the client sessions it starts. A
 * subclass's init() prepares the server socket. run() then takes a connection object from the
 * cache for each accepted client, refuses clients that come from the device's own addresses,
 * records the rest under mLock, and passes them to ServerManager.addJob(). terminate() stops the
 * loop and closes every live client socket and the listening socket. getActiveConnectionCount()
 * lets ServerManager wait until the sessions have called removeConnection().
 */
package com.motorola.android.hostdeviceagent.server;

import android.content.Context;
import android.os.Bundle;

import com.motorola.android.hostdeviceagent.net.NetworkManager;
import com.motorola.android.hostdeviceagent.utility.Cache;
import com.motorola.android.hostdeviceagent.utility.HDAException;
import com.motorola.android.hostdeviceagent.utility.IOUtilities;
import com.motorola.android.hostdeviceagent.utility.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

public abstract class SocketServer implements Runnable
{

    //===========================================================================================
    // STATIC
    //===========================================================================================

    public static final String TAG = "SocketServer";

    /**
     * Default limits; the timeout values are in milliseconds.
     */
    public static final int DEFAULT_BACKLOG = 5;
    public static final int DEFAULT_MAX_CONNECTIONS = 12;
    public static final int DEFAULT_SERVERSOCKET_INACTIVE_TIMEOUT_MS = 3000; // 3 seconds
    public static final int DEFAULT_CONNECTION_INACTIVE_TIMEOUT_MS = 10000;  // 10 seconds

    //===========================================================================================
    // MEMBERS
    //===========================================================================================

    protected ServerManager mServerManager = null;
    protected Context mContext = null;
    /**
     * Volatile because terminate() nulls it from another thread while run() reads it before each
     * accept().
     */
    protected volatile ServerSocket mServerSocket = null;

    protected int mBacklog = DEFAULT_BACKLOG;
    protected int mConnectionInactiveTimeout = DEFAULT_CONNECTION_INACTIVE_TIMEOUT_MS;
    protected int mMaxConnection = DEFAULT_MAX_CONNECTIONS;
    protected int mServerSocketAcceptTimeout = DEFAULT_SERVERSOCKET_INACTIVE_TIMEOUT_MS;

    protected int mPort = 0;
    protected String mInterfaceType = null;
    protected String mInterfaceName = null;
    protected String mIpAddress = null;

    /**
     * Written by terminate() on the manager's handler thread and read by run() on an executor
     * thread.
     */
    private volatile boolean mExit = false;
    /**
     * Must be set before run() starts, because run() takes an entry from it on every pass.
     */
    protected Cache<SocketClientConnection> mConnectionCache = null;
    private final ReentrantLock mLock = new ReentrantLock();
    /**
     * Sessions handed to the executor and not yet removed; every access is guarded by mLock.
     */
    private Vector<SocketClientConnection> mCurrentConnections = new Vector<SocketClientConnection>();

    //===========================================================================================
    // IMPLEMENTATION
    //===========================================================================================

    // CONSTRUCTOR

    public SocketServer(ServerManager serverManager, Bundle ni)
    {
        mServerManager = serverManager;
        mContext = mServerManager.mContext;
        mInterfaceName = ni.getString(NetworkManager.KEY_NETWORK_INTERFACE_NAME);
        mInterfaceType = ni.getString(NetworkManager.KEY_NETWORK_INTERFACE_TYPE);
    }

    //===========================================================================================
    // MAIN FUNCTIONS
    //===========================================================================================

    boolean checkClient(Socket client) throws IOException
    {
        // Rejects a null socket and any peer whose address equals one assigned to a local
        // interface, such as loopback; a peer with no known address is accepted. A SocketException
        // from listing the interfaces propagates to run(), which handles it like a failed accept.
        boolean ok = true;
        InetAddress ca;
        boolean localConn = false;

        if (client == null)
        {
            ok = false;
        }
        else
        {
            InetSocketAddress sa = (InetSocketAddress)client.getRemoteSocketAddress();
            if (sa != null)
            {
                ca = sa.getAddress();
                if (ca != null)
                {
                    // Every address of every interface is compared; the break only leaves the
                    // current interface's list, so the scan goes on but the result cannot change.
                    Enumeration <NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
                    if (nets != null)
                    {
                        for (NetworkInterface netint : Collections.list(nets))
                        {
                            Enumeration <InetAddress> ias = netint.getInetAddresses();
                            for (InetAddress ia : Collections.list(ias))
                            {
                                if (ia.equals(ca))
                                {
                                    localConn = true;
                                    break;
                                }
                            }
                        }
                    }

                    if (localConn)
                    {
                        Log.e(TAG, "Local clients NOT ALLOWED!");
                        ok = false;
                    }
                }
            }
        }

        return ok;
    }

    @Override
    public void run()
    {
        SocketClientConnection connection = null;
        Socket client = null;

        // Each pass takes one cache entry, and every path either hands it to a job or gives it
        // back: refused clients and IOExceptions release it directly, and an HDAException releases
        // it through removeConnection().
        while (!mExit)
        {
            try
            {
                // Create a new connection Runnable
                connection = mConnectionCache.getEntry();
                // Reset so the catch below never closes the socket of an earlier client that was
                // already handed off.
                client = null;

                // Blocking call
                try
                {
                    // Blocks until a client connects; closing the socket in terminate() makes this
                    // throw, and the loop then ends because mExit is already true.
                    client = mServerSocket.accept();
                }
                catch (NullPointerException npe)
                {
                    // Reached when terminate() has already nulled the socket; the IOException
                    // sends control to the cleanup below.
                    Log.e(TAG, "mServerSocket is null when accept");
                    mExit = true;
                    throw new IOException("NullPointerException");
                }

                if (checkClient(client))
                {
                    // Configure Runnable
                    connection.init(client, this, mConnectionInactiveTimeout);
                    // The connection is recorded before its job starts, so removeConnection()
                    // finds it however soon the session ends.
                    mLock.lock();
                    try
                    {
                        mCurrentConnections.add(connection);
                    }
                    finally
                    {
                        mLock.unlock();
                    }
                    // And start the connection Runnable
                    ServerManager.addJob(connection);
                }
                else
                {
                    client.close();
                    mConnectionCache.releaseEntry(connection);
                }
            }
            catch (IOException ioe)
            {
                // Covers a closed listening socket and IOExceptions from checkClient() or init();
                // the connection was never recorded, so it goes straight back to the cache.
                IOUtilities.closeStream(client);
                mConnectionCache.releaseEntry(connection);
            }
            catch (HDAException hdae)
            {
                IOUtilities.closeStream(client);
                // addJob() failed after the connection was recorded, so it must leave
                // mCurrentConnections as well as return to the cache.
                removeConnection(connection);
            }
        }
    }

    public void terminate()
    {
        Log.v(TAG, "terminate");

        // Set first, so the accept loop stops as soon as the socket is closed below.
        mExit = true;

        mLock.lock();
        try
        {
            // first, close the sockets of all active connections
            Enumeration<SocketClientConnection> e = mCurrentConnections.elements();
            while (e.hasMoreElements())
            {
                SocketClientConnection con = e.nextElement();
                if (con.mClient != null)
                {
                    // Closing a client socket makes that session's blocked reads or writes fail
                    // with an exception.
                    con.mClient.close();
                }
            }

            // then, close the server socket from which we accept connections
            if (mServerSocket != null)
            {
                mServerSocket.close();
                // Nulled so that finalize() and any later accept attempt do not reuse the closed
                // socket.
                mServerSocket = null;
            }
        }
        catch (IOException ioe)
        {
            Log.e(TAG, "Failed to close all connections!" + ioe.toString());
        }
        finally
        {
            mLock.unlock();
        }
    }

    @Override
    protected void finalize() throws Throwable
    {
        try
        {
            // Releases the listening socket if the object is collected without terminate() having
            // run.
            if (mServerSocket != null)
            {
                mServerSocket.close();
            }
        }
        finally
        {
            super.finalize();
        }
    }

    public abstract void init() throws IOException;

    // Get/Set

    public String getIpAddress()
    {
        return mIpAddress;
    }

    public int getPort()
    {
        return mPort;
    }

    /**
     * Called when a session ends; the entry goes back to the cache even when it is not found in
     * the list.
     */
    public void removeConnection(SocketClientConnection conn)
    {
        mLock.lock();
        if (!mCurrentConnections.remove(conn))
        {
            Log.e(TAG, "Failed to locate connection for removal!");
        }
        mLock.unlock();
        mConnectionCache.releaseEntry(conn);
    }

    public int getMaxConnectionCount()
    {
        return mMaxConnection;
    }

    /**
     * Read by ServerManager.reap() to decide whether to keep waiting before dropping this server.
     */
    public int getActiveConnectionCount()
    {
        int connCount = 0;

        mLock.lock();
        connCount = mCurrentConnections.size();
        mLock.unlock();

        return connCount;
    }
}
