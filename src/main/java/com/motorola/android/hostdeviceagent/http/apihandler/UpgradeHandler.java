/*
 * Serves the device-upgrade HTTP API by turning GET and POST requests into calls on SynchroCUS and
 * its replies into HTTP responses. handleGet and handlePost read the request's command id and pass
 * it to one private handler. Most handlers call a private helper that builds a fresh SynchroCUS,
 * passes an Object[] of arguments and converts the reply with CUS_Err.castFromInt. The handler
 * then maps that CUS_Err to a JSON status, a plain body or an error code. A multipart POST is
 * treated as a package upload whatever its command id, and no state is kept between requests
 * beyond the inherited context.
 */
package com.motorola.android.hostdeviceagent.http.apihandler;

import android.content.Context;
import android.content.res.Resources;
import android.os.PowerManager;

import com.motorola.android.hostdeviceagent.CUS.CUS_Err;
import com.motorola.android.hostdeviceagent.CUS.SynchroCUS;
import com.motorola.android.hostdeviceagent.R;
import com.motorola.android.hostdeviceagent.http.HttpTransaction;
import com.motorola.android.hostdeviceagent.http.handlermanager.HttpHandler;
import com.motorola.android.hostdeviceagent.http.utility.HandlerException;
import com.motorola.android.hostdeviceagent.http.utility.HttpCode;
import com.motorola.android.hostdeviceagent.http.utility.MultipartFormParser;
import com.motorola.android.hostdeviceagent.utility.CMDExecute;
import com.motorola.android.hostdeviceagent.utility.HDAException;
import com.motorola.android.hostdeviceagent.utility.Log;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no fields of its own besides constants, so each request builds its own SynchroCUS and
 * Resources lookups.
 */
public class UpgradeHandler extends HttpHandler {

	private static final String TAG = "UpgradeHandler";
	
	//GET
	private static final int CMD_GET_UPGRADE_STATUS = 1;
	/**
	 * GET ids are 1, 2 and 6, and POST ids are 3, 4, 5 and 7, so no id is valid for both methods;
	 * an id sent with the wrong method falls to the unsupported branch.
	 */
	private static final int CMD_GET_UPGRADE_RESULT = 2;
	private static final int CMD_GET_RECOVERY_FAIL_LOG = 6;
	
	//POST
	private static final int CMD_APPLY_UPLOAD_PERMISSION = 3;
	private static final int CMD_TRIGGER_UPGRADE = 4;
	private static final int CMD_INCALL_CANCEL_RETRY = 5;
	private static final int CMD_SWITCH_TO_FASTBOOT = 7;   
	
	//Parm
	private static final String PARAM_TIMEOUT = "to";
	/**
	 * Query parameter names read from the request: "to" is a timeout in milliseconds, "size" must
	 * parse as an int, and "op" is matched without regard to case.
	 */
	private static final String PARAM_PACKAGE_SIZE = "size";
	private static final String PARAM_PACKAGE_DSTVER = "dstver";
    private static final String PARAM_OPTION = "op";
    private static final String PARAM_OPTION_CANCEL = "cancel";
    private static final String PARAM_OPTION_RETRY = "retry";

    // Response: status
    private static final String UPGRADE_STATUS_OK = "ok";

    @Override
    public void handleGet(HttpTransaction trans) throws HandlerException, IOException {
    	
    	// Resources are fetched up front because both the unsupported-id branch and the catch
    	// block need message strings.
    	Resources r = this.mContext.getResources();
    	
    	try {
    		int cmdId = trans.getRequest().getCommandId();
    		
    		if (cmdId == CMD_GET_UPGRADE_STATUS) {
        		this.handleGetUpgradeStatus(trans);
        	} else if (cmdId == CMD_GET_UPGRADE_RESULT) {
        		this.handleGetUpgradeResult(trans);
        	} else if (cmdId == CMD_GET_RECOVERY_FAIL_LOG) {
        		this.handleGetRecoveryLog(trans);
        	} else {
                Log.e(TAG, "Unsupported GET parameter: " + cmdId);
                trans.sendError(HttpCode.BAD_REQUEST, r.getString(R.string.UNSUPPORT_GET));
        	}
    	} catch (HDAException e) {
    		Log.e(TAG, e.getMessage());
    		trans.sendError(HttpCode.BAD_REQUEST, r.getString(R.string.INVALID_GET));
    	}

    }

    @Override
    public void handlePost(HttpTransaction trans) throws HandlerException, IOException {
    	
    	Resources r = this.mContext.getResources();
    	
    	try {
    		// The multipart test comes first, so an upload is recognised by content type alone and
    		// getCommandId is never called for it.
    		if (MultipartFormParser.isMultipartFormDataRequest(trans.getRequest())) {
    			this.handleUploadPackage(trans);
    		} else {
            	int cmdId = trans.getRequest().getCommandId();
            	switch (cmdId) {
            	case CMD_APPLY_UPLOAD_PERMISSION:
            		this.handleApplyUploadPermission(trans);
            		break;
            	case CMD_TRIGGER_UPGRADE:
            		this.handleTriggerUpgrade(trans);
            		break;
            	case CMD_INCALL_CANCEL_RETRY:
            		this.handleInCallCancelRetry(trans);
            		break;
            	case CMD_SWITCH_TO_FASTBOOT:
            		this.handleSwitch2Fastboot(trans);
            		break;
            	default:
            		Log.e(TAG, "Unsupported POST parameter: " + cmdId);
            		trans.sendError(HttpCode.BAD_REQUEST, r.getString(R.string.UNSUPPORT_POST));
            		break;
            	}
    		}
    	} catch (HDAException e) {
    		Log.e(TAG, e.getMessage());
    		trans.sendError(HttpCode.BAD_REQUEST, r.getString(R.string.INVALID_POST));
    	}
    	
    }

    /**
     * Returns the "to" parameter as an int, or SynchroCUS.DEFAULT_WAIT_CUS_TIMEOUT_MS when it
     * cannot be used.
     */
    private int getTimeout(HttpTransaction trans)
    {
    	// default timeout, if no "to" or no value
    	int timeout = SynchroCUS.DEFAULT_WAIT_CUS_TIMEOUT_MS;

    	try
    	{
            // Integer.parseInt throws NumberFormatException for null as well as for text, so a
            // missing "to" and a value like "5s" both keep the default; "to=3000" yields 3000.
            // Negative or zero values are passed on unchecked.
            timeout = Integer.parseInt(trans.getRequest().getParameter(PARAM_TIMEOUT));
    	} catch (NumberFormatException e)
    	{
    		Log.e(TAG, "Fail to parse the timeout parameter. Use default value " + timeout);
    	}

    	return timeout;
    }
    
    // Get blur status
    private void handleGetUpgradeStatus(HttpTransaction trans) throws IOException {

        Log.i(TAG, "handleGetUpgradeStatus");
        Resources r = this.mContext.getResources();
        
		try {
			// ERR_OK means free and ERR_ALREADY means busy; any other code is reported as a 500
			// with CUS_ERR and no JSON body.
			CUS_Err err = this.getUpgradeStatus(this.getTimeout(trans));
            String ret;
            if (err == CUS_Err.ERR_OK) {
            	ret = r.getString(R.string.CUS_FREE);
            } else if (err == CUS_Err.ERR_ALREADY) {
            	ret = r.getString(R.string.CUS_BUSY);
            } else {
                Log.e(TAG, "CUS error: " + err);
                trans.sendError(HttpCode.INTERNAL_SERVER_ERROR, r.getString(R.string.CUS_ERR));
                return;
            }
            JSONObject resp = new JSONObject();
            resp.put(r.getString(R.string.JSON_STATUS), ret); 
            trans.sendResponse(resp, null, null);
		} catch (HDAException e) {
			Log.e(TAG, "HDAException: " + e);
			trans.sendError(HttpCode.INTERNAL_SERVER_ERROR, r.getString(R.string.HDAException));
		} catch (JSONException e) {
            Log.e(TAG, "JSON exception: " + e);
            trans.sendError(HttpCode.INTERNAL_SERVER_ERROR, r.getString(R.string.JSON_ERR));
		}
    }

    // Get result
    private void handleGetUpgradeResult(HttpTransaction trans) throws IOException {

        Log.i(TAG, "handleGetUpgradeResult");
        Resources r = this.mContext.getResources();
        
		try {
			
			CUS_Err err = this.getUpgradeResult();
            String ret;
            // Only ERR_NONE and ERR_OK get their own status; every other code, ERR_APPLYFAIL
            // included, is sent as RESULT_FAIL with 200. The two log branches differ only in log
            // level.
            if (err == CUS_Err.ERR_NONE) {
            	ret = r.getString(R.string.RESULT_NONE);
            } else if (err == CUS_Err.ERR_OK){
            	ret = r.getString(R.string.RESULT_SUCCESS);
            } else { //RESULT_FAIL
            	ret = r.getString(R.string.RESULT_FAIL);
            	if(err == CUS_Err.ERR_APPLYFAIL)
            	{
            		Log.i(TAG, "get expected failure code" + err);
            	}
            	else
            	{
            		Log.e(TAG, "get unexpected failure code" + err);
            	}
         
            }

            JSONObject resp = new JSONObject();
            resp.put(r.getString(R.string.JSON_STATUS), ret); 
            trans.sendResponse(resp, null, null);
		} catch (HDAException e) {
			Log.e(TAG, "HDAException: " + e);
			trans.sendError(HttpCode.INTERNAL_SERVER_ERROR, r.getString(R.string.HDAException));
		} catch (JSONException e) {
            Log.e(TAG, "JSON exception: " + e);
            trans.sendError(HttpCode.INTERNAL_SERVER_ERROR, r.getString(R.string.JSON_ERR));
		}
    }

    // Get recovery fail log
    private void handleGetRecoveryLog(HttpTransaction trans) throws IOException {

        Log.i(TAG, "handleGetRecoveryFailLog");

        // A null log becomes a 404; any other string, even an empty one, is sent as the response
        // body.
        String log = this.getRecoveryLog();
        if (log != null) {
        	trans.sendResponse(log, null, null);
        } else {
        	trans.sendError(HttpCode.NOT_FOUND, "The log file does not exist");
        }
    }

    // Handle package upload
    private void handleUploadPackage(HttpTransaction trans) throws IOException {

        Log.i(TAG, "handleUploadPackage");

        // FileTransferHelper receives the upload; on OK its stored path is reused for the chmod,
        // so getFilePath is only read after a successful uploadFile.
        FileTransferHelper help = new FileTransferHelper(this.mContext);
        FileTransferHelper.FileTransErr err = help.uploadFile(trans, this.mHis.get());
        
        if(err == FileTransferHelper.FileTransErr.OK)
        {
        	String path = help.getFilePath();
        	// Runs chmod 644 through CMDExecute with /system/bin/ as the working directory, making
        	// the stored package readable by all users.
        	String[] args = {"/system/bin/chmod", "644", path};
        	CMDExecute.run(args, "/system/bin/");
        }
        else if(err == FileTransferHelper.FileTransErr.VERIFYERR)
        {
        	//upload file meets errors, notify cus to cancel
        	Log.i(TAG, "File verification fail, notify CUS to cancel");
        	// A failed verification is reported to SynchroCUS as ERR_COPYFAIL; error codes other
        	// than OK and VERIFYERR cause no action here.
        	Object[] param = {CUS_Err.ERR_COPYFAIL.code()};
        	SynchroCUS cus = new SynchroCUS(this.mContext);
        	cus.copyPackageFail(param);
        }

    }

    // package upload permission
    private void handleApplyUploadPermission(HttpTransaction trans) throws IOException {

        Log.i(TAG, "handleApplyUploadPermission");
        Resources r = this.mContext.getResources();
        
		try { 
            // size is parsed before dstver is checked, so a request missing both gets 400
            // INVALID_SIZE rather than MISS_DSTVER.
            int size = Integer.parseInt(trans.getRequest().getParameter(PARAM_PACKAGE_SIZE));
            String version = trans.getRequest().getParameter(PARAM_PACKAGE_DSTVER);
            if (version == null) {
                Log.e(TAG, "Miss dstver parameter in request");
                trans.sendError(HttpCode.BAD_REQUEST, r.getString(R.string.MISS_DSTVER));
                return;
            }
            
            CUS_Err err = this.applyUploadPermission(this.getTimeout(trans), size, version);
            String ret;
            // ERR_OK, ERR_LOWSPACE and ERR_ALREADY all answer 200 with a JSON status; only
            // ERR_INVALID and unknown codes become 500 errors. The ok status is a literal constant
            // rather than a resource string.
            if (err == CUS_Err.ERR_OK) {
            	ret = UPGRADE_STATUS_OK;
            } else if (err == CUS_Err.ERR_LOWSPACE) {
            	ret = r.getString(R.string.LOW_SPACE);
            } else if (err == CUS_Err.ERR_ALREADY) {
            	ret = r.getString(R.string.CUS_BUSY);
            } else if (err == CUS_Err.ERR_INVALID) {
            	Log.e(TAG, "invalid blur version");
            	trans.sendError(HttpCode.INTERNAL_SERVER_ERROR, r.getString(R.string.INVALID_VER));
            	return;
            }
            else {
            	Log.e(TAG, "CUS error: " + err);
            	trans.sendError(HttpCode.INTERNAL_SERVER_ERROR, r.getString(R.string.CUS_ERR));
            	return;
            }

            JSONObject resp = new JSONObject();
            resp.put(r.getString(R.string.JSON_STATUS), ret); 
            trans.sendResponse(resp, null, null);
		} catch (NumberFormatException e) {
            Log.e(TAG, "Fail to parse the size parameter: " + e);
            trans.sendError(HttpCode.BAD_REQUEST, r.getString(R.string.INVALID_SIZE));
		} catch (HDAException e) {
			Log.e(TAG, "HDAException: " + e);
			trans.sendError(HttpCode.INTERNAL_SERVER_ERROR, r.getString(R.string.HDAException));
		} catch (JSONException e) {
            Log.e(TAG, "JSON exception: " + e);
            trans.sendError(HttpCode.INTERNAL_SERVER_ERROR, r.getString(R.string.JSON_ERR));
		}
    }

    // Trigger upgrade
    private void handleTriggerUpgrade(HttpTransaction trans) throws IOException  {

        Log.i(TAG, "handleTriggerUpgrade");
        Resources r = this.mContext.getResources();
        
        try {
            // Whatever code triggerUpgrade returns is handed to failToUpgrade, which answers 406
            // with a message chosen from that code.
            CUS_Err err = this.triggerUpgrade(this.getTimeout(trans));
           	this.failToUpgrade(trans, err);     	
		} catch (HDAException e) {
			Log.e(TAG, "HDAException: " + e);
			trans.sendError(HttpCode.INTERNAL_SERVER_ERROR, r.getString(R.string.HDAException));
		}
        
    }

    // Cancel or retry the update
    private void handleInCallCancelRetry(HttpTransaction trans) throws IOException {

        Log.i(TAG, "handleInCallCancelRetry");
        Resources r = this.mContext.getResources();
        
		try {
			
		    // Comparison ignores case, so "op=Retry" selects the retry branch and "op=" falls to
		    // UNSUPPORT_OPTION.
		    String op = trans.getRequest().getParameter(PARAM_OPTION);
            if (op == null) {
            	trans.sendError(HttpCode.BAD_REQUEST, r.getString(R.string.MISS_OPTION));
            } else if (op.equalsIgnoreCase(PARAM_OPTION_CANCEL)) {
            	// inCallCancel returns nothing and uses the default timeout, so 200 is sent as
            	// soon as the call returns, without any result code.
            	this.inCallCancel(CUS_Err.ERR_CANCEL);
            	trans.sendResponseWithoutBody(HttpCode.OK);
            } else if (op.equalsIgnoreCase(PARAM_OPTION_RETRY)) {
            	// The retry result takes the same path as a trigger, through failToUpgrade and a
            	// 406 answer.
            	CUS_Err err = this.inCallRetry(this.getTimeout(trans), CUS_Err.ERR_RETRY);
            	this.failToUpgrade(trans, err); 
            } else {
                trans.sendError(HttpCode.BAD_REQUEST, r.getString(R.string.UNSUPPORT_OPTION));
            }
		} catch (HDAException e) {
			Log.e(TAG, "HDAException: " + e);
			trans.sendError(HttpCode.INTERNAL_SERVER_ERROR, r.getString(R.string.HDAException));
		}
       
    }
    
    // Switch device to Fastboot mode
    private void handleSwitch2Fastboot(HttpTransaction trans) throws IOException {

        Log.i(TAG, "handleSwitch2Fastboot");
        // Asks PowerManager to reboot into the bootloader; a successful reboot ends the process,
        // so no success response is ever written.
        PowerManager pm = (PowerManager)this.mContext.getSystemService(Context.POWER_SERVICE);

        Log.i(TAG, "will invoke PowerManager.reboot");
        pm.reboot("bootloader"); 

        // Only reached if the reboot did not happen
        trans.sendError(HttpCode.INTERNAL_SERVER_ERROR, "Fails to reboot device");
    }
    
    /**
     * Always answers 406 NOT_ACCEPTABLE and logs at error level; the body is a resource string for
     * six known codes, or for example "other error: " followed by the code for anything else.
     */
    private void failToUpgrade(HttpTransaction trans, CUS_Err err) throws IOException {
        String ret;
        Resources r = this.mContext.getResources();
    	
        if (err == CUS_Err.ERR_INVALID) {
        	ret = r.getString(R.string.INVALID_VER);
        } else if (err == CUS_Err.ERR_NOTFOUND) {
        	ret = r.getString(R.string.PACKAGE_NOT_FOUND);
        } else if (err == CUS_Err.ERR_VERIFYFAIL) {
        	ret = r.getString(R.string.BAD_PACKAGE);
        } else if (err == CUS_Err.ERR_LOWBATT) {
        	ret = r.getString(R.string.LOW_BATT);
        } else if (err == CUS_Err.ERR_INCALL) {
        	ret = r.getString(R.string.IN_CALL);
        } else if (err == CUS_Err.ERR_ECB) {
        	ret = r.getString(R.string.ECB);
        } else {
        	ret = "other error: " + err;
        }
        Log.e(TAG, "trigger upgrade get error: " + err); 
        trans.sendError(HttpCode.NOT_ACCEPTABLE, ret);
    }
    
    /**
     * Uses the timeout-taking SynchroCUS constructor so the "to" parameter bounds the wait; null
     * is passed as the argument array.
     */
    private CUS_Err getUpgradeStatus(int timeout) throws HDAException
    {
    	SynchroCUS cus = new SynchroCUS(this.mContext, timeout);
        
        try
        {
        	// A ClassCastException while converting the reply is rethrown as HDAException
        	// BAD_RESPONSE, which the calling handler turns into a 500.
        	return CUS_Err.castFromInt(cus.getUpgradeStatus(null));
        }
        catch(ClassCastException e)
        {
        	throw new HDAException(HDAException.Type.BAD_RESPONSE, "get wrong return from CUS");
        }
    }
    
    /**
     * Builds SynchroCUS without a timeout, so "to" is ignored for result queries.
     */
    private CUS_Err getUpgradeResult() throws HDAException
    {
        SynchroCUS cus = new SynchroCUS(this.mContext);
        
        try
        {
        	return CUS_Err.castFromInt(cus.getUpgradeResult());
        }
        catch(ClassCastException e)
        {
        	throw new HDAException(HDAException.Type.BAD_RESPONSE, "get wrong return from CUS");
        }
    }
    
    /**
     * No conversion or exception mapping here; the reply string, or null, goes straight to
     * handleGetRecoveryLog.
     */
    private String getRecoveryLog()
    {
    	SynchroCUS cus = new SynchroCUS(this.mContext);
    	
    	return cus.getRecoveryLog();
    }
    
    private CUS_Err applyUploadPermission(int timeout, int size, String version) throws HDAException
    {
    	// Arguments are passed by position, size first and then the target version string.
    	Object[] param = {size, version};
    	SynchroCUS cus = new SynchroCUS(this.mContext, timeout);
    	
    	try
        {
        	return CUS_Err.castFromInt(cus.applyUploadPermission(param));
        }
        catch(ClassCastException e)
        {
        	throw new HDAException(HDAException.Type.BAD_RESPONSE, "get wrong return from CUS");
        }
    }
    
    private CUS_Err triggerUpgrade(int timeout) throws HDAException
    {
    	// The trigger always sends ERR_OK's numeric code as its single argument.
    	Object[] param = {CUS_Err.ERR_OK.code()}; 
    	
    	SynchroCUS cus = new SynchroCUS(this.mContext, timeout);
    	
    	try
        {
        	return CUS_Err.castFromInt(cus.triggerUpgrade(param));
        }
        catch(ClassCastException e)
        {
        	throw new HDAException(HDAException.Type.BAD_RESPONSE, "get wrong return from CUS");
        }
    }
    
    /**
     * Sends the option's code without a timeout and ignores any reply, so a cancel cannot report
     * failure to the HTTP client.
     */
    private void inCallCancel(CUS_Err option)
    {
    	Object[] param = {option.code()};
    	
    	SynchroCUS cus = new SynchroCUS(this.mContext);
    	cus.inCallCancel(param);
    }
    
    /**
     * Same pattern as triggerUpgrade, but the option code comes from the caller, which passes
     * ERR_RETRY.
     */
    private CUS_Err inCallRetry(int timeout, CUS_Err option) throws HDAException
    {
    	Object[] param = {option.code()};
    	
    	SynchroCUS cus = new SynchroCUS(this.mContext, timeout);
    	
    	try
        {
        	return CUS_Err.castFromInt(cus.inCallRetry(param));
        }
        catch(ClassCastException e)
        {
        	throw new HDAException(HDAException.Type.BAD_RESPONSE, "get wrong return from CUS");
        }
    }
}
