/*
 * Wraps the caller's ISocialPluginResponse so it can travel inside a request. writeToParcel sends
 * only the callback's binder, and CREATOR rebuilds a wrapper around it on the receiving side.
 * onResult and onError forward to that callback and swallow RemoteException with a log line, so a
 * reply to a caller that has gone never throws into the plug-in.
 */
package com.htc.lib2.opensense.social;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.util.Log;

/**
 * The reply channel handed in with each social request: a Parcelable over the caller's callback
 * binder.
 */
public class SocialPluginResponse implements Parcelable {
    private static final String TAG = "SocialPluginResponse";
    private final ISocialPluginResponse callback;

    public SocialPluginResponse(ISocialPluginResponse callback) {
        this.callback = callback;
    }

    private SocialPluginResponse(Parcel in) {
        // In the same process, asInterface returns the local stub itself rather than a proxy.
        callback = ISocialPluginResponse.Stub.asInterface(in.readStrongBinder());
    }

    public void onResult(Bundle result) {
        try {
            callback.onResult(result);
        } catch (RemoteException e) {
            Log.w(TAG, "the caller is gone", e);
        }
    }

    public void onError(int code, String message) {
        try {
            callback.onError(code, message);
        } catch (RemoteException e) {
            Log.w(TAG, "the caller is gone", e);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStrongBinder(callback.asBinder());
    }

    public static final Parcelable.Creator<SocialPluginResponse> CREATOR = new Parcelable.Creator<SocialPluginResponse>() {
        @Override
        public SocialPluginResponse createFromParcel(Parcel in) {
            return new SocialPluginResponse(in);
        }

        @Override
        public SocialPluginResponse[] newArray(int size) {
            return new SocialPluginResponse[size];
        }
    };
}
