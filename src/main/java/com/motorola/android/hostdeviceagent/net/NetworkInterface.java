/*
 * Base for a device network link whose address is found by trying a configured list of OS
 * interface names. A subclass fills mInterfaceNames and mInterfaceType, then calls getIpAddress()
 * to learn whether the link has an address. That call records which name matched and the textual
 * address, which the getters return afterwards. NetworkManager puts these values into its connect
 * and disconnect messages, and calls close() to let each subclass release its resources.
 */
package com.motorola.android.hostdeviceagent.net;

import android.content.Context;

import com.motorola.android.hostdeviceagent.utility.Log;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.NoSuchElementException;

public abstract class NetworkInterface
{

    //===========================================================================================
    // STATIC
    //===========================================================================================

    public static final String TAG = "NetworkInterface";

    //===========================================================================================
    // MEMBERS
    //===========================================================================================

    NetworkManager mNetManager = null;
    /**
     * Candidate OS interface names, tried in order; while this is null, getIpAddress() returns
     * null at once.
     */
    String[] mInterfaceNames = null;
    /**
     * Set only when a candidate yields an IPv4 address, so after a failed lookup it keeps the
     * previous match.
     */
    String mInterfaceName = null;
    String mInterfaceType = null;
    String mHostAddress = null;
    Context mContext = null;

    //===========================================================================================
    // IMPLEMENTATION
    //===========================================================================================

    public NetworkInterface(NetworkManager netManager)
    {
        mNetManager = netManager;
        mContext = netManager.mContext;
    }

    /**
     * Returns the first IPv4 address of the first listed interface that has one, or null. Example:
     * for names {"usb0", "rndis0"} where usb0 carries only an IPv6 address, that address is read
     * and dropped, and the search moves on to rndis0.
     */
    public InetAddress getIpAddress()
    {
        InetAddress addr = null; 

        if (mInterfaceNames == null)
        {
            return addr;
        }

        try
        {
            // The addr == null test ends the outer loop once the inner break has kept an IPv4
            // address.
            for (int i = 0;
                 i < mInterfaceNames.length && addr == null;
                 i++)
            {
                java.net.NetworkInterface ni = java.net.NetworkInterface.getByName(mInterfaceNames[i]);
                if (ni != null)
                {
                    Enumeration<InetAddress> addresses = ni.getInetAddresses();
                    while (addresses.hasMoreElements())
                    {
                        addr = addresses.nextElement();
                        if (addr instanceof Inet4Address)
                        {
                            mInterfaceName = mInterfaceNames[i];
                            break;
                        }
                        else {
                            // Clearing a non-IPv4 address keeps the outer loop going, and leaves
                            // null if no IPv4 address turns up.
                            addr = null;
                        }
                    }
                }
            }
        }
        catch (IOException ioe)
        {
            Log.e(TAG, ioe.toString());
        }
        catch (NoSuchElementException nsee)
        {
            Log.e(TAG, nsee.toString());
        }

        if (addr != null)
        {
            mHostAddress = addr.getHostAddress();
            Log.i(TAG, "getIpAddress: " + mHostAddress);
        }
        else
        {
            Log.e(TAG, "getIpAddress: null");
        }
        return addr;
    }

    public abstract void close();

    // GET/SET
        
    public String getInterfaceType()
    {
        return mInterfaceType;
    }

    public String getInterfaceName()
    {
        return mInterfaceName;
    }

    public String getHostAddress()
    {
        return mHostAddress;
    }
}
