package com.motorola.android.hostdeviceagent.http.utility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes HTTP/1.1 chunked transfer coding: a hex size line (extensions after ';' ignored), the
 * data and CRLF, until a zero size whose trailer lines end at a blank line. The wrapped stream is
 * not closed.
 */
public class ChunkedInputStream extends InputStream {
    private InputStream mIn;
    // Bytes left in the current chunk
    private int mRemaining = 0;
    private boolean mEnd = false;

    public ChunkedInputStream(InputStream in) {
        mIn = in;
    }

    @Override
    public int read() throws IOException {
        byte[] b = new byte[1];
        return (read(b, 0, 1) == -1) ? -1 : b[0] & 0xFF;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (mEnd) {
            return -1;
        }
        if (len == 0) {
            return 0;
        }
        if (mRemaining == 0) {
            String size = readLine();
            int ext = size.indexOf(';');
            try {
                mRemaining = Integer.parseInt((ext < 0 ? size : size.substring(0, ext)).trim(), 16);
            } catch (NumberFormatException e) {
                throw new IOException("Bad chunk size: " + size);
            }
            if (mRemaining == 0) {
                while (readLine().length() > 0) {
                    // skip the trailer
                }
                mEnd = true;
                return -1;
            }
        }
        int n = mIn.read(b, off, Math.min(len, mRemaining));
        if (n == -1) {
            throw new IOException("End of stream inside a chunk");
        }
        mRemaining -= n;
        if (mRemaining == 0 && readLine().length() > 0) {
            throw new IOException("No CRLF after chunk data");
        }
        return n;
    }

    private String readLine() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = mIn.read()) != '\n') {
            if (c == -1) {
                throw new IOException("End of stream inside a chunk line");
            }
            line.write(c);
        }
        String s = line.toString("US-ASCII");
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }
}
