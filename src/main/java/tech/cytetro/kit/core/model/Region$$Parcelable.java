/*
 * Carries a Region through an Android Parcel with the same scheme used for coupons. An
 * IdentityCollection gives each instance an integer key: a repeated instance is written as its key
 * alone, and a new one as a fresh key followed by its uuid and id strings. read mirrors write
 * field for field, and the Creator builds a new identity map per parcel before rewrapping the
 * decoded Region.
 */
package tech.cytetro.kit.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class Region$$Parcelable
        implements Parcelable, ParcelWrapper<tech.cytetro.kit.core.model.Region>
{

  private tech.cytetro.kit.core.model.Region wrappedRegion;
  public final static Region$$Parcelable.Creator CREATOR = new Region$$Parcelable.Creator();

  public Region$$Parcelable(tech.cytetro.kit.core.model.Region region) {
    wrappedRegion = region;
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    Region$$Parcelable.write(wrappedRegion, parcel, flags, new IdentityCollection());
  }

  public static void write(tech.cytetro.kit.core.model.Region region, Parcel parcel, int flags, IdentityCollection identityMap) {
    // -1 means the region is not yet in this pass's map, so it must be written in full.
    int key = identityMap.getKey(region);
    if (key != -1) {
      parcel.writeInt(key);
    } else {
      parcel.writeInt(identityMap.put(region));
      // Uuid precedes id here, the reverse of the class's field order. read uses the same order,
      // so swapping only one side would put each string in the other's field.
      parcel.writeString(region.mUuid);
      parcel.writeString(region.mId);
    }
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public tech.cytetro.kit.core.model.Region getParcel() {
    return wrappedRegion;
  }

  public static tech.cytetro.kit.core.model.Region read(Parcel parcel, IdentityCollection identityMap) {
    int key = parcel.readInt();
    if (identityMap.containsKey(key)) {
      // A reserved key that is seen again marks a cycle back to an object still under
      // construction, which cannot be returned.
      if (identityMap.isReserved(key)) {
        throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
      }
      return ((tech.cytetro.kit.core.model.Region)identityMap.get(key));
    } else {
      // Registering the empty region before reading its strings means any later occurrence of the
      // same key resolves to this instance.
      int reservedKey = identityMap.reserve();
      tech.cytetro.kit.core.model.Region region = new tech.cytetro.kit.core.model.Region();
      identityMap.put(reservedKey, region);
      region.mUuid = parcel.readString();
      region.mId = parcel.readString();
      return region;
    }
  }

  public final static class Creator
          implements Parcelable.Creator<tech.cytetro.kit.core.model.Region$$Parcelable>
  {

    @Override
    public tech.cytetro.kit.core.model.Region$$Parcelable createFromParcel(Parcel parcel) {
      return new tech.cytetro.kit.core.model.Region$$Parcelable(tech.cytetro.kit.core.model.Region$$Parcelable.read(parcel, new IdentityCollection()));
    }

    @Override
    public tech.cytetro.kit.core.model.Region$$Parcelable[] newArray(int size) {
      return new tech.cytetro.kit.core.model.Region$$Parcelable[size];
    }

  }

}
