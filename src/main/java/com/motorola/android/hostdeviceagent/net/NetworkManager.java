/*
 * Owns the device's network interface objects and turns their link changes into server events. The
 * constructor logs the OS interface names and creates the USB LAN interface, which then watches
 * its own link. When that interface finds or loses its address, it calls postConnectMessage() or
 * postDisconnectMessage(). These pack the interface type and name into a Bundle and hand it to the
 * service for the ServerManager. close() shuts every interface down and forgets it.
 */
package com.motorola.android.hostdeviceagent.net;

import android.content.Context;
import android.os.Bundle;

import com.motorola.android.hostdeviceagent.HostDeviceAgentService;
import com.motorola.android.hostdeviceagent.server.ServerManager;
import com.motorola.android.hostdeviceagent.utility.Log;

import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;

public class NetworkManager
{

    //===========================================================================================
    // STATIC
    //===========================================================================================

    public static final String TAG = "NetworkManager";

    /**
     * Bundle keys read by ServerManager and SocketServer; ServerManager groups its servers by the
     * type value.
     */
    public static final String KEY_NETWORK_INTERFACE_TYPE = "INTERFACE_TYPE";
    public static final String KEY_NETWORK_INTERFACE_NAME = "INTERFACE_NAME";

    public static final String INTERFACE_WIFI = "WIFI";
    public static final String INTERFACE_USBLAN = "USBLAN";

    //===========================================================================================
    // MEMBERS
    //===========================================================================================

    private HostDeviceAgentService mService = null;
    /**
     * Interfaces created by this manager; close() empties it.
     */
    public Vector<NetworkInterface> mInterfaces = new Vector<NetworkInterface>();
    Context mContext = null;

    //===========================================================================================
    // IMPLEMENTATION
    //===========================================================================================

    // CONSTRUCTOR

    public NetworkManager(Context ctx, HostDeviceAgentService service)
    {
        mService = service;
        // Must be set before any interface is built, because the NetworkInterface constructor
        // reads mContext.
        mContext = ctx;

        listNetworkInterfaces();

        // Initialize Network Interfaces
        mInterfaces.add(new USBLANInterface(this));
    }

    // MAIN FUNCTIONS

    void postConnectMessage(NetworkInterface ni)
    {
        // The name sent here is the one matched by the interface's last successful getIpAddress()
        // call.
        Bundle bundle = new Bundle();
        bundle.putString(KEY_NETWORK_INTERFACE_TYPE, ni.getInterfaceType());
        bundle.putString(KEY_NETWORK_INTERFACE_NAME, ni.getInterfaceName());
        Log.i(TAG, "Posting connect message on " + ni.getInterfaceName());
        mService.sendServerMessage(
                ServerManager.SERVER_EVENT_ADDRESS_ON,
                bundle);
    }

    void postDisconnectMessage(NetworkInterface ni)
    {
        Bundle bundle = new Bundle();
        bundle.putString(KEY_NETWORK_INTERFACE_TYPE, ni.getInterfaceType());
        bundle.putString(KEY_NETWORK_INTERFACE_NAME, ni.getInterfaceName());
        Log.i(TAG, "Posting disconnect message on " + ni.getInterfaceName());
        mService.sendServerMessage(
                ServerManager.SERVER_EVENT_ADDRESS_OFF,
                bundle);
    }

    public void close()
    {
        for (NetworkInterface ni : mInterfaces)
        {
            ni.close();
        }
        // After closing, the entries are dropped, so a repeated close() has nothing left to close.
        mInterfaces.clear();
    }

    // DEBUG

    /* debug */
    void listNetworkInterfaces()
    {
        try
        {
            // Logs the OS interface names as one comma-separated line; a SocketException only logs
            // an error.
            Enumeration<java.net.NetworkInterface> nets = java.net.NetworkInterface.getNetworkInterfaces();
            StringBuilder sb = new StringBuilder();
            for (java.net.NetworkInterface ni : Collections.list(nets))
            {
                sb.append(ni.getName() + ", ");
            }
            Log.i(TAG, sb.toString());
        }
        catch (SocketException se)
        {
            Log.e(TAG, se.toString());
        }
    }

}
