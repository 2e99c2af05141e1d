/*
 * Turns each request to CUS into a broadcast and, for requests that expect an answer, blocks the
 * caller until a reply arrives, the timeout passes or releaseWaitingThread runs. operate registers
 * releaseWaitingThread with the connect-down handler, registers a CUSReceiver for the reply
 * action, sends the intent built by sendRequest, waits on a one-count latch and then unregisters.
 * The receiver stores the reply in mResult and counts the latch down, and parseCUSResponse reads
 * the error code from it. Keys of intents parked with the connect-down handler move from
 * per-instance to static fields when CUS replies ERR_OK to an upload notice or ERR_INCALL to a
 * result. Upgrade results and the recovery log live in shared preferences and are removed when
 * read.
 */
package com.motorola.android.hostdeviceagent.CUS;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.motorola.android.hostdeviceagent.R;
import com.motorola.android.hostdeviceagent.utility.Actions.ActionGeneric;
import com.motorola.android.hostdeviceagent.utility.Actions.ActionSendIntent;
import com.motorola.android.hostdeviceagent.utility.ConnectDownHandler;
import com.motorola.android.hostdeviceagent.utility.HDAException;
import com.motorola.android.hostdeviceagent.utility.Log;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Synchronize the IPC procedures with CUS
 */
public class SynchroCUS {
    private static final String TAG = "SynchroCUS";
    private Context mContext;
    
    // mResult is the array of parameters expected to be returned, 
    // which indicates related information if necessary and error code
    private Object[] mResult;
    
    // broadcast receiver for CUS
    private CUSReceiver mCUSRcv = null; 
    
    // connecting down status handler
    private ConnectDownHandler mCDH = ConnectDownHandler.getInstance();  
    /**
     * Set by the first notification response this instance sees and never cleared, so later
     * notification responses on the same instance are ignored.
     */
    private boolean get1stNotifRsp = false;
    
    // CountDownLatch is for waiting specific duration of time for a thread
    private CountDownLatch mCDL;
    
    // Client registration keys in ConnectDownHandler
    private Integer keyCopyfailVolatile, keyCancelVolatile;
    /**
     * Static, unlike keyCopyfailVolatile and keyCancelVolatile, so an instance sending
     * COPYPACKAGE_FAIL, TRIGGER_UPGRADE or an in-call request can dismiss an action that another
     * instance's receiver promoted.
     */
    private static Integer keyCopyfail = null, keyCancel = null;
       
    // Maximal duration of time for waiting CUS response, unit is ms
    private Integer mTimeout;
    /**
     * 30 * 1000 = 30000 ms, used by the one-argument constructor.
     */
    public static final int DEFAULT_WAIT_CUS_TIMEOUT_MS = 30*1000;
    
    /**
     * Static so reads and writes of the result preferences are serialized across all instances in
     * the process; this matters because the getters read and then remove keys.
     */
    private static Object mSharedPrefLock = new Object();
    

    public SynchroCUS(Context ctx) {
        mContext = ctx;
        // A count of one: once releaseWaitingThread has run, later awaits on this instance return
        // at once.
        mCDL = new CountDownLatch(1);
        mTimeout = DEFAULT_WAIT_CUS_TIMEOUT_MS;
    }
    
    public SynchroCUS(Context ctx, int timeout) {
        this(ctx);
        mTimeout = timeout;
    }

    /**
     * Persists only ERR_OK (0) and ERR_APPLYFAIL (2); any other code, e.g. 7 (ERR_INCALL), is
     * logged and reported as true without touching preferences. For stored codes it returns what
     * commit() returns.
     */
    public boolean saveUpgradeResult(int err, String log) {
        boolean ret = false;
        
        if(err == CUS_Err.ERR_APPLYFAIL.code() || err == CUS_Err.ERR_OK.code()) {
            synchronized(mSharedPrefLock) {
                Resources res = mContext.getResources();
                
                SharedPreferences settings = mContext.getSharedPreferences(
                        res.getString(R.string.PREFS_RESULT), 0);
                SharedPreferences.Editor editor = settings.edit();
                editor = editor.putInt(
                        res.getString(R.string.PREFS_KEY_RESULT), err);
                // With a null log only the result is written, so a log stored earlier stays in
                // place.
                if (log != null) {
                    editor = editor.putString(
                            res.getString(R.string.PREFS_KEY_ERRLOG), log);
                }
                
                ret = editor.commit();
            } 
        } else {
            Log.i(TAG, "Unnecessary result to be saved, code = " + err);
            ret = true;
        }
        
        return ret;
    }
    
    /**
     * Read-once: returns the stored code and removes it, so a second call with nothing new stored
     * returns ERR_NONE (100).
     */
    public int getUpgradeResult() {
        int ret;
        
        synchronized(mSharedPrefLock) {
            Resources res = mContext.getResources();
            
            String key = res.getString(R.string.PREFS_KEY_RESULT);
            SharedPreferences settings = mContext.getSharedPreferences(
                    res.getString(R.string.PREFS_RESULT), 0);
            if (!settings.contains(key)) {
                ret = CUS_Err.ERR_NONE.code();
            } else {
                try {
                    ret = settings.getInt(key, CUS_Err.ERR_NONE.code());
                    // Removing the key makes the result single-use; a non-int value under the key
                    // raises ClassCastException, which becomes BAD_RESPONSE.
                    settings.edit().remove(key).commit();
                } catch (ClassCastException e) {
                    throw new HDAException(HDAException.Type.BAD_RESPONSE, "get wrong return from CUS");
                }
            }
            
            return ret;
        }
    }
    
    /**
     * Same read-and-remove pattern as getUpgradeResult, for the error log; returns null when none
     * is stored.
     */
    public String getRecoveryLog() {
        String ret = null;
        
        synchronized(mSharedPrefLock) {
            Resources res = mContext.getResources();
            
            String key = res.getString(R.string.PREFS_KEY_ERRLOG);
            SharedPreferences settings = mContext.getSharedPreferences(
                    res.getString(R.string.PREFS_RESULT), 0);
            if (settings.contains(key)) {
                try {
                    ret = settings.getString(key, null);
                    settings.edit().remove(key).commit();
                } catch (ClassCastException e) {
                    throw new HDAException(HDAException.Type.BAD_RESPONSE, "get wrong return from CUS");
                }
            }
            
            return ret;
        }
    }
    
    /**
     * get upgrade status from CUS, 
     * param only symbolizes the dataType and no real data
     * @param param
     * @return error code
     */
    public int getUpgradeStatus(Object[] param) throws HDAException {
        // CHECK_STATUS replies are stored as {request id, error}, so the code is at index 1.
        operate(CUSOpcode.CHECK_STATUS, param);
        return parseCUSResponse(1);
    }
    
    /**
     * apply upload permission from CUS
     * @param param
     * @return error code
     */
    public int applyUploadPermission(Object[] param) throws HDAException {
        // The notification response is stored as {error} alone, hence index 0.
        operate(CUSOpcode.APPLY_UPLOAD, param);
        return parseCUSResponse(0);
    }

    /**
     * send copy package fail to CUS
     * @param param, one integer error code
     */
    public void copyPackageFail(Object[] param) throws HDAException {
        // Not waited on and no receiver is registered; it also dismisses the copy-fail action
        // promoted after an ERR_OK upload reply.
        operate(CUSOpcode.COPYPACKAGE_FAIL, param);
    }
    
    /**
     * send TriggerUpgrade to CUS
     * @param param
     * @return error code
     */
    public int triggerUpgrade(Object[] param) throws HDAException {
        // param[0] goes out as the error of an upload-status broadcast; the reply arrives as
        // ACTION_TETHERED_UPDATE_RESULT, and only ERR_INCALL there keeps the prepared cancel
        // action.
        operate(CUSOpcode.TRIGGER_UPGRADE, param);
        return parseCUSResponse(0);
    }


    /**
     * send in-call cancel to CUS
     * @param param, one integer option
     */
    public void inCallCancel(Object[] param) {
        // Not waited on; a bad param still throws HDAException from sendRequest, which must be
        // unchecked since neither this method nor operate declares it.
        operate(CUSOpcode.IN_CALL_CANCEL, param);
    }
    
    /**
     * send in-call retry to CUS
     * @param param, one integer option
     * @return error code
     */
    public int inCallRetry(Object[] param) throws HDAException {
        // A fresh cancel action is parked before the wait, and the reply decides whether it is
        // kept.
        operate(CUSOpcode.IN_CALL_RETRY, param);
        return parseCUSResponse(0);
    }
    
    /**
     * acquire result from CUS
     * @param index, index of result
     * @return error code
     */
    private int parseCUSResponse(int index) throws HDAException {
        int err;
        
        // mResult is null when no reply has been stored, giving NullPointerException; a shorter
        // array or a non-Integer entry, such as index 0 of a CHECK_STATUS reply which holds a
        // Long, give the other two cases. Example: reply {1L, 0} read at index 1 returns 0
        // (ERR_OK).
        try {
            err = ((Integer)mResult[index]).intValue();
        } catch (NullPointerException e) {
            throw new HDAException(HDAException.Type.BAD_RESPONSE, "get no return from CUS ");
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new HDAException(HDAException.Type.BAD_RESPONSE, "not get expected return from CUS");
        } catch (ClassCastException e) {
            throw new HDAException(HDAException.Type.BAD_RESPONSE, "get wrong return from CUS");
        }
        
        return err;
    }
    
    /**
     * Runs one request: registers releaseWaitingThread with the connect-down handler, optionally
     * registers a receiver, broadcasts, optionally waits, and in every case dismisses the release
     * action. A timeout is only logged; parseCUSResponse then works on whatever mResult holds.
     */
    private void operate(CUSOpcode op, Object[] param) {
        Integer keyRlsWaitThrd = null;
        try {
            // register release action for CUS connecting down in its connecting down handler 
            try {
                // Reflection supplies the Method object ActionGeneric takes; if the lookup fails
                // the key stays null and the request proceeds without a release action.
                keyRlsWaitThrd = mCDH.clientRegister(new ActionGeneric(this, 
                        SynchroCUS.class.getDeclaredMethod("releaseWaitingThread", (Class[])null), (Object[])null));
            } catch (SecurityException e) {
                Log.e(TAG, "catch SecurityException in operate");
            } catch (NoSuchMethodException e) {
                Log.e(TAG, "catch NoSuchMethodException in operate");
            }
            
            // The receiver is registered before the broadcast so a quick reply can arrive while it
            // listens; needGetCUSResponse matches needWaitCUSResponse, so each receiver registered
            // here is unregistered after the wait.
            if(needGetCUSResponse(op) == true) {
                Log.i(TAG, "register corresponding intent from CUS basd on the specified operation");
                registerCUSReceiver(op);
                Thread.sleep(100); 
            }
            
            // send message to CUS
            sendRequest(op, param);
            
            if(needWaitCUSResponse(op) == true) {
                Log.i(TAG, "wait for response from CUS");
                // True once the receiver or the connect-down release counts the latch down, false
                // after mTimeout ms (30000 by default).
                if(mCDL.await(mTimeout, TimeUnit.MILLISECONDS) == true) {
                    Log.i(TAG, "already get CUS response");
                } else {
                    Log.e(TAG, "timeout without receiving CUS response (" 
                            + mTimeout + " ms)");
                }         
                // Unregistered on both outcomes; clearing mCUSRcv stops the finally block from
                // unregistering it a second time.
                mContext.unregisterReceiver(mCUSRcv);
                mCUSRcv = null;
                Log.i(TAG, "CUS receiver is unregistered");
            } else {
                Log.i(TAG, "do not wait for response from CUS");
            }
        } catch(InterruptedException e) {
            Log.e(TAG, e.toString());
            // Restores the interrupt flag, which await cleared on throwing, so callers can still
            // see the interruption.
            Thread.currentThread().interrupt();
        } finally {
            // A request that fails or is interrupted leaves no receiver or release action behind
            if (mCUSRcv != null) {
                mContext.unregisterReceiver(mCUSRcv);
                mCUSRcv = null;
            }
            mCDH.clientDismiss(keyRlsWaitThrd);
        }
    }
    
    private boolean needGetCUSResponse(CUSOpcode op) {
        return needWaitCUSResponse(op);
    }
    
    /**
     * Exactly the four requests whose public methods parse a reply are waited on; COPYPACKAGE_FAIL
     * and IN_CALL_CANCEL are sent without waiting and GET_RESULT falls to false.
     */
    private boolean needWaitCUSResponse(CUSOpcode op) {
        boolean ret;
        
        switch(op) {
        case CHECK_STATUS:
        case APPLY_UPLOAD:
        case TRIGGER_UPGRADE:
        case IN_CALL_RETRY:
            ret = true;
            break;
        case IN_CALL_CANCEL:
        case COPYPACKAGE_FAIL:
        case GET_RESULT:
        default:
            ret = false;
        }
                
        return ret;
    }
    
    /**
     * Chooses the reply action to listen for; TRIGGER_UPGRADE and IN_CALL_RETRY share
     * ACTION_TETHERED_UPDATE_RESULT. A new receiver is created on each call and kept in mCUSRcv
     * for operate to unregister.
     */
    private void registerCUSReceiver(CUSOpcode op) {
        Log.i(TAG, "registerCUSReceiver");
        mCUSRcv = new CUSReceiver();
        IntentFilter filter = new IntentFilter();
        switch(op) {
        case CHECK_STATUS:
                filter.addAction(mContext.getResources().
                        getString(R.string.ACTION_TETHERED_CHECK_UPDATE_RESPONSE));
            break;
        case APPLY_UPLOAD:
                filter.addAction(mContext.getResources().
                        getString(R.string.ACTION_TETHERED_UPDATE_NOTIFICATION_RESPONSE));
            break;
        case COPYPACKAGE_FAIL:
        case IN_CALL_RETRY:
        case TRIGGER_UPGRADE:
        case IN_CALL_CANCEL:
                filter.addAction(mContext.getResources().
                        getString(R.string.ACTION_TETHERED_UPDATE_RESULT));
            break;
        case GET_RESULT:
        default:
            break;
        }
        // Only a system app, as CUS is, holds REBOOT: other apps can't answer in its place
        mContext.registerReceiver(mCUSRcv, filter, android.Manifest.permission.REBOOT, null);

    }
    
    /**
     * Builds the intent for op and updates the connect-down keys; every BAD_REQUEST throw happens
     * before sendBroadcast, so nothing is sent on bad input.
     */
    private void sendRequest(CUSOpcode op, Object[] param) throws HDAException {
        Log.i(TAG, "send request to CUS");
        Intent intent = new Intent();
        Resources res = mContext.getResources();
        switch (op) {
        case CHECK_STATUS: 
            intent.setAction(res.getString(R.string.
                    ACTION_TETHERED_CHECK_UPDATE));
            // CHECK_STATUS takes no data from param and sends request id 1 on every call.
            intent.putExtra(res.getString(R.string.EXTRA_REQUEST_ID), 1L);
            break;
        case APPLY_UPLOAD:
            /* param length must be 2, the seq in which is:
             * int size of the package
             * string version of the package
             */
            if(param == null || param.length != 2) {    
                throw new HDAException(HDAException.Type.BAD_REQUEST, "Bad Parameter");
            }
            
            // Example param: {Integer.valueOf(1048576), "1.2"}; a wrong count or swapped types end
            // as BAD_REQUEST.
            int size;
            String ver;
            Intent intentCopyfail;
            ActionSendIntent sender;
            try {
                size = (Integer)param[0];
                ver = (String)param[1];
            
                intent.setAction(res.getString(R.string.
                        ACTION_TETHERED_UPDATE_NOTIFICATION));
                intent.putExtra(res.getString(R.string.EXTRA_SIZE), size);
                intent.putExtra(res.getString(R.string.EXTRA_KEY_VERSION), ver);
                
                // prepare copy package fail intent
                intentCopyfail = new Intent(res.getString(R.string.
                        ACTION_TETHERED_UPDATE_UPLOAD_STATUS));
                // The prepared intent reports ERR_COPYFAIL (4) on the upload-status action, the
                // same action COPYPACKAGE_FAIL sends directly.
                intentCopyfail.putExtra(res.getString(R.string.EXTRA_ERROR), 
                        CUS_Err.ERR_COPYFAIL.code());
                        
                // register copy package fail action for CUS connecting down in ConnectDownHandler 
                sender = new ActionSendIntent(mContext, intentCopyfail);                  
                // Registered with false and parked in keyCopyfailVolatile; the receiver moves it
                // to the static keyCopyfail only when CUS answers ERR_OK, and dismisses it
                // otherwise.
                keyCopyfailVolatile = mCDH.clientRegister(false, sender);
            } catch(ClassCastException e) {
                throw new HDAException(HDAException.Type.BAD_REQUEST, "Bad Parameter");
            }
            
            break;
        case COPYPACKAGE_FAIL:
            // param length must be 1, integer error code
            if(param == null || param.length != 1) {
                throw new HDAException(HDAException.Type.BAD_REQUEST, "Bad Parameter");
            }
            
            int err;
            try {
                // err is sent as given, so any int, not only ERR_COPYFAIL, reaches CUS.
                err = (Integer)param[0];
                        
                intent.setAction(mContext.getResources().getString(R.string.
                        ACTION_TETHERED_UPDATE_UPLOAD_STATUS));
                intent.putExtra(mContext.getResources().getString(R.string.EXTRA_ERROR), err);
                
                // remove copy package fail action
                mCDH.clientDismiss(keyCopyfail);
                // With the failure reported directly, the prepared copy-fail action is dismissed
                // and the static key cleared.
                keyCopyfail = null; 
            } catch(ClassCastException e) {
                throw new HDAException(HDAException.Type.BAD_REQUEST, "Bad Parameter");
            }
            
            break;
        case TRIGGER_UPGRADE:
            // param length must be 1, integer error code
            if(param == null || param.length != 1) {
                throw new HDAException(HDAException.Type.BAD_REQUEST, "Bad Parameter");
            }
            
            try {
                // Reuses the err variable declared in the COPYPACKAGE_FAIL case; the value goes
                // out on the same upload-status action.
                err = (Integer)param[0];
                
                intent.setAction(res.getString(R.string.
                        ACTION_TETHERED_UPDATE_UPLOAD_STATUS));
                intent.putExtra(res.getString(R.string.EXTRA_ERROR), err);

                // prepare call cancel intent
                Intent intentCancel = new Intent(res.getString(R.string.
                        ACTION_TETHERED_UPDATE_STATUS_CALL));
                intentCancel.putExtra(res.getString(R.string.EXTRA_ERROR), 
                        CUS_Err.ERR_CANCEL.code());
                        
                // The cancel intent reports ERR_CANCEL (14) on the status-call action, the action
                // IN_CALL_CANCEL sends on.
                sender = new ActionSendIntent(mContext, intentCancel);
                
                // remove copy package fail action and
                // register call cancel action for CUS connecting down in ConnectDownHandler
                mCDH.clientDismiss(keyCopyfail);
                keyCopyfail = null;                   
                // The copy-fail action is dismissed and a cancel action is parked in
                // keyCancelVolatile until the result reply shows ERR_INCALL.
                keyCancelVolatile = mCDH.clientRegister(false, sender);
            } catch(ClassCastException e) {
                throw new HDAException(HDAException.Type.BAD_REQUEST, "Bad Parameter");
            }
            
            break;
        case IN_CALL_CANCEL:
        case IN_CALL_RETRY:
            // param length must be 1, integer option
            if(param == null || param.length != 1) {
                throw new HDAException(HDAException.Type.BAD_REQUEST, "Bad Parameter");
            }
            
            int option;
            try {
                // option travels under the EXTRA_ERROR key on the status-call action.
                option = (Integer)param[0];
            
                intent.setAction(mContext.getResources().
                        getString(R.string.ACTION_TETHERED_UPDATE_STATUS_CALL));
                intent.putExtra(mContext.getResources().getString(R.string.EXTRA_ERROR), option);
                
                // Only IN_CALL_RETRY waits on a result reply, whose ERR_INCALL would promote a
                // cancel action, so only it parks a new one; held in keyCancelVolatile, it is
                // untouched by the dismissal of the static keyCancel below.
                if(op == CUSOpcode.IN_CALL_RETRY) {
                    // prepare call cancel intent
                    Intent intentCancel = new Intent(res.getString(R.string.
                            ACTION_TETHERED_UPDATE_STATUS_CALL));
                    intentCancel.putExtra(res.getString(R.string.EXTRA_ERROR), 
                            CUS_Err.ERR_CANCEL.code());
                            
                    // register call cancel action for CUS connecting down in ConnectDownHandler
                    sender = new ActionSendIntent(mContext, intentCancel);
                    keyCancelVolatile = mCDH.clientRegister(false, sender);
                }

                // remove call cancel action
                mCDH.clientDismiss(keyCancel);
                keyCancel = null;    
            } catch(ClassCastException e) {
                throw new HDAException(HDAException.Type.BAD_REQUEST, "Bad Parameter");
            }
            
            break;
        case GET_RESULT:
        default:
            // GET_RESULT has no request intent and throws before any broadcast.
            throw new HDAException(HDAException.Type.BAD_REQUEST, "Bad opcode");
        }
        // Reached only when the switch finished without throwing.
        mContext.sendBroadcast(intent);
    }   
    
    /**
     * Called by the receiver after a recognized reply and handed, as a Method, to the connect-down
     * handler in operate; either path opens the latch operate waits on.
     */
    public void releaseWaitingThread() {
        Log.i(TAG, "releaseWaitingThread");
        mCDL.countDown();
    }
    
    // Broadcast Receiver for receiving intent from CUS
    private class CUSReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Intents with a null action are ignored and do not release the waiter.
            String action = intent.getAction();
            if (action != null) {
                Log.i(TAG, action);
                boolean release = true;
                long id;
                int err;
                
                Resources res = mContext.getResources();
                if (action.equals(res.getString(R.string.ACTION_TETHERED_CHECK_UPDATE_RESPONSE))) {
                    // Both extras default to 0 when absent, so a reply without EXTRA_ERROR reads
                    // as ERR_OK; the id is boxed as a Long and err as an Integer.
                    id = intent.getLongExtra(
                            res.getString(R.string.EXTRA_REQUEST_ID), 0);
                    err = intent.getIntExtra(
                            res.getString(R.string.EXTRA_ERROR), 0);
                    Log.i(TAG, "EXTRA_ERROR is " + err);
                    mResult = new Object[] {id, err};
                } else if (action.equals(res.getString(R.string.ACTION_TETHERED_UPDATE_NOTIFICATION_RESPONSE))) {
                    // only the first notification response is handled
                    if(get1stNotifRsp == false) {
                        get1stNotifRsp = true;
                    
                        err = intent.getIntExtra(res.getString(R.string.EXTRA_ERROR), 0);
                        Log.i(TAG, "EXTRA_ERROR is " + err);
                        // ERR_OK readies the parked copy-fail action and publishes its key as
                        // keyCopyfail; any other error discards it.
                        if(err == CUS_Err.ERR_OK.code()) {
                            mCDH.clientReady(keyCopyfailVolatile);
                            keyCopyfail = keyCopyfailVolatile;
                        } else{
                            mCDH.clientDismiss(keyCopyfailVolatile);
                            keyCopyfailVolatile = null;
                        }
                        // A repeated notification response leaves mResult untouched but still
                        // reaches releaseWaitingThread below.
                        mResult = new Object[] {err};
                    }
                } else if (action.equals(res.getString(R.string.ACTION_TETHERED_UPDATE_RESULT))) {
                    err = intent.getIntExtra(res.getString(R.string.EXTRA_ERROR), 0);
                    Log.i(TAG, "EXTRA_ERROR is " + err);
                    // ERR_INCALL (7) readies the parked cancel action and publishes it as
                    // keyCancel for a later in-call request to dismiss; any other result drops it.
                    if(err == CUS_Err.ERR_INCALL.code()) {
                        mCDH.clientReady(keyCancelVolatile);
                        keyCancel = keyCancelVolatile;
                    }
                    else{
                        mCDH.clientDismiss(keyCancelVolatile);
                        keyCancelVolatile = null;
                    }
                    mResult = new Object[] {err};
                } else {
                    // An unexpected action leaves mResult and the latch alone, so operate keeps
                    // waiting until the timeout.
                    release = false;
                    Log.e(TAG, "Receive wrong intent from CUS" + action);
                }
                if(release) {
                    releaseWaitingThread();
                }
            }
        }
    };
}
