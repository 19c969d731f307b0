/*
 * Keeps the app's stored Twitter account rows in step with the device's accounts of type
 * "com.twitter.android.auth.login", driven by three broadcast actions handled one at a time on the
 * IntentService worker thread. An account-change broadcast diffs device accounts against stored
 * rows, logs out when the default account has left the device, and opens login when accounts
 * appear with no default. A token-expired broadcast logs out, disables sync, posts a notification
 * and deletes contacts. A plugin-change broadcast rewrites all stored rows from the device
 * accounts. Accounts newly written to the table have sync turned off for each SyncConfig authority
 * and automatic sync turned off for the sso authority.
 */
package com.htc.htctwitter.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.htc.htctwitter.SyncConfig;
import com.htc.htctwitter.TwitterAccountUtils;
import com.htc.htctwitter.account.TweetAccountsContract;
import com.htc.htctwitter.account.TwitterAccount;
import com.htc.htctwitter.sso.LoginActivity;
import com.htc.lib2.opensense.social.SocialContract;
import com.htc.sense.socialnetwork.twitter.R;

import java.util.ArrayList;
import java.util.List;

public class AccountService extends IntentService {
    /**
     * Package-visible so DeleteContactTask logs under the same tag.
     */
    static final String logTag = AccountService.class.getSimpleName();

    /**
     * The name passed to IntentService names its worker thread.
     */
    public AccountService() {
        super("TwitterAccountService");
    }

    /**
     * Marks each account not syncable for every SyncConfig authority and switches off automatic
     * sync for the sso authority. Returns the name of the last account that had automatic sync on
     * before the switch-off, or null when none did or accounts is null; e.g. [a(on), b(off),
     * c(on)] gives c. Callers pass this to deleteContacts, where null means delete all contacts.
     */
    private String disableSyncForAccounts(Account[] accounts) {
        String accountName = null;
        if (accounts != null) {
            for (Account account : accounts) {
                for (String authority : SyncConfig.syncAuthorities) {
                    ContentResolver.setIsSyncable(account, authority, 0);
                }

                // Read before setSyncAutomatically below clears the flag; reading it afterwards
                // would always give false.
                boolean autoSyncSetup = ContentResolver.getSyncAutomatically(account,
                        "com.htc.sense.htctwitter.sso");
                if (autoSyncSetup) accountName = account.name;

                ContentResolver.setSyncAutomatically(account, "com.htc.sense.htctwitter.sso", false);
            }
        }
        return accountName;
    }

    /**
     * Clears only when stream posts exist. The notifyChange on SocialContract.Stream.CONTENT_URI
     * tells observers registered on that URI that its data changed.
     */
    private void clearLocalData(final Context context) {
        if (TwitterAccountUtils.hasStreamPosts(context)) {
            TwitterAccountUtils.DebugLog.debug(logTag, "clear data start");
            TwitterAccountUtils.clearStreamCache(context);

            context.getContentResolver().notifyChange(SocialContract.Stream.CONTENT_URI, null);
            TwitterAccountUtils.DebugLog.debug(logTag, "clear data done");
        }
    }

    /**
     * Resets the default account before logging out. A RejectedExecutionException, as thrown when
     * an executor refuses work, is logged and swallowed so the intent handler keeps going.
     */
    private void onAccountLogout(final Context context, String account) {
        try {
            TwitterAccountUtils.resetDefaultAccount(context);
            Log.d(logTag, "remove account");
            TwitterAccountUtils.logout(AccountService.logTag, context, null);
        } catch (java.util.concurrent.RejectedExecutionException ex) {
            TwitterAccountUtils.DebugLog.warning(logTag, "onAccountLogout ex=" + ex);
        }
    }

    /**
     * Replaces the stored account table with the given device accounts: one batch deletes every
     * stored row by username, then inserts one row per device account with user_id -1. With no
     * stored rows it goes through addAccounts instead, which also disables sync for each new
     * account. Returns early on a null context or a null or empty array, so an empty device list
     * never wipes the table here; clearLocalDatabase covers that case. A failed batch is logged
     * and dropped.
     */
    private void modifyAccounts(final Context context, final Account[] accounts) {
        if (context == null || accounts == null || accounts.length == 0) return;

        Log.d(logTag, "modifyAccounts");
        List<TwitterAccount> storedAccounts = TwitterAccountUtils.getTwitterAccounts(context);
        int oldAccountSize = storedAccounts == null ? 0 : storedAccounts.size();

        if (oldAccountSize == 0) { // when no stored account
            addAccounts(accounts, storedAccounts);
            return;
        }

        ArrayList<ContentProviderOperation> opList = new ArrayList<ContentProviderOperation>();

        Log.d(logTag, "remove size: " + oldAccountSize);
        for (int i = 0; i < oldAccountSize; i++) {
            Builder builder = ContentProviderOperation
                    .newDelete(TweetAccountsContract.contentUri);
            builder.withSelection("username=?", new String[] { storedAccounts.get(i).getUsername() });
            opList.add(builder.build());
        }

        int newAccountSize = accounts.length;
        Log.d(logTag, "add size: " + newAccountSize);
        for (int i = 0; i < newAccountSize; i++) {
            ContentValues cv = new ContentValues();
            cv.put("username", accounts[i].name);
            // -1 is the same placeholder user_id that addAccounts and updateAccounts write.
            cv.put("user_id", -1);
            Builder builder = ContentProviderOperation.newInsert(TweetAccountsContract.contentUri);
            builder.withValues(cv);
            opList.add(builder.build());
        }

        if (opList.size() > 0) {
            try {
                // Deletes are queued before inserts, so a name present both stored and on the
                // device ends with one fresh row.
                getContentResolver().applyBatch("com.htc.sense.htctwitter", opList);
            } catch(Exception e) {
                e.printStackTrace();
                TwitterAccountUtils.DebugLog.error(logTag, "modify account apply batch failed");
            }
            opList.clear();
        }

    }

    /**
     * Runs DeleteContactTask on a new thread so the intent handler goes on without waiting for
     * contact deletion; a null or empty name deletes all contacts.
     */
    private void deleteContacts(final String accountChanged) {
        new Thread(new DeleteContactTask(this, accountChanged), "deleteContactThread").start();
    }

    /**
     * Inserts a row with user_id -1 for each device account whose name matches no stored username,
     * after disabling its sync; stored rows are never deleted here. Example: device [a, b], stored
     * [b] inserts only a. A null storedAccounts counts as empty, so every account is inserted; a
     * failed batch is logged and dropped.
     */
    private void addAccounts(final Account[] accounts, List<TwitterAccount> storedAccounts) {

        List<String> addAccountNames = new ArrayList<String>();
        if (accounts != null) {
            for (Account account: accounts) {
                boolean exist = false;
                if (storedAccounts != null) {
                    for (TwitterAccount acc: storedAccounts) {
                        // Names compare case-sensitively with String.equals.
                        if (acc.getUsername().equals(account.name)){
                            exist = true;
                            break;
                        }
                    }
                }
                if (!exist) {
                    for (String authority : SyncConfig.syncAuthorities) {
                        ContentResolver.setIsSyncable(account, authority, 0);
                    }

                    ContentResolver.setSyncAutomatically(account, "com.htc.sense.htctwitter.sso", false);
                    addAccountNames.add(account.name);
                }
            }
        }

        ArrayList<ContentProviderOperation> opList = new ArrayList<ContentProviderOperation>();
        int addSize = addAccountNames.size();
        for (int i=0; i<addSize; i++) {
            ContentValues cv = new ContentValues();
            cv.put("username", addAccountNames.get(i));
            cv.put("user_id", -1);
            Builder builder = ContentProviderOperation.newInsert(TweetAccountsContract.contentUri);
            builder.withValues(cv);
            opList.add(builder.build());
        }
        if (opList.size() > 0) {
            try {
                TwitterAccountUtils.DebugLog.debug(logTag, "size: " + opList.size());
                getContentResolver().applyBatch("com.htc.sense.htctwitter", opList);
            } catch(Exception e) {
                e.printStackTrace();
                TwitterAccountUtils.DebugLog.error(logTag, "add account apply batch failed");
            }
            opList.clear();
        }
    }

    /**
     * True when the stored default account has no device account of the same name. A null stored
     * account gives false, so with no default the caller takes the update path; a null or empty
     * device array with a non-null default gives true.
     */
    private boolean isStoredAccountMissing(Account[] accounts, TwitterAccount storedAccount) {
        if (storedAccount == null) {
            return false;
        }

        if (accounts == null || accounts.length == 0) {
            return true;
        }

        for (Account account: accounts) {
            if (account.name.equals(storedAccount.getUsername())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Opens the login screen by explicit class name. FLAG_ACTIVITY_NEW_TASK is required because a
     * Service is not an Activity context; EXCLUDE_FROM_RECENTS keeps it out of the recents list.
     */
    private void startLoginActivity() {
        Intent intent = new Intent();
        intent.setAction("com.htc.htctwitter.AUTH_ACCOUNT");
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClassName(getPackageName(), "com.htc.htctwitter.sso.LoginActivity");
        startActivity(intent);
    }

    /**
     * Posts an error notification that opens LoginActivity. The fixed tag and id 1002 make a
     * repeat post replace the shown one rather than add another, and FLAG_UPDATE_CURRENT keeps the
     * existing PendingIntent for request code 0 while taking the new intent's extras.
     */
    private static void showAuthorizationNotification(final Context context){
        TwitterAccountUtils.DebugLog.debug(logTag, "showNotAuthorizedNTF");

        String title = context.getString(R.string.twitter_authorize_problem_title);
        String subtitle = context.getString(R.string.twitter_authorize_problem_subtitle);

        Intent i = new Intent(context, LoginActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NEW_TASK);

        PendingIntent pi = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = new Notification(R.drawable.stat_notify_error, title,  System.currentTimeMillis());
        n.setLatestEventInfo(context, title,  subtitle,  pi);
        nm.notify("twitter token expired", 1002, n);
    }

    /**
     * Two-way diff of device accounts against stored rows: device names not stored are inserted
     * with user_id -1 after their sync is disabled, and stored names absent from the device are
     * deleted, all in one batch. Example: device [a, b], stored [b, c] inserts a, deletes c and
     * returns true; device [b], stored [b, c] only deletes c and returns false.
     */
    private boolean updateAccounts(Account[] accounts, List<TwitterAccount> storedAccounts) {

        List<String> addAccountNames = new ArrayList<String>();
        List<String> removeAccountNames = new ArrayList<String>();
        if (accounts != null) {
            for (Account account: accounts) {
                boolean exist = false;
                if (storedAccounts != null) {
                    for (TwitterAccount acc: storedAccounts) {
                        if (acc.getUsername().equals(account.name)){
                            exist = true;
                            break;
                        }
                    }
                }
                if (!exist) {
                    for (String authority : SyncConfig.syncAuthorities) {
                        ContentResolver.setIsSyncable(account, authority, 0);
                    }

                    ContentResolver.setSyncAutomatically(account, "com.htc.sense.htctwitter.sso", false);
                    addAccountNames.add(account.name);
                }
            }
        }

        if (storedAccounts != null) {
            for (TwitterAccount account: storedAccounts) {
                boolean needRemove = true;
                if (accounts != null) {
                    for (Account acc: accounts) {
                        if (acc.name.equals(account.getUsername())) {
                            needRemove = false;
                            break;
                        }
                    }
                }
                if (needRemove) {
                    removeAccountNames.add(account.getUsername());
                }
            }
        }

        // Deletes go first in the batch, then inserts; the two name sets never overlap.
        ArrayList<ContentProviderOperation> opList = new ArrayList<ContentProviderOperation>();
        int removeSize = removeAccountNames.size();
        for (int i=0; i<removeSize; i++) {
            Builder builder = ContentProviderOperation
                    .newDelete(TweetAccountsContract.contentUri);
            builder.withSelection("username=?", new String[] { removeAccountNames.get(i) });
            opList.add(builder.build());
        }

        int addSize = addAccountNames.size();
        for (int i=0; i<addSize; i++) {
            ContentValues cv = new ContentValues();
            cv.put("username", addAccountNames.get(i));
            cv.put("user_id", -1);
            Builder builder = ContentProviderOperation.newInsert(TweetAccountsContract.contentUri);
            builder.withValues(cv);
            opList.add(builder.build());
        }

        if (opList.size() > 0) {
            try {
                getContentResolver().applyBatch("com.htc.sense.htctwitter", opList);
            } catch(Exception e) {
                e.printStackTrace();
                TwitterAccountUtils.DebugLog.error(logTag, "add/remove account apply batch failed");
            }
            opList.clear();
        }

        // True when at least one insert was queued, regardless of whether the batch then
        // succeeded.
        return addSize > 0;
    }

    /**
     * Deletes every stored account row, retrying once when the first delete throws; a second
     * failure is only logged. A null context does nothing.
     */
    private void clearLocalDatabase(final Context context) {
        if (context == null) {
            return;
        }
        try {
            Log.d(logTag, "No client account, need clear local db");
            context.getContentResolver().delete(TweetAccountsContract.contentUri, null, null);
        } catch (Exception ex) {
            Log.d(logTag, "Clear local db failed");
            ex.printStackTrace();
            try {
                Log.d(logTag, "Clear again");
                context.getContentResolver().delete(TweetAccountsContract.contentUri, null, null);
            } catch (Exception ex2) {
                Log.d(logTag, "Clear local db still failed!!");
                ex2.printStackTrace();
            }
        }
    }

    /**
     * Dispatches on the intent action; any other action only logs. IntentService delivers intents
     * one at a time, so the account-table updates here do not interleave with each other.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        TwitterAccountUtils.DebugLog.debug(logTag, "action "+ action);
        TwitterAccountUtils.DebugLog.debug(logTag, "intent "+ intent);
        if (AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION.equals(action)) {
            AccountManager am = AccountManager.get(this);
            Account[] accounts = am.getAccountsByType("com.twitter.android.auth.login");
            List<TwitterAccount> storedAccounts = TwitterAccountUtils.getTwitterAccounts(this);
            int newAccountSize = accounts == null ? 0 : accounts.length;
            int oldAccountSize = storedAccounts == null ? 0 : storedAccounts.size();
            // Nothing to reconcile when both the device and the stored table have no accounts.
            if (newAccountSize == 0 && oldAccountSize == 0) {
                TwitterAccountUtils.DebugLog.debug(logTag, "onReceive return in LOGIN_ACCOUNTS_CHANGED_ACTION");
                return;
            }
            TwitterAccount defaultAccount = null;
            for (int i=0; i<oldAccountSize; i++) {
                if (storedAccounts.get(i).isDefaultAccount()) {
                    defaultAccount = storedAccounts.get(i); // the last default account wins
                }
            }
            // With no default account the stream cache is cleared, whichever branch follows.
            if (defaultAccount == null) {
                clearLocalData(this);
            }
            // Stored rows exist: if the default account left the device, it is logged out and rows
            // stay untouched; otherwise rows are diffed and login opens only when new accounts
            // appeared and no default is set. Example: stored [a(default)], device [] logs out a;
            // stored [a] with no default, device [a, b] inserts b and opens login.
            if (oldAccountSize >0) {
                if (isStoredAccountMissing(accounts, defaultAccount)) {
                    TwitterAccountUtils.DebugLog.debug(logTag, "logout");
					if (defaultAccount != null) {
                        onAccountLogout(this, defaultAccount.getUsername());
          		    }
                } else {
                    boolean needLogin = updateAccounts(accounts, storedAccounts);
                    if (needLogin && defaultAccount == null) {
                        // add one or more accounts.
                        TwitterAccountUtils.DebugLog.debug(logTag, "need sso");
                        startLoginActivity();
                    } else {
                        TwitterAccountUtils.DebugLog.debug(logTag, "do nothing");
                    }
                }
            } else if (oldAccountSize == 0) {
                // add default account and start up sso login
                TwitterAccountUtils.DebugLog.debug(logTag, "add account and sso");
                // Stored table empty but the device has accounts: insert them all and start login.
                addAccounts(accounts, storedAccounts);
                startLoginActivity();
            }
        } else if ("com.htc.htctwitter.TOKEN_EXPIRED".equals(action)) {
            // Order on token expiry: cancel the default account, disable sync on every device
            // account while capturing one that had automatic sync on, log out, notify, then delete
            // that account's contacts in the background, or all contacts when none had automatic
            // sync on or no AccountManager was returned.
            TwitterAccountUtils.cancelDefaultAccount(this, true);

            AccountManager am = AccountManager.get(this);
            String accountChanged = am != null ? disableSyncForAccounts(am.getAccountsByType("com.twitter.android.auth.login")) : null;

            TwitterAccountUtils.logout(logTag, this, null);

            showAuthorizationNotification(this);

            deleteContacts(accountChanged);

        } else if ("com.htc.opensense.social.PLUGIN_CHANGED".equals(action)) {
            String pkgName = intent.getStringExtra("name");
            // Reacts only to changes of this package or com.htc.sense.hsp, and only while
            // isAppEnabled reports that package enabled.
            if (getPackageName().equals(pkgName) || "com.htc.sense.hsp".equals(pkgName)) {
                if (!TwitterAccountUtils.isAppEnabled(this, pkgName)) return;

                AccountManager am = AccountManager.get(this);
                Account[] accounts = am.getAccountsByType("com.twitter.android.auth.login");

                String accountChanged = null;

                // A null array ends handling; an empty one clears every stored row; otherwise sync
                // is disabled for all accounts and the stored rows are rewritten from the device
                // list.
                if (accounts == null) {
                    TwitterAccountUtils.DebugLog.debug(logTag, "onReceive return in ACTION_PACKAGE_CHANGED");
                    return;
                } else if (accounts.length == 0) {
                    clearLocalDatabase(this);
                } else if (accounts.length > 0) {
                    accountChanged = disableSyncForAccounts(accounts);
                    modifyAccounts(this, accounts);
                }

                // Contacts are deleted only when some account had automatic sync on; unlike the
                // token-expired path, a null name here deletes nothing.
                if (!TextUtils.isEmpty(accountChanged)) {
                    deleteContacts(accountChanged);
                }
            }
        }

        TwitterAccountUtils.DebugLog.debug(logTag, "onReceive finished");
    }
}
