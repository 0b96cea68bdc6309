/*
 * Only creates and drops the EVENT table; nothing here reads or writes rows. CATEGORY, ACTION,
 * LABEL and DATE are NOT NULL, while VALUE may be null.
 */
package tech.cytetro.kit.core.dao;

import android.database.sqlite.SQLiteDatabase;

/**
 * The EVENT table of queued analytics events.
 */
public class EventDao {

    private static final String TABLENAME = "EVENT";

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists set, creating a table that already exists does nothing instead of
        // raising an SQL error.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"" + TABLENAME + "\" ("
                + "\"_id\" INTEGER PRIMARY KEY,"
                + "\"CATEGORY\" TEXT NOT NULL,"
                + "\"ACTION\" TEXT NOT NULL,"
                + "\"LABEL\" TEXT NOT NULL,"
                + "\"VALUE\" INTEGER,"
                + "\"DATE\" INTEGER NOT NULL);");
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"" + TABLENAME + "\"");
    }
}
