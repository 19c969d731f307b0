/*
 * Static helpers manage accounts of type com.twitter.android.auth.login. They find the active or
 * auto-syncing account through AccountManager, clear the default-account flag in the
 * TweetAccountsContract table, and tear things down on logout. Logout cancels syncs for every
 * authority in SyncConfig.syncAuthorities, deletes cached streams through SocialHostWriter,
 * cancels a notification and runs the contact syncer's logout. When a name is given it then
 * deletes that account's raw contacts. Contact deletions go through the ContactsContract raw
 * contacts table, filtered by account type and sometimes by account name. The class keeps no state
 * of its own, and DebugLog forwards to Log only while the debug flag is on.
 */
package com.htc.htctwitter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.htc.htctwitter.account.TweetAccountsContract;
import com.htc.htctwitter.account.TwitterAccount;
import com.htc.lib2.opensense.social.SocialHostWriter;
import com.htc.lib2.opensense.social.SocialContract;
import com.htc.lib2.opensense.social.SyncItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Every member is static, so the SyncConfig interface is only a source of constants; logout still
 * reads SyncConfig.syncAuthorities through the interface name.
 */
public class TwitterAccountUtils implements SyncConfig {
    private static final String TAG = TwitterAccountUtils.class.getSimpleName();

    /**
     * Every method writes to Log only while com.htc.debug.DebugFlag.enabled is true. Tag, message and throwable
     * are passed through unchanged.
     */
    public static class DebugLog {
        public static void debug(final String tag, final String msg) {
            if (com.htc.debug.DebugFlag.enabled) {
                Log.d(tag, msg);
            }
        }

        public static void error(final String tag, final String msg) {
            if (com.htc.debug.DebugFlag.enabled) {
                Log.e(tag, msg);
            }
        }

        public static void errorWithThrowable(final String tag, final String msg, final Throwable tr) {
            if (com.htc.debug.DebugFlag.enabled) {
                Log.e(tag, msg, tr);
            }
        }

        public static void info(final String tag, final String msg) {
            if (com.htc.debug.DebugFlag.enabled) {
                Log.i(tag, msg);
            }
        }

        public static void warning(final String tag, final String msg) {
            if (com.htc.debug.DebugFlag.enabled) {
                Log.w(tag, msg);
            }
        }

        public static void warnWithException(final String tag, final String msg, final Exception e) {
            if (com.htc.debug.DebugFlag.enabled) {
                Log.w(tag, msg, e);
            }
        }
    }

    /**
     * Removes every cached stream stored under the account type, using the application context; a
     * null context or a null application context does nothing.
     */
    public static void clearStreamCache(final Context context) {
        if (context != null && context.getApplicationContext() != null) {
            SocialHostWriter.from(context.getApplicationContext()).deleteStreams("com.twitter.android.auth.login");
        }
    }

    /**
     * Only ActivityNotFoundException is caught, and it is logged only under the debug flag; any
     * other exception from startActivity reaches the caller. A null context or intent does
     * nothing.
     */
    public static void startIntentSafely(final Context context, final Intent intent) {
        if (context != null && intent != null) {
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                DebugLog.error(TAG, "Activity not found");
            }
        }
    }

    public static void deleteContactsByAccount(final Context context, final String name) {
        if (context != null && !TextUtils.isEmpty(name)) {
            try {
                // The caller_is_syncadapter=true parameter makes the provider remove rows outright
                // instead of only marking them deleted for a later sync.
                Uri uri = ContactsContract.RawContacts.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build();
                // Matches rows whose account_type is the account type and whose account_name
                // equals name exactly, so other accounts of the same type keep their contacts.
                int i = context.getContentResolver().delete(uri, "account_type = ? AND account_name = ? ", new String[] {
                        "com.twitter.android.auth.login", name
                });
                // Log.e is called directly here, so the count is written even when the debug flag
                // is off.
                Log.e(TAG, "delete count: " + i);
            } catch (Exception e) {
                Log.e(TAG, "deleteContacts failed");
                e.printStackTrace();
            }
        }
    }

    /**
     * Hands the whole list to saveSyncTypes under the given account name and type with a final
     * true flag. Nothing is saved when context, streams or the application context is null, or
     * when name is empty.
     */
    public static void saveStreams(final Context context, final List<SyncItem> streams, final String name) {
        if (context != null && streams != null && !TextUtils.isEmpty(name) && context.getApplicationContext() != null) {
            SocialHostWriter.from(context.getApplicationContext()).saveSyncTypes(streams, name, "com.twitter.android.auth.login", true);
        }
    }

    /**
     * Sets defaultaccount to 0 on every row where it is 1, so rows are kept and only the flag is
     * cleared. A null context fails inside the try and is only logged.
     */
    public static void cancelDefaultAccount(final Context context, final boolean notifyChange) {
        ContentValues values = new ContentValues();
        values.put("defaultaccount", Integer.valueOf(0));
        try {
            DebugLog.debug(TAG, "cancel default account=0");
            int update = context.getContentResolver().update(com.htc.htctwitter.account.TweetAccountsContract.contentUri, values, "defaultaccount=?", new String[] {
                "1"
            });
            // TwitterProvider.accountAuthUri observers are notified explicitly only when no row
            // changed and notifyChange is true.
            if (update == 0 && notifyChange) {
                context.getContentResolver().notifyChange(TwitterProvider.accountAuthUri, null);
            }
        } catch (Exception e) {
            // The same update is tried once more; a second failure is only logged and never
            // rethrown.
            e.printStackTrace();
            try {
                Log.d(TAG, "recancel default account=0");
                int retry = context.getContentResolver().update(com.htc.htctwitter.account.TweetAccountsContract.contentUri, values, "defaultaccount=?", new String[] {
                    "1"
                });
                if (retry == 0 && notifyChange) {
                    context.getContentResolver().notifyChange(TwitterProvider.accountAuthUri, null);
                }
            } catch (Exception ee) {
                Log.d(TAG, "cancel default account=0 failed");
                ee.printStackTrace();
            }
        }
    }

    /**
     * A non-empty caller turns on progress logging with caller as the tag. The order below is
     * fixed: syncs stop first, then the stream cache, the notification and finally the contacts
     * are removed. A null context does nothing.
     */
    public static void logout(final String caller, final Context context, final String name) {
        if (context != null) {
            final boolean isDebuggable = !TextUtils.isEmpty(caller);
            if (isDebuggable) {
                TwitterAccountUtils.DebugLog.debug(caller, "on logout");
            }
            String[] authorities = SyncConfig.syncAuthorities;
            int length = authorities.length;
            for (int i = 0; i < length; i++) {
                // A null account asks ContentResolver to cancel the sync for that authority on
                // every account, not only the one that is logging out.
                ContentResolver.cancelSync(null, authorities[i]);
            }
            if (isDebuggable) {
                // Log.d is called directly, so these progress lines appear whenever caller is
                // non-empty, whatever the debug flag.
                Log.d(caller, "stop sync");
            }
            TwitterAccountUtils.clearStreamCache(context);
            if (isDebuggable) {
                Log.d(caller, "remove stream db");
            }
            ((NotificationManager) context.getSystemService("notification")).cancel(1001);

            // The syncer is built with a null second argument and its onLogout runs before the
            // account's raw contacts are deleted. With an empty name only onLogout runs.
            TwitterContactSyncer contactSyncer = new TwitterContactSyncer(context, null);
            contactSyncer.onLogout();
            if (!TextUtils.isEmpty(name)) {
                TwitterAccountUtils.deleteContactsByAccount(context, name);
            }
            if (isDebuggable) {
                TwitterAccountUtils.DebugLog.debug(caller, "on logout finished");
            }
        }
    }

    /**
     * Unlike cancelDefaultAccount, this deletes every row whose defaultaccount is 1 instead of
     * clearing the flag. On failure it retries once and only logs a second failure.
     */
    public static void resetDefaultAccount(final Context context) {
        try {
            TwitterAccountUtils.DebugLog.debug(TAG, "set default account=0");
            context.getContentResolver().delete(com.htc.htctwitter.account.TweetAccountsContract.contentUri, "defaultaccount=?", new String[] {
                "1"
            });
        } catch (Exception e) {
            e.printStackTrace();
            try {
                Log.d(TAG, "reset default account=0");
                context.getContentResolver().delete(com.htc.htctwitter.account.TweetAccountsContract.contentUri, "defaultaccount=?", new String[] {
                    "1"
                });
            } catch (Exception ee) {
                Log.d(TAG, "set default account=0 failed");
                ee.printStackTrace();
            }
        }
    }

    /**
     * The inverse of deleteContactsByAccount: rows of the account type whose account_name differs
     * from name are removed. Example: with contacts for accounts "a" and "b" and name "a", only
     * the rows for "b" are deleted.
     */
    public static void deleteOtherContacts(final Context context, final String name) {
        if (context != null && !TextUtils.isEmpty(name)) {
            try {
                Uri uri = ContactsContract.RawContacts.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build();
                int i = context.getContentResolver().delete(uri, "account_type = ? AND account_name != ? ", new String[] {
                        "com.twitter.android.auth.login", name
                });
                Log.e(TAG, "delete count: " + i);
            } catch (Exception e) {
                Log.e(TAG, "deleteContacts failed");
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null when the query yields no cursor or throws before the list exists, and an empty
     * list for an empty table. If TwitterAccount.fromCursor throws partway through, the rows read
     * so far are returned. The cursor is closed in every case.
     */
    public static List<TwitterAccount> getTwitterAccounts(final Context context) {
        Cursor cursor = null;
        List<TwitterAccount> accountList = null;
        try {
            cursor = context.getContentResolver().query(TweetAccountsContract.contentUri, null, null, null, null);
            if (cursor != null) {
                accountList = new ArrayList<TwitterAccount>();
                while (cursor.moveToNext()) {
                    accountList.add(TwitterAccount.fromCursor(cursor));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            TwitterAccountUtils.DebugLog.error(TAG, "getTwitterAccounts error");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return accountList;
    }

    /**
     * Only COMPONENT_ENABLED_STATE_DEFAULT and COMPONENT_ENABLED_STATE_ENABLED count as enabled.
     * Every other state, including an unknown package, returns false.
     */
    public static boolean isAppEnabled(Context context, String packageName) {
        int setting;
        try {
            setting = context.getPackageManager().getApplicationEnabledSetting(packageName);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            // unknown package counts as disabled
            setting = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        }
        if ((setting == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) || (setting == PackageManager.COMPONENT_ENABLED_STATE_ENABLED)) {
            return true;
        }
        return false;
    }

    /**
     * The stored TwitterAccount must be authorized first. The first AccountManager account of the
     * type whose name equals its username is returned, and null otherwise, including when the
     * username is null.
     */
    public static Account getActiveAccount(final Context context) {
        Account ret = null;
        if (context != null) {
            TwitterAccount active = new TwitterAccount(context);
            if (active.isAuthorized()) {
                AccountManager manager = AccountManager.get(context);
                if (manager != null) {
                    Account[] accounts = manager.getAccountsByType("com.twitter.android.auth.login");
                    if (accounts != null && accounts.length != 0) {
                        for (Account account : accounts) {
                            if (account.name.equals(active.getUsername())) {
                                ret = account;
                                break;
                            }
                        }
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Returns the first account of the type that has automatic sync turned on for the
     * com.htc.sense.htctwitter.sso authority, or null when none does.
     */
    public static Account getSyncAccount(final Context context) {
        Account ret = null;
        if (context != null) {
            AccountManager manager = AccountManager.get(context);
            if (manager != null) {
                Account[] accounts = manager.getAccountsByType("com.twitter.android.auth.login");
                if (accounts != null && accounts.length != 0) {
                    for (Account account : accounts) {
                        if (ContentResolver.getSyncAutomatically(account, "com.htc.sense.htctwitter.sso")) {
                            ret = account;
                            break;
                        }
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Reads only one column and checks whether a first row exists. Query exceptions reach the
     * caller, and the finally block closes the cursor even after a return.
     */
    public static boolean hasStreamPosts(final Context context) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(SocialContract.Stream.CONTENT_URI, new String[] { "stream_post_id" },
                    "stream_account_type=?", new String[] { "com.twitter.android.auth.login" }, null);
            if (cursor != null && cursor.moveToFirst()) {
                return true;
            } else {
                return false;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Deletes the raw contacts of every account of the type, whatever their names, with the same
     * sync-adapter parameter and catch-all handling as the other contact deletions.
     */
    public static void deleteAllContacts(Context context) {
        if (context != null) {
            try {
                Uri uri = ContactsContract.RawContacts.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build();
                int i = context.getContentResolver().delete(uri,
                        "account_type = ?", new String[] {
                            "com.twitter.android.auth.login"
                        });
                Log.e(TAG, "delete count: " + i);
            } catch (Exception e) {
                Log.e(TAG, "deleteContacts failed");
                e.printStackTrace();
            }
        }
    }

    /**
     * A Runnable that carries one value fixed at construction. Subclasses implement run and read
     * the protected field.
     */
    public static abstract class Task<T> implements Runnable {
        protected T value;

        public Task(T value) {
            this.value = value;
        }
    }
}
