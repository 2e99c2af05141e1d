/*
 * Handles POST requests for filesystem commands on the device. A multipart form-data request is
 * handed whole to FileTransferHelper as an upload; any other request is dispatched by its command
 * id to delete or copy, which read their paths from the "src" and "dest" request parameters. Each
 * outcome is reported on the transaction through sendResponse, sendResponseWithoutBody or
 * sendError, with 400 for bad or missing input and 500 for filesystem, JSON or security failures.
 */
package com.motorola.android.hostdeviceagent.http.apihandler;

import android.content.res.Resources;

import com.motorola.android.hostdeviceagent.R;
import com.motorola.android.hostdeviceagent.http.HttpTransaction;
import com.motorola.android.hostdeviceagent.http.handlermanager.HttpHandler;
import com.motorola.android.hostdeviceagent.http.utility.HandlerException;
import com.motorola.android.hostdeviceagent.http.utility.HttpCode;
import com.motorola.android.hostdeviceagent.http.utility.MultipartFormParser;
import com.motorola.android.hostdeviceagent.utility.FileUtils;
import com.motorola.android.hostdeviceagent.utility.HDAException;
import com.motorola.android.hostdeviceagent.utility.Log;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTP handler that handles filesystem-related API commands, such as copying files.
 */
public class FilesystemHandler extends HttpHandler {
    private static final String TAG = "FileSystemHandler";

    /**
     * Only the exact value "t" turns on overwrite for a copy; any other value, or none, makes
     * copyFile derive a new destination name through FileUtils.getFileName.
     */
    private static final String __COPY_FILE_OPTION = "o";
    private static final String __OVERWRITE_TRUE = "t";
    private static final String __SOURCE_FILE_PATH = "src";
    private static final String __DESTINATION_FILE_PATH = "dest";

    /**
     * Matched against the request's command id; any other id gets a 400 UNSUPPORT_POST response.
     */
    private static final int CMD_DELETE_FILE = 2;
    private static final int CMD_COPY_FILE = 3;

    /** {@inheritDoc} */
    @Override
    public void handlePost(HttpTransaction trans) throws HandlerException, IOException {
        Resources r = mContext.getResources();
        // The multipart check comes first, so an upload never reaches the command switch, whatever
        // command id it carries.
        if (MultipartFormParser.isMultipartFormDataRequest(trans.getRequest())) {
            processMultipartFormDataRequest(trans);
            return;
        }

        try {
            // The catch below turns an HDAException raised during this dispatch into a 400
            // INVALID_POST response.
            int cmdId  = trans.getRequest().getCommandId();
            switch (cmdId) {
                case CMD_DELETE_FILE:
                    deleteFile(trans);
                    break;
                case CMD_COPY_FILE:
                    copyFile(trans);
                    break;
                default:
                    Log.e(TAG, "Unsupported POST parameter: " + cmdId);
                    trans.sendError(HttpCode.BAD_REQUEST, r.getString(R.string.UNSUPPORT_POST));
                    break;
            }
        } catch (HDAException e) {
            Log.e(TAG, e.getMessage());
            trans.sendError(HttpCode.BAD_REQUEST, r.getString(R.string.INVALID_POST));
        }
    }

    private void processMultipartFormDataRequest(HttpTransaction trans) throws IOException {
        FileTransferHelper helper = new FileTransferHelper(mContext);
        // The helper sends the response itself, success or error, so its returned FileTransErr is
        // not inspected here.
        helper.uploadFile(trans, mHis.get());
    }

    /*
     * Delete a file
     */
    private void deleteFile(HttpTransaction trans) throws IOException {
        Log.i(TAG, "deleteFile");
        Resources r = mContext.getResources();
        String filePath = trans.getRequest().getParameter(__SOURCE_FILE_PATH);

        // A missing "src" parameter is a client error, answered with 400 NULL_PATH before the
        // filesystem is touched.
        if (filePath == null) {
            Log.e(TAG, "Does not specify file path");
            trans.sendError(HttpCode.BAD_REQUEST, r.getString(R.string.NULL_PATH));
            return;
        }

        File file = new File(filePath);
        try {
            if (!file.exists()) {
                Log.e(TAG, "File " + file.getPath() + " does not exist.");
                trans.sendError(HttpCode.BAD_REQUEST, r.getString(R.string.NO_FILE));
                return;
            }
            // list() returns null for anything that is not a directory, so plain files pass this
            // check; only a directory holding at least one entry is refused.
            String[] entries = file.list();
            if (file.isDirectory() && entries != null && entries.length > 0) {
                Log.e(TAG, "Cannot delete non-empty directory");
                trans.sendError(HttpCode.BAD_REQUEST, r.getString(R.string.DIR_NOT_EMPTY));
                return;
            }
            // delete() reports failure only by returning false, which becomes a 500 FAIL_DEL
            // response.
            if (!file.delete()) {
                Log.e(TAG, "Fail to delete file: " + file.getPath());
                trans.sendError(HttpCode.INTERNAL_SERVER_ERROR, r.getString(R.string.FAIL_DEL));
                return;
            }

            /*
             * BODY: N/A
             */
            // Finally, if everything is ok, successfully send response back.
            trans.sendResponseWithoutBody(HttpCode.OK);

        } catch (SecurityException e) {
            // Permission denials from the File calls above are reported as 500 SECURITY_ERR rather
            // than propagated.
            Log.e(TAG, "Catch SecurityException: " + e);
            trans.sendError(HttpCode.INTERNAL_SERVER_ERROR, r.getString(R.string.SECURITY_ERR));
        }
    }

    /*
     * Copy a file and store it to a given destination.
     */
    private void copyFile(HttpTransaction trans) throws IOException {
        Log.i(TAG, "copyFile");
        Resources r = mContext.getResources();
        // Get the file path already pushed to phone
        String sourcePath = trans.getRequest().getParameter(__SOURCE_FILE_PATH);
        // Get the file path that we want to put the file
        String destPath = trans.getRequest().getParameter(__DESTINATION_FILE_PATH);
        // contentEquals makes the overwrite check case-sensitive, so "T" does not enable
        // overwrite.
        String copyOption = trans.getRequest().getParameter(__COPY_FILE_OPTION);

        // check null pointer.
        if (sourcePath == null || destPath == null) {
            Log.e(TAG, "Source file path (" + __SOURCE_FILE_PATH + ")"
            + " and destination file path (" + __DESTINATION_FILE_PATH + ")"
            + " can not be null");
            trans.sendError(HttpCode.BAD_REQUEST, r.getString(R.string.NULL_PATH));
            return;
        }

        try {
            // Copy file from source to destination.
            File srcFile = new File(sourcePath);
            if (!srcFile.exists()) {
                Log.e(TAG, "Source (" + sourcePath + ") does not exist.");
                trans.sendError(HttpCode.BAD_REQUEST, r.getString(R.string.NO_FILE));
                return;
            }
            // Rejects directories and other non-regular sources, so only a single file is ever
            // copied.
            if (!srcFile.isFile()) {
                Log.e(TAG, "Source (" + sourcePath + ") is invalid");
                trans.sendError(HttpCode.BAD_REQUEST, r.getString(R.string.INVALID_FILE));
                return;
            }
            // newDestPath stays equal to destPath unless the destination already exists and
            // overwrite is off; the response at the end depends on whether it changed.
            String newDestPath = destPath;
            File destFile = new File(destPath);
            if (destFile.exists()) {
                // For an existing directory without overwrite, the copy goes inside it under a
                // name that FileUtils.getFileName derives from the directory and the source file
                // name; with overwrite, destPath itself is passed to the copy.
                if (destFile.isDirectory()) {
                    // Default overwrite option is false
                    if (copyOption == null || !copyOption.contentEquals(__OVERWRITE_TRUE)) {
                        // In this option, destination can only be a directory path without
                        // filename.
                        newDestPath = destPath + "/"
                                      + FileUtils.getFileName(destFile, srcFile.getName());
                    }
                } else if (destFile.isFile()) {
                    // For an existing file without overwrite, a new name is derived in the same
                    // directory; with overwrite, the existing file is the copy target.
                    if (copyOption == null || !copyOption.contentEquals(__OVERWRITE_TRUE)) {
                        // In this option, We are looking for a filepath
                        // Parse destPath into base path and file name
                        String[] storage = destPath.split("(?<=/)(?=[^/]*$)");
                        // The split breaks at the position just after the last slash, so
                        // "/sdcard/a/b.txt" gives "/sdcard/a/" and "b.txt", and the derived name
                        // is built from that directory and the existing file name.
                        newDestPath = storage[0] + FileUtils.getFileName(new File(storage[0]),
                                storage[1]);
                    }
                }
            } else {
                // Parse destPath into base path and file name
                String[] storage = destPath.split("(?<=/)(?=[^/]*$)");
                // The destination does not exist, so it keeps the requested name; only its parent
                // is prepared, e.g. "/sdcard/new/x.txt" creates "/sdcard/new/" if missing.
                File newDest = new File(storage[0]);
                if (!newDest.exists()) {
                    // The directory of the destination path does not exist. Create it.
                    if (!newDest.mkdirs()) {
                        Log.e(TAG, "Failed to create parent directory " + storage[0]);
                        trans.sendError(HttpCode.INTERNAL_SERVER_ERROR,
                                        r.getString(R.string.FAIL_CREATE_DIR));
                        return;
                    }
                }
            }

            // FileUtils.copyFile signals failure by returning false, answered with 500 FAIL_COPY.
            if (FileUtils.copyFile(srcFile, new File(newDestPath))) {
                /*
                 * BODY: {
                 *     JSON_FSR: {
                 *         JSON_FP: destinationPath
                 *     }
                 * }
                 */

                // Finally, if everything is ok, successfully send response back.
                // If the destination and the name of the file created are exactly
                // the same, we sending a response without body.
                if (destPath.equals(newDestPath)) {
                    // The client already knows the path it asked for, so no body is needed.
                    trans.sendResponseWithoutBody(HttpCode.OK);
                } else {
                    // Otherwise, we have to send the name of the new file.
                    JSONObject resp = new JSONObject();
                    // The body nests the final path as JSON_FSR then JSON_FP so the client learns
                    // the derived name it did not choose.
                    JSONObject filePath = new JSONObject();
                    resp.put(r.getString(R.string.JSON_FSR), filePath);
                    filePath.put(r.getString(R.string.JSON_FP), newDestPath);
                    trans.sendResponse(resp, null, null);
                }
            } else {
                Log.e(TAG, "Failed to copy file");
                trans.sendError(HttpCode.INTERNAL_SERVER_ERROR, r.getString(R.string.FAIL_COPY));
            }
        } catch (JSONException e) {
            // Raised only by the JSONObject.put calls above, reported as 500 JSON_ERR.
            Log.e(TAG, "JSON exception: " + e);
            trans.sendError(HttpCode.INTERNAL_SERVER_ERROR, r.getString(R.string.JSON_ERR));
        } catch (SecurityException e) {
            Log.e(TAG, "Catch SecurityException: " + e);
            trans.sendError(HttpCode.INTERNAL_SERVER_ERROR, r.getString(R.string.SECURITY_ERR));
        }
    }
}
