/*
 * Base for a client session that runs as its own executor job once SocketServer has accepted and
 * bound it. init() takes the server's context and the accepted socket, and
 * SocketServer.terminate() closes mClient directly to end a live session.
 */
package com.motorola.android.hostdeviceagent.server;

import android.content.Context;

import java.io.IOException;
import java.net.Socket;

public abstract class SocketClientConnection implements Runnable
{

    //===========================================================================================
    // MEMBERS
    //===========================================================================================

    protected Context mContext = null;
    /**
     * Set by init(); stays null until the connection is first bound.
     */
    protected Socket mClient = null;

    //===========================================================================================
    // IMPLEMENTATION
    //===========================================================================================

    /** Binds this connection to an accepted client socket. */
    public void init(Socket client,
                     SocketServer server,
                     int connectionTimeout)
            throws IOException
    {
        mContext = server.mContext;
        mClient = client;
    }
}
