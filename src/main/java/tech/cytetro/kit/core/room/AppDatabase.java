/*
 * Defines the SearchResult database and the operations the app runs on it, each forwarding to
 * SearchResultDao. List reads are limited to the user id from AIQKit.Companion.getUserId(), while
 * lookups by scan id are not. Saving reads before it writes: the stored row decides between insert
 * and update, and can also supply the favourite flag.
 */
package tech.cytetro.kit.core.room;

import android.arch.persistence.room.Database;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.TypeConverters;

import java.util.List;

import tech.cytetro.kit.AIQKit;
import tech.cytetro.kit.core.room.converter.DateTypeConverter;
import tech.cytetro.kit.core.room.converter.PayloadConverter;
import tech.cytetro.kit.core.room.dao.SearchResultDao;
import tech.cytetro.kit.core.room.entity.SearchResult;

/**
 * The version is 1. If the SearchResult entity changes without raising it and adding a migration,
 * Room refuses to open an existing database because the stored schema identity no longer matches.
 */
@Database(entities = {SearchResult.class}, version = 1, exportSchema = false)
@TypeConverters(value = {PayloadConverter.class, DateTypeConverter.class})
public abstract class AppDatabase extends RoomDatabase {

    public abstract SearchResultDao searchResultDao();

    // An existing id leads to an update and a new id to an insert. The lookup runs first, so each
    // save makes two DAO calls.
    public void insertOrUpdate(SearchResult searchResult) {
        SearchResult dbSearchResult = searchResultDao().getSearchResultByScanId(searchResult.id);
        if (dbSearchResult == null) {
            searchResultDao().insert(searchResult);
        } else {
            searchResultDao().update(searchResult);
        }
    }

    /**
     * @param keepFavourite keeps the favourite flag of the stored search result
     */
    public void saveSearchResult(SearchResult searchResult, boolean keepFavourite) {
        // With keepFavourite, the stored favourite flag replaces the incoming one, so saving a
        // refreshed result keeps the user's choice. The passed object is changed.
        if (keepFavourite) {
            SearchResult dbSearchResult = searchResultDao().getSearchResultByScanId(searchResult.id);
            if (dbSearchResult != null) {
                searchResult.mFavourite = dbSearchResult.mFavourite;
            }
        }
        insertOrUpdate(searchResult);
    }

    public List<SearchResult> getAll() {
        return searchResultDao().getAll(AIQKit.Companion.getUserId());
    }

    public SearchResult getSearchResultByScanId(String scanId) {
        return searchResultDao().getSearchResultByScanId(scanId);
    }

    public List<SearchResult> getSearchHistory() {
        return searchResultDao().getSearchHistory(AIQKit.Companion.getUserId());
    }

    public List<SearchResult> getSearchHistory(boolean favourite) {
        return searchResultDao().getSearchHistory(AIQKit.Companion.getUserId(), favourite);
    }

    /**
     * copies the favourite flag from the stored search result
     */
    public void synchroniseSearchResult(SearchResult searchResult) {
        // Only the passed object changes and nothing is written back. A result with no stored row
        // keeps its own flag.
        SearchResult dbSearchResult = searchResultDao().getSearchResultByScanId(searchResult.id);
        if (dbSearchResult != null) {
            searchResult.mFavourite = dbSearchResult.mFavourite;
        }
    }
}
