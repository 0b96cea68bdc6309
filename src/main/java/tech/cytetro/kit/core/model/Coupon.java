/*
 * Holds one coupon as the app receives it. Gson fills the fields from the JSON keys named in
 * @SerializedName, and the @Parcel marker lets Coupon$$Parcelable copy the same package-private
 * fields into a Parcel. Apart from createDebugCoupon and setCouponUserId, outside code can only
 * read the object. equals and hashCode cover all seven fields, so two coupons with identical
 * contents count as one in hash-based collections.
 */
package tech.cytetro.kit.core.model;

import android.net.Uri;

import com.google.gson.annotations.SerializedName;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.NonNull;

import org.parceler.Parcel;

@Parcel
public final class Coupon {
    @Nonnull
    @SerializedName("coupon_id")
    int mId;
    @Nonnull
    @SerializedName("coupon_user_id")
    int mCouponUserId;
    @Nullable
    @SerializedName("title")
    String mTitle;
    @Nullable
    @SerializedName("subtitle")
    String mSubtitle;
    @Nullable
    @SerializedName("url")
    String mUrl;
    @Nullable
    @SerializedName("img_preview")
    String mImagePreview;
    @Nullable
    @SerializedName("img_fullsize")
    String mImageFullsize;

    /**
     * The package-private no-argument constructor is used by Coupon$$Parcelable and
     * createDebugCoupon; ints start at 0 and strings at null until set.
     */
    Coupon() {}

    @SuppressWarnings("all")
    @NonNull
    public static Coupon createDebugCoupon(int id, String title, String subtitle, String url) {
        // Only id, title, subtitle and url are set. mCouponUserId stays 0 and both image fields
        // stay null, so getThumbnailUri returns null for such a coupon.
        Coupon result = new Coupon();
        result.mId = id;
        result.mTitle = title;
        result.mSubtitle = subtitle;
        result.mUrl = url;
        return result;
    }

    /**
     * Returns null instead of parsing when no preview image was provided; otherwise Uri.parse
     * builds the Uri from the raw string without validating it.
     */
    public Uri getThumbnailUri() {
        return (mImagePreview == null)
                ? null
                : Uri.parse(mImagePreview);
    }

    @Nonnull
    public int getId() {
        return mId;
    }

    @Nonnull
    public int getCouponUserId() {
        return mCouponUserId;
    }

    @Nullable
    public String getTitle() {
        return mTitle;
    }

    @Nullable
    public String getSubtitle() {
        return mSubtitle;
    }

    @Nullable
    public String getUrl() {
        return mUrl;
    }

    @Nullable
    public String getImagePreview() {
        return mImagePreview;
    }

    @Nullable
    public String getImageFullsize() {
        return mImageFullsize;
    }

    @Override
    @SuppressWarnings("all")
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof Coupon)) return false;
        final Coupon other = (Coupon) o;
        // The primitive ids are compared first. Each string field then counts as equal when both
        // sides are null or when String.equals holds.
        if (this.mId != other.mId) return false;
        if (this.mCouponUserId != other.mCouponUserId) return false;
        if (this.mTitle == null ? other.mTitle != null : !this.mTitle.equals(other.mTitle)) return false;
        if (this.mSubtitle == null ? other.mSubtitle != null : !this.mSubtitle.equals(other.mSubtitle)) return false;
        if (this.mUrl == null ? other.mUrl != null : !this.mUrl.equals(other.mUrl)) return false;
        if (this.mImagePreview == null ? other.mImagePreview != null : !this.mImagePreview.equals(other.mImagePreview)) return false;
        if (this.mImageFullsize == null ? other.mImageFullsize != null : !this.mImageFullsize.equals(other.mImageFullsize)) return false;
        return true;
    }

    @Override
    @SuppressWarnings("all")
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        // Example: with mId 1, mCouponUserId 2 and every string null, the result is 1*59+1 = 60,
        // then 60*59+2 = 3542, then 3542*59+43 = 209021 after the title, and so on. Each null
        // string contributes the constant 43.
        result = result * PRIME + this.mId;
        result = result * PRIME + this.mCouponUserId;
        result = result * PRIME + (this.mTitle == null ? 43 : this.mTitle.hashCode());
        result = result * PRIME + (this.mSubtitle == null ? 43 : this.mSubtitle.hashCode());
        result = result * PRIME + (this.mUrl == null ? 43 : this.mUrl.hashCode());
        result = result * PRIME + (this.mImagePreview == null ? 43 : this.mImagePreview.hashCode());
        result = result * PRIME + (this.mImageFullsize == null ? 43 : this.mImageFullsize.hashCode());
        return result;
    }

    @SuppressWarnings("all")
    public void setCouponUserId(@Nonnull final int couponUserId) {
        // Changing the user id changes equals and hashCode, so a coupon must not be altered while
        // it is held in a HashSet or used as a HashMap key.
        this.mCouponUserId = couponUserId;
    }
}
