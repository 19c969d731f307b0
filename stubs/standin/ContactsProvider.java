// Stand-in for the device's contacts provider (authority com.android.contacts), which Robolectric
// lacks. Register it as the device would: Robolectric.setupContentProvider(ContactsProvider.class,
// ContactsContract.AUTHORITY).
package standin;

import android.database.sqlite.SQLiteDatabase;
import android.provider.ContactsContract;

/**
 * The paths the plug-in uses: raw_contacts, data, settings, status_updates, and the device owner's
 * profile (profile, profile/raw_contacts, profile/data). Data rows are read joined with their raw
 * contact's account and source id; deleting a raw contact deletes its data rows and their
 * statuses (the plug-in deletes only as a sync adapter, which removes rows outright); a data row
 * keeps one status, the latest. The profile contact (lookup key "profile") exists once the owner's
 * profile has a raw contact, which a test or the start example inserts into profile/raw_contacts.
 */
public class ContactsProvider extends SqliteProvider {

    private static final String RAW_CONTACTS = "(_id INTEGER PRIMARY KEY AUTOINCREMENT, account_type TEXT,"
            + " account_name TEXT, data_set TEXT, sourceid TEXT, sync1 TEXT, version INTEGER, contact_id INTEGER";
    private static final String DATA = "(_id INTEGER PRIMARY KEY AUTOINCREMENT, mimetype TEXT, data1 TEXT,"
            + " data2 TEXT, data3 TEXT, data4 TEXT, raw_contact_id INTEGER NOT NULL REFERENCES ";
    private static final String DATA_VIEW = " AS SELECT d.*, r.account_type, r.account_name, r.data_set,"
            + " r.sourceid FROM ";

    @Override
    protected void createTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE raw_contacts " + RAW_CONTACTS + ")");
        db.execSQL("CREATE TABLE data " + DATA + "raw_contacts(_id) ON DELETE CASCADE)");
        db.execSQL("CREATE VIEW data_view" + DATA_VIEW + "data d JOIN raw_contacts r ON d.raw_contact_id = r._id");
        db.execSQL("CREATE TABLE settings (account_type TEXT, account_name TEXT, ungrouped_visible INTEGER)");
        db.execSQL("CREATE TABLE status_updates (presence_data_id INTEGER UNIQUE ON CONFLICT REPLACE"
                + " REFERENCES data(_id) ON DELETE CASCADE, status TEXT, status_ts INTEGER, status_label INTEGER,"
                + " status_icon INTEGER, status_res_package TEXT)");
        path("raw_contacts", "raw_contacts", "raw_contacts");
        path("data", "data", "data_view");
        path("settings", "settings", "settings");
        path("status_updates", "status_updates", "status_updates");

        // The owner's raw contacts all belong to the one profile contact, whose ids are profile ids.
        db.execSQL("CREATE TABLE profile_raw_contacts " + RAW_CONTACTS + " DEFAULT "
                + ContactsContract.Profile.MIN_ID + ")");
        db.execSQL("CREATE TABLE profile_data " + DATA + "profile_raw_contacts(_id) ON DELETE CASCADE)");
        db.execSQL("CREATE VIEW profile_data_view" + DATA_VIEW
                + "profile_data d JOIN profile_raw_contacts r ON d.raw_contact_id = r._id");
        db.execSQL("CREATE VIEW profile AS SELECT DISTINCT contact_id AS _id, 'profile' AS lookup FROM profile_raw_contacts");
        path("profile", "profile", "profile");
        path("profile/raw_contacts", "profile_raw_contacts", "profile_raw_contacts");
        path("profile/data", "profile_data", "profile_data_view");
    }
}
