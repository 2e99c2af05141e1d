package com.motorola.android.hostdeviceagent.http.apihandler;

import com.motorola.android.hostdeviceagent.http.HttpTransaction;
import com.motorola.android.hostdeviceagent.http.handlermanager.HttpHandler;
import com.motorola.android.hostdeviceagent.http.utility.HttpCode;
import com.motorola.android.hostdeviceagent.utility.Log;

import java.io.IOException;

/**
 * HTTP handler that handles HDA's meta information (such as API version) and functionality
 * that does not belong to any category.
 */
public class MetaInfoHandler extends HttpHandler {
    private static final String TAG = "HDAMetaInfoHandler";

    ///////////////////////////////////////////////////////////////////////////
    // GET Method Handler
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public void handleGet(HttpTransaction trans) {
        try {
            handleGetAPIVersion(trans);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    private void handleGetAPIVersion(HttpTransaction trans) {
        try {
            trans.sendResponseWithoutBody(HttpCode.OK);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        }
    }
}
