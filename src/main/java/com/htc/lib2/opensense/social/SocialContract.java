package com.htc.lib2.opensense.social;

import android.net.Uri;

/**
 * The social host's content provider: its stream table and the sync types each account offers.
 */
public final class SocialContract {
    public static final String AUTHORITY = "com.htc.lib2.opensense.social.host";

    private static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

    private SocialContract() {
    }

    /** Stream posts, one row per post. */
    public static final class Stream {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "stream");
        public static final String POST_ID = "stream_post_id";
        public static final String ACCOUNT_TYPE = "stream_account_type";
    }

    /** The sync types an account offers, one row per SyncItem. */
    public static final class SyncType {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "synctype");
        public static final String ID = "synctype_id";
        public static final String NAME = "synctype_name";
        public static final String PACKAGE_NAME = "synctype_package_name";
        public static final String SYNC_TYPE = "synctype_sync_type";
        public static final String ACCOUNT_NAME = "synctype_account_name";
        public static final String ACCOUNT_TYPE = "synctype_account_type";
    }
}
