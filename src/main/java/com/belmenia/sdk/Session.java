/*
 * Collects the events of one session in memory and stamps each start or end event with the
 * session's random hash. toJson merges them with a backlog kept in the SDK's SharedPreferences,
 * producing {"session":{"events":[...],"custom_events":[...]}} with the current events placed
 * after the cached events of the same kind. cacheEvents stores both arrays and clearCache blanks
 * them. When the stored text is blank or unparsable, the two readers return an empty array.
 */
package com.belmenia.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Session {

    private static final String TAG = Session.class.getSimpleName();

    public static final String JSON_SESSION = "session";
    public static final String JSON_EVENTS = "events";
    public static final String JSON_CUSTOM_EVENTS = "custom_events";
    private static final String KEY_SESSION_EVENTS = "CarnivalEvents";
    private static final String KEY_CUSTOM_EVENTS  = "CustomEvents";
    private String notificationId;
    private Date sessionStartTime;
    private String sessionHash;
    private ArrayList<Event> events;


    public Session() {
        this(null);
    }


    public Session(String notificationId) {
        this.notificationId = notificationId;
        // Each instance gets a new random UUID, which addEvent copies onto session events that
        // carry none.
        this.sessionHash = UUID.randomUUID().toString();
        this.events = new ArrayList<Event>();
        this.sessionStartTime = new Date();
    }

    public static JSONArray getCachedSessionEvents() {
        Context context = Carnival.getInstance().getApplicationContext();
        SharedPreferences appSharedPrefs = context.getSharedPreferences(Global.PREFS_KEY, Context.MODE_PRIVATE);
        JSONArray events = new JSONArray();

        try {
            String eventsBacklog = appSharedPrefs.getString(KEY_SESSION_EVENTS, "");
            // clearCache stores empty strings, so blank text means no backlog; text that fails to
            // parse also yields an empty array.
            if(!TextUtils.isEmpty(eventsBacklog)) {
                events = new JSONArray(eventsBacklog);
            }
        } catch (JSONException ignored) {}

        return events;
    }

    public static JSONArray getCachedCustomEvents() {
        Context context = Carnival.getInstance().getApplicationContext();
        SharedPreferences appSharedPrefs = context.getSharedPreferences(Global.PREFS_KEY, Context.MODE_PRIVATE);
        JSONArray events = new JSONArray();

        try {
            String eventsBacklog = appSharedPrefs.getString(KEY_CUSTOM_EVENTS, "");
            if(!TextUtils.isEmpty(eventsBacklog)) {
                events = new JSONArray(eventsBacklog);
            }
        } catch (JSONException ignored) {}

        return events;
    }

    /**
     * Overwrites both stored backlogs with the given arrays; apply() writes them to disk
     * asynchronously.
     */
    public static void cacheEvents(JSONArray sessionEvents, JSONArray customEvents) {
        Context context = Carnival.getInstance().getApplicationContext();
        SharedPreferences appSharedPrefs = context.getSharedPreferences(Global.PREFS_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();

        prefsEditor.putString(KEY_CUSTOM_EVENTS, customEvents.toString());
        prefsEditor.putString(KEY_SESSION_EVENTS, sessionEvents.toString());

        prefsEditor.apply();
    }

    public static void clearCache() {
        Context context = Carnival.getInstance().getApplicationContext();
        SharedPreferences appSharedPrefs = context.getSharedPreferences(Global.PREFS_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();

        prefsEditor.putString(KEY_CUSTOM_EVENTS, "");
        prefsEditor.putString(KEY_SESSION_EVENTS, "");

        prefsEditor.apply();
    }

    // Session Management
    public void start() {
        SessionEvent sessionStartEvent = new SessionEvent(SessionEvent.EVENT_SESSION_START);
        sessionStartEvent.setNotificationId(this.notificationId);
        this.addEvent(sessionStartEvent);
    }


    public void end() {
        Date sessionEndTime = new Date();
        SessionEvent sessionEndEvent = new SessionEvent(SessionEvent.EVENT_SESSION_END);
        sessionEndEvent.setNotificationId(this.notificationId);
        // The duration is in whole seconds by integer division: started at 10000 ms and ended at
        // 100500 ms gives 90.
        sessionEndEvent.setValue((sessionEndTime.getTime() - this.sessionStartTime.getTime()) / 1000L);
        this.addEvent(sessionEndEvent);
    }


    /**
     * Reads the cache but neither writes it nor clears the in-memory events, so two calls without
     * new events give the same output.
     */
    public JSONObject toJson() {
        JSONObject session = new JSONObject();
        JSONObject eventHolder = new JSONObject();

        JSONArray sessionEvents = getCachedSessionEvents();
        JSONArray customEvents = getCachedCustomEvents();

        try {
            for (Event event : this.events) {
                // Events of any other type are left out of the output.
                if (event.getType() == EventType.TYPE_SESSION) {
                    sessionEvents.put(event.toJson());
                } else if (event.getType() == EventType.TYPE_CUSTOM){
                    customEvents.put(event.toJson());
                }
            }

            // The holder can be added before it is filled, since the JSONObject stores a reference
            // to it rather than a snapshot.
            session.put(JSON_SESSION, eventHolder);
            eventHolder.put(JSON_EVENTS, sessionEvents);
            eventHolder.put(JSON_CUSTOM_EVENTS, customEvents);

        } catch (JSONException ignored) {}

        return session;
    }


    @Override
    public String toString() {
        return this.toJson().toString();
    }


    public ArrayList<Event> getEvents() {
        return this.events;
    }


    public void addEvent(SessionEvent event) {
        // An event that already has a hash keeps it.
        if (TextUtils.isEmpty(event.getSessionHash())) {
            event.setSessionHash(this.sessionHash);
        }
        this.events.add(event);
    }

    public void addEvent(CustomEvent event) {
        this.events.add(event);
    }

    public void clearEvents() {
        // Replaces the list rather than emptying it, so a list returned earlier by getEvents keeps
        // its contents.
        this.events = new ArrayList<Event>();
    }

    public String getNotificationId() {
        return notificationId;
    }


    public void setNotificationId(String notificationId) {
        this.notificationId = notificationId;
    }


    public String getSessionHash() {
        return this.sessionHash;
    }

}
