package tech.cytetro.kit.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

/**
 * Parcel wrapper for Coupon; write and read must keep the same field order, or values land in the
 * wrong fields.
 */
public class Coupon$$Parcelable
        implements Parcelable, ParcelWrapper<tech.cytetro.kit.core.model.Coupon>
{

  private tech.cytetro.kit.core.model.Coupon coupon$$0;
  public final static Coupon$$Parcelable.Creator CREATOR = new Coupon$$Parcelable.Creator();

  public Coupon$$Parcelable(tech.cytetro.kit.core.model.Coupon coupon$$2) {
    coupon$$0 = coupon$$2;
  }

  @Override
  public void writeToParcel(Parcel parcel$$1, int flags) {
    Coupon$$Parcelable.write(coupon$$0, parcel$$1, flags, new IdentityCollection());
  }

  /**
   * An instance already written in this pass is sent as its identity key alone, so a shared Coupon
   * is stored once.
   */
  public static void write(tech.cytetro.kit.core.model.Coupon coupon$$2, Parcel parcel$$3, int flags, IdentityCollection identityMap$$1) {
    int identity$$1 = identityMap$$1.getKey(coupon$$2);
    if (identity$$1 != -1) {
      parcel$$3.writeInt(identity$$1);
    } else {
      parcel$$3.writeInt(identityMap$$1.put(coupon$$2));
      // Order here is url, id, subtitle, title, couponUserId, preview, fullsize; read must match
      // it exactly.
      parcel$$3.writeString(coupon$$2.mUrl);
      parcel$$3.writeInt(coupon$$2.mId);
      parcel$$3.writeString(coupon$$2.mSubtitle);
      parcel$$3.writeString(coupon$$2.mTitle);
      parcel$$3.writeInt(coupon$$2.mCouponUserId);
      parcel$$3.writeString(coupon$$2.mImagePreview);
      parcel$$3.writeString(coupon$$2.mImageFullsize);
    }
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public tech.cytetro.kit.core.model.Coupon getParcel() {
    return coupon$$0;
  }

  /**
   * A key already seen returns the earlier instance; a reserved key means the object is still
   * being built, which is a loop.
   */
  public static tech.cytetro.kit.core.model.Coupon read(Parcel parcel$$5, IdentityCollection identityMap$$3) {
    int identity$$3 = parcel$$5.readInt();
    if (identityMap$$3.containsKey(identity$$3)) {
      if (identityMap$$3.isReserved(identity$$3)) {
        throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
      }
      return ((tech.cytetro.kit.core.model.Coupon)identityMap$$3.get(identity$$3));
    } else {
      // The key is reserved and the empty object stored before the fields are read, so later
      // references to the same key resolve to it.
      int key$$3 = identityMap$$3.reserve();
      tech.cytetro.kit.core.model.Coupon coupon$$3 = new tech.cytetro.kit.core.model.Coupon();
      identityMap$$3.put(key$$3, coupon$$3);
      coupon$$3.mUrl = parcel$$5.readString();
      coupon$$3.mId = parcel$$5.readInt();
      coupon$$3.mSubtitle = parcel$$5.readString();
      coupon$$3.mTitle = parcel$$5.readString();
      coupon$$3.mCouponUserId = parcel$$5.readInt();
      coupon$$3.mImagePreview = parcel$$5.readString();
      coupon$$3.mImageFullsize = parcel$$5.readString();
      return coupon$$3;
    }
  }

  public final static class Creator
          implements Parcelable.Creator<tech.cytetro.kit.core.model.Coupon$$Parcelable>
  {

    @Override
    public tech.cytetro.kit.core.model.Coupon$$Parcelable createFromParcel(Parcel parcel$$4) {
      // Each top-level read starts a fresh identity map, so sharing applies only within one parcel
      // payload.
      return new tech.cytetro.kit.core.model.Coupon$$Parcelable(tech.cytetro.kit.core.model.Coupon$$Parcelable.read(parcel$$4, new IdentityCollection()));
    }

    @Override
    public tech.cytetro.kit.core.model.Coupon$$Parcelable[] newArray(int size) {
      return new tech.cytetro.kit.core.model.Coupon$$Parcelable[size];
    }

  }

}
