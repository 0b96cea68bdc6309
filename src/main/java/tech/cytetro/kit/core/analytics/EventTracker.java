/*
 * Turns analytics calls into Event objects posted on the Otto bus. trackEvent passes a null value,
 * trackEventWithValue converts the category enum to its string value, and postEvent builds the
 * event and posts it.
 */
package tech.cytetro.kit.core.analytics;

import tech.cytetro.kit.core.model.Event;

public class EventTracker {

    private com.squareup.otto.Bus bus;

    public EventTracker(com.squareup.otto.Bus bus) {
        this.bus = bus;
    }

    public void trackEvent(Event.Category category, String action, String label) {
        trackEventWithValue(category, action, label, null);
    }

    public void trackEventWithValue(Event.Category category, String action, String label, Long value) {
        postEvent(category.getValue(), action, label, value);
    }

    public void postEvent(String category, String action, String label, Long value) {
        Event event = new Event(category, action, label, value);
        bus.post(event);
    }
}
