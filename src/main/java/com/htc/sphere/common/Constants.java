/*
 * Gives raw-contact column keys the same string values as the platform's
 * ContactsContract.RawContacts columns, so they match what the contacts provider expects.
 */
package com.htc.sphere.common;

import android.provider.ContactsContract.RawContacts;

public class Constants {

    public static class SyncConstants {

        /** Column keys of a raw contact. */
        public static class RawContactKeys {
            public static final String ACCOUNT_TYPE = RawContacts.ACCOUNT_TYPE;
            public static final String ACCOUNT_NAME = RawContacts.ACCOUNT_NAME;
            public static final String SOURCE_ID = RawContacts.SOURCE_ID;
        }
    }
}
