/*
 * Tests how sessions and custom events reach the back end as POSTs to the device's sessions
 * endpoint, read back through session(index) in the order they arrived. An activity coming to the
 * foreground opens a session, a rotation keeps it, and stopping or finishing the last activity
 * ends it. Events logged while the device id is unknown or the back end cannot be reached are kept
 * and go out with the next post. codes, event and values pull event codes and custom-event values
 * out of a posted session for the assertions.
 */
package com.belmenia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Sessions and events. */
public class SessionJobsTest extends BackEndTestCase {
    /**
     * A request pattern with %s in place of the device id, given to awaitRequest and count.
     */
    private static final String SESSIONS = "POST /v6/devices/%s/sessions.json";

    @Test
    public void foregroundStartsASessionThatARotationKeepsAndTheLastStopEnds() throws Exception {
        startEngine();
        ActivityController<DummyActivity> controller = Robolectric.buildActivity(DummyActivity.class).setup();
        awaitRequest(SESSIONS, 1);
        // The first post carries an event coded 1100 with a non-empty session hash, and the ending
        // event must repeat that same hash.
        JSONObject start = event(session(0), "1100");
        String hash = start.getString("session_hash");
        assertFalse(hash.isEmpty());

        Configuration landscape = new Configuration(app.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // A configuration change recreates the activity, and this must neither end the session nor
        // start another one, as the count of 2 and the missing 1100 show.
        controller.configurationChange(landscape);
        controller.pause().stop();

        awaitRequest(SESSIONS, 2);
        JSONObject end = event(session(1), "1000");
        assertEquals(hash, end.getString("session_hash"));
        // Only a lower bound is checked on value.
        assertTrue(end.getLong("value") >= 0);
        assertEquals(2, count(SESSIONS));
        // Size minus index equal to 1 means the 1000 event is last; for example, three events with
        // 1000 at index 2 give 3 - 2 = 1.
        assertEquals(1, codes(session(1)).size() - codes(session(1)).indexOf("1000"));
        assertFalse(codes(session(1)).contains("1100"));
    }

    @Test
    public void finishingTheLastActivityEndsTheSessionToo() throws Exception {
        startEngine();
        ActivityController<DummyActivity> controller = Robolectric.buildActivity(DummyActivity.class).setup();
        // Finishing before destroy makes the teardown end the session just as a stop does.
        controller.get().finish();
        controller.pause().stop().destroy();

        awaitRequest(SESSIONS, 2);
        assertTrue(codes(session(1)).contains("1000"));
    }

    @Test
    public void aFailedSessionPostIsKeptAndGoesOutWithTheNext() throws Exception {
        startEngine();
        String id = deviceId();
        // With an unknown device id the post fails, and the event is kept in Session's cache,
        // which then holds one event.
        new Device().setDeviceId("forgotten-by-the-back-end");
        Carnival.logEvent("first");
        await("kept events", () -> Session.getCachedCustomEvents().length() == 1);

        // Once the real id is restored, the next post carries the kept event first and then the
        // new one.
        new Device().setDeviceId(id);
        Carnival.logEvent("second");
        awaitRequest(SESSIONS, 1);
        assertEquals(Arrays.asList("first", "second"), values(session(0).getJSONArray("custom_events")));
    }

    @Test
    public void eventsAreKeptWhileTheDeviceCantBeLookedUp() throws Exception {
        startEngine();
        String backEndUrl = Global.getBaseURL();
        // Opening and closing a ServerSocket on port 0 gives a local port that nothing listens on,
        // so the back end cannot be reached. The finally block restores the real base URL even if
        // the await fails.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        try {
            Global.setBaseURL("http://127.0.0.1:" + closed.getLocalPort());
            Carnival.startEngine(app, SENDER_ID, appKey);
            Carnival.logEvent("offline");
            await("kept events", () -> Session.getCachedCustomEvents().length() == 1);
        } finally {
            Global.setBaseURL(backEndUrl);
        }

        // Starting again against the real back end sends the kept event ahead of the new one.
        startEngine();
        Carnival.logEvent("online");
        awaitRequest(SESSIONS, 1);
        assertEquals(Arrays.asList("offline", "online"), values(session(0).getJSONArray("custom_events")));
    }

    @Test
    public void logEventGoesAloneOutsideASessionAndWithTheSessionInsideOne() throws Exception {
        startEngine();
        // Empty and null names are dropped, so only alone is sent, in a post of its own.
        Carnival.logEvent("");
        Carnival.logEvent(null);
        Carnival.logEvent("alone");
        awaitRequest(SESSIONS, 1);
        assertEquals(Arrays.asList("alone"), values(session(0).getJSONArray("custom_events")));

        // Inside a session an event goes with the session's end post rather than alone. Posts are
        // 0 for alone, 1 for the start and 2 for the end carrying inside and the 1000 event, so
        // exactly three are expected.
        ActivityController<DummyActivity> controller = Robolectric.buildActivity(DummyActivity.class).setup();
        Carnival.logEvent("inside");
        controller.pause().stop();
        awaitRequest(SESSIONS, 3);
        assertEquals(1, count(SESSIONS) - 2);
        assertEquals(Arrays.asList("inside"), values(session(2).getJSONArray("custom_events")));
        assertTrue(codes(session(2)).contains("1000"));
    }

    @Test
    public void impressionsAreSentAsCodedEventsWithTheMessageId() throws Exception {
        startEngine();
        Message message = new Message(new JSONObject().put("id", "m1"));
        // The impression with a null message is ignored. Each impression type then makes its own
        // post, three in all, coded 2000, 2001 and 2002 in the order given by values().
        Carnival.registerMessageImpression(CarnivalImpressionType.IMPRESSION_TYPE_STREAM_VIEW, null);
        for (CarnivalImpressionType type : CarnivalImpressionType.values()) {
            Carnival.registerMessageImpression(type, message);
        }
        awaitRequest(SESSIONS, 3);

        List<String> codes = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            JSONObject event = session(i).getJSONArray("events").getJSONObject(0);
            assertEquals("m1", event.getString("message_id"));
            codes.add(event.getString("code"));
        }
        assertEquals(Arrays.asList("2000", "2001", "2002"), codes);
        assertEquals(3, count(SESSIONS));
    }

    /**
     * Posts are indexed in the order this device's sessions arrived at the back end.
     */
    private static JSONObject session(int index) {
        return backEnd.sessions(deviceId()).get(index);
    }

    private static List<String> codes(JSONObject session) throws Exception {
        List<String> codes = new ArrayList<>();
        JSONArray events = session.getJSONArray("events");
        for (int i = 0; i < events.length(); i++) {
            codes.add(events.getJSONObject(i).getString("code"));
        }
        return codes;
    }

    private static JSONObject event(JSONObject session, String code) throws Exception {
        // indexOf returns -1 for a missing code, so getJSONObject throws instead of returning some
        // other event.
        return session.getJSONArray("events").getJSONObject(codes(session).indexOf(code));
    }

    private static List<String> values(JSONArray customEvents) throws Exception {
        List<String> values = new ArrayList<>();
        for (int i = 0; i < customEvents.length(); i++) {
            values.add(customEvents.getJSONObject(i).getString("value"));
        }
        return values;
    }
}
