// Stand-in for the social host's manager service (the device's host program can't be had).
// Register it for AccountFutureBase.ACTION_SOCIAL_MANAGER as the device would, and hand it the
// plug-in's binder with setPlugin.
package standin;

import android.accounts.Account;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.htc.lib2.opensense.social.ISocialManager;
import com.htc.lib2.opensense.social.ISocialPlugin;
import com.htc.lib2.opensense.social.SocialPluginResponse;

/**
 * Each request asks the plug-in for a contacts sync on a worker thread and answers through the
 * response: the plug-in's bundle when it reports success, an error otherwise.
 */
public class SocialManagerService extends Service {
    private static volatile ISocialPlugin plugin;

    /** The plug-in's bound binder, as the host would hold it. */
    public static void setPlugin(IBinder binder) {
        plugin = ISocialPlugin.Stub.asInterface(binder);
    }

    private final ISocialManager.Stub binder = new ISocialManager.Stub() {
        @Override
        public void performRequest(final SocialPluginResponse response, final Account[] accounts,
                final Bundle options) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ISocialPlugin p = plugin;
                    if (p == null) {
                        response.onError(1, "no plug-in");
                        return;
                    }
                    try {
                        Bundle result = p.syncContacts(response, accounts, options);
                        if (result != null && result.getBoolean("booleanResult", false)) {
                            response.onResult(result);
                        } else {
                            response.onError(2, "contacts sync failed");
                        }
                    } catch (RemoteException | RuntimeException e) {
                        response.onError(3, String.valueOf(e));
                    }
                }
            }, "SocialManagerRequest").start();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
