package tech.cytetro.kit.core.dao;

import android.database.sqlite.SQLiteDatabase;

/**
 * Holds the open database and the DAOs working on it.
 */
public class DaoSession {

    private final SearchEntryDao searchEntryDao;

    public DaoSession(SQLiteDatabase db) {
        searchEntryDao = new SearchEntryDao(db);
    }

    public SearchEntryDao getSearchEntryDao() {
        return searchEntryDao;
    }
}
