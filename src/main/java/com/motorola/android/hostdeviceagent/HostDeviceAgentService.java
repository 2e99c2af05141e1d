/*
 * Runs a long-lived foreground Android service that owns a server manager and a network manager,
 * holds a partial wake lock so the CPU stays awake, and stops itself when the server reports idle.
 * onCreate builds the managers and schedules a periodic Monitor on a Handler created on the main
 * thread. Each start command then activates the server if it is not yet running. Messages sent
 * through sendServerMessage before the server runs are queued in mEarlyQ and replayed right after
 * activation. Once the monitor sees the server idle, it sets mIsGhost so later messages are
 * dropped, then calls stopSelf, which leads to onDestroy releasing everything.
 */
package com.motorola.android.hostdeviceagent;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

import com.motorola.android.hostdeviceagent.net.NetworkManager;
import com.motorola.android.hostdeviceagent.server.ServerManager;
import com.motorola.android.hostdeviceagent.utility.Configuration;
import com.motorola.android.hostdeviceagent.utility.ConnectDownHandler;
import com.motorola.android.hostdeviceagent.utility.Log;

import java.util.ArrayDeque;
import java.util.NoSuchElementException;

public class
	HostDeviceAgentService
	extends
		Service
{
	public final static String
		TAG							= "HDAService";

	private ServerManager
		mServerManager				= null;

	private NetworkManager
		mNetManager					= null;

	private Handler
		mHandler					= null;

	private Context
		mContext					= null;

	private Monitor
		mMonitor					= null;

	private PowerManager.WakeLock
		mPlock						= null;

	private PowerManager
		mPmanager					= null;

	private final int
		FOREGROUND_NOTIFICATION_ID	= 11;

	/**
	 * Set only by the monitor just before stopSelf; once true, sendServerMessage discards messages
	 * instead of forwarding or queuing them.
	 */
	private boolean
		mIsGhost					= false;

	/**
	 * FIFO of messages that arrived while the server manager existed but was not running;
	 * startServer drains it after activate.
	 */
	private ArrayDeque<ServerMessage>
		mEarlyQ	= new ArrayDeque<ServerMessage>(); 
	//-------------------------------------------------------------------------
	@Override
	public void
		onCreate()
	{
		mContext = getApplicationContext();
		Configuration.setResources(mContext.getResources());
		Log.i(TAG, "Service onCreate" + " - " + Configuration.getPropertyAsString(R.string.REL_VERSION));
		mServerManager = new ServerManager(mContext);
		mNetManager = new NetworkManager(mContext,this);
		mHandler = new Handler();
		mMonitor = new Monitor();
		// The first idle check happens one monitor period after creation (10000 ms unless
		// configured), and Monitor.run reschedules itself after that.
		mHandler.postDelayed(mMonitor, mMonitor.mMonitorPeriod);

		mPmanager = (PowerManager)mContext.getSystemService(POWER_SERVICE);
		if(mPlock == null) {
			mPlock = mPmanager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "HDA PARTIAL_WAKE_LOCK");
		}
		// The wake lock is held for the whole service lifetime and released only in onDestroy.
		mPlock.acquire();

		// start foreground service
		Notification dummy = new Notification();
		dummy.flags |= Notification.FLAG_ONGOING_EVENT;

		// The ongoing notification makes this a foreground service, which the system is far less
		// likely to kill for memory.
		startForeground(FOREGROUND_NOTIFICATION_ID, dummy);

		mIsGhost = false;
	}
	//-------------------------------------------------------------------------
	public void
		onStart(
			Intent intent,
			int startId)
	{
		Log.w(TAG, "Obsoleted onStart");
		startServer();
	}
	//-------------------------------------------------------------------------
	public int
		onStartCommand(
			Intent intent,
			int flags,
			int startId)
	{
		Log.i(TAG, "onStartCommand");
		startServer();
		// START_STICKY asks the system to recreate the service after it is killed, so onCreate and
		// startServer run again.
		return Service.START_STICKY;
	}
	//-------------------------------------------------------------------------
	public IBinder
		onBind(
			Intent intent)
	{
		// Binding is not supported; the service is driven only through start commands.
		return null;
	}
	//-------------------------------------------------------------------------
	@Override
	public void
		onDestroy()
	{
		Log.w(TAG, "onDestroy");
		// Removing the pending callback stops the monitor from firing or rescheduling itself after
		// destruction.
		mHandler.removeCallbacks(mMonitor);
		if(mPlock != null) {
			mPlock.release();
			mPlock = null;
			Log.i(TAG, "WakeLock released");
		}
		if(mServerManager != null) {
			mServerManager.close();
			mServerManager = null;
			Log.i(TAG, "ServerManager released");
		}
		if(mNetManager != null) {
			mNetManager.close();
			mNetManager = null;
			Log.i(TAG, "NetManager released");
		}

		// stop foreground service
		stopForeground(false);
	}
	//-------------------------------------------------------------------------
	private void
		startServer()
	{
		Log.i(TAG, "startServer");
		// activate runs only when the server is not already running, so repeated start commands
		// neither reactivate it nor re-flush the queue.
		if(mServerManager != null && !mServerManager.isRunning()){
			mServerManager.activate();
			// Consume early server message after started up.
			try {
				// Queued messages are replayed in arrival order through sendServerMessage, the
				// same path used by live messages.
				while (!mEarlyQ.isEmpty()) {
			    	ServerMessage earlyMessage = mEarlyQ.remove();
					Log.i(TAG, "Sending eraly message...");
					sendServerMessage(earlyMessage.event, earlyMessage.bundle);
				}
			} catch (NoSuchElementException ex) {
			    Log.e(TAG, ex.toString());
			    ex.printStackTrace();
			} catch (NullPointerException ex) {
			    Log.e(TAG, ex.toString());
			    ex.printStackTrace();
			}
		}
		else if(mServerManager == null)
			Log.e(TAG, "Internal error, invalid mServerManager instance");
		else
			Log.i(TAG, "Server manager is already running");

		// Runs on every start command, whichever branch was taken above.
		ConnectDownHandler.createInstance(mContext);
	}
	//-------------------------------------------------------------------------
	public void
		sendServerMessage(
			int event,
			Bundle bundle)
	{
		// Checked first so that nothing is forwarded or queued once shutdown has begun.
		if(mIsGhost) {
			Log.w(TAG, "Destroy in progress");
		} else if(mServerManager != null && mServerManager.isRunning()) {
			Log.i(TAG, "Server message = " + event);
			mServerManager.sendMessage(event, bundle);
		} else if(mServerManager == null) {
			Log.e(TAG, "Server manager not constructed");
		} else {
			// Server manager is not running yet; queue the message until it starts.
			Log.e(TAG, "Server manager not running");
			// For example, two messages sent before the first start command wait here and go out
			// in the same order once startServer activates the server.
			ServerMessage earlyMessage = new ServerMessage();
			earlyMessage.event = event;
			earlyMessage.bundle = bundle;
			mEarlyQ.add(earlyMessage);
		}
	}
	//-------------------------------------------------------------------------
	class
		Monitor
		implements
			Runnable
	{
		int	mMonitorPeriod = 10000;

		Monitor()
		{
			try {
				// The period is in milliseconds because it is passed to postDelayed; a configured
				// value that is not a number keeps the 10000 ms default.
				mMonitorPeriod = Configuration.getPropertyAsInt(R.string.MONITOR_PERIOD);
			} catch (NumberFormatException e){
				/* just ignore and use default value */
				mMonitorPeriod = 10000;
			}
		}
		@Override
		public void
			run()
		{
			// An idle server ends the service; otherwise the check repeats after another period
			// until shutdown.
			if(mServerManager != null && mServerManager.isIdle()) {
				Log.i(TAG, "Server idle, shutting down service...");
				mIsGhost = true;
				stopSelf();
			} else {
				mHandler.postDelayed(mMonitor, mMonitorPeriod);
			}
		}
	}
	/**
	 * Holds one queued event code together with its bundle.
	 */
	private class ServerMessage {
	    int	event;
	    Bundle bundle;
	}
}
