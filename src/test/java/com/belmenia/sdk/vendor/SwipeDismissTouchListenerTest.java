/*
 * Drives a SwipeDismissTouchListener on a 400 by 100 view in a Robolectric activity with made-up
 * touch sequences, and checks when the view is dismissed and when it slides back. Each test gets a
 * fresh view from layOut. The swipe helper sends down, move and up events, then runs the main
 * looper for a second so animations finish. The callbacks record each dismissed token and the
 * view's translation at that moment.
 */
package com.belmenia.sdk.vendor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules that the pop-up's swipe rests on. */
@RunWith(RobolectricTestRunner.class)
public class SwipeDismissTouchListenerTest {
    /**
     * One entry per onDismiss call, so a repeated dismissal would show as size 2.
     */
    private final List<Object> dismissed = new ArrayList<>();
    private float translationAtDismissal;
    private View view;
    private boolean dismissible = true;

    @Before
    public void layOut() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout frame = new FrameLayout(activity);
        view = new View(activity);
        frame.addView(view, new FrameLayout.LayoutParams(400, 100));
        activity.setContentView(frame);
        // Running the looper lets layout give the view its 400-pixel width before any touch
        // arrives.
        shadowOf(Looper.getMainLooper()).idle();
        view.setOnTouchListener(new SwipeDismissTouchListener(view, "token", new SwipeDismissTouchListener.DismissCallbacks() {
            @Override
            public boolean canDismiss(Object token) {
                return dismissible;
            }

            @Override
            public void onDismiss(View view, Object token) {
                dismissed.add(token);
                translationAtDismissal = view.getTranslationX();
            }
        }));
    }

    @Test
    public void aShortSlowSwipeSlidesBackAndAFlingDismisses() {
        swipe(100, 1000);
        assertEquals(0f, view.getTranslationX(), 0f);
        assertTrue(dismissed.isEmpty());

        swipe(150, 20);
        assertEquals(1, dismissed.size());
        // At dismissal the view has moved its full width, 400 pixels, to the right.
        assertEquals(400f, translationAtDismissal, 0f);
        assertEquals(0f, view.getTranslationX(), 0f);
        assertEquals(1f, view.getAlpha(), 0f);
    }

    @Test
    public void nothingMovesWhereItMayNotBeDismissed() {
        dismissible = false;
        swipe(350, 100);
        assertEquals(0f, view.getTranslationX(), 0f);
        assertTrue(dismissed.isEmpty());
    }

    private void swipe(float distance, long millis) {
        touch(MotionEvent.ACTION_DOWN, 10, 0);
        // Example: swipe(150, 20) sends down at x 10 at time 0, move at x 85 at time 10, and up at
        // x 160 at time 20.
        touch(MotionEvent.ACTION_MOVE, 10 + distance / 2, millis / 2);
        touch(MotionEvent.ACTION_UP, 10 + distance, millis);
        // Lets the slide-back or dismiss animation run to its end before the asserts read
        // translation and alpha.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void touch(int action, float x, long at) {
        // Every event uses down time 0 and y 50, the middle of the 100-pixel-high view.
        view.dispatchTouchEvent(MotionEvent.obtain(0, at, action, x, 50, 0));
    }
}
