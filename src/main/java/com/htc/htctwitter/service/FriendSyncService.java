/*
 * Hosts the contacts sync adapter that the system binds through the "android.content.SyncAdapter"
 * action; other binds get a FriendSyncBinder. One ContactSyncAdapter is shared by every service
 * instance through a static field created once under syncLock in onCreate. A sync connects to the
 * social AccountFutureBase, asks it to sync the single account, and computes that work, all under
 * connectLock so syncs on one adapter run one at a time. The connection is dropped through
 * SocialDisconnectCallback, on cancel, or by the disconnect callbacks, each of which nulls
 * socialManager so the next sync reconnects.
 */
package com.htc.htctwitter.service;

import android.accounts.Account;
import android.accounts.OperationCanceledException;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;

import com.htc.htctwitter.SyncConfig;
import com.htc.htctwitter.TwitterAccountUtils;
import com.htc.htctwitter.TwitterContactSyncer;
import com.htc.lib2.opensense.social.AccountFutureBase;
import com.htc.lib2.opensense.social.AccountWork;
import com.htc.lib2.opensense.social.OperationFailedException;
import com.htc.plugin.twitter.TwitterSocialPluginService;

import java.io.IOException;

public class FriendSyncService extends Service  implements SyncConfig {

    private static Object syncLock = new Object();
    /**
     * Static so the adapter outlives service instances; only onCreate assigns it.
     */
    private static ContactSyncAdapter syncAdapter = null;

    private final IBinder binder = new FriendSyncBinder(this);

    @Override
    public IBinder onBind(Intent intent) {
        TwitterAccountUtils.DebugLog.info("FriendSyncService", "++onBind FriendSyncService Service++");
        String action = intent.getAction();
        TwitterAccountUtils.DebugLog.info("FriendSyncService", "action: " + action);
        if ("android.content.SyncAdapter".equals(action)) {
            // Non-null here because onCreate runs before onBind.
            return syncAdapter.getSyncAdapterBinder();
        }
        return binder;
    }

    @Override
    public void onCreate() {
        TwitterAccountUtils.DebugLog.info("FriendSyncService", "++onCreate FriendSyncService++");
        synchronized (syncLock) {
            if (syncAdapter == null) {
                TwitterAccountUtils.DebugLog.info("FriendSyncService", "create SyncAdapter");
                syncAdapter = new ContactSyncAdapter(getApplicationContext());
            }
        }

    }

    @Override
    public void onDestroy() {
        TwitterAccountUtils.DebugLog.info("FriendSyncService", "--onDestroy FriendSyncService Service--");
    }

    public static abstract class TwitterSyncAdapter extends AbstractThreadedSyncAdapter
        implements AccountFutureBase.ConnectionListener {
        /**
         * volatile because it is written by the connection callbacks, SocialDisconnectCallback and
         * onSyncCanceled, and polled by ensureConnected.
         */
        protected volatile AccountFutureBase socialManager = null;
        /**
         * Held for the whole of onPerformSync, so connect, sync and compute run for one sync at a
         * time.
         */
        protected Object connectLock = new Object();

        public TwitterSyncAdapter(Context context) {
            // autoInitialize true: initialize requests are answered by marking the account
            // syncable rather than calling onPerformSync.
            super(context, true);
        }

        @Override
        public void onDisconnected() {
            TwitterAccountUtils.DebugLog.debug("FriendSyncService", "TwitterSyncAdapter onDisconnected");
            // Cleared so ensureConnected reconnects on the next sync.
            socialManager = null;
        }

        @Override
        public void onConnected(AccountFutureBase manager) {
            TwitterAccountUtils.DebugLog.debug("FriendSyncService", "TwitterSyncAdapter onConnected");
            socialManager = manager;
        }

        @Override
        public void onBinderDied() {
            TwitterAccountUtils.DebugLog.debug("FriendSyncService", "TwitterSyncAdapter onBinderDied");
            socialManager = null;
        }

        /**
         * Polls every 100 ms for up to 5 s. It returns without error when no connection arrives,
         * so callers must null-check socialManager. An interrupt, as when the sync is cancelled,
         * ends the wait and stays set on the thread.
         */
        protected void ensureConnected() {
            if (socialManager == null) {
                // The connection is reported through onConnected, which sets socialManager; the
                // loop below polls for that.
                AccountFutureBase.connect(getContext(), this);

                // wait up to five seconds for the connection
                long timeout = System.currentTimeMillis() + 5000L;
                while (System.currentTimeMillis() <= timeout) {
                    if (socialManager != null) return; // break loop when connected!!

                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
        }

        @Override
        public void onSyncCanceled() {
            TwitterAccountUtils.DebugLog.debug("FriendSyncService", "TwitterSyncAdapter onSyncCanceled");
            // Disconnects and clears the manager before the base class cancels the sync, which
            // interrupts the sync thread and so ends any ensureConnected wait.
            if (socialManager != null) {
                try {
                    socialManager.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                    TwitterAccountUtils.DebugLog.error("FriendSyncService", "TwitterSyncStreamService manager disconnect error");
                }
                socialManager = null;
                TwitterAccountUtils.DebugLog.error("FriendSyncService", "TwitterSyncStreamService manager disconnect");
            }

            super.onSyncCanceled();
        }
    }

    static class ContactSyncAdapter extends TwitterSyncAdapter {

        public ContactSyncAdapter(Context context) {
            super(context);
        }

        @Override
        public void onPerformSync(Account account, Bundle extras, String authority,
                ContentProviderClient provider, SyncResult syncResult) {
            TwitterAccountUtils.DebugLog.debug("FriendSyncService", "perform sync");

            AccountWork<Bundle> futureTask = null;

            synchronized (connectLock) {
                ensureConnected();

                try {
                    // Returns at once if the first call connected; otherwise it issues another
                    // connect and waits up to five more seconds, so a sync can wait about ten
                    // seconds before skipping silently.
                    ensureConnected();
                    if (socialManager != null) {
                        TwitterAccountUtils.DebugLog.debug("FriendSyncService", "sync Contacts by adapter");

                        Bundle options = new Bundle();
                        // Syncs only the account this run is for; SocialDisconnectCallback
                        // receives the work and disconnects the manager.
                        futureTask = socialManager.syncAccounts(new Account[] { account }, options,
                                new SocialDisconnectCallback(this), null);
                    }

                    // compute()'s Bundle result is discarded, and neither it nor the exceptions
                    // below are written to syncResult.
                    if (futureTask != null) futureTask.compute();
                } catch (RuntimeException e) {
                    TwitterAccountUtils.DebugLog.error("FriendSyncService", "runtime exception, maybe remote process is killed");
                    e.printStackTrace();
                } catch (OperationCanceledException e) {
                    TwitterAccountUtils.DebugLog.info("FriendSyncService", "operation canceled");
                } catch (OperationFailedException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            TwitterAccountUtils.DebugLog.debug("FriendSyncService", "perform sync end");
        }

        @Override
        public void onSyncCanceled() {
            TwitterAccountUtils.DebugLog.debug("FriendSyncService", "onSyncCanceled");

            // Before cancelling, cancels the plugin's contact writer, if any.
            TwitterContactSyncer writer = TwitterSocialPluginService.getContactWriter();
            // The plugin's writer is cancelled first so contact writes stop before the base
            // handling disconnects and interrupts the sync thread.
            if (writer != null) {
                TwitterAccountUtils.DebugLog.debug("FriendSyncService", "TwitterContactDbWriter != null");
                writer.cancel();
            }
            super.onSyncCanceled();
        }
    }
}
