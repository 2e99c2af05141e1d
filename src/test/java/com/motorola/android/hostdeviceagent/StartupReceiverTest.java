/*
 * Sends the tethered-update result broadcast into the Robolectric application and checks, through
 * a fresh SynchroCUS, which results are kept and that the stored result and recovery log are each
 * handed out only once.
 */
package com.motorola.android.hostdeviceagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.motorola.android.hostdeviceagent.CUS.CUS_Err;
import com.motorola.android.hostdeviceagent.CUS.SynchroCUS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The update-result broadcast stores the result and the recovery log, each read once. */
@RunWith(RobolectricTestRunner.class)
public class StartupReceiverTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    /**
     * Idling the main looper after sending lets the registered receiver run before the caller
     * constructs SynchroCUS and reads back.
     */
    private void sendResult(CUS_Err err, String log) {
        mApp.sendBroadcast(new Intent(mApp.getString(R.string.ACTION_TETHERED_UPDATE_RESULT))
                .putExtra(mApp.getString(R.string.EXTRA_ERROR), err.code())
                .putExtra(mApp.getString(R.string.EXTRA_ERROR_LOG), log));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void updateResultIsStoredAndReadOnce() {
        sendResult(CUS_Err.ERR_APPLYFAIL, "recovery failed");
        SynchroCUS cus = new SynchroCUS(mApp);
        assertEquals(CUS_Err.ERR_APPLYFAIL.code(), cus.getUpgradeResult());
        // The second read gets ERR_NONE's code, showing the first read consumed the stored result.
        assertEquals(CUS_Err.ERR_NONE.code(), cus.getUpgradeResult());
        assertEquals("recovery failed", cus.getRecoveryLog());
        assertNull(cus.getRecoveryLog());
    }

    @Test
    public void onlySuccessAndApplyFailureAreStored() {
        // ERR_INCALL is neither success nor apply failure, so nothing is stored: the result reads
        // as ERR_NONE and the log as null.
        sendResult(CUS_Err.ERR_INCALL, "ignored");
        SynchroCUS cus = new SynchroCUS(mApp);
        assertEquals(CUS_Err.ERR_NONE.code(), cus.getUpgradeResult());
        assertNull(cus.getRecoveryLog());
    }
}
