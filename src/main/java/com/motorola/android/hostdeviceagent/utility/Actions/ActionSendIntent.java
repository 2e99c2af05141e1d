/*
 * Keeps a Context and an Intent so that each act() call logs, then broadcasts that same Intent
 * through the Context.
 */
package com.motorola.android.hostdeviceagent.utility.Actions;

import android.content.Context;
import android.content.Intent;

import com.motorola.android.hostdeviceagent.utility.Log;

public class ActionSendIntent implements Action {
    private static final String TAG = "ActionSendIntent";
    private Context mContext;
    private Intent mIntent;
    public ActionSendIntent(Context context,Intent intent) {
        mContext = context;
        mIntent = intent;
    }
    @Override
    public void act() {
        Log.i(TAG, "act");
        // The Intent is held by reference, so changes made to it after construction reach later
        // broadcasts.
        mContext.sendBroadcast(mIntent);

    }

}
