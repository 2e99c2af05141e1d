/*
 * Sets up an uploaded package, holds it with an off-hook call, and checks that c=5 retry reports
 * the call while cancel clears the pending update.
 */
package com.motorola.android.hostdeviceagent.http.apihandler;

import android.telephony.TelephonyManager;

import org.junit.Test;

/** An upgrade held up by a call is retried or cancelled. */
public class InCallCancelRetryTest extends UpgradeJob {
    @Test
    public void retryAnswersTheReasonAndCancelDropsTheUpgrade() throws Exception {
        permission(3000);
        uploadPackage("filename=\"pkg.zip\"", 3000);
        callState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertReply("HTTP/1.1 406 Not Acceptable.*In call", post("c=5", "op=retry"));
        assertReply("HTTP/1.1 200 OK.*", post("c=5", "op=cancel"));
        // The pending state is polled until it clears rather than checked once, since cancel's 200
        // reply comes first.
        host.until(() -> !host.updateService().isPending());
        assertReply("HTTP/1.1 400 Bad Request.*Missing option", post("c=5"));
        assertReply("HTTP/1.1 400 Bad Request.*Unsupported option", post("c=5", "op=later"));
    }
}
