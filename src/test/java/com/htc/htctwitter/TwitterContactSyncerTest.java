/*
 * Checks TwitterContactSyncer against an in-process contacts provider registered for the contacts
 * authority. The tests cover the settings row and the login id row on the device owner's profile,
 * and the sync-state string that changes with each shown field. They also cover batched insertion
 * of persons as raw contacts, data rows and status updates. Reads go through the count and first
 * helpers, and writes made on other threads are awaited with waitFor.
 */
package com.htc.htctwitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.StatusUpdates;

import com.htc.sphere.data.Feed;
import com.htc.sphere.data.Person;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import standin.ContactsProvider;

@RunWith(RobolectricTestRunner.class)
public class TwitterContactSyncerTest {

    private Context context;
    private ContentResolver resolver;
    private TwitterContactSyncer syncer;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Registers a new provider instance for the contacts authority before each test, so every
        // resolver call reaches it.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        resolver = context.getContentResolver();
        syncer = new TwitterContactSyncer(context, "alice");
    }

    /** A person as syncUsers builds one from a user. */
    private static Person person(String id, String screenName, String name, String tweet) {
        Person person = new Person(id);
        person.getProfile().setScreenName(screenName);
        person.getProfile().setName(name);
        person.getProfile().setAvatarUrl("http://img/" + screenName + "_normal.png");
        person.setImageUrl("http://img/" + screenName + ".png");
        person.setFeed(new Feed());
        person.getFeed().setText(tweet);
        person.getFeed().setTimestamp(1000L);
        return person;
    }

    @Test
    public void signInWritesSettingsAndLoginIdAndLogoutRemovesIt() throws Exception {
        // The device owner's profile, as the device has it.
        resolver.insert(ContactsContract.Profile.CONTENT_RAW_CONTACTS_URI, new ContentValues());
        // Data rows under the profile, where the login row is told apart by its mimetype.
        android.net.Uri loginRows = android.net.Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI, "data");
        String[] login = { "com.twitter.android.auth.login/login" };

        // setUserId must come before createSettings, because the id it sets is what lands in the
        // login row's DATA1.
        syncer.setUserId("42");
        syncer.createSettings();
        // The row is written on another thread, so the test polls until exactly one such row
        // exists.
        waitFor(() -> count(loginRows, Data.MIMETYPE + "=?", login) == 1);
        assertEquals("42", first(loginRows, Data.DATA1, Data.MIMETYPE + "=?", login));
        // The settings row for this account name and type must have UNGROUPED_VISIBLE set to 1.
        assertEquals("1", first(ContactsContract.Settings.CONTENT_URI, ContactsContract.Settings.UNGROUPED_VISIBLE,
                ContactsContract.Settings.ACCOUNT_NAME + "=? AND " + ContactsContract.Settings.ACCOUNT_TYPE + "=?",
                new String[] { "alice", "com.twitter.android.auth.login" }));

        // Logout goes through a syncer built with a null account name and must still remove the
        // login row.
        new TwitterContactSyncer(context, null).onLogout();
        waitFor(() -> count(loginRows, Data.MIMETYPE + "=?", login) == 0);
    }

    @Test
    public void syncStateChangesWithEachShownField() {
        // Expects six states: the first, then one after each change of name, screen name, avatar
        // URL, image URL and tweet text. A separately built person with equal fields gives the
        // same state, so the state follows field values rather than object identity.
        Person person = person("7", "bob", "Bob", "hi");
        Set<String> states = new HashSet<>();
        states.add(syncer.computeSyncState(person));
        assertEquals(syncer.computeSyncState(person), syncer.computeSyncState(person("7", "bob", "Bob", "hi")));

        person.getProfile().setName("Bobby");
        states.add(syncer.computeSyncState(person));
        person.getProfile().setScreenName("bobby");
        states.add(syncer.computeSyncState(person));
        person.getProfile().setAvatarUrl("http://img/new_normal.png");
        states.add(syncer.computeSyncState(person));
        person.setImageUrl("http://img/new.png");
        states.add(syncer.computeSyncState(person));
        person.getFeed().setText("bye");
        states.add(syncer.computeSyncState(person));
        assertEquals(6, states.size());
    }

    @Test
    public void insertBatchesNeverSplitAPersonsOperations() {
        // 6 operations a person: 20 persons flush after 9, 18 and 20 persons (54, 108, 120).
        List<Person> persons = new ArrayList<>();
        for (int i = 1; i <= 20; i++) {
            persons.add(person(String.valueOf(i), "user" + i, "User " + i, "tweet " + i));
        }
        // Inserts all 20 persons in one call, which must produce every row counted below.
        syncer.syncContactsWithPurge(persons);

        assertEquals(20, count(RawContacts.CONTENT_URI, null, null));
        // 80 data rows means four for each of the 20 persons.
        assertEquals(80, count(Data.CONTENT_URI, null, null));
        for (int i = 1; i <= 20; i++) {
            String[] args = { String.valueOf(i), StructuredName.CONTENT_ITEM_TYPE };
            // Each person is found by source id. Its structured name row holds the display name in
            // DATA1, and the _id of its profile row links the status update through DATA_ID.
            assertEquals("User " + i, first(Data.CONTENT_URI, Data.DATA1, RawContacts.SOURCE_ID + "=? AND " + Data.MIMETYPE + "=?", args));
            args[1] = "vnd.android.cursor.item/vnd.twitter.profile";
            String profileRow = first(Data.CONTENT_URI, Data._ID, RawContacts.SOURCE_ID + "=? AND " + Data.MIMETYPE + "=?", args);
            assertEquals("tweet " + i, first(StatusUpdates.CONTENT_URI, StatusUpdates.STATUS, StatusUpdates.DATA_ID + "=?", new String[] { profileRow }));
        }
    }

    /** The login id is written and removed on threads of their own. */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Polls every 20 ms for up to five seconds, then fails with "timed out".
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /**
     * Counts every row the query matches, and a null selection counts the whole table. The cursor
     * is closed by try-with-resources.
     */
    private int count(android.net.Uri uri, String selection, String[] args) {
        try (Cursor c = resolver.query(uri, null, selection, args, null)) {
            return c.getCount();
        }
    }

    /**
     * Returns the requested column of the first matching row as a string, or null when no row
     * matches.
     */
    private String first(android.net.Uri uri, String column, String selection, String[] args) {
        try (Cursor c = resolver.query(uri, new String[] { column }, selection, args, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }
}
