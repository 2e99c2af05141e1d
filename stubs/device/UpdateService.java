/*
 * Replies to each check or announcement with an error code. An announcement records its size only
 * after the version and free-space checks pass. A successful upload or a retry call runs the
 * call-state, battery and file-size checks, and only success clears the pending size. A failed
 * copy or a cancel clears it without any reply.
 */
package device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.StatFs;
import android.telephony.TelephonyManager;

import com.motorola.android.hostdeviceagent.CUS.CUS_Err;
import com.motorola.android.hostdeviceagent.R;

import java.io.File;

/**
 * Stand-in for the device's update service (CUS), which the app drives by broadcasts. It answers
 * from what it was asked and the device's state, keeping one pending upgrade; it installs nothing.
 */
public class UpdateService extends BroadcastReceiver {
    /** Battery percentage under which an upgrade is refused. */
    public static final int LOW_BATTERY_PERCENT = 20;

    private final Context mContext;
    // Announced size of the pending upgrade, null when none is pending
    private Integer mSize = null;

    public UpdateService(Context ctx) {
        mContext = ctx;
    }

    public IntentFilter filter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(s(R.string.ACTION_TETHERED_CHECK_UPDATE));
        filter.addAction(s(R.string.ACTION_TETHERED_UPDATE_NOTIFICATION));
        filter.addAction(s(R.string.ACTION_TETHERED_UPDATE_UPLOAD_STATUS));
        filter.addAction(s(R.string.ACTION_TETHERED_UPDATE_STATUS_CALL));
        return filter;
    }

    public boolean isPending() {
        return mSize != null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        int err = intent.getIntExtra(s(R.string.EXTRA_ERROR), CUS_Err.ERR_OK.code());
        boolean upload = action.equals(s(R.string.ACTION_TETHERED_UPDATE_UPLOAD_STATUS));
        boolean call = action.equals(s(R.string.ACTION_TETHERED_UPDATE_STATUS_CALL));
        if (action.equals(s(R.string.ACTION_TETHERED_CHECK_UPDATE))) {
            String id = s(R.string.EXTRA_REQUEST_ID);
            mContext.sendBroadcast(answer(R.string.ACTION_TETHERED_CHECK_UPDATE_RESPONSE,
                    isPending() ? CUS_Err.ERR_ALREADY : CUS_Err.ERR_OK)
                    .putExtra(id, intent.getLongExtra(id, 0)));
        } else if (action.equals(s(R.string.ACTION_TETHERED_UPDATE_NOTIFICATION))) {
            mContext.sendBroadcast(answer(R.string.ACTION_TETHERED_UPDATE_NOTIFICATION_RESPONSE,
                    announce(intent.getIntExtra(s(R.string.EXTRA_SIZE), 0),
                            intent.getStringExtra(s(R.string.EXTRA_KEY_VERSION)))));
        } else if ((upload && err == CUS_Err.ERR_OK.code())
                || (call && err == CUS_Err.ERR_RETRY.code())) {
            mContext.sendBroadcast(answer(R.string.ACTION_TETHERED_UPDATE_RESULT, upgrade()));
        } else if ((upload && err == CUS_Err.ERR_COPYFAIL.code())
                || (call && err == CUS_Err.ERR_CANCEL.code())) {
            mSize = null;
        }
    }

    private CUS_Err announce(int size, String version) {
        if (isPending()) {
            return CUS_Err.ERR_ALREADY;
        }
        if (Build.ID.equals(version)) {
            return CUS_Err.ERR_INVALID;
        }
        if (size > new StatFs(mContext.getFilesDir().getPath()).getAvailableBytes()) {
            return CUS_Err.ERR_LOWSPACE;
        }
        mSize = size;
        return CUS_Err.ERR_OK;
    }

    private CUS_Err upgrade() {
        if (!isPending()) {
            return CUS_Err.ERR_NOTFOUND;
        }
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
            return CUS_Err.ERR_INCALL;
        }
        Intent battery = mContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery.getIntExtra("level", 0) * 100 / battery.getIntExtra("scale", 100) < LOW_BATTERY_PERCENT) {
            return CUS_Err.ERR_LOWBATT;
        }
        File[] files = mContext.getFilesDir().listFiles();
        boolean found = false;
        for (int i = 0; files != null && i < files.length && !found; i++) {
            found = files[i].isFile() && files[i].length() == mSize;
        }
        if (!found) {
            return CUS_Err.ERR_VERIFYFAIL;
        }
        mSize = null;
        return CUS_Err.ERR_OK;
    }

    private Intent answer(int action, CUS_Err err) {
        return new Intent(s(action)).putExtra(s(R.string.EXTRA_ERROR), err.code());
    }

    private String s(int id) {
        return mContext.getString(id);
    }
}
