/*
 * Forwards a deep link to the Twitter app. On creation it first runs a compatibility check, which
 * may open HMSUpdateActivity and end this activity. For a plugin post, view-post or profile action
 * it then passes the intent's data Uri to an ACTION_VIEW intent limited to the Twitter app's
 * package. The activity finishes on every path, so it shows no screen of its own.
 */
package com.htc.htctwitter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.htc.lib2.HmsCompatibility;
import com.htc.sense.socialnetwork.twitter.R;

/**
 * redirect deeplinked intent to Twitter app if it's installed.
 */
public class DeeplinkRedirectActivity extends Activity {
	private static final String logTag = DeeplinkRedirectActivity.class.getSimpleName();
    /**
     * Result of the last compatibility check; it is set false on any failure or exception.
     */
    protected boolean canProceed = true;

	private void handleIntent(Intent intent) {
		if(intent!=null){
			Uri uri = intent.getData();
			if (uri == null) {
				Log.e(logTag, "data == null");
				return;
			}

			Intent it = new Intent(Intent.ACTION_VIEW);
			it.setData(uri);
			// NEW_TASK with CLEAR_TASK starts the target in a fresh task, clearing any task it
			// already had.
			it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            it.setPackage("com.twitter.android");
			try {
				startActivity(it);
			} catch (Exception e) {
				Log.e(logTag, "twitter ap not exists");
				Toast.makeText(this, getText(R.string.twitter_no_twitter_ap_error), Toast.LENGTH_SHORT).show();
			}
		}
	}

    private boolean checkHmsCompatibility(){
        canProceed = true;
        try {
            HmsCompatibility.Status ret = HmsCompatibility.check(this);
            // Both an unsupported and an update-required result open HMSUpdateActivity with a
            // matching action, which shows the prompt.
            if(ret == HmsCompatibility.Status.ERROR_HSP_NOT_SUPPORTED) {
                canProceed = false;
                Intent it = new Intent("com.htc.sense.hms.intent.NOT_COMPATIBLE_DEVICE");
                it.setClassName(this, HMSUpdateActivity.class.getName());
                startActivity(it);
            }else if(ret == HmsCompatibility.Status.HSP_UPDATE_REQUIRED) {
                canProceed = false;
                Intent it = new Intent("com.htc.sense.hms.intent.NOTIFY_UPDATE_HSP");
                it.setClassName(this, HMSUpdateActivity.class.getName());
                startActivity(it);
            }
        } catch (IllegalArgumentException e) {
            canProceed = false;
            e.printStackTrace();
        } catch (HmsCompatibility.HmsException e) {
            canProceed = false;
            e.printStackTrace();
        }catch (Exception e){
            canProceed = false;
            e.printStackTrace();
        }

        if(!canProceed)
            this.finish();

        return canProceed;
    }

    /**
     * Returns true here; a subclass can override it to skip the compatibility check.
     */
    protected boolean isEnabled(){
        return true;
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // A failed check has already called finish, so returning is all that is left.
        if(isEnabled() && !checkHmsCompatibility())
            return;

		Intent intent = getIntent();
		if (intent == null) {
			Log.e(logTag, "intent == null");
			finish();
		} else {
			String action = intent.getAction();
			if("com.htc.action.PLUGIN_POST".equals(action)
				|| "com.htc.action.PLUGIN_VIEWPOST".equals(action)
				|| "com.htc.action.PLUGIN_PROFILE".equals(action)){
				handleIntent(intent);
			} else {
				Log.e(logTag, "error action");
			}
			finish();
		}
	}
}
