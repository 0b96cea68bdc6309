/*
 * Parcels an EventList by writing its identity key, then the list size, then each event through
 * Event$$Parcelable. The same IdentityCollection is shared throughout, so an Event repeated in the
 * list is written once and afterwards only as its key. read mirrors this order exactly: it
 * reserves the list's key, reads the size, and rebuilds each event with the same collection.
 * CREATOR starts each top-level read with a fresh collection.
 */
package tech.cytetro.kit.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class EventList$$Parcelable implements Parcelable, ParcelWrapper<EventList> {

    private tech.cytetro.kit.core.model.EventList wrappedEventList;
    public static final EventListParcelCreator CREATOR = new EventListParcelCreator();

    public EventList$$Parcelable(EventList eventList) {
        this.wrappedEventList = eventList;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        write(wrappedEventList, parcel, flags, new IdentityCollection());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static void write(EventList eventList, Parcel parcel, int parcelableFlags, IdentityCollection identityMap) {
        int key = identityMap.getKey(eventList);
        if (key != -1) {
            parcel.writeInt(key);
        } else {
            parcel.writeInt(identityMap.put(eventList));
            List<tech.cytetro.kit.core.model.Event> list = eventList.mEvents;
            // A null list is written as size -1, and an empty list as 0 with no events. The reader
            // maps a negative size back to null, so null and empty lists keep their difference
            // across a round trip.
            if (list == null) {
                parcel.writeInt(-1);
            } else {
                parcel.writeInt(list.size());
                for (Event event : list) {
                    // The shared identityMap is passed on. For a list [e1, e1], the first entry is
                    // written in full and the second only as e1's key, so the reader puts the same
                    // object in both positions.
                    Event$$Parcelable.write(event, parcel, parcelableFlags, identityMap);
                }
            }
        }
    }

    @Override
    public EventList getParcel() {
        return wrappedEventList;
    }

    public static EventList read(Parcel parcel, IdentityCollection identityMap) {
        int key = parcel.readInt();
        if (identityMap.containsKey(key)) {
            if (identityMap.isReserved(key)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization " +
                        "cannot continue.  This error is most likely due to using @ParcelConstructor or " +
                        "@ParcelFactory.");
            } else {
                return (EventList) identityMap.get(key);
            }
        } else {
            // The key is reserved and the EventList registered before its events are read,
            // matching the order used in Event$$Parcelable.read.
            int reservedKey = identityMap.reserve();
            EventList eventList = new EventList();
            identityMap.put(reservedKey, eventList);
            int size = parcel.readInt();
            List<Event> arrayList;
            if (size < 0) {
                arrayList = null;
            } else {
                // The list is sized to the count read, which must come before the events in the
                // stream.
                arrayList = new ArrayList<>(size);
                for (int i = 0; i < size; i++) {
                    arrayList.add(Event$$Parcelable.read(parcel, identityMap));
                }
            }
            eventList.mEvents = arrayList;
            return eventList;
        }
    }

    public static final class EventListParcelCreator implements Parcelable.Creator<EventList$$Parcelable> {

        @Override
        public EventList$$Parcelable createFromParcel(Parcel parcel) {
            return new EventList$$Parcelable(read(parcel, new IdentityCollection()));
        }

        @Override
        public EventList$$Parcelable[] newArray(int size) {
            return new EventList$$Parcelable[size];
        }
    }
}
