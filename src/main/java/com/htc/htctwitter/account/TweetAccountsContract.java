/*
 * Content URI that both AuthLoader and TwitterAccount query for stored accounts.
 */
package com.htc.htctwitter.account;

import android.net.Uri;

public interface TweetAccountsContract{
    Uri contentUri = Uri.parse("content://com.htc.sense.htctwitter/tweetaccounts");
}
