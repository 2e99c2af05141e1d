/*
 * Fixed pool of reusable objects shared between threads under one lock. addCacheEntry fills the
 * pool, getEntry claims the first free entry and blocks on the condition while none is free, and
 * releaseEntry returns an entry and wakes one waiter. Entries must be added before callers take
 * them; with an empty pool getEntry waits until interrupted.
 */
package com.motorola.android.hostdeviceagent.utility;

import java.util.Vector;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class Cache<TYPE> {

	private static final String TAG = "Cache";
	private String mCacheClassName = null;
	private final Vector<CacheEntry> mCacheStore = new Vector<CacheEntry>();
	
	private final ReentrantLock mLock = new ReentrantLock();
	private final Condition mLockCond = mLock.newCondition();
	
	@Override
    protected void finalize() {
		clearCache();
	}
	
	public TYPE getEntry() {
		CacheEntry ce = null;
		mLock.lock();
		try {
			// await may wake up spuriously, so re-check in a loop
			ce = getUnusedCacheEntry();
			while(null == ce) {
				Log.w(TAG, "Ran out of cache entries("+mCacheClassName+"), waiting for one to be available...");
				mLockCond.await();
				ce = getUnusedCacheEntry();
			}
		} catch (InterruptedException ie) {
			Log.w(TAG,"Interruptted " + ie.toString());
		} finally {
			mLock.unlock();
		}
		// Only an interrupted wait gets here with no entry; the interrupt is reported to the
		// caller as a NullPointerException.
		if(null == ce ) {
			throw new NullPointerException("No cache entries available!");
		}
		
		return ce.cacheItem;
	}
	public void releaseEntry(TYPE entry) {
		if(null == entry) {
			Log.e(TAG, "attempted to release a null entry");
		} else {
			boolean found = false;
		
			mLock.lock();
			try {
				for(int i=0;i < mCacheStore.size() && !found; i++) {
					CacheEntry ce = mCacheStore.elementAt(i);
				
					// Matches by identity, so an equal but distinct object, or one never added,
					// releases nothing.
					if(ce.cacheItem == entry) {
						ce.inUse = false;
						found = true;
						mLockCond.signal();
					}
				}
			} finally {
				mLock.unlock();
			}
		}
	}
	public void addCacheEntry(TYPE entry) {
		Log.v(TAG,"addCacheEntry");
		
		mLock.lock();
		try {
			if(null == mCacheClassName) {
				mCacheClassName = entry.getClass().getName();
			}
		
			CacheEntry ce = new CacheEntry();
			ce.cacheItem = entry;
			ce.inUse = false;
			mCacheStore.add(ce);
		} finally {
			mLock.unlock();
		}
	}
	private void clearCache() {
		mLock.lock();
		try {
			mCacheStore.clear();
		} finally {
			mLock.unlock();
		}
	}
	/**
	 * Caller must hold mLock; marking the entry in use before returning keeps two threads from
	 * claiming the same item.
	 */
	private CacheEntry getUnusedCacheEntry() {
		CacheEntry ce = null;
		boolean found = false;
		for(int i=0;i < mCacheStore.size() && !found; i++) {
			ce = mCacheStore.elementAt(i);
			if(!ce.inUse) {
				ce.inUse = true;
				found = true;
			}
		}
		if(!found) {
			ce = null;
		}
		return ce;
	}

	public final class CacheEntry {
		boolean inUse;
		TYPE cacheItem;
	}
}
