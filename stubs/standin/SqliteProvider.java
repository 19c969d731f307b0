// Stand-in support, no outside counterpart: the base of the stand-in content providers.
package standin;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A content provider whose rows live in an in-memory SQLite database.
 * <p>
 * A subclass creates its tables (and views) in {@link #createTables(SQLiteDatabase)} and there maps
 * each URI path to them with {@link #path(String, String, String)}: writes go to the table, queries
 * read the view (which may be the table itself), and "path/#" addresses the row with that _id.
 * Selections and their arguments are honoured; insert answers the row's URI with its id (null when
 * the row is refused, e.g. by a constraint); each write notifies the URI it was given, without its
 * query; applyBatch runs the batch in one transaction, so back references and assert queries apply
 * for real and a failing operation undoes the whole batch. Foreign keys are enforced.
 */
public abstract class SqliteProvider extends ContentProvider {

    private final Map<String, String[]> paths = new HashMap<>();
    private SQLiteDatabase db;

    /** Creates the tables and views and maps the paths to them. */
    protected abstract void createTables(SQLiteDatabase db);

    /** Maps a URI path (segments joined by '/', e.g. "profile/data") to a table and a view. */
    protected final void path(String path, String table, String view) {
        paths.put(path, new String[] { table, view });
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.setForeignKeyConstraintsEnabled(true);
        createTables(db);
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] m = match(uri);
        Cursor c = db.query(m[1], projection, where(m[2], selection), whereArgs(m[2], selectionArgs), null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String[] m = match(uri);
        if (m[2] != null) {
            throw new IllegalArgumentException("Insert into a row: " + uri);
        }
        // An empty row still takes an _id.
        long id = db.insert(m[0], "_id", values);
        if (id < 0) {
            return null;
        }
        Uri row = ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
        getContext().getContentResolver().notifyChange(row, null);
        return row;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String[] m = match(uri);
        int count = db.update(m[0], values, where(m[2], selection), whereArgs(m[2], selectionArgs));
        notifyIf(count, uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String[] m = match(uri);
        int count = db.delete(m[0], where(m[2], selection), whereArgs(m[2], selectionArgs));
        notifyIf(count, uri);
        return count;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        db.beginTransaction();
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    private void notifyIf(int count, Uri uri) {
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri.buildUpon().clearQuery().build(), null);
        }
    }

    /** Table, view and row id (null for the whole path) of a URI; an unknown path throws. */
    private String[] match(Uri uri) {
        List<String> segments = uri.getPathSegments();
        String[] target = paths.get(TextUtils.join("/", segments));
        if (target != null) {
            return new String[] { target[0], target[1], null };
        }
        int last = segments.size() - 1;
        if (last > 0 && TextUtils.isDigitsOnly(segments.get(last))) {
            target = paths.get(TextUtils.join("/", segments.subList(0, last)));
            if (target != null) {
                return new String[] { target[0], target[1], segments.get(last) };
            }
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    private static String where(String id, String selection) {
        if (id == null) {
            return selection;
        }
        return TextUtils.isEmpty(selection) ? "_id=?" : "_id=? AND (" + selection + ")";
    }

    private static String[] whereArgs(String id, String[] args) {
        if (id == null) {
            return args;
        }
        int n = args == null ? 0 : args.length;
        String[] all = new String[n + 1];
        all[0] = id;
        if (n > 0) {
            System.arraycopy(args, 0, all, 1, n);
        }
        return all;
    }
}
