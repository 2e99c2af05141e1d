/*
 * Sets up the HTTP listening socket for a USB LAN interface. It reads the buffer size, port,
 * timeouts, backlog and connection limit from configuration, then binds to the interface's first
 * IPv4 address. It preallocates one HttpConnection per allowed connection. The buffer size and
 * server version string are static, so every HttpConnection reads the values of the last init;
 * init must run before connections size their streams and buffers.
 */
package com.motorola.android.hostdeviceagent.http;

import android.os.Bundle;

import com.motorola.android.hostdeviceagent.R;
import com.motorola.android.hostdeviceagent.net.NetworkManager;
import com.motorola.android.hostdeviceagent.server.ServerManager;
import com.motorola.android.hostdeviceagent.server.SocketServer;
import com.motorola.android.hostdeviceagent.utility.Cache;
import com.motorola.android.hostdeviceagent.utility.Configuration;
import com.motorola.android.hostdeviceagent.utility.Log;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Simple class for starting up an HTTP server for incoming requests.
 */
public class HttpServer extends SocketServer {
    /**
     * SimpleDateFormat keeps mutable state, so this shared instance is only used inside the
     * synchronized getTimeString.
     */
    private static SimpleDateFormat mFormatter = new SimpleDateFormat("E, d MMM yyyy HH:mm:ss", Locale.US);
    private static String mServerVer = null;
    /**
     * Stays 0 until init runs for a USB LAN interface.
     */
    private static int mDefaultBufferSize = 0;


    public HttpServer(ServerManager serverManager, Bundle ni) {
        super(serverManager, ni);
    }

    /**
     * Returns the default buffer size for reading data from a socket stream.
     * @return integer The default buffer size
     */
    public static int getDefaultBufferSize() {
        return mDefaultBufferSize;
    }

    @Override
    public void init() throws IOException,NumberFormatException {
        // Any other interface type skips socket setup entirely and only builds the server version
        // string.
        if(mInterfaceType.equals(NetworkManager.INTERFACE_USBLAN)) {
            mDefaultBufferSize = Configuration.getPropertyAsInt(R.string.SOCKSTREAM_DEFAULT_BUFFER_SIZE);

            mPort = Configuration.getPropertyAsInt(R.string.USBLAN_HTTP_PORT);
            mConnectionInactiveTimeout = Configuration.getPropertyAsInt(R.string.USBLAN_HTTP_CLINET_TIMEOUT);
            mBacklog = Configuration.getPropertyAsInt(R.string.USBLAN_HTTP_BACKLOG);
            mMaxConnection = Configuration.getPropertyAsInt(R.string.USBLAN_HTTP_MAXCONNECTIONS);
            mServerSocketAcceptTimeout = Configuration.getPropertyAsInt(R.string.USBLAN_HTTP_SERVER_ACCEPT_TIMEOUT);

            mServerSocket = new ServerSocket();
            mServerSocket.setReuseAddress(true);
            mServerSocket.setSoTimeout(mServerSocketAcceptTimeout);
            // Get IPv4 address
            InetAddress inetAddr = null;
            Enumeration<InetAddress> addresses;
            try {
                // NetworkInterface.getByName returns null for an unknown name, so the chained call
                // throws a NullPointerException, which is reported here as an IOException.
                addresses = NetworkInterface.getByName(mInterfaceName).getInetAddresses();
            } catch (NullPointerException npe) {
                throw new IOException("Invalid network interface - "+npe);
            }
            while (addresses.hasMoreElements()) {
                inetAddr = addresses.nextElement();
                if (inetAddr instanceof Inet4Address) {
                    // found ipv4 address
                    break;
                }
                inetAddr = null;
            }
            if (inetAddr == null) {
                throw new IOException("Expected IPv4 address");
            }
            mIpAddress = inetAddr.getHostAddress();

            Log.i(TAG, "Binding service on port " + mPort);
            mServerSocket.bind(
                    new InetSocketAddress(inetAddr, mPort), mBacklog);
            // The cache is filled only once, so a repeated init keeps the existing entries; a
            // limit of 4 yields four pooled connections.
            if ( mConnectionCache == null ) {
                mConnectionCache = new Cache<>();
                for (int i = 0; i < mMaxConnection; i++) {
                    mConnectionCache.addCacheEntry(new HttpConnection());
                }
            }
        }
        createServerString();
    }

    /**
     * @param d Date object containing time to format
     * @return String static formatted time string with GMT+0 timezone
     */
    public static synchronized String getTimeString(Date d) {
        // The pattern has no zone field, so the zone is forced to GMT and the suffix is appended
        // by hand.
        mFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        return mFormatter.format(d)+" GMT";
    }

    public static String getServerVersionString() {
        return mServerVer;
    }

    /**
     * Produces "osname/osversion HDA-VER/rel HDA-API/api" from system properties and string
     * resources.
     */
    private void createServerString() {
        StringBuilder sb = new StringBuilder(128);
        sb.append(System.getProperty("os.name")).append(
                "/").append(System.getProperty("os.version"));
        sb.append(" HDA-VER/").append(mContext.getResources().getString(R.string.REL_VERSION));
        sb.append(" HDA-API/").append(mContext.getResources().getString(R.string.API_VERSION));
        mServerVer = sb.toString();
    }
}
