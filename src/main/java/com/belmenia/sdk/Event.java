package com.belmenia.sdk;

import org.json.JSONObject;

/**
 * Parent interface for all types of analytics data. {@link SessionEvent}s falls
 * under the SessionEvent category and {@link CustomEvent}s falls under the
 * CustomEvent category
 */
interface Event {
    /**
     * returns an {@link com.belmenia.sdk.EventType} of the event
     */
    public EventType getType();

    /**
     * returns a JSONObject representing the event
     */
    public JSONObject toJson();
}
