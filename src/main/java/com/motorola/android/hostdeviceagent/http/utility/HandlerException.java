/*
 * Checked error for handler failures; an optional underlying throwable is kept in its own field
 * for getRootCause, not set as the standard exception cause.
 */
package com.motorola.android.hostdeviceagent.http.utility;

public class HandlerException extends Exception {

	private static final long serialVersionUID = 1L;
	private Throwable mRootCause;

	HandlerException() 
	{
	}

	public HandlerException(String err)
	{
		super(err);
	}


	public HandlerException(String err, Throwable t)
	{
		super(err);
		mRootCause = t;
	}

	public HandlerException(Throwable t)
	{
		mRootCause = t;
	}

	public Throwable getRootCause() 
	{
		return mRootCause;
	}
}
