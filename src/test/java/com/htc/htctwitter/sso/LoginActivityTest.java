/*
 * Tests LoginActivity under Robolectric. The covered paths are sign-in through the Twitter app's
 * authorize screen, the store-page and add-account fallbacks, the guard against a second login,
 * and the deauthorize dialog. AsyncTask work goes to a paused executor, so each test decides when
 * background work runs with background.runAll() and then idles the main looper to deliver its
 * results. Tests reach the activity's path by what they install or add first: the Twitter package,
 * an AccountManager account, a default-account row, or the SSO sync flag. tearDown clears the
 * static "instance" field so one test's unfinished activity cannot block the next.
 */
package com.htc.htctwitter.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;

import com.htc.htctwitter.TwitterAccountUtils;
import com.htc.htctwitter.account.TweetAccountsContract;
import com.sso.client.auth.TwitterSsoClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import standin.ContactsProvider;
import testsupport.Host;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	/**
	 * Account type shared by the AccountManager account, the contacts Settings row and the raw
	 * contacts these tests check.
	 */
	private static final String TYPE = "com.twitter.android.auth.login";
	/**
	 * The tests set automatic sync on this authority to mark an account as the current sync
	 * account; deauthorize turns it off.
	 */
	private static final String SSO = "com.htc.sense.htctwitter.sso";
	/**
	 * Sign-in turns on automatic sync on this authority and requests a sync; deauthorize sets it
	 * to not syncable (0).
	 */
	private static final String USERS = "com.htc.sense.htctwitter.users";
	private static final Account ALICE = new Account("alice", TYPE);

	private Application app;
	/**
	 * Queued tasks run only on runAll(), so hasQueuedTasks() == false proves the activity started
	 * no background work.
	 */
	private final PausedExecutorService background = new PausedExecutorService();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Done first because it also drops a shared dispatcher made before the package had a
		// signature.
		Host.signPackage(app);
		// Registers the contacts provider, which the Settings, RawContacts and Profile queries
		// below need.
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		// Routes every AsyncTask's background step onto the paused executor above.
		ShadowPausedAsyncTask.overrideExecutor(background);
	}

	@After
	public void tearDown() {
		// The live instance outlasts an activity that never finished.
		ReflectionHelpers.setStaticField(LoginActivity.class, "instance", null);
	}

	/** The Twitter app, with the authorize screen the sign-in client asks. */
	private void installTwitterApp() throws Exception {
		// Registers the package and an activity with an ACTION_AUTHORIZE intent filter, so intent
		// resolution finds an authorize screen; without it the activity opens the store page
		// instead.
		PackageInfo info = new PackageInfo();
		info.packageName = "com.twitter.android";
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		pm.installPackage(info);
		ComponentName screen = new ComponentName("com.twitter.android", "com.twitter.android.Authorize");
		pm.addActivityIfNotPresent(screen);
		pm.addIntentFilterForActivity(screen, new IntentFilter(TwitterSsoClient.ACTION_AUTHORIZE));
	}

	private LoginActivity start(String action) {
		Intent intent = new Intent(action).setClassName(app, LoginActivity.class.getName());
		// setup() runs create, start and resume, so the activity's first choice (authorize
		// request, store page or add-account) has already been made when it is returned.
		return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
	}

	/** Answers the authorize screen as the Twitter app would, for alice. */
	private void answer(LoginActivity activity) {
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(TwitterSsoClient.ACTION_AUTHORIZE, request.getAction());
		// The extras carry token, token secret, screen name and user id 1001; that id later shows
		// up as user_id "1001" and as the profile data1 value.
		Intent data = new Intent().putExtra("tk", Host.TOKEN).putExtra("ts", Host.TOKEN_SECRET)
				.putExtra("sn", "alice").putExtra("ui", 1001L);
		// Delivers the answer to the activity's onActivityResult as a successful result for the
		// same request.
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, data);
	}

	private Cursor defaultAccount() {
		// Matches only the row flagged as default; an empty cursor means no default account is
		// stored.
		return app.getContentResolver().query(TweetAccountsContract.contentUri, null, "defaultaccount=?",
				new String[] { "1" }, null);
	}

	private int count(Uri uri, String where, String... args) {
		try (Cursor c = app.getContentResolver().query(uri, null, where, args, null)) {
			return c.getCount();
		}
	}

	/**
	 * Polls at most 50 times with 100 ms pauses, about 5 seconds, then returns the count anyway,
	 * so a missing row fails the assertion instead of hanging.
	 */
	private int loginIds() throws InterruptedException {
		Uri profileData = Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI, "data");
		// The login id is written on a thread of its own.
		for (int i = 0; i < 50 && count(profileData, "data1=?", "1001") == 0; i++)
			Thread.sleep(100);
		return count(profileData, "data1=?", "1001");
	}

	private void idle() {
		// Runs the main-looper tasks posted so far, such as an AsyncTask's onPostExecute.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void signInStoresDefaultAccountAndSyncsIt() throws Exception {
		installTwitterApp();
		shadowOf(AccountManager.get(app)).addAccount(ALICE);
		// Gives the contacts profile a raw contact with a null account name before sign-in; the
		// test later looks for the login id among the profile's data rows.
		ContentValues owner = new ContentValues();
		owner.putNull("account_name");
		app.getContentResolver().insert(ContactsContract.Profile.CONTENT_RAW_CONTACTS_URI, owner);

		// A null action takes the plain sign-in path, not the deauthorize dialog.
		LoginActivity activity = start(null);
		answer(activity);
		// Order matters: the background task must run before idling, or its main-thread result is
		// never posted.
		background.runAll();
		idle();

		try (Cursor c = defaultAccount()) {
			assertTrue(c.moveToFirst());
			assertEquals("alice", c.getString(c.getColumnIndexOrThrow("username")));
			assertEquals(Host.TOKEN, c.getString(c.getColumnIndexOrThrow("auth_token")));
			assertEquals("1001", c.getString(c.getColumnIndexOrThrow("user_id")));
		}
		assertEquals(ALICE, TwitterAccountUtils.getSyncAccount(app));
		assertTrue(ContentResolver.getSyncAutomatically(ALICE, USERS));
		// At least one sync request was made for the users authority.
		assertFalse(ShadowContentResolver.getStatus(ALICE, USERS).syncRequests == 0);
		// Exactly one contacts Settings row exists for the signed-in account.
		assertEquals(1, count(ContactsContract.Settings.CONTENT_URI, "account_name=? AND account_type=?",
				"alice", TYPE));
		assertEquals(1, loginIds());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void withoutTwitterAppOpensStorePage() {
		LoginActivity activity = start(null);
		Intent market = shadowOf(activity).getNextStartedActivity();
		// With no Twitter package installed, the activity opens the market details page for it and
		// finishes.
		assertEquals(Uri.parse("market://details?id=com.twitter.android"), market.getData());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void withoutAccountStartsAddAccount() throws Exception {
		installTwitterApp();
		LoginActivity activity = start(null);
		// Reads the shadow's private list of addAccount calls; one entry means the activity asked
		// AccountManager to add an account once and did not start the authorize screen.
		List<?> addAccountCalls = ReflectionHelpers.getField(shadowOf(AccountManager.get(app)),
				"addAccountOptionsList");
		assertEquals(1, addAccountCalls.size());
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void secondLoginWhileSigningInFinishesItself() throws Exception {
		installTwitterApp();
		shadowOf(AccountManager.get(app)).addAccount(ALICE);
		LoginActivity first = start(null);
		// The answer arrives, but its background task is not run, so the first activity is still
		// signing in and stays the live instance.
		answer(first);

		LoginActivity second = start(null);
		// The second launch sees the live instance and finishes at once; the first keeps going.
		assertTrue(second.isFinishing());
		assertFalse(first.isFinishing());
	}

	@Test
	public void resultForCurrentSyncAccountChangesNothing() throws Exception {
		installTwitterApp();
		shadowOf(AccountManager.get(app)).addAccount(ALICE);
		LoginActivity activity = start(null);
		// Marks the account as the current sync account before the answer arrives, so the activity
		// treats the result as a sign-in it already has.
		ContentResolver.setSyncAutomatically(ALICE, SSO, true);
		answer(activity);

		// Nothing was queued, so no account row could have been written.
		assertFalse(background.hasQueuedTasks());
		try (Cursor c = defaultAccount()) {
			assertEquals(0, c.getCount());
		}
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
	}

	private LoginActivity showDeauthorize() {
		// Stores the default-account row that the deauthorize path acts on; the AUTH_ACCOUNT
		// action opens the dialog instead of signing in.
		Host.signIn(app);
		ContentResolver.setSyncAutomatically(ALICE, SSO, true);
		return start("com.htc.htctwitter.AUTH_ACCOUNT");
	}

	private void click(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		idle();
	}

	@Test
	public void deauthorizeOkLogsOut() {
		LoginActivity activity = showDeauthorize();
		// A raw contact of the Twitter account type, so the test can check that logging out
		// removes it.
		ContentValues contact = new ContentValues();
		contact.put("account_type", TYPE);
		contact.put("account_name", "alice");
		app.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, contact);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The dialog message names the account being deauthorized.
		assertTrue(shadowOf(dialog).getMessage().toString().contains("alice"));

		click(DialogInterface.BUTTON_POSITIVE);
		background.runAll();
		idle();

		try (Cursor c = defaultAccount()) {
			assertEquals(0, c.getCount());
		}
		assertFalse(ContentResolver.getSyncAutomatically(ALICE, SSO));
		// 0 means the users authority is set not syncable for the account.
		assertEquals(0, ContentResolver.getIsSyncable(ALICE, USERS));
		assertEquals(0, count(ContactsContract.RawContacts.CONTENT_URI, "account_type=?", TYPE));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void deauthorizeCancelFinishes() {
		LoginActivity activity = showDeauthorize();
		click(DialogInterface.BUTTON_NEGATIVE);
		// Cancel queues no work and leaves the SSO sync flag set.
		assertFalse(background.hasQueuedTasks());
		assertTrue(ContentResolver.getSyncAutomatically(ALICE, SSO));
		assertTrue(activity.isFinishing());
	}
}
