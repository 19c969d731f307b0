/*
 * Calls TwitterSocialPluginService's ISocialPlugin binder as the social host would. It checks data
 * sources, stream syncs for the home, mentions, list and contacts timelines, paging from an anchor
 * post, failure without a signed-in account, and sync types written to the host's provider. Each
 * test starts a local API server, signs the package, signs in the fixture account and registers
 * SocialHostProvider before binding. The helpers sync(), ids() and post() build the request Bundle
 * and read the "stream" ContentValues list it returns. Where the engine has no call to reach some
 * server state, a test edits the server's private fields by reflection.
 */
package com.htc.plugin.twitter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import com.htc.lib2.opensense.social.ISocialPlugin;
import com.htc.lib2.opensense.social.SocialContract;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.SocialHostProvider;
import standin.TwitterApiServer;
import testsupport.Host;

/**
 * The plug-in's binder as the social host calls it, against the API stand-in (data in Host).
 */
@RunWith(RobolectricTestRunner.class)
public class TwitterSocialPluginServiceTest {
    private static final String TYPE = "com.twitter.android.auth.login";

    private Application app;
    private TwitterApiServer server;
    private Account account;
    private ISocialPlugin plugin;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = Host.startApi();
        Host.signPackage(app);
        account = Host.signIn(app);
        // Registered after sign-in; syncTypes writes its rows through this provider.
        Robolectric.setupContentProvider(SocialHostProvider.class, SocialContract.AUTHORITY);
        plugin = bind();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private ISocialPlugin bind() {
        return ISocialPlugin.Stub.asInterface(
                Robolectric.buildService(TwitterSocialPluginService.class).create().get().onBind(new Intent()));
    }

    /**
     * "synctype" holds the requested types; "key_stream_post_id" is the paging anchor, and null
     * asks for the newest page.
     */
    private Bundle sync(String maxId, String... types) throws Exception {
        Bundle params = new Bundle();
        params.putStringArray("synctype", types);
        params.putString("key_stream_post_id", maxId);
        return plugin.syncStream(null, new Account[] { account }, params);
    }

    /** The post ids of a successful stream sync, in order. */
    private static List<String> ids(Bundle result) {
        // Success is asserted first, so a failed sync fails here rather than with a null "stream"
        // list.
        assertTrue(result.getBoolean("booleanResult"));
        List<String> ids = new ArrayList<String>();
        for (ContentValues v : result.<ContentValues>getParcelableArrayList("stream")) {
            ids.add(v.getAsString("stream_post_id"));
        }
        return ids;
    }

    /**
     * Returns the post with the given id, or throws an AssertionError naming that id.
     */
    private static ContentValues post(Bundle result, String id) {
        for (ContentValues v : result.<ContentValues>getParcelableArrayList("stream")) {
            if (id.equals(v.getAsString("stream_post_id"))) {
                return v;
            }
        }
        throw new AssertionError("no post " + id);
    }

    @Test
    public void dataSourcesGiveTheActiveAccountAndProperties() throws Exception {
        Bundle result = plugin.getDataSources(null, null);

        // Only the signed-in account is offered.
        assertArrayEquals(new Account[] { account }, result.getParcelableArray("accounts"));
        Bundle prop = result.getBundle("key_properties");
        assertEquals(app.getPackageName(), prop.getString("key_prop_package_name"));
        assertEquals("home", prop.getString("key_prop_default_sync_type_id"));
        assertTrue(prop.getBoolean("key_prop_bool_sup_multi_sync_types"));
        assertEquals("com.htc.action.PLUGIN_POST", Intent.parseUri(prop.getString("key_prop_intent_uri"), 0).getAction());
    }

    @Test
    public void homeSyncBuildsEachPostForTheHost() throws Exception {
        Bundle result = sync(null, "home");

        // alice follows bob and carol; dave's 5005 is not hers to see
        assertEquals(List.of("5007", "5006", "5004", "5003", "5002", "5001"), ids(result));
        ContentValues party = post(result, "5007");
        assertEquals("1002", party.getAsString("stream_poster"));
        assertEquals("Bob Baker @bob", party.getAsString("stream_poster_name_str"));
        assertEquals("alice", party.getAsString("stream_account_name"));
        assertEquals(TYPE, party.getAsString("stream_account_type"));
        assertEquals("home", party.getAsString("stream_sync_type_str"));
        assertEquals("http://pbs.twimg.com/profile_images/1002/bob_bigger.jpg", party.getAsString("stream_avatar_url"));
        // each link is followed by a space of the text builder
        assertEquals("@alice  @carol  party at example.com/party  #party  ", party.getAsString("stream_title_str"));
        // Each format entry reads "start end lk1 target", and its offsets index the title above:
        // "@alice" is 0–6, "example.com/party" is 25–42 (17 characters) and "#party" is 44–50. The
        // title shows the link without its scheme, while the target keeps the full URL.
        String format = party.getAsString("stream_title_format_str");
        assertTrue(format, format.contains("0 6 lk1 twitter://user?user_id=1001#Intent;"));
        assertTrue(format, format.contains("25 42 lk1 https://example.com/party"));
        assertTrue(format, format.contains("44 50 lk1 twitter://search?query=%23party#Intent;"));
        // The click action is stored as an intent: URI, so it is parsed with URI_INTENT_SCHEME.
        Intent click = Intent.parseUri(party.getAsString("stream_click_action_str"), Intent.URI_INTENT_SCHEME);
        assertEquals("com.htc.action.PLUGIN_VIEWPOST", click.getAction());
        assertEquals("twitter://tweet?status_id=5007&user_id=1002", click.getDataString());
        // This text post has stream_type 33; the photo post below has 34.
        assertEquals(33, (int) party.getAsInteger("stream_type"));

        // the 1024x768 photo: small 680x510, medium and large the photo itself
        ContentValues photo = post(result, "5004");
        assertEquals(34, (int) photo.getAsInteger("stream_type"));
        // The low-quality cover takes the ":small" suffix, medium uses the bare URL, and high
        // takes ":large".
        assertEquals("https://pbs.twimg.com/media/50040.jpg:small", photo.getAsString("stream_cover_uri_lq_str"));
        assertEquals("https://pbs.twimg.com/media/50040.jpg", photo.getAsString("stream_cover_uri_mq_str"));
        assertEquals("https://pbs.twimg.com/media/50040.jpg:large", photo.getAsString("stream_cover_uri_hq_str"));
    }

    @Test
    public void pickSyncTypeChoosesTheTimeline() throws Exception {
        // highlights anywhere wins and reads the home timeline
        Bundle result = sync(null, "7001", "HighLights");
        // Highlights returns the same 6 posts as home but records "highlights" as each post's sync
        // type.
        assertEquals(6, ids(result).size());
        assertEquals("highlights", post(result, "5001").getAsString("stream_sync_type_str"));
        // else the first entry: mentions
        assertEquals(List.of("5007", "5003"), ids(sync(null, "mentions", "home")));
        // a list id: bob's and carol's posts
        assertEquals(List.of("5007", "5006", "5004", "5003", "5002"), ids(sync(null, "7001")));
        // no type at all is home
        assertEquals("home", post(sync(null), "5001").getAsString("stream_sync_type_str"));
    }

    @Test
    public void contactsFormReadsTheUserTimelinesOfTheNames() throws Exception {
        // The contacts bundle maps the account type to user ids; the sync reads each user's
        // timeline.
        Bundle contacts = new Bundle();
        contacts.putStringArray(TYPE, new String[] { "1002", "1003" });
        Bundle params = new Bundle();
        params.putBundle("contacts", contacts);

        Bundle result = plugin.syncStream(null, new Account[] { account }, params);

        // Results are grouped by user in the order given, each newest first: 1002's 5007, 5004,
        // 5002, then 1003's 5006, 5003.
        assertEquals(List.of("5007", "5004", "5002", "5006", "5003"), ids(result));
        // Posts read through the contacts form carry no sync type.
        assertNull(post(result, "5007").getAsString("stream_sync_type_str"));
    }

    @Test
    public void pagingDropsTheAnchorPost() throws Exception {
        // Anchored at 5004, only older posts come back and 5004 itself is dropped; the list sync
        // also leaves out 5001.
        assertEquals(List.of("5003", "5002", "5001"), ids(sync("5004", "home")));
        assertEquals(List.of("5003", "5002"), ids(sync("5004", "7001")));
    }

    @Test
    public void mentionsPagingDropsTheAnchorAndRetweets() throws Exception {
        // carol's retweet 5006 made a retweet of bob's 5007, which mentions alice: the engine can't
        // post retweets, so the stand-in's state is set directly
        Map<Long, ?> tweets = field(server, "tweets");
        // Points post 5006's private retweetOf field at post 5007 inside the server's tweet map.
        Field retweetOf = tweets.get(5006L).getClass().getDeclaredField("retweetOf");
        retweetOf.setAccessible(true);
        retweetOf.set(tweets.get(5006L), tweets.get(5007L));
        // Once 5006 retweets a post that mentions the signed-in user, it appears among the
        // mentions.
        assertEquals(List.of("5007", "5006", "5003"), ids(sync(null, "mentions")));

        // Paging from 5007 drops both the anchor and the retweet 5006, leaving 5003.
        assertEquals(List.of("5003"), ids(sync("5007", "mentions")));
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(owner);
    }

    @Test
    public void withoutSignedInAccountStreamSyncFailsAndReportsTokenExpiry() throws Exception {
        // Deleting every account row leaves no signed-in account for the sync to use.
        app.getContentResolver().delete(com.htc.htctwitter.account.TweetAccountsContract.contentUri, null, null);

        Bundle result = sync(null, "home");

        assertFalse(result.getBoolean("booleanResult"));
        // On failure no stream is returned, and a TOKEN_EXPIRED service start is sent to
        // AccountService.
        assertNull(result.get("stream"));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("com.htc.htctwitter.TOKEN_EXPIRED", started.getAction());
        assertEquals("com.htc.htctwitter.service.AccountService", started.getComponent().getClassName());
    }

    @Test
    public void syncTypesStoreTheListsAndMentionsInTheHost() throws Exception {
        Bundle result = plugin.syncTypes(null, new Account[] { account }, new Bundle());

        assertTrue(result.getBoolean("booleanResult"));
        List<String> rows = new ArrayList<String>();
        // Ordered by _id, so rows come back in insertion order.
        try (Cursor c = app.getContentResolver().query(SocialContract.SyncType.CONTENT_URI, null,
                "synctype_account_name=? AND synctype_account_type=?", new String[] { "alice", TYPE }, "_id")) {
            while (c.moveToNext()) {
                rows.add(c.getString(c.getColumnIndexOrThrow("synctype_id")) + "|"
                        + c.getString(c.getColumnIndexOrThrow("synctype_name")) + "|"
                        + c.getString(c.getColumnIndexOrThrow("synctype_package_name")) + "|"
                        + c.getString(c.getColumnIndexOrThrow("synctype_sync_type")));
            }
        }
        // Each row reads id|name|package|sync type: the list row has null package and type, while
        // the mentions row carries the app's package and its own sync type.
        assertEquals(List.of("7001|Friends|null|null",
                "mentions|Mentions|" + app.getPackageName() + "|twitter_sync_type_mentions"), rows);

        // a second sync replaces the account's sync types rather than adding to them
        plugin.syncTypes(null, new Account[] { account }, new Bundle());
        // Counts every row in the table, so 2 shows that the second sync replaced the account's
        // rows instead of adding to them.
        try (Cursor c = app.getContentResolver().query(SocialContract.SyncType.CONTENT_URI, null, null, null, null)) {
            assertEquals(2, c.getCount());
        }
    }
}
