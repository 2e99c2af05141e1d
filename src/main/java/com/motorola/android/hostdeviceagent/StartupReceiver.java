/*
 * Handles broadcasts by matching the action against strings from the app's resources. The
 * USB-LAN-up action starts HostDeviceAgentService by explicit component. The
 * tethered-update-result action stores the reported error code and log through SynchroCUS.
 */
package com.motorola.android.hostdeviceagent;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import com.motorola.android.hostdeviceagent.CUS.SynchroCUS;
import com.motorola.android.hostdeviceagent.utility.Log;

public class
	StartupReceiver
	extends
		BroadcastReceiver
{
	public final static String
		TAG	= "StartupReceiver";

	@Override
	public void
		onReceive(
			Context ctx,
			Intent intent)
	{
		if(intent != null){
			String action = intent.getAction();
			Resources r = ctx.getResources();
			// The comparison is written as resourceString.equals(action), so an intent with no
			// action causes no exception and falls through to the error branch.
			if(r.getString(R.string.USBLANUP_INTENT).equals(action)) {
				Log.i(TAG, "Start up by " + action);
				ComponentName comp = new ComponentName(ctx.getPackageName(),HostDeviceAgentService.class.getName());
				// startService returns null when the named service cannot be found, and that case
				// is logged.
				ComponentName service = ctx.startService(new Intent().setComponent(comp));
				if (null == service){
					Log.e(TAG, "Could not start service " + comp.toString());
				}
			} else if(r.getString(R.string.ACTION_TETHERED_UPDATE_RESULT).equals(action)) {
				Log.i(TAG, "Start up by " + action);
				// An intent without the error extra is recorded with error 0.
				int err = intent.getIntExtra(r.getString(R.string.EXTRA_ERROR), 0);
				String log = intent.getStringExtra(r.getString(R.string.EXTRA_ERROR_LOG));
				SynchroCUS cus = new SynchroCUS(ctx);
				cus.saveUpgradeResult(err, log);
			} else {
				Log.e(TAG, "Unexpected intent, action = " + action);
			}
		} else {
			Log.e(TAG, "null intent received");
		}
	}
}
