package com.htc.lib2.opensense.social;

import android.accounts.Account;
import android.os.Bundle;
import com.htc.lib2.opensense.social.SocialPluginResponse;

/** What the social host calls on a plug-in's bound service. */
interface ISocialPlugin {
    Bundle syncStream(in SocialPluginResponse response, in Account[] accounts, in Bundle params);
    Bundle syncActivities(in SocialPluginResponse response, in Account[] accounts, in Bundle params);
    Bundle syncContacts(in SocialPluginResponse response, in Account[] accounts, in Bundle params);
    Bundle syncTypes(in SocialPluginResponse response, in Account[] accounts, in Bundle params);
    Bundle getDataSources(in SocialPluginResponse response, in String[] methods);
}
