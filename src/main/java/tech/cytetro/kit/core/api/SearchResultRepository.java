/*
 * Stores search results in a local database through DaoSession, keyed by result id, and reports
 * matches to the server. saveResult and logMatch both write through persist, which replaces any
 * stored row for the id. restoreFavourite only reads the stored favourite flag back into a result.
 * logMatch also sends the trigger id and frame through the Retrofit logMatch call on the io
 * scheduler.
 */
package tech.cytetro.kit.core.api;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.net.CookieStore;

import rx.functions.Action1;
import rx.functions.Actions;
import rx.schedulers.Schedulers;

import tech.cytetro.kit.core.dao.DaoSession;
import tech.cytetro.kit.core.dao.SearchEntry;
import tech.cytetro.kit.core.dao.SearchEntryDao;
import tech.cytetro.kit.core.model.SearchResult;

public class SearchResultRepository {

    private static final String okStatus = "200";

    @NonNull private final SearchService searchService;
    @NonNull private final DaoSession daoSession;
    @NonNull private final Context context;
    @NonNull private final CookieStore cookieStore;
    @NonNull private final com.squareup.otto.Bus bus;

    public SearchResultRepository(@NonNull SearchService searchService, @NonNull DaoSession daoSession, @NonNull Context context,
            @NonNull CookieStore cookieStore, @NonNull com.squareup.otto.Bus bus) {
        this.searchService = searchService;
        this.context = context.getApplicationContext();
        this.daoSession = daoSession;
        this.cookieStore = cookieStore;
        this.bus = bus;
    }

    public void saveResult(@NonNull SearchResult result) {
        persist(result, false);
    }

    public void restoreFavourite(@NonNull SearchResult result) {
        final SearchEntry entry = findEntry(result);

        if (entry != null) {
            // The result is left unchanged when no row exists or its id is 0.
            result.setFavourite(entry.getFavourite());
        }
    }

    public void logMatch(@NonNull SearchResult result) {

        final String triggerId = result.getTriggerId();
        final Integer frame = result.getFrame();

        // The request needs both values; without them nothing is sent and nothing is stored.
        if (triggerId != null && frame != null) {
            searchService
                    .logMatch(triggerId, frame)
                    .subscribeOn(Schedulers.io())
                    .doOnError(new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {

                        }
                    })
                    .doOnNext(new Action1<Boolean[]>() {
                        @Override
                        public void call(Boolean[] results) {

                        }
                    })
                    .subscribe(Actions.empty(), Actions.empty());

            // This runs right away on the calling thread, without waiting for the request to
            // finish.
            persist(result, true);
        }
    }

    private void persist(@NonNull SearchResult result, boolean restoreFavourite) {
        Log.d("SearchResultRepository", "saving search result: " + result);
        final SearchEntryDao dao = daoSession.getSearchEntryDao();
        final Long key = result.getId();

        // An id of 0 means the result has no key, so it is not stored.
        if (key != 0) {
            final SearchEntry current = dao.load(key);

            if (current != null) {
                // When true, the stored favourite flag overrides the result's own. saveResult
                // passes false, so there the result's flag overwrites the stored one.
                if (restoreFavourite) {
                    result.setFavourite(current.getFavourite());
                }

                // Deleting first lets the insert write a fresh row under the same key.
                dao.deleteByKey(key);
            }

            dao.insert(result.toSearchEntry());
        } else {
            Log.d("SearchResultRepository", "ignoring search result with no key: " + result);
        }
    }

    @Nullable
    private SearchEntry findEntry(@NonNull SearchResult result) {
        final SearchEntryDao dao = daoSession.getSearchEntryDao();
        final Long key = result.getId();

        if (key != 0) {
            return dao.load(key);
        } else {
            return null;
        }
    }

}
