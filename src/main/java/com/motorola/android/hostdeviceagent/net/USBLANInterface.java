/*
 * Tracks the USB LAN link by combining two broadcast intents with polling for an IPv4 address.
 * Construction loads the candidate interface names from resources, registers one receiver for the
 * up and down intents, and schedules a ConnectTask on the handler. Both ConnectTask and the up
 * intent call getIpAddress(). On success the manager is told the link is connected; otherwise the
 * task is reposted every RETRY_TIME until its retries run out. The down intent reports a
 * disconnect at once, and close() cancels any pending task and unregisters the receiver.
 */
package com.motorola.android.hostdeviceagent.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Handler;

import com.motorola.android.hostdeviceagent.R;
import com.motorola.android.hostdeviceagent.utility.Log;

public class USBLANInterface extends NetworkInterface
{
    //===========================================================================================
    // STATIC
    //===========================================================================================

    public static final String TAG = "USBLAN";

    /**
     * Delay in milliseconds before the first check and between retries.
     */
    static final int RETRY_TIME = 150; // ms

    //===========================================================================================
    // MEMBERS
    //===========================================================================================

    private Handler mHandler = new Handler();
    private boolean mConnected = false;
    /**
     * One task instance is shared by the constructor and the receiver, so close() can cancel it
     * with a single removeCallbacks().
     */
    ConnectTask mConnectTask = new ConnectTask();
    BroadcastReceiver mReceiver = null;
    IntentFilter mUpFilter = null;
    IntentFilter mDownFilter = null;

    //===========================================================================================
    // IMPLEMENTATION
    //===========================================================================================

    public USBLANInterface(NetworkManager netManager)
    {
        super(netManager);

        mContext = netManager.mContext;
        mInterfaceNames = mContext.getResources().getStringArray(
                R.array.CONF_USB_INTERFACE_NAME);
        mInterfaceType = NetworkManager.INTERFACE_USBLAN;
        registerReceivers();
        mHandler.postDelayed(mConnectTask, RETRY_TIME);
    }

    private void registerReceivers()
    {
        mReceiver = new USBLANReceiver();
        mUpFilter = new IntentFilter(mContext.getResources().getString(
                R.string.USBLANUP_INTENT));
        mDownFilter = new IntentFilter(mContext.getResources().getString(
                R.string.USBLANDOWN_INTENT));

        // The same receiver is registered under both filters; onReceive tells the intents apart by
        // their action.
        mContext.registerReceiver(mReceiver, mUpFilter);
        mContext.registerReceiver(mReceiver, mDownFilter);
    }

    private void unRegisterReceivers()
    {
        if (mReceiver != null)
        {
            // One unregisterReceiver() call drops both registrations, and mReceiver is nulled so a
            // second close() skips this step.
            mContext.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    @Override
    public void close()
    {
        mHandler.removeCallbacks(mConnectTask);
        unRegisterReceivers();
    }

    //===========================================================================================
    // RECEIVERS
    //===========================================================================================

    public class USBLANReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Resources res = context.getResources();
            if (intent != null)
            {
                String action = intent.getAction();
                Log.i(TAG, action);

                // Up and down are tested separately against the action strings from resources; any
                // other action is only logged.
                if (res.getString(R.string.USBLANUP_INTENT).equals(action))
                {
                    mConnected = true;
                    // The address may not be assigned yet when the up intent arrives, which is why
                    // a failed lookup falls back to the retry path.
                    if (getIpAddress() != null)
                    {
                        mNetManager.postConnectMessage(USBLANInterface.this);
                    }
                    else
                    {
                        Log.w(TAG, "USBLAN interface not ready, retry posted");
                        // Reuses the single ConnectTask, with its full count of retries.
                        mConnectTask.mRetry = ConnectTask.MAX_RETRY_CNT;
                        mHandler.postDelayed(mConnectTask, RETRY_TIME);
                    }
                }

                if (res.getString(R.string.USBLANDOWN_INTENT).equals(action))
                {
                    // The disconnect is posted without any address check, using the interface name
                    // from the last successful lookup.
                    mConnected = false;
                    mNetManager.postDisconnectMessage(USBLANInterface.this);
                }
            }
            else
            {
                Log.e(TAG, "null intent");
            }
        }
    }

    //===========================================================================================
    // CLASSES
    //===========================================================================================

    class ConnectTask implements Runnable
    {
        static final int MAX_RETRY_CNT = 5;
        int mRetry = MAX_RETRY_CNT;

        @Override
        public void run()
        {
            // Six attempts in all: the first run plus five retries, as mRetry counts from 5 down
            // to 0, with RETRY_TIME (150 ms) between attempts. A success resets the counter, so a
            // later reuse starts again with every retry.
            if (getIpAddress() != null)
            {
                mRetry = MAX_RETRY_CNT;
                mConnected = true;
                mNetManager.postConnectMessage(USBLANInterface.this);
            }
            else
            {
                if (mRetry > 0)
                {
                    --mRetry;
                    mHandler.postDelayed(this, RETRY_TIME);
                }
                else {
                    Log.e(TAG, "Failed to detect USBLAN IP!");
                    mConnected = false;
                }
            }
        }
    }

}
