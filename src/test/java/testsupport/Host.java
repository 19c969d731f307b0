package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.htc.htctwitter.account.TweetAccountsContract;
import com.htc.htctwitter.method.TwitterOperationAdapter;

import org.robolectric.util.ReflectionHelpers;

import standin.TwitterApiServer;

/**
 * Shared test support. The stand-in API (stubs/standin/TwitterApiServer, data in
 * stubs/twitter-api-data.json) holds:
 * <ul>
 * <li>users: alice 1001 "Alice Archer" (the signed-in user: token "1001-alicetoken", token secret
 * "alice-token-secret", follows bob and carol); bob 1002 "Bob Baker"; carol 1003 "Carol Chen";
 * dave 1004 "Dave Dunn", not followed by alice, email "dave@example.com", phone "+15550001004".
 * Each has screen_name@example.com and +1555000ID as email and phone.</li>
 * <li>list 7001 "Friends" (slug "friends", owner alice, members bob and carol).</li>
 * <li>tweets, oldest first: 5001 alice "Hello from #Taipei https://example.com/taipei"; 5002 bob
 * "Fresh bread this morning #baking"; 5003 carol "@alice lunch tomorrow? #food"; 5004 bob "Sunset
 * at the pier #photo" with a 1024x768 photo; 5005 dave "New workbench done #baking next
 * https://example.com/bench" at 24.8138,120.9675; 5006 carol's retweet of 5002; 5007 bob "@alice
 * @carol party at https://example.com/party #party", a reply to 5003. Posted tweets get the next
 * ids (5008, ...). Last tweets: alice 5001, bob 5007, carol 5006, dave 5005.</li>
 * <li>trend places: woeid 1 "Worldwide", 2306179 "Taipei" (trends counted from the hashtags).</li>
 * </ul>
 */
public final class Host {
    public static final String TOKEN = "1001-alicetoken";
    public static final String TOKEN_SECRET = "alice-token-secret";

    private Host() {
    }

    /**
     * Starts the stand-in on a free loopback port and points twitter.api.url at it.
     */
    public static TwitterApiServer startApi() throws Exception {
        TwitterApiServer server = new TwitterApiServer(0);
        server.start();
        System.setProperty("twitter.api.url", server.getBaseUrl());
        return server;
    }

    /**
     * Gives the app's package a signing certificate, as an install does, and drops a shared
     * dispatcher that an earlier test made before the package was signed (it found no engine).
     */
    public static void signPackage(Context context) {
        PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        info.signatures = new Signature[] {new Signature("308201a53082010ea003020102020101")};
        ReflectionHelpers.setStaticField(TwitterOperationAdapter.class, "dispatcherRef", null);
    }

    /**
     * Adds alice's account and stores her as the default account with her token.
     */
    public static Account signIn(Context context) {
        Account account = new Account("alice", "com.twitter.android.auth.login");
        shadowOf(AccountManager.get(context)).addAccount(account);
        ContentValues values = new ContentValues();
        values.put("username", "alice");
        values.put("user_id", "1001");
        values.put("auth_token", TOKEN);
        values.put("oauth_token_secret", TOKEN_SECRET);
        values.put("defaultaccount", 1);
        context.getContentResolver().insert(TweetAccountsContract.contentUri, values);
        return account;
    }
}
