// Stand-in for the social host's content provider (authority SocialContract.AUTHORITY), which lives
// in the host program on a device. Register it as the device would:
// Robolectric.setupContentProvider(SocialHostProvider.class, SocialContract.AUTHORITY).
package standin;

import android.database.sqlite.SQLiteDatabase;

/**
 * The paths the plug-in uses: stream (one row per post, with the columns of the values a stream
 * sync answers) and synctype (the sync types each account offers).
 */
public class SocialHostProvider extends SqliteProvider {

    @Override
    protected void createTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE stream (_id INTEGER PRIMARY KEY AUTOINCREMENT, stream_post_id TEXT,"
                + " stream_account_type TEXT, stream_account_name TEXT, stream_poster TEXT,"
                + " stream_poster_name_str TEXT, stream_provider_icon_str TEXT, stream_avatar_url TEXT,"
                + " stream_timestamp INTEGER, stream_click_action_str TEXT, stream_title_str TEXT,"
                + " stream_title_format_str TEXT, stream_cover_uri_lq_str TEXT, stream_cover_uri_mq_str TEXT,"
                + " stream_cover_uri_hq_str TEXT, stream_type INTEGER, stream_sync_type_str TEXT)");
        db.execSQL("CREATE TABLE synctype (_id INTEGER PRIMARY KEY AUTOINCREMENT, synctype_id TEXT,"
                + " synctype_name TEXT, synctype_package_name TEXT, synctype_sync_type TEXT,"
                + " synctype_account_name TEXT, synctype_account_type TEXT)");
        path("stream", "stream", "stream");
        path("synctype", "synctype", "synctype");
    }
}
