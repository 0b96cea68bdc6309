/*
 * Records an analytics event: its category, action, label, an optional numeric value and the time
 * it was created. Gson serializes it under the keys shown, and Parceler carries it between Android
 * components. The enum constructor turns typed categories and actions into their wire strings,
 * while the string constructors accept any value. Every public constructor except the empty one
 * leads into the four-argument constructor, which stamps the current time.
 */
package tech.cytetro.kit.core.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import org.joda.time.DateTime;
import org.parceler.Parcel;

@Parcel
public final class Event {

    /**
     * The different categories of the event.
     */
    public enum Category {

            /**
             * The value string of each constant, not the constant name, is what ends up in
             * mCategory.
             */
            IQNECT_HISTORY("iqnect_history"), IQNECT_NEWS("iqnect_news"), IQNECT_TABS("iqnect_tabs"),
            IQNECT_UI("iqnect_ui"), IQNECT_UI_URL("iqnect_ui_url"), IQNECT_UI_MENU("iqnect_ui_menu");

        private final String mValue;

        Category(final String value) {
            mValue = value;
        }

        public String getValue() {
            return mValue;
        }
    }

    /**
     * The different Action types of the event.
     */
    public enum Action {

            /**
             * As with Category, getValue supplies the string stored in mAction.
             */
            SEARCH("search"), SEARCH_ITEM("search_item"), SCROLLED("scrolled"),
            ADD("add"), MOVED("moved"), UPLOAD("upload"), SAVE("save"), SUBMIT("submit"), CANCEL("cancel"),
            RETAKE("retake"), TAKE("take"), TAP("tap"), REMOVE("remove"), CHECK("check"), SELECT("select"),
            CHANGED("changed"), OPEN("open"), DIRECT_CONNECT("direct_connect"), SHARE("share"),
            STARTED("started"), SUCCESS("success"), FAILED("failed"), SWIPE("swipe");

        private final String mValue;

        Action(final String value) {
            mValue = value;
        }

        public String getValue() {
            return mValue;
        }
    }

    @SerializedName("category") @NonNull String mCategory;
    @SerializedName("action") @NonNull String mAction;
    @SerializedName("label") @NonNull String mLabel;
    @SerializedName("value") @Nullable Long mValue;
    /**
     * The time is taken when the event is built, not when it is sent.
     */
    @SerializedName("ts_iso") @NonNull DateTime mDate;

    /**
     * Leaves every field null, including the NonNull ones, until the parcel reader fills them in.
     */
    @SuppressWarnings("UnusedDeclaration")
    public Event() {
        /* This constructor is required for Parcels library. */
    }

    /**
     * The label defaults to an empty string and the value to null.
     */
    public Event(@NonNull final String category, @NonNull final String action) {
        this(category, action, "", null);
    }

    public Event(@NonNull final Category category, @NonNull final Action action, @NonNull final String label) {
        this(category.getValue(), action.getValue(), label, null);
    }

    public Event(@NonNull final String category, @NonNull final String action, @NonNull final String label) {
        this(category, action, label, null);
    }

    public Event(@NonNull final String category, @NonNull final String action, @NonNull final String label,
            @Nullable final Long value) {
        mCategory = category;
        mAction = action;
        mLabel = label;
        mValue = value;
        // An event queued and sent later keeps this original timestamp.
        mDate = DateTime.now();
    }

    @NonNull
    public String getCategory() {
        return mCategory;
    }

    @NonNull
    public String getAction() {
        return mAction;
    }

    @NonNull
    public String getLabel() {
        return mLabel;
    }

    @Nullable
    public Long getValue() {
        return mValue;
    }

    @NonNull
    public DateTime getDate() {
        return mDate;
    }
}
