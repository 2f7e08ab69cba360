package com.belmenia.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.belmenia.backend.BackEnd;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the library against the back end stand-in of stubs/, started once in this JVM (the screens
 * keep the base URL they first see) with the messages of stubs/messages.json and an image message. Each test registers
 * under an app key of its own, so it gets a device of its own.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BackEndTestCase {
    protected static final String SENDER_ID = "sender-1";
    protected static BackEnd backEnd;

    protected Application app;
    protected String appKey;

    @Before
    public void resetLibrary() throws Exception {
        synchronized (BackEndTestCase.class) {
            if (backEnd == null) {
                String file = new String(Files.readAllBytes(Paths.get("stubs/messages.json")), StandardCharsets.UTF_8);
                JSONArray messages = new JSONArray(file);
                messages.put(new JSONObject().put("id", "m6").put("title", "New look").put("text", "See it")
                        .put("type", "image_message").put("card_image_url", serveImage() + "/card.png").put("is_read", true)
                        .put("notifications", new JSONArray().put(new JSONObject().put("id", "n6"))));
                backEnd = new BackEnd(messages);
                Global.setBaseURL("http://127.0.0.1:" + backEnd.start(0));
            }
        }
        Carnival.stopEngine();
        EventTracker.instance = null;
        // The app's local broadcasts start afresh, as in a new process, without earlier receivers.
        Field localBroadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        localBroadcasts.setAccessible(true);
        localBroadcasts.set(null, null);
        Message.setUnreadMessageCount(0);
        GcmIntentService.notificationResponder = null;
        // Screens that close before they are shown would keep a pop-up retrying past the test's
        // end, so only the pop-up's own tests let it show.
        Carnival.setOnInAppNotificationDisplayListener(message -> false);
        app = RuntimeEnvironment.getApplication();
        appKey = (UUID.randomUUID().toString() + UUID.randomUUID()).replace("-", "").substring(0, 40);
    }

    /** A server of one PNG image, for the image message (m6): the back end serves no images. */
    private static String serveImage() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", png);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Lets what this test started on the library's worker thread and the main looper run out, so
     * that it can't reach the next test's device.
     */
    @After
    public void drainLibrary() throws Exception {
        Field field = WebServicesHelper.class.getDeclaredField("executor");
        field.setAccessible(true);
        ExecutorService executor = (ExecutorService) field.get(null);
        for (int round = 0; round < 3; round++) {
            executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** startEngine, then waits until the device holds its push token on the back end. */
    protected void startEngine() {
        Carnival.startEngine(app, SENDER_ID, appKey);
        awaitRequest("PUT /v6/devices/%s.json", 1);
    }

    protected static String deviceId() {
        return Carnival.getDeviceId();
    }

    /** How often the back end saw this request; %s stands for this test's device id. */
    protected static int count(String request) {
        String expected = String.format(request, deviceId());
        int count = 0;
        for (String seen : backEnd.requests()) {
            if (seen.equals(expected)) {
                count++;
            }
        }
        return count;
    }

    protected static void awaitRequest(String request, int times) {
        await(request + " x" + times, () -> deviceId() != null && count(request) >= times);
    }

    /** Runs the main looper until the condition holds, for 10 s at most. */
    protected static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out waiting for " + what);
    }
}
