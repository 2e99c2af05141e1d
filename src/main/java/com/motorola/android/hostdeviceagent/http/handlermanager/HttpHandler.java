/*
 * Base class for request handlers: handleRequest picks chunked output from the HTTP version, wraps
 * the body in a per-thread HandlerInputStream, parses parameters, then dispatches on the method
 * name to an overridable hook. GET and HEAD first ask getLastModified, so a subclass that returns
 * a time gets a Last-Modified header and conditional GET replies. Every default hook answers
 * Method Not Allowed, so a subclass overrides only the methods it supports. init stores the
 * context the handler may use later.
 */
package com.motorola.android.hostdeviceagent.http.handlermanager;

import android.content.Context;

import com.motorola.android.hostdeviceagent.R;
import com.motorola.android.hostdeviceagent.http.HttpMessage;
import com.motorola.android.hostdeviceagent.http.HttpTransaction;
import com.motorola.android.hostdeviceagent.http.utility.HandlerException;
import com.motorola.android.hostdeviceagent.http.utility.HandlerInputStream;
import com.motorola.android.hostdeviceagent.http.utility.HttpCode;
import com.motorola.android.hostdeviceagent.utility.Configuration;
import com.motorola.android.hostdeviceagent.utility.Log;

import java.io.IOException;
import java.text.MessageFormat;

public abstract class HttpHandler {
	public static final String TAG = "HttpHandler";

	private final static String __GET = "GET";
	private final static String __POST = "POST";
	private final static String __DELETE = "DELETE";
	private final static String __HEAD = "HEAD";
	private final static String __PUT = "PUT";
	private final static String __OPTIONS = "OPTIONS";
	private final static String __TRACE = "TRACE";

	private final static String __LASTMOD = "Last-Modified"; 
	private final static String __IFMODSINCE = "If-Modified-Since"; 

	private static final int SOCKSTREAM_DEFAULT_BUFFER_SIZE = 8192;
	// Each request's own stream: one handler instance serves concurrent connections.
	protected final ThreadLocal<HandlerInputStream> mHis = new ThreadLocal<HandlerInputStream>();
	protected Context mContext = null;

	public void init(Context ctx) {
		mContext = ctx;
	}

	/**
	 * Default for every hook: reply Method Not Allowed, so an unsupported method still gets a
	 * proper response.
	 */
	protected void handleDelete(HttpTransaction trans) 
	throws HandlerException, IOException {
		trans.sendError(HttpCode.METHOD_NOT_ALLOWED);
	}
	protected void handleGet(HttpTransaction trans) 
	throws HandlerException, IOException {
		trans.sendError(HttpCode.METHOD_NOT_ALLOWED);
	}
	protected void handleHead(HttpTransaction trans)
	throws HandlerException, IOException {
		trans.sendError(HttpCode.METHOD_NOT_ALLOWED);
	}
	protected void handleOptions(HttpTransaction trans)
	throws HandlerException, IOException {
		trans.sendError(HttpCode.METHOD_NOT_ALLOWED);
	}
	protected void handlePost(HttpTransaction trans)
	throws HandlerException, IOException {
		trans.sendError(HttpCode.METHOD_NOT_ALLOWED);
	}
	protected void handlePut(HttpTransaction trans)
	throws HandlerException, IOException {
		trans.sendError(HttpCode.METHOD_NOT_ALLOWED);
	}
	protected void handleTrace(HttpTransaction trans)
	throws HandlerException, IOException {
		trans.sendError(HttpCode.METHOD_NOT_ALLOWED);
	}

	/**
	 * -1 means the time is unknown: GET then skips conditional checks and HEAD sets no
	 * Last-Modified header.
	 */
	protected long getLastModified(HttpTransaction trans) {
		return -1;
	}

	public void handleRequest(HttpTransaction trans)
	throws HandlerException, IOException {
		int bufferThreshold = SOCKSTREAM_DEFAULT_BUFFER_SIZE;

		try {
			// A non-numeric configured value throws NumberFormatException and the 8192 default is
			// kept.
			bufferThreshold = Configuration.getPropertyAsInt(R.string.SOCKSTREAM_DEFAULT_BUFFER_SIZE);
		} catch (NumberFormatException e) {
			// Do nothing, use default.
		}

		HttpMessage request = trans.getRequest();
 		// Only HTTP/1.0 turns chunked output off; 1.1 or any other version gets chunked responses.
 		if (request.getHttpMajorVer() == 1 && request.getHttpMinorVer() == 0) {
			trans.setChunked(false);
		}else {
			trans.setChunked(true);
		}

		// Bodies larger than the threshold are read buffered; with 8192, a 10000-byte body is
		// buffered and a 500-byte body is not.
		boolean buffered = request.getContentLength() > bufferThreshold;
		Log.i(TAG, "Use buffered = " + buffered);
		mHis.set(new HandlerInputStream(trans.getInputStream(), buffered));

		String method = request.getMethod();
		// Parameters are parsed from this thread's stream before any hook runs, so hooks see them
		// already parsed.
		trans.parseParameters(mHis.get());
		// Method names compare case-sensitively, so "get" falls through to Not Implemented.
		if (method.equals(__GET)) {
			long lastModified = getLastModified(trans);
			if(lastModified == -1L) {
				handleGet(trans);
			} else {
				long ifModifiedSince = request.getDateHeader(__IFMODSINCE);
                // -1 means the request had no If-Modified-Since date, so the full response is sent
                // with Last-Modified.
                if(ifModifiedSince == -1L) {
                    trans.setDateHeader(__LASTMOD, lastModified);
                    handleGet(trans);
                } else {
                	// Any other negative value is not a real time, so no header is set for it.
                	if(lastModified >= 0L)
                        trans.setDateHeader(__LASTMOD, lastModified);
                    long now = System.currentTimeMillis();
                    // Not Modified only when the client date is not in the future and is at or
                    // after the resource time: lastModified 1000, If-Modified-Since 2000 gives
                    // 304; If-Modified-Since 500 runs handleGet.
                    if(now >= ifModifiedSince && ifModifiedSince >= lastModified)
                        trans.sendError(HttpCode.NOT_MODIFIED);
                    else
                        handleGet(trans);
                }
			}
		}else if (method.equals(__HEAD)) {
			long lastModified = getLastModified(trans);
			if(lastModified >= 0L)
				trans.setDateHeader(__LASTMOD, lastModified);
			handleHead(trans);
		}else if (method.equals(__POST)) {
			handlePost(trans);
		}else if (method.equals(__PUT)) {
			handlePut(trans);
		}else if (method.equals(__DELETE)) {
			handleDelete(trans);
		}
		else if (method.equals(__OPTIONS)) {
			handleOptions(trans);
		}
		else if (method.equals(__TRACE)) {
			handleTrace(trans);
		}
		else {
			// Unknown methods get Not Implemented naming the method, e.g. "Method PATCH is not
			// defined or supported".
			String errMsg = "Method {0} is not defined or supported";
			Object[] errArgs = new Object[1];
			errArgs[0] = method;
			errMsg = MessageFormat.format(errMsg, errArgs);
			trans.sendError(HttpCode.NOT_IMPLEMENTED, errMsg);
		}
		// Clears this thread's stream so the thread holds no reference to the finished request.
		mHis.remove();
	}

}
