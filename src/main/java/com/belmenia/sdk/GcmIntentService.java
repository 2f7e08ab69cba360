/*
 * Turns incoming push messages into system notifications. onHandleIntent drops heartbeat pushes,
 * reads the app label, then routes each push. A push with "_u" opens that URL. A push with a
 * notification id fetches the linked Message and builds a text, image or call-style notification.
 * Any other push gets a default notification that opens the responder or launch intent. Every path
 * starts from buildDefaultNotification, attaches a PendingIntent from pendingIntentForIntent, and
 * posts under one fixed id, so a new notification replaces the last.
 */
package com.belmenia.sdk;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class GcmIntentService extends IntentService {

    private static final String TAG = GcmIntentService.class.getSimpleName();
    /**
     * Static, so one intent set here is shared by every instance and used by
     * publishDefaultNotification instead of the launch intent. putExtras is called on this same
     * object for each push, so extras from earlier pushes stay on it unless a later bundle
     * overwrites their keys.
     */
    protected static Intent notificationResponder = null;

    public GcmIntentService() {
        // The name labels the IntentService worker thread, so onHandleIntent runs off the main
        // thread, one intent at a time, which is what lets the blocking waits below sit on it.
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

        // Send-error, deleted and unrecognised types fall through the empty branches and only
        // release the wake lock.
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) { // has effect of unparcelling Bundle
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                Context context = this.getApplicationContext();
                String appName = "";

                String heartbeat = extras.getString("heartbeat");
                // A heartbeat posts nothing, but it returns early, so the wake lock has to be
                // released here too. The check ignores case, so "TRUE" also counts.
                if (!TextUtils.isEmpty(heartbeat) && heartbeat.equalsIgnoreCase("true")) {
                    GcmBroadcastReceiver.completeWakefulIntent(intent);
                    return;
                }
                try {
                    PackageManager pm = context.getPackageManager();
                    PackageInfo app = pm.getPackageInfo(context.getPackageName(), 0);

                    // The label becomes the notification title; if the lookup fails the title
                    // stays the empty string.
                    appName = String.valueOf(app.applicationInfo.loadLabel(pm));
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                // "_u" is checked first, so a push carrying both a URL and a notification id opens
                // the URL.
                if (extras.containsKey("_u")) {
                    this.publishUrlLinkNotification(context, extras, appName);
                }else{
                    this.processNotificationData(context, extras, appName);
                }
            } else { //unknown message type
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Public entry for the plain notification; used when a push has no notification id or the web
     * service returns no message.
     */
    public void generateNotification(Context context, Bundle bundle, String appName) {
        publishDefaultNotification(context, bundle, appName);
    }

    private void processNotificationData(final Context context, final Bundle bundle,
                                         final String appName){
        // The value is cast to String, so a non-String value under this key throws
        // ClassCastException.
        String notificationID = (String) bundle.get(Global.EXTRA_NOTIFICATION_ID);
        if (TextUtils.isEmpty(notificationID)){
            //if its not a carnival push, handle the push normally.
            generateNotification(context, bundle, appName);
            return;
        }
        //check to see if we have android context
        if (Carnival.getInstance().getApplicationContext() == null){
            // Without the SDK's context the message can't be cached or fetched, so the plain
            // notification is shown instead.
            publishDefaultNotification(context, bundle, appName);
            return;
        }

        // A non-null message is cached and shown with its richer layout; a null message or a
        // failure falls back to the plain notification.
        Future request = WebServicesHelper.getMessageFromNotificationId(notificationID,
                new WebServicesHelper.MessageResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Message message) {
                if (message != null) {
                    Carnival.getInstance().putCachedMessage(message);
                    publishCarnivalNotification(context, bundle, appName, message);
                }else{
                    generateNotification(context, bundle, appName);
                }
            }

            @Override
            public void onFailure(int statusCode, Error error) {
                publishDefaultNotification(context, bundle, appName);
            }
        });

        try {
            // Blocks this worker thread for up to 8 seconds so the service does not return, and
            // release the wake lock, before the callback posts. A timeout, interruption or
            // execution error posts the default notification here.
            request.get(8, TimeUnit.SECONDS);
        }catch(Exception e){
            Log.e(Global.LOG_TAG, "Failed to fetch a message related to the notification.");
            publishDefaultNotification(context, bundle, appName);
        }
    }

    /**
     * Picks the target by message type. A fake-call message opens FakePhoneCallActivity with that
     * activity's bundle merged into the push extras. Any other type opens MessageActivity with the
     * message id; text gets a big-text style, and an image gets a big-picture style once it
     * downloads.
     */
    private void publishCarnivalNotification(final Context context, Bundle bundle,
                                             final String appName, Message message){
        PackageManager pm = getApplicationContext().getPackageManager();
        Intent intent = new Intent();
        NotificationCompat.BigPictureStyle bigPictureStyle  = null;
        NotificationCompat.BigTextStyle bigTextStyle = null;
        NotificationCompat.Builder mBuilder = this.buildDefaultNotification(context, bundle, appName);

        // An exact, case-sensitive match, while the text and image checks below ignore case.
        if (Message.TYPE_FAKE_CALL_MESSAGE.equals(message.getType())) {
            intent.setClass(context, FakePhoneCallActivity.class);
            Bundle fpcBundle = FakePhoneCallActivity.buildBundle(message);
            bundle.putAll(fpcBundle);
        }else {
            if (Message.TYPE_TEXT.equalsIgnoreCase(message.getType())) {
                bigTextStyle = new NotificationCompat.BigTextStyle()
                        .bigText(message.getText());
            }else if (Message.TYPE_IMAGE.equalsIgnoreCase(message.getType())) {
                // Waits up to 5 seconds; null means a malformed URL or a failed wait, and then no
                // expanded image style is set.
                Bitmap imageBitmap = this.fetchImageForMessage(message);
                if (imageBitmap != null) {
                    SharedPreferences prefs = Carnival.getInstance().getApplicationContext()
                            .getSharedPreferences(Global.PREFS_KEY,
                            Context.MODE_PRIVATE);

                    // The same icon preference buildDefaultNotification reads, but here from the
                    // SDK's stored context and without the fallback for 0.
                    int iconDrawableID = prefs.getInt(Carnival.NOTIFICATION_ICON, 0);
                    Bitmap iconBitmap = BitmapFactory.decodeResource(context.getResources(),
                            iconDrawableID);

                    bigPictureStyle = new NotificationCompat.BigPictureStyle().bigPicture(imageBitmap)
                            .setBigContentTitle(message.getTitle())
                            .setSummaryText(message.getText())
                            .bigLargeIcon(iconBitmap);

                    // The downloaded picture also serves as the collapsed large icon.
                    mBuilder.setLargeIcon(imageBitmap);
                }
            }
                intent.setClass(context, MessageActivity.class);
                bundle.putCharSequence(Carnival.EXTRA_MESSAGE_ID, message.getMessageID());
        }

        // An empty list means the chosen activity is not declared in the host app, so the default
        // launch intent is used instead.
        List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);

        // Added before the fallback check, so a fallback intent carries only the flags
        // getDefaultIntent gives it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        //check if the user has the activity we are trying to display in their app
        if (list.size() == 0) { //fallback if they don't have the activity
            // getComponent is non-null here because both branches above called setClass.
            Log.w(Global.LOG_TAG, "Cannot find Activity: " + intent.getComponent().getClassName() + ". Falling back to default");
            intent = getDefaultIntent(context);
        }
        if ( intent == null ){
            Log.e(Global.LOG_TAG, "Failed to find a valid notification responder");
            return;
        }
        // bundle now holds the original push extras plus the message id or call fields, so the
        // opened activity receives both.
        intent.putExtras(bundle);
        PendingIntent pendingIntent = pendingIntentForIntent(context, intent);

        mBuilder.setContentIntent(pendingIntent);
        // The image style wins over the text style. When both are null, for example an image
        // message whose download failed, the big-text style from buildDefaultNotification is
        // cleared.
        mBuilder.setStyle(bigPictureStyle != null ? bigPictureStyle : bigTextStyle);
        Notification notification = mBuilder.build();

        publishNotification(context, notification);
        Intent messageIntent = new Intent(Global.CARNIVAL_MESSAGE_RECEIVED);
        messageIntent.setPackage(context.getPackageName());
        // The message goes out as JSON through LocalBroadcastManager, so only receivers registered
        // in this process see it.
        messageIntent.putExtra(Global.CARNIVAL_MESSAGE, message.toJSON().toString());
        LocalBroadcastManager.getInstance(this).sendBroadcast(messageIntent);
    }

    private PendingIntent pendingIntentForIntent(Context context, Intent intent){
        // Keeps the activity opened from the notification out of the recents list.
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        PendingIntent pendingIntent;
        // Masking to the low 28 bits keeps the code non-negative after the int cast, ranging from
        // 0 to 268435455. Different codes keep FLAG_UPDATE_CURRENT from rewriting the extras of an
        // earlier notification's intent; pushes in the same millisecond share a code.
        int requestCode =  (int) (System.currentTimeMillis() & 0xfffffff);

        ComponentName component = intent.getComponent();
        String intentClassName = null;

        if (component != null){
            intentClassName = component.getClassName();
        }

        // The SDK's own activities get a back stack with the launch activity beneath them. A URL
        // view intent has no component, so it, like the launch intent, goes through getActivity
        // directly.
        if (intentClassName != null &&
                (   intentClassName.equals(MessageActivity.class.getName()) ||
                    intentClassName.equals(FakePhoneCallActivity.class.getName()) )
            ) {
            pendingIntent = buildStack(context, intent);
        }else{
            pendingIntent = PendingIntent.getActivity(
                    context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return  pendingIntent;
    }

    private NotificationCompat.Builder buildDefaultNotification(final Context context,
                                                                Bundle bundle, final String appName)
    {
        Resources res = getResources();

        // "alert" is both the collapsed text and the expanded big text; if the key is absent, both
        // are null.
        String alert = (String)bundle.get("alert");
        SharedPreferences prefs = context.getSharedPreferences(Global.PREFS_KEY,
                                    Context.MODE_PRIVATE);
        int iconDrawableID = prefs.getInt(Carnival.NOTIFICATION_ICON, 0);
        // A stored id of 0 means no icon was configured, and a notification needs a small icon to
        // post, so a framework drawable stands in.
        if(iconDrawableID == 0) {
                // fall back to a framework drawable
                iconDrawableID = android.R.drawable.stat_notify_error;
        }
        NotificationCompat.Builder mBuilder =
            new NotificationCompat.Builder(context);

        mBuilder.setAutoCancel(true)
                .setContentText(alert)
                .setContentTitle(appName)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(alert));

        if ( bundle.get("badge") != null ){
            String sBadge = (String)bundle.get("badge");
            // A "badge" that is not an integer string shows no number.
            try {
                int badge = Integer.parseInt(sBadge);
                mBuilder.setNumber(badge);
            } catch (NumberFormatException e) {
            }
        }
        AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // In silent or vibrate mode any "sound" in the push is ignored and only vibration and
        // lights are set.
        switch( audio.getRingerMode() ){
            case AudioManager.RINGER_MODE_SILENT:
            case AudioManager.RINGER_MODE_VIBRATE:
                mBuilder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
                break;
            default:
                if ( bundle.get("sound") != null ){
                    String sound = (String)bundle.get("sound");
                    if ( sound.equalsIgnoreCase("default") ){
                        mBuilder.setDefaults(Notification.DEFAULT_ALL);
                    }else{
                        // A sound name is first looked up as a raw resource, so "chime" becomes
                        // res/raw/chime and is played by numeric id; otherwise the string itself
                        // is parsed as a URI.
                        int sid = res.getIdentifier(sound, "raw", getPackageName());

                        if ( sid != 0 ){
                            mBuilder.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + sid));
                        }else{
                            mBuilder.setSound(Uri.parse(sound));
                        }
                    }
                }
                break;
        }
        mBuilder.setSmallIcon(iconDrawableID);

        return mBuilder;
    }

    private void publishUrlLinkNotification(final Context context, Bundle bundle,
                                            final String appName){
        // Cast to String as in processNotificationData; the URL becomes the data of an ACTION_VIEW
        // intent with no component.
        String urlString = (String)bundle.get("_u");
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(urlString));

        NotificationCompat.Builder mBuilder = buildDefaultNotification(context, bundle, appName);
        PendingIntent pendingIntent = pendingIntentForIntent(context, intent);
        mBuilder.setContentIntent(pendingIntent);
        Notification notification = mBuilder.build();

        this.publishNotification(context, notification);
    }

    private void publishDefaultNotification(final Context context, Bundle bundle,
                                            final String appName ){
        //get the user defined responder or the default
        Intent intent = (notificationResponder == null) ? getDefaultIntent(context) :
                notificationResponder;

        // With no responder and no launch activity, nothing is posted for this push.
        if ( intent == null ){
            return;
        }
        intent.putExtras(bundle);

        NotificationCompat.Builder mBuilder = buildDefaultNotification(context, bundle, appName);

        PendingIntent pendingIntent = pendingIntentForIntent(context, intent);

        mBuilder.setContentIntent(pendingIntent);

        Notification notification = mBuilder.build();

        publishNotification(context, notification);
    }

    private void publishNotification(Context context, Notification notification){
        // Every path posts under this one id, so each push replaces the notification shown before
        // it instead of stacking.
        int nid = 123;
        //show the notification
        NotificationManager mNotificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        mNotificationManager.notify(nid, notification);
    }

    private Intent getDefaultIntent(Context context){
        Intent intent = null;

        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo app = pm.getPackageInfo(context.getPackageName(), 0);

            // Null if the app has no launcher activity. CLEAR_TOP with SINGLE_TOP reuses a running
            // instance at the top instead of starting a new one.
            intent = pm.getLaunchIntentForPackage(app.packageName);
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            }
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        return intent;
    }

    private PendingIntent buildStack( Context context, Intent childIntent ){
        Intent parentIntent = getDefaultIntent(context);

        TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);

        if (parentIntent != null) {
            taskStackBuilder.addNextIntent(parentIntent);
        }

        taskStackBuilder.addNextIntent(childIntent);

        // The parent is added first, so pressing Back from the child activity lands in the launch
        // activity.
        return taskStackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT );
    }


    private Bitmap fetchImageForMessage(Message msg){
        URL url;
        try{
            url = new URL(msg.getImageURL());
        }catch(MalformedURLException ex){
            Log.e(Global.LOG_TAG, "Malformed Message (" + msg.getMessageID() + ") image url: " +
                    ex.getLocalizedMessage());
            return null;
        }

        // The download runs on an AsyncTask thread while this worker thread waits on it below.
        final AsyncTask<URL, Void, Bitmap> imageTask = new AsyncTask<URL, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(URL... params) {
                try {
                    URL url  = params[0];

                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setDoInput(true);
                    conn.connect();

                    InputStream is = conn.getInputStream();
                    Bitmap bitmap = BitmapFactory.decodeStream(is);
                    is.close();
                    conn.disconnect();

                    return bitmap;
                }catch(IOException e){
                    Log.e(Global.LOG_TAG, "IO Error loading Message image:" + e.getLocalizedMessage());
                }
                // On an IO error a 1×1 alpha-only bitmap comes back instead of null, so the
                // caller's null check passes and that blank bitmap is used.
                return Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);
            }
        }.execute(url);

        try{
            // Timeout, interruption or an exception inside the task all return null, which the
            // caller treats as no image.
            return imageTask.get(5, TimeUnit.SECONDS);
        }catch(Exception ex){
            Log.e(Global.LOG_TAG, "Failed to wait for Message Image in GcmIntentService: " + ex.getLocalizedMessage());
            return null;
        }
    }
}
