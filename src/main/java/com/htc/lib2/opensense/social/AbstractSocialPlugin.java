/*
 * Connects the host's cross-process calls to a plug-in's own code. One ISocialPlugin stub, created
 * with the object, forwards each of its five calls unchanged to the matching abstract method, and
 * getBinder hands that stub out. A subclass only fills in the five methods, and the Bundle each
 * one returns goes back to the host as the call's answer.
 */
package com.htc.lib2.opensense.social;

import android.accounts.Account;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Base of a social plug-in's binder: the host's calls across processes arrive through the
 * ISocialPlugin stub and are forwarded to these methods.
 */
public abstract class AbstractSocialPlugin {
    /**
     * Calls from another process run on the binder thread pool, not the main thread, so the
     * forwarded methods must not rely on the main looper.
     */
    private final ISocialPlugin.Stub stub = new ISocialPlugin.Stub() {
        @Override
        public Bundle syncStream(SocialPluginResponse response, Account[] accounts, Bundle params) {
            return AbstractSocialPlugin.this.syncStream(response, accounts, params);
        }

        @Override
        public Bundle syncActivities(SocialPluginResponse response, Account[] accounts, Bundle params) {
            return AbstractSocialPlugin.this.syncActivities(response, accounts, params);
        }

        @Override
        public Bundle syncContacts(SocialPluginResponse response, Account[] accounts, Bundle params) {
            return AbstractSocialPlugin.this.syncContacts(response, accounts, params);
        }

        @Override
        public Bundle syncTypes(SocialPluginResponse response, Account[] accounts, Bundle params) {
            return AbstractSocialPlugin.this.syncTypes(response, accounts, params);
        }

        @Override
        public Bundle getDataSources(SocialPluginResponse response, String[] methods) {
            return AbstractSocialPlugin.this.getDataSources(response, methods);
        }
    };

    /** Stream sync. */
    public abstract Bundle syncStream(SocialPluginResponse response, Account[] accounts, Bundle params);

    /**
     * Activities sync, forwarded unchanged from the stub like the others.
     */
    public abstract Bundle syncActivities(SocialPluginResponse response, Account[] accounts, Bundle params);

    /** Contacts sync. */
    public abstract Bundle syncContacts(SocialPluginResponse response, Account[] accounts, Bundle params);

    /** Sync types. */
    public abstract Bundle syncTypes(SocialPluginResponse response, Account[] accounts, Bundle params);

    /** Data sources. */
    public abstract Bundle getDataSources(SocialPluginResponse response, String[] methods);

    /** The binder handed to the host. */
    public IBinder getBinder() {
        // Returns the same stub every time, so each binding reaches this one object.
        return stub;
    }
}
