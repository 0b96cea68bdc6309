package tech.cytetro.kit.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

/**
 * Parcel wrapper for Region; write and read must keep the same field order.
 */
public class Region$$Parcelable
        implements Parcelable, ParcelWrapper<tech.cytetro.kit.core.model.Region>
{

  private tech.cytetro.kit.core.model.Region region$$0;
  public final static Region$$Parcelable.Creator CREATOR = new Region$$Parcelable.Creator();

  public Region$$Parcelable(tech.cytetro.kit.core.model.Region region$$2) {
    region$$0 = region$$2;
  }

  @Override
  public void writeToParcel(Parcel parcel$$1, int flags) {
    Region$$Parcelable.write(region$$0, parcel$$1, flags, new IdentityCollection());
  }

  /**
   * A Region already written in this pass goes out as its identity key only, so repeated instances
   * are sent once.
   */
  public static void write(tech.cytetro.kit.core.model.Region region$$2, Parcel parcel$$3, int flags, IdentityCollection identityMap$$1) {
    int identity$$1 = identityMap$$1.getKey(region$$2);
    if (identity$$1 != -1) {
      parcel$$3.writeInt(identity$$1);
    } else {
      parcel$$3.writeInt(identityMap$$1.put(region$$2));
      // UUID is written before id; read takes them in that same order, so changing one side alone
      // swaps the two values.
      parcel$$3.writeString(region$$2.mUuid);
      parcel$$3.writeString(region$$2.mId);
    }
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public tech.cytetro.kit.core.model.Region getParcel() {
    return region$$0;
  }

  /**
   * A known key returns the instance already built; a key that is still reserved signals a
   * reference loop and stops reading.
   */
  public static tech.cytetro.kit.core.model.Region read(Parcel parcel$$5, IdentityCollection identityMap$$3) {
    int identity$$3 = parcel$$5.readInt();
    if (identityMap$$3.containsKey(identity$$3)) {
      if (identityMap$$3.isReserved(identity$$3)) {
        throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
      }
      return ((tech.cytetro.kit.core.model.Region)identityMap$$3.get(identity$$3));
    } else {
      // Reserving and storing before reading the fields lets later references inside this parcel
      // resolve to this object.
      int key$$3 = identityMap$$3.reserve();
      tech.cytetro.kit.core.model.Region region$$3 = new tech.cytetro.kit.core.model.Region();
      identityMap$$3.put(key$$3, region$$3);
      region$$3.mUuid = parcel$$5.readString();
      region$$3.mId = parcel$$5.readString();
      return region$$3;
    }
  }

  public final static class Creator
          implements Parcelable.Creator<tech.cytetro.kit.core.model.Region$$Parcelable>
  {

    @Override
    public tech.cytetro.kit.core.model.Region$$Parcelable createFromParcel(Parcel parcel$$4) {
      return new tech.cytetro.kit.core.model.Region$$Parcelable(tech.cytetro.kit.core.model.Region$$Parcelable.read(parcel$$4, new IdentityCollection()));
    }

    @Override
    public tech.cytetro.kit.core.model.Region$$Parcelable[] newArray(int size) {
      return new tech.cytetro.kit.core.model.Region$$Parcelable[size];
    }

  }

}
