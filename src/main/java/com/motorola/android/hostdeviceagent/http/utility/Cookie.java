package com.motorola.android.hostdeviceagent.http.utility;

/**
 * A cookie sent by the client, as Parser.parseCookies reads it.
 */
public class Cookie {
    private String mName;
    private String mValue;
    private String mPath = null;
    private String mDomain = null;

    public Cookie(String name, String value) {
        mName = name;
        mValue = value;
    }

    public void setPath(String path) {
        mPath = path;
    }

    public void setDomain(String domain) {
        mDomain = domain;
    }
}
