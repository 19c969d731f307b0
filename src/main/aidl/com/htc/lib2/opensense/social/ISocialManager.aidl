package com.htc.lib2.opensense.social;

import android.accounts.Account;
import android.os.Bundle;
import com.htc.lib2.opensense.social.SocialPluginResponse;

/** The social host's manager service: runs a request for the accounts and answers through the response. */
interface ISocialManager {
    void performRequest(in SocialPluginResponse response, in Account[] accounts, in Bundle options);
}
