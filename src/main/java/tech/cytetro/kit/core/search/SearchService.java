/*
 * Thin facade that forwards image uploads and barcode lookups to the injected api-layer
 * SearchService and returns its Observable of SearchResult unchanged; the delegate is its only
 * state.
 */
package tech.cytetro.kit.core.search;

import android.support.annotation.NonNull;

import retrofit.mime.TypedFile;

import rx.Observable;

import tech.cytetro.kit.core.model.SearchResult;

public class SearchService {

    @NonNull
    private final tech.cytetro.kit.core.api.SearchService service;

    public SearchService(@NonNull final tech.cytetro.kit.core.api.SearchService service) {
        this.service = service;
    }

    @NonNull
    public Observable<SearchResult> searchByImage(TypedFile image) {
        return this.service.uploadImage(image);
    }

    @NonNull
    public Observable<SearchResult> searchByText(String barcode) {
        // The barcode string goes straight to searchBarcode, with no trimming or validation here.
        return this.service.searchBarcode(barcode);
    }

}
