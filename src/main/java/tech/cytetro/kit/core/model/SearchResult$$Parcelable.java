/*
 * Writes a SearchResult into an Android Parcel and rebuilds it, using an IdentityCollection so
 * that a repeated instance is written only as its key. write and read must keep the same field
 * order: key, title, favourite, trigger type name, matched URL, payload, date, HTML, trigger id,
 * frame marker, then frame. Any field added to SearchResult has to be added to both methods in the
 * same position. CREATOR rebuilds the wrapper with a fresh identity collection for each top-level
 * parcel.
 */
package tech.cytetro.kit.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class SearchResult$$Parcelable implements Parcelable, ParcelWrapper<tech.cytetro.kit.core.model.SearchResult> {

    private tech.cytetro.kit.core.model.SearchResult wrappedSearchResult;
    public static final SearchResultParcelCreator CREATOR = new SearchResultParcelCreator();

    public SearchResult$$Parcelable(tech.cytetro.kit.core.model.SearchResult searchResult) {
        this.wrappedSearchResult = searchResult;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        write(wrappedSearchResult, parcel, flags, new IdentityCollection());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static void write(tech.cytetro.kit.core.model.SearchResult searchResult, Parcel parcel, int parcelableFlags, IdentityCollection identityMap) {
        int key = identityMap.getKey(searchResult);
        // A key other than -1 means the instance was already written to this parcel, so only its
        // key is written.
        if (key != -1) {
            parcel.writeInt(key);
        } else {
            parcel.writeInt(identityMap.put(searchResult));
            parcel.writeString(searchResult.mSearchbarTitle);
            // Favourite is written as 1 or 0, and read treats only 1 as true.
            parcel.writeInt(searchResult.mFavourite ? 1 : 0);
            tech.cytetro.kit.core.model.SearchResult.TriggerType triggerType = searchResult.mTriggerType;
            // The enum is written by constant name, not by its numeric code, so renaming a
            // constant changes what a parcel holds. A null type is written as a null string.
            parcel.writeString(triggerType == null ? null : triggerType.name());
            parcel.writeString(searchResult.mMatchedUrl);
            parcel.writeString(searchResult.mPayload);
            // The date goes through Java serialization and is cast back to Date on read.
            parcel.writeSerializable(searchResult.mLastUpdatedDate);
            parcel.writeString(searchResult.mHtml);
            parcel.writeString(searchResult.mTriggerId);
            // A null frame is written as the marker -1 with nothing after it. Otherwise the marker
            // 1 is followed by the frame.
            if (searchResult.mFrame == null) {
                parcel.writeInt(-1);
            } else {
                parcel.writeInt(1);
                parcel.writeInt(searchResult.mFrame);
            }
        }
    }

    @Override
    public tech.cytetro.kit.core.model.SearchResult getParcel() {
        return wrappedSearchResult;
    }

    public static tech.cytetro.kit.core.model.SearchResult read(Parcel parcel, IdentityCollection identityMap) {
        int key = parcel.readInt();
        // A known key is either a finished instance, which is returned, or a reserved one still
        // being built, which means an instance loop.
        if (identityMap.containsKey(key)) {
            if (identityMap.isReserved(key)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization " +
                        "cannot continue.  This error is most likely due to using @ParcelConstructor or " +
                        "@ParcelFactory.");
            } else {
                return (tech.cytetro.kit.core.model.SearchResult) identityMap.get(key);
            }
        } else {
            // The key is reserved and the empty result registered before any field is read.
            int reservedKey = identityMap.reserve();
            tech.cytetro.kit.core.model.SearchResult searchResult = new tech.cytetro.kit.core.model.SearchResult();
            identityMap.put(reservedKey, searchResult);
            searchResult.mSearchbarTitle = parcel.readString();
            searchResult.mFavourite = parcel.readInt() == 1;
            String triggerTypeName = parcel.readString();
            // Enum.valueOf throws IllegalArgumentException if the name matches no constant.
            searchResult.mTriggerType = triggerTypeName == null ? null : Enum.valueOf(SearchResult.TriggerType.class, triggerTypeName);
            searchResult.mMatchedUrl = parcel.readString();
            searchResult.mPayload = parcel.readString();
            searchResult.mLastUpdatedDate = (Date) parcel.readSerializable();
            searchResult.mHtml = parcel.readString();
            searchResult.mTriggerId = parcel.readString();
            Integer frame;
            // The marker is checked with < 0 to mirror the -1 that write uses for null.
            if (parcel.readInt() < 0) {
                frame = null;
            } else {
                frame = parcel.readInt();
            }
            searchResult.mFrame = frame;
            return searchResult;
        }
    }

    public static final class SearchResultParcelCreator implements Parcelable.Creator<SearchResult$$Parcelable> {

        @Override
        public SearchResult$$Parcelable createFromParcel(Parcel parcel) {
            return new SearchResult$$Parcelable(read(parcel, new IdentityCollection()));
        }

        @Override
        public SearchResult$$Parcelable[] newArray(int size) {
            return new SearchResult$$Parcelable[size];
        }
    }
}
