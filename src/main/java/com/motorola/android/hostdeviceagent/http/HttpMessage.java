package com.motorola.android.hostdeviceagent.http;

import android.net.Uri;

import com.motorola.android.hostdeviceagent.http.utility.Cookie;
import com.motorola.android.hostdeviceagent.http.utility.Headers;
import com.motorola.android.hostdeviceagent.http.utility.HttpCode;
import com.motorola.android.hostdeviceagent.http.utility.RequestType;
import com.motorola.android.hostdeviceagent.utility.HDAException;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * Class representation for HTTP request and response messages
 * A client uses a request message to retrieve or modify data from the server and undertake actions
 * Server sends back a response message.
 */
public class HttpMessage {
    public static final String TAG = "HttpMessage";
    /**
     * Largest accepted length, in characters, of the command parameter value.
     */
    public static final int MAX_PARAM_SIZE = 8192;
    /**
     * Name of the query parameter that carries the numeric command id.
     */
    public static final String cCommandName = "c";
    private int mHttpVersionMajor = 1;
    private int mHttpVersionMinor = 1;
    private Headers mHeaders = new Headers();
    private RequestType mRequestType = RequestType.UNKNOWN;
    private Uri mURI = null;
    private List<Cookie> mCookies = null;
    private Uri mBaseUri = null;
    /**
     * Each parameter name maps to all its values, in the order they were added.
     */
    private Hashtable<String, String[]> mParameters = new Hashtable<String, String[]>();
    private HttpCode mHttpStatus = HttpCode.OK; // Default on class object creation
    private int mBeginRange = 0;
    private int mEndRange = 0;
    private long mLastModified = 0;
    private boolean mDefaultHeaderFlag = false;
    private boolean mTransferEncoding = false;
    private boolean mChunkTerminate = true;


    public int getHttpMajorVer() {
        return mHttpVersionMajor;
    }
    public void setHttpMajorVer(int ver) {
        mHttpVersionMajor = ver;
    }
    public int getHttpMinorVer() {
        return mHttpVersionMinor;
    }
    public void setHttpMinorVer(int ver) {
        mHttpVersionMinor = ver;
    }
    public Headers getHeaders() {
        return mHeaders;
    }
    public void addHeader(String h, String v){
        mHeaders.addHeader(h, v);
    }
    public void removeHeader(String headerName) {
        mHeaders.removeHeader(headerName);
    }
    public String getHeader(String headerName) {
        return mHeaders.getHeaderValue(headerName);
    }
    /**
     * @param name header name
     * @return the header value as an integer, or 0 if it is not a number
     */
    public int getIntHeader(String name) {
        // Integer.parseInt throws NumberFormatException for null as well as for non-numeric text,
        // so a null header value also yields 0.
        int cl = 0;
        try {
            String val = getHeaders().getHeaderValue(name);
            cl = Integer.parseInt(val);
        } catch (NumberFormatException nfe) {
            // Not a number, keep the default of 0
        }
        return cl;
    }
    /**
     * @return the content-length header field as an integer value.
     */
    public int getContentLength() {
        // Unlike getIntHeader, this throws NumberFormatException if the value is null or not a
        // number.
        return Integer.parseInt(mHeaders.getHeaderValue("CONTENT-LENGTH"));
    }
    /**
     * @return the content-type header field of the entity.
     */
    public String getContentType() {
        return mHeaders.getHeaderValue("CONTENT-TYPE");
    }
    public RequestType getRequestType() {
        return mRequestType;
    }
    public void setRequestType(RequestType rt) {
        mRequestType = rt;
    }
    public Uri getUri() {
        return mURI;
    }
    public void setUri(String u) {
        mURI = Uri.parse(u);
    }
    public void setCookies(List<Cookie> cookies) {
        mCookies = cookies;
    }
    public List<Cookie> getCookies() {
        return mCookies;
    }
    public Uri getBaseUri() {
        return mBaseUri;
    }
    public void setBaseUri(Uri b) {
        mBaseUri = b;
    }
    /**
     * A repeated name appends to the existing values rather than replacing them. For example,
     * adding ("a", "1 ") and then ("a", "2") gives ["1", "2"].
     */
    public void addParameter (String key, String value) {
        String [] vals = mParameters.get(key);
        if(value!=null) {
            // Only trailing whitespace is removed; a null value is stored as null.
            value = value.replaceAll("(\\s+)$", ""); // Check for and remove trailing whitespace
        }
        if (vals != null) {
            // Make room for new value
            String [] nv = new String[vals.length+1];
            System.arraycopy(vals, 0, nv, 0, vals.length);
            nv[vals.length] = value;
            vals = nv;
            mParameters.remove(key);
        } else {
            // Create new value array with one element
            vals = new String[] {value};
        }
        mParameters.put(key, vals);
    }
    /**
     * @return HTTP method type of the transaction in string format.
     */
    public String getMethod() {
        return mRequestType.type();
    }
    /**
     * @return the path of the URI of the transaction.
     */
    public String getPath() {
        // Requires setUri() first, because mURI is null after construction and after clear().
        return mURI.getPath();
    }
    /**
     * @return the query of the URI of the transaction.
     */
    public String getQueryString() {
        return mURI.getQuery();
    }
    public String getRequestURI() {
        return mURI.toString();
    }
    /**
     * @param key parameter name
     * @return the first value of the URI parameter with the given name, or null
     */
    public String getParameter(String key) {
        String [] params = mParameters.get(key);
        // Only the first of several values is returned.
        return params!=null?params[0]:null;
    }
    /**
     * @return Enumeration of URI parameter names
     */
    public Enumeration<String> getParameterNames() {
        return mParameters.keys();
    }
    /**
     * @param name parameter name
     * @return the values of the URI parameter with the given name or null if there is no value.
     */
    public String[] getParameterValues(String name) {
        if(mParameters.containsKey(name)) {
            return mParameters.get(name);
        }
        else {
            return null;
        }
    }

    /**
     * Retrieve command name value from request
     * @return the numeric command id
     */
    public int getCommandId() throws HDAException {
        // The request must carry exactly one command value of at most MAX_PARAM_SIZE characters
        // that parses as an int. Anything else is a BAD_REQUEST HDAException.
        String [] commands = getParameterValues(cCommandName);
        if ( commands == null ) {
            throw new HDAException(HDAException.Type.BAD_REQUEST, "No command in request");
        }
        else if(commands.length > 1 ) {
            throw new HDAException(HDAException.Type.BAD_REQUEST, "Duplicate command in request");
        }
        else if(commands[0] == null || commands[0].length() > MAX_PARAM_SIZE) {
            throw new HDAException(HDAException.Type.BAD_REQUEST, "Invalid parameter value");
        }
        else {
            try {
                return Integer.parseInt(commands[0]);
            }
            catch (NumberFormatException e) {
                throw new HDAException(HDAException.Type.BAD_REQUEST, "Unknown command");
            }
        }
    }

    /**
     * Date headers are not supported.
     * @return always -1
     */
    public long getDateHeader(String name) {
        return -1;
    }
    public HttpCode getHttpStatusCode() {
        return mHttpStatus;
    }
    public void setHttpStatusCode(HttpCode status) {
        mHttpStatus = status;
    }
    public int getBeginRange() {
        return mBeginRange;
    }
    public void setBeginRange(int b) {
        mBeginRange = b;
    }
    public int getEndRange() {
        return mEndRange;
    }
    public void setEndRange(int e) {
        mEndRange = e;
    }
    public void setLastModified(long l) {
        mLastModified = l;
    }
    public long getLastModified() {
        return mLastModified;
    }
    public void setDefaultHeaderFlag(boolean val) {
        mDefaultHeaderFlag = val;
    }
    public boolean defaultHeaderFlag() {
        return mDefaultHeaderFlag;
    }
    public void setTransferEncoding(boolean val) {
        mTransferEncoding = val;
    }
    public boolean transferEncoding() {
        return mTransferEncoding;
    }
    public void setChunkTerminate (boolean val) {
        mChunkTerminate = val;
    }
    public boolean chunkTerminate() {
        return mChunkTerminate;
    }
    /**
     * Puts every field back to its construction default, including HTTP version 1.1 and status OK,
     * so one message can serve many requests.
     */
    public void clear() {
        mHttpVersionMajor = 1;
        mHttpVersionMinor = 1;
        mHeaders.clear();
        mRequestType = RequestType.UNKNOWN;
        mURI = null;
        mCookies = null;
        mBaseUri = null;
        mHttpStatus = HttpCode.OK;
        mBeginRange = 0;
        mEndRange = 0;
        mLastModified = 0;
        mDefaultHeaderFlag = false;
        mTransferEncoding = false;
        mChunkTerminate = true;
        mParameters.clear();
    }
}
