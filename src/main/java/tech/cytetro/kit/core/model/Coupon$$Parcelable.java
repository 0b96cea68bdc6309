/*
 * Wraps a Coupon so it can travel through an Android Parcel. writeToParcel and
 * CREATOR.createFromParcel each start a fresh IdentityCollection and hand off to the static write
 * and read methods. Those methods tag every object with an integer key, so an instance already
 * written in the same pass goes out as its key alone. read must consume fields in exactly the
 * order write emits them, and the Creator rewraps the rebuilt Coupon.
 */
package tech.cytetro.kit.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class Coupon$$Parcelable
        implements Parcelable, ParcelWrapper<tech.cytetro.kit.core.model.Coupon>
{

  /**
   * The Coupon being carried; getParcel returns this same reference.
   */
  private tech.cytetro.kit.core.model.Coupon wrappedCoupon;
  public final static Coupon$$Parcelable.Creator CREATOR = new Coupon$$Parcelable.Creator();

  public Coupon$$Parcelable(tech.cytetro.kit.core.model.Coupon coupon) {
    wrappedCoupon = coupon;
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    // A new identity map per call means instance sharing is tracked only within this one write.
    Coupon$$Parcelable.write(wrappedCoupon, parcel, flags, new IdentityCollection());
  }

  public static void write(tech.cytetro.kit.core.model.Coupon coupon, Parcel parcel, int flags, IdentityCollection identityMap) {
    // getKey yields -1 for an object not yet recorded. Any other value means the coupon was
    // written earlier in this pass, so only the key goes out and read resolves it to the same
    // instance.
    int key = identityMap.getKey(coupon);
    if (key != -1) {
      parcel.writeInt(key);
    } else {
      // put records the coupon and returns its new key, which is written ahead of the fields so
      // that read sees an unknown key and decodes them. The field order here (url, id, subtitle,
      // title, user id, preview, full-size) must match read exactly.
      parcel.writeInt(identityMap.put(coupon));
      parcel.writeString(coupon.mUrl);
      parcel.writeInt(coupon.mId);
      parcel.writeString(coupon.mSubtitle);
      parcel.writeString(coupon.mTitle);
      parcel.writeInt(coupon.mCouponUserId);
      parcel.writeString(coupon.mImagePreview);
      parcel.writeString(coupon.mImageFullsize);
    }
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public tech.cytetro.kit.core.model.Coupon getParcel() {
    return wrappedCoupon;
  }

  public static tech.cytetro.kit.core.model.Coupon read(Parcel parcel, IdentityCollection identityMap) {
    int key = parcel.readInt();
    // A known key points either at a finished instance or at a reserved slot whose object is still
    // being built; the latter means a reference cycle that cannot be resolved.
    if (identityMap.containsKey(key)) {
      if (identityMap.isReserved(key)) {
        throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
      }
      return ((tech.cytetro.kit.core.model.Coupon)identityMap.get(key));
    } else {
      // The key is reserved and then filled with the empty coupon before any field is read, so a
      // later reference to the same key returns this instance.
      int reservedKey = identityMap.reserve();
      tech.cytetro.kit.core.model.Coupon coupon = new tech.cytetro.kit.core.model.Coupon();
      identityMap.put(reservedKey, coupon);
      coupon.mUrl = parcel.readString();
      coupon.mId = parcel.readInt();
      coupon.mSubtitle = parcel.readString();
      coupon.mTitle = parcel.readString();
      coupon.mCouponUserId = parcel.readInt();
      coupon.mImagePreview = parcel.readString();
      coupon.mImageFullsize = parcel.readString();
      return coupon;
    }
  }

  public final static class Creator
          implements Parcelable.Creator<tech.cytetro.kit.core.model.Coupon$$Parcelable>
  {

    @Override
    public tech.cytetro.kit.core.model.Coupon$$Parcelable createFromParcel(Parcel parcel) {
      return new tech.cytetro.kit.core.model.Coupon$$Parcelable(tech.cytetro.kit.core.model.Coupon$$Parcelable.read(parcel, new IdentityCollection()));
    }

    @Override
    public tech.cytetro.kit.core.model.Coupon$$Parcelable[] newArray(int size) {
      return new tech.cytetro.kit.core.model.Coupon$$Parcelable[size];
    }

  }

}
