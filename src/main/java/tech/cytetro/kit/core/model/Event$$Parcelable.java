/*
 * Writes an Event into an Android Parcel and rebuilds it. An IdentityCollection records each
 * instance, so the same Event object is written in full only once per parcel and any later
 * occurrence is written as its key. The field order in write and read must match exactly: key,
 * action, category, label, date, value marker, then value. CREATOR is what Android calls to
 * rebuild the wrapper from a parcel.
 */
package tech.cytetro.kit.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.joda.time.DateTime;
import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class Event$$Parcelable implements Parcelable, ParcelWrapper<Event> {

    private Event wrappedEvent;
    public static final EventParcelCreator CREATOR = new EventParcelCreator();

    public Event$$Parcelable(Event event) {
        this.wrappedEvent = event;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        write(wrappedEvent, parcel, flags, new IdentityCollection());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static void write(tech.cytetro.kit.core.model.Event event, Parcel parcel, int parcelableFlags, IdentityCollection identityMap) {
        // -1 means this instance has not been written yet. Otherwise only its key is written, and
        // the reader resolves it to the instance it already built.
        int key = identityMap.getKey(event);
        if (key != -1) {
            parcel.writeInt(key);
        } else {
            parcel.writeInt(identityMap.put(event));
            parcel.writeString(event.mAction);
            parcel.writeString(event.mCategory);
            parcel.writeString(event.mLabel);
            parcel.writeSerializable(event.mDate);
            // A null value is written as the marker -1 with no long after it. Otherwise the marker
            // 1 is followed by the long, and read tests the marker with < 0.
            if (event.mValue == null) {
                parcel.writeInt(-1);
            } else {
                parcel.writeInt(1);
                parcel.writeLong(event.mValue);
            }
        }
    }

    @Override
    public Event getParcel() {
        return wrappedEvent;
    }

    public static Event read(Parcel parcel, IdentityCollection identityMap) {
        int key = parcel.readInt();
        // A known key is either a finished instance, which is returned as a shared reference, or a
        // reserved key whose object is still being built, which signals a loop.
        if (identityMap.containsKey(key)) {
            if (identityMap.isReserved(key)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization " +
                        "cannot continue.  This error is most likely due to using @ParcelConstructor or " +
                        "@ParcelFactory.");
            } else {
                return (Event) identityMap.get(key);
            }
        } else {
            // The key is reserved and the empty Event is registered before any field is read, so
            // any reference to it met during reading resolves to this same object.
            int reservedKey = identityMap.reserve();
            Event event = new Event();
            identityMap.put(reservedKey, event);
            event.mAction = parcel.readString();
            event.mCategory = parcel.readString();
            event.mLabel = parcel.readString();
            // The date goes through Java serialization, so it must be Serializable on both the
            // write and read sides.
            event.mDate = (DateTime) parcel.readSerializable();
            if (parcel.readInt() < 0) {
                event.mValue = null;
            } else {
                event.mValue = parcel.readLong();
            }
            return event;
        }
    }

    public static final class EventParcelCreator implements Parcelable.Creator<Event$$Parcelable> {

        @Override
        public Event$$Parcelable createFromParcel(Parcel parcel) {
            // Each top-level parcel starts a fresh IdentityCollection, so key numbering restarts
            // per parcel.
            return new Event$$Parcelable(read(parcel, new IdentityCollection()));
        }

        @Override
        public Event$$Parcelable[] newArray(int size) {
            return new Event$$Parcelable[size];
        }
    }
}
