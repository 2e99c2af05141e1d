/*
 * Pairs each CUS error constant with a fixed int, the form in which SynchroCUS compares, sends and
 * stores results, and converts an int back to its constant.
 */
package com.motorola.android.hostdeviceagent.CUS;

public enum CUS_Err {
    ERR_OK      (0),
    ERR_ALREADY (1),
    ERR_APPLYFAIL(2), 
    ERR_BADPARAM(3),
    ERR_COPYFAIL(4),
    ERR_ECB     (5),
    ERR_FAIL    (6),
    ERR_INCALL  (7),
    ERR_LOWBATT (8),
    ERR_LOWSPACE(9),
    ERR_NOTFOUND(10),
    ERR_UNKNOWN (11),
    ERR_VERIFYFAIL(12),
    ERR_RETRY   (13),
    ERR_CANCEL  (14),
    ERR_INVALID (15),
    ERR_DB      (16),
    ERR_NONE    (100);
    
    private final int mCode;
    
    private CUS_Err(int code) {
        mCode = code;
    }

    public int code() {
        return mCode;
    }

    /**
     * Scans values() linearly; an int with no constant, such as 17, throws ClassCastException
     * instead of returning null.
     */
    static public CUS_Err castFromInt(int code) throws ClassCastException{
        for (CUS_Err error : values()) {
            if (error.mCode == code) {
                return error;
            }
        }

        throw new ClassCastException("Cannot cast " + code + " to CUS_Err");
    }
}
