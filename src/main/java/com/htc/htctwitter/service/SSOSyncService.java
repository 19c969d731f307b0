/*
 * Binds a sync adapter whose syncs do nothing, sharing one static adapter across instances in the
 * same way as FriendSyncService; binds with the "android.content.SyncAdapter" action get the
 * adapter's binder, others an SSOSyncBinder.
 */
package com.htc.htctwitter.service;

import android.accounts.Account;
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

public class SSOSyncService extends Service implements SyncConfig {

    private static final String logTag = SSOSyncService.class.getSimpleName();

    private static Object syncLock = new Object();
    /**
     * Created once under syncLock in onCreate and never replaced.
     */
    private static SsoSyncAdapter syncAdapter = null;

    private final IBinder binder = new SSOSyncBinder(this);

    @Override
    public IBinder onBind(Intent intent) {
        TwitterAccountUtils.DebugLog.info(logTag, "++onBind SSOSyncService Service++");
        String action = intent.getAction();
        TwitterAccountUtils.DebugLog.info(logTag, "action: " + action);
        if ("android.content.SyncAdapter".equals(action)) {
            // Set by onCreate, which runs before onBind.
            return syncAdapter.getSyncAdapterBinder();
        }
        return binder;
    }

    @Override
    public void onCreate() {
        TwitterAccountUtils.DebugLog.info(logTag, "++onCreate SSOSyncService++");
        synchronized (syncLock) {
            if (syncAdapter == null) {
                TwitterAccountUtils.DebugLog.info(logTag, "create SyncAdapter");
                syncAdapter = new SsoSyncAdapter(getApplicationContext());
            }
        }

    }

    @Override
    public void onDestroy() {
        TwitterAccountUtils.DebugLog.info(logTag, "--onDestroy SSOSyncService Service--");
    }

    private static class SsoSyncAdapter extends  AbstractThreadedSyncAdapter {

        public SsoSyncAdapter(Context context) {
            super(context, true);
        }

        /**
         * Returns at once without touching result, so each run ends with no errors recorded and
         * nothing synced.
         */
        @Override
        public void onPerformSync(final Account account, final Bundle extras,
                final String authority, final ContentProviderClient provider,
                final SyncResult result) {
            // nothing to sync
        }
    }
}
