/*
 * Holds one custom event: a string value plus the moment the object was created. It turns these
 * into JSON for the Event interface and always reports its type as TYPE_CUSTOM.
 */
package com.belmenia.sdk;

import android.util.Log;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

class CustomEvent implements Event {
    private String value = "";
    private Date createdAt = new Date();

    private static final String JSON_VALUE = "value";
    private static final String JSON_DATE = "date";

    public CustomEvent() { }

    public CustomEvent(String value) {
        this();

        setValue(value);
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();

        try {
            json.put(JSON_VALUE, value);
            // Sent as whole seconds since the epoch, truncated; a createdAt of 1999 ms is sent as
            // 1.
            json.put(JSON_DATE, createdAt.getTime() / 1000);
        } catch (JSONException e) {
            // A failed put is only logged, and the partly filled object is still returned.
            Log.e(Global.LOG_TAG, "Error converting CustomEvent to JSON: " + e.getLocalizedMessage());
        }

        return json;
    }

    @Override
    public EventType getType() {
        return EventType.TYPE_CUSTOM;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

}
