/*
 * Drives AccountService as the system would and checks how the stored account rows follow the
 * device's accounts. Each test puts state in place (rows in the accounts provider, accounts in the
 * shadow AccountManager, sync settings, stream or contact rows), sends the trigger (an
 * accounts-changed or plugin-changed broadcast, or a token-expiry check), then runStartedService
 * pops the service start this queued, creates the service and runs its worker looper. stored,
 * getNextStartedActivity, sync flags and notifications then show the outcome. The order matters: a
 * broadcast or trigger must come before runStartedService, or there is no queued start to pop.
 */
package com.htc.htctwitter.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;

import com.htc.htctwitter.ErrorHandleReceiver;
import com.htc.htctwitter.TwitterAccountUtils;
import com.htc.htctwitter.account.TweetAccountsContract;
import com.htc.htctwitter.helper.TokenExpiry;
import com.htc.htctwitter.sso.LoginActivity;
import com.htc.lib2.opensense.social.SocialContract;
import com.htc.sense.socialnetwork.twitter.R;
import com.htc.sphere.exception.OperationException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.ContactsProvider;
import standin.SocialHostProvider;
import testsupport.Host;

@RunWith(RobolectricTestRunner.class)
public class AccountServiceTest {
    /**
     * The account type shared by device accounts, stream posts and raw contacts, so the service
     * can match them to this app.
     */
    private static final String TYPE = "com.twitter.android.auth.login";
    /**
     * The sync authority whose automatic-sync flag the token-expiry and plugin-enabled paths are
     * expected to turn off.
     */
    private static final String SSO = "com.htc.sense.htctwitter.sso";
    private final Application app = RuntimeEnvironment.getApplication();

    private Account onDevice(String name) {
        Account account = new Account(name, TYPE);
        // Only the shadow AccountManager learns of the account; nothing is written to the accounts
        // provider.
        shadowOf(AccountManager.get(app)).addAccount(account);
        return account;
    }

    /**
     * Inserts a row with no auth_token, which the provider allows since only username and user_id
     * are required.
     */
    private void store(String name, int isDefault) {
        ContentValues values = new ContentValues();
        values.put("username", name);
        values.put("user_id", "1001");
        values.put("defaultaccount", isDefault);
        app.getContentResolver().insert(TweetAccountsContract.contentUri, values);
    }

    /** Stored accounts as name:default, sorted. */
    private String stored() {
        List<String> rows = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(TweetAccountsContract.contentUri, null, null, null, null)) {
            while (c.moveToNext()) {
                rows.add(c.getString(c.getColumnIndexOrThrow("username")) + ":"
                        + c.getInt(c.getColumnIndexOrThrow("defaultaccount")));
            }
        }
        // Sorting makes the comparison independent of the order the provider returns rows in.
        Collections.sort(rows);
        return rows.toString();
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // sendBroadcast only queues delivery; idling the main looper runs the receivers before the
        // method returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Does what the system does with the started service: creates it and lets its worker handle the intent. */
    private void runStartedService(String action) {
        // Takes the oldest queued service start, so each call consumes one start, and checks that
        // it targets AccountService with the expected action.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(action, intent.getAction());
        assertEquals(AccountService.class.getName(), intent.getComponent().getClassName());
        // Flags 0 and start id 1 are what a first plain start would carry.
        ServiceController<AccountService> service =
                Robolectric.buildService(AccountService.class, intent).create().startCommand(0, 1);
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // Only loopers on threads named "IntentService[" are idled, which is the name
            // IntentService gives its worker thread, so the intent is handled before the service
            // is destroyed.
            if (looper.getThread().getName().startsWith("IntentService[")) shadowOf(looper).idle();
        }
        service.destroy();
    }

    private void accountsChanged() {
        broadcast(new Intent(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION));
        // The receiver is expected to forward the broadcast by starting AccountService with the
        // same action.
        runStartedService(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION);
    }

    @Test
    public void accountsChanged_addsAndRemovesStoredAccountsAndAsksForSignIn() {
        store("carol", 0);
        Account alice = onDevice("alice");

        accountsChanged();

        // carol was stored but is not on the device, so her row goes; alice is on the device but
        // was not stored, so she is added with defaultaccount 0.
        assertEquals("[alice:0]", stored());
        // Syncability 0 for the users authority means the new account is not synced until the
        // sign-in below finishes.
        assertEquals(0, ContentResolver.getIsSyncable(alice, "com.htc.sense.htctwitter.users"));
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("com.htc.htctwitter.AUTH_ACCOUNT", login.getAction());
    }

    @Test
    public void accountsChanged_defaultAccountGoneFromDevice_logsOut() {
        // The social host provider is set up so the service can clear this app's stream posts; the
        // post is tagged with this app's account type.
        Robolectric.setupContentProvider(SocialHostProvider.class, SocialContract.AUTHORITY);
        ContentValues post = new ContentValues();
        post.put(SocialContract.Stream.POST_ID, "5001");
        post.put(SocialContract.Stream.ACCOUNT_TYPE, TYPE);
        app.getContentResolver().insert(SocialContract.Stream.CONTENT_URI, post);
        store("alice", 1);
        store("bob", 0);
        onDevice("bob");

        accountsChanged();

        // alice was the default but is gone from the device, so she is removed and her stream
        // posts are cleared; bob stays, still not default, and no sign-in screen opens.
        assertEquals("[bob:0]", stored());
        assertFalse(TwitterAccountUtils.hasStreamPosts(app));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void accountsChanged_noAccountsAnywhere_doesNothing() {
        accountsChanged();

        assertEquals("[]", stored());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void tokenExpired_cancelsDefaultAccountAndNotifies() throws Exception {
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        Account alice = Host.signIn(app);
        ContentResolver.setSyncAutomatically(alice, SSO, true);
        ContentValues contact = new ContentValues();
        contact.put(ContactsContract.RawContacts.ACCOUNT_TYPE, TYPE);
        contact.put(ContactsContract.RawContacts.ACCOUNT_NAME, "alice");
        app.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, contact);

        // A 401 error counts as an expired token and queues a TOKEN_EXPIRED start of
        // AccountService, which runStartedService then runs.
        assertTrue(TokenExpiry.isTokenExpired(new OperationException(401, "Unauthorized"), app));
        runStartedService("com.htc.htctwitter.TOKEN_EXPIRED");

        assertEquals("[alice:0]", stored());
        assertFalse(ContentResolver.getSyncAutomatically(alice, SSO));
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // The notification is looked up by tag and id, and its title, text and tap intent are all
        // checked.
        Notification n = shadowOf(nm).getNotification("twitter token expired", 1002);
        assertEquals(app.getString(R.string.twitter_authorize_problem_title),
                n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(app.getString(R.string.twitter_authorize_problem_subtitle),
                n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Contacts are deleted on a separate thread named deleteContactThread, so the test
            // joins it for up to five seconds before counting what is left.
            if ("deleteContactThread".equals(thread.getName())) thread.join(5000);
        }
        try (Cursor c = app.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void pluginEnabled_rewritesStoredAccountsFromDevice() {
        store("alice", 1);
        Account alice = onDevice("alice");
        onDevice("bob");
        ContentResolver.setSyncAutomatically(alice, SSO, true);

        Intent changed = new Intent("com.htc.opensense.social.PLUGIN_CHANGED",
                Uri.parse("package://" + app.getPackageName()));
        // The extra action "enabled" selects the path that rewrites the stored accounts; the
        // package URI names this app.
        changed.putExtra("action", "enabled");
        // Robolectric drops the data scheme of manifest receivers, so the broadcast names its receiver.
        changed.setClassName(app, ErrorHandleReceiver.class.getName());
        broadcast(changed);
        runStartedService("com.htc.opensense.social.PLUGIN_CHANGED");

        // alice was stored as default and bob was missing; after the rewrite both come from the
        // device with defaultaccount 0, and alice's automatic sync is off.
        assertEquals("[alice:0, bob:0]", stored());
        assertFalse(ContentResolver.getSyncAutomatically(alice, SSO));
    }
}
