/*
 * Holds one session-level event: a code, its creation time, and an optional value, message id and
 * notification id, which Session serializes via toJson. The date is fixed when the event is
 * created.
 */
package com.belmenia.sdk;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

class SessionEvent implements Event {

    /**
     * Written unchanged into the "code" field; Session.start and Session.end use the first two.
     */
    public static final String EVENT_SESSION_START       = "1100";
    public static final String EVENT_SESSION_END         = "1000";
    public static final String EVENT_IN_APP_TAP          = "2003";

    private static final String JSON_CODE            = "code";
    private static final String JSON_DATE            = "date";
    private static final String JSON_VALUE           = "value";
    private static final String JSON_MESSAGE_ID      = "message_id";
    private static final String JSON_NOTIFICATION_ID = "notification_id";
    private static final String JSON_SESSION_HASH    = "session_hash";
    private String code;
    private Date date;
    private Long value;
    private String messageId;
    private String notificationId;

    private String sessionHash;

    public SessionEvent(String code) {
        this(code, null);
    }

    public SessionEvent(String code, Long value) {
        this.code = code;
        this.date = new Date(System.currentTimeMillis());
        if (null != value) {
            this.value = value;
        }
    }


    @Override
    public JSONObject toJson() {
        JSONObject event = new JSONObject();
        try {
            event.put(JSON_CODE, this.code);
            // Unix time in whole seconds by integer division, so 12345 ms becomes 12.
            event.put(JSON_DATE, this.date.getTime() / 1000L);
            // When the hash is null, org.json's put removes the key, so it is missing until
            // Session.addEvent sets a hash.
            event.put(JSON_SESSION_HASH, this.sessionHash);
            // The optional fields appear in the JSON only when they have been set.
            if (null != this.value) {
                event.put(JSON_VALUE, this.value);
            }
            if (null != this.messageId) {
                event.put(JSON_MESSAGE_ID, this.messageId);
            }
            if (null != this.notificationId) {
                event.put(JSON_NOTIFICATION_ID, this.notificationId);
            }
        } catch (JSONException ignored) { }

        return event;
    }


    @Override
    public EventType getType() {
        return EventType.TYPE_SESSION;
    }


    @Override
    public String toString() {
        return this.toJson().toString();
    }

    public String getCode() {
        return this.code;
    }


    public void setCode(String code) {
        this.code = code;
    }


    public Date getDate() {
        return this.date;
    }


    public Long getValue() {
        return this.value;
    }


    public void setValue(Long value) {
        this.value = value;
    }


    public String getMessageId() {
        return this.messageId;
    }


    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }


    public String getNotificationId() {
        return this.notificationId;
    }


    public void setNotificationId(String notificationId) {
        this.notificationId = notificationId;
    }

    public String getSessionHash() {
        return this.sessionHash;
    }

    public void setSessionHash(String sessionHash) {
        this.sessionHash = sessionHash;
    }

}
