/*
 * Shows a message as a pop-up panel window over the window of a given owner view, slides it in,
 * and removes it after a timeout, after a swipe on its button, or when hidden directly. show()
 * waits until the owner view is attached. setVisible(true) may first fetch the thumbnail on a
 * background task, then adds the container to the window manager, fills it from the message and
 * posts a runnable that positions and animates it. A handler created by this class carries the
 * delayed dismissal, the configuration-change repositioning and the deferred show requests back to
 * the thread that built it. setMessage must be called before show, since showing reads the
 * message's image URL.
 */
package com.belmenia.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.belmenia.R;
import com.belmenia.sdk.vendor.SwipeDismissTouchListener;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

final class MessageViewController {
    private static final String TAG = MessageViewController.class.getSimpleName();

    /**
     * Every setVisible(true) with an attached owner restarts this countdown, as does a
     * configuration change.
     */
    private static final int MESSAGE_VIEW_TIMEOUT = 5 * 1000; // ms
    /**
     * Message codes handled by ViewHandler; each one is mapped to a single controller method.
     */
    private static final int MSG_POST_CONFIGURATION_CHANGED = 2;
    private static final int MSG_DISMISS_MESSAGE_VIEW = 3;
    private static final int MSG_POST_SET_VISIBLE = 4;
    private static final boolean AUTO_DISMISS_MESSAGE_VIEW = true;

    /**
     * ViewHandler holds this controller only weakly, so pending delayed messages do not keep it
     * reachable.
     */
    private final Handler mHandler = new ViewHandler(this);
    private final Context mContext;
    private final WindowManager mWindowManager;
    private final View mOwnerView;
    private final int[] mOwnerViewRawLocation = new int[2];
    private final FrameLayout mContainer;
    /**
     * Scratch buffer reused for the owner's position within its window, so repositioning does not
     * allocate.
     */
    private final int[] mTempIntArray = new int[2];
    private final IntentFilter mConfigurationChangedFilter = new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED);
    private Message message = null;
    /**
     * Null means nothing has been fetched yet; a failed fetch stores a 1x1 placeholder so the
     * download is not attempted again.
     */
    private Bitmap thumbnailBitmap = null;
    /**
     * Built once in createContainer and changed in place afterwards; the same object is passed to
     * addView and updateViewLayout.
     */
    private WindowManager.LayoutParams mContainerLayoutParams;
    /**
     * True from a completed show until hiding starts; it stays false while the thumbnail is still
     * downloading.
     */
    private boolean mIsVisible;
    /**
     * Tracks registration so the receiver is registered once per show and is never unregistered
     * twice.
     */
    private boolean isReceiverRegistered = false;

    private final BroadcastReceiver mConfigurationChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Changes while hidden are ignored, because the next show positions the pop-up again
            // anyway.
            if (!mIsVisible) return;

            // Reposition the pop-up when the configuration changes
            mHandler.removeMessages(MSG_POST_CONFIGURATION_CHANGED);
            // Removing the pending message first collapses a burst of broadcasts into a single
            // repositioning.
            mHandler.sendEmptyMessage(MSG_POST_CONFIGURATION_CHANGED);
        }
    };

    /**
     * Created on the first show and reused, so the hide path can cancel a pending run with
     * removeCallbacks.
     */
    private Runnable mPostedVisibleInitializer;

    public MessageViewController(final View ownerView) {
        // We need access to a window manager.
        if (null == ownerView.getContext()) {
            throw new IllegalArgumentException("MessageView's parent must have a valid context");
        }

        // The application context serves the window manager, inflation and receiver registration;
        // the owner view still supplies the window token.
        mContext = ownerView.getContext().getApplicationContext();
        if (mContext == null) {
            throw new IllegalArgumentException("Unable to get ApplicationContext from parent view");
        }

        mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);

        mOwnerView = ownerView;

        mContainer = createContainer();
    }

    private FrameLayout createContainer() {

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        // FLAG_NOT_FOCUSABLE leaves key input with the activity, and FLAG_NOT_TOUCH_MODAL passes
        // touches outside the pop-up to the windows behind it.
        lp.flags = (WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR);
        lp.gravity = Gravity.TOP;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        // A panel window needs the token of an existing app window; setVisible copies the owner's
        // token in before the first addView.
        lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
        lp.format = PixelFormat.TRANSLUCENT;
        mContainerLayoutParams = lp;

        FrameLayout container = new FrameLayout(mContext);
        container.setMeasureAllChildren(true);

        // Add the contents
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout becomes the container's first child, which the swipe listener and both
        // animations reach through getChildAt(0).
        inflater.inflate(R.layout.carnival_view_message, container);

        return container;
    }

    /**
     * Runs after every addView, so the click and swipe listeners are set again each time the
     * pop-up appears.
     */
    private void formatContainerWithMessage(View container, final Message msg) {
        TextView titleView = container.findViewById(R.id.titleTextView);
        TextView contentView = container.findViewById(R.id.bodyTextView);
        Button viewMessageButton = container.findViewById(R.id.interactionButton);
        ImageView thumbnailView = container.findViewById(R.id.thumbnailImageView);

        // With a null message the texts, click handler and thumbnail are left untouched, but the
        // swipe listener is still attached.
        if (null != msg) {
            final String messageID = msg.getMessageID();
            titleView.setText(msg.getTitle());
            contentView.setText(msg.getText());
            viewMessageButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    // request that the message stream be displayed
                    Intent i = new Intent(Global.CARNIVAL_DISPLAY_STREAM);
                    // The receiver of this local broadcast gets the whole message as JSON plus its
                    // id.
                    i.putExtra(Global.CARNIVAL_MESSAGE, msg.toJSON().toString());
                    i.putExtra("com.carnivalmobile.messageId", messageID);
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
                }
            });
            // No bitmap at this point means the message had no image URL, so the thumbnail slot is
            // collapsed.
            if (thumbnailBitmap == null) {
                thumbnailView.setVisibility(View.GONE);
            } else {
                    thumbnailView.setImageBitmap(formatThumbnail(thumbnailBitmap));
            }
        }
        // On a swipe, the container is hidden at once, the pop-up counts as hidden, and the
        // container is removed on the next loop pass. The window-token check keeps a second
        // removal (timeout plus swipe) from calling removeView on a detached view.
        SwipeDismissTouchListener swipeDismissTouchListener =
                new SwipeDismissTouchListener(
                        mContainer.getChildAt(0),
                        null,
                        new SwipeDismissTouchListener.DismissCallbacks() {
                            @Override
                            public boolean canDismiss(Object token) {
                                return true;
                            }

                            @Override
                            public void onDismiss(View view, Object token) {
                                mContainer.setVisibility(View.GONE);
                                setVisible(false);
                                Handler handler = new Handler();
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mContainer.getWindowToken() != null) {
                                            mWindowManager.removeView(mContainer);
                                        }
                                    }
                                });
                            }
                        });
        // Swipe-to-dismiss only on API 12 and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            viewMessageButton.setOnTouchListener(swipeDismissTouchListener);
        }
    }


    /**
     * Draws a rounded rectangle as a mask, then SRC_IN keeps the bitmap's pixels only where the
     * mask is opaque, so the corners come out transparent.
     */
    private Bitmap formatThumbnail(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        // With COMPLEX_UNIT_PX the radius is a fixed 3 pixels, whatever the screen density.
        final float roundPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 3, mContext.getResources().getDisplayMetrics());
        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(0.0f, 0.0f, bitmap.getWidth() + 50, bitmap.getHeight());
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    /**
     * May be called repeatedly with true: each call with an attached owner restarts the dismissal
     * timer, but only a call made while hidden adds the window. When a thumbnail must be fetched
     * first, this returns after starting the download, and the download's completion calls back in
     * to finish.
     */
    public void setVisible(boolean visible) {
        if (visible) {
            // Without an owner window there is no token to use; one deferred request is queued,
            // and ViewHandler drops it if the owner is still detached.
            if (mOwnerView.getWindowToken() == null) {
                if (!mHandler.hasMessages(MSG_POST_SET_VISIBLE)) {
                    mHandler.sendEmptyMessage(MSG_POST_SET_VISIBLE);
                }
                return;
            }

            if (AUTO_DISMISS_MESSAGE_VIEW) {
                // Schedule the automatic dismissal of the message view.
                dismissControlsDelayed(MESSAGE_VIEW_TIMEOUT);
            }

        }

        // Repeated requests stop here after the timer reset, so the window is never added twice.
        if (mIsVisible == visible) {
            return;
        }

        if (visible) {

            // Once set, the token is kept, so later shows reuse the owner window token from the
            // first show.
            if (mContainerLayoutParams.token == null) {
                mContainerLayoutParams.token = mOwnerView.getWindowToken();
            }


            // Download image
            if (thumbnailBitmap == null && !message.getImageURL().isEmpty()) {
                new AsyncTask<Void, Void, Bitmap>() {
                    @Override
                    protected Bitmap doInBackground(Void... params) {
                        try {
                            URL url = new URL(message.getImageURL());
                            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                            connection.setDoInput(true);
                            connection.connect();
                            InputStream input = connection.getInputStream();
                            Bitmap bitmap = BitmapFactory.decodeStream(input);
                            input.close();
                            connection.disconnect();
                            // Data that is no image gets the 1x1 placeholder too, or it would be
                            // downloaded again on every retry.
                            return bitmap != null ? bitmap : Bitmap.createBitmap(1,1, Bitmap.Config.ALPHA_8);
                        } catch (IOException e) {
                            Log.e(Global.LOG_TAG, "IO Error loading message thumbnail:" + e.getLocalizedMessage());
                            return Bitmap.createBitmap(1,1, Bitmap.Config.ALPHA_8);
                        }
                    }

                    @Override
                    protected void onPostExecute(Bitmap result) {
                        // onPostExecute runs on the main thread, so the bitmap is stored and the
                        // window added there.
                        thumbnailBitmap = result;
                        setVisible(true);
                    }
                }.execute();
            }
            else {
                mContainer.setVisibility(View.VISIBLE);
                mWindowManager.addView(mContainer, mContainerLayoutParams);
                formatContainerWithMessage(mContainer, this.message);

                if (null == mPostedVisibleInitializer) {
                    mPostedVisibleInitializer = new Runnable() {
                        @Override
                        public void run() {
                            // When this runs, mIsVisible is already true, so repositioning also
                            // pushes the new layout to the window manager.
                            refreshPositioningVariables();

                            // Slide the message view into place.
                            Animation animationSlideInLeft = AnimationUtils.loadAnimation(mContext, android.R.anim.slide_in_left);
                            if (animationSlideInLeft != null) {
                                View view = mContainer.getChildAt(0);
                                animationSlideInLeft.setDuration(250);
                                if (view != null) {
                                    view.startAnimation(animationSlideInLeft);
                                }
                            }
                        }
                    };
                }
                mHandler.post(mPostedVisibleInitializer);

                // Refresh our positioning variables as the application/layout may have changed
                if (!isReceiverRegistered) {
                    // The receiver is registered only while the pop-up is visible; the hide branch
                    // unregisters it first.
                    mContext.registerReceiver(mConfigurationChangedReceiver, mConfigurationChangedFilter);
                    isReceiverRegistered = true;
                }

                mIsVisible = true;
            }
        } else {
            // Unregistering and clearing the flag before the slide-out means a broadcast arriving
            // during the animation does nothing.
            if (isReceiverRegistered) {
                mContext.unregisterReceiver(mConfigurationChangedReceiver);
                isReceiverRegistered = false;
            }
            mIsVisible = false;

            Animation animationSlideOutRight = AnimationUtils.loadAnimation(mContext, android.R.anim.slide_out_right);
            if (animationSlideOutRight != null) {
                animationSlideOutRight.setDuration(250);

                Animation.AnimationListener animationSlideOutRightListener = new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Remove the container once the slide-out animation has finished.
                        Handler handler = new Handler();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The token check skips removal when a swipe dismissal has already
                                // taken the window away.
                                if (mContainer.getWindowToken() != null) {
                                    mWindowManager.removeView(mContainer);
                                }
                            }
                        });
                    }
                };

                animationSlideOutRight.setAnimationListener(animationSlideOutRightListener);
                View view = mContainer.getChildAt(0);
                if (view != null) {
                    view.startAnimation(animationSlideOutRight);
                }
            }
            else {
                // Without an animation, the window is removed at once.
                if (mContainer.getWindowToken() != null) {
                    mWindowManager.removeView(mContainer);
                }
            }
            // Cancels a slide-in still waiting in the queue, so a quick show-then-hide does not
            // animate a removed window.
            mHandler.removeCallbacks(mPostedVisibleInitializer);
        }
    }

    /**
     * Retries through a 50 ms background sleep until the owner has a window token, then shows and
     * records one in-app impression. Example: if the owner attaches after about 120 ms, about
     * three sleeps pass before the single show.
     */
    public void show() {
        if (mOwnerView.getWindowToken() != null) {
            setVisible(true);
            Carnival.registerMessageImpression(CarnivalImpressionType.IMPRESSION_TYPE_IN_APP_VIEW, this.message);
        } else {
            // Retry shortly, once the owner view is attached to a window
            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    // onPostExecute runs on the main thread, so each retry reaches show there.
                    show();
                    super.onPostExecute(result);
                }
            };
            task.execute();
        }
    }

    /**
     * Replaces any pending dismissal, so the countdown runs from the latest call: shown at 0 ms
     * and reset at 3000 ms, the pop-up hides at about 8000 ms.
     */
    private void dismissControlsDelayed(final int delay) {
        if (AUTO_DISMISS_MESSAGE_VIEW) {
            mHandler.removeMessages(MSG_DISMISS_MESSAGE_VIEW);
            mHandler.sendEmptyMessageDelayed(MSG_DISMISS_MESSAGE_VIEW, delay);
        }
    }

    /**
     * getIdentifier returns 0 when the platform has no such dimension, and then the 64-pixel
     * fallback is used.
     */
    public int getStatusBarHeight(Context context) {
        int result = 64;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Aligns the pop-up with the owner's left edge and width and places it the status bar height
     * below the owner's top. Example: owner at (0, 0) in its window with a 63-pixel status bar
     * gives x 0 and y 63.
     */
    private void refreshPositioningVariables() {

        if (mOwnerView.getWindowToken() == null) {
            // The view isn't attached to anything at the moment, so this
            // is the best we can do.
            return;
        }

        final int ownerWidth = mOwnerView.getWidth();
        final int containerOwnerYOffset = getStatusBarHeight(mOwnerView.getContext());

        mOwnerView.getLocationOnScreen(mOwnerViewRawLocation);
        final int[] ownerViewWindowLoc = mTempIntArray;
        mOwnerView.getLocationInWindow(ownerViewWindowLoc);

        mContainerLayoutParams.x = ownerViewWindowLoc[0];
        mContainerLayoutParams.width = ownerWidth;
        mContainerLayoutParams.y = ownerViewWindowLoc[1] + containerOwnerYOffset;

        // While hidden, only the parameters are updated, and the next addView uses them.
        if (mIsVisible) {
            mWindowManager.updateViewLayout(mContainer, mContainerLayoutParams);
        }
    }

    private void onPostConfigurationChanged() {
        if (AUTO_DISMISS_MESSAGE_VIEW) {
            dismissControlsDelayed(MESSAGE_VIEW_TIMEOUT);
        }

        refreshPositioningVariables();
    }

    public Message getMessage() {
        return message;
    }

    public void setMessage(Message message) {
        this.message = message;
    }

    private static class ViewHandler extends Handler {
        WeakReference<MessageViewController> viewControllerWeakReference;

        public ViewHandler(MessageViewController controller) {
            viewControllerWeakReference = new WeakReference<MessageViewController>(controller);
        }

        @Override
        public void handleMessage(android.os.Message msg) {
            // A controller that has already been collected makes queued messages do nothing.
            if (viewControllerWeakReference.get() == null) return;

            MessageViewController controller = viewControllerWeakReference.get();
            switch (msg.what) {
                case MSG_POST_CONFIGURATION_CHANGED:
                    controller.onPostConfigurationChanged();
                    break;
                case MSG_DISMISS_MESSAGE_VIEW:
                    controller.setVisible(false);
                    break;
                case MSG_POST_SET_VISIBLE:
                    // The deferred show is tried only once; if the owner is still detached, the
                    // request is dropped here.
                    if (controller.mOwnerView.getWindowToken() == null) return;
                    controller.setVisible(true);
                    break;
            }
        }
    }
}
