/*
 * Work run on its own thread by AccountService.deleteContacts that deletes Twitter contacts for
 * one account name, or all of them, using the service as context.
 */
package com.htc.htctwitter.service;

import android.text.TextUtils;

import com.htc.htctwitter.TwitterAccountUtils;

class DeleteContactTask extends TwitterAccountUtils.Task<String>
{
    final AccountService service;
    
    DeleteContactTask(final AccountService service, final String username)
    {
        super(username);
        
        this.service = service;
    }
    
    /**
     * A null or empty name deletes all contacts rather than none; value is cleared afterwards so
     * the task holds no name once done.
     */
    @Override
    public void run()
    {
        TwitterAccountUtils.DebugLog.debug(AccountService.logTag, "deleteContacts start");

        if (!TextUtils.isEmpty(this.value)) {
            TwitterAccountUtils.deleteContactsByAccount(service, this.value);
        } else {
            TwitterAccountUtils.deleteAllContacts(service);
        }

        this.value = null;
        
        TwitterAccountUtils.DebugLog.debug(AccountService.logTag, "deleteContacts finished");
    }
}
