/*
 * Drives the contacts sync the way the social host does, through the ISocialPlugin binder returned
 * by TwitterSocialPluginService.onBind. Each test uses a local API server started by Host.startApi
 * and the registered contacts provider. setUp order matters: the provider and server come first,
 * then signPackage resets the shared dispatcher, then signIn stores the default account the sync
 * reads. The first test syncs twice and changes the server's state in between: a new post by user
 * 1002, and user 1001 unfollowing 1003. It then checks the rows that are written, updated and
 * purged. The second test checks that triggerSyncManager only requests a sync.
 */
package com.htc.plugin.twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.StatusUpdates;

import com.htc.htctwitter.account.ConsumerKeys;
import com.htc.htctwitter.account.TweetAccountsContract;
import com.htc.htctwitter.method.TwitterOperationAdapter;
import com.htc.lib2.opensense.social.ISocialPlugin;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import standin.ContactsProvider;
import standin.TwitterApiServer;
import testsupport.Host;

/** The contacts sync as the social host asks for it, through the plug-in's binder. */
@RunWith(RobolectricTestRunner.class)
public class ContactsSyncTest {

    /**
     * MIME type of the per-user profile data row; status updates are tied to that row's _id.
     */
    private static final String PROFILE = "vnd.android.cursor.item/vnd.twitter.profile";

    private Context context;
    private ContentResolver resolver;
    private TwitterApiServer api;
    private Account account;
    private ISocialPlugin plugin;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        resolver = context.getContentResolver();
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        api = Host.startApi();
        Host.signPackage(context);
        account = Host.signIn(context);
        plugin = ISocialPlugin.Stub.asInterface(
                Robolectric.buildService(TwitterSocialPluginService.class).create().get().onBind(new Intent()));
    }

    @After
    public void tearDown() {
        api.stop();
    }

    @Test
    public void contactsSyncWritesFriendsThenUpdatesChangedAndPurgesUnfollowed() throws Exception {
        // The sync reports success under "booleanResult".
        assertTrue(plugin.syncContacts(null, new Account[] { account }, new Bundle()).getBoolean("booleanResult"));

        // The sync also writes the signed-in user's full-size image URL into the default account
        // row.
        assertEquals("http://pbs.twimg.com/profile_images/1001/alice.jpg",
                first(TweetAccountsContract.contentUri, "profile_url", "defaultaccount=1", null));
        // One raw contact for each followed user (1002 and 1003) under the signed-in account.
        assertEquals(2, count(RawContacts.CONTENT_URI, RawContacts.ACCOUNT_TYPE + "=? AND " + RawContacts.ACCOUNT_NAME + "=?",
                new String[] { account.type, "alice" }));
        assertEquals("Bob Baker", data("1002", StructuredName.CONTENT_ITEM_TYPE));
        assertEquals("Carol Chen", data("1003", StructuredName.CONTENT_ITEM_TYPE));
        assertEquals("bob", data("1002", PROFILE));
        // Avatars are stored as separate data rows whose MIME types are built from the account
        // type plus "/smallavatar" or "/largeavatar".
        assertEquals("http://pbs.twimg.com/profile_images/1002/bob_normal.jpg", data("1002", account.type + "/smallavatar"));
        assertEquals("http://pbs.twimg.com/profile_images/1002/bob.jpg", data("1002", account.type + "/largeavatar"));
        // The contact status keeps the link in full and ends with a trailing space.
        assertEquals("@alice @carol party at https://example.com/party #party ", status("1002"));
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The last broadcast sent is the sync-finished notice, and its result extra must be true.
        Intent finished = sent.get(sent.size() - 1);
        assertEquals("com.htc.opensense.provider.intent.ACTION_SYNC_CONTACTS", finished.getAction());
        assertTrue(finished.getBooleanExtra("com.htc.opensense.provider.intent.EXTRA_RESULT", false));

        // The server's state changes between the two syncs: one new post, and 1003 dropped from
        // 1001's follow set.
        postAsBob("Back from the market");
        unfollow(1001L, 1003L);
        assertTrue(plugin.syncContacts(null, new Account[] { account }, new Bundle()).getBoolean("booleanResult"));

        // The newest post replaces the earlier status, again with a trailing space.
        assertEquals("Back from the market ", status("1002"));
        // These counts cover the whole tables: only 1002's raw contact remains, and the data table
        // holds 4 rows in total.
        assertEquals(1, count(RawContacts.CONTENT_URI, null, null));
        assertEquals(4, count(Data.CONTENT_URI, null, null));
    }

    @Test
    public void triggerSyncManagerOnlyRequestsASyncOfTheContactsAuthority() throws Exception {
        Bundle params = new Bundle();
        // With this flag, the call only asks the sync framework for a sync.
        params.putBoolean("triggerSyncManager", true);
        assertTrue(plugin.syncContacts(null, new Account[] { account }, params).getBoolean("booleanResult"));

        ShadowContentResolver.Status sync = ShadowContentResolver.getStatus(account, "com.htc.sense.htctwitter.users");
        // The request is expedited and targets the users authority; no raw contact is written by
        // the call itself.
        assertTrue(sync.syncExtras.getBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED));
        assertEquals(0, count(RawContacts.CONTENT_URI, null, null));
    }

    /** Bob posts through the API engine with his own credentials. */
    private void postAsBob(String text) {
        // runOperation takes two maps: the request parameters, then the OAuth credentials to sign
        // with.
        HashMap<String, Object> request = new HashMap<>();
        request.put("status", text);
        HashMap<String, Object> bob = new HashMap<>();
        bob.put("oauth_consumer_key", new ConsumerKeys().getConsumerKey());
        bob.put("oauth_consumer_secret", new ConsumerKeys().getConsumerSecret());
        bob.put("oauth_token", "1002-bobtoken");
        bob.put("oauth_token_secret", "bob-token-secret");
        Message done = TwitterOperationAdapter.getDispatcher(context).runOperation("UpdateTweet", new HashMap[] { request, bob });
        // The test treats what == 1 as a successful post.
        assertEquals(1, done.what);
    }

    /** The API stand-in has no unfollow endpoint (the engine calls none): its state is changed in place. */
    @SuppressWarnings("unchecked")
    private void unfollow(long who, long whom) throws Exception {
        // Reflection reaches the server's private users map, keyed by user id, and removes whom
        // from that user's private following set.
        Field users = TwitterApiServer.class.getDeclaredField("users");
        users.setAccessible(true);
        Object user = ((Map<Long, ?>) users.get(api)).get(who);
        Field following = user.getClass().getDeclaredField("following");
        following.setAccessible(true);
        ((Set<Long>) following.get(user)).remove(whom);
    }

    private String data(String sourceId, String mimeType) {
        // Selects by the raw contact's source id (the user id) and MIME type and returns the first
        // row's DATA1, or null when there is none.
        return first(Data.CONTENT_URI, Data.DATA1, RawContacts.SOURCE_ID + "=? AND " + Data.MIMETYPE + "=?",
                new String[] { sourceId, mimeType });
    }

    private String status(String sourceId) {
        // Two lookups: first the profile data row's _id for the user, then the status update
        // attached to that data id.
        String profileRow = first(Data.CONTENT_URI, Data._ID, RawContacts.SOURCE_ID + "=? AND " + Data.MIMETYPE + "=?",
                new String[] { sourceId, PROFILE });
        return first(StatusUpdates.CONTENT_URI, StatusUpdates.STATUS, StatusUpdates.DATA_ID + "=?", new String[] { profileRow });
    }

    private int count(Uri uri, String selection, String[] args) {
        try (Cursor c = resolver.query(uri, null, selection, args, null)) {
            return c.getCount();
        }
    }

    private String first(Uri uri, String column, String selection, String[] args) {
        try (Cursor c = resolver.query(uri, new String[] { column }, selection, args, null)) {
            // Returns null when nothing matches, so assertions show the missing value rather than
            // throwing.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }
}
