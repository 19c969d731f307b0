package com.htc.lib2.opensense.social;

import android.os.Bundle;

/** The callback behind a SocialPluginResponse: the answer to one request. */
oneway interface ISocialPluginResponse {
    void onResult(in Bundle result);
    void onError(int code, String message);
}
