package com.motorola.android.hostdeviceagent.http.handlermanager;

import android.content.Context;

import com.motorola.android.hostdeviceagent.http.HttpTransaction;

import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

public abstract class HandlerManager {
	/**
	 * Application context
	 */
	protected Context mContext = null;
	
	/**
	 * Lock for changing mHandlers
	 */
	protected ReentrantLock mLock = new ReentrantLock();
	
	/**
	 * The handler table
	 */
	protected Vector<HandlerEntry> mHandlers = new Vector<HandlerEntry>();
	
	/**
	 * The subclass's abstract methods run inside this constructor, before the subclass's own field
	 * initializers, so overrides may only rely on the fields declared here.
	 */
	public HandlerManager(Context ctx) {
		mContext = ctx;
		
		//load handlers from customizable resources
		loadHandlers();

		//Create and initialize handler instances
		initHandlers();
	}
	
	public abstract HttpHandler getRequestHandler(HttpTransaction trans);
	
	public abstract void addHandlerEntry(HandlerEntry he);
	
	protected abstract void loadHandlers();
	
	protected abstract void initHandlers();
}
