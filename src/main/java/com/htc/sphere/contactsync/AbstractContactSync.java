/*
 * Mirrors a list of Person objects into the contacts provider as raw contacts owned by one
 * account, and manages a login-id data row on the device owner's profile. syncContacts loads the
 * account's existing raw contacts keyed by SOURCE_ID, compares each person's computeSyncState
 * value with the stored SYNC1 value, and sorts people into new, changed and stale sets. Each set
 * is turned into operations by the overridable build*Operations methods and applied in batches
 * through applyContactsOperations. Every URI built by the helpers carries the sync-adapter caller
 * flag. The login-id insert and delete run on separate threads that read this object's resolver,
 * tag, accountType and loginMimeType directly.
 */
package com.htc.sphere.contactsync;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.htc.sphere.data.Person;
import com.htc.sphere.data.Profile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractContactSync
{
    public interface DataProjection
    {
        public static final String[] dataColumns = new String[] { Data._ID, RawContacts.SOURCE_ID, Data.MIMETYPE, Data.DATA1,
                Data.DATA2, Data.DATA3, Data.DATA4 };
    }

    public interface RawContactProjection
    {
        /**
         * The column order matters: detectAndApplyChanges reads index 0 as the raw contact id, 1
         * as SOURCE_ID and 2 as SYNC1.
         */
        public static final String[] rawContactColumns = new String[] { RawContacts._ID, RawContacts.SOURCE_ID, RawContacts.SYNC1 };
    }

    /**
     * first holds the raw contact _ID, and second holds that row's SYNC1 value (column 2 of
     * RawContactProjection).
     */
    private static final class ExistingContact extends Pair<Long, String>
    {
        public ExistingContact(Long id, String syncState)
        {
            super(id, syncState);
        }

        /**
         * Unboxes first, so an ExistingContact built with a null id would throw
         * NullPointerException here.
         */
        public long getId()
        {
            return first.longValue();
        }

        public String getSyncState()
        {
            return second;
        }

    }

    static final Uri profileDataUri;
    static
    {
        // Data rows that belong to the device owner's profile; the login-id threads read and write
        // through this URI.
        profileDataUri = Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI, "data");
    }

    /**
     * Package-visible and used as the log tag by LoginIdDeleter and LoginIdInserter as well.
     */
    String tag = AbstractContactSync.class.getSimpleName();
    protected Context context;
    protected ContentResolver resolver;
    protected final String accountType;
    protected final String accountName;
    protected final String mimeType;
    protected final String loginMimeType;
    protected final String data2;
    /**
     * The three batch sizes count operations, not contacts; a pending batch is applied once its
     * operation list reaches the size or the last entry of a set has been handled.
     */
    protected final int deleteBatchSize;

    protected final int insertBatchSize;

    protected final int updateBatchSize;

    public AbstractContactSync(Context ctx, String accountType, String accountName, String mimeType,
            String loginMimeType, String data2)
    {
        // Uses 50 as the delete, insert and update batch size.
        this(ctx, accountType, accountName, mimeType, loginMimeType, data2, 50, 50, 50);
    }

    public AbstractContactSync(Context ctx, String accountType, String accountName, String mimeType,
            String loginMimeType, String data2, int delete, int insert, int update)
    {
        this.context = ctx;
        // The resolver is fetched once here, so ctx must be non-null.
        this.resolver = this.context.getContentResolver();

        this.accountType = accountType;
        this.accountName = accountName;
        this.mimeType = mimeType;
        this.loginMimeType = loginMimeType;
        this.data2 = data2;

        this.deleteBatchSize = delete;
        this.insertBatchSize = insert;
        this.updateBatchSize = update;

    }

    /**
     * Returns null when person or its profile is null; otherwise it clears the caller's values and
     * builds a StructuredName insert whose display name falls back to profile.name when
     * displayName is empty. No raw contact id is set, so the caller must add one, for example as a
     * back reference.
     */
    protected static final ContentProviderOperation.Builder buildNameOperation(ContentValues values, Person person)
    {
        ContentProviderOperation.Builder builder = null;
        if (person != null && person.getProfile() != null)
        {
            Profile profile = person.getProfile();
            values.clear();
            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
            values.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
                    !TextUtils.isEmpty(profile.displayName) ? profile.displayName : profile.name);
            builder = newInsertOperation(ContactsContract.Data.CONTENT_URI, false).withValues(values);
        }

        return builder;
    }

    /**
     * Returns null when either data1 or mimeType is empty, so callers must check for null before
     * building; like the other data builders, it leaves the raw contact id to the caller.
     */
    protected static final ContentProviderOperation.Builder buildDataOperation(ContentValues values, String data1, String mimeType)
    {
        ContentProviderOperation.Builder builder = null;
        if (TextUtils.isEmpty(data1) || TextUtils.isEmpty(mimeType))
            return builder;
        values.clear();
        values.put(ContactsContract.Data.MIMETYPE, mimeType);
        values.put(ContactsContract.Data.DATA1, data1);
        builder = newInsertOperation(ContactsContract.Data.CONTENT_URI, false).withValues(values);

        return builder;
    }

    protected static final ContentProviderOperation.Builder newInsertOperation(Uri uri, boolean yieldAllowed)
    {
        // Raw contact inserts pass yieldAllowed true and data inserts pass false, so the provider
        // may only yield between one contact's group of operations and the next.
        return ContentProviderOperation.newInsert(withSyncAdapterParam(uri)).withYieldAllowed(yieldAllowed);
    }

    protected static final Uri withSyncAdapterParam(Uri uri)
    {
        // With CALLER_IS_SYNCADAPTER set to true the provider treats the change as coming from the
        // sync adapter, so rows are not marked dirty and deletes remove rows outright.
        return uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
    }

    /**
     * Returns -1 when either lookup finds nothing. The first query finds the profile contact by
     * its lookup key; the second picks that contact's raw contact with no account name, type or
     * data set, which is the local profile row.
     */
    long findProfileRawContactId()
    {
        long contactId = -1;
        long rawContactId = -1;

        Cursor c = resolver.query(ContactsContract.Profile.CONTENT_URI, new String[]
        { ContactsContract.Profile._ID }, ContactsContract.Profile.LOOKUP_KEY + " =?", new String[]
        { "profile" }, null);
        if (c != null)
        {
            if( c.moveToNext() )
            {
                contactId = c.getLong(0);
            }
            c.close();
        }

        // isProfileId is false for the -1 default, so the raw contact query runs only when a
        // profile contact was found.
        if (ContactsContract.isProfileId(contactId))
        {
            StringBuilder selection = new StringBuilder();
            selection.append(RawContacts.ACCOUNT_NAME).append(" IS NULL ").append(" AND ").append(RawContacts.ACCOUNT_TYPE)
                    .append(" IS NULL ").append(" AND ");
            selection.append(RawContacts.DATA_SET).append(" IS NULL ").append(" AND ");
            selection.append(RawContacts.CONTACT_ID).append(" = ").append(contactId);

            c = resolver.query(ContactsContract.Profile.CONTENT_RAW_CONTACTS_URI, new String[]
            { ContactsContract.Profile._ID }, selection.toString(), null, null);
            if (c != null)
            {
                if( c.moveToNext() )
                {
                    rawContactId = c.getLong(0);
                }
                c.close();
            }
        }
        return rawContactId;
    }

    protected static final ContentProviderOperation.Builder newUpdateOperation(Uri uri, boolean yieldAllowed)
    {
        return ContentProviderOperation.newUpdate(withSyncAdapterParam(uri)).withYieldAllowed(yieldAllowed);
    }

    /**
     * The value is stored in SYNC1; when it equals the stored value the contact counts as
     * unchanged, and a null result always counts as changed.
     */
    abstract protected String computeSyncState(Person person);

    /**
     * The default emits a single delete of the raw contact. A subclass may return null or an empty
     * list, and the caller then skips that contact.
     */
    protected ArrayList<ContentProviderOperation> buildDeleteOperations(long rawContactId, int backRefID)
    {
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        Uri rawUri = ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawContactId);
        operations.add(newDeleteOperation(rawUri, true).build());

        return operations;
    }

    protected static final ContentProviderOperation.Builder newDeleteOperation(Uri uri, boolean yieldAllowed)
    {
        return ContentProviderOperation.newDelete(withSyncAdapterParam(uri)).withYieldAllowed(yieldAllowed);
    }

    /**
     * backRefID must be the index this raw contact insert will have in the applied batch;
     * detectAndApplyChanges passes the batch size before appending, so with 4 operations already
     * queued the raw contact sits at index 4 and the profile data row references 4.
     */
    protected ArrayList<ContentProviderOperation> buildInsertOperations(Person person, int backRefID)
    {
        Profile profile = person.getProfile();
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        ContentValues values = new ContentValues();

        // Build raw contact row.
        values.clear();
        values.put(RawContacts.ACCOUNT_TYPE, accountType);
        values.put(RawContacts.ACCOUNT_NAME, accountName);
        values.put(RawContacts.SOURCE_ID, person.id);
        values.put(RawContacts.SYNC1, computeSyncState(person));
        values.put(RawContacts.VERSION, 1);

        operations.add(newInsertOperation(RawContacts.CONTENT_URI, true).withValues(values).build());

        // A person without a profile gets only the raw contact row.
        if (profile != null)
        {
            ContentProviderOperation.Builder builder = buildProfileOperation(values, profile).withValueBackReference(
                    ContactsContract.Data.RAW_CONTACT_ID, backRefID);
            operations.add(builder.build());
        }

        return operations;
    }

    /**
     * Fills DATA1 with the profile id, DATA2 with this instance's fixed data2 and DATA3 with the
     * display name; no raw contact id is set, so the caller must attach one.
     */
    protected final ContentProviderOperation.Builder buildProfileOperation(ContentValues values, Profile profile)
    {
        values.clear();
        values.put(ContactsContract.Data.DATA1, profile.id);
        values.put(ContactsContract.Data.DATA2, data2);
        values.put(ContactsContract.Data.DATA3, profile.displayName);
        values.put(ContactsContract.Data.MIMETYPE, mimeType);
        return newInsertOperation(ContactsContract.Data.CONTENT_URI, false).withValues(values);
    }

    /**
     * The default rewrites only SYNC1 on the existing raw contact, which makes the next sync see
     * this person as unchanged; data rows are left as they are.
     */
    protected ArrayList<ContentProviderOperation> buildUpdateOperations(Person person, long rawContactId)
    {
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        ContentValues contentValues = new ContentValues();

        String newHash = computeSyncState(person);
        Uri rawUri = ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawContactId);

        contentValues.clear();
        contentValues.put(RawContacts.SYNC1, newHash);
        operations.add(newUpdateOperation(rawUri, true).withValues(contentValues).build());

        return operations;
    }

    protected String getAccountName()
    {
        return accountName;
    }

    public void insertLoginId(String loginId)
    {
        // Starts a new thread on each call and returns at once; nothing orders it against
        // deleteLoginId.
        new LoginIdInserter(this, loginId).start();
    }

    protected void applyContactsOperations(ArrayList<ContentProviderOperation> ops)
    {
        applyOperations(ops, ContactsContract.AUTHORITY);
    }

    /**
     * Does nothing when the resolver, the list or its contents are missing. Failures are logged
     * and never thrown, and for batch or remote errors every operation is logged with its index so
     * the failing step can be found.
     */
    protected void applyOperations(ArrayList<ContentProviderOperation> ops, String authority)
    {
        if (resolver != null && ops != null && ops.size() != 0)
        {
            try
            {
                resolver.applyBatch(authority, ops);
            } catch (OperationApplicationException e)
            {
                Log.w(tag, "applyOperations for " + authority + " failed!", e);
                int i = 0;
                for (int count = ops.size(); i < count; i++)
                {
                    Log.w(tag, String.format("#%d: %s", i, ops.get(i).toString()));
                }
            } catch (RemoteException e)
            {
                Log.w(tag, "applyOperations for " + authority + " failed!", e);
                int i = 0;
                for (int count = ops.size(); i < count; i++)
                {
                    Log.w(tag, String.format("#%d: %s", i, ops.get(i).toString()));
                }
            } catch (Exception e)
            {
                Log.w(tag, "Failed to applyOperations!", e);
            }
        }
    }

    /**
     * Returns at once on a null list, leaving the provider untouched.
     */
    private void detectAndApplyChanges(List<Person> persons, boolean deleteStale)
    {
        if (persons == null)
            return;

        HashMap<String, ExistingContact> oldContacts = new HashMap<String, ExistingContact>();

        Cursor cursor = null;
        try
        {
            cursor = resolver.query(RawContacts.CONTENT_URI,
                    RawContactProjection.rawContactColumns,
                    RawContacts.ACCOUNT_TYPE + "=? AND " + RawContacts.ACCOUNT_NAME + "=?",
                    new String[]
                    { accountType, accountName }, null);
            if (cursor != null)
            {
                while (cursor.moveToNext())
                {
                    // Rows are keyed by SOURCE_ID; if two rows share a source id the later one
                    // replaces the earlier, which is then neither updated nor deleted.
                    oldContacts.put(cursor.getString(1), new ExistingContact(cursor.getLong(0), cursor.getString(2)));
                }
            }
        } catch (Exception e)
        {
            Log.w(tag, "Failed to retrieve old contacts from DB", e);
        } finally
        {
            // A null cursor, from a null query result or an exception before assignment, stops the
            // whole sync here. If the exception happens while reading rows, the cursor is non-null
            // and the sync continues with the rows read so far.
            if (cursor != null)
            {
                cursor.close();
                cursor = null;
            } else
            {
                Log.w(tag, "Failed to retrieve old contacts from DB!");
                return;
            }

        }

        Log.i(tag, "Detecting changes by comparing " + persons.size() + " new contacts"
                + " to " + oldContacts.size() + " existing contacts...");

        List<Person> isNew = new ArrayList<Person>();
        HashMap<Long, Person> isChanged = new HashMap<Long, Person>();
        for (Person person : persons)
        {
            // A person whose id is not in the map is new. A matched person is removed from the
            // map, so what remains afterwards is stale; a second person with the same id then
            // finds no entry and is treated as new.
            ExistingContact existingContact = oldContacts.get(person.id);
            if (existingContact == null)
            {
                isNew.add(person);
                continue;
            }
            String newHash = computeSyncState(person);
            // Changed entries are keyed by raw contact id so the update can target the row
            // directly.
            if (newHash == null || !newHash.equals(existingContact.getSyncState()))
            {
                isChanged.put(existingContact.getId(), person);
            }
            oldContacts.remove(person.id);
        }

        Log.i(tag, String.format("%d d (purge=%b), %d i, and %d u will be made for contacts.",
                deleteStale ? oldContacts.size() : 0, deleteStale, isNew.size(), isChanged.size()));

        // Stale contacts are removed only when deleteStale is set; otherwise they are only counted
        // in the log as zero.
        if (deleteStale && oldContacts.size() > 0)
        {
            ArrayList<ContentProviderOperation> deleteOps = new ArrayList<ContentProviderOperation>();

            // leftEntries counts contacts not yet handled. With 120 stale contacts, one delete
            // each and a batch size of 50, batches are applied after 50, 100 and finally 120
            // operations, the last when leftEntries reaches zero.
            int leftEntries = oldContacts.size();
            int pendingDeleted = 0;
            for (ExistingContact existingContact : oldContacts.values())
            {
                // Passes the current batch size as the back-reference index, matching where this
                // contact's first operation will land.
                List<ContentProviderOperation> ops = buildDeleteOperations(existingContact.getId(), deleteOps.size());
                if (ops == null || ops.size() == 0)
                    continue;
                deleteOps.addAll(ops);
                pendingDeleted += ops.size();
                leftEntries--;
                // Because the check runs only after a whole contact's operations are added, one
                // contact's operations never split across two batches, and a batch can exceed the
                // size by one contact's worth.
                if (leftEntries > 0 && deleteOps.size() < deleteBatchSize)
                {
                    // too few
                    continue;
                }
                applyContactsOperations(deleteOps);
                deleteOps.clear();
            }
            // The average uses integer division, so 7 operations for 3 contacts shows 2.
            Log.i(tag, "  processed " + pendingDeleted + " operations for " + oldContacts.size()
                    + " DELETED contacts (avg: " + ((oldContacts.size() == 0) ? 0 : (pendingDeleted / oldContacts.size()))
                    + ")");
        }

        if (isNew.size() > 0)
        {
            ArrayList<ContentProviderOperation> insertOps = new ArrayList<ContentProviderOperation>();

            int leftEntries = isNew.size();
            int pendingInserted = 0;
            for (Person person : isNew)
            {
                // The batch is cleared only between contacts, so back references from
                // insertOps.size() always point into the batch that is applied.
                List<ContentProviderOperation> ops = buildInsertOperations(person, insertOps.size());
                if (ops == null || ops.size() == 0)
                    continue;
                insertOps.addAll(ops);
                pendingInserted += ops.size();
                leftEntries--;
                if (leftEntries > 0 && insertOps.size() < insertBatchSize)
                {
                    // too few
                    continue;
                }
                applyContactsOperations(insertOps);
                insertOps.clear();
            }
            Log.i(tag, "  processed " + pendingInserted + " operations for " + isNew.size()
                    + " NEW contacts (avg: " + ((isNew.size() == 0) ? 0 : (pendingInserted / isNew.size())) + ")");
        }

        if (isChanged.size() > 0)
        {
            ArrayList<ContentProviderOperation> updateOps = new ArrayList<ContentProviderOperation>();

            int leftEntries = isChanged.size();
            int pendingUpdated = 0;
            // isChanged is a HashMap, so updates are applied in no particular order.
            for (Map.Entry<Long, Person> entry : isChanged.entrySet())
            {
                long rawContactId = entry.getKey().longValue();
                Person person = entry.getValue();
                List<ContentProviderOperation> ops = buildUpdateOperations(person, rawContactId);
                if (ops == null || ops.size() == 0)
                    continue;
                updateOps.addAll(ops);
                pendingUpdated += ops.size();
                leftEntries--;
                if (leftEntries > 0 && updateOps.size() < updateBatchSize)
                {
                    // too few
                    continue;
                }
                applyContactsOperations(updateOps);
                updateOps.clear();
            }
            Log.i(tag, "  processed " + pendingUpdated + " operations for " + isChanged.size()
                    + " UPDATE contacts (avg: "
                    + ((isChanged.size() == 0) ? 0 : (pendingUpdated / isChanged.size())) + ")");
        }
    }

    public void syncContacts(List<Person> persons, boolean deleteOldData)
    {
        // Runs on the calling thread and performs provider queries and batches, so it blocks until
        // all three sets are processed.
        detectAndApplyChanges(persons, deleteOldData);
    }

    public void sendSyncFinished(boolean hasChanged)
    {
        if( context != null )
        {
            // The broadcast carries whether anything changed and the account type, and only
            // receivers holding the given permission get it.
            Intent intent = new Intent("com.htc.opensense.provider.intent.ACTION_SYNC_CONTACTS");
            intent.putExtra("com.htc.opensense.provider.intent.EXTRA_RESULT", hasChanged)
                  .putExtra("com.htc.opensense.provider.intent.EXTRA_ACCOUNT_TYPE", accountType);
            context.sendBroadcast(intent, "com.htc.sense.permission.socialplugins.USE_SOCIAL_COMPONENT");
            Log.i(tag, "Send finish intent to ContactProvider for " + accountType + ": " + hasChanged);
        }

    }

    public void syncContactsWithPurge(List<Person> persons)
    {
        // Same as syncContacts with deleteOldData true, so raw contacts of this account missing
        // from persons are deleted.
        syncContacts(persons, true);
    }

    protected Context getContext()
    {
        return context;
    }

    protected ContentResolver getResolver()
    {
        return resolver;
    }

    protected String getAccountType()
    {
        return accountType;
    }

    protected String getMimeType()
    {
        return mimeType;
    }

    protected int getDeleteBatchSize()
    {
        return deleteBatchSize;
    }

    public void deleteLoginId()
    {
        // Runs on a new thread and returns at once.
        new LoginIdDeleter(this).start();
    }
}
