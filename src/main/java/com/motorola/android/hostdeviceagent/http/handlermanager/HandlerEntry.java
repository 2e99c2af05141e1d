/*
 * Pairs a handler name and class name with a regular-expression URL pattern and the handler
 * instance created for it; URLMatch tests request paths against that pattern.
 */
package com.motorola.android.hostdeviceagent.http.handlermanager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HandlerEntry {
	HttpHandler 		mHttpHandler = null;
	String            mURLPattern = null;
	Matcher           mMatcher = null;
	String            mClass = null;
	String            mName = null;
	Pattern           mPattern;

	public HandlerEntry(String name) {
		mName = name;
	}
	
	public void setURLPattern(String pat) {
		mURLPattern = pat;
		mPattern = Pattern.compile(mURLPattern);
		mMatcher = mPattern.matcher("");
	}
	
	public String getHandlerName() {
		return mName;
	}
	
	public String getHandlerClass() {
		return mClass;
	}
	
	public String getURLPattern() {
		return mURLPattern;
	}
	
	public Boolean URLMatch(String URL) {
		//Get request URL (e.g. "/media/1234.jpg") and return "true" if URL pattern (i.e. "/media") matches it
		
		mMatcher.reset(URL);
		// Only a match at the start counts: with pattern "/media", "/media/1234.jpg" matches, but
		// "/x/media" fails because its first match starts at 3; setURLPattern must run first to
		// create the matcher.
		if (mMatcher.find() && mMatcher.start()== 0)
			return true;
		else
			return false;				
	}
	
	public HttpHandler getHandler() {
		return mHttpHandler;
	}
}
