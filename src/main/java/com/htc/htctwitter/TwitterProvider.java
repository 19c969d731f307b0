/*
 * Serves one SQLite table of account rows (username, tokens and a default flag) through content
 * URIs. It also offers a key lookup and a raw SQL query, both gated by a check on the caller's
 * package name and signing-certificate hash. Each CRUD method opens the database lazily through
 * the DatabaseHelper built in onCreate and maps the URI with the shared UriMatcher. On success it
 * notifies the URI, and also accountAuthUri when the default-account flag may have changed. Schema
 * upgrades drop every table and recreate accounts, either keeping the old rows and resetting
 * per-account sync settings, or removing accounts of an older type. openFile hands out files from
 * a profiles folder in the cache directory.
 */
package com.htc.htctwitter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Binder;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.htc.htctwitter.TwitterAccountUtils.DebugLog;
import com.htc.htctwitter.account.ConsumerKeys;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

public class TwitterProvider extends ContentProvider implements SyncConfig
{
	private static final String TAG = "TwitterProvider";

	/**
	 * Version 600 is the threshold onUpgrade checks: from 600 on, sync settings are reset, and
	 * exactly 600 also copies the default account's auto-sync flag.
	 */
	private static int databaseVersion = 600;
	private static String databaseName = "htcchirp.db";

	/**
	 * Notified in addition to the changed URI whenever insert, update or delete may have touched
	 * the defaultaccount column, so observers of the account login state can react.
	 */
	public static final Uri accountAuthUri = Uri.parse("content://com.htc.socialnetwork.accounts/com.twitter.android.auth.login");
	/**
	 * query compares against this exact URI with equals before consulting the matcher, and then
	 * runs its selection argument as raw SQL.
	 */
	public static final Uri rawQueryUri = Uri.parse("content://com.htc.sense.htctwitter/rawQuery");

	private SQLiteOpenHelper openHelper = null;
	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	/**
	 * Codes used by every switch below: 3 is the whole accounts table, 4 is one row by the numeric
	 * id in the second path segment, 99 is the key lookup and 0 is the raw query URI.
	 */
	static
	{
		uriMatcher.addURI("com.htc.sense.htctwitter", "tweetaccounts", 3);
		uriMatcher.addURI("com.htc.sense.htctwitter", "tweetaccounts/#", 4);
		uriMatcher.addURI("com.htc.sense.htctwitter", "key_get", 99);
		uriMatcher.addURI("com.htc.sense.htctwitter", "rawQuery", 0);
	}

	/**
	 * Returns the upper-case hex SHA-256 digest of the package's first signing certificate. It
	 * returns null when the name is empty, the package is unknown, or any step throws, since every
	 * exception is caught here.
	 */
	private String getPackageSignature(final String pkgName)
	{
	    String signFingerPrint = null;

	    if (!TextUtils.isEmpty(pkgName))
	    {
	        try
	        {
	            PackageManager pm = getContext().getPackageManager();
	            PackageInfo info = pm.getPackageInfo(pkgName, PackageManager.GET_SIGNATURES);

	            if (info != null)
	            {
		            MessageDigest messageDigest = MessageDigest.getInstance("SHA256");

	                if (messageDigest != null)
	                {
    			        // Only the first certificate is hashed, so a package signed with several
    			        // certificates is matched on that one alone.
    			        messageDigest.update(info.signatures[0].toByteArray());
                        signFingerPrint = toHexString(messageDigest.digest());
	                }
	            }
	        }
	        catch (Exception e)
	        {
	            e.printStackTrace();
	        }
	    }

	    return signFingerPrint;
	}

	private static final char[] hexArray = "0123456789ABCDEF".toCharArray();
	/**
	 * Each byte becomes two characters, high nibble first: for 0xAB, v is 171, 171 >>> 4 is 10
	 * giving 'A', and 171 & 0x0F is 11 giving 'B'.
	 */
	private String toHexString(byte[] bytes)
	{
	    char[] hexChars = new char[bytes.length * 2];
	    int v;
	    for ( int j = 0; j < bytes.length; j++ )
	    {
	        // Masking with 0xFF turns a negative byte such as -1 into 255, so the shift always
	        // yields an index from 0 to 15.
	        v = bytes[j] & 0xFF;
	        hexChars[j * 2] = hexArray[v >>> 4];
	        hexChars[j * 2 + 1] = hexArray[v & 0x0F];
	    }
	    return new String(hexChars);
	}

/**
 * Creates the accounts table on first open and rebuilds it on upgrade; SQLiteOpenHelper runs these
 * callbacks when the provider first asks for a database.
 */
public static final class DatabaseHelper extends SQLiteOpenHelper {
    private Context context;

    public DatabaseHelper(final Context context) {
        super(context, databaseName, null, databaseVersion);
        this.context = context;
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        DebugLog.debug(TAG, "DB onCreate");
        TwitterProvider.createAccountsTable(db);
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldV, final int newV) {
        DebugLog.info(TAG, "Upgrading downloads database from version " + oldV + " to "
                + newV + ", which will destroy all old data");
        List<ContentValues> oldAccounts = new ArrayList<ContentValues>();
        boolean upgradeFrom3rdParty = true;
        if (oldV < 451) {
            upgradeFrom3rdParty = true;
        } else {
            upgradeFrom3rdParty = false;
            // Rows must be read before dropAllTables runs, or nothing would be left to restore.
            oldAccounts = readAllAccounts(db);
        }
        // An SQLException here is rethrown, so the upgrade fails and the provider's call to get a
        // database sees the error.
        dropAllTables(db);
        createAccountsTable(db);
        if (upgradeFrom3rdParty) {
            //delete all old type accounts
            final AccountManager am = AccountManager.get(this.context);
            if (am != null) {
                try {
                    // Below version 451, accounts were stored under another account type; these
                    // are removed through AccountManager, and the new table stays empty.
                    Account[] accounts = am.getAccountsByType("com.htc.htctwitter");
                    if (accounts != null && accounts.length > 0) {
                        for (Account account : accounts) {
                            am.removeAccount(account, null, null);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    DebugLog.debug(TAG, "remove old type account failed");
                }
            }
        } else {
            String defaultUserName = null;
            if (oldAccounts != null && oldAccounts.size() > 0) {
                // Rows go back with every column as read, id included, with all values held as
                // strings from readAllAccounts; if several rows have defaultaccount 1, the last
                // one sets defaultUserName.
                for (ContentValues values : oldAccounts) {
                    if (values != null && values.size() > 0) {
                        if (1 == values.getAsInteger("defaultaccount").intValue()) {
                            defaultUserName = values.getAsString("username");
                        }
                        db.insert("accounts", null, values);
                    }
                }
            }
            // Upgrades to 600 or later reset the sync flags, and the copy step runs only when the
            // new version is exactly 600.
            if (newV >= 600) {
                resetSyncAdapter(defaultUserName, newV == 600);
            }
        }
    }

    /**
     * For each account of the login type, only the one whose name equals defaultUserName stays
     * syncable and auto-syncs the sso authority; all others are set unsyncable and do not
     * auto-sync. A null or empty name leaves no default. An exception outside the inner try ends
     * the loop, so the remaining accounts keep their old settings.
     */
    private void resetSyncAdapter(final String defaultUserName, final boolean disableSyncForDefaultAccount) {
        final AccountManager am = AccountManager.get(this.context);
        if (am != null) {
            try {
                Account[] accounts = am.getAccountsByType("com.twitter.android.auth.login");
                if (accounts != null && accounts.length > 0) {
                    for (Account account : accounts) {
                        boolean isDefaultUser = false;
                        if (!TextUtils.isEmpty(defaultUserName) && account.name.equals(defaultUserName)) {
                            isDefaultUser = true;
                        }
                        for (String authority : syncAuthorities) {
                            ContentResolver.setIsSyncable(account, authority,
                                    isDefaultUser ? 1 : 0);
                        }
                        if (isDefaultUser && disableSyncForDefaultAccount) {
                            Log.d(TAG, "recover sync auto");
                            try {
                                // Carries the default account's auto-sync setting over from the
                                // older users authority name to the current one.
                                ContentResolver
                                        .setSyncAutomatically(
                                                account,
                                                "com.htc.sense.htctwitter.users",
                                                ContentResolver
                                                        .getSyncAutomatically(
                                                                account,
                                                                "com.htc.htctwitter.Users"));
                            } catch (Exception e) {
                                e.printStackTrace();
                                // if error, we will enable sync for default
                                // account
                                ContentResolver
                                        .setSyncAutomatically(
                                                account,
                                                "com.htc.sense.htctwitter.users",
                                                true);
                            }
                        }

                        ContentResolver
                                .setSyncAutomatically(account,
                                        "com.htc.sense.htctwitter.sso",
                                        isDefaultUser);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                DebugLog.debug(TAG, "resetSyncAdapter failed");
            }
        }
    }
}

	/**
	 * Exact, case-sensitive match; a null or empty string, or a null or empty list, gives false.
	 */
	private boolean isInList(String str, String[] strList)
	{
	    boolean isIn = false;

	    if (!TextUtils.isEmpty(str) && strList != null && strList.length != 0)
	    {
	        for (String aStrList : strList)
	        {
	            if (aStrList.equals(str))
	            {
	                isIn = true;
	                break;
	            }
	        }
	    }

	    return isIn;
	}

	/**
	 * Passes only if some package sharing the calling uid is in TrustedApps.allowedPackages and
	 * the first package's certificate hash is in the list chosen by this app's own hash. One fixed
	 * hash selects signatureHashesB and the other selects signatureHashesA; any other own hash
	 * rejects every caller.
	 */
	private boolean isCallerWhitelisted()
	{
		boolean allowed = false;

		int uid = Binder.getCallingUid();
		// A uid maps to several packages when they share it; null means the uid has none.
		String[] packageNames = getContext().getPackageManager().getPackagesForUid(uid);
		if (packageNames != null && packageNames.length != 0)
		{
			boolean valid = false;
			for (String pkgName : packageNames)
			{
			    if (isInList(pkgName, TrustedApps.allowedPackages))
			    {
			        valid = true;
			        break;
			    }
			}
		    if (!valid)
		    {
		        // None of the caller's packages is allowed
		        return allowed;
		    }
		}
		else
		{
			return allowed;
		}

		String myPackageName = getContext().getPackageName();
		try
		{
			String myFingerPrint = getPackageSignature(myPackageName);
			// The hash is taken from the uid's first package, whichever package matched the
			// allowed list.
			String callerFingerPrint = getPackageSignature(packageNames[0]);
			if ("A32C5ECC606840009399768B7170CECF020849AE41E879A355A3E4ECC818D751".equals(myFingerPrint))
			{
				// debug version
				Log.d(TAG, "debug version");
				allowed = isInList(callerFingerPrint, TrustedApps.signatureHashesB);
			}
			else if ("A6CE16FBE0B5B1468B48F8FBA9F0A608728C424509E2CB9310EA696B5FC4B2BE".equals(myFingerPrint))
			{
				// release version
				Log.d(TAG, "release version");
				allowed = isInList(callerFingerPrint, TrustedApps.signatureHashesA);
			}
			else
			{
				Log.d(TAG, "unknown version - " + myFingerPrint);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return allowed;
	}

	/**
	 * Schema for the only table kept; the column defaults let insert supply just username and
	 * user_id. If the table already exists, execSQL throws, and the error is logged and ignored.
	 */
	static void createAccountsTable(SQLiteDatabase db)
	{
		try
		{
			db.execSQL("create table accounts (id integer primary key, username text DEFAULT '', enablessl integer default '0', user_id text DEFAULT '', defaultaccount integer DEFAULT '0', finish_setup integer DEFAULT '0', auth_token text, oauth_token_secret text, profile_url text);");
		}
		catch (SQLiteException ex)
		{
			DebugLog.info(TAG, "error creating db stuff");
		}
	}

	/**
	 * Copies every row into a ContentValues keyed by column name, reading each value with
	 * getString, so numbers come back as strings that getAsInteger converts later; an empty table
	 * gives an empty list.
	 */
	private static List<ContentValues> readAllAccounts(final SQLiteDatabase db)
	{
		List<ContentValues> accounts = new ArrayList<ContentValues>();
		Cursor cursor = db.query("accounts", null, null, null, null, null, null);
		if (cursor != null)
		{
			try
			{
				while (cursor.moveToNext())
				{
					ContentValues accountCV = new ContentValues();
					for (int index = 0; index < cursor.getColumnCount(); ++index)
					{
						accountCV.put(cursor.getColumnName(index), cursor.getString(index));
					}
					accounts.add(accountCV);
				}
			}
			finally
			{
				cursor.close();
			}
		}
		
		return accounts;
	}

	/**
	 * Drops the accounts table and every table of older schemas; IF EXISTS keeps missing tables
	 * from failing.
	 */
	private static void dropAllTables(final SQLiteDatabase db)
	{
		try
		{
			db.execSQL("DROP TABLE IF EXISTS users");
			db.execSQL("DROP TABLE IF EXISTS tweets");
			db.execSQL("DROP TABLE IF EXISTS messages");
			db.execSQL("DROP TABLE IF EXISTS accounts");
			db.execSQL("DROP TABLE IF EXISTS trends");
			db.execSQL("DROP TABLE IF EXISTS records");
			db.execSQL("DROP TABLE IF EXISTS savedsearches");
			db.execSQL("DROP TABLE IF EXISTS queuetask");
			db.execSQL("DROP TABLE IF EXISTS lists");
			db.execSQL("DROP TABLE IF EXISTS user_list");
			db.execSQL("DROP TABLE IF EXISTS woeids");
		}
		catch (SQLException ex)
		{
			DebugLog.error(TAG, "couldn't drop table in htcchirp database");
			throw ex;
		}
	}

	/**
	 * Returns a one-row cursor of consumer key, consumer secret, token and token secret. It
	 * returns null when the caller check fails, no login account exists, the query fails, or the
	 * default row has no matching account or empty tokens.
	 */
	private Cursor queryKeyCursor(final SQLiteDatabase db)
	{
	    if (!isCallerWhitelisted())
	    {
	        DebugLog.error(TAG, "not in whitelist");
	        return null;
	    }

	    Account[] accountArray = AccountManager.get(getContext()).getAccountsByType("com.twitter.android.auth.login");
	    if (accountArray == null || accountArray.length <= 0)
	    {
	        DebugLog.debug(TAG, "You are not login Twitter");
	        return null;
	    }

		SQLiteQueryBuilder countQuery = new SQLiteQueryBuilder();
		countQuery.setTables("accounts");
		MatrixCursor keyC = new MatrixCursor(new String[] { "api_key", "api_secret", "token", "token_secret" });
		Cursor c = null;
		try
		{
			// Only the first row with defaultaccount = 1 is read below.
			c = countQuery.query(db, null, "defaultaccount=?", new String[] { "1" }, null, null, null);
		}
		catch (SQLException e)
		{
			e.printStackTrace();
			return null;
		}

		String token = "";
		String token_secret = "";

		ConsumerKeys consumerKeys = new ConsumerKeys();
		String apiKey = consumerKeys.getConsumerKey();
		String apiSecret = consumerKeys.getConsumerSecret();

		if (c != null)
		{
			try
			{
				if (c.getCount() > 0)
				{
					c.moveToFirst();
					// This is our default account. Possibly null
					String userIdStr = c.getString(c.getColumnIndexOrThrow("username"));
					Account acct = null;

					// The row's username must equal the name of a device account of the login
					// type; otherwise the tokens stay empty and null is returned.
					for (Account account : accountArray)
					{
						if (account.name.equals(userIdStr))
						{
							acct = account;
							break;
						}
					}

					if (null != acct)
					{
						token = c.getString(c.getColumnIndexOrThrow("auth_token"));
						token_secret = c.getString(c.getColumnIndexOrThrow("oauth_token_secret"));
					}
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			finally
			{
				c.close();
			}
		}

		// Both tokens must be non-empty, and a null column counts as empty for TextUtils.isEmpty.
		if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(token_secret))
		{
			keyC.addRow(new Object[] { apiKey, apiSecret, token, token_secret });
			DebugLog.debug(TAG, "[getKey]size:" + keyC.getCount());
		}
		else
		{
			DebugLog.error(TAG, "[getKey]token is null");
			keyC = null;
		}

		return keyC;
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values)
	{
		for (int index = 0; index < values.length; ++index)
		{
			if (values[index] != null)
			{
				insert(uri, values[index]);
			}
		}
		return values.length;
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs)
	{
		int count = 0;
		SQLiteDatabase db = null;
		try
		{
			db = openHelper.getWritableDatabase();
		}
		catch (SQLException ex)
		{
			DebugLog.error(TAG, "mOpenHelper delete SQLException");
			ex.printStackTrace();
			return 0;
		}

		if (db == null)
		{
			DebugLog.error(TAG, "db == null");
			return 0;
		}

		String table = null;
		String newWhere = where;
		String[] newWhereArgs = whereArgs;
		boolean needNotify = false;
		switch (uriMatcher.match(uri))
		{
		case 3:
			table = "accounts";
			// Only a caller where clause that names defaultaccount triggers the extra
			// accountAuthUri notification.
			if (!TextUtils.isEmpty(where) && where.contains("defaultaccount"))
			{
				needNotify = true;
			}
			break;
		case 4:
			table = "accounts";
			// For tweetaccounts/7 this deletes where id=? with argument 7; the caller's where and
			// whereArgs are ignored.
			String id = uri.getPathSegments().get(1);
			newWhere = "id=?";
			newWhereArgs = new String[] { id };
			if (!TextUtils.isEmpty(newWhere) && newWhere.contains("defaultaccount"))
			{
				needNotify = true;
			}
			break;
		}

		if (table == null)
		{
			return 0;
		}
		else
		{
			try
			{
				count = db.delete(table, newWhere, newWhereArgs);
			}
			catch (SQLException e)
			{
				e.printStackTrace();
				count = -1;
			}
			if (count > 0)
			{
				getContext().getContentResolver().notifyChange(uri, null);
				if (needNotify)
				{
					DebugLog.debug(TAG, "notify when delete");
					getContext().getContentResolver().notifyChange(accountAuthUri, null);
				}
			}
			else
			{
				count = 0;
			}
			return count;
		}
	}

	@Override
	public String getType(Uri uri)
	{
		switch (uriMatcher.match(uri))
		{
			case 3:
				return "vnd.android.cursor.dir/account";
			case 4:
				return "vnd.android.cursor.item/account";
		}
		throw new IllegalArgumentException("Unknown URI " + uri);
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues)
	{
		long rowId = -1;
		SQLiteDatabase db = null;
		try
		{
			db = openHelper.getWritableDatabase();
		}
		catch (SQLException ex)
		{
			DebugLog.error(TAG, "mOpenHelper insert SQLException");
			ex.printStackTrace();
			return null;
		}

		if (db == null)
		{
			DebugLog.error(TAG, "db == null");
			return null;
		}

		boolean needNotify = false;
		switch (uriMatcher.match(uri))
		{
		case 3:
			// Both keys are required even though the table has defaults for them; a missing one
			// throws instead of returning null.
			if (!initialValues.containsKey("username") || !initialValues.containsKey("user_id"))
			{
				throw new SQLException("Failed to insert row into " + uri
						+ " not specific username or password or user id");
			}
			String accountName = initialValues.getAsString("username");
			Cursor c = null;
			try
			{
				c = db.query("accounts", null, "username=?", new String[] { accountName }, null, null, null);
			}
			catch (SQLException e)
			{
				e.printStackTrace();
			}
			try
			{
				// If the lookup query failed, c is null and the update path is taken.
				if (c != null && c.getCount() == 0)
				{
					rowId = db.insert("accounts", null, initialValues);
					// A new row raises the extra notification only when it is marked as the
					// default, while an update does so whenever defaultaccount is present,
					// whatever its value.
					if (initialValues.containsKey("defaultaccount") && initialValues.getAsInteger("defaultaccount").intValue() != 0)
					{
						needNotify = true;
					}
				}
				else
				{
					// The returned row id is the existing row's, and -1 when nothing was updated
					if (db.update("accounts", initialValues, "username=?", new String[] { accountName }) > 0
							&& c != null && c.moveToFirst())
					{
						rowId = c.getLong(c.getColumnIndexOrThrow("id"));
					}
					if (initialValues.containsKey("defaultaccount")) {
						needNotify = true;
					}
				}
			}
			catch (SQLException e)
			{
				e.printStackTrace();
			}
			finally
			{
				if (c != null)
				{
					c.close();
				}
			}
		}

		if (rowId >= 0L)
		{
			// The returned URI appends the row id, for example tweetaccounts/5.
			Uri out = ContentUris.withAppendedId(uri, rowId);
			getContext().getContentResolver().notifyChange(out, null);
			if (needNotify)
			{
				DebugLog.debug(TAG, "notify when insert");
				getContext().getContentResolver().notifyChange(accountAuthUri, null);
			}
			return out;
		}
		else
		{
			return null;
		}
	}

	@Override
	public boolean onCreate()
	{
		DebugLog.debug(TAG, "Provider onCreate");
		Context context = getContext();
		openHelper = new DatabaseHelper(context);
		DebugLog.debug(TAG, "Provider onCreate finished");
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
	{
		File directory = new File(getContext().getCacheDir(), ".peep/profiles");
		if (!directory.exists())
		{
			directory.mkdirs();
		}
		List<String> segments = uri.getPathSegments();
		if (segments.size() == 0)
		{
			DebugLog.error(TAG, "Bad uri");
			throw new FileNotFoundException();
		}
		// Only the bare file name is used, so the file stays inside the profiles directory
		File localFile = new File(directory, new File(segments.get(segments.size() - 1)).getName());
		if (!localFile.exists() && mode.indexOf("w") >= 0)
		{
			try
			{
				localFile.createNewFile();
			}
			catch (IOException e)
			{
				e.printStackTrace();
				throw new FileNotFoundException();
			}
		}
		return ParcelFileDescriptor.open(localFile, ParcelFileDescriptor.MODE_READ_WRITE);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		SQLiteDatabase db = null;
		try
		{
			db = openHelper.getReadableDatabase();
		}
		catch (SQLException ex)
		{
			DebugLog.error(TAG, "mOpenHelper query SQLException");
			ex.printStackTrace();
			return null;
		}

		if (db == null)
		{
			DebugLog.error(TAG, "db == null");
			return null;
		}

		Cursor ret = null;
		if (rawQueryUri.equals(uri))
		{
			// The SQL comes from the caller, so only this app and the key whitelist may run it
			if (Binder.getCallingUid() != Process.myUid() && !isCallerWhitelisted())
			{
				DebugLog.error(TAG, "not in whitelist");
				return null;
			}
			// For the raw query, selection holds the full SQL statement and selectionArgs its bind
			// values.
			if (selection == null)
			{
				throw new IllegalArgumentException("Unknown URI " + uri);
			}
			else
			{
				try
				{
					ret = db.rawQuery(selection, selectionArgs);
				}
				catch (SQLException e)
				{
					e.printStackTrace();
					ret = null;
				}
				return ret;
			}
		}
		else
		{
			SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

			switch (uriMatcher.match(uri))
			{
				case 3:
					qb.setTables("accounts");
					break;
				case 4:
					qb.setTables("accounts");
					// The id is appended unquoted from the path, which the # pattern limits to
					// digits: tweetaccounts/7 adds id=7 to the caller's selection.
					qb.appendWhere("id=");
					qb.appendWhere(uri.getPathSegments().get(1));
					break;
				case 99:
				    // The key cursor gets no notification URI, so later changes don't refresh it.
				    ret = queryKeyCursor(db);
		                    return ret;
				default:
					throw new IllegalArgumentException("Unknown URI " + uri);
			}

			try
			{
				ret = qb.query(db, projection, selection, selectionArgs, null, null, null);
			}
			catch (SQLException e)
			{
				e.printStackTrace();
				ret = null;
			}

			if (ret != null)
			{
				// Lets the notifyChange calls in insert, update and delete reach this cursor's
				// observers.
				ret.setNotificationUri(getContext().getContentResolver(), uri);
			}
		}
		return ret;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs)
	{
		// Starting at -1 means an unmatched URI, like a failed update, ends up returning 0.
		int count = -1;
		SQLiteDatabase db = null;
		try
		{
			db = openHelper.getWritableDatabase();
		}
		catch (SQLException ex)
		{
			DebugLog.error(TAG, "mOpenHelper update SQLException");
			ex.printStackTrace();
			return 0;
		}

		if (db == null)
		{
			DebugLog.error(TAG, "db == null");
			return 0;
		}

		boolean needNotify = false;
		String finalWhere;

		switch (uriMatcher.match(uri))
		{
		case 3:
			try
			{
				count = db.update("accounts", values, where, whereArgs);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				count = -1;
			}
			// The extra notification depends only on the values naming defaultaccount, not on its
			// value.
			if (values.containsKey("defaultaccount"))
			{
				needNotify = true;
			}
			break;
		case 4:
			String rowId = uri.getPathSegments().get(1);
			// For tweetaccounts/7 with where username=?, this becomes id=7 AND (username=?), and
			// whereArgs bind only the caller's placeholders.
			finalWhere = "id=" + rowId;
			if (!TextUtils.isEmpty(where))
			{
				finalWhere += " AND (" + where + ")";
			}
			try
			{
				count = db.update("accounts", values, finalWhere, whereArgs);
			}
			catch (SQLException e)
			{
				e.printStackTrace();
			}
			if (values.containsKey("defaultaccount"))
			{
				needNotify = true;
			}
			break;
		}
		if (count > 0)
		{
			getContext().getContentResolver().notifyChange(uri, null);
			if (needNotify)
			{
				DebugLog.debug(TAG, "notify when update");
				getContext().getContentResolver().notifyChange(accountAuthUri, null);
			}
			return count;
		}
		else
		{
			return 0;
		}
	}
}
