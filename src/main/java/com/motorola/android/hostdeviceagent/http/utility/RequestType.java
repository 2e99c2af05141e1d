/*
 * Maps HTTP method names, including extended ones, to constants that each carry a numeric code and
 * a name string; getType finds a constant by name, ignoring case, and falls back to UNKNOWN.
 */
package com.motorola.android.hostdeviceagent.http.utility;

/**
 * Enumeration to type HTTP requests/methods.
 */
public enum RequestType {
    GET(1, "GET"),
    HEAD(2, "HEAD"),
    POST(3, "POST"),
    MPOST(4, "MPOST"),

    SUBSCRIBE(5, "SUBSCRIBE"),
    UNSUBSCRIBE(6, "UNSUBSCRIBE"),
    NOTIFY(7, "NOTIFY"),
    MSEARCH(8, "MSEARCH"),

    /**
     * Returned by getType for any name that matches no constant.
     */
    UNKNOWN(9, "UNKNOWN"),
    
    PUT(10, "PUT"),
    OPTIONS(11, "OPTIONS"),
    PROPFIND(12, "PROPFIND"),
    PROPPATCH(13, "PROPPATCH"),
    MKCOL(14, "MKCOL"),
    DELETE(15, "DELETE"),
    COPY(16, "COPY"),
    MOVE(17, "MOVE"),
    LOCK(18, "LOCK"),
    UNLOCK(19, "UNLOCK");
    
    private int mCode;

    private String mType;

    RequestType(int code, String type) {
        mCode = code;
        mType = type;
    }

    public int code() {
        return mCode;
    }

    public String type() {
        return mType;
    }

    public boolean isType(String type) {
        return mType.compareToIgnoreCase(type) == 0;
    }

    /**
     * Scans values() in declaration order with a case-insensitive compare, so "post" yields POST.
     */
    public static RequestType getType(String type) {
        for (RequestType t : RequestType.values()) {
            if (t.type().compareToIgnoreCase(type) == 0) {
                return t;
            }
        }
        return UNKNOWN;
    }
}
