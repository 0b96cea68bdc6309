/*
 * Records one user's link to a coupon as decoded from JSON: the coupon id, the per-user coupon id,
 * a creation time and a state string, each exposed through a read-only accessor.
 */
package tech.cytetro.kit.core.model;

import com.google.gson.annotations.SerializedName;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joda.time.DateTime;

public final class UserCoupon {
    @Nonnull
    @SerializedName("coupon_id")
    int mCouponId;
    @Nonnull
    @SerializedName("coupon_user_id")
    int mCouponUserId;
    @Nullable
    @SerializedName("created_ts")
    DateTime mCreateDate;
    @Nullable
    @SerializedName("state")
    String mState;

    public boolean isDeleted() {
        // True only when the state is exactly the string "0"; a null state or any other value
        // counts as not deleted.
        return mState != null && mState.equals("0");
    }

    @Nonnull
    public int getCouponId() {
        return mCouponId;
    }

    @Nonnull
    public int getCouponUserId() {
        return mCouponUserId;
    }

    @Nullable
    public DateTime getCreateDate() {
        return mCreateDate;
    }

    @Nullable
    public String getState() {
        return mState;
    }
}
