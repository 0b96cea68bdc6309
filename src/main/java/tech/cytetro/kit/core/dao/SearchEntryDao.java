/*
 * Loads, inserts and deletes SEARCH_ENTRY rows by _id on the database DaoSession hands in, and
 * statically creates or drops the table. load reads the cursor by position in COLUMNS, so adding
 * or reordering a column means changing COLUMNS, createTable, load and insert together. Booleans
 * are stored as 0 or 1 and dates as epoch milliseconds.
 */
package tech.cytetro.kit.core.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Date;

/**
 * Stores SearchEntry rows in the SEARCH_ENTRY table, keyed by the result's id.
 */
public class SearchEntryDao {

    private static final String TABLENAME = "SEARCH_ENTRY";

    /**
     * load reads cursor columns by index, 0 to 9, in exactly this order.
     */
    private static final String[] COLUMNS = {"_id", "PAYLOAD", "HTML", "MATCHED_URL", "TITLE", "TRIGGER_ID", "FRAME",
            "TRIGGER_TYPE", "FAVOURITE", "LAST_SEARCHED_DATE"};

    private final SQLiteDatabase db;

    SearchEntryDao(SQLiteDatabase db) {
        this.db = db;
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"" + TABLENAME + "\" ("
                + "\"_id\" INTEGER PRIMARY KEY,"
                + "\"PAYLOAD\" TEXT,"
                + "\"HTML\" TEXT,"
                + "\"MATCHED_URL\" TEXT,"
                + "\"TITLE\" TEXT,"
                + "\"TRIGGER_ID\" TEXT,"
                + "\"FRAME\" INTEGER,"
                + "\"TRIGGER_TYPE\" INTEGER NOT NULL,"
                + "\"FAVOURITE\" INTEGER NOT NULL,"
                + "\"LAST_SEARCHED_DATE\" INTEGER);");
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"" + TABLENAME + "\"");
    }

    public SearchEntry load(Long key) {
        // key.toString() throws NullPointerException for a null key before any query runs.
        final Cursor cursor = db.query(TABLENAME, COLUMNS, "_id = ?", new String[] {key.toString()}, null, null, null);
        try {
            // No row with that id gives null rather than an exception.
            if (!cursor.moveToFirst()) {
                return null;
            }
            // FRAME and LAST_SEARCHED_DATE are checked with isNull first, because getInt and
            // getLong would turn NULL into 0; any nonzero FAVOURITE reads as true.
            return new SearchEntry(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getString(3),
                    cursor.getString(4), cursor.getString(5), cursor.isNull(6) ? null : cursor.getInt(6),
                    cursor.getInt(7), cursor.getInt(8) != 0, cursor.isNull(9) ? null : new Date(cursor.getLong(9)));
        } finally {
            // Closing in finally covers both the empty and the found path.
            cursor.close();
        }
    }

    public void deleteByKey(Long key) {
        // A key with no row deletes nothing and raises nothing.
        db.delete(TABLENAME, "_id = ?", new String[] {key.toString()});
    }

    public void insert(SearchEntry entry) {
        final ContentValues values = new ContentValues();
        values.put("_id", entry.id);
        values.put("PAYLOAD", entry.payload);
        values.put("HTML", entry.html);
        values.put("MATCHED_URL", entry.matchedUrl);
        values.put("TITLE", entry.title);
        values.put("TRIGGER_ID", entry.triggerId);
        values.put("FRAME", entry.frame);
        values.put("TRIGGER_TYPE", entry.triggerType);
        values.put("FAVOURITE", entry.favourite ? 1 : 0);
        values.put("LAST_SEARCHED_DATE", entry.lastSearchedDate != null ? entry.lastSearchedDate.getTime() : null);
        // insertOrThrow raises SQLException on a constraint failure such as an existing _id, so an
        // entry is replaced only by deleteByKey followed by insert.
        db.insertOrThrow(TABLENAME, null, values);
    }
}
