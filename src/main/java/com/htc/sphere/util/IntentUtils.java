package com.htc.sphere.util;

import android.content.Intent;

/**
 * Intent helpers.
 */
public class IntentUtils {

    /**
     * The intent as an "intent:" URI, which keeps its action, data, component and extras, so the
     * receiver can rebuild it with Intent.parseUri(uri, Intent.URI_INTENT_SCHEME).
     */
    public static String toUriString(Intent intent) {
        return intent == null ? null : intent.toUri(Intent.URI_INTENT_SCHEME);
    }
}
