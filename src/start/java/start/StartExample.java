/*
 * Runs one end-to-end pass on a single test thread. It prepares the device state, completes
 * sign-in by answering the authorize request by hand, and calls the plug-in binder directly for
 * data sources, the home stream and sync types. It then drives a contacts sync through
 * FriendSyncService's adapter. Background work only advances when the test runs queued tasks or
 * idles the main looper, so each stage pumps them before reading results.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.IntentFilter;
import android.content.SyncResult;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.provider.ContactsContract;

import com.htc.htctwitter.service.FriendSyncService;
import com.htc.htctwitter.sso.LoginActivity;
import com.htc.lib2.opensense.social.AccountFutureBase;
import com.htc.lib2.opensense.social.ISocialPlugin;
import com.htc.lib2.opensense.social.SocialContract;
import com.htc.plugin.twitter.TwitterSocialPluginService;
import com.sso.client.auth.TwitterSsoClient;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Arrays;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.ContactsProvider;
import standin.SocialHostProvider;
import standin.SocialManagerService;
import standin.TwitterApiServer;
import testsupport.Host;

/**
 * The start example: Robolectric plays the phone and its social host, and no more. It starts the
 * Twitter API stand-in, signs in through LoginActivity, binds the plug-in service and prints what
 * its binder and the contacts sync answer. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    private static final String TYPE = "com.twitter.android.auth.login";
    private static final String USERS = "com.htc.sense.htctwitter.users";

    public static void main(String[] args) {
        Result result = new JUnitCore().run(StartExample.class);
        // Exits with 0 only when every test passed, after printing each failure's stack trace.
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TwitterApiServer api = Host.startApi();
        System.out.println("Twitter API stand-in at " + api.getBaseUrl());

        // What the device does: the app's signature, a Twitter account, the Twitter app with its
        // authorize screen, the social host's provider and the contacts provider with a "Me" profile.
        Host.signPackage(app);
        Account alice = new Account("alice", TYPE);
        shadowOf(AccountManager.get(app)).addAccount(alice);
        PackageInfo twitterApp = new PackageInfo();
        twitterApp.packageName = TwitterSsoClient.PACKAGE;
        shadowOf(app.getPackageManager()).installPackage(twitterApp);
        ComponentName authorize = new ComponentName(TwitterSsoClient.PACKAGE, "Authorize");
        // Registers an activity answering ACTION_AUTHORIZE in the Twitter package, so the sign-in
        // client's request resolves and is recorded as a started activity.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(authorize);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(authorize, new IntentFilter(TwitterSsoClient.ACTION_AUTHORIZE));
        // Resolver calls to these authorities now reach the given provider classes.
        Robolectric.setupContentProvider(SocialHostProvider.class, SocialContract.AUTHORITY);
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        ContentValues me = new ContentValues();
        me.putNull("account_name");
        // The profile gets one raw contact row whose account_name is null.
        app.getContentResolver().insert(ContactsContract.Profile.CONTENT_RAW_CONTACTS_URI, me);

        // Sign in: the Twitter app answers the sign-in client's request with alice's token.
        PausedExecutorService background = new PausedExecutorService();
        // AsyncTask work now queues in background until runAll, so the result below is delivered
        // before any task runs.
        ShadowPausedAsyncTask.overrideExecutor(background);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                new Intent().setClassName(app, LoginActivity.class.getName())).setup().get();
        // This is the request LoginActivity sent for a result during setup; replying to that same
        // intent routes the result back to it.
        Intent request = shadowOf(login).getNextStartedActivityForResult().intent;
        shadowOf(login).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("tk", Host.TOKEN)
                .putExtra("ts", Host.TOKEN_SECRET).putExtra("sn", "alice").putExtra("ui", 1001L));
        // Order matters here: background tasks run first, then idling the main looper delivers
        // what they posted back, such as onPostExecute.
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Sign-in: " + (shadowOf(login).getResultCode() == Activity.RESULT_OK ? "OK" : "failed"));

        // The host binds the plug-in and calls it.
        ISocialPlugin plugin = ISocialPlugin.Stub.asInterface(
                Robolectric.buildService(TwitterSocialPluginService.class).create().get().onBind(new Intent()));
        Account[] accounts = { alice };

        // Called with a null response and null methods; the answer is read from the returned
        // Bundle.
        Bundle sources = plugin.getDataSources(null, null);
        System.out.println("\nData sources");
        for (android.os.Parcelable a : sources.getParcelableArray("accounts")) {
            System.out.println("  account: " + a);
        }
        Bundle properties = sources.getBundle("key_properties");
        // The TreeSet sorts the keys, so the output order does not depend on the Bundle's
        // ordering.
        for (String key : new TreeSet<String>(properties.keySet())) {
            Object value = properties.get(key);
            // String arrays print their elements rather than an array reference.
            System.out.println("  " + key + " = " + (value instanceof String[] ? Arrays.toString((String[]) value) : value));
        }

        Bundle params = new Bundle();
        // Asks for the "home" sync type only.
        params.putStringArray("synctype", new String[] { "home" });
        Bundle home = plugin.syncStream(null, accounts, params);
        System.out.println("\nHome stream (booleanResult " + home.getBoolean("booleanResult") + ")");
        for (ContentValues post : home.<ContentValues>getParcelableArrayList("stream")) {
            System.out.println("  " + post.getAsString("stream_poster_name_str") + ": " + post.getAsString("stream_title_str"));
        }

        // The sync types are then read back from the synctype table of the host provider
        // registered above.
        System.out.println("\nSync types (booleanResult " + plugin.syncTypes(null, accounts, new Bundle()).getBoolean("booleanResult") + ")");
        print(app, SocialContract.SyncType.CONTENT_URI, null, null, "synctype_id", "synctype_name");

        // The sign-in asked for a contacts sync: the sync manager runs FriendSyncService's adapter,
        // which asks the host's manager, which asks the bound plug-in.
        SocialManagerService.setPlugin(plugin.asBinder());
        ComponentName manager = new ComponentName(app, SocialManagerService.class);
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(manager);
        // Lets connect's resolveService find the manager by its action.
        shadowOf(app.getPackageManager()).addIntentFilterForService(manager, new IntentFilter(AccountFutureBase.ACTION_SOCIAL_MANAGER));
        // bindService with an intent that carries this action and component, as connect builds it
        // after setClassName, returns this manager binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(AccountFutureBase.ACTION_SOCIAL_MANAGER).setComponent(manager), manager,
                Robolectric.setupService(SocialManagerService.class).onBind(new Intent()));
        // Binder calls now appear to come from the system uid, as they would from the sync
        // manager.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        CountDownLatch finished = new CountDownLatch(1);
        Intent syncIntent = new Intent("android.content.SyncAdapter");
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(
                Robolectric.buildService(FriendSyncService.class, syncIntent).create().get().onBind(syncIntent));
        // The adapter syncs on its own thread and reports through onFinished; heartbeats are
        // ignored.
        adapter.startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult result) {
                finished.countDown();
            }
        }, USERS, alice, new Bundle());
        // Waits in 10 ms slices and idles the main looper between them, so work the sync posts
        // there, such as service connection callbacks, still runs; if onFinished never comes, this
        // loops forever.
        while (!finished.await(10, TimeUnit.MILLISECONDS)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("\nRaw contacts written by the contacts sync");
        // StructuredName rows carry the source id and data1, which holds the display name.
        print(app, ContactsContract.Data.CONTENT_URI, "mimetype=?",
                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, "sourceid", "data1");
        api.stop();
    }

    /**
     * Prints two columns per row; a null arg means no selection arguments, and the cursor is
     * closed on exit.
     */
    private static void print(Application app, Uri uri, String where, String arg, String first, String second) {
        try (Cursor c = app.getContentResolver().query(uri, new String[] { first, second }, where,
                arg == null ? null : new String[] { arg }, null)) {
            while (c.moveToNext()) {
                System.out.println("  " + c.getString(0) + "  " + c.getString(1));
            }
        }
    }
}
