package com.motorola.android.hostdeviceagent.http.handlermanager;

import android.content.Context;

import com.motorola.android.hostdeviceagent.R;
import com.motorola.android.hostdeviceagent.http.HttpTransaction;
import com.motorola.android.hostdeviceagent.utility.Configuration;
import com.motorola.android.hostdeviceagent.utility.Log;

import java.util.Enumeration;

/**
 * Handler table filled from the HTTP_API_HANDLERS resource; a request goes to the first entry
 * whose URL pattern matches the start of its path.
 */
public class ApiHandlerManager extends HandlerManager {
	public static final String TAG = "ApiHandlerManager";

	public ApiHandlerManager(Context ctx) {
		super(ctx);
	}
	
	/**
	 * Return the request's handler
	 * 
	 * @param trans
	 * The handlers will be matched according to the uri specified in the trans. 
	 * If there are multiple handlers match, the first one in the instance-variable 
	 * mHandlers vector will be returned.
	 * 
	 * @return the handler, or null if no handler found
	 * 
	 */
	@Override
	public HttpHandler getRequestHandler(HttpTransaction trans) {
		// Stays null when no entry matches. It is also null when the entry matched but
		// initHandlers stopped before creating its handler.
		HttpHandler handler = null;
		String path = trans.getRequest().getUri().getPath();
		// A URI with no path is looked up as the root "/".
		if (path == null) path = "/";

		try {
			mLock.lock();
			// Entries are tried in registration order, so an earlier broad pattern such as "/"
			// hides every entry after it.
			for (HandlerEntry he : mHandlers) {
				if (he.URLMatch(path)) {
					handler = he.getHandler();
					break;
				}
			}
		} finally {
			mLock.unlock();
		}
		return handler;
	}

	/**
	 * Add one handler into internal table mHandlers. No consistency is guaranteed.
	 * 
	 * @param he
	 * The handler

	 * @todo 
	 * The method should improve to check whether the new pattern is consistent with those
	 * already registered
	 */
	@Override
	public void addHandlerEntry(HandlerEntry he) {
		try {
			mLock.lock();
			mHandlers.add(he);
		} finally {
			mLock.unlock();
		}
	}

	/**
	 * Parse string array in the resources, build the HandlerEntry instances and add them. 
	 * Each string in the array should be in format of: handler_name,handler_class_name,handler_url.
	 * If the string does not conform to the format, the handler mapping in that array item is ignored.
	 */
	@Override
	protected void loadHandlers() {
		String[] handlerMappings = Configuration.getPropertyAsStringArray(R.array.HTTP_API_HANDLERS);

		for(int i=0; i<handlerMappings.length; ++i) {

			// Each item needs exactly three fields, e.g. "status,StatusHandler,/status". A comma
			// inside the pattern, such as "{1,3}", adds a field and the item is skipped. Trailing
			// empty fields are dropped by split, so "a,b," has only two fields.
			String[] item = handlerMappings[i].split(",");

			if (item.length == 3) {
				HandlerEntry he = new HandlerEntry(item[0]);
				he.mClass = item[1];
				he.setURLPattern(item[2]);
				// Only the class name is stored here; the handler object is created later in
				// initHandlers.
				addHandlerEntry(he);
			} else {
				Log.e(TAG, "Invalid Hanler Mapping Entry!");
			}
		}
	}

	/**
	 * Create the instances of the handlers loaded (the class name is in mClass), and call their
	 * init() method ONCE with the instance variable, mContext.
	 * 
	 * If instantiating a HttpHandler fails, the error is logged and the remaining handlers
	 * are not created.
	 */
	@Override
	protected void initHandlers() {

		try {
			mLock.lock();

			Enumeration<HandlerEntry> entries = mHandlers.elements();
			while (entries.hasMoreElements()) {
				HandlerEntry he = entries.nextElement();
				// Needs a public no-arg constructor. A class that is not an HttpHandler throws
				// ClassCastException, which is not caught here.
				Class<?> srvcls = Class.forName(he.mClass);
				he.mHttpHandler = (HttpHandler) srvcls.newInstance();
				he.mHttpHandler.init(mContext);
			}
		} catch (IllegalAccessException e) {
			Log.e(TAG, "Default constructor is not visible: " + e.toString());
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			Log.e(TAG, "Instance can not be created: " + e.toString());
			e.printStackTrace();
		} catch (InstantiationException e) {
			Log.e(TAG, "Create instance is not allowed: " + e.toString());
			e.printStackTrace();
		} finally {
			mLock.unlock();
		}
	}
}
