/*
 * Maps each status the server answers with to its numeric code and the reason phrase written after
 * it on the status line; code() and message() only read the two values fixed for each constant.
 */
package com.motorola.android.hostdeviceagent.http.utility;

/**
 * HTTP status codes with the reason phrases written on the status line.
 */
public enum HttpCode {
    OK(200, "OK"),
    NOT_MODIFIED(304, "Not Modified"),
    BAD_REQUEST(400, "Bad Request"),
    NOT_FOUND(404, "Not Found"),
    METHOD_NOT_ALLOWED(405, "Method Not Allowed"),
    NOT_ACCEPTABLE(406, "Not Acceptable"),
    CONFLICT(409, "Conflict"),
    INTERNAL_SERVER_ERROR(500, "Internal Server Error"),
    NOT_IMPLEMENTED(501, "Not Implemented");

    private int mCode;

    private String mMessage;

    HttpCode(int code, String message) {
        mCode = code;
        mMessage = message;
    }

    public int code() {
        return mCode;
    }

    public String message() {
        return mMessage;
    }
}
