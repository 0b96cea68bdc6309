/*
 * Holds a batch of events that Gson serializes under the "events" key, and that Parceler can carry
 * between components.
 */
package tech.cytetro.kit.core.model;

import android.support.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import org.parceler.Parcel;

import tech.cytetro.kit.core.api.ApiModelMarker;

/**
 * This object holds an array of events.
 */
@ApiModelMarker
@Parcel
public final class EventList {

    @SerializedName("events") @NonNull List<Event> mEvents = new ArrayList<>();

    public EventList() {
        /* This constructor is required for Parcels library. */
    }

    /**
     * Events are appended in call order, with no duplicate check, so the same Event can be added
     * twice.
     */
    public void addEvent(@NonNull final Event event) {
        mEvents.add(event);
    }
}
