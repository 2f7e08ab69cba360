/*
 * Drives the in-app pop-up through app open, display, timeout, swipe dismissal, tap and the stream
 * broadcast. Each test starts the engine and builds a DummyActivity. It then finds the pop-up
 * among the views added to the window manager, picking those that hold interactionButton. Looper
 * time is moved forward with idleFor to pass the pop-up's timeout, and activity starts are read
 * from the activity's shadow.
 */
package com.belmenia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.belmenia.R;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The in-app pop-up. */
public class InAppJobsTest extends BackEndTestCase {

    @Before
    public void letPopUpsShow() {
        // JUnit runs the base class's @Before first, so this null undoes the refusing listener set
        // there and lets pop-ups show.
        Carnival.setOnInAppNotificationDisplayListener(null);
    }

    @Test
    public void appOpenShowsTheInAppMessageWhichHidesAfterItsTimeout() {
        startEngine();
        ActivityController<DummyActivity> controller = Robolectric.buildActivity(DummyActivity.class).setup();
        View popUp = awaitPopUp();
        assertEquals("Welcome", ((TextView) popUp.findViewById(R.id.titleTextView)).getText().toString());
        assertEquals("Thanks for installing the app.", ((TextView) popUp.findViewById(R.id.bodyTextView)).getText().toString());

        // Six seconds of looper time pass the pop-up's timeout, after which it is no longer among
        // the window manager's views.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(popUps().isEmpty());

        controller.pause().stop();
        // Stopping the activity ends its session, which gives the second sessions POST. That
        // session's content is checked for the code this flow expects.
        awaitRequest("POST /v6/devices/%s/sessions.json", 2);
        assertTrue(backEnd.sessions(deviceId()).get(1).toString().contains("{\"code\":\"2002\""));
    }

    @Test
    public void theListenerMayRefuseThePopUp() {
        List<Message> asked = new ArrayList<>();
        // add returns true, so && false records the message and still refuses the pop-up.
        Carnival.setOnInAppNotificationDisplayListener(message -> asked.add(message) && false);
        startEngine();
        Robolectric.buildActivity(DummyActivity.class).setup();

        await("listener", () -> asked.size() == 1);
        assertEquals("m1", asked.get(0).getMessageID());
        assertTrue(asked.get(0).isShareable());
        assertEquals("2026-12-01T09:00:00", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(asked.get(0).getCreatedAt()));
        assertTrue(popUps().isEmpty());
    }

    @Test
    public void aSwipeOnTheButtonDismissesThePopUp() {
        startEngine();
        Robolectric.buildActivity(DummyActivity.class).setup();
        swipe(awaitPopUp().findViewById(R.id.interactionButton));

        assertTrue(popUps().isEmpty());
    }

    @Test
    public void aPopUpShowsAgainAfterItsTimeoutOrASwipeAndSurvivesAConfigurationChange() throws Exception {
        // The listener refuses again here, so the app-open message is kept off screen and the
        // pop-ups awaited below come from the controller this test builds.
        Carnival.setOnInAppNotificationDisplayListener(message -> false);
        startEngine();
        ActivityController<DummyActivity> controller = Robolectric.buildActivity(DummyActivity.class).setup();
        MessageViewController popUp = new MessageViewController(controller.get().getWindow().getDecorView());
        popUp.setMessage(new Message(new JSONObject().put("id", "m1").put("title", "Welcome")));
        popUp.show();
        awaitPopUp();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(popUps().isEmpty());

        // After its timeout, the same controller must add the pop-up anew, and the swipe then
        // removes it a second time.
        popUp.show();
        swipe(awaitPopUp().findViewById(R.id.interactionButton));
        assertTrue(popUps().isEmpty());
        // A configuration change arrives while nothing is shown, and the next show must still
        // work.
        app.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();

        popUp.show();
        View shown = awaitPopUp();
        // The swipe's slide-out leaves the content moved and faded until its end listener puts it
        // back, so a visible pop-up with alpha 1 shows that this reset ran.
        assertEquals(View.VISIBLE, shown.getVisibility());
        assertEquals(1f, ((ViewGroup) shown).getChildAt(0).getAlpha(), 0f);
    }

    @Test
    public void theButtonOpensTheMessageOrTheFakeCallAndRecordsTheTap() {
        startEngine();
        ActivityController<DummyActivity> first = Robolectric.buildActivity(DummyActivity.class).setup();
        tap(awaitPopUp().findViewById(R.id.interactionButton));
        // The first tap opens the message screen for m1.
        Intent opened = awaitStarted(first.get());
        assertEquals(MessageActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("m1", opened.getStringExtra(Carnival.EXTRA_MESSAGE_ID));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // Stopping after the timeout ends this session, whose code differs from the one checked in
        // the untapped flow.
        first.pause().stop();
        awaitRequest("POST /v6/devices/%s/sessions.json", 2);
        assertTrue(backEnd.sessions(deviceId()).get(1).toString().contains("{\"code\":\"2003\""));

        ActivityController<DummyActivity> second = Robolectric.buildActivity(DummyActivity.class).setup();
        tap(awaitPopUp().findViewById(R.id.interactionButton));
        // A second app open shows a pop-up whose button starts the fake call screen.
        assertEquals(FakePhoneCallActivity.class.getName(), awaitStarted(second.get()).getComponent().getClassName());

        // as when a dialog-style activity comes and goes in front of it
        second.pause().resume();
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(Global.CARNIVAL_DISPLAY_STREAM));
        assertEquals(CarnivalStreamActivity.class.getName(), awaitStarted(second.get()).getComponent().getClassName());
    }

    /**
     * The move travels 590 px sideways with 2 px of drift, which is past the touch slop and keeps
     * the vertical under half the horizontal, so the swipe listener starts swiping. The up at 1200
     * ends the swipe, and a second of looper time lets the slide-out finish.
     */
    private static void swipe(Button button) {
        long down = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, 600, 12, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, 1200, 12, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** A touch that does not move: the click goes through the swipe listener to the button. */
    private static void tap(Button button) {
        // Down and up at the same point give the listener a deltaX of 0, so it neither swipes nor
        // consumes the up.
        long down = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    /**
     * getNextStartedActivity takes the intent off the shadow's queue, so the condition keeps it in
     * the list while it tests it; add always returns true.
     */
    private static Intent awaitStarted(Activity activity) {
        List<Intent> started = new ArrayList<>();
        await("started activity", () -> {
            Intent next = shadowOf(activity).getNextStartedActivity();
            return next != null && started.add(next);
        });
        return started.get(0);
    }

    private View awaitPopUp() {
        await("pop-up", () -> !popUps().isEmpty());
        return popUps().get(0);
    }

    /**
     * Scans every view the window manager holds and keeps those that contain interactionButton; an
     * empty list means no pop-up is shown.
     */
    private List<View> popUps() {
        List<View> popUps = new ArrayList<>();
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        for (View view : windows.getViews()) {
            if (view.findViewById(R.id.interactionButton) != null) {
                popUps.add(view);
            }
        }
        return popUps;
    }
}
