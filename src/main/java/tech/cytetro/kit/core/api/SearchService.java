/*
 * Retrofit interface for the search API, with paths relative to the configured endpoint.
 * uploadImage posts an image as multipart part q, searchBarcode sends a barcode as query q, and
 * logMatch posts the trigger id and frame form-encoded. AIQKit uses uploadImage and
 * SearchResultRepository uses logMatch.
 */
package tech.cytetro.kit.core.api;

import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.Query;
import retrofit.mime.TypedFile;

import rx.Observable;

import tech.cytetro.kit.core.model.SearchResult;

public interface SearchService {

	@Multipart
    @POST("/search/image")
    Observable<SearchResult> uploadImage(
            @Part("q") TypedFile file
    );

    @GET("/search/barcode")
    Observable<SearchResult> searchBarcode(
            @Query("q") String barcode
    );

    /**
     * Used to record a picture match
     */
    @FormUrlEncoded
    @POST("/log/match")
    Observable<Boolean[]> logMatch(
            @Field("trigger_id") String trigger_id,
            @Field("frame") Integer frame
    );
}
