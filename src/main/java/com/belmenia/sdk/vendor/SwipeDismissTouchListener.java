package com.belmenia.sdk.vendor;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Lets a sideways swipe dismiss a view. The touch listener may sit on a child of the view that
 * moves (raw screen coordinates are used, so the moving view does not skew them). A swipe past
 * DISMISS_SHARE of the view's width, or a quick fling, slides the view out, calls onDismiss and
 * then puts the view back in place; a shorter one slides it back. A touch that does not move is
 * left to the touched view, so its click still works.
 */
public class SwipeDismissTouchListener implements View.OnTouchListener {
    private static final float DISMISS_SHARE = 0.5f;

    private final View mView;
    private final Object mToken;
    private final DismissCallbacks mCallbacks;
    private final int mSlop;
    private final int mMinFlingVelocity;
    private final int mMaxFlingVelocity;
    private final long mAnimationTime;

    private int mViewWidth = 1;
    private float mDownX;
    private float mDownY;
    private boolean mSwiping;
    private VelocityTracker mVelocityTracker;

    public interface DismissCallbacks {
        boolean canDismiss(Object token);

        void onDismiss(View view, Object token);
    }

    public SwipeDismissTouchListener(View view, Object token, DismissCallbacks callbacks) {
        ViewConfiguration configuration = ViewConfiguration.get(view.getContext());
        mSlop = configuration.getScaledTouchSlop();
        // A fling that dismisses is well faster than the slowest fling that scrolls.
        mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 16;
        mMaxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        mAnimationTime = view.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
        mView = view;
        mToken = token;
        mCallbacks = callbacks;
    }

    @Override
    public boolean onTouch(View touched, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mViewWidth = Math.max(mView.getWidth(), 2);
                mDownX = event.getRawX();
                mDownY = event.getRawY();
                if (mCallbacks.canDismiss(mToken)) {
                    mVelocityTracker = VelocityTracker.obtain();
                    mVelocityTracker.addMovement(event);
                }
                return false;

            case MotionEvent.ACTION_MOVE: {
                if (mVelocityTracker == null) {
                    return false;
                }
                mVelocityTracker.addMovement(event);
                float deltaX = event.getRawX() - mDownX;
                float deltaY = event.getRawY() - mDownY;
                if (!mSwiping && Math.abs(deltaX) > mSlop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
                    mSwiping = true;
                    if (touched.getParent() != null) {
                        touched.getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    // The touched view forgets the press, so the swipe gives no click.
                    MotionEvent cancelEvent = MotionEvent.obtain(event);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                    touched.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }
                if (mSwiping) {
                    mView.setTranslationX(deltaX);
                    mView.setAlpha(Math.max(0f, Math.min(1f, 1f - 2f * Math.abs(deltaX) / mViewWidth)));
                    return true;
                }
                return false;
            }

            case MotionEvent.ACTION_UP: {
                if (mVelocityTracker == null) {
                    return false;
                }
                mVelocityTracker.addMovement(event);
                mVelocityTracker.computeCurrentVelocity(1000);
                float deltaX = event.getRawX() - mDownX;
                float velocityX = mVelocityTracker.getXVelocity();
                float velocityY = mVelocityTracker.getYVelocity();
                boolean dismiss = Math.abs(deltaX) > mViewWidth * DISMISS_SHARE;
                if (!dismiss && mSwiping && Math.abs(velocityX) >= mMinFlingVelocity
                        && Math.abs(velocityX) <= mMaxFlingVelocity && Math.abs(velocityY) < Math.abs(velocityX)
                        && (velocityX < 0) == (deltaX < 0)) {
                    dismiss = true;
                }
                boolean consumed = mSwiping || dismiss;
                if (dismiss) {
                    mView.animate().translationX(deltaX < 0 ? -mViewWidth : mViewWidth).alpha(0f)
                            .setDuration(mAnimationTime).setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    mCallbacks.onDismiss(mView, mToken);
                                    // back in place, for when the view is shown again
                                    mView.setTranslationX(0);
                                    mView.setAlpha(1f);
                                }
                            });
                } else if (mSwiping) {
                    slideBack();
                }
                reset();
                return consumed;
            }

            case MotionEvent.ACTION_CANCEL:
                if (mVelocityTracker != null) {
                    slideBack();
                    reset();
                }
                return false;
        }
        return false;
    }

    private void slideBack() {
        mView.animate().translationX(0).alpha(1f).setDuration(mAnimationTime).setListener(null);
    }

    private void reset() {
        mVelocityTracker.recycle();
        mVelocityTracker = null;
        mSwiping = false;
    }
}
