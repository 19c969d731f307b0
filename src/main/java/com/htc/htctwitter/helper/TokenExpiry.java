/*
 * Decides whether an OperationException means the login token has expired and, if so, asks the
 * account service to handle it. isTokenExpired first looks for two authentication error phrases in
 * the message, then for the code 401 that doFetch raises for HTTP 401. On a match it calls
 * sendTokenExpired, which starts AccountService with the TOKEN_EXPIRED action.
 */
package com.htc.htctwitter.helper;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.htc.htctwitter.TwitterAccountUtils;
import com.htc.sphere.exception.OperationException;

/**
 *  send token expiry event
 * 
 */ 
public class TokenExpiry {
	private static final String TAG = TokenExpiry.class.getSimpleName();
	
	public static void sendTokenExpired(Context context) {
		if(context != null){
            Intent intent = new Intent("com.htc.htctwitter.TOKEN_EXPIRED");
            intent.setClassName(context.getPackageName(), "com.htc.htctwitter.service.AccountService");
            context.startService(intent);
        }
		
	}

	/**
	 * whether the account is expired
	 * @param e
	 * @param context
	 * @return true if expired, otherwise return false
	 */
	public static boolean isTokenExpired(OperationException e, Context context) {
		boolean isTokenExpired = false;
		// A null exception or context gives false and sends nothing.
		if(e != null && context != null){
			String message = e.getMessage();
	        if(!TextUtils.isEmpty(message) && (message.contains("Could not authenticate with OAuth")
	        		|| message.contains("This method requires authentication") )){
	        	isTokenExpired = true;
	        	TwitterAccountUtils.DebugLog.debug(TAG, "get expire message");
	        }else if(e.getCode() == 401){
	        	isTokenExpired = true;
	        	TwitterAccountUtils.DebugLog.debug(TAG, "get expire code");
	        }
	        
			// Each call that finds expiry starts the service again, so repeated checks send
			// repeated requests.
			if (isTokenExpired) {
				sendTokenExpired(context);
			}
		}
		return isTokenExpired;

	}
	
	public static void cancelTokenExpiredNotification (Context context) {
		NotificationManager notifMgr = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
		// The tag and id must equal those the notification was posted with, and context must be
		// non-null.
		notifMgr.cancel("twitter token expired", 1002);
	}
	
}
