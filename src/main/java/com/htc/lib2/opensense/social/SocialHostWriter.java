/*
 * Writes into the social host's content provider through a ContentResolver. deleteStreams clears
 * an account type's cached posts, and saveSyncTypes turns SyncItems into synctype rows tagged with
 * the account.
 */
package com.htc.lib2.opensense.social;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;

import java.util.List;

/**
 * Writes a plug-in's stream cache and sync types into the social host's provider.
 */
public class SocialHostWriter {
    /**
     * Taken from the context once; each from() call builds a new writer.
     */
    private final ContentResolver resolver;

    private SocialHostWriter(Context context) {
        resolver = context.getContentResolver();
    }

    public static SocialHostWriter from(Context context) {
        return new SocialHostWriter(context);
    }

    /** Deletes the stream posts of an account type. */
    public int deleteStreams(String accountType) {
        // Returns the number of rows the provider reports deleted, 0 when the type has none.
        return resolver.delete(SocialContract.Stream.CONTENT_URI, SocialContract.Stream.ACCOUNT_TYPE + "=?", new String[] {
            accountType
        });
    }

    /** Stores the account's sync types; with replace set, the ones it had are deleted first. */
    public int saveSyncTypes(List<SyncItem> items, String accountName, String accountType, boolean replace) {
        if (replace) {
            // Only rows matching both account name and type are removed, so other accounts keep
            // theirs; the delete count is not part of the result.
            resolver.delete(SocialContract.SyncType.CONTENT_URI, SocialContract.SyncType.ACCOUNT_NAME + "=? AND "
                    + SocialContract.SyncType.ACCOUNT_TYPE + "=?", new String[] {
                accountName, accountType
            });
        }
        ContentValues[] values = new ContentValues[items.size()];
        for (int i = 0; i < values.length; i++) {
            SyncItem item = items.get(i);
            ContentValues cv = new ContentValues();
            cv.put(SocialContract.SyncType.ID, item.getId());
            cv.put(SocialContract.SyncType.NAME, item.getName());
            cv.put(SocialContract.SyncType.PACKAGE_NAME, item.getPackageName());
            cv.put(SocialContract.SyncType.SYNC_TYPE, item.getSyncType());
            cv.put(SocialContract.SyncType.ACCOUNT_NAME, accountName);
            cv.put(SocialContract.SyncType.ACCOUNT_TYPE, accountType);
            values[i] = cv;
        }
        // One bulk call that returns the provider's insert count, for example 2 for two items; an
        // empty list sends an empty array.
        return resolver.bulkInsert(SocialContract.SyncType.CONTENT_URI, values);
    }
}
