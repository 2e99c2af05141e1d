package com.motorola.android.hostdeviceagent.http.apihandler;

import android.content.Context;
import android.content.res.Resources;

import com.motorola.android.hostdeviceagent.R;
import com.motorola.android.hostdeviceagent.http.HttpTransaction;
import com.motorola.android.hostdeviceagent.http.utility.HandlerInputStream;
import com.motorola.android.hostdeviceagent.http.utility.HttpCode;
import com.motorola.android.hostdeviceagent.http.utility.MultipartFormParser;
import com.motorola.android.hostdeviceagent.utility.Log;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class that provides application-level file transaction support (such as
 * verifying if the file is uploaded successfully.)
 */
public class FileTransferHelper {
    public enum FileTransErr {
        OK, IOERR, VERIFYERR, ARGUMENTERR, OTHERERR
    };

    private static final String TAG = "FileTransferHelper";

    private static final String __PARAM_SIZE = "s";
    private static final String __PARAM_VERIFY = "v";
    private static final String __PRARM_REMOVE = "r";
    private static final String __VALUE_TRUE = "t";

    private String mFilePath = null;
    private Context mContext;

    /**
     * Create an instance of FileTransferHelper.
     *
     * @param ctx The context of this application object
     */
    public FileTransferHelper(Context ctx) {
        this.mContext = ctx;
    }

    public String getFilePath() {
        return mFilePath;
    }

    /**
     * Upload a file to the server.
     *
     * @param trans HTTP transaction
     * @param his The HandlerInputStream object associated with the HTTP Transaction
     * @return the result of the upload
     */
    public FileTransErr uploadFile(HttpTransaction trans, HandlerInputStream his)
            throws IOException {
        Log.i(TAG, "uploadFile");
        MultipartFormParser parser;
        // We use a multi-part form to upload files
        try {
            parser = new MultipartFormParser(trans, his, this.mContext.getFilesDir());
        }  catch (IllegalArgumentException e) {
            String str = TAG + ".uploadFile: catch IllegalArgumentException " + e;
            Log.e(TAG, str);
            throw new IOException(str);
        } catch (IOException e) {
            Log.e(TAG, TAG + ".uploadFile: catch IOException " + e);
            throw e;
        }

        FileTransErr ret = FileTransErr.OK;

        Resources r = mContext.getResources();
        File uploadedFile = parser.getFile("FILE");
        if (uploadedFile != null) {
            mFilePath = uploadedFile.getAbsolutePath();
        } else {
            ret = FileTransErr.OTHERERR;
            trans.sendError(HttpCode.INTERNAL_SERVER_ERROR, r.getString(R.string.FAIL_GET_PATH));
            return ret;
        }
        String verify = parser.getParameter("FILE", __PARAM_VERIFY);
        boolean verifyOk = !(verify != null && verify.equalsIgnoreCase(__VALUE_TRUE));

        if (!verifyOk) {
            verifyOk = postUploadVerify(uploadedFile, parser, trans);
            if (!verifyOk) {
                ret = FileTransErr.VERIFYERR;
            }
        }

        if (verifyOk) {
            sendSuccessfulUploadResponse(uploadedFile, trans);
        }
        return ret;
    }

    // Post-upload integrity verification
    private boolean postUploadVerify(File file, MultipartFormParser parser, HttpTransaction trans)
            throws IOException {
        Resources r = mContext.getResources();
        String size = parser.getParameter("FILE", __PARAM_SIZE);
        // No size given means verification passed
        boolean ok = size == null;
        if (!ok) {
            long originSize;
            long uploadedSize;
            try {
                originSize = Long.parseLong(size);
                uploadedSize = file.length();
                ok = (originSize == uploadedSize);
                if (!ok) {
                    Log.w(TAG, "File size mismatch - uploaded size is " + uploadedSize);
                    String remove = parser.getParameter("FILE", __PRARM_REMOVE);
                    if (remove != null && remove.equalsIgnoreCase(__VALUE_TRUE)) {
                        Log.w(TAG, "Delete corrupted file " + file.getAbsolutePath());
                        file.delete();
                        trans.sendError(HttpCode.CONFLICT, r.getString(R.string.SIZE_MISMATCH_REMOVE));
                    } else {
                        trans.sendError(HttpCode.CONFLICT, r.getString(R.string.SIZE_MISMATCH_RESERVE));
                    }
                }
            } catch (NumberFormatException e) {
                trans.sendError(HttpCode.BAD_REQUEST, r.getString(R.string.BAD_FILE_SIZE));
            }
        }

        return ok;
    }

    /* Helper function that sends out a response that states the upload was successful */
    private void sendSuccessfulUploadResponse(File uploadedFile, HttpTransaction trans)
            throws IOException {
        Resources r = mContext.getResources();
        // Json format of response with file path: { JSON_FSR: { JSON_FP: filepath } }
        JSONObject resp = new JSONObject();
        // Get the whole path including the file name.
        String filePath = uploadedFile.getPath();
        JSONObject uploadResp = new JSONObject();
        try {
            resp.put(r.getString(R.string.JSON_FSR), uploadResp);
            uploadResp.put(r.getString(R.string.JSON_FP), filePath);
            trans.sendResponse(resp, null, null);
        } catch (JSONException e) {
            Log.e(TAG, "JSON exception: " + e);
            trans.sendError(HttpCode.INTERNAL_SERVER_ERROR, r.getString(R.string.JSON_ERR));
        }
    }
}
