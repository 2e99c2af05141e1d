/*
 * Closes streams without letting a close failure propagate, so callers can close in finally
 * blocks.
 */
package com.motorola.android.hostdeviceagent.utility;

import java.io.Closeable;
import java.io.IOException;

public class IOUtilities {
    private static final String TAG = "IOUtilities";

    /**
     * Closes the stream, logging rather than throwing a failure.
     */
    public static void closeStream(Closeable stream) {
        // A null stream is skipped, so callers may pass one that was never opened.
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                Log.e(TAG, "Could not close stream: " + e);
            }
        }
    }
}
