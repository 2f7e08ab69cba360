/*
 * Checks the device record that the library keeps on the back end: registration with the push
 * token, a device id that holds across a restart, the key check, location posts with and without a
 * found address, and the user id, tags, custom attributes and unique id. Most tests call
 * startEngine first, which waits for the token PUT. They then act through Carnival and poll either
 * the back end's request log and stored device or counters set by the handlers, since those calls
 * finish off the test thread. Geocoder shadows, chosen per test with @Config, fix what the address
 * lookup answers.
 */
package com.belmenia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The device on the back end. */
public class DeviceJobsTest extends BackEndTestCase {

    @Test
    public void startRegistersTheDeviceWithItsToken() throws Exception {
        startEngine();

        assertTrue(count("POST /v6/devices.json") >= 1);
        JSONObject device = backEnd.device(deviceId());
        assertNotNull(device);
        // The token the back end holds must equal the one the messaging client gives when asked
        // again for the same sender id.
        assertEquals(GoogleCloudMessaging.getInstance(app).register(SENDER_ID), device.getString("token"));
    }

    @Test
    public void startRefusesAMissingOrMalformedKey() {
        // A null key and a key one character short of the 40 characters built in the base class
        // are both refused with IllegalArgumentException, and neither leaves the engine started.
        assertThrows(IllegalArgumentException.class, () -> Carnival.startEngine(app, SENDER_ID, null));
        assertThrows(IllegalArgumentException.class, () -> Carnival.startEngine(app, SENDER_ID, appKey.substring(1)));
        assertFalse(Carnival.getInstance().isStarted());
    }

    @Test
    public void deviceIdIsTheIssuedOneAndSurvivesARestart() throws Exception {
        startEngine();
        String id = deviceId();
        // The id the library reports is the one the back end issued and stored on the device.
        assertEquals(id, backEnd.device(id).getString("id"));

        Carnival.stopEngine();
        // Starting again with the same key must reuse the stored id: the awaited GET reads the
        // existing device, and the user id set right after must land on that same device and not
        // on a new one.
        Carnival.startEngine(app, SENDER_ID, appKey);
        Carnival.setUserId("after-restart", null);
        awaitRequest("GET /v6/devices/%s.json", 1);
        await("user id", () -> "after-restart".equals(heldDevice().optString("user_id")));
        assertEquals(id, deviceId());

        // Once the stored id is cleared, two new devices must compare equal, so equals has to cope
        // with a device that holds no id.
        new Device().setDeviceId(null);
        assertEquals("devices before an id is stored", new Device(), new Device());
    }

    /** A Geocoder that answers with an address that has no locality, only a sub-admin area. */
    @Implements(Geocoder.class)
    public static class AnsweringGeocoder {
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // The address has no locality, and updateLocationPostsCoordinatesDateAndCity expects
            // the sub-admin area to be posted as the city.
            Address address = new Address(Locale.US);
            address.setSubAdminArea("Mitte");
            address.setCountryName("Germany");
            address.setAdminArea("Berlin");
            return Collections.singletonList(address);
        }
    }

    @Test
    @Config(shadows = AnsweringGeocoder.class)
    public void updateLocationPostsCoordinatesDateAndCity() throws Exception {
        startEngine();

        Location location = new Location("test");
        location.setLatitude(52.52);
        location.setLongitude(13.405);
        // The time is in milliseconds and the back end must hold it in whole seconds, so
        // 1_700_000_000_123 ms becomes 1_700_000_000 and the 123 ms are dropped.
        location.setTime(1_700_000_000_123L);
        Carnival.updateLocation(location);

        awaitRequest("POST /v6/devices/%s/locations.json", 1);
        JSONObject held = backEnd.locations(deviceId()).get(0);
        // The coordinates are read back as strings, so these checks also fix how the doubles are
        // written out.
        assertEquals("52.52", held.getString("latitude"));
        assertEquals("13.405", held.getString("longitude"));
        assertEquals(1_700_000_000L, held.getLong("date"));
        assertEquals("Mitte", held.getString("city"));
        assertEquals("Germany", held.getString("country"));
        assertEquals("Berlin", held.getString("state"));
    }

    /** A Geocoder that finds no address and answers null, as some do. */
    @Implements(Geocoder.class)
    public static class NullGeocoder {
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // A null list, not an empty one, checks that the location post does not depend on an
            // address being found.
            return null;
        }
    }

    @Test
    @Config(shadows = NullGeocoder.class)
    public void updateLocationPostsTheCoordinatesWhenNoAddressIsFound() throws Exception {
        startEngine();
        Location location = new Location("test");
        location.setLatitude(52.52);
        location.setLongitude(13.405);
        Carnival.updateLocation(location);

        awaitRequest("POST /v6/devices/%s/locations.json", 1);
        JSONObject held = backEnd.locations(deviceId()).get(0);
        assertEquals("52.52", held.getString("latitude"));
        // With no address the post still goes out, only without the place fields.
        assertFalse(held.has("city"));
    }

    @Test
    public void setUserIdPutsItAndTellsTheHandler() throws Exception {
        startEngine();
        AtomicInteger successes = new AtomicInteger();
        // The handler only counts successes; onFailure does nothing, so a failed put leaves the
        // count at 0 and the await times out.
        Carnival.setUserId("user-7", new Carnival.CarnivalHandler<Void>() {
            @Override
            public void onSuccess(Void success) {
                successes.incrementAndGet();
            }

            @Override
            public void onFailure(Error error) {
            }
        });

        await("user id handler", () -> successes.get() == 1);
        assertEquals("user-7", heldDevice().getString("user_id"));
    }

    @Test
    public void tagsAreReplacedAndReadBack() throws Exception {
        startEngine();
        // A different tag is set first so that the later call is seen to replace the list: only
        // sports and news remain, in the order given.
        Carnival.setTags(Arrays.asList("old"));
        AtomicReference<List<String>> set = new AtomicReference<>();
        Carnival.setTagsWithResponse(Arrays.asList("sports", "news"), tagsInto(set));
        await("set tags", () -> set.get() != null);
        assertEquals(Arrays.asList("sports", "news"), set.get());

        AtomicReference<List<String>> read = new AtomicReference<>();
        Carnival.getTags(tagsInto(read));
        await("get tags", () -> read.get() != null);
        assertEquals(Arrays.asList("sports", "news"), read.get());
        assertEquals("[\"sports\",\"news\"]", heldDevice().getJSONArray("tags").toString());
    }

    @Test
    public void attributesOfEachTypeAreSetAndRemoved() throws Exception {
        startEngine();
        AtomicReference<List<String>> tags = new AtomicReference<>();
        // This tag is set before the attributes so that the end of the test can check that
        // attribute changes leave the tags alone.
        Carnival.setTagsWithResponse(Arrays.asList("platypus"), tagsInto(tags));
        await("tag", () -> tags.get() != null);
        AtomicInteger done = new AtomicInteger();
        Carnival.AttributesHandler handler = new Carnival.AttributesHandler() {
            @Override
            public void onSuccess() {
                done.incrementAndGet();
            }

            @Override
            public void onFailure(Error error) {
            }
        };
        // One attribute of each type. Every success raises done by one, so a count of five means
        // all five puts were answered.
        Carnival.setAttribute("name", "Ada", handler);
        Carnival.setAttribute("age", 36, handler);
        Carnival.setAttribute("score", 2.5f, handler);
        Carnival.setAttribute("born", new Date(1_000_000_000_000L), handler);
        Carnival.setAttribute("member", true, handler);
        await("five attributes", () -> done.get() == 5);

        JSONObject custom = heldDevice().getJSONObject("custom");
        assertEquals("{\"type\":\"string\",\"value\":\"Ada\"}", sorted(custom.getJSONObject("name")));
        assertEquals("{\"type\":\"integer\",\"value\":36}", sorted(custom.getJSONObject("age")));
        // The float is checked by value only; 2.5 is exact as both float and double, so a delta of
        // 0 works.
        assertEquals(2.5, custom.getJSONObject("score").getDouble("value"), 0.0);
        // Dates are held in whole seconds: 1_000_000_000_000 ms is stored as 1000000000.
        assertEquals("{\"type\":\"date\",\"value\":1000000000}", sorted(custom.getJSONObject("born")));
        assertEquals("{\"type\":\"boolean\",\"value\":true}", sorted(custom.getJSONObject("member")));

        Carnival.removeAttribute("age", handler);
        await("removal", () -> done.get() == 6);
        assertFalse(heldDevice().getJSONObject("custom").has("age"));
        assertTrue(heldDevice().getJSONObject("custom").has("name"));
        assertEquals("[\"platypus\"]", heldDevice().getJSONArray("tags").toString());

        // The count is 7 with no wait, so removing an attribute the device never held reaches
        // onSuccess before removeAttribute returns.
        Carnival.removeAttribute("never-set", handler);
        assertEquals(7, done.get());

        // an attribute that the device holds with a null value, as a back end may send it
        new Device(new JSONObject().put("device", new JSONObject().put("id", deviceId()).put("custom",
                new JSONObject().put("age", new JSONObject().put("type", "integer").put("value", JSONObject.NULL))))).cache();
        // The device cached above holds age with a JSON null value, and its removal must still end
        // in onSuccess.
        Carnival.removeAttribute("age", handler);
        await("removal of a null attribute", () -> done.get() == 8);
    }

    @Test
    public void uniqueIdBeforeStartIsKeptAndAfterStartIsPut() throws Exception {
        // A unique id set before the engine starts is kept and sent with registration as
        // advertiser_id.
        Carnival.setUniqueId("ad-before");
        startEngine();
        assertEquals("ad-before", new Device().getUniqueId());
        assertEquals("ad-before", heldDevice().getString("advertiser_id"));

        // After start, the new id is put to the back end, so the test polls until the stored
        // advertiser_id changes.
        Carnival.setUniqueId("ad-after");
        await("advertiser id", () -> "ad-after".equals(heldDevice().optString("advertiser_id")));
    }

    /**
     * Turns the back end's checked exceptions into AssertionError so that this can run inside
     * await's BooleanSupplier.
     */
    private JSONObject heldDevice() {
        try {
            return backEnd.device(deviceId());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Keeps only type and value, so other keys of the held attribute don't enter the compared
     * string.
     */
    private static String sorted(JSONObject attribute) throws Exception {
        return new JSONObject().put("type", attribute.get("type")).put("value", attribute.get("value")).toString();
    }

    /**
     * Copies the tags into the reference. onFailure leaves it null, so a failed call ends in
     * await's timeout.
     */
    private static Carnival.TagsHandler tagsInto(AtomicReference<List<String>> into) {
        return new Carnival.TagsHandler() {
            @Override
            public void onSuccess(List<String> tags) {
                into.set(new ArrayList<>(tags));
            }

            @Override
            public void onFailure(Error error) {
            }
        };
    }
}
