/*
 * Serves People You Know requests for the signed-in Twitter account through a bound service
 * interface. onBind builds a TwitterAccount and returns no binder when it is not authorized. It
 * reuses the cached binder only while that binder holds an equal account. The binder reports
 * friend-request calls as unsupported, looks up friend suggestions in batches through
 * TwitterApiWrapper, calls befriend for a user id and opens profiles through
 * DeeplinkRedirectActivity.
 */
package com.htc.htctwitter;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.text.TextUtils;

import com.htc.htctwitter.account.TwitterAccount;
import com.htc.htctwitter.account.TwitterApiWrapper;
import com.htc.peopleyouknow.ContactData;
import com.htc.peopleyouknow.FriendRequest;
import com.htc.peopleyouknow.FriendSuggestion;
import com.htc.peopleyouknow.IPeopleYouKnowService;
import com.htc.sphere.exception.OperationException;

import java.util.ArrayList;

/**
 * This service for People You know.
 */
public class PeopleYouKnowPlugin extends Service {
    // -------------------------------------------------------------------------
    // Twitter IPeopleYouKnowService implementation
    // -------------------------------------------------------------------------
    private static class PeopleYouKnowBinder extends IPeopleYouKnowService.Stub {
        /**
         * Context, account and API wrapper shared by all binder calls.
         */
        Context context = null;
        TwitterApiWrapper contactService = null;
        TwitterAccount account = null;

        /**
         * Recreates the wrapper after releaseService has cleared it; the constructor creates the
         * first one.
         */
        private void ensureContactService() {
            if (contactService == null)
                contactService = new TwitterApiWrapper(context, account);
        }

        public PeopleYouKnowBinder(Context context, TwitterAccount account) {
            this.account = account;
            this.context = context;
            contactService = new TwitterApiWrapper(this.context, this.account);
        }

        public void releaseService() {
            // Drops only the wrapper; the binder's context and account stay set.
            contactService = null;
        }

        /*
         * Friend requests are not supported; always reports code 4.
         */
        public FriendRequest[] getFriendRequest(int[] status) {
            TwitterAccountUtils.DebugLog.debug("[Twitter]PeopleYouKnowPlugin", "[Twitter]getFriendRequest");
            // The caller must pass a non-null array with at least one slot to receive the code.
            status[0] = 4;
            return null;
        }

        /*
         * Not supported; always returns 4.
         */
        public int IgnoreFriendRequest(String uid) {
            TwitterAccountUtils.DebugLog.debug("[Twitter]PeopleYouKnowPlugin", "[Twitter]IgnoreFriendRequest");
            return 4;
        }

        /*
         * Not supported; always returns 4.
         */
        public int confirmFriendRequest(String uid) {
            TwitterAccountUtils.DebugLog.debug("[Twitter]PeopleYouKnowPlugin", "[Twitter]confirmFriendRequest");
            return 4;
        }

        /*
         * Queries friend suggestions for the given contacts in batches of ten.
         */
        public FriendSuggestion[] getFriendSuggestion(
                ContactData[] contacts, int[] resultError) {
            // resultError[0] is set to 0 with a null return when the account is null or any call
            // throws. Otherwise it is set to 1 with an array, which is empty for null or empty
            // contacts.
            TwitterAccountUtils.DebugLog.debug("[Twitter]PeopleYouKnowPlugin", "[Twitter]getFriendSuggestion");
            ArrayList<FriendSuggestion> suggestions = new ArrayList<FriendSuggestion>();
            FriendSuggestion[] array = null;
            if (account == null) {
                TwitterAccountUtils.DebugLog.debug("[Twitter]PeopleYouKnowPlugin", "[Twitter]getFriendSuggestion: account is null");
                resultError[0] = 0;
                return array;
            }

            try {
                if (contacts != null) {
                    int length = contacts.length;
                    if (length > 0) {
                        // The wrapper may have been cleared by releaseService, so it is recreated
                        // before the first batch.
                        ensureContactService();
                        final int SUB_ARRAY_SIZE = 10;

                        ArrayList<ContactData> subArray = new ArrayList<ContactData>();
                        for (int i = 0; i < length; i++) {
                            subArray.add(contacts[i]);
                            // If it is the last sub array, it still needs to be processed.
                            if ((subArray.size() == SUB_ARRAY_SIZE) || (i == (length - 1))) {
                                suggestions.addAll(contactService.findFriendSuggestions(subArray.toArray(new ContactData[subArray.size()])));
                                subArray.clear();
                            }
                        }
                    }
                }
            } catch (OperationException e) {
                // A failure in any batch discards the suggestions already collected from earlier
                // batches.
                TwitterAccountUtils.DebugLog.errorWithThrowable("[Twitter]PeopleYouKnowPlugin", "SocialException.", e);
                e.printStackTrace();
                resultError[0] = 0;
                return null;
            } catch (Exception e) {
                TwitterAccountUtils.DebugLog.errorWithThrowable("[Twitter]PeopleYouKnowPlugin", "Exception.", e);
                e.printStackTrace();
                resultError[0] = 0;
                return null;
            }

            array = new FriendSuggestion[suggestions.size()];
            suggestions.toArray(array);

            resultError[0] = 1;
            return array;
        }

        /*
         * Add Twitter friend.
         *
         * @param uid add uid
         *
         * @return 1 TRUE,0 FALSE
         */
        public int requestFriend(String uid) {
            int ok = 1;
            // An empty uid, a null account or any exception from befriend gives 0. Only a befriend
            // call that returns normally gives 1.
            if( TextUtils.isEmpty(uid) ){
                TwitterAccountUtils.DebugLog.debug("[Twitter]PeopleYouKnowPlugin", "[Twitter]requestFriend: uid is null");
                ok = 0;
            }else if( account == null ) {
                TwitterAccountUtils.DebugLog.debug("[Twitter]PeopleYouKnowPlugin", "[Twitter]requestFriend: account is null");
                ok = 0;
            }else {
                try {
                    ensureContactService();
                    contactService.befriend(uid);
                } catch (OperationException e) {
                    TwitterAccountUtils.DebugLog.errorWithThrowable("[Twitter]PeopleYouKnowPlugin", "SocialException.", e);
                    e.printStackTrace();
                    ok = 0;
                } catch (Exception e) {
                    TwitterAccountUtils.DebugLog.errorWithThrowable("[Twitter]PeopleYouKnowPlugin", "Exception.", e);
                    e.printStackTrace();
                    ok = 0;
                }
            }

            return ok;
        }

        /*
         * Open the user's profile through DeeplinkRedirectActivity.
         *
         * @param uid Twitter user id
         *
         * @return 1 TRUE,0 FALSE
         */
        public int openProfile(String uid){
            int result = 0;

            if(context!=null && !TextUtils.isEmpty(uid)){
                Intent it = new Intent("com.htc.action.PLUGIN_PROFILE");
                it.setData(Uri.parse("twitter://user?user_id="+uid));
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                it.setClassName(context.getPackageName(), "com.htc.htctwitter.DeeplinkRedirectActivity");
                TwitterAccountUtils.startIntentSafely(context, it);
                // 1 only means the intent was handed to startIntentSafely, whatever that launch
                // does.
                result=1;
            }else
                TwitterAccountUtils.DebugLog.warning("[Twitter]PeopleYouKnowPlugin", "context is null or uid is null");

            return result;
        }
    }

    /**
     * Cached binder, reused across binds while its account stays equal.
     */
    private PeopleYouKnowBinder binder;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        TwitterAccountUtils.DebugLog.debug("[Twitter]PeopleYouKnowPlugin", "[Twitter]onDestroy");

        if (binder != null) {
            binder.releaseService();
            binder = null;
        }

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        TwitterAccountUtils.DebugLog.debug("[Twitter]PeopleYouKnowPlugin", "[Twitter]onBind");

        TwitterAccount account = new TwitterAccount(this);
        // Without an authorized account no binder is returned, so the client gets no interface.
        if(!account.isAuthorized()){
            TwitterAccountUtils.DebugLog.error("[Twitter]PeopleYouKnowPlugin", "[Twitter]return null when there is no login account");
            return null;
        }

        try{
            // A new binder replaces the cached one when none exists or its account does not equal
            // the current one.
            if (binder == null || !binder.account.equals(account))
                binder = new PeopleYouKnowBinder(this, account);
            return binder.asBinder();
        }catch (Exception e){
            TwitterAccountUtils.DebugLog.errorWithThrowable("[Twitter]PeopleYouKnowPlugin", "bind error!", e);
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        TwitterAccountUtils.DebugLog.debug("[Twitter]PeopleYouKnowPlugin", "[Twitter]onUnbind");
        // Returning false means onRebind is not called for later binds.
        return false;
    }

}
