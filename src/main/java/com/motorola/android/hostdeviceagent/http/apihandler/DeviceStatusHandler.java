/*
 * Answers GET requests for device facts chosen by the request's command id: version and identity
 * details, battery percentage, df output, StatFs space figures, and call/emergency-callback state.
 * Each answer goes back as a JSON object through HttpTransaction.sendResponse, and failures become
 * BAD_REQUEST or INTERNAL_SERVER_ERROR replies with messages taken from string resources. init
 * registers a battery broadcast receiver whose returned sticky intent seeds mBatteryLevel, and
 * later broadcasts keep it current. The version fields start as "Unknown" and are refilled by
 * getDevVersion on each device-version request from Build constants, hidden SystemProperties
 * reached by reflection, and /proc files read through CMDExecute.
 */
package com.motorola.android.hostdeviceagent.http.apihandler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Build;
import android.os.StatFs;
import android.telephony.TelephonyManager;

import com.motorola.android.hostdeviceagent.R;
import com.motorola.android.hostdeviceagent.http.HttpTransaction;
import com.motorola.android.hostdeviceagent.http.handlermanager.HttpHandler;
import com.motorola.android.hostdeviceagent.http.utility.HandlerException;
import com.motorola.android.hostdeviceagent.http.utility.HttpCode;
import com.motorola.android.hostdeviceagent.utility.CMDExecute;
import com.motorola.android.hostdeviceagent.utility.HDAException;
import com.motorola.android.hostdeviceagent.utility.Log;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * DeviceStatusHandler
 * 
 * Supports commands that get the device's information.
 */
public class DeviceStatusHandler extends HttpHandler {

    private static final String TAG = "DeviceInfoHandler";

    private static final String UNKNOWN = "Unknown";

    /**
     * Command ids compared in handleGet with the request's command id; any id other than these
     * five gets BAD_REQUEST with the UNSUPPORT_GET message.
     */
    private static final int CMD_GET_DEV_VER = 1;

    private static final int CMD_GET_BATT_LVL = 2;

    private static final int CMD_GET_DISK_FREE = 3;

    private static final int CMD_GET_STAT_FS = 4;

    private static final int CMD_GET_CALLECB = 5;

    /**
     * Query parameter holding the partition path; handleDiskFree treats it as optional,
     * handleStatFs requires it.
     */
    private static final String PARAM_PARTITION = "p";

    private BroadcastReceiver mBattInfoReceiver;

    /**
     * Battery charge as a percentage, written by setBatteryLevel from battery broadcasts; it stays
     * 0 until init has registered the receiver.
     */
    private int mBatteryLevel = 0;

    /**
     * Version values included in the device version response
     */
    private String mBuildId = UNKNOWN;

    /**
     * These version fields are overwritten in order by getDevVersion; if a lookup throws, the
     * fields after it keep their earlier values, but the caller then sends an error instead of
     * them.
     */
    private String mBootloaderVersion = UNKNOWN;

    private String mFingerprint = UNKNOWN;

    private String mBlurVersion = UNKNOWN;

    private String mAppsVersion = UNKNOWN;

    private String mMediaVersion = UNKNOWN;

    /**
     * Other global information about the device
     */
    private String mDeviceId = UNKNOWN;

    /**
     * Holds identifyRoot's result, a status followed by the raw persist.qe value in parentheses,
     * for example "rooted(qe 1/0)".
     */
    private String mRooted = UNKNOWN;

    private String mBaseband = UNKNOWN;

    private String mKernel = UNKNOWN;

    /**
     * The base class init is called before the battery observer is added, so the observer is set
     * up with the handler already initialised and the level is filled before the first request.
     */
    @Override
    public void init(Context ctx) {
        super.init(ctx);
        addBatteryObserver();
    }

    /**
     * Dispatches a GET request by its command id
     */
    @Override
    public void handleGet(HttpTransaction trans) throws HandlerException, IOException {

        Resources r = mContext.getResources();

        try {
            // An HDAException from reading the command id is caught below and answered with
            // BAD_REQUEST and the INVALID_GET message.
            int command = trans.getRequest().getCommandId();

            if (command == CMD_GET_DEV_VER) {
                handleGetDeviceVersion(trans);
            } else if (command == CMD_GET_BATT_LVL) {
                handleGetBatteryLevel(trans);
            } else if (command == CMD_GET_DISK_FREE) {
                handleDiskFree(trans);
            } else if (command == CMD_GET_STAT_FS) {
                handleStatFs(trans);
            } else if (command == CMD_GET_CALLECB) {
                handleGetCallECB(trans);
            } else {
                Log.e(TAG, "Unsupported GET parameter: " + command);
                trans.sendError(HttpCode.BAD_REQUEST, r
                        .getString(R.string.UNSUPPORT_GET));
            }
        } catch (HDAException e) {
            Log.e(TAG, e.getMessage());
            trans.sendError(HttpCode.BAD_REQUEST, r
                    .getString(R.string.INVALID_GET));
        }
    }

    private void handleGetDeviceVersion(HttpTransaction trans) throws IOException {

        Log.i(TAG, "handleGetDeviceVersion");
        Resources r = mContext.getResources();

        // getDevVersion runs outside the try and fills the member fields; when it reports false
        // the client gets INTERNAL_SERVER_ERROR with the FAIL_GET_VER text and no JSON.
        boolean getVerResult = getDevVersion();
        try {
            if (!getVerResult) {
                trans.sendError(HttpCode.INTERNAL_SERVER_ERROR, r.getString(R.string.FAIL_GET_VER));
            } else {
                // forming the version sub-JSONObject
                JSONObject ver = new JSONObject();
                // The keys are fixed literals; Model is read straight from Build.MODEL rather than
                // from a stored field.
                ver.put("Build ID", mBuildId);
                ver.put("Bootloader", mBootloaderVersion);
                ver.put("FingerPrint", mFingerprint);
                ver.put("Blur Version", mBlurVersion);
                ver.put("Apps Version", mAppsVersion);
                ver.put("Media Version", mMediaVersion);
                ver.put("Model", Build.MODEL);
                ver.put("Device ID", mDeviceId);
                ver.put("ROOTed", mRooted);
                ver.put("Baseband", mBaseband);
                ver.put("Kernel Version", mKernel);

                JSONObject resp = new JSONObject();
                // The version object is nested under one key taken from the JSON_DV resource,
                // giving a shape like {JSON_DV: {"Build ID": ..., "Kernel Version": ...}}.
                resp.put(r.getString(R.string.JSON_DV), ver);

                trans.sendResponse(resp, null, null);
            }
        } catch (JSONException e) {
            Log.e(TAG, "JSON exception: " + e);
            trans.sendError(HttpCode.INTERNAL_SERVER_ERROR, r
                    .getString(R.string.JSON_ERR));
        }
    }

    private void handleGetBatteryLevel(HttpTransaction trans) throws IOException {

        Log.i(TAG, "handleGetBatteryLevel");
        Resources r = mContext.getResources();

        try {
            // response with a JSON object
            JSONObject resp = new JSONObject();
            // Reports the last value stored by the battery receiver; no fresh battery query is
            // made here.
            resp.put(r.getString(R.string.JSON_BL), mBatteryLevel);

            trans.sendResponse(resp, null, null);
        } catch (JSONException e) {
            Log.e(TAG, "JSON exception: " + e);
            trans.sendError(HttpCode.INTERNAL_SERVER_ERROR, r
                    .getString(R.string.JSON_ERR));
        }
    }

    private void handleDiskFree(HttpTransaction trans) throws IOException {

        Log.i(TAG, "handleDiskFree");
        Resources r = mContext.getResources();

        // A null partition makes getDiskFree run df with no argument, so all mounted partitions
        // are reported.
        String partition = trans.getRequest().getParameter(PARAM_PARTITION);
        String df = getDiskFree(partition);

        try {
            JSONObject resp = new JSONObject();
            resp.put(r.getString(R.string.JSON_DF), df);
            trans.sendResponse(resp, null, null);
        } catch (JSONException e) {
            Log.e(TAG, "JSON exception: " + e);
            trans.sendError(HttpCode.INTERNAL_SERVER_ERROR, r
                    .getString(R.string.JSON_ERR));
        }
    }

    private void handleStatFs(HttpTransaction trans) throws IOException {

        Log.i(TAG, "handleStatFs");
        Resources r = mContext.getResources();

        String partition = trans.getRequest().getParameter(PARAM_PARTITION);

        try {
            // Without the p parameter there is no path for StatFs, so the request is rejected with
            // BAD_REQUEST and the NULL_PARTITION message.
            if (partition == null) {
                Log.e(TAG, "Missing p parameter to specify partition");
                trans.sendError(HttpCode.BAD_REQUEST, r.getString(R.string.NULL_PARTITION));
            } else {
                String result = getStatFs(partition);
                JSONObject resp = new JSONObject();
                resp.put(r.getString(R.string.JSON_SF), result);
                trans.sendResponse(resp, null, null);
            }
        } catch (IllegalArgumentException e) {
            // StatFs throws this for a path that does not exist or cannot be read
            Log.e(TAG, e.toString());
            trans.sendError(HttpCode.BAD_REQUEST, r.getString(R.string.NO_FILE));
        } catch (JSONException e) {
            Log.e(TAG, "JSON exception: " + e);
            trans.sendError(HttpCode.INTERNAL_SERVER_ERROR, r
                    .getString(R.string.JSON_ERR));
        }
    }

    private void handleGetCallECB(HttpTransaction trans) throws IOException {

        TelephonyManager tm = (TelephonyManager) mContext
                .getSystemService(Context.TELEPHONY_SERVICE);

        // Any state other than idle, such as ringing or off-hook, counts as in call.
        String incall = (tm.getCallState() == TelephonyManager.CALL_STATE_IDLE) ? "false" : "true";
        // ecb stays null if any reflective step fails; org.json's put with a null value removes
        // the key, so the reply then carries only the in-call entry.
        String ecb = null;

        try {
            // The property name is read from a static constant of the telephony properties class,
            // then its value is fetched with SystemProperties.get, defaulting to "false" when the
            // property is unset.
            Class<?> sPropCls = Class.forName("android.os.SystemProperties");
            Method sPropGetMeth = sPropCls.getMethod("get", new Class[] {
                    String.class, String.class
            });

            Class<?> tPropCls = Class
                    .forName("com.android.internal.telephony.TelephonyProperties");
            Field field = tPropCls.getDeclaredField("PROPERTY_INECM_MODE");
            // The field is static, so Field.get ignores the object passed to it.
            String fldValue = (String) field.get(tPropCls);

            ecb = (String) sPropGetMeth.invoke(sPropCls, fldValue, "false");
        } catch (ClassNotFoundException e) {
            Log.e(TAG, e.toString());
        } catch (SecurityException e) {
            Log.e(TAG, e.toString());
        } catch (NoSuchMethodException e) {
            Log.e(TAG, e.toString());
        } catch (NoSuchFieldException e) {
            Log.e(TAG, e.toString());
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }

        Resources r = mContext.getResources();
        try {
            JSONObject resp = new JSONObject();
            resp.put(r.getString(R.string.JSON_INCALL), incall);
            resp.put(r.getString(R.string.JSON_ECB), ecb);
            trans.sendResponse(resp, null, null);
        } catch (JSONException e) {
            Log.e(TAG, "JSON exception: " + e);
            trans.sendError(HttpCode.INTERNAL_SERVER_ERROR, r
                    .getString(R.string.JSON_ERR));
        }
    }

    /**
     * Collects the device version information into the member fields.
     * 
     * @return false if any lookup throws an exception, true otherwise
     */
    private boolean getDevVersion() {
        // Starts true; any caught exception sets it false and skips the lookups after the failing
        // one.
        boolean ret = true;
        try {
            TelephonyManager tm = (TelephonyManager) mContext
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // A null device id is replaced by "Unknown" so the JSON value is never null.
            mDeviceId = tm.getDeviceId();

            if (mDeviceId == null)
                mDeviceId = UNKNOWN;

            // Following are from system properties
            Class<?> sPropCls = Class.forName("android.os.SystemProperties");
            // The static get(String, String) method is looked up once and reused for each
            // property; invoke ignores its first argument because the method is static.
            Method sPropGetMeth = sPropCls.getMethod("get", new Class[] {
                    String.class, String.class
            });

            // ro.build.id
            mBuildId = (String) sPropGetMeth.invoke(sPropCls, "ro.build.id",
                    UNKNOWN);

            mFingerprint = Build.FINGERPRINT;

            // ro.build.version.full
            mBlurVersion = (String) sPropGetMeth.invoke(sPropCls,
                    "ro.build.version.full", UNKNOWN);

            // ro.build.config.version.app
            mAppsVersion = (String) sPropGetMeth.invoke(sPropCls,
                    "ro.build.config.version.app", UNKNOWN);

            // ro.build.config.version.media
            mMediaVersion = (String) sPropGetMeth.invoke(sPropCls,
                    "ro.build.config.version.media", UNKNOWN);

            // persist.qe
            String property = (String) sPropGetMeth.invoke(sPropCls,
                    "persist.qe", UNKNOWN);
            // persist.qe is passed through identifyRoot, which turns it into a status string.
            mRooted = identifyRoot(property);

            mBaseband = Build.getRadioVersion();

            // /proc/version
            mKernel = getKernelVersion();

            // /proc/bootinfo
            mBootloaderVersion = getBootloaderVersion();

        } catch (ClassNotFoundException e) {
            ret = false;
            Log.e(TAG, e.toString());
        } catch (LinkageError e) {
            ret = false;
            Log.e(TAG, e.toString());
        } catch (NoSuchMethodException e) {
            ret = false;
            Log.e(TAG, e.toString());
        } catch (NullPointerException e) {
            // Reached, for example, when CMDExecute returns null for /proc/bootinfo, because
            // getBootloaderVersion calls indexOf on that output without a null check.
            ret = false;
            Log.e(TAG, e.toString());
        } catch (IllegalAccessException e) {
            ret = false;
            Log.e(TAG, e.toString());
        } catch (IllegalArgumentException e) {
            ret = false;
            Log.e(TAG, e.toString());
        } catch (InvocationTargetException e) {
            ret = false;
            Log.e(TAG, e.toString());
        } catch (IndexOutOfBoundsException e) {
            ret = false;
            Log.e(TAG, e.toString());
        }

        return ret;
    }

    /**
     * Get boot loader information
     * 
     * @return bootloader information
     */
    private String getBootloaderVersion() {

        // Build.BOOTLOADER is used first; /proc/bootinfo is read only when it is null, empty or
        // "unknown" in any letter case.
        String bootloaderVersion = Build.BOOTLOADER;

        if ((bootloaderVersion == null) || (bootloaderVersion.length() == 0)
                || bootloaderVersion.equalsIgnoreCase(UNKNOWN)) {

            String[] str = {
                    "/system/bin/cat", "/proc/bootinfo"
            };
            String cat_bootinfo = CMDExecute.run(str, "/system/bin/");

            // The value is the text after the full marker up to the next newline; for example a
            // line "BL_VERSION : 0x00001234" yields "1234". Because the marker includes "0x0000",
            // lines with other leading digits do not match.
            int pos = cat_bootinfo.indexOf("BL_VERSION : 0x0000");

            if (pos != -1) {
                int pos1 = cat_bootinfo.indexOf("\n", pos);
                // When the marker is on the last line without a trailing newline, the value runs
                // to the end of the output.
                if (pos1 == -1) pos1 = cat_bootinfo.length();
                bootloaderVersion = cat_bootinfo.substring(pos
                        + "BL_VERSION : 0x0000".length(), pos1);
            } else {
                // fall back to the MBM_VERSION entry
                pos = cat_bootinfo.indexOf("MBM_VERSION : 0x0000");
                if (pos != -1) {
                    int pos1 = cat_bootinfo.indexOf("\n", pos);
                    if (pos1 == -1) pos1 = cat_bootinfo.length();
                    bootloaderVersion = cat_bootinfo.substring(pos
                            + "MBM_VERSION : 0x0000".length(), pos1);
                }
            }
        }

        // Empty, null or any letter-case variant of "unknown" is normalised to the exact UNKNOWN
        // constant.
        if ((bootloaderVersion == null) || (bootloaderVersion.length() == 0)
                || bootloaderVersion.equalsIgnoreCase(UNKNOWN)) {
            bootloaderVersion = UNKNOWN;
        }

        return bootloaderVersion;
    }

    /**
     * Get Kernel information
     * 
     * @return kernel information string
     */
    private String getKernelVersion() {
        String[] str = {
                "/system/bin/cat", "/proc/version"
        };
        String ret = CMDExecute.run(str, "/system/bin/");

        // Null or empty command output is reported as "Unknown".
        if (ret == null || ret.length() == 0) {
            ret = UNKNOWN;
        }

        // Only one trailing "\n" is removed; output ending in "\r\n" would keep the "\r".
        if (ret.endsWith("\n"))
            ret = ret.substring(0, ret.length() - 1);

        return ret;
    }

    /**
     * identify whether is rooted
     * 
     * @param persist_qe value of the persist.qe property
     * @return return rooted information string
     */
    private String identifyRoot(String persist_qe) {

        // With a null property the result is "Unknown(null)"; a value failing the pattern gives
        // "Unknown(" plus the value plus ")".
        String root_status = UNKNOWN;
        if (persist_qe != null) {
            // matches needs the whole string to fit, so "qe 0/1" becomes not_rooted, "qe 2/0"
            // becomes rooted, and "qe 3/0" stays Unknown.
            if (persist_qe.matches("qe [0-2]/[0-1]")) {
                try {
                    if ("qe 0".equals(persist_qe.substring(0, 4))) {
                        root_status = "not_rooted";
                    } else {
                        root_status = "rooted";
                    }
                } catch (IndexOutOfBoundsException e) {
                    Log.e(TAG, "cannot catch first 4 chars from persist.qe value: " + persist_qe);
                }
            } else {
                Log.e(TAG, "unexpected persist.qe value: " + persist_qe);
            }
        }
        // append the persist_qe value after the rooted status in parentheses
        return (root_status + "(" + persist_qe + ")");
    }

    private void setBatteryLevel(Intent intent) {
        // Integer percentage of level over scale, for example level 37 with scale 50 gives 3700 /
        // 50 = 74; with neither extra present the defaults 0 and 100 give 0.
        int batteryLevel = intent.getIntExtra("level", 0);
        int batteryScale = intent.getIntExtra("scale", 100);

        mBatteryLevel = (batteryLevel * 100) / batteryScale;
    }

    private void addBatteryObserver() {

        // The receiver ignores intents with no action and any action other than
        // ACTION_BATTERY_CHANGED.
        mBattInfoReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action == null)
                    return;

                if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                    setBatteryLevel(intent);
                }
            }
        };

        // Battery-changed broadcasts are sticky, so registerReceiver returns the latest one and
        // the level is set at once instead of waiting for the next change.
        Intent intent = mContext.registerReceiver(mBattInfoReceiver,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        setBatteryLevel(intent);
    }

    /**
     * Read df command result
     * 
     * @param p partition to query, or null for all
     * @return output of the df command
     */
    private String getDiskFree(String p) {
        String ret = null;

        // The command is passed as an argument array, so the partition path is one argument to df
        // rather than part of a shell line.
        if (p == null) {
            String[] str = {
                "/system/bin/df"
            };
            ret = CMDExecute.run(str, "/system/bin/");
        } else {
            String[] str = {
                "/system/bin/df", p
            };
            ret = CMDExecute.run(str, "/system/bin/");
        }

        return ret;
    }

    /**
     * Read the total, used and available space of a partition
     * 
     * @param p partition path
     * @return description of the partition's space
     */
    private String getStatFs(String p) {

        StatFs sf = new StatFs(p);

        // bsize is a long, so each product is computed in long; 4096-byte blocks times 1,000,000
        // blocks gives 4,096,000,000, which would overflow an int.
        long bsize = sf.getBlockSize();

        long available = bsize * sf.getAvailableBlocks();
        long total = bsize * sf.getBlockCount();
        // Available blocks exclude space reserved on the file system, so the used figure includes
        // that reserved space.
        long used = total - available;

        // For example, 4096-byte blocks with 2 in total and 1 available give "/data: 8192 bytes
        // total, 4096 bytes used, 4096 bytes available".
        String ret = p + ": " + total + " bytes total, "
                + used + " bytes used, " + available
                + " bytes available";

        return ret;
    }

}
