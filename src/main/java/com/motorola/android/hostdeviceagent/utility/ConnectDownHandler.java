package com.motorola.android.hostdeviceagent.utility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Pair;

import com.motorola.android.hostdeviceagent.R;
import com.motorola.android.hostdeviceagent.utility.Actions.Action;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/*******************************************
 * Usage:
 * 1. call ConnectDownHandler.createInstance(Context ctx) to allocate ConnectDownHandler instance
 * 2. call ConnectDownHandler.getInstance() to get the instance
 * 3. if a task(send message, start Activity, etc) depend on usb connect up to and should not be 
 *      performed when usb connect down, then register the task to ConnectDownHandler's clientRegister() 
 *           and save the key return by clientRegister()
 * 4. if a task depend on usb connect up to and its execution environment will ready then, call 
 *      clientReady() to minimize the amount of time (but not 0) during when usb connect is up 
 *      and the task should not be performed. The key registered is necessary here
 * 5. after a task performed, call clientDismiss() to release the key
 ******************************************/

public class ConnectDownHandler {

    /**
     * Also serves as the lock in createInstance. Because it is a string literal, any code
     * synchronizing on the same literal shares that lock.
     */
    public static final String TAG = "ConnectDownHandler";
    private boolean mIsConnDown = false;
    private int index = 0;
    private HashMap<Integer, Pair<Boolean, Vector<Action>>> mMap = null;
    private ConnectChangeReceiver mConnChangeRcv = null;
    private Context mContext = null;
    /**
     * getInstance returns null until createInstance has run.
     */
    private static ConnectDownHandler singletonObj = null;

    public static ConnectDownHandler getInstance() {
        return singletonObj;
    }

    public static void createInstance(Context ctx) {
        // Only the first call creates the instance and registers receivers. Later calls and their
        // Context are ignored.
        if (singletonObj == null) {
            synchronized (TAG) {
                if (singletonObj == null) {
                    singletonObj = new ConnectDownHandler();
                    singletonObj.init(ctx);
                }
            }
        }
    }

    private ConnectDownHandler() {
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    /**
     * Stores actions to run when the USB link goes down. If ready is true the entry is ready and runs
     * on the next down event. If false it is held until clientReady. Returns the key for
     * clientReady and clientDismiss, or null if the put threw.
     */
    public synchronized Integer clientRegister(boolean ready, Vector<Action> actionList) {
        Log.i(TAG, "clientRegister");
        Integer key = null;
        try {
            mMap.put(index, Pair.create(ready, actionList));
            // index advances only after a successful put, so keys count up from 0 and a failed put
            // uses none.
            key = index++;
        } catch (UnsupportedOperationException e) {
            Log.e(TAG, "catch UnsupportedOperationException in clientRegister");
        } catch (ClassCastException e) {
            Log.e(TAG, "catch ClassCastException in clientRegister");
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "catch IllegalArgumentException in clientRegister");
        } catch (NullPointerException e) {
            Log.e(TAG, "catch NullPointerException in clientRegister");
        }
        Log.i(TAG, "map size is " + mMap.size());
        return key;
    }

    /**
     * Registers the entry as ready at once.
     */
    public synchronized Integer clientRegister(Vector<Action> actionList) {
        return clientRegister(true, actionList);
    }

    public synchronized Integer clientRegister(boolean ready, Action action) {
        Vector<Action> actionList = new Vector<Action>();
        actionList.add(action);
        return clientRegister(ready, actionList);
    }

    public synchronized Integer clientRegister(Action action) {
        Vector<Action> actionList = new Vector<Action>();
        actionList.add(action);
        return clientRegister(true, actionList);
    }

    /**
     * Null or unknown keys are ignored. If the link is down now, the actions run here and the
     * entry is removed. If it is up, the entry is only marked ready for the next down event.
     */
    public synchronized void clientReady(Integer key) {
        Log.i(TAG, "clientReady");
        if (key != null) {
            Pair<Boolean, Vector<Action>> value = mMap.get(key);
            if (value != null) {
                if (mIsConnDown) {
                    for (Action a : value.second) {
                        // Actions run on the caller's thread while this object's lock is held.
                        a.act();
                    }
                    mMap.remove(key);
                } else if (value.first == false) {
                    Pair<Boolean, Vector<Action>> newvalue = Pair.create(true, value.second);
                    try {
                        mMap.put(key, newvalue);
                    } catch (UnsupportedOperationException e) {
                        Log.e(TAG, "catch UnsupportedOperationException in clientReady");
                    } catch (ClassCastException e) {
                        Log.e(TAG, "catch ClassCastException in clientReady");
                    } catch (IllegalArgumentException e) {
                        Log.e(TAG, "catch IllegalArgumentException in clientReady");
                    } catch (NullPointerException e) {
                        Log.e(TAG, "catch NullPointerException in clientReady");
                    }
                }
            }
        }
        Log.i(TAG, "map size is " + mMap.size());
    }

    /**
     * Removes the entry without running it, so its actions never fire later.
     */
    public synchronized void clientDismiss(Integer key) {
        Log.i(TAG, "clientDismiss");
        if (key != null) {
            mMap.remove(key);
        }
        Log.i(TAG, "map size is " + mMap.size());
    }

    /**
     * Runs and removes only ready entries. Entries not yet ready stay until clientReady.
     */
    private synchronized void releaseReadyClients() {
        Log.i(TAG, "releaseReadyClients");
        Iterator<Map.Entry<Integer, Pair<Boolean, Vector<Action>>>> it = mMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Pair<Boolean, Vector<Action>>> e = it.next();
            Pair<Boolean, Vector<Action>> value = e.getValue();
            if (value.first == true) {
                for (Action a : value.second) {
                    a.act();
                }
                // Removal must go through the iterator. Calling mMap.remove during iteration would
                // throw ConcurrentModificationException.
                it.remove();
            }
        }
        Log.i(TAG, "map size is " + mMap.size());
    }

    private void init(Context ctx) {
        mContext = ctx;
        mMap = new HashMap<Integer, Pair<Boolean, Vector<Action>>>();
        mConnChangeRcv = new ConnectChangeReceiver();
        // One receiver listens for both actions. onReceive tells them apart by comparing against
        // the same resource strings.
        IntentFilter filter = new IntentFilter(mContext.getResources().getString(
                R.string.USBLANDOWN_INTENT));
        mContext.registerReceiver(mConnChangeRcv, filter);
        filter = new IntentFilter(mContext.getResources().getString(R.string.USBLANUP_INTENT));
        mContext.registerReceiver(mConnChangeRcv, filter);
    }

    private class ConnectChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i(TAG, "ConnectDownReceiver onReceive " + action);
            if (action == null) {
                Log.e(TAG, "ConnectDownReceiver get intent without action");
            } else if (action.equals(mContext.getResources().getString(R.string.USBLANDOWN_INTENT))) {
                // Set before releasing, so entries that become ready afterwards run immediately in
                // clientReady.
                mIsConnDown = true;
                releaseReadyClients();
            } else if (action.equals(mContext.getResources().getString(R.string.USBLANUP_INTENT))) {
                // An up event only clears the flag. Registered entries are kept.
                mIsConnDown = false;
            } else {
                Log.e(TAG, "ConnectDownReceiver get unknown intent");
            }
        }
    }
}
