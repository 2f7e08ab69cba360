/*
 * Tests how an incoming push becomes a notification. push sends a receive broadcast with the given
 * extras, checks that the receiver started GcmIntentService, runs that service by hand and waits
 * for it to stop itself; shown then reads back the notification posted under id 123. The tests
 * check what that notification shows and which intent a tap fires, which depends on the extras: a
 * heartbeat, a link in _u, a notification id in _nid that is matched to one of the device's
 * messages, or none of these. push clears all notifications first, so shown only finds what the
 * latest push posted.
 */
package com.belmenia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/** Push notifications. */
public class PushJobsTest extends BackEndTestCase {

    /** A notification service class that an app puts in place of the library's own. */
    public static class AppNotificationService extends GcmIntentService {
    }

    @Test
    public void heartbeatShowsNothingAndALinkPushOpensItsUrl() {
        startEngine();
        // A heartbeat push must post nothing even though it has an alert, so shown returns null.
        push(extras("heartbeat", "true", "alert", "ping"));
        assertNull(shown());

        // With a link in _u, a tap opens the link itself through ACTION_VIEW rather than an app
        // screen.
        push(extras("alert", "Half price", "_u", "https://shop.example/sale"));
        Notification notification = shown();
        assertEquals("Half price", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // getSavedIntent reads back the intent the PendingIntent was built from.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals(Uri.parse("https://shop.example/sale"), tap.getData());
    }

    @Test
    public void aNotificationIdNotifiesByTheMessageType() throws Exception {
        startEngine();
        List<Intent> broadcasts = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter(Global.CARNIVAL_MESSAGE_RECEIVED));
        // n1 is the notification id that m1 carries (see the message tests), and the notification
        // is built from that message rather than from the alert alone.
        push(extras("alert", "Hello", "_nid", "n1"));
        Notification text = shown();
        // The expanded text is the message body, not the push alert.
        assertEquals("Thanks for installing the app.", text.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        // The contentIntent can hold several intents; lastIntent takes the final one, and that is
        // the one asserted on.
        Intent open = lastIntent(text.contentIntent);
        assertEquals(MessageActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("m1", open.getStringExtra(Carnival.EXTRA_MESSAGE_ID));
        assertNotNull(Carnival.getInstance().getCachedMessage("m1"));
        // The message-received broadcast is local and addressed to the app's own package, and it
        // carries the message as JSON whose id is checked.
        await("in-app broadcast", () -> !broadcasts.isEmpty());
        Intent received = broadcasts.get(broadcasts.size() - 1);
        assertEquals(Global.CARNIVAL_MESSAGE_RECEIVED, received.getAction());
        assertEquals(app.getPackageName(), received.getPackage());
        assertEquals("m1", new JSONObject(received.getStringExtra(Global.CARNIVAL_MESSAGE)).getString("id"));

        // n6 gives a notification with a big picture; the bitmap is checked only by its width.
        push(extras("alert", "Look", "_nid", "n6"));
        Bitmap picture = shown().extras.getParcelable(Notification.EXTRA_PICTURE);
        assertEquals(8, picture.getWidth());

        // n2 opens the fake call screen directly, with the caller name as an extra.
        push(extras("alert", "Ring", "_nid", "n2"));
        Intent call = lastIntent(shown().contentIntent);
        assertEquals(FakePhoneCallActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("Incoming call", call.getStringExtra(FakePhoneCallActivity.EXTRA_CALLER_NAME));

        // n4 opens MessageActivity for m4.
        push(extras("alert", "Video", "_nid", "n4"));
        assertEquals("m4", lastIntent(shown().contentIntent).getStringExtra(Carnival.EXTRA_MESSAGE_ID));
    }

    @Test
    public void theDefaultNotificationOpensTheLauncherWithBadgeAndSound() {
        // The launcher activity is registered with the MAIN, LAUNCHER and DEFAULT filter so that
        // the default tap target can be resolved to it.
        ComponentName launcher = new ComponentName(app, "com.belmenia.app.LauncherActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        main.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, main);

        // Before startEngine, even a push with _nid falls back to opening the launcher.
        push(extras("alert", "Not started", "_nid", "n1"));
        assertEquals(launcher, shadowOf(shown().contentIntent).getSavedIntent().getComponent());

        startEngine();
        // With neither _nid nor _u, badge becomes the notification number, and a sound of default
        // turns on DEFAULT_ALL.
        push(extras("alert", "Plain", "badge", "3", "sound", "default"));
        Notification plain = shown();
        assertEquals(launcher, shadowOf(plain.contentIntent).getSavedIntent().getComponent());
        assertEquals(3, plain.number);
        assertEquals(Notification.DEFAULT_ALL, plain.defaults);

        // A sound given as a URI becomes the notification sound, and this n5 push still opens the
        // launcher.
        push(extras("alert", "Chime", "sound", "https://sounds.example/chime.ogg", "_nid", "n5"));
        Notification pushMessage = shown();
        assertEquals("Chime", pushMessage.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(Uri.parse("https://sounds.example/chime.ogg"), pushMessage.sound);
        assertEquals(launcher, shadowOf(pushMessage.contentIntent).getSavedIntent().getComponent());

        // With a device id the back end does not know, the message lookup for n1 fails and the tap
        // falls back to the launcher.
        new Device().setDeviceId("forgotten-by-the-back-end");
        push(extras("alert", "Failed fetch", "_nid", "n1"));
        assertEquals(launcher, shadowOf(shown().contentIntent).getSavedIntent().getComponent());
    }

    @Test
    public void theNotificationIconIsKeptBeforeAndAfterStart() {
        // An icon set before startEngine must survive the start, and an icon set later applies to
        // the next push.
        Carnival.setNotificationIcon(android.R.drawable.ic_dialog_email);
        startEngine();
        push(extras("alert", "Before", "_u", "https://shop.example"));
        assertEquals(android.R.drawable.ic_dialog_email, shown().getSmallIcon().getResId());

        Carnival.setNotificationIcon(android.R.drawable.ic_dialog_map);
        push(extras("alert", "After", "_u", "https://shop.example"));
        assertEquals(android.R.drawable.ic_dialog_map, shown().getSmallIcon().getResId());
    }

    @Test
    public void theResponderIsWhatTheDefaultNotificationOpens() {
        startEngine();
        // The responder intent replaces the launcher as the default tap target, and the push
        // extras, such as alert, are copied onto it.
        Carnival.setNotificationResponder(new Intent(app, DummyActivity.class));
        push(extras("alert", "Respond"));

        Intent tap = shadowOf(shown().contentIntent).getSavedIntent();
        assertEquals(DummyActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("Respond", tap.getStringExtra("alert"));
    }

    @Test
    public void theReceiverStartsTheOverridingServiceClass() {
        startEngine();
        // After the override, the receiver starts the app's subclass instead of GcmIntentService.
        // Only the started intent is checked here; the service itself is not run.
        Carnival.setNotificationClassOverride(AppNotificationService.class);
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtras(extras("alert", "Hi")));
        // Idling the main looper lets the broadcast reach the receiver before the started service
        // is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals(AppNotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    /** Delivers the push as a broadcast and runs the service that the receiver starts. */
    private void push(Bundle extras) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clearing first means that a push which posts nothing leaves shown returning null, rather
        // than a notification left over from an earlier push.
        manager.cancelAll();
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtras(extras));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Robolectric records a service start instead of running it, so the service is built from
        // the recorded intent and driven here through create and startCommand.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        ServiceController<GcmIntentService> service = Robolectric.buildService(GcmIntentService.class, started).create();
        service.startCommand(0, 1);
        await("push handled", () -> shadowOf(service.get()).isStoppedBySelf());
    }

    private Notification shown() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Only the notification posted under id 123 is read; one posted under any other id would
        // read as null.
        return shadowOf(manager).getNotification(123);
    }

    private static Intent lastIntent(PendingIntent pendingIntent) {
        Intent[] intents = shadowOf(pendingIntent).getSavedIntents();
        return intents[intents.length - 1];
    }

    /**
     * Takes arguments as key, value pairs in turn; an odd count makes pairs[i + 1] throw
     * ArrayIndexOutOfBoundsException.
     */
    private static Bundle extras(String... pairs) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < pairs.length; i += 2) {
            bundle.putString(pairs[i], pairs[i + 1]);
        }
        return bundle;
    }
}
