/*
 * Opens and manages the SQLite file behind AppDatabase through Room's helper classes.
 * createOpenHelper gives Room a delegate that creates the SearchResult table, checks its shape
 * after a migration and runs registered callbacks on create and open. The invalidation tracker
 * watches that one table, and clearAllTables empties it. searchResultDao hands out a single DAO
 * bound to this database.
 */
package tech.cytetro.kit.core.room;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import java.util.HashMap;
import java.util.HashSet;

import tech.cytetro.kit.core.room.dao.SearchResultDao;
import tech.cytetro.kit.core.room.dao.SearchResultDao_Impl;

public class AppDatabase_Impl extends AppDatabase {
  private volatile SearchResultDao _searchResultDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Delegate(1) carries the schema version, which must match the @Database version.
    // RoomOpenHelper compares the two hash strings passed last with the hash stored in
    // room_master_table to detect a changed schema.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // The column types and NOT NULL flags here must match the expectations in
        // validateMigration, or opening after a migration fails.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `SearchResult` (`id` TEXT NOT NULL, `userId` TEXT NOT NULL, `payload` TEXT, `favorite` INTEGER NOT NULL, `lastSearchDate` INTEGER, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"ea2f6f365c6f10a9714fb29eaf21e1db\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `SearchResult`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is set and the tracker is initialised before the callbacks run, so a callback
        // that queries or observes finds the database ready.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Each Column takes a name, a type, whether it is NOT NULL, and its primary key position.
        // id is the only key column, at position 1, and 0 marks the others. Any difference from
        // the table in the file fails equals and throws with both descriptions.
        final HashMap<String, TableInfo.Column> _columnsSearchResult = new HashMap<String, TableInfo.Column>(5);
        _columnsSearchResult.put("id", new TableInfo.Column("id", "TEXT", true, 1));
        _columnsSearchResult.put("userId", new TableInfo.Column("userId", "TEXT", true, 0));
        _columnsSearchResult.put("payload", new TableInfo.Column("payload", "TEXT", false, 0));
        _columnsSearchResult.put("favorite", new TableInfo.Column("favorite", "INTEGER", true, 0));
        _columnsSearchResult.put("lastSearchDate", new TableInfo.Column("lastSearchDate", "INTEGER", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSearchResult = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSearchResult = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSearchResult = new TableInfo("SearchResult", _columnsSearchResult, _foreignKeysSearchResult, _indicesSearchResult);
        final TableInfo _existingSearchResult = TableInfo.read(_db, "SearchResult");
        if (! _infoSearchResult.equals(_existingSearchResult)) {
          throw new IllegalStateException("Migration didn't properly handle SearchResult(tech.cytetro.kit.core.room.entity.SearchResult).\n"
                  + " Expected:\n" + _infoSearchResult + "\n"
                  + " Found:\n" + _existingSearchResult);
        }
      }
    }, "ea2f6f365c6f10a9714fb29eaf21e1db", "9eff54d4c0e19d0f8f454497ea42acc5");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Observers of queries on SearchResult are notified when writes to that table commit.
    return new InvalidationTracker(this, "SearchResult");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread because the delete and VACUUM below block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `SearchResult`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // This runs in finally, so the checkpoint happens even if the delete fails. VACUUM is
      // skipped inside an outer transaction because SQLite does not allow it there.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public SearchResultDao searchResultDao() {
    // This is double-checked locking on a volatile field. Once the DAO is set, the fast path skips
    // the lock, and the second check inside synchronized stops two threads from each creating a
    // DAO.
    if (_searchResultDao != null) {
      return _searchResultDao;
    } else {
      synchronized(this) {
        if(_searchResultDao == null) {
          _searchResultDao = new SearchResultDao_Impl(this);
        }
        return _searchResultDao;
      }
    }
  }
}
