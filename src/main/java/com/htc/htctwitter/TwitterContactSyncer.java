/*
 * Mirrors a list of Twitter users into the device contacts store under one account, by turning
 * each user into a Person and comparing that snapshot with the account's existing raw contacts.
 * detectAndApplyChanges loads those raw contacts keyed by source id and compares each stored SYNC1
 * hash with computeSyncState. It sorts contacts into delete, insert and update sets and applies
 * them in that order, in batches. buildInsertOperations and buildUpdateOperations add name,
 * status, small-avatar and large-avatar data rows to the superclass operation lists. A cancel
 * flag, checked when each batch is flushed, ends a run before that batch is applied.
 */
package com.htc.htctwitter;

import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.Settings;
import android.provider.ContactsContract.StatusUpdates;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.htc.htctwitter.TwitterAccountUtils.DebugLog;
import com.htc.htctwitter.account.TwitterAccount;
import com.htc.htctwitter.model.TwitterUser;
import com.htc.sense.socialnetwork.twitter.R;
import com.htc.sphere.contactsync.AbstractContactSync;
import com.htc.sphere.data.Feed;
import com.htc.sphere.data.Person;
import com.htc.sphere.data.Profile;
import com.htc.sphere.exception.OperationException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TwitterContactSyncer extends AbstractContactSync {
    private static final String TAG = TwitterContactSyncer.class
            .getSimpleName();
    /**
     * Account name stored here and returned by the getAccountName override; the raw contact query
     * and the account check in syncUsers both go through that override.
     */
    private String accountName2 = null;
    /**
     * Set by cancel and read only at the batch flush points in detectAndApplyChanges; while it is
     * true, every flush returns without applying its batch.
     */
    private boolean cancelled = false;
    /**
     * MIME types of the two avatar data rows, built from the account type in the constructor, so
     * they read as the account type plus '/smallavatar' or '/largeavatar'.
     */
    private final String smallAvatarType;
    private final String largeAvatarType;

    public TwitterContactSyncer(Context context, String accountName) {
        super(context, "com.twitter.android.auth.login",
                accountName,
                "vnd.android.cursor.item/vnd.twitter.profile",
                "com.twitter.android.auth.login/login",
                "Twitter profile");
        this.accountName2 = accountName;
        smallAvatarType = getAccountType() + "/smallavatar";
        largeAvatarType = getAccountType() + "/largeavatar";
    }

    @Override
    public String getAccountName() {
        return accountName2;
    }

    // Hash of the shown contact fields, used to detect changed contacts
    @Override
    protected String computeSyncState(Person contact) {
        // A null contact yields null, and a null state never equals a stored one.
        if (contact == null)
            return null;
        else {
            Profile profile = contact.getProfile();
            Feed feed = contact.getFeed();
            // The contact id must be a decimal number or parseLong throws. Each present field is
            // folded in as key * 31 + hashCode, and long overflow wraps silently. A null field is
            // skipped, so a field that is absent and one that is present give different keys.
            // Example: id '5', no image URL, no feed, nickname 'a' (hash 97) and no other profile
            // fields gives 5 * 31 + 97 = 252.
            long cacheKey = Long.parseLong(contact.getId());
            if (contact.getImageUrl() != null)
                cacheKey = cacheKey * 31 + contact.getImageUrl().hashCode();

            if (feed != null && feed.getText() != null)
                cacheKey = cacheKey * 31 + feed.getText().hashCode();

            // Field order is part of the key: reordering these steps changes every computed key,
            // so each existing contact would fail the comparison and be updated on the next run.
            if (profile != null) {
                if (profile.nickname != null)
                    cacheKey = cacheKey * 31 + profile.nickname.hashCode();
                if (profile.getUserName() != null)
                    cacheKey = cacheKey * 31 + profile.getUserName().hashCode();
                if (profile.getDisplayName() != null)
                    cacheKey = cacheKey * 31 + profile.getDisplayName().hashCode();
                if (profile.getAvatarUrl() != null)
                    cacheKey = cacheKey * 31 + profile.getAvatarUrl().hashCode();
            }

            return Long.toString(cacheKey);
        }
    }

    @Override
    protected ArrayList<ContentProviderOperation> buildInsertOperations(
            Person contact, int backRef) {
        // The superclass operations come first. Result index backRef belongs to the raw contact
        // insert, which the name and avatar rows below reference through RAW_CONTACT_ID.
        ArrayList<ContentProviderOperation> ops = super.buildInsertOperations(
                contact, backRef);

        // One ContentValues is reused for every row and for the helper builders, so each use
        // clears it before filling it.
        ContentValues tempValues = new ContentValues();

        Profile profile = contact.getProfile();
        Feed feed = contact.getFeed();
        // A status row is added only when there is a profile and the feed text is not empty.
        if (profile != null && feed != null
                && !TextUtils.isEmpty(feed.getText())) {
            tempValues.clear();
            tempValues.put(StatusUpdates.STATUS, feed.getText());
            tempValues.put(StatusUpdates.STATUS_TIMESTAMP,
                    Long.valueOf(feed.getTimestamp()));
            tempValues.put(StatusUpdates.STATUS_LABEL,
                    R.string.twitter_client_name);
            tempValues.put(StatusUpdates.STATUS_ICON,
                    R.drawable.icon_launcher_twitter);
            tempValues.put(StatusUpdates.STATUS_RES_PACKAGE, getContext()
                    .getPackageName());
            // DATA_ID is taken from the result at batch index backRef + 1, the operation that
            // directly follows the raw contact insert in the superclass list. For example, with
            // backRef 10 the status links to result 11. If the superclass list changed its order,
            // the status would attach to a different row.
            Builder bStatusUpdate = newInsertOperation(
                    StatusUpdates.CONTENT_URI, false)
                    .withValues(tempValues).withValueBackReference(
                            StatusUpdates.DATA_ID, backRef + 1);
            ops.add(bStatusUpdate.build());
        }

        // Name and small avatar rows need a profile; a helper that returns a null builder adds
        // nothing.
        if (profile != null) {
            Builder nameOperation = buildNameOperation(tempValues, contact);
            if (nameOperation != null) {
                ops.add(nameOperation.withValueBackReference(Data.RAW_CONTACT_ID, backRef).build());
            }
            if (!TextUtils.isEmpty(profile.getAvatarUrl())) {
                Builder smallAvatarOperation = buildDataOperation(tempValues,
                        profile.getAvatarUrl(),
                        smallAvatarType);
                if (smallAvatarOperation != null) {
                    ops.add(smallAvatarOperation.withValueBackReference(Data.RAW_CONTACT_ID, backRef).build());
                }
            }
        }

        // On insert the large image depends only on the contact's image URL. The update path below
        // additionally requires a profile before it creates this row.
        if (!TextUtils.isEmpty(contact.getImageUrl())) {
            Builder b = buildDataOperation(tempValues, contact.getImageUrl(),
                    largeAvatarType);
            if (b != null) {
                ops.add(b.withValueBackReference(
                        Data.RAW_CONTACT_ID, backRef).build());
            }
        }
        return ops;
    }

    /**
     * Reconciles one existing data row with a new value. An empty new value deletes the row, an
     * equal value returns null meaning no change, and any other value updates DATA1. Example: old
     * 'a.png' and new 'b.png' gives an update to 'b.png'; old 'a.png' and new null gives a delete.
     */
    private static ContentProviderOperation buildDataChangeOperation(
            ContentValues tempValues, String oldValue, String newValue,
            Uri dataUri) {
        Builder builder;

        if (!TextUtils.isEmpty(newValue)) {
            if (newValue.equals(oldValue))
                return null;

            tempValues.clear();
            tempValues.put(Data.DATA1, newValue);
            builder = newUpdateOperation(dataUri, false).withValues(tempValues);
        } else
            builder = newDeleteOperation(dataUri, false);

        return builder.build();
    }

    @Override
    protected ArrayList<ContentProviderOperation> buildUpdateOperations(
            Person contact, long rawContactId) {
        // Changes each of the raw contact's existing data rows in place where it differs from the
        // contact. Afterwards, each kind of row that was not seen is inserted with RAW_CONTACT_ID
        // as a plain value, because the raw contact already exists and no back reference is
        // needed.
        ArrayList<ContentProviderOperation> ops = super.buildUpdateOperations(
                contact, rawContactId);

        ContentValues tempValues = new ContentValues();

        Profile profile = contact.getProfile();

        // Columns 0, 2 and 3 of the shared data projection are read below as the row id, the MIME
        // type and the first data value.
        Cursor c = getResolver().query(Data.CONTENT_URI,
                AbstractContactSync.DataProjection.dataColumns,
                Data.RAW_CONTACT_ID + "=?",
                new String[] {
                    String.valueOf(rawContactId)
                }, null);

        // These flags record which kinds of row exist and decide the inserts after the loop. Each
        // flag is set even when its row needed no change.
        boolean hasName = false, hasStatus = false, hasAvatar = false, hasBigImage = false;
        try {
            if (c != null) {
                while (c.moveToNext()) {
                    long id = c.getLong(0);
                    String type = c.getString(2);
                    Uri uri = ContentUris.withAppendedId(Data.CONTENT_URI, id);

                    if (StructuredName.CONTENT_ITEM_TYPE.equals(type)) {
                        String name;
                        // The display name wins; the user name is used when the display name is
                        // empty.
                        if (!TextUtils.isEmpty(profile.getDisplayName()))
                            name = profile.getDisplayName();
                        else
                            name = profile.getUserName();
                        // Only a differing name produces an update, so an unchanged name adds no
                        // operation.
                        if (!c
                                .getString(3)
                                .equals(name)) {
                            tempValues.clear();
                            tempValues.put(Data.DATA1, name);
                            ops
                                    .add(newUpdateOperation(
                                            uri, false)
                                            .withValues(
                                                    tempValues)
                                            .build());
                        }
                        hasName = true;

                    }
                    else if (getMimeType().equals(type)) {
                        long dataId = c.getLong(0);
                        // For the profile row, an empty nickname deletes it. Otherwise the
                        // nickname is updated if it changed, and when the feed has text a status
                        // update keyed by this row's id is inserted, whether or not the status
                        // changed.
                        if (!TextUtils.isEmpty(profile.nickname)) {
                            String oldNick = c
                                    .getString(3);
                            if (!profile.nickname.equals(oldNick)) {
                                tempValues.clear();
                                tempValues.put(Data.DATA1, profile.nickname);

                                ops.add(newUpdateOperation(uri,
                                        false).withValues(tempValues)
                                        .build());
                            }

                            Feed feed = contact.getFeed();
                            if (feed != null
                                    && !TextUtils.isEmpty(feed
                                            .getText())) {
                                tempValues.clear();
                                tempValues.put(
                                        StatusUpdates.DATA_ID,
                                        Long.valueOf(dataId));
                                tempValues.put(
                                        StatusUpdates.STATUS,
                                        feed.getText());
                                tempValues.put(
                                        StatusUpdates.STATUS_TIMESTAMP,
                                        Long.valueOf(feed
                                                .getTimestamp()));
                                tempValues.put(
                                        StatusUpdates.STATUS_LABEL,
                                        R.string.twitter_client_name);
                                tempValues
                                        .put(
                                                StatusUpdates.STATUS_ICON,
                                                R.drawable.icon_launcher_twitter);
                                tempValues.put(
                                        StatusUpdates.STATUS_RES_PACKAGE,
                                        getContext()
                                                .getPackageName());
                                Builder bStatusUpdate = newInsertOperation(
                                        StatusUpdates.CONTENT_URI,
                                        false)
                                        .withValues(
                                                tempValues);
                                ops.add(bStatusUpdate.build());
                            }
                        } else
                            ops.add(newDeleteOperation(uri, false)
                                    .build());

                        // Set whether the row was kept or deleted, so no second profile row is
                        // inserted below.
                        hasStatus = true;

                    } else if (smallAvatarType.equals(type)) {
                        // The small avatar row is compared with the profile avatar URL, and the
                        // large image row with the contact image URL; an empty URL removes the
                        // row.
                        ContentProviderOperation operation = buildDataChangeOperation(
                                tempValues,
                                c.getString(3), profile.getAvatarUrl(),
                                uri);
                        if (operation != null)
                            ops.add(operation);

                        hasAvatar = true;

                    } else if (largeAvatarType.equals(type)) {
                        ContentProviderOperation operation = buildDataChangeOperation(
                                tempValues,
                                c.getString(3),
                                contact.getImageUrl(), uri);
                        if (operation != null)
                            ops.add(operation);

                        hasBigImage = true;
                    }
                }
            }
        } finally {
            // Closing in finally releases the cursor even when building an operation throws.
            if (c != null)
                c.close();
        }

        // Missing rows are created only when a profile exists. The profile row also needs a
        // non-empty nickname, matching the delete rule above.
        if (!hasName && profile != null) {
            Builder operation = buildNameOperation(tempValues, contact);
            if (operation != null) {
                ops.add(operation.withValue(Data.RAW_CONTACT_ID, rawContactId)
                        .build());
            }
        }

        if (!hasStatus && profile != null
                && !TextUtils.isEmpty(profile.nickname)) {
            Builder operation = buildProfileOperation(tempValues, profile);
            if (operation != null) {
                ops.add(operation.withValue(Data.RAW_CONTACT_ID,
                        rawContactId).build());
            }
        }

        if (!hasAvatar && profile != null && !TextUtils.isEmpty(profile.getAvatarUrl())) {
            Builder b = buildDataOperation(tempValues, profile.getAvatarUrl(),
                    smallAvatarType);
            if (b != null) {
                ops.add(b.withValue(
                        Data.RAW_CONTACT_ID, rawContactId).build());
            }
        }

        if (!hasBigImage && profile != null
                && !TextUtils.isEmpty(contact.getImageUrl())) {
            Builder b = buildDataOperation(tempValues, contact.getImageUrl(),
                    largeAvatarType);
            if (b != null) {
                ops.add(b.withValue(Data.RAW_CONTACT_ID, rawContactId)
                        .build());
            }
        }

        return ops;
    }

    /**
     * Builds one Person per non-null user, keyed by the user's id string, then runs a purging
     * sync. Contacts of this account that are missing from the list are therefore deleted.
     */
    public void syncUsers(List<TwitterUser> twitterUsers) {
        List<Person> persons = new ArrayList<Person>();
        for (TwitterUser twitterUser : twitterUsers) {
            if (twitterUser != null) {
                Person person = new Person(twitterUser.getIdStr());
                Profile profile = person.getProfile();
                profile.setScreenName(twitterUser.getScreenName());
                if (!TextUtils.isEmpty(twitterUser.getName())) {
                    profile.setName(twitterUser.getName());
                }
                // The small avatar is the profile image URL. The large image is the same URL with
                // its first '_normal' removed, e.g. 'x/p_normal.jpg' becomes 'x/p.jpg'.
                if (!TextUtils.isEmpty(twitterUser.getProfileImageUrl()
                        .toString())) {
                    profile.setAvatarUrl(twitterUser.getProfileImageUrl().toString());
                    person.setImageUrl(profile.getAvatarUrl().replaceFirst(
                            "_normal",
                            ""));
                }
                // A feed is attached only when the status, its date and its decoded text all
                // exist; the timestamp is the date in milliseconds.
                if (twitterUser.getStatus() != null
                        && twitterUser.getStatus().getCreatedAt() != null
                        && twitterUser.getStatus().getDecodedText() != null) {
                    person
                            .setFeed(new Feed());
                    person.getFeed().setTimestamp(
                            twitterUser.getStatus().getCreatedAt().getTime());
                    person.getFeed().setText(
                            twitterUser.getStatus().getDecodedText());
                }
                persons.add(person);
            }
        }
        // Nothing is written unless the stored account username equals this syncer's account name;
        // a null username also stops the sync.
        TwitterAccount account = new TwitterAccount(getContext());
        if (account.getUsername() == null
                || !account.getUsername().equals(getAccountName())) {
            Log.d(TAG, "account name not equals");
            return;
        }
        syncContactsWithPurge(persons);
    }

    @Override
    public void syncContacts(List<Person> contacts, boolean purge) {
        // The purge flag decides whether existing contacts missing from the list are deleted.
        detectAndApplyChanges(contacts, purge);
    }

    /** Writes the signed-in user's login id into the device owner's profile. */
    public void setUserId(String userId) {
        insertLoginId(userId);
    }

    /**
     * Removes the login id that setUserId inserts.
     */
    public void onLogout() {
        deleteLoginId();
    }

    /**
     * Passes on whether this run changed anything; may throw OperationException.
     */
    public void setFinished(boolean hasChanged) throws OperationException {
        sendSyncFinished(hasChanged);
    }

    /**
     * Only the batch flush points in detectAndApplyChanges read this flag. A running sync stops
     * before its next batch, and the batches already applied remain.
     */
    public void cancel() {
        this.cancelled = true;
    }

    @Override
    public void syncContactsWithPurge(List<Person> contacts) {
        syncContacts(contacts, true);
    }

    /**
     * Step 1 loads this account's raw contacts keyed by source id. Step 2 sorts the snapshot into
     * inserts and updates, and leaves the unmatched rows to be deleted. Steps 3 to 5 apply the
     * deletes (only when purge is set), then the inserts, then the updates. A null snapshot does
     * nothing.
     */
    private void detectAndApplyChanges(List<Person> snapshot, boolean purge) {
        if (snapshot == null)
            return;

        HashMap<String, RawContactRef> currentContacts = new HashMap<String, RawContactRef>();

        DebugLog.debug(TAG, "start Step 1");

        Cursor cursor = null;
        boolean queryFailed = false;

        try {
            cursor = getResolver().query(
                    RawContacts.CONTENT_URI,
                    ProjectionColumns.PROJECTION,
                    RawContacts.ACCOUNT_TYPE + "=? AND "
                            + RawContacts.ACCOUNT_NAME
                            + "=?", new String[] {
                            getAccountType(), getAccountName()
                    }, null);

            // If two raw contacts share a source id, the later row replaces the earlier one in the
            // map, so only the later one is updated or deleted.
            if (cursor != null)
                while (cursor.moveToNext())
                    currentContacts.put(
                            cursor.getString(1),
                            new RawContactRef(
                                    cursor
                                            .getLong(0),
                                    cursor
                                            .getString(2)));
        } catch (Exception e) {
            DebugLog.warnWithException(TAG,
                    "Failed to retrieve old contacts from DB", e);
        } finally {
            if (cursor != null)
                cursor.close();
            else {
                DebugLog
                        .warning(TAG,
                                "Failed to retrieve old contacts from DB!");
                queryFailed = true;
            }
        }

        if (queryFailed) {
            return;
        }
        DebugLog.info(TAG, "Detecting changes by comparing " + snapshot.size()
                + " new contacts to " + currentContacts.size()
                + " existing contacts...");

        DebugLog.debug(TAG, "start Step 2");

        List<Person> insert = new ArrayList<Person>();
        HashMap<Long, Person> update = new HashMap<Long, Person>();

        for (Person contact : snapshot) {
            // Matched entries are removed so that, after the loop, the map holds only contacts
            // absent from the snapshot. If an id appears twice in the snapshot, its second copy
            // finds the entry gone and is queued as an insert.
            RawContactRef rawContact = currentContacts.get(contact.getId());
            if (rawContact == null) {
                // New contact
                insert.add(contact);
            }
            else { // Pre-existing contact
                String oldsync = rawContact.getSyncState();
                String newsync = computeSyncState(contact);
                // A null state or a different stored hash queues an update. The map is keyed by
                // raw contact id, so a repeated id keeps only the last contact.
                if (newsync == null || !newsync.equals(oldsync))
                    update.put(rawContact.getContactId(), contact);

                currentContacts.remove(contact.getId());
            }
        }

        DebugLog
                .info(
                        TAG,
                        String
                                .format(
                                        "%d d (purge=%b), %d i, and %d u will be made for contacts.",
                                        purge ? currentContacts.size() : 0,
                                        purge, insert.size(), update.size()));

        DebugLog.debug(TAG, "start Step 3");

        if (purge && currentContacts.size() > 0) {
            ArrayList<ContentProviderOperation> op;
            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
            int count = 0;
            long delete = 0;
            int total = currentContacts.size();

            for (RawContactRef oldContact : currentContacts.values()) {
                // ops.size() is the index the next operation will have in the current batch and
                // serves as the back reference base. Clearing ops after each apply resets indices
                // to 0, so back references stay inside one batch.
                op = buildDeleteOperations(oldContact.getContactId(), ops.size());
                ops.addAll(op);
                delete += op.size();
                count++;
                total--;
                // A batch is flushed when the last item has been added or when the operation count
                // reaches the limit. With a limit of 100 and 3 operations per contact, flushes
                // happen after 34 contacts (102 operations) and again at the end. A batch can
                // therefore exceed the limit by one contact's operations.
                if (total <= 0 || ops.size() >= getDeleteBatchSize()) {
                    // Cancelling returns at once: this batch and the later steps are skipped, and
                    // earlier batches stay applied.
                    if (this.cancelled) {
                        ops.clear();
                        return;
                    } else {
                        applyContactsOperations(ops);
                        ops.clear();
                    }
                }
            }
            DebugLog.info(TAG, "  processed " + delete
                    + " operations for " + count
                    + " DELETED contacts (avg: "
                    + (count == 0 ? 0 : (delete / count)) + ")");
        }

        DebugLog.debug(TAG, "start Step 4");

        if (insert.size() > 0) {
            ArrayList<ContentProviderOperation> op;
            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
            int count = 0;
            long insertOpCount = 0;
            int total = insert.size();

            for (Person contact : insert) {
                // Same batch-relative back reference as the delete step: the new raw contact's
                // insert lands at this index.
                op = buildInsertOperations(contact, ops.size());
                ops.addAll(op);
                insertOpCount += op.size();
                count++;
                total--;
                if (total <= 0 || ops.size() >= insertBatchSize) {
                    if (this.cancelled) {
                        ops.clear();
                        return;
                    } else {
                        applyContactsOperations(ops);
                        ops.clear();
                    }
                }
            }

            DebugLog.info(TAG, "  processed " + insertOpCount
                    + " operations for " + count
                    + " NEW contacts (avg: "
                    + (count == 0 ? 0 : (insertOpCount / count)) + ")");
        }

        DebugLog.debug(TAG, "start Step 5");

        if (update.size() > 0) {
            long id;
            ArrayList<ContentProviderOperation> op;
            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
            int count = 0;
            long updateOpCount = 0;
            int total = update.size();

            // HashMap order is unspecified, so updates are applied in no fixed order.
            for (Map.Entry<Long, Person> contact : update
                    .entrySet()) {
                id = contact.getKey();
                op = buildUpdateOperations(contact.getValue(), id);
                ops.addAll(op);
                updateOpCount += op.size();
                count++;
                total--;
                if (total <= 0 || ops.size() >= updateBatchSize) {
                    if (this.cancelled) {
                        ops.clear();
                        return;
                    } else {
                        applyContactsOperations(ops);
                        ops.clear();
                    }
                }
            }
            DebugLog.info(TAG, "  processed " + updateOpCount
                    + " operations for " + count
                    + " UPDATE contacts (avg: "
                    + (count == 0 ? 0 : (updateOpCount / count)) + ")");
        }
    }

    public static interface ProjectionColumns {
        /**
         * Order matters: detectAndApplyChanges reads index 0 as the raw contact id, 1 as the
         * source id and 2 as the stored sync state.
         */
        public static final String[] PROJECTION = new String[] {
                RawContacts._ID, RawContacts.SOURCE_ID, RawContacts.SYNC1
        };
    }

    /**
     * first holds RawContacts._ID and second holds the SYNC1 value.
     */
    private static final class RawContactRef extends Pair<Long, String> {
        public RawContactRef(Long contactId, String syncState) {
            super(contactId, syncState);
        }

        public long getContactId() {
            return first;
        }

        public String getSyncState() {
            return second;
        }
    }

    /**
     * Inserts one Settings row marking this account's contacts that have no group membership as
     * visible. It is skipped when the account name or type is empty.
     */
    public void createSettings() {
        if (TextUtils.isEmpty(getAccountName())
                || TextUtils.isEmpty(getAccountType()))
            return;
        ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newInsert(Settings.CONTENT_URI);
        ContentValues values = new ContentValues();
        values.put(Settings.ACCOUNT_NAME, getAccountName());
        values.put(Settings.ACCOUNT_TYPE, getAccountType());
        values.put(Settings.UNGROUPED_VISIBLE, 1);
        builder.withValues(values);
        operationList.add(builder.build());
        applyContactsOperations(operationList);
        operationList.clear();
    }
}
