package com.belmenia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.json.JSONObject;
import org.junit.Test;

public class DeviceJobsTest extends BackEndTestCase {

    @Test
    public void startRegistersTheDeviceWithItsToken() throws Exception {
        startEngine();

        assertTrue(count("POST /v6/devices.json") >= 1);
        JSONObject device = backEnd.device(deviceId());
        assertNotNull(device);
        assertEquals(GoogleCloudMessaging.getInstance(app).register(SENDER_ID), device.getString("token"));
    }

    @Test
    public void startRefusesAMissingOrMalformedKey() {
        assertThrows(IllegalArgumentException.class, () -> Carnival.startEngine(app, SENDER_ID, null));
        assertThrows(IllegalArgumentException.class, () -> Carnival.startEngine(app, SENDER_ID, appKey.substring(1)));
        assertFalse(Carnival.getInstance().isStarted());
    }
}
