package com.motorola.android.hostdeviceagent.http;

import android.net.Uri;

import com.motorola.android.hostdeviceagent.http.utility.ChunkedOutputStream;
import com.motorola.android.hostdeviceagent.http.utility.HandlerInputStream;
import com.motorola.android.hostdeviceagent.http.utility.HttpCode;
import com.motorola.android.hostdeviceagent.http.utility.RequestType;
import com.motorola.android.hostdeviceagent.http.utility.Streams;
import com.motorola.android.hostdeviceagent.utility.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.PushbackInputStream;
import java.util.Date;

import org.json.JSONObject;

/**
 * This class handles socket I/O.
 */

public class HttpTransaction {

    static final String TAG = "HttpTransaction";

    private boolean mKeepAlive = true;

    private boolean mResponseSent = false;

    private PrintWriter mBodyPrintWriter = null;

    private PushbackInputStream mPIS = null;

    private DataOutputStream mDOS = null;

    private byte[] mRequestHeaderArray = null;

    // HTTP request message
    private HttpMessage mRequest = null;

    // HTTP response message
    private HttpMessage mResponse = null;

    // ChunkedOutputStream used by the body writer when chunked encoding is on
    private ChunkedOutputStream mCOS = null;

    private static final String mFORM_URLENCODED = "application/x-www-form-urlencoded";

    // Default chunked
    private boolean chunked = true;

    public void setChunked(boolean value) {
        chunked = value;
    }

    HttpTransaction(PushbackInputStream pis, DataOutputStream dos) {
        mPIS = pis;
        mDOS = dos;
        mRequest = new HttpMessage();
        mResponse = new HttpMessage();
    }

    public HttpMessage getRequest() {
        return mRequest;
    }

    HttpMessage getResponse() {
        return mResponse;
    }

    public boolean getKeepAlive() {
        return mKeepAlive;
    }

    public void setKeepAlive(boolean keepAlive) {
        mKeepAlive = keepAlive;
    }

    public boolean hasBodyPrintWriter() {
        return (mBodyPrintWriter != null);
    }

    private PrintWriter getBodyPrintWriter(boolean chunked) {
        if (mDOS == null)
            return null;
        if (chunked) {
            mCOS = new ChunkedOutputStream(mDOS);
            mBodyPrintWriter = new PrintWriter(mCOS);
        } else
            mBodyPrintWriter = new PrintWriter(mDOS);

        return mBodyPrintWriter;
    }

    private void releaseBodyPrintWriter(boolean chunked) {
        if (mBodyPrintWriter != null && chunked) {
            // Closing the writer ends the body stream
            mBodyPrintWriter.close();
        }
    }

    public void setInputStream(PushbackInputStream pis) {
        mPIS = pis;
    }

    public void setDataOutputStream(DataOutputStream dos) {
        mDOS = dos;
    }

    public PushbackInputStream getInputStream() {
        return mPIS;
    }

    public DataOutputStream getDataOutputStream() {
        return mDOS;
    }

    public boolean getResponseSent() {
        return mResponseSent;
    }

    public void setResponseSent(boolean sent) {
        this.mResponseSent = sent;
    }

    /**
     * Completely clear out everything, including the streams.
     */
    public void destroy() {
        clear();
        mPIS = null;
        mDOS = null;
    }

    /**
     * Clear the request and response state so the transaction can be reused.
     */
    public void clear() {
        mRequest.clear();
        mResponse.clear();
        mKeepAlive = true;
        mBodyPrintWriter = null;

        mResponseSent = false;

        mRequestHeaderArray = null;
    }

    /**
     * Parses the query string and, for form posts, the posted data, adding
     * the parameters to the request.
     */
    public void parseParameters(HandlerInputStream his) throws IOException {

        // Parse query string. Query string has been binded to request URI
        if (mRequest.getQueryString() != null) {
            parseQueryString(mRequest.getUri().getEncodedQuery());
        }

        // Is this a HTML Form submission/post
        Log.v(TAG, "Parse post data string");
        String ct = mRequest.getHeader("CONTENT-TYPE");
        if ((mRequest.getRequestType() == RequestType.POST) && (ct != null)
                && ct.startsWith(mFORM_URLENCODED)) {
            parsePostData(mRequest.getContentLength(), his);
        }
    }

    public void parseQueryString(String queryString) {

        if (queryString != null && queryString.length() != 0) {
            // Parse query string
            String[] qParas = queryString.split("\\&");
            for (int i = 0; i < qParas.length; i++) {
                String[] qPara = qParas[i].split("=", 2);

                if (qPara.length == 2 && qPara[0] != null && qPara[1].length() != 0) {
                    // Add query parameter to the request
                    mRequest.addParameter(Uri.decode(qPara[0]),
                            Uri.decode(qPara[1]));
                } else if (qPara[0] != null) {
                    // Add query parameter without value (none, or empty) to the request
                    mRequest.addParameter(Uri.decode(qPara[0]), null);
                } else {
                    Log.e(TAG, "Invalid query parameter!");
                }
            }
        }
    } // parseQueryString()

    private void parsePostData(int contentLength, HandlerInputStream input) throws IOException {
        // read
        if (contentLength <= 0) {
            return;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            Streams.copy(input, baos, (long) contentLength);
            String postText = baos.toString("utf-8");
            postText = postText.replaceAll("\\+", " ");
            parseQueryString(postText);
        } catch (IOException ioe) {
            Log.e(TAG, "parsePostData: " + ioe.toString());
            throw ioe;
        }
    } // parsePostData()

    /**
     * Store a copy of the request header bytes
     */
    public void setRequestHeaderArray(byte[] headerArray, int size) {
        mRequestHeaderArray = new byte[size];
        System.arraycopy(headerArray, 0, mRequestHeaderArray, 0, size);
    }

    /**
     * Return a copy of the request header bytes, so the internal array is
     * not exposed
     */
    public byte[] getRequestHeaderArray() {
        byte ret[] = new byte[mRequestHeaderArray.length];
        System.arraycopy(mRequestHeaderArray, 0, ret, 0,
                mRequestHeaderArray.length);
        return ret;
    }

    /**
     * set Response Content Type, replacing any existing one.
     */
    public void setContentType(String contentType) {
        if (mResponse.getHeaders().hasHeader("CONTENT-TYPE")) {
            mResponse.getHeaders().removeHeader("CONTENT-TYPE");
        }
        mResponse.addHeader("CONTENT-TYPE", contentType);
    }

    /**
     * set response header with date type.
     */
    public void setDateHeader(String name, long date) {
        Date d = new Date(date);
        if (mResponse.getHeaders().hasHeader(name))
            mResponse.getHeaders().removeHeader(name);
        mResponse.addHeader(name, HttpServer.getTimeString(d));
    }

    public synchronized void addDefaultResponseHeaders() {
        if (!(mResponse.defaultHeaderFlag())) {
            mResponse.addHeader("DATE", HttpServer.getTimeString(new Date()));
            mResponse.addHeader("SERVER", HttpServer.getServerVersionString());

            mResponse.setDefaultHeaderFlag(true);
        }
    }

    public void sendResponseWithoutBody(HttpCode code) throws IOException {

        mResponse.setHttpStatusCode(code);
        // no response body byte is sent back
        mResponse.addHeader("CONTENT-LENGTH", "0");
        mResponse.removeHeader("TRANSFER-ENCODING");
        addDefaultResponseHeaders();
        sendHeaders();
    }

    /**
     * Send HTTP Response Header back to client
     */
    private void sendHeaders() throws IOException {
        try {
            setResponseSent(true);
            mDOS.writeBytes("HTTP/");
            mDOS.writeBytes(String.valueOf(mRequest.getHttpMajorVer()));
            mDOS.writeByte('.');
            mDOS.writeBytes(String.valueOf(mRequest.getHttpMinorVer()));
            mDOS.writeByte(' ');
            mDOS.writeBytes(String.valueOf(mResponse.getHttpStatusCode().code()));
            mDOS.writeByte(' ');
            mDOS.writeBytes(mResponse.getHttpStatusCode().message());
            mDOS.writeBytes("\r\n");
            mResponse.getHeaders().writeHeaders(mDOS);
            mDOS.writeBytes("\r\n");
            mDOS.flush();
        } catch (IOException e) {
            Log.e(TAG, "Error sending headers: " + e.toString());
            throw e;
        }
    }

    /**
     * Send Error to Web Client
     * 
     * @param code e.g. 404
     * @param error the error string
     */
    public void sendError(HttpCode code, String error) throws IOException {

        mResponse.setHttpStatusCode(code);
        mResponse.addHeader("CONTENT-LENGTH", String.valueOf(error.getBytes().length));
        mResponse.removeHeader("TRANSFER-ENCODING");
        addDefaultResponseHeaders();

        sendHeaders();
        PrintWriter bpw = getBodyPrintWriter(false);
        if (bpw != null) {
            try {
                bpw.write(error);
                bpw.flush();
            } finally {
                releaseBodyPrintWriter(false);
            }
        }
    }

    /**
     * Send Error to Web Client without a response body
     * 
     * @param code e.g. 404
     */
    public void sendError(HttpCode code) throws IOException {
        sendResponseWithoutBody(code);
    }

    /**
     * send response to client
     * 
     * @param resp the response message body. It is chunked encoded when
     *            chunked mode is on.
     * @param modDate null when not available
     * @exception IOException
     */
    public void sendResponse(String resp, Date modDate, String contentType)
            throws IOException {
        mResponse.setHttpStatusCode(HttpCode.OK);

        if (chunked) {
            mResponse.addHeader("TRANSFER-ENCODING", "chunked");
        }

        if (contentType == null) {
            setContentType("text/plain");
        } else {
            setContentType(contentType);
        }

        addDefaultResponseHeaders();

        sendHeaders();

        PrintWriter out = getBodyPrintWriter(chunked);
        out.println(resp);
        out.flush();

        releaseBodyPrintWriter(true);
    } // sendResponse(...)

    public void sendResponse(JSONObject resp, Date modDate, String contentType)
            throws IOException {
        sendResponse(resp.toString(), modDate, contentType);
    }

}
