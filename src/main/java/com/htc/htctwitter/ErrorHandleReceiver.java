/*
 * Listens for plugin-changed broadcasts. When the change enables this app's own package, it starts
 * AccountService with the same action and the package name in a name extra.
 */
package com.htc.htctwitter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

/**
 * create AccountService to handle plugin changed.
 */
public class ErrorHandleReceiver extends BroadcastReceiver {
	private static final String logTag = ErrorHandleReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent != null && ! TextUtils.isEmpty(intent.getAction())){
			String action = intent.getAction();
			TwitterAccountUtils.DebugLog.debug(logTag, "action " + action);
			if(context != null && "com.htc.opensense.social.PLUGIN_CHANGED".equals(action) && intent.getData() != null){
				String pluginAction = intent.getStringExtra("action");
				TwitterAccountUtils.DebugLog.debug(logTag, "changed action: " + pluginAction);

				// Any other change value, such as a disabling, starts nothing.
				if("enabled".equals(pluginAction)){
					String packageName = intent.getData().getHost();
					Log.d(logTag, "packageName: " + packageName);

					if(context.getPackageName().equals(packageName)){
						Intent serviceIntent = new Intent("com.htc.opensense.social.PLUGIN_CHANGED");
						serviceIntent.setClassName(context.getPackageName(), 
								"com.htc.htctwitter.service.AccountService");
						serviceIntent.putExtra("name", packageName);
						context.startService(serviceIntent);
					}
				}
			}
		} else {
			// Reached for a null intent and also for an empty action.
			Log.d(logTag, "intent == null");
		}
	}
}
