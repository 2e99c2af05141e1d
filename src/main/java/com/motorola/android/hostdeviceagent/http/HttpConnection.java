package com.motorola.android.hostdeviceagent.http;

import com.motorola.android.hostdeviceagent.http.handlermanager.ApiHandlerManager;
import com.motorola.android.hostdeviceagent.http.handlermanager.HandlerManager;
import com.motorola.android.hostdeviceagent.http.handlermanager.HttpHandler;
import com.motorola.android.hostdeviceagent.http.utility.HandlerException;
import com.motorola.android.hostdeviceagent.http.utility.HttpCode;
import com.motorola.android.hostdeviceagent.http.utility.Parser;
import com.motorola.android.hostdeviceagent.server.SocketClientConnection;
import com.motorola.android.hostdeviceagent.server.SocketServer;
import com.motorola.android.hostdeviceagent.utility.Cache;
import com.motorola.android.hostdeviceagent.utility.Log;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PushbackInputStream;
import java.net.Socket;
import java.text.ParseException;

/**
 * HTTP connection
 */
public class HttpConnection extends SocketClientConnection {
    /**
     * Connection for one client that serves HTTP requests in a loop. It keeps reading requests
     * while keep-alive holds and nothing has failed.
     */
    public static final String TAG = "HttpConnection";
    // Document marker for header ending
    private static final int HEADER_MARKER = 0xd0a0d0a;
    // Buffer cache for HTTP requests
    private static Cache<byte[]> mBufferCache = null;
    // Server that owns this connection
    private SocketServer mSocketServer = null;
    // Stream used to read from socket
    private PushbackInputStream pis = null;
    // Stream used to write out to socket
    private DataOutputStream dos = null;
    // HTTP transaction including request and response messages
    private final HttpTransaction mTransaction = new HttpTransaction(pis, dos);
    // The API handler manager dispatches URL request to specific handler
    private HandlerManager []mHandlerManager = null;

    /**
     * Runs until one request fails or keep-alive is off. Then it closes the streams and the socket
     * and removes this connection from its server.
     */
    @Override
    public void run() {
        boolean done = false;
        boolean good = true;
        while (!done) {
            // The same transaction object is reused for each request on a persistent connection,
            // so state from the previous request must be reset first.
            mTransaction.clear();
            try {
                // A read or parse failure sends no response; the connection is simply closed
                // below.
                readRequestAndHeaders(mTransaction);
                Parser.parseRequest(mTransaction);
            } catch (ParseException pe) {
                Log.e(TAG, "Request parse failure: " + pe.getMessage());
                mTransaction.setKeepAlive(false);
                good = false;
            } catch (IOException e) {
                Log.e(TAG, e.toString());
                mTransaction.setKeepAlive(false);
                good = false;
            }
            if (good) {
                HttpHandler h = null;
                // Managers are asked in array order, and the first one that returns a handler
                // wins, so array order is priority order.
                for (int idx=0; h==null && idx<mHandlerManager.length; idx++) {
                    h = mHandlerManager[idx].getRequestHandler(mTransaction);
                    if(null != h)
                        break;
                }
                // A handler failure answers 500, and a request that no handler takes answers 400.
                // Both also turn keep-alive off.
                if (h != null) {
                    try {
                        h.handleRequest(mTransaction);
                    } catch (UnsupportedOperationException e) {
                        Log.e(TAG, "Exception during processing: " + e.toString());
                        good = false;
                    } catch (HandlerException he) {
                        Log.e(TAG, "Exception during processing: " + he.toString());
                        good = false;
                    } catch (IOException ioe) {
                        Log.e(TAG, "Exception during processing: " + ioe.toString());
                        good = false;
                    }
                    if (!good) {
                        try {
                            // The socket may already be broken, so a failed error reply is only
                            // logged and the connection still closes.
                            mTransaction.sendError(HttpCode.INTERNAL_SERVER_ERROR);
                        } catch (IOException e) {
                            Log.e(TAG, "Unabled to send response!");
                        }
                        mTransaction.setKeepAlive(false);
                    }
                } else {
                    Log.e(TAG, "Unknown reqeust, no handler");
                    try {
                        mTransaction.sendError(HttpCode.BAD_REQUEST);
                    } catch (IOException e) {
                        Log.e(TAG, "Unabled to send response!");
                    }
                    mTransaction.setKeepAlive(false);
                    good=false;
                }
            }
            if (mTransaction.getKeepAlive() && good) {
                // We are persistent and all is good, keep serving requests
                continue;
            }
            // Have a problem or something wants to close this connection
            // Try and close the I/O Streams first or an IOException will be thrown if another thread tries to close
            //  the client socket.
            try {
                // The fields are nulled so a repeated close is skipped; init() creates new streams
                // when the object is reused.
                if (pis != null) {
                    pis.close();
                    pis = null;
                }
                if (dos != null) {
                    dos.close();
                    dos = null;
                }
                if (mClient != null) {
                    mClient.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "Exception during close: " + e.getMessage());
            }
            done = true;
        }
        // The server is told only after the socket is closed. Clearing mClient leaves the object
        // ready for the next init().
        mSocketServer.removeConnection(this);
        Log.i(TAG, "Connection removed");
        mClient = null;
    }

    /**
     * Must run before run(). mTransaction was built while pis and dos were still null, so the
     * streams are handed to it here.
     */
    @Override
    public void init(Socket clientSocket, SocketServer server, int inactiveTimeout)
    throws IOException {
        super.init(clientSocket, server, inactiveTimeout);
        int idx = 0;
        // Start out with API handler manager
        mHandlerManager = new HandlerManager[1];
        mHandlerManager[idx++] = new ApiHandlerManager(mContext);
        mSocketServer = server;
        mClient = clientSocket;
        pis = new PushbackInputStream(mClient.getInputStream(),
                                  HttpServer.getDefaultBufferSize());
        dos = new DataOutputStream(mClient.getOutputStream());
        mTransaction.setInputStream(pis);
        mTransaction.setDataOutputStream(dos);
        // A read that waits longer than inactiveTimeout throws SocketTimeoutException, an
        // IOException, which ends the loop in run().
        mClient.setSoTimeout(inactiveTimeout);
        // The buffer pool is static and filled once, with one read buffer per allowed connection,
        // so every open connection can borrow one.
        if (mBufferCache == null) {
            synchronized (this) {
                if (mBufferCache == null) {
                    mBufferCache = new Cache<byte[]>();
                    for (int i=0; i<mSocketServer.getMaxConnectionCount(); i++) {
                        mBufferCache.addCacheEntry(new byte[HttpServer.getDefaultBufferSize()]);
                    }
                }
            }
        }
    }

    /**
     * Reads the request line and headers up to the end-of-header marker and
     * stores them in the transaction; any entity data read past the marker is
     * pushed back to the stream.
     * @param trans HttpTransaction object that is being filled in with the read
     *        request data
     * @throws IOException
     */
    private void readRequestAndHeaders(HttpTransaction trans) throws IOException {
        // Only the bytes up to and including the marker go into the transaction. Any body bytes
        // already read are pushed back so the body reader still sees them.
        boolean found = false;
        int check = 0;
        PushbackInputStream pis = trans.getInputStream();
        int offset = 0;
        int br = 0;
        // The buffer is borrowed from the shared pool and must be returned in every case, hence
        // the finally below.
        byte[] buffer = mBufferCache.getEntry();
        try {
            // The loop stops at end of stream, when the buffer is full, or once the marker is
            // found.
            while (br != -1 && HttpServer.getDefaultBufferSize() - offset > 0 && !found) {
                br = pis.read(buffer, offset,
                        HttpServer.getDefaultBufferSize() - offset);
                if (br != -1) {
                    offset += br;
                    for (int idx = 0; idx < offset && !found; idx++) {
                        // check holds the last four bytes seen, packed into one int, so a match
                        // means the bytes 0x0d 0x0a 0x0d 0x0a were just read.
                        check = check << 8 | buffer[idx] & 0xFF;
                        if (check == HEADER_MARKER) {
                            found = true;
                            // For example, if the marker ends at idx 99 and offset is 150, then
                            // 100 header bytes are kept and 50 bytes are unread.
                            int ksize = idx + 1;
                            int psize = offset - idx - 1;
                            if (ksize > 0) {
                                // Fill in the request framing data
                                trans.setRequestHeaderArray(buffer, ksize);
                            }
                            // psize is at most the buffer size minus one, and the pushback
                            // capacity set in init() equals the buffer size, so this unread fits.
                            if (psize > 0) {
                                // Give back to the stream the entity data that
                                // we've already read from the socket
                                pis.unread(buffer, idx + 1, psize);
                            }
                        } // end if - marker found
                    } // end for - check for end-of-header marker
                } // end if - read data from I/O stream
            } // end while
        } finally {
            mBufferCache.releaseEntry(buffer);
        }
        // Throw exception if failed to find end of header marker before EOF
        if (br == -1 && !found) {
            // If end of stream comes with nothing read, the peer closed between requests; if some
            // bytes were read, the header was cut off.
            if(offset>0) {
                Log.e(TAG, "Failed to locate end of HEADER marker in read data!");
            }
            else {
                Log.w(TAG, "Connection closed by peer.");
            }
            throw new IOException();
        }
    }
}
