/*
 * Identifies a region by two strings, an id and a uuid, read from the JSON keys regionID and UUID
 * and carried in parcels by Region$$Parcelable. Equality and hashing use both strings, which is
 * what lets RegionSet drop duplicate regions.
 */
package tech.cytetro.kit.core.model;

import com.google.gson.annotations.SerializedName;

import lombok.NonNull;

import org.parceler.Parcel;

@Parcel
public class Region {
    @SerializedName("regionID")
    @NonNull
    String mId;
    @SerializedName("UUID")
    @NonNull
    String mUuid;

    Region() {
    }

    @Override
    public String toString() {
        // Renders the region as "id:uuid", for example "7:abc"; a null field prints as "null".
        return String.format("%s:%s", mId, mUuid);
    }

    @NonNull
    public String getId() {
        return mId;
    }

    @NonNull
    public String getUuid() {
        return mUuid;
    }

    @Override
    @SuppressWarnings("all")
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof Region)) return false;
        final Region other = (Region) o;
        // Asking the other object's canEqual lets a subclass that overrides it refuse equality
        // with a plain Region, which keeps equals symmetric.
        if (!other.canEqual(this)) return false;
        if (this.mId == null ? other.mId != null : !this.mId.equals(other.mId)) return false;
        if (this.mUuid == null ? other.mUuid != null : !this.mUuid.equals(other.mUuid)) return false;
        return true;
    }

    @SuppressWarnings("all")
    protected boolean canEqual(final Object other) {
        return other instanceof Region;
    }

    @Override
    @SuppressWarnings("all")
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + (this.mId == null ? 43 : this.mId.hashCode());
        result = result * PRIME + (this.mUuid == null ? 43 : this.mUuid.hashCode());
        return result;
    }
}
