/*
 * Exercises the accounts content provider through a Robolectric ContentResolver: inserts, queries,
 * updates and deletes on the accounts table and on single-row URIs, the change notifications each
 * one sends, the raw-query URI, file opening under the profiles folder, and the caller checks on
 * key_get. The tests share three helpers: account builds insert values, rows flattens a query into
 * a string that can be compared, and takeNotified empties the shadow resolver's notification log
 * so each assertion sees only the URIs sent since the previous call. The calling app is switched
 * by mapping a uid to a package name and then setting that uid with ShadowBinder.
 */
package com.htc.htctwitter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.htc.htctwitter.account.TweetAccountsContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import testsupport.Host;

@RunWith(RobolectricTestRunner.class)
public class TwitterProviderTest {
    /**
     * Robolectric gives each test a fresh application and database, so every test starts with an
     * empty accounts table; assertions such as "[]" depend on that.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    private final Uri accounts = TweetAccountsContract.contentUri;

    /**
     * Every account gets the same user_id "1001", so rows differ only by username, which is the
     * key an insert uses to decide between a new row and an update.
     */
    private static ContentValues account(String name, String token, int isDefault) {
        ContentValues values = new ContentValues();
        values.put("username", name);
        values.put("user_id", "1001");
        values.put("auth_token", token);
        values.put("defaultaccount", isDefault);
        return values;
    }

    /**
     * Works on the table URI or a row URI and keeps cursor order, so two rows come out as
     * "[alice:t2:1, bob:t3:0]" and an empty result as "[]".
     */
    private String rows(Uri uri) {
        List<String> rows = new ArrayList<>();
        try (Cursor c = resolver.query(uri, null, null, null, null)) {
            while (c.moveToNext()) {
                rows.add(c.getString(c.getColumnIndexOrThrow("username")) + ":"
                        + c.getString(c.getColumnIndexOrThrow("auth_token")) + ":"
                        + c.getInt(c.getColumnIndexOrThrow("defaultaccount")));
            }
        }
        return rows.toString();
    }

    /**
     * Clearing the shadow's list after copying it means the next call returns only notifications
     * sent later; the order in which the provider sent them is kept.
     */
    private List<Uri> takeNotified() {
        ShadowContentResolver shadow = shadowOf(resolver);
        List<Uri> uris = new ArrayList<>();
        for (ShadowContentResolver.NotifiedUri notified : shadow.getNotifiedUris()) uris.add(notified.uri);
        shadow.getNotifiedUris().clear();
        return uris;
    }

    @Test
    public void accountsTable_insertQueryUpdateDelete_notifyChanges() {
        Uri alice = resolver.insert(accounts, account("alice", "t1", 1));
        // A fresh insert notifies the new row's URI first and then the account-auth URI.
        assertEquals(List.of(alice, TwitterProvider.accountAuthUri), takeNotified());
        // an existing username updates its row
        resolver.insert(accounts, account("alice", "t2", 1));
        // Bob is a new username, so he gets his own row; his returned row URI is used later for a
        // single-row query, update and delete.
        Uri bob = resolver.insert(accounts, account("bob", "t3", 0));
        assertEquals("[alice:t2:1, bob:t3:0]", rows(accounts));
        assertEquals("[bob:t3:0]", rows(bob));
        takeNotified();

        ContentValues notDefault = new ContentValues();
        notDefault.put("defaultaccount", 0);
        // An update through the table URI with a username selection reports one changed row and
        // notifies the account-auth URI.
        assertEquals(1, resolver.update(accounts, notDefault, "username=?", new String[] {"alice"}));
        assertTrue(takeNotified().contains(TwitterProvider.accountAuthUri));
        ContentValues token = new ContentValues();
        token.put("auth_token", "t4");
        // A token change through bob's row URI, with no selection, also changes one row, but the
        // assertion two lines down shows it does not notify the account-auth URI.
        assertEquals(1, resolver.update(bob, token, null, null));
        assertEquals("[alice:t2:0, bob:t4:0]", rows(accounts));
        assertFalse(takeNotified().contains(TwitterProvider.accountAuthUri));

        assertEquals(1, resolver.delete(bob, null, null));
        // Once bob is gone only alice is left, and she has defaultaccount 0 since the earlier
        // update, so this selection deletes exactly one row.
        assertEquals(1, resolver.delete(accounts, "defaultaccount=?", new String[] {"0"}));
        // A delete by row URI notifies only that row, while a delete through the table URI
        // notifies the table and then the account-auth URI, giving three URIs in this order.
        assertEquals(List.of(bob, accounts, TwitterProvider.accountAuthUri), takeNotified());
        assertEquals("[]", rows(accounts));
    }

    @Test
    public void insert_withoutUsernameOrUserId_fails() {
        ContentValues noUserId = account("alice", "t", 0);
        noUserId.remove("user_id");
        // Leaving out either user_id or username makes the insert fail with SQLException, and
        // nothing is stored in either case.
        assertThrows(SQLException.class, () -> resolver.insert(accounts, noUserId));
        ContentValues noUsername = account("alice", "t", 0);
        noUsername.remove("username");
        assertThrows(SQLException.class, () -> resolver.insert(accounts, noUsername));
        assertEquals("[]", rows(accounts));
    }

    @Test
    public void rawQuery_runsTheGivenSqlForThisAppAlone() {
        resolver.insert(accounts, account("alice", "t", 1));
        // The selection string is run as SQL and the selection args are bound to it, so counting
        // alice's rows returns a single row holding 1.
        try (Cursor c = resolver.query(TwitterProvider.rawQueryUri, null,
                "select count(*) from accounts where username=?", new String[] {"alice"}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(1, c.getInt(0));
        }
        // another app's SQL doesn't run
        shadowOf(app.getPackageManager()).setPackagesForUid(20002, "com.example.other");
        ShadowBinder.setCallingUid(20002);
        assertNull(resolver.query(TwitterProvider.rawQueryUri, null, "select auth_token from accounts", null, null));
    }

    @Test
    public void openFile_staysInTheProfilesFolder() throws Exception {
        // The last path segment decodes to a/../../image.png; the test expects the write to land
        // at profiles/image.png in the cache folder, not outside it.
        Uri image = Uri.parse("content://com.htc.sense.htctwitter/profiles/a%2F..%2F..%2Fimage.png");
        ParcelFileDescriptor fd = resolver.openFileDescriptor(image, "rw");
        // the stream closes the descriptor (closing it through ParcelFileDescriptor needs java.io opened on JDK 17)
        try (FileOutputStream out = new FileOutputStream(fd.getFileDescriptor())) {
            out.write(new byte[] {1, 2, 3});
        }
        // Reading the bytes back from the expected path shows that the descriptor opened in "rw"
        // mode pointed at this file.
        File stored = new File(app.getCacheDir(), ".peep/profiles/image.png");
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(stored.toPath()));
    }

    @Test
    public void keyGet_refusesCallersThatAreNotTrusted() {
        Host.signPackage(app);
        Host.signIn(app);
        Uri keyGet = Uri.parse("content://com.htc.sense.htctwitter/key_get");
        // this app itself is not on the whitelist
        assertNull(resolver.query(keyGet, null, null, null, null));

        // a whitelisted package name whose signature is not a trusted one
        PackageInfo lucy = new PackageInfo();
        lucy.packageName = "com.htc.lucy";
        lucy.signatures = new Signature[] {new Signature(new byte[] {1, 2, 3, 4})};
        shadowOf(app.getPackageManager()).installPackage(lucy);
        // Mapping uid 20001 to com.htc.lucy and then setting it as the calling uid makes the
        // provider see the query as coming from that package.
        shadowOf(app.getPackageManager()).setPackagesForUid(20001, "com.htc.lucy");
        ShadowBinder.setCallingUid(20001);
        assertNull(resolver.query(keyGet, null, null, null, null));
    }
}
