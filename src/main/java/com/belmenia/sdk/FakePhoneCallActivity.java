/*
 * Shows a full-screen incoming-call screen built from a message, whose caller name, status text,
 * video URL and id arrive as intent extras packed by buildBundle. On creation it fills the views,
 * sets the video, locks portrait, plays the device's default ringtone and reports the message as
 * read. Accepting stops the ringtone and starts the video. The status shown depends on whether the
 * video is prepared yet, so callAccepted and the prepared listener share two flags and whichever
 * runs second shows the connected state. Declining, pausing and the end of the video all stop the
 * ringtone; declining and the end of the video also close the screen.
 */
package com.belmenia.sdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.belmenia.R;

public class FakePhoneCallActivity extends Activity {
    protected static final String EXTRA_VIDEO = "com.belmenia.sdk.fpc.VIDEOURI";
    protected static final String EXTRA_CALLER_NAME = "com.belmenia.sdk.fpc.CALLER_NAME";
    protected static final String EXTRA_MESSAGE_ID = "com.belmenia.sdk.fpc.MESSAGE_ID";
    protected static final String EXTRA_INCOMING_TEXT = "com.belmenia.sdk.fpc.INCOMING_TEXT";
    private static final String TAG = FakePhoneCallActivity.class.getSimpleName();
    private TextView callStatusTextView;
    private ImageButton callAcceptButton;
    private VideoView videoView;
    private ImageView gradientImageView;
    private boolean isVideoPrepared = false;
    private boolean hasAcceptedCall = false;

    private Ringtone ringtone;

    /**
     * Stores the message's id, title, media URL and text under the keys onCreate reads back, so
     * the title becomes the caller name and the media URL the video.
     */
    protected static Bundle buildBundle(Message message) {
        Bundle bundle = new Bundle();
        bundle.putCharSequence(EXTRA_MESSAGE_ID, message.getMessageID());
        bundle.putCharSequence(EXTRA_CALLER_NAME, message.getTitle());
        bundle.putCharSequence(EXTRA_VIDEO, message.getMediaURL());
        bundle.putCharSequence(EXTRA_INCOMING_TEXT, message.getText());
        return bundle;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.carnival_activity_phone_call);

        // These defaults hold only when the intent has no extras; with extras, a missing key
        // yields null, which the isEmpty checks and markAsRead's null check allow for.
        String videoUrl = "";
        String callerName = "";
        String messageId = null;
        String incomingText = "";

        setupActionBar();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            callerName = extras.getString(EXTRA_CALLER_NAME);
            videoUrl = extras.getString(EXTRA_VIDEO);
            messageId = extras.getString(EXTRA_MESSAGE_ID);
            incomingText = extras.getString(EXTRA_INCOMING_TEXT);
        }

        TextView callerNameTextView = findViewById(R.id.callerNameTextView);
        ImageButton callDeclineButton = findViewById(R.id.callDeclineButton);
        callStatusTextView = findViewById(R.id.callStatusTextView);
        callAcceptButton = findViewById(R.id.callAcceptButton);
        gradientImageView = findViewById(R.id.gradientImageView);
        videoView = findViewById(R.id.videoView);

        // Only a non-empty text replaces the status text from the layout.
        if (!TextUtils.isEmpty(incomingText)) {
            callStatusTextView.setText(incomingText);
        }

        // The prepared listener records readiness for callAccepted, and the completion listener
        // closes the screen when playback ends.
        videoView.setOnPreparedListener(new CallOnPreparedListener());
        videoView.setOnCompletionListener(new CallOnCompletionListener());

        callDeclineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopRingtone();
                finish();
            }
        });

        callAcceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callAccepted();
            }
        });

        callerNameTextView.setText(callerName);

        // With no URL no video is set, so onPrepared never runs and an accepted call keeps the
        // connecting text.
        if (!TextUtils.isEmpty(videoUrl)) {
            Uri videoUri = Uri.parse(videoUrl);
            videoView.setVideoURI(videoUri);
        }
        // Lock the call screen to portrait
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // play the default ringtone
        playRingtone();

        // A null id, as when the intent has no extras, skips the read report.
        markAsRead(messageId);
    }

    private void markAsRead(String messageId) {
        if (messageId != null) {
            WebServicesHelper.postMessageMarkAsRead(messageId);
        }
    }

    /**
     * Hide the {@link android.app.ActionBar}, if the API is available.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setupActionBar() {
        // The version check keeps getActionBar from being called below Honeycomb.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (getActionBar() != null) {
                getActionBar().hide();
            }
        }
    }

    private void playRingtone() {
        Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        ringtone = RingtoneManager.getRingtone(this, alert);
        // The ringtone is played only here, so after a pause stops it, it does not ring again on
        // resume.
        ringtone.play();
    }

    private void stopRingtone() {
        ringtone.stop();
    }

    /**
     * Example: accepting before preparation shows connecting and keeps the gradient; when
     * onPrepared later runs, hasAcceptedCall is true, so it shows connected and hides the
     * gradient. Accepting after preparation goes straight to connected.
     */
    private void callAccepted() {
        hasAcceptedCall = true;

        if (!isVideoPrepared) {
            callStatusTextView.setText(getResources().getString(R.string.carnival_call_status_connecting));
            callAcceptButton.setVisibility(View.GONE);
        } else {
            callStatusTextView.setText(getResources().getString(R.string.carnival_call_status_connected));
            callAcceptButton.setVisibility(View.GONE);
            gradientImageView.setVisibility(View.GONE);
        }

        stopRingtone();

        // Called whether or not the video is prepared yet; VideoView begins playback once
        // preparation completes.
        videoView.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen silences the ring even if the call was never answered.
        stopRingtone();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    private class CallOnPreparedListener implements MediaPlayer.OnPreparedListener {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // Set before the check so that a later callAccepted takes the connected branch.
            isVideoPrepared = true;
            if (hasAcceptedCall) {
                callStatusTextView.setText(getResources().getString(R.string.carnival_call_status_connected));
                gradientImageView.setVisibility(View.GONE);
            }
        }
    }

    private class CallOnCompletionListener implements MediaPlayer.OnCompletionListener {
        @Override
        public void onCompletion(MediaPlayer mp) {
            stopRingtone();
            // The end of the video ends the call and closes the screen.
            finish();
        }
    }
}
