/*
 * Only creates and drops a USER_PROFILE table whose one column is an integer primary key _id.
 */
package tech.cytetro.kit.core.dao;

import android.database.sqlite.SQLiteDatabase;

/**
 * The USER_PROFILE table.
 */
public class UserProfileDao {

    private static final String TABLENAME = "USER_PROFILE";

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists set, repeat creation does nothing instead of failing.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"" + TABLENAME + "\" ("
                + "\"_id\" INTEGER PRIMARY KEY);");
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"" + TABLENAME + "\"");
    }
}
