package com.belmenia.sdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import org.json.JSONException;

/**
 * A singleton class that tracks out all the analytics events
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
class EventTracker {
    private static final String TAG = EventTracker.class.getSimpleName();

    /**
     * a singleton instance of the EventTracker
     */
    protected static EventTracker instance;

    /**
     * current number of activities in the app's activity stack
     */
    private int stackCount = 0;

    /**
     * whether or not the previous activity was destroyed by a rotation event
     */
    private boolean isRotating = false;

    private boolean firstAppOpen = true;

    /**
     * the current session that is being put
     */
    private Session currentSession;

    private Activity currentActivity = null;

    /**
     * the callback that will be registered/unregistered for listening to activity lifecycle events
     */
    private Application.ActivityLifecycleCallbacks callback;

    protected final String getSessionHash() {
        if (currentSession != null) {
            return currentSession.getSessionHash();
        }

        return null;
    }

    private final BroadcastReceiver carnivalMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (currentActivity != null) {
                String jsonMessage = intent.getStringExtra(Global.CARNIVAL_MESSAGE);
                final MessageViewController messageView = new MessageViewController(currentActivity.getWindow().getDecorView());
                try {
                    Message inAppMessage = new Message(jsonMessage);
                    Carnival.OnInAppNotificationDisplayListener displayListener = Carnival.getOnInAppNotificationDisplayListener();
                    boolean canDisplayInApp = true;
                    if (displayListener != null) {
                        canDisplayInApp = displayListener.shouldPresentInAppNotification(inAppMessage);
                    }

                    if (canDisplayInApp) {
                        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        mNotificationManager.cancelAll();
                        messageView.setMessage(inAppMessage);
                        messageView.show();
                    }
                } catch (JSONException e) {
                    // Ignore message
                }
            }
        }
    };

    private final BroadcastReceiver carnivalInterfaceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (currentActivity != null) {

                String messageJSON = intent.getStringExtra(Global.CARNIVAL_MESSAGE);
                Intent i = null;
                Message message = null;

                if (!TextUtils.isEmpty(messageJSON)) {
                    try {
                        message = new Message(messageJSON);
                    } catch (JSONException e) {
                        // Ignore message
                    }

                }
                if (message != null) {

                    if (message.getType().equals(Message.TYPE_FAKE_CALL_MESSAGE)) {
                        i = new Intent(currentActivity.getApplicationContext(), FakePhoneCallActivity.class);
                        Bundle fpcBundle = FakePhoneCallActivity.buildBundle(message);
                        i.putExtras(fpcBundle);
                    } else {
                        i = new Intent(currentActivity.getApplicationContext(), MessageActivity.class);
                        i.putExtra(Carnival.EXTRA_MESSAGE_ID, message.getMessageID());
                    }
                    trackInAppMessageTap(message);
                    currentActivity.startActivity(i);
                } else {
                    i = new Intent(currentActivity.getApplicationContext(), CarnivalStreamActivity.class);
                    currentActivity.startActivity(i);
                }
            }
        }
    };

    private void trackInAppMessageTap(Message message) {
        if (currentSession != null) {
            SessionEvent inAppTap = new SessionEvent(SessionEvent.EVENT_IN_APP_TAP);
            inAppTap.setMessageId(message.getMessageID());
            currentSession.addEvent(inAppTap);
        }
    }

    /**
     * private constructor
     */
    private EventTracker() {
    }

    /**
     * returns an instance of the class if it exists
     * creates one if it doesnt first
     */
    public static synchronized EventTracker getInstance() {
        if (instance == null) {
            instance = new EventTracker();
        }
        return instance;
    }

    /**
     * starts tracking out analytics events
     */
    public void startTracking(Context context) {
        // create an instance of the callback
        // registers the callback with the Application
        // of the context that is passed into the method
        callback = new Application.ActivityLifecycleCallbacks() {

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // unused
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (stackCount == 0 && activity.isFinishing()) {
                    if (currentSession != null) {
                        currentSession.end();
                        WebServicesHelper.postSession(currentSession);
                        currentSession = null;
                    }
                    firstAppOpen = true;
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                if (currentActivity != null) {

                    try {
                        LocalBroadcastManager.getInstance(currentActivity).unregisterReceiver(carnivalMessageReceiver);
                        LocalBroadcastManager.getInstance(currentActivity).unregisterReceiver(carnivalInterfaceReceiver);
                    } catch (IllegalArgumentException e) {
                    }

                    currentActivity = null;
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // after a pause without a stop, the receivers that the pause removed are added again
                if (currentActivity == null) {
                    LocalBroadcastManager.getInstance(activity).registerReceiver(carnivalMessageReceiver, new IntentFilter(Global.CARNIVAL_MESSAGE_RECEIVED));
                    LocalBroadcastManager.getInstance(activity).registerReceiver(carnivalInterfaceReceiver, new IntentFilter(Global.CARNIVAL_DISPLAY_STREAM));
                }
                currentActivity = activity;
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                // unused

            }

            @Override
            public void onActivityStarted(Activity activity) {

                // first we need to listen for in-app message receptions
                // and requests to display the stream, which the library sends within the app only

                currentActivity = activity;

                IntentFilter idIntentFilter = new IntentFilter(Global.CARNIVAL_MESSAGE_RECEIVED);
                LocalBroadcastManager.getInstance(currentActivity).registerReceiver(carnivalMessageReceiver, idIntentFilter);

                idIntentFilter = new IntentFilter(Global.CARNIVAL_DISPLAY_STREAM);
                LocalBroadcastManager.getInstance(currentActivity).registerReceiver(carnivalInterfaceReceiver, idIntentFilter);

                String notificationId = activity.getIntent().getStringExtra(Global.EXTRA_NOTIFICATION_ID);

                // next, if didnt get rotated, we need
                // to check to see if we need to open a new session
                // a new session is created if the app is foregrounding.
                // new in-app messages are checked for when the session was not opened from a notification

                if (!isRotating) {
                    if (firstAppOpen) {
                        // put a new session
                        firstAppOpen = false;

                        currentSession = new Session(notificationId);
                        currentSession.start();

                        if (notificationId == null) {
                            checkForNewMessages();
                        }
                        WebServicesHelper.postSession(currentSession);
                    }
                    stackCount++;
                } else {
                    // the rotation has finished, so reset the flag
                    // without counting the activity again
                    isRotating = false;
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {

                if (activity.isChangingConfigurations()) {
                    // the activity is going through a rotation event
                    // passing this along to the onActivityStarted() event
                    // will allow the callback to not kill the current session
                    isRotating = true;
                } else {
                    stackCount--;

                    if (stackCount == 0 && !activity.isFinishing()) {
                        // kill the current session
                        if (currentSession != null) {
                            currentSession.end();
                            WebServicesHelper.postSession(currentSession);
                            currentSession = null;
                        }
                        firstAppOpen = true;
                    }
                }
            }

        };

        Application app = (Application) context.getApplicationContext();
        if (app != null) {
            app.registerActivityLifecycleCallbacks(callback);
        }
    }

    private void checkForNewMessages() {
        WebServicesHelper.getInAppMessage(new WebServicesHelper.MessageResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Message message) {
                if (message != null) {
                    Intent i = new Intent(Global.CARNIVAL_MESSAGE_RECEIVED);
                    i.putExtra(Global.CARNIVAL_MESSAGE, message.toJSON().toString());
                    LocalBroadcastManager.getInstance(Carnival.getInstance().getApplicationContext()).sendBroadcast(i);
                }
            }

            @Override
            public void onFailure(int statusCode, Error error) {
                // Do nothing
            }
        });
    }

    protected void putEvent(Event event) {

        // if theres no valid currentSession, the SessionEvent or CustomEvent
        // gets sent out immediately in a session of its own
        // if a session is begun, the event gets added to the current session
        if (currentSession == null) {
            // create a new empty session and add the event to it
            // then put the session
            Session session = new Session();
            // based on the type of event, call different methods
            if (event instanceof SessionEvent) {
                session.addEvent((SessionEvent) event);
            } else if (event instanceof CustomEvent) {
                session.addEvent((CustomEvent) event);
            }

            WebServicesHelper.postSession(session);

        } else {
            // else, just add to the current session
            if (event instanceof SessionEvent) {
                currentSession.addEvent((SessionEvent) event);
            } else if (event instanceof CustomEvent) {
                currentSession.addEvent((CustomEvent) event);
            }
        }
    }

    /**
     * stops tracking out analytics events
     */
    protected void stopTracking(Context context) {
        if (callback != null) {
            Application app = (Application) context;
            if (app != null) {
                app.unregisterActivityLifecycleCallbacks(callback);
            }
        }
    }
}
