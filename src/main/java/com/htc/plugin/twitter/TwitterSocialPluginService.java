/*
 * Android bound service that answers a social-plugin host's requests with Twitter data: timelines
 * become stream rows, the account's friends are written as contacts, the user's lists are saved as
 * selectable sync types, and a properties bundle describes the plugin. onBind stores the base
 * context and hands out the binder, whose overridden methods are the entry points. Most of them
 * build a TwitterAccount and stop with booleanResult false and a token-expired notice when it
 * isn't authorized; otherwise they work through a TwitterApiWrapper and the private helpers on the
 * outer service. Results go back as Bundles holding booleanResult plus stream or account data.
 * Contact writing is kept to one writer at a time, across instances, through the static
 * contactWriter.
 */
package com.htc.plugin.twitter;

import android.accounts.Account;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.htc.htctwitter.TwitterAccountUtils;
import com.htc.htctwitter.TwitterContactSyncer;
import com.htc.htctwitter.account.TweetAccountsContract;
import com.htc.htctwitter.account.TwitterAccount;
import com.htc.htctwitter.account.TwitterApiWrapper;
import com.htc.htctwitter.helper.StreamDataUtils;
import com.htc.htctwitter.helper.TokenExpiry;
import com.htc.htctwitter.model.Status;
import com.htc.htctwitter.model.TwitterList;
import com.htc.htctwitter.model.TwitterUser;
import com.htc.lib2.opensense.social.SocialPluginResponse;
import com.htc.lib2.opensense.social.SyncItem;
import com.htc.sense.socialnetwork.twitter.R;
import com.htc.sphere.exception.OperationException;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TwitterSocialPluginService extends Service {

    private static final String TAG = TwitterSocialPluginService.class.getSimpleName();
    /**
     * Process-wide marker of the syncer currently writing contacts, null when no write is running.
     * It is volatile so the polling loop in updateFriends sees another thread clearing it, and
     * getContactWriter exposes it.
     */
    private static volatile TwitterContactSyncer contactWriter = null;

    private final SocialPluginBinder binder = new SocialPluginBinder();
    /**
     * Set only in onBind and read by every binder method and helper, so they depend on a bind
     * having happened first.
     */
    private Context context = null;

    /**
     * Host-facing implementation whose overrides are reached through the IBinder that onBind
     * returns; each builds its own result Bundle and reports success under booleanResult.
     */
    private class SocialPluginBinder extends com.htc.lib2.opensense.social.AbstractSocialPlugin {

        /**
         * Turns fetched statuses into stream rows only while the stored authorized account still
         * has this account's username. It returns null for null input, for an account that changed
         * mid-sync, or when StreamDataUtils gives null, and syncStream reports any of these as
         * failure.
         */
        private ArrayList<ContentValues> buildStreamValues(TwitterAccount account, List<Status> statuses, boolean isSyncContacts, String syncType) {

            ArrayList<ContentValues> values = null;
            if (account == null || statuses == null) {
                return null;
            }

            if (isAccountValid(account)) {
                values = StreamDataUtils.buildStreamValues(context, statuses, account.getUsername(), account.getUserId(), syncType);

                if (values == null) {
                    TwitterAccountUtils.DebugLog.info(TAG, "sync stream fail");
                }
            }

            return values;
        }

        /**
         * Fetches one batch of statuses and returns it under stream. When params holds a contacts
         * bundle it collects recent tweets of the named users; otherwise it picks a timeline from
         * synctype and pages back from key_stream_post_id when that is set. Missing accounts or
         * params fail at once without any network request.
         */
        @Override
        public Bundle syncStream(SocialPluginResponse response, Account[] accounts, Bundle params) {
            TwitterAccountUtils.DebugLog.info(TAG, "plugin start sync");

            Bundle ret = new Bundle();

            if (accounts == null || accounts.length == 0 || params == null) {
                TwitterAccountUtils.DebugLog.error(TAG, "error parameter");
                ret.putBoolean("booleanResult", false);
                return ret;
            }

            boolean isSyncContacts = false;
            // Contact mode is chosen only by a non-null contacts bundle; a key mapped to null
            // falls through to the timeline path.
            if (params.containsKey("contacts")) {
                Bundle contactsBundle = params.getBundle("contacts");
                if (contactsBundle != null) {
                    isSyncContacts = true;
                }
            }

            TwitterAccount account = new TwitterAccount(context);

            if (!account.isAuthorized()) {
                TwitterAccountUtils.DebugLog.error(TAG, "no auth account");
                TokenExpiry.sendTokenExpired(context);
                ret.putBoolean("booleanResult", false);
                return ret;
            }

            TwitterApiWrapper api = new TwitterApiWrapper(context, account);
            ArrayList<ContentValues> values = null;

            if (isSyncContacts) {
                Bundle contactsBundle = params.getBundle("contacts");
                if (contactsBundle != null) {
                    // The user names are keyed by the first account's type; a missing key gives
                    // null, which getUserTimeline turns into an empty list.
                    String[] names = contactsBundle.getStringArray(accounts[0].type);
                    List<Status> statuses = getUserTimeline(api, names);
                    values = buildStreamValues(account, statuses, isSyncContacts, null);
                }
            }
            else {
                String[] requestTypes = params.getStringArray("synctype");
                String maxId = params.getString("key_stream_post_id");

                String syncType = pickSyncType(requestTypes);

                TwitterAccountUtils.DebugLog.info(TAG, "sync option maxId " + maxId);
                List<Status> statuses = null;
                // highlights reads the home timeline, and any other non-empty type that isn't
                // mentions is passed on as a list id.
                if ("home".equals(syncType) || "highlights".equals(syncType)) {
                    statuses = getHomeTimeline(api, maxId);
                }
                else if ("mentions".equals(syncType)) {
                    statuses = getReplies(api, maxId);
                }
                else if (!TextUtils.isEmpty(syncType)) {
                    statuses = getListTimeline(api, maxId, syncType);
                }
                else {
                    // statuses stays null here, so buildStreamValues returns null and the result
                    // is booleanResult false.
                    TwitterAccountUtils.DebugLog.error(TAG, "No support sync type");
                }

                values = buildStreamValues(account, statuses, isSyncContacts, syncType);
            }

            // A null here comes from a fetch failure, an unsupported type or an account change;
            // any non-null list, even an empty one, counts as success.
            if (values == null) {
                ret.putBoolean("booleanResult", false);
            }
            else {
                Log.d(TAG, "get size: " + values.size());
                ret.putParcelableArrayList("stream", values);
                ret.putBoolean("booleanResult", true);
            }

            return ret;
        }

        /**
         * Chooses one sync type from the host's request: highlights wins wherever it appears and
         * in any letter case, else the first entry, else home when the array is null or empty. For
         * example [mentions, HIGHLIGHTS] gives highlights and [mentions, home] gives mentions. The
         * first entry is returned as given, so an empty string there leads syncStream to its
         * unsupported-type branch.
         */
        private String pickSyncType(String[] requestTypes) {
            String syncType = null;

            if (requestTypes != null && requestTypes.length > 0) {
                for (String rt : requestTypes) {
                    if ("highlights".equalsIgnoreCase(rt)) {
                        syncType = "highlights";
                        TwitterAccountUtils.DebugLog.info(TAG, "syncTypes is highlights");
                        break;
                    }
                }

                if (TextUtils.isEmpty(syncType)) {
                    TwitterAccountUtils.DebugLog.info(TAG, "syncTypes is 0 index");
                    syncType = requestTypes[0];
                }
            }
            else {
                syncType = "home";
                TwitterAccountUtils.DebugLog.info(TAG, "syncTypes is empty");
            }
            return syncType;
        }

        /**
         * Returns an empty Bundle with no booleanResult key.
         */
        @Override
        public Bundle syncActivities(SocialPluginResponse response, Account[] accounts, Bundle params) {
            return new Bundle();
        }

        /**
         * Refreshes the stored profile image URL and writes the authorized user's friends into
         * contacts. With triggerSyncManager set it instead asks the sync framework for an
         * expedited sync of the first account and reports true without waiting for that sync. A
         * user lookup that returns null skips both updates and still reports true.
         */
        @Override
        public Bundle syncContacts(SocialPluginResponse response, Account[] accounts, Bundle params) {
            boolean success = true;

            boolean ishandleSync = params.getBoolean("triggerSyncManager", false);
            if (ishandleSync) {
                TwitterAccountUtils.DebugLog.info(TAG, "triggerSyncManager sync contacts");

                Bundle extras = new Bundle();
                extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
                ContentResolver.requestSync(accounts[0], "com.htc.sense.htctwitter.users", extras);

                Bundle ret = new Bundle();
                ret.putBoolean("booleanResult", true);
                return ret;
            }

            try {

                TwitterAccountUtils.DebugLog.debug(TAG, "start sync Contacts");
                TwitterAccount account = new TwitterAccount(context);

                if (!account.isAuthorized()) {
                    TwitterAccountUtils.DebugLog.error(TAG, "no auth account");
                    TokenExpiry.sendTokenExpired(context);
                    Bundle ret = new Bundle();
                    ret.putBoolean("booleanResult", false);
                    return ret;
                }

                TwitterApiWrapper api = new TwitterApiWrapper(context, account);
                // The outcome here depends only on the auth check and on an OperationException
                // reaching the catch below; updateFriends handles its own errors.
                TwitterUser user = api.showUser(null, account.getUserId());
                if (user != null) {
                    updateProfileUrl(user);
                    updateFriends(account, api);
                }
            } catch (OperationException e) {
                TwitterAccountUtils.DebugLog.error(TAG, "show user exception");
                e.printStackTrace();
                TokenExpiry.isTokenExpired(e, context);
                success = false;
            }

            Bundle ret = new Bundle();
            ret.putBoolean("booleanResult", success);
            return ret;
        }

        /**
         * Refreshes the saved sync types from the user's lists plus a mentions entry;
         * booleanResult mirrors updateLists.
         */
        @Override
        public Bundle syncTypes(SocialPluginResponse response, Account[] accounts, Bundle params) {
            TwitterAccountUtils.DebugLog.debug(TAG, "start sync SyncTypes");
            TwitterAccount account = new TwitterAccount(context);

            if (!account.isAuthorized()) {
                TwitterAccountUtils.DebugLog.error(TAG, "no auth account");
                TokenExpiry.sendTokenExpired(context);
                Bundle ret = new Bundle();
                ret.putBoolean("booleanResult", false);
                return ret;
            }

            TwitterApiWrapper api = new TwitterApiWrapper(context, account);
            boolean success = updateLists(account, api);

            Bundle ret = new Bundle();
            ret.putBoolean("booleanResult", success);
            return ret;
        }

        /**
         * Describes the plugin to the host: the active account, or a null accounts array when
         * there is none, and a properties bundle with label and icon resource ids, package names,
         * intent URIs for posting and adding an account, and the sync-type settings.
         */
        @Override
        public Bundle getDataSources(SocialPluginResponse response, String[] methods) {
            TwitterAccountUtils.DebugLog.info(TAG, "getDataSources start");
            Account account = TwitterAccountUtils.getActiveAccount(context);
            Account[] accounts = null;
            if (account != null) {
                accounts = new Account[] {
                    account,
                };
            }

            Bundle ret = new Bundle();
            ret.putParcelableArray("accounts", accounts);

            Bundle prop = new Bundle();
            prop.putInt("key_prop_account_label_id", R.string.twitter_client_name);
            prop.putInt("key_prop_account_icon_id", R.drawable.icon_launcher_twitter);
            prop.putString("key_prop_package_name", context.getPackageName());
            prop.putStringArray("key_prop_dependent_package_names", new String[] {
                "com.twitter.android"
            });

            Uri.Builder b = new Uri.Builder();
            b.scheme("twitter").authority("post");

            Intent postIntent = new Intent("com.htc.action.PLUGIN_POST");
            postIntent.setData(b.build());
            postIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            postIntent.setClassName(context.getPackageName(), "com.htc.htctwitter.DeeplinkRedirectActivity");
            prop.putString("key_prop_intent_uri", postIntent.toUri(0));

            Intent addAccountIntent = new Intent(Intent.ACTION_VIEW);
            addAccountIntent.setClassName(context.getPackageName(), "com.htc.htctwitter.sso.LoginActivity");
            prop.putString("custom_add_account_uri", addAccountIntent.toUri(0));

            prop.putBoolean("key_prop_bool_sup_multi_sync_types", true);
            // home matches the fallback that pickSyncType uses when the host sends no sync types.
            prop.putString("key_prop_default_sync_type_id", "home");

            ret.putBundle("key_properties", prop);
            TwitterAccountUtils.DebugLog.info(TAG, "getDataSources end");
            return ret;
        }
    }

    /**
     * Makes w the contact writer when none is writing; the check and the set are one step, so two
     * calls can't both become the writer.
     */
    private static synchronized boolean claimContactWriter(TwitterContactSyncer w) {
        if (contactWriter != null) {
            return false;
        }
        contactWriter = w;
        return true;
    }

    /**
     * Lets other code see which syncer, if any, is writing contacts right now; null when idle.
     */
    public static TwitterContactSyncer getContactWriter() {
        return contactWriter;
    }

    /**
     * Fetches up to 50 home statuses, or, when maxId is set, a page bounded by maxId with the
     * status whose id equals maxId taken out, so that boundary item is not in the result. A null
     * API result becomes an empty list; an OperationException is passed to
     * TokenExpiry.isTokenExpired and returns null, which syncStream treats as failure.
     */
    private List<Status> getHomeTimeline(TwitterApiWrapper api, String maxId) {
        if (api == null) {
            return null;
        }
        List<Status> statuses = new ArrayList<Status>();
        try {
            if (TextUtils.isEmpty(maxId)) {
                statuses = api.getHomeTimeline(50, true);
            }
            else {
                statuses = api.getHomeTimelinePage(null, maxId, 50, true);
                if (statuses != null && statuses.size() > 0) {
                    int size = statuses.size();
                    // Only the first match is removed and the loop stops right after, so the
                    // cached size never runs past the shrunk list.
                    for (int i = 0; i < size; i++) {
                        if (maxId.equals(statuses.get(i).getId())) {
                            Log.d(TAG, "get maxId item, remove id");
                            statuses.remove(i);
                            break;
                        }
                    }
                }
            }
            if (statuses == null) {
                statuses = new ArrayList<Status>();
            }
            TwitterAccountUtils.DebugLog.info(TAG, "getHomeTimeline done");
        } catch (OperationException e) {
            TwitterAccountUtils.DebugLog.errorWithThrowable(TAG, "error", e);
            TokenExpiry.isTokenExpired(e, context);
            statuses = null;
        }

        return statuses;
    }

    /**
     * Same paging and maxId removal as getHomeTimeline, for the list whose id is listId; an empty
     * listId returns null before any request.
     */
    private List<Status> getListTimeline(TwitterApiWrapper api, String maxId, String listId) {
        if (api == null || TextUtils.isEmpty(listId)) {
            return null;
        }
        List<Status> statuses = new ArrayList<Status>();
        try {
            if (TextUtils.isEmpty(maxId)) {
                statuses = api.getListTimeline(listId, 50, true, false);
            }
            else {
                statuses = api.getListTimelineFor(listId, null, maxId, 50, true, false);
                if (statuses != null && statuses.size() > 0) {
                    int size = statuses.size();
                    for (int i = 0; i < size; i++) {
                        if (maxId.equals(statuses.get(i).getId())) {
                            Log.d(TAG, "get maxId item, remove id");
                            statuses.remove(i);
                            break;
                        }
                    }
                }
            }

            if (statuses == null) {
                statuses = new ArrayList<Status>();
            }
            TwitterAccountUtils.DebugLog.info(TAG, "getListTimeline done");
        } catch (OperationException e) {
            TwitterAccountUtils.DebugLog.errorWithThrowable(TAG, "error", e);
            TokenExpiry.isTokenExpired(e, context);
            statuses = null;
        }

        return statuses;
    }

    /**
     * Gathers recent tweets of each named user into one list. Empty names are skipped, and a
     * failure for one name is logged and checked for token expiry while the other names continue,
     * so the result is never null.
     */
    private List<Status> getUserTimeline(TwitterApiWrapper api, String[] names) {
        if (api == null || names == null || names.length == 0) {
            return Collections.emptyList();
        }
        // Shares about 50 items among the names: 3 names ask for 50 / 3 + 1 = 17 each, and more
        // than 50 names ask for 0 + 1 = 1 each.
        int n = 50 / names.length + 1;
        List<Status> list = new ArrayList<Status>();

        for (String name : names) {
            try {
                if (!TextUtils.isEmpty(name)) {
                    List<Status> l = api.getUserTimeline(name, n, null, false, true);
                    if (l != null) {
                        list.addAll(l);
                    }
                }
                TwitterAccountUtils.DebugLog.info(TAG, "getUserTimeline done");
            } catch (OperationException e) {
                TwitterAccountUtils.DebugLog.errorWithThrowable(TAG, "error", e);
                TokenExpiry.isTokenExpired(e, context);
            }
        }
        return list;
    }

    /**
     * Stores the user's profile image URL on the default-account row of TweetAccountsContract with
     * the first _normal removed, so .../pic_normal.png becomes .../pic.png. Nothing is written
     * when the user has no image URL.
     */
    private void updateProfileUrl(TwitterUser user) {
        URI url = user.getProfileImageUrl();
        if (url != null) {
            ContentValues cv = new ContentValues();
            cv.put("profile_url", url.toString().replaceFirst("_normal", ""));
            getContentResolver().update(TweetAccountsContract.contentUri, cv, "defaultaccount=?", new String[] {
                "1" // true
            });
        }
        TwitterAccountUtils.DebugLog.debug(TAG, "update ProfileUrl done");
    }

    /**
     * Runs after contacts are written, in case the signed-in account changed meanwhile. Nothing
     * happens when it still matches accountName. All contacts are deleted when no authorized
     * account with a username remains; otherwise contacts of accounts other than the current one
     * are deleted.
     */
    private void checkAndSyncAccount(String accountName) {
        TwitterAccount curAccount = new TwitterAccount(context);

        if (curAccount.isAuthorized() && !TextUtils.isEmpty(curAccount.getUsername()) && curAccount.getUsername().equals(accountName)) {
            return;
        }

        if (!curAccount.isAuthorized() || TextUtils.isEmpty(curAccount.getUsername())) {
            TwitterAccountUtils.deleteAllContacts(context);

        }
        else {
            String curAccountName = curAccount.getUsername();

            if (!curAccountName.equals(accountName)) {
                TwitterAccountUtils.deleteOtherContacts(context, curAccountName);
            }
        }

    }

    /**
     * True only when a freshly loaded account is authorized and has the same username as account.
     * It is called again and again during long syncs, so work stops once the user signs out or
     * switches accounts.
     */
    private boolean isAccountValid(TwitterAccount account) {
        TwitterAccount curAccount = new TwitterAccount(context);

        if (curAccount.isAuthorized() && curAccount.getUsername().equals(account.getUsername())) {
            return true;
        }
        else {
            TwitterAccountUtils.DebugLog.info(TAG, "check account failed");
        }

        return false;
    }

    /**
     * Fetches up to 50 mentions, or a page from maxId with the maxId status taken out. On the
     * paged path it also drops every status whose getIdStr is non-empty; null and failure are
     * handled as in getHomeTimeline.
     */
    private List<Status> getReplies(TwitterApiWrapper api, String maxId) {
        if (api == null) {
            return null;
        }

        List<Status> statuses = new ArrayList<Status>();
        try {
            if (TextUtils.isEmpty(maxId)) {
                statuses = api.getReplies(50, true);
            }
            else {
                statuses = api.getRepliesFrom(maxId, null, 50, true);
                if (statuses != null && statuses.size() > 0) {
                    int size = statuses.size();
                    for (int i = 0; i < size; i++) {
                        if (maxId.equals(statuses.get(i).getId())) {
                            Log.d(TAG, "get maxId item, remove id");
                            statuses.remove(i);
                            break;
                        }
                    }

                    // Removal shifts later items left, so size and i step back together to test
                    // the item that moved into slot i. For [a (idStr x), b (empty), c (idStr y)],
                    // a is removed, b is kept and c is removed, leaving [b].
                    size = statuses.size();
                    for (int i = 0; i < size; i++) {
                        if (!TextUtils.isEmpty(statuses.get(i).getIdStr())) {
                            statuses.remove(i);
                            size--;
                            i--;
                        }
                    }

                }
            }
            if (statuses == null) {
                statuses = new ArrayList<Status>();
            }
            TwitterAccountUtils.DebugLog.info(TAG, "getReplies done");
        } catch (OperationException e) {
            TwitterAccountUtils.DebugLog.errorWithThrowable(TAG, "error", e);
            TokenExpiry.isTokenExpired(e, context);
            statuses = null;
        }

        return statuses;
    }

    /**
     * Saves the user's lists plus a mentions entry as the account's sync items. The mentions label
     * comes from resources, or is Mentions when context is null. Any exception returns false, and
     * an OperationException is also passed to the token-expiry check.
     */
    private boolean updateLists(TwitterAccount account, TwitterApiWrapper api) {
        try {
            TwitterAccountUtils.DebugLog.debug(TAG, "update Lists");
            List<TwitterList> lists = api.getLists();
            if (lists == null)
                lists = new ArrayList<TwitterList>();
            lists.add(new TwitterList("mentions", (context != null ? context.getString(R.string.twitter_sync_type_mentions) : "Mentions"), 0));

            List<SyncItem> items = StreamDataUtils.buildSyncItems(context, lists, account.getUsername());
            TwitterAccountUtils.saveStreams(context, items, account.getUsername());
            TwitterAccountUtils.DebugLog.info(TAG, "update Lists done");
        } catch (OperationException e) {
            TwitterAccountUtils.DebugLog.errorWithThrowable(TAG, "update Lists error", e);
            TokenExpiry.isTokenExpired(e, context);
            return false;
        } catch (Exception e) {
            TwitterAccountUtils.DebugLog.errorWithThrowable(TAG, "update Lists error", e);
            return false;
        }
        return true;
    }

    /**
     * Fetches the full friend list and writes it as contacts, one writer at a time. When
     * getFriends returns null nothing is written and the result stays true. False comes only from
     * an account change before writing or from an exception.
     */
    private boolean updateFriends(TwitterAccount account, TwitterApiWrapper api) {

        boolean ret = true;
        try {
            TwitterAccountUtils.DebugLog.debug(TAG, "update Friends");
            List<TwitterUser> friends = getFriends(account, api);
            TwitterAccountUtils.DebugLog.debug(TAG, "get Friends");
            if (friends != null) {
                final String accountName = account.getUsername();
                TwitterContactSyncer w = new TwitterContactSyncer(this, accountName);

                // contactWriter is static and acts as a one-at-a-time guard for contact writing. A
                // non-null value means another call is still writing. It is claimed just before
                // syncUsers and cleared right after, or in the catch blocks below so that a failed
                // write cannot block later calls.
                if (claimContactWriter(w)) {
                    // Checked again after the claim because fetching friends can take long; the
                    // claim is released before returning so later calls aren't blocked.
                    if (!isAccountValid(account)) {
                        contactWriter = null;
                        return false;
                    }
                    // Contacts of other accounts are deleted before the write, and
                    // checkAndSyncAccount runs after it in case the account changed during
                    // syncUsers.
                    TwitterAccountUtils.deleteOtherContacts(context, accountName);
                    TwitterAccountUtils.DebugLog.debug(TAG, "start write contacts");
                    w.syncUsers(friends);
                    checkAndSyncAccount(accountName);
                    contactWriter = null;
                }
                else {
                    Log.d(TAG, "isWritingFriends");

                    // Another syncer holds the slot. If it writes for a different account, it is
                    // cancelled and this call waits to take over; if it writes for the same
                    // account, this call writes nothing.
                    String cur = contactWriter.getAccountName();
                    if (!TextUtils.isEmpty(cur) && !cur.equals(accountName)) {
                        contactWriter.cancel();

                        // wait max 2 mins
                        int n = 0;
                        // Polls every 300 ms while this account stays valid, stopping once the
                        // other writer clears contactWriter or n passes 400, about 400 × 300 ms =
                        // 120 s.
                        while (isAccountValid(account)) {
                            if (contactWriter == null || n > 400) {
                                Log.d(TAG, "n: " + n);
                                break;
                            }
                            try {
                                Thread.sleep(300);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            n++;
                        }

                        if (!isAccountValid(account)) {
                            return false;
                        }

                        // Here the slot is taken by direct assignment, not through
                        // claimContactWriter.
                        contactWriter = w;
                        TwitterAccountUtils.deleteOtherContacts(context, accountName);
                        TwitterAccountUtils.DebugLog.debug(TAG, "start write contacts");
                        w.syncUsers(friends);
                        checkAndSyncAccount(accountName);
                        contactWriter = null;
                    }
                }
                // Reached after a write, and also when the slot was held by a syncer for the same
                // account.
                w.setFinished(true);
            }
            TwitterAccountUtils.DebugLog.debug(TAG, "update Friends done");
        } catch (OperationException e) {
            e.printStackTrace();
            contactWriter = null;
            TokenExpiry.isTokenExpired(e, context);
            ret = false;
        } catch (Exception e) {
            e.printStackTrace();
            contactWriter = null;
            ret = false;
        }
        return ret;
    }

    /**
     * Loads full user records for the account's friends. Friend ids are fetched once and then
     * looked up in batches of 100, at most 15 batches, so at most 1500 users; with 250 ids the
     * batches are 0–99, 100–199 and 200–249. Each user is marked selected. Returns null for a null
     * or no longer valid account or when any request throws, so a partial list is never returned.
     */
    public List<TwitterUser> getFriends(TwitterAccount account, TwitterApiWrapper api) {

        if (account == null) {
            return null;
        }

        List<TwitterUser> friendsList = new ArrayList<TwitterUser>();

        boolean completed = false;
        if (isAccountValid(account)) {

            String userId = String.valueOf(account.getUserId());
            try {
                String[] ids = api.getFriendIds(userId);
                int startIndex = 0;
                int n = 0;
                for (; startIndex < ids.length && n < 15; n++) {
                    int maxLen = startIndex + 100;
                    if (maxLen > ids.length)
                        maxLen = ids.length;

                    StringBuilder sb = new StringBuilder();
                    for (; startIndex < maxLen; startIndex++) {
                        sb.append(ids[startIndex]).append(",");
                    }
                    // Drops the trailing comma; a batch is never empty because the outer loop runs
                    // only while startIndex < ids.length.
                    String userIdsStr = sb.substring(0, sb.length() - 1);
                    // Checked before each lookup, so a sign-out or account switch stops the
                    // batching with null.
                    if (!isAccountValid(account)) {
                        return null;
                    }
                    List<TwitterUser> l = api.lookupUsersById(userIdsStr);

                    for (TwitterUser user : l) {
                        user.setSelected(true);
                        friendsList.add(user);
                    }
                }

                completed = true;
            } catch (Exception e) {
                completed = false;
                TwitterAccountUtils.DebugLog.info(TAG, "UpdateFriends Exception " + e.toString());
            }
        }

        return completed ? friendsList : null;

    }

    @Override
    public IBinder onBind(Intent intent) {
        TwitterAccountUtils.DebugLog.debug(TAG, "Bind");
        // The base context is stored again on every bind, and all binder calls use it.
        context = this.getBaseContext();
        return binder.getBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        TwitterAccountUtils.DebugLog.debug(TAG, "Unbind");
        return super.onUnbind(intent);
    }

}
