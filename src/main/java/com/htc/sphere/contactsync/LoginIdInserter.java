/*
 * Adds, on a background thread, one login-id data row to the device owner's local profile raw
 * contact in a single batch whose first step asserts that no matching row exists yet.
 */
package com.htc.sphere.contactsync;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import java.util.ArrayList;

class LoginIdInserter extends Thread
{
    final AbstractContactSync owner;
    final String loginId;

    LoginIdInserter(AbstractContactSync that, String loginId)
    {
        owner = that;
        this.loginId = loginId;
    }

    @Override
    public void run()
    {
        // Returns -1 when no local profile raw contact is found.
        long rawContactId = owner.findProfileRawContactId();
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        ContentValues values = new ContentValues();
        StringBuilder query = new StringBuilder();

        // The assert query comes first so that, if matching rows exist, applyBatch throws before
        // the insert and applyContactsOperations only logs the failure.
        ContentProviderOperation.Builder builder = ContentProviderOperation.newAssertQuery(AbstractContactSync.profileDataUri);
        query.append(RawContacts.ACCOUNT_TYPE).append("=? AND ").append(RawContacts.ACCOUNT_NAME).append("=? AND ")
                .append(RawContacts.SOURCE_ID).append("=? AND ").append(Data.MIMETYPE).append("=?");
        builder.withSelection(query.toString(), new String[]
        { com.htc.sphere.common.Constants.SyncConstants.RawContactKeys.ACCOUNT_TYPE,
                com.htc.sphere.common.Constants.SyncConstants.RawContactKeys.ACCOUNT_NAME,
                com.htc.sphere.common.Constants.SyncConstants.RawContactKeys.SOURCE_ID, owner.loginMimeType });
        // An expected count of 0 means the batch fails when even one matching row is found.
        builder = builder.withExpectedCount(0).withYieldAllowed(true);
        ops.add(builder.build());

        values.clear();
        values.put(Data.MIMETYPE, owner.loginMimeType);
        values.put(Data.DATA1, loginId);
        values.put(Data.RAW_CONTACT_ID, rawContactId);
        // Built through the owner's helper, so the insert carries the sync-adapter flag while the
        // assert query does not.
        builder = AbstractContactSync.newInsertOperation(AbstractContactSync.profileDataUri, false);
        builder.withValues(values);
        builder.withYieldAllowed(false);
        ops.add(builder.build());

        owner.applyContactsOperations(ops);
        ops.clear();

        // Logged whether or not the batch succeeded, because applyContactsOperations reports
        // failures only in the log.
        Log.i(owner.tag, "MIME_LOGIN_ID inserted for " + owner.accountType);
    }
}
