/*
 * Holds a stored account's name, user id, default flag and OAuth token pair, read from the
 * accounts provider. The data comes either from a query for the default row or from a cursor the
 * caller has already positioned. isAuthorized combines the default flag with the presence of both
 * tokens.
 */
package com.htc.htctwitter.account;

import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.htc.htctwitter.TwitterAccountUtils;

public class TwitterAccount implements BaseColumns{
    private TwitterAccount(){}

    /**
     * Queries for the row with defaultaccount=1. If no row matches or the query throws, the error
     * is logged and the fields keep their defaults: empty name and id, null tokens and not
     * default, so isAuthorized returns false.
     */
    public TwitterAccount(Context context){
        Cursor cur = null;
        try{
            cur = context.getContentResolver().query(TweetAccountsContract.contentUri, null,"defaultaccount=?",new String[]{"1"},null);

            if((cur != null) && (cur.getCount() > 0) &&
                    (cur.moveToFirst())){
                populateFrom(cur);
            }
        } catch(Exception e) {
            TwitterAccountUtils.DebugLog.errorWithThrowable("TwitterAccount", "TwitterAccount failed to process with Context!", e);
        } finally {
            if(cur != null) {
                cur.close();
            }
        }
    }

    /**
     * Returns null for a null cursor. Otherwise it reads the cursor's current row, so the caller
     * must move the cursor first, and a missing column throws IllegalArgumentException to the
     * caller.
     */
    public static TwitterAccount fromCursor(Cursor c){
        TwitterAccount account = null;
        if(c != null){
            account = new TwitterAccount();
            account.populateFrom(c);
        }
        return account;
    }


    private void populateFrom(Cursor cur){
        username = cur.getString(cur.getColumnIndexOrThrow("username"));
        userId = cur.getString(cur.getColumnIndexOrThrow("user_id"));
        // Any positive stored value counts as default: 1 or 2 gives true, while 0 gives false.
        defaultAccount = ( cur.getInt(cur.getColumnIndexOrThrow("defaultaccount")) >0);
        authToken = cur.getString(cur.getColumnIndexOrThrow("auth_token"));
        tokenSecret = cur.getString(cur.getColumnIndexOrThrow("oauth_token_secret"));
    }


    /**
     * True only for the default account when both the token and the secret are non-empty.
     * TextUtils.isEmpty treats null and "" the same way.
     */
    public boolean isAuthorized(){
        return defaultAccount && !TextUtils.isEmpty(authToken) && !TextUtils.isEmpty(tokenSecret);
    }

    public String getUsername(){
        return username;
    }

    public boolean isDefaultAccount(){
        return defaultAccount;
    }

    public String getUserId(){
        return userId;
    }

    private String authToken;
    private String tokenSecret;
    private String username = "";
    private String userId = "";
    private boolean defaultAccount = false;
}
