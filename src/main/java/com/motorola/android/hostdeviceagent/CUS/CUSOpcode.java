/*
 * Enumerates the request kinds SynchroCUS turns into broadcasts to CUS.
 */
package com.motorola.android.hostdeviceagent.CUS;

public enum CUSOpcode {
    CHECK_STATUS, APPLY_UPLOAD, COPYPACKAGE_FAIL, TRIGGER_UPGRADE, IN_CALL_CANCEL, IN_CALL_RETRY, 
    GET_RESULT
}
