/*
 * Deletes, on a background thread, every profile data row whose MIME type equals the owner's
 * loginMimeType, logging the deleted count or catching and logging any failure.
 */
package com.htc.sphere.contactsync;

import android.provider.ContactsContract;
import android.util.Log;

class LoginIdDeleter extends Thread
{
    final AbstractContactSync owner;

    LoginIdDeleter(AbstractContactSync that)
    {
        owner = that;
    }

    @Override
    public void run()
    {
        try
        {
            // This URI has no sync-adapter flag added.
            int count = owner.resolver.delete(AbstractContactSync.profileDataUri, ContactsContract.Data.MIMETYPE + "=?",
                    new String[]
                    { owner.loginMimeType });
            Log.i(owner.tag, "MIME_LOGIN_ID deleted for " + owner.accountType + " numDeleted=" + count);
        } catch (Exception e)
        {
            Log.w(owner.tag, "Failed to deleteLoginUserId!", e);
        }
    }
}
