/*
 * Forwards the system's login-accounts-changed broadcast to AccountService. The service is started
 * by explicit class name inside this app's package, using the same action; other actions are only
 * logged.
 */
package com.htc.htctwitter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

/**
 * receive intents and start AccountService when login accounts change.
 */
public class MessageReceiver extends BroadcastReceiver {
	private static final String logTag = MessageReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent != null && ! TextUtils.isEmpty(intent.getAction())){
			String action = intent.getAction();
			TwitterAccountUtils.DebugLog.debug(logTag, "action " + action);

			if(context != null){
				// A null context, or any other action, starts nothing.
				if("android.accounts.LOGIN_ACCOUNTS_CHANGED".equals(action)){
					Intent serviceIntent = new Intent("android.accounts.LOGIN_ACCOUNTS_CHANGED");
					serviceIntent.setClassName(context.getPackageName(),
							"com.htc.htctwitter.service.AccountService");
					context.startService(serviceIntent);
				}
			}
		} else {
			// Reached for a null intent and also for an empty action.
			Log.d(logTag, "intent == null");
		}
	}
}
