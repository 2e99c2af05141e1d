package com.motorola.android.hostdeviceagent.http.utility;

import com.motorola.android.hostdeviceagent.http.HttpMessage;
import com.motorola.android.hostdeviceagent.http.HttpTransaction;
import com.motorola.android.hostdeviceagent.utility.Cache;
import com.motorola.android.hostdeviceagent.utility.Log;

import java.io.IOException;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * HttpParser is responsible for parsing the requests extracted from the InputStream.
 */

public class Parser {

    private static final String TAG = "HttpParser";

    private static final String cRequestTypeExp = "^(\\w+) (\\S+) HTTP/(\\d)\\.(\\d)$";

    private static final String cHeaderExp = "^([a-zA-Z_0-9\\-]+):\\s*(.+|)";

    private static final String mCookieExp = "^\\s*([a-zA-Z\\-_0-9]+)=([.[^[;|,]]]+)";

    private static final String mCookieDel = "[;|,]";

    private static final Pattern mRequestTypePattern = Pattern.compile(cRequestTypeExp);

    private static final Pattern mHeaderPattern = Pattern.compile(cHeaderExp);

    private static final Pattern mCookieDelPattern = Pattern.compile(mCookieDel);

    private static final Pattern mCookiePattern = Pattern.compile(mCookieExp);

    // The size of the cache to hold matchers.
    private static final int MAX_MATCHER_CNT = 5;

    // Cache of matcher, one matcher needed for each 'type' of parsing we do
    private static Cache<Matcher> mRequestMatcherCache = null;

    private static Cache<Matcher> mHeaderMatcherCache = null;

    private static Cache<Matcher> mCookieMatcherCache = null;

    // Static constructor to initialize matcher caches
    static {
        int i = 0;

        // Request type matchers
        mRequestMatcherCache = new Cache<Matcher>();
        for (i = 0; i < MAX_MATCHER_CNT; i++)
            mRequestMatcherCache.addCacheEntry(mRequestTypePattern.matcher(""));

        // Request Header Matchers
        mHeaderMatcherCache = new Cache<Matcher>();
        for (i = 0; i < MAX_MATCHER_CNT; i++)
            mHeaderMatcherCache.addCacheEntry(mHeaderPattern.matcher(""));

        // Cookie Header Matchers
        mCookieMatcherCache = new Cache<Matcher>();
        for (i = 0; i < MAX_MATCHER_CNT; i++)
            mCookieMatcherCache.addCacheEntry(mCookiePattern.matcher(""));

    }

    /**
     * Parse the request that is given
     * 
     * @param trans
     * @throws ParseException
     */
    public static void parseRequest(HttpTransaction trans) throws ParseException {
        try {
            // Split the request
            String[] inputLines = new String(trans.getRequestHeaderArray(), "UTF-8").split("\r\n");

            // Parse the request type
            parseRequestType(trans, inputLines[0]);

            // Parse the headers
            parseHeaders(trans, inputLines);

            // Parse for cookies
            parseCookies(trans);

            // Parse the rest of the body
            parseBody(trans);
        } catch (ParseException pe) {
            Log.e(TAG, "Parse exception:" + pe.getMessage());
            throw new ParseException("Parse Error", 0);
        } catch (NullPointerException ne) {
            Log.e(TAG, "Null pointer exception:" + ne.getMessage());
            throw new ParseException("Parse Error", 0);
        } catch (IOException ioe) {
            Log.e(TAG, "IO Exception:" + ioe.getMessage());
            throw new ParseException("Parse Error", 0);
        } catch (URISyntaxException ue) {
            Log.e(TAG, "URI Exception:" + ue.getMessage());
            throw new ParseException("Parse Error", 0);
        } catch (NumberFormatException nfe) {
            Log.e(TAG, "Number format exception:" + nfe.getMessage());
            throw new ParseException("Parse Error", 0);
        }
    }

    /**
     * Parse the request line.
     * 
     * @param trans
     * @param line
     * @throws ParseException, IOException, NullPointerException, URISyntaxException
     */
    private static void parseRequestType(HttpTransaction trans, String line) throws ParseException,
            IOException, NullPointerException, URISyntaxException {
        // Verify incoming request
        if (trans == null) {
            Log.e(TAG, "Invalid request(null)!");
            throw new NullPointerException("Request is null!");
        }

        // Grab a matcher from the cache and init
        Matcher matcher = mRequestMatcherCache.getEntry();
        try {
            matcher.reset(line);
            if (!matcher.find()) {
                Log.e(TAG, "Request Type match not found!");
                throw new ParseException("Parse Error", 0);
            }

            // matcher.groupCount should return '4' as expected
            if (matcher.group(1) == null || matcher.group(2) == null || matcher.group(3) == null
                    || matcher.group(4) == null) {
                Log.e(TAG, "Invalid request");
                throw new ParseException("Parse Error", 0);
            } else {
                HttpMessage request = trans.getRequest();

                request.setRequestType(RequestType.getType(matcher.group(1)));
                request.setUri(matcher.group(2));
                request.setHttpMajorVer(Integer.parseInt(matcher.group(3)));
                request.setHttpMinorVer(Integer.parseInt(matcher.group(4)));

            }
        } finally {
            mRequestMatcherCache.releaseEntry(matcher);
        }

    }

    /**
     * Parse the headers of the request
     * 
     * @param trans, String[](lines in request)
     * @throws ParseException on failure
     */
    private static void parseHeaders(HttpTransaction trans, String[] lines) throws ParseException,
            IOException, NullPointerException {
        boolean done = false;

        // Verify the request
        if (trans == null) {
            Log.e(TAG, "Invalid request!");
            throw new NullPointerException("Request is null!");
        }

        // Start parsing lines till empty line reached
        for (int i = 1; i < lines.length && !done; i++) {
            if (lines[i] == null) {
                continue;
            }
            if (lines[i].length() == 0) {
                done = true;
            } else {
                // Grab a matcher from the cache and init
                Matcher matcher = mHeaderMatcherCache.getEntry();
                try {
                    // Get the request being processed
                    HttpMessage request = trans.getRequest();
                    matcher.reset(lines[i]);
                    if (!matcher.find()) {
                        Log.e(TAG, "No header match(" + lines[i] + ")");
                        throw new ParseException("Parse Error", 0);
                    } else {
                        if (matcher.groupCount() == 2) {
                            // We have a field and value, so add header
                            request.addHeader(matcher.group(1), matcher.group(2));
                        } else if (matcher.groupCount() == 1) {
                            // Only field header, added with empty value
                            request.addHeader(matcher.group(1), "");
                        }
                    }
                } finally {
                    mHeaderMatcherCache.releaseEntry(matcher);
                }
            }
        }
    }

    private static void parseCookies(HttpTransaction trans) {

        Cookie last = null;

        List<Cookie> cookies = new ArrayList<Cookie>();

        if (trans != null) {

            HttpMessage request = trans.getRequest();
            String[] cookieHeaders = request.getHeaders().getHeaderValues("COOKIE");
            if (cookieHeaders != null) {

                for (int i = 0; i < cookieHeaders.length; i++) {

                    String[] cookiesStrings = mCookieDelPattern.split(cookieHeaders[i]);
                    if (cookiesStrings.length == 0) {
                        return;
                    }

                    for (int j = 0; j < cookiesStrings.length; j++) {
                        // Grab a matcher from the cache and init
                        Matcher matcher = mCookieMatcherCache.getEntry();
                        try {
                            matcher.reset(cookiesStrings[j]);
                            if (!matcher.find()) {
                                Log.w(TAG, "parseCookies: Invalid Cookie, skipping");
                            } else {
                                // starting at 1, pulls out (x,y) sets
                                if (matcher.groupCount() % 2 != 0) {
                                    Log.w(TAG, "parseCookies: Invalid Cookie, skipping");
                                } else {

                                    String name = matcher.group(1);
                                    String val = matcher.group(2);

                                    if (name != null && val != null) {

                                        if (name.equalsIgnoreCase("$PATH") && last != null)
                                            last.setPath(val);

                                        else if (name.equalsIgnoreCase("$DOMAIN") && last != null)
                                            last.setDomain(val);

                                        else {
                                            Cookie co = new Cookie(name, val);
                                            cookies.add(co);
                                            if (!name.equalsIgnoreCase("$VERSION"))
                                                last = co;
                                        }

                                    }
                                }
                            }
                        } finally {
                            mCookieMatcherCache.releaseEntry(matcher);
                        }
                    }

                }
                request.setCookies(cookies);
            }
        }
    }

    /**
     * Parse the body of the request.
     * 
     * @param trans
     * @throws ParseException, IOException, NullPointerException
     */
    private static void parseBody(HttpTransaction trans) throws ParseException, IOException,
            NullPointerException {
        int contentLength = -1;
        boolean chunked = false;

        // Verify the request
        if (trans == null) {
            Log.e(TAG, "Invalid request!");
            throw new NullPointerException("Request is null!");
        }

        HttpMessage request = trans.getRequest();

        String cl = request.getHeaders().getHeaderValue("CONTENT-LENGTH");
        if (cl != null)
            contentLength = Integer.parseInt(cl);

        if (request.getHeaders().testNoCaseHeaderValue("TRANSFER-ENCODING", "chunked"))
            chunked = true;

        if (request.getHttpMajorVer() == 1 && request.getHttpMinorVer() == 1 && chunked) {
            /*
             * Chunked == transfer encoding, otherwise, check the content-length for defined size
             */
            storeBody(trans, contentLength, chunked);
        } else if (contentLength > 0) {
            storeBody(trans, contentLength, chunked);
        } else if (request.getHttpMajorVer() == 1 && request.getHttpMinorVer() == 0
                && contentLength > 0) {
            /*
             * Never reached: a positive content length is handled by the branch above.
             */
            storeBody(trans, contentLength, chunked);
        } else {
            Log.w(TAG, "No content-length, or transfer-encoding, must be no body");
            // force content-len header to ensure consistency
            // we should never have a situation where we have 0 sized content w/o transfer-encoding
            // set to chunked
            trans.getRequest().addHeader("CONTENT-LENGTH", "0");
        }
    }

    private static void storeBody(HttpTransaction req, int numBytes, boolean chunked)
            throws IOException {
        // Storing the body is not implemented.
    }
}
