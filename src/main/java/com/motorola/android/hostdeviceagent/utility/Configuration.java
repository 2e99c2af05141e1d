/*
 * Static lookup of Android resource values by id, read as strings and then converted; setResources
 * must run first, or each getter throws NullPointerException.
 */
package com.motorola.android.hostdeviceagent.utility;

import android.content.res.Resources;

public class Configuration {
    /**
     * Shared by all callers; a later setResources call replaces it for everyone.
     */
    static Resources mResources = null;

    public static void setResources(Resources res) {
        mResources = res;
    }

    public static Boolean getPropertyAsBool(int prop)
            throws NullPointerException {
        if (mResources == null) {
            throw new NullPointerException();
        }
        // Boolean.valueOf yields true only for "true" in any case, so "yes" or "1" read as false.
        return Boolean.valueOf(mResources.getString(prop));
    }

    public static String getPropertyAsString(int prop)
            throws NullPointerException {
        if (mResources == null) {
            throw new NullPointerException();
        }
        return mResources.getString(prop);
    }

    public static Integer getPropertyAsInt(int prop)
            throws NullPointerException {
        if (mResources == null) {
            throw new NullPointerException();
        }
        // Text such as "12a" makes Integer.valueOf throw NumberFormatException.
        return Integer.valueOf(mResources.getString(prop));
    }

    public static String[] getPropertyAsStringArray(int prop)
            throws NullPointerException {
        if (mResources == null) {
            throw new NullPointerException();
        }
        return mResources.getStringArray(prop);
    }

}
