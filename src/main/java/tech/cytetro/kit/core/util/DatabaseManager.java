/*
 * Opens the app's SQLite database, named after the package, through a private SQLiteOpenHelper and
 * wraps it in a new DaoSession; the static create and drop helpers apply one operation to the
 * Event, UserProfile and SearchEntry tables in a fixed order.
 */
package tech.cytetro.kit.core.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import tech.cytetro.kit.core.dao.DaoSession;
import tech.cytetro.kit.core.dao.EventDao;
import tech.cytetro.kit.core.dao.SearchEntryDao;
import tech.cytetro.kit.core.dao.UserProfileDao;

public class DatabaseManager {

    public static DaoSession newDaoSession(final Context context) {
        // Each call builds a new helper, database handle and DaoSession; nothing here caches or
        // shares them.
        return new DaoSession(openDatabase(context));
    }

    private static SQLiteDatabase openDatabase(final Context context) {
        final String packageName = PackageUtils.getPackageName(context);
        // A package name a.b gives the database file a.b.db.
        final String dbName = packageName + ".db";

        final DatabaseOpenHelper helper = new DatabaseOpenHelper(context, dbName, null);
        return helper.getWritableDatabase();
    }



    private static class DatabaseOpenHelper extends SQLiteOpenHelper {

        /**
         * Raising this number makes the next open run onUpgrade.
         */
        private static final int version = 10;

        public DatabaseOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, version);
        }

        public void onCreate(final SQLiteDatabase db) {
            createAllTables(db, false);
        }

        public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
            // Upgrades drop every table and recreate it, so all stored rows are discarded rather
            // than migrated.
            dropAllTables(db, true);
            onCreate(db);
        }
    }

    public static void createAllTables(final SQLiteDatabase db, boolean ifNotExists) {
        EventDao.createTable(db, ifNotExists);
        UserProfileDao.createTable(db, ifNotExists);
        SearchEntryDao.createTable(db, ifNotExists);
    }

    public static void dropAllTables(final SQLiteDatabase db, boolean ifExists) {
        EventDao.dropTable(db, ifExists);
        UserProfileDao.dropTable(db, ifExists);
        SearchEntryDao.dropTable(db, ifExists);
    }
}
