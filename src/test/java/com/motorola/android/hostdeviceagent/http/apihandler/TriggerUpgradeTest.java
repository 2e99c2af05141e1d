/*
 * Walks c=4 through its refusals in turn: no permission, a permitted but unsent package, a call,
 * and battery at 10 percent, each answered 406 with its reason, until the last attempt reports
 * ERR_OK and the stored status becomes success.
 */
package com.motorola.android.hostdeviceagent.http.apihandler;

import android.telephony.TelephonyManager;

import org.junit.Test;

/** A trigger answers 406 with the update service's reason. */
public class TriggerUpgradeTest extends UpgradeJob {
    @Test
    public void triggerAnswersTheUpdateServiceReason() throws Exception {
        assertReply("HTTP/1.1 406 Not Acceptable.*Package not found", post("c=4"));
        permission(3000);
        assertReply("HTTP/1.1 406 Not Acceptable.*Bad package", post("c=4"));
        uploadPackage("filename=\"pkg.zip\"", 3000);
        callState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertReply("HTTP/1.1 406 Not Acceptable.*In call", post("c=4"));
        callState(TelephonyManager.CALL_STATE_IDLE);
        host.battery(10, 100);
        assertReply("HTTP/1.1 406 Not Acceptable.*Low battery", post("c=4"));
        host.battery(90, 100);
        assertReply("HTTP/1.1 406 Not Acceptable.*other error: ERR_OK", post("c=4"));
        assertReply("HTTP/1.1 200 OK.*\\{\"status\":\"success\"}\n", get(2));
    }
}
