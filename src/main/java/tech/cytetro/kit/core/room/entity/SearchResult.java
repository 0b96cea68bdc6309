/*
 * Room entity for one stored search hit, keyed by its payload id, recording the owning user, a
 * favourite flag and when it was last searched; the payload and date columns go through their type
 * converters.
 */
package tech.cytetro.kit.core.room.entity;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;
import android.arch.persistence.room.TypeConverters;
import android.support.annotation.NonNull;

import java.util.Date;

import tech.cytetro.api.api.AIQApi;
import tech.cytetro.api.model.PayloadData;
import tech.cytetro.kit.core.room.converter.DateTypeConverter;
import tech.cytetro.kit.core.room.converter.PayloadConverter;

@Entity
public class SearchResult {

    /**
     * Copied from the payload id, so a second result for the same payload gets the same key.
     */
    @PrimaryKey
    @NonNull
    @ColumnInfo(name = "id")
    public String id;

    @NonNull
    @ColumnInfo(name = "userId")
    public String userId;

    @ColumnInfo(name = "payload")
    @TypeConverters(PayloadConverter.class)
    public PayloadData mPayloadData;

    @ColumnInfo(name = "favorite")
    public boolean mFavourite;

    @ColumnInfo(name = "lastSearchDate")
    @TypeConverters(DateTypeConverter.class)
    public Date mLastSearchDate;

    public SearchResult(@NonNull PayloadData payloadData) {
        // Each construction stamps the current time, so recreating a result refreshes its
        // last-search date.
        mLastSearchDate = new Date();
        this.id = payloadData.getId();
        // Read from the API singleton, which must already hold a user configuration before any
        // instance is built.
        userId = AIQApi.Companion.getInstance().getUserConfiguration().getMUserId();
        mPayloadData = payloadData;
    }
}
