package com.htc.lib2.opensense.social;

import android.accounts.Account;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Base of a social plug-in's binder: the host's calls across processes arrive through the
 * ISocialPlugin stub and are forwarded to these methods.
 */
public abstract class a {
    private final ISocialPlugin.Stub stub = new ISocialPlugin.Stub() {
        @Override
        public Bundle syncStream(SocialPluginResponse response, Account[] accounts, Bundle params) {
            return a.this.a(response, accounts, params);
        }

        @Override
        public Bundle syncActivities(SocialPluginResponse response, Account[] accounts, Bundle params) {
            return a.this.b(response, accounts, params);
        }

        @Override
        public Bundle syncContacts(SocialPluginResponse response, Account[] accounts, Bundle params) {
            return a.this.c(response, accounts, params);
        }

        @Override
        public Bundle syncTypes(SocialPluginResponse response, Account[] accounts, Bundle params) {
            return a.this.e(response, accounts, params);
        }

        @Override
        public Bundle getDataSources(SocialPluginResponse response, String[] methods) {
            return a.this.a(response, methods);
        }
    };

    /** Stream sync. */
    public abstract Bundle a(SocialPluginResponse response, Account[] accounts, Bundle params);

    public abstract Bundle b(SocialPluginResponse response, Account[] accounts, Bundle params);

    /** Contacts sync. */
    public abstract Bundle c(SocialPluginResponse response, Account[] accounts, Bundle params);

    /** Sync types. */
    public abstract Bundle e(SocialPluginResponse response, Account[] accounts, Bundle params);

    /** Data sources. */
    public abstract Bundle a(SocialPluginResponse response, String[] methods);

    /** The binder handed to the host. */
    public IBinder a() {
        return stub;
    }
}
