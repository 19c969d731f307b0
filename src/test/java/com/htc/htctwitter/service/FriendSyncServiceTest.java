/*
 * Starts syncs the way the sync manager does and checks how FriendSyncService talks to the social
 * host and the contacts provider. setUp resets the adapter's static field, sets the system as
 * caller, installs a contacts provider and builds an ISyncContext whose onFinished saves the
 * SyncResult and releases a latch. A test registers a host binder for the social manager action,
 * binds an adapter through its service's onBind and calls startSync. The bind is answered on the
 * main looper and the host replies on its own thread, so awaitFinished idles the main looper while
 * waiting, and awaitDisconnected polls for the adapter's unbind.
 */
package com.htc.htctwitter.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;

import com.htc.lib2.opensense.social.AccountFutureBase;
import com.htc.lib2.opensense.social.ISocialManager;
import com.htc.lib2.opensense.social.SocialPluginResponse;
import com.htc.plugin.twitter.TwitterSocialPluginService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.ContactsProvider;
import standin.SocialManagerService;
import standin.TwitterApiServer;
import testsupport.Host;

/**
 * Syncs as the sync manager does: binds the service with the sync adapter action and starts a
 * sync through the adapter's binder.
 */
@RunWith(RobolectricTestRunner.class)
public class FriendSyncServiceTest {
    private static final String USERS = "com.htc.sense.htctwitter.users";
    private static final String TYPE = "com.twitter.android.auth.login";

    private Application app;
    private ISyncContext syncContext;
    /**
     * Counted down once, by onFinished, so it can only report one finished sync per test.
     */
    private final CountDownLatch finished = new CountDownLatch(1);
    private SyncResult result;
    /**
     * Set only by the test that starts the API server, so tearDown stops it only when one was
     * started.
     */
    private TwitterApiServer api;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The adapter is static and would keep an earlier test's application.
        Field adapter = FriendSyncService.class.getDeclaredField("syncAdapter");
        adapter.setAccessible(true);
        adapter.set(null, null);

        // The sync manager calls the adapter as the system.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        // The synced friends are written to this contacts provider and counted through it.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);

        syncContext = new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult syncResult) {
                result = syncResult;
                finished.countDown();
            }
        };
    }

    @After
    public void tearDown() {
        if (api != null) api.stop();
    }

    /** Registers the host's manager service for the bind, as the device would. */
    private void registerHost(IBinder manager) {
        ComponentName host = new ComponentName(app, SocialManagerService.class);
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // Both the service entry and its intent filter are added so the social manager action
        // resolves to this component; the shadow then answers a bind to that exact intent with the
        // given binder.
        pm.addServiceIfNotPresent(host);
        pm.addIntentFilterForService(host, new IntentFilter(AccountFutureBase.ACTION_SOCIAL_MANAGER));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(AccountFutureBase.ACTION_SOCIAL_MANAGER).setComponent(host), host, manager);
    }

    private void registerStandInHost() {
        // The plugin's binder is handed to SocialManagerService before that service is bound as
        // host, so requests it receives can reach the plugin.
        SocialManagerService.setPlugin(Robolectric.setupService(TwitterSocialPluginService.class).onBind(new Intent()));
        registerHost(Robolectric.setupService(SocialManagerService.class).onBind(new Intent()));
    }

    private ISyncAdapter bindAdapter(Class<? extends Service> service) {
        Intent intent = new Intent("android.content.SyncAdapter");
        // The service is created and bound with the sync adapter action, and asInterface wraps the
        // returned binder as an ISyncAdapter.
        return ISyncAdapter.Stub.asInterface(Robolectric.buildService(service, intent).create().get().onBind(intent));
    }

    /** Runs the main looper, where the bind is answered, until the sync finishes. */
    private SyncResult awaitFinished() throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        // Waits in 10 ms steps and idles the main looper between waits, for up to 30 seconds; on
        // timeout result is still null, which the tests' assertNotNull catches.
        while (!finished.await(10, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result;
    }

    /** The host's answer hands the work back to the adapter, which disconnects, on the host's thread. */
    private boolean awaitDisconnected() throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        // Sleeps instead of idling because the unbind happens on the host's thread; returns true
        // only when exactly one connection has been unbound within five seconds.
        while (shadowOf(app).getUnboundServiceConnections().isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        return shadowOf(app).getUnboundServiceConnections().size() == 1;
    }

    private int rawContacts(Account account) {
        try (Cursor c = app.getContentResolver().query(RawContacts.CONTENT_URI, null,
                RawContacts.ACCOUNT_NAME + "=?", new String[] { account.name }, null)) {
            return c.getCount();
        }
    }

    @Test
    public void contactsSyncWritesFriendsAndDisconnects() throws Exception {
        api = Host.startApi();
        Host.signPackage(app);
        // The API server, the package signature and a signed-in alice are set up before the sync.
        Account alice = Host.signIn(app);
        registerStandInHost();

        bindAdapter(FriendSyncService.class).startSync(syncContext, USERS, alice, new Bundle());

        assertNotNull(awaitFinished());
        assertEquals(2, rawContacts(alice)); // bob and carol
        assertTrue(awaitDisconnected());
    }

    @Test
    public void hostErrorEndsSyncWithoutWriting() throws Exception {
        // Nobody signed in: the plug-in fails and the host answers with an error.
        Account alice = new Account("alice", TYPE);
        registerStandInHost();

        bindAdapter(FriendSyncService.class).startSync(syncContext, USERS, alice, new Bundle());

        assertNotNull(awaitFinished());
        assertEquals(0, rawContacts(alice));
        assertTrue(awaitDisconnected());
    }

    @Test
    public void cancelWhileWaitingForHostEndsSyncAndDisconnects() throws Exception {
        final Thread[] syncThread = new Thread[1];
        final CountDownLatch requested = new CountDownLatch(1);
        // A host that takes the request and does not answer yet.
        registerHost(new ISocialManager.Stub() {
            @Override
            public void performRequest(SocialPluginResponse response, Account[] accounts, Bundle options) {
                syncThread[0] = Thread.currentThread();
                requested.countDown();
            }
        });
        ISyncAdapter adapter = bindAdapter(FriendSyncService.class);

        adapter.startSync(syncContext, USERS, new Account("alice", TYPE), new Bundle());
        long end = System.currentTimeMillis() + 10000;
        // Idles the main looper so the bind completes, for up to ten seconds, until the host has
        // received the request.
        while (!requested.await(10, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        adapter.cancelSync(syncContext);

        // After the cancel, the thread that was blocked in the host call must end within five
        // seconds, and the host connection must be unbound once.
        syncThread[0].join(5000);
        assertFalse(syncThread[0].isAlive());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void ssoAdapterSyncDoesNoWork() throws Exception {
        Account alice = new Account("alice", TYPE);

        // No host is registered here, and the SSO adapter finishes at once.
        bindAdapter(SSOSyncService.class).startSync(syncContext, "com.htc.sense.htctwitter.sso", alice, new Bundle());

        assertNotNull(awaitFinished());
        assertFalse(result.hasError());
        assertTrue(result.stats.numInserts == 0 && result.stats.numEntries == 0);
        // An empty list of bound connections shows the SSO adapter never tried to reach the social
        // host.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }
}
