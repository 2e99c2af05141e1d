package com.motorola.android.hostdeviceagent.http.utility;

import com.motorola.android.hostdeviceagent.http.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * Request body stream handed to a handler. A buffered one reads the connection's stream a buffer
 * at a time. Closing it gives the unread buffered bytes back to the connection's stream and leaves
 * that stream open for the reply and the next request.
 */
public class HandlerInputStream extends InputStream {
    private PushbackInputStream mIn;
    private byte[] mBuffer = null;
    private int mPos = 0;
    private int mCount = 0;

    public HandlerInputStream(PushbackInputStream in, boolean buffered) {
        mIn = in;
        if (buffered) {
            // As large as the connection's pushback buffer, so close() can always unread it
            mBuffer = new byte[HttpServer.getDefaultBufferSize()];
        }
    }

    @Override
    public int read() throws IOException {
        if (mBuffer == null) {
            return mIn.read();
        }
        if (mPos == mCount && !fill()) {
            return -1;
        }
        return mBuffer[mPos++] & 0xFF;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (mBuffer == null || len == 0) {
            return mIn.read(b, off, len);
        }
        if (mPos == mCount && !fill()) {
            return -1;
        }
        int n = Math.min(len, mCount - mPos);
        System.arraycopy(mBuffer, mPos, b, off, n);
        mPos += n;
        return n;
    }

    private boolean fill() throws IOException {
        mPos = 0;
        mCount = Math.max(mIn.read(mBuffer), 0);
        return mCount > 0;
    }

    /**
     * Reads up to and including '\n', or until len bytes are read.
     * @return the number of bytes read, or -1 at end of stream
     */
    public int readLine(byte[] b, int off, int len) throws IOException {
        int n = 0;
        int c = 0;
        while (n < len && c != '\n' && (c = read()) != -1) {
            b[off + n++] = (byte) c;
        }
        return (n == 0 && c == -1) ? -1 : n;
    }

    @Override
    public void close() throws IOException {
        if (mPos < mCount) {
            mIn.unread(mBuffer, mPos, mCount - mPos);
        }
        mPos = 0;
        mCount = 0;
    }
}
