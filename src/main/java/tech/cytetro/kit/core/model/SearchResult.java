/*
 * Represents a visual search match from the server: a payload (a URL or content), HTML, the
 * matched URL, a title, and a trigger id, type and frame. It also holds local state: the last
 * updated date and a favourite flag. It converts to and from SearchEntry for storage, and getId
 * derives the stored id from the trigger id and, for PDFs only, the frame. updateResult overwrites
 * the payload and title from a RegionPayload.
 */
package tech.cytetro.kit.core.model;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

import org.parceler.Parcel;

import tech.cytetro.kit.core.dao.SearchEntry;
import tech.cytetro.kit.core.util.StringUtils;

@Parcel
public final class SearchResult {

    /**
     * Gson reads this from the short JSON keys "t" for the title and "u" for the URL.
     */
    public static final class RegionPayload {

        @SerializedName("t") @Nullable String mTitle;
        @SerializedName("u") @Nullable String mUrl;

        @Nullable
        public String getTitle() {
            return mTitle;
        }

        @Nullable
        public String getUrl() {
            return mUrl;
        }

    }

    /**
     * Gson matches trigger_type against the SerializedName values "1", "4" and "6". The numeric
     * mCode is what is stored in SearchEntry.
     */
    enum TriggerType {

            @SerializedName("1") IMAGE(1), @SerializedName("4") VIDEO(4), @SerializedName("6") PDF(6);

        final int mCode;

                TriggerType(final int code) {
            mCode = code;
        }

                @Nullable
        static TriggerType forCode(final int code) {
            for (TriggerType type : TriggerType.values()) {
                if (type.mCode == code) {
                    return type;
                }
            }

            return null;
        }
    }

    @SerializedName("payload") @Nullable String mPayload;
    @SerializedName("html") @Nullable String mHtml;
    @SerializedName("matched_url") @Nullable String mMatchedUrl;
    @SerializedName("searchbar_title") @Nullable String mSearchbarTitle;
    @SerializedName("trigger_id") @Nullable String mTriggerId;
    @SerializedName("frame") @Nullable Integer mFrame;
    @SerializedName("trigger_type") @Nullable TriggerType mTriggerType;
    /**
     * This field has no SerializedName, and it defaults to the time the object is constructed.
     */
    @NonNull Date mLastUpdatedDate = new Date(); // Default to now.
    boolean mFavourite;

    public SearchResult() {
        // Empty constructor for Parceler.
    }

    // Used to parse the result when it is a URL.
    public SearchResult(@NonNull final Uri url) {
        // Only the payload is set here, so getId hashes the string "null_0" for such results.
        mPayload = url.toString();
    }

    private SearchResult(
            @Nullable final String payload,
            @Nullable final String html,
            @Nullable final String matchedUrl,
            @Nullable final String searchbarTitle,
            @Nullable final String triggerId,
            @Nullable final Integer frame,
            @Nullable final TriggerType triggerType,
            @NonNull final Date lastUpdateDate,
            final boolean favourite) {
        mPayload = payload;
        mHtml = html;
        mMatchedUrl = matchedUrl;
        mSearchbarTitle = searchbarTitle;
        mTriggerId = triggerId;
        mFrame = frame;
        mTriggerType = triggerType;
        mLastUpdatedDate = lastUpdateDate;
        mFavourite = favourite;
    }

    @NonNull
    public static SearchResult fromSearchEntry(@NonNull final SearchEntry entry) {
        return new SearchResult(
                entry.getPayload(), entry.getHtml(), entry.getMatchedUrl(), entry.getTitle(), entry.getTriggerId(),
                entry.getFrame(), TriggerType.forCode(entry.getTriggerType()), entry.getLastSearchedDate(),
                entry.getFavourite());
    }

    @Nullable
    public String getPayload() {
        return mPayload;
    }

    @Nullable
    public String getHtml() {
        return mHtml;
    }

    @Nullable
    public String getMatchedUrl() {
        return mMatchedUrl;
    }

    @Nullable
    public String getSearchbarTitle() {
        return mSearchbarTitle;
    }

    @Nullable
    public String getTriggerId() {
        return mTriggerId;
    }

    @Nullable
    public Integer getFrame() {
        return mFrame;
    }

    @Nullable
    public TriggerType getTriggerType() {
        return mTriggerType;
    }

    @NonNull
    public void setLastUpdatedDate(final Date lastUpdatedDate) {
        this.mLastUpdatedDate = lastUpdatedDate;
    }

    public boolean isFavourite() {
        return mFavourite;
    }

    public void setFavourite(final boolean favourite) {
        mFavourite = favourite;
    }

    public long getId() {
        // Example: trigger "abc" with type PDF and frame 3 hashes "abc_3". An IMAGE result with
        // frame 3 hashes "abc_0", so non-PDF results for the same trigger share an id. The int
        // hash is widened to long, so two different strings can still produce the same id.
        final int frame = (mTriggerType == TriggerType.PDF && mFrame != null) ? mFrame : 0;
        return (mTriggerId + "_" + frame).hashCode();
    }

    public void updateResult(@Nullable final SearchResult.RegionPayload regionPayload) {
        if (regionPayload != null) {
            // The region URL, passed through StringUtils.withScheme, becomes the payload. A null
            // region leaves this result unchanged.
            mPayload = StringUtils.withScheme(regionPayload.getUrl(), false); // Url is the payload when searching
            mSearchbarTitle = regionPayload.getTitle();
        }
    }

    @NonNull
    public SearchEntry toSearchEntry() {
        // The trigger type is stored as its numeric code, or 0 when it is null.
        return new SearchEntry(getId(), mPayload, mHtml, mMatchedUrl, mSearchbarTitle, mTriggerId, mFrame,
                mTriggerType != null ? mTriggerType.mCode : 0, mFavourite, mLastUpdatedDate);
    }
}
