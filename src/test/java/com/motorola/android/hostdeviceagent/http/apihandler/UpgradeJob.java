package com.motorola.android.hostdeviceagent.http.apihandler;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.motorola.android.hostdeviceagent.CUS.CUS_Err;
import com.motorola.android.hostdeviceagent.R;

/**
 * Requests to /upgrade. ConnectDownHandler's single instance lives as long as the JVM and hears
 * only the first application's link broadcasts, so each job that registers actions with it has
 * a class, and so a JVM, of its own.
 */
public abstract class UpgradeJob extends RunningApp {
    protected String get(int c) throws Exception {
        return host.curl("-i", host.url("/upgrade?c=" + c));
    }

    protected String post(String... params) throws Exception {
        return host.post("/upgrade", params);
    }

    protected String permission(int size) throws Exception {
        return post("c=3", "size=" + size, "dstver=NEXT");
    }

    protected String uploadPackage(String disposition, int size) throws Exception {
        return host.upload(host.url("/upgrade"), disposition, new byte[size]);
    }

    protected void callState(int state) {
        shadowOf((TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state);
    }

    protected void updateResult(CUS_Err err, String log) {
        mApp.sendBroadcast(new Intent(mApp.getString(R.string.ACTION_TETHERED_UPDATE_RESULT))
                .putExtra(mApp.getString(R.string.EXTRA_ERROR), err.code())
                .putExtra(mApp.getString(R.string.EXTRA_ERROR_LOG), log));
    }
}
