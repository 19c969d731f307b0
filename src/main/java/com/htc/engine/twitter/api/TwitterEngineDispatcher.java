/*
 * Maps operation names to ApiMethod classes and runs them. runOperation looks up the class, makes
 * a fresh instance per call, builds OAuth credentials from the second map and executes against one
 * shared TwitterConnector. Every failure comes back as a Message instead of a thrown exception.
 */
package com.htc.engine.twitter.api;

import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.htc.htctwitter.oauth.OAuthCredentials;
import com.htc.htctwitter.connector.Connector;
import com.htc.htctwitter.connector.TwitterConnector;
import com.htc.sphere.operation.OperationRunner;
import com.htc.sphere.exception.OperationException;

import java.util.HashMap;
import java.util.Map;

public class TwitterEngineDispatcher extends OperationRunner {
    private final static String TAG = TwitterEngineDispatcher.class.getSimpleName();
    private Connector engine;
    /**
     * Running method instances keyed by the item_id string. Entries are added and removed only
     * inside runOperation, so they exist only during a call.
     */
    private Map<String, ApiMethod> pendingMethods;
    private Map<String, Class<?>> methodClasses = new HashMap<String, Class<?>>(64);

    public TwitterEngineDispatcher() {
        Log.d(TAG, "new Engine Dispatcher");
        pendingMethods = new HashMap<String, ApiMethod>();
        engine = new TwitterConnector();
        registerMethods();
    }

    /**
     * Keys are the names callers pass to runOperation and need not match class names, as
     * "GetLists2" and "Show" show. Each class is created by newInstance, so it needs an accessible
     * no-argument constructor and must be an ApiMethod.
     */
    private void registerMethods() {
        methodClasses.put("BeFriend", BeFriendMethod.class);
        methodClasses.put("GetHomeTimeline", GetHomeTimelineMethod.class);
        methodClasses.put("GetIds", GetIdsMethod.class);
        methodClasses.put("GetLists2", GetListsMethod.class);
        methodClasses.put("GetListTimeline", GetListTimelineMethod.class);
        methodClasses.put("GetReplies", GetRepliesMethod.class);
        methodClasses.put("GetTweetById", GetTweetByIdMethod.class);
        methodClasses.put("GetUserLists", GetUserListsMethod.class);
        methodClasses.put("GetUserTimeline", GetUserTimelineMethod.class);
        methodClasses.put("GetWoeidTrends", GetWoeidTrendsMethod.class);
        methodClasses.put("LookupUsers", LookupUsersMethod.class);
        methodClasses.put("SearchLocations", SearchLocationsMethod.class);
        methodClasses.put("SearchTweets", SearchTweetsTask.class);
        methodClasses.put("SearchUser", SearchUsersTask.class);
        methodClasses.put("SendReply", ReplyTweetTask.class);
        methodClasses.put("Show", ShowUserTask.class);
        methodClasses.put("UpdateTweet", UpdateTweetTask.class);
        methodClasses.put("UpdateTweetWithPhoto", UpdateTweetWithPhotoTask.class);
    }

    @Override
    public Message runOperation(String methodName, Object params) {
        Message msg = null;
        OAuthCredentials oauth = null;
        ApiMethod method;
        String uniqueId = null;

        Log.d(TAG, "TwitterDispatcher runOperation " + methodName);

        Class<?> clazz = methodClasses.get(methodName);
        // An unknown name yields what 0 with an IllegalAccessException in obj, and nothing is
        // instantiated.
        if (clazz == null) {
            msg = Message.obtain();
            msg.what = 0;
            msg.obj = new IllegalAccessException("method " + methodName + " is not supported");
        } else {
            msg = Message.obtain();

            try {
                Log.d(TAG, "start execute clazz ");
                // params must be an array of at least two HashMaps. Index 0 holds the operation
                // parameters and index 1 the credential values or null.
                HashMap<String, Object>[] hms = (HashMap<String, Object>[]) params;
                HashMap<String, Object> mainparams = hms[0];
                HashMap<String, Object> smallparams = hms[1];
                method = (ApiMethod) clazz.newInstance();

                // keep the running method by its item id while it executes
                if (mainparams.containsKey("item_id")) {
                    uniqueId = mainparams.get("item_id").toString();
                    pendingMethods.put(uniqueId, method);
                }

                if (smallparams != null) {
                    // The raw cast views the map as String to String without checking its values.
                    // A null second map leaves the credentials null.
                    oauth = new OAuthCredentials((HashMap<String, String>) (HashMap) smallparams);
                }
                msg = method.execute(engine, mainparams, oauth);
            } catch (OperationException oex) {
                // Validation failures thrown by the methods become a Message through the
                // exception's own toMessage.
                msg = oex.toMessage();
            } catch (Exception e) {
                e.printStackTrace();
                // Any other failure reuses the Message obtained before the try, with what 0 and
                // the exception in obj. This covers instantiation errors, bad casts, a short array
                // and a null item_id value.
                msg.what = 0;
                msg.obj = e;
            } finally {
                // Runs whether execution succeeded or failed, so a finished call never stays in
                // pendingMethods.
                if (!TextUtils.isEmpty(uniqueId)) {
                    pendingMethods.remove(uniqueId);
                }
            }
        }

        return msg;
    }
}
