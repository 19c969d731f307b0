/*
 * Reads the row flagged as the default account from the accounts content provider and returns it
 * as OAuth credentials typed as a ParamSource. loadAccount owns the provider client and the cursor
 * and releases both in its finally block. readAccount only reads the row the cursor is already on,
 * then adds the consumer key and secret from ConsumerKeys. Either method returns null instead of
 * throwing when there is no default row, a column is missing or the query fails.
 */
package com.htc.htctwitter.account;

import android.content.ContentProviderClient;
import android.content.Context;
import android.database.Cursor;

import com.htc.htctwitter.TwitterAccountUtils;
import com.htc.htctwitter.oauth.OAuthCredentials;
import com.htc.sphere.operation.ParamSource;

/**
 * This loads the credentials for the default account.
 */
public class AuthLoader{

    /**
     * This loads the credentials for the default account.
     *
     * @param context Context used to access the DB
     * @return ParamSource object with the account credentials, null if there is no default account or loading fails
     */
    public static ParamSource loadAccount(Context context){
        // An unstable client makes a crash of the provider process show up here as an exception,
        // which the catch below handles, instead of ending this process. The client is null when
        // no provider answers the URI.
        ContentProviderClient client = context.getContentResolver().acquireUnstableContentProviderClient(TweetAccountsContract.contentUri);

        Cursor cur = null;
        try{
            if (client != null){
                // When client is null, cur stays null, the check below fails and the method
                // returns null.
                cur = client.query(TweetAccountsContract.contentUri, null, "defaultaccount=?", new String[]{"1"}, null);
            }

            // Assume default query ordering
            if ((cur != null) && (cur.getCount() > 0) && (cur.moveToFirst())){
                // If several rows are marked default, the first row the provider returns is the
                // one read.
                return readAccount(cur);
            }

            return null;
        }catch (Exception e){
            TwitterAccountUtils.DebugLog.debug("AuthHelper", "getAuth failed");
            e.printStackTrace();
        }finally{
            // This cleanup runs on every path, including the returns inside the try block and the
            // path through the catch.
            if (cur != null){
                cur.close();
            }

            if (client != null){
                client.release();
            }
        }
        return null;
    }

    /**
     * The caller must have moved the cursor to a row first. A missing column makes
     * getColumnIndexOrThrow throw IllegalArgumentException, which is logged here and turned into a
     * null result instead of a partly filled credential.
     */
    private static ParamSource readAccount(Cursor cur){
        OAuthCredentials credentials = null;

        try{
            String token = cur.getString(cur.getColumnIndexOrThrow("auth_token"));
            String tokenSecret = cur.getString(cur.getColumnIndexOrThrow("oauth_token_secret"));
            String username = cur.getString(cur.getColumnIndexOrThrow("username"));
            String userId = cur.getString(cur.getColumnIndexOrThrow("user_id"));

            credentials = new OAuthCredentials(token, tokenSecret);

            ConsumerKeys keys = new ConsumerKeys();
            credentials.setConsumerKey(keys.getConsumerKey());
            credentials.setConsumerSecret(keys.getConsumerSecret());

            credentials.setScreenName(username);
            credentials.setUserId(userId);
        }catch (IllegalArgumentException e){
            e.printStackTrace();
            credentials = null;
        }

        return credentials;
    }
}
