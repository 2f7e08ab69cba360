/*
 * Shows the message stream in a WebView. onCreate checks that Carnival has started, builds the
 * layout with a thin progress bar laid over the content, enables JavaScript and then starts a
 * background task. That task asks WebServicesHelper for the device, fetches the stream's HTML from
 * the device's messages path and hands it back to the UI thread to load. StreamWebViewClient takes
 * over every link tapped in the page, opening either FakePhoneCallActivity or MessageActivity, and
 * records impressions once the page has loaded. Page script calls back into WebAppInterface under
 * the name CarnivalSdk to confirm and delete a message, after which the page is told to drop it
 * from the stream.
 */
package com.belmenia.sdk;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.belmenia.R;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * @exclude
 */
public final class CarnivalStreamActivity extends Activity {
    private static final String TAG = CarnivalStreamActivity.class.getSimpleName();
    /**
     * Assigned in onCreate right after setContentView. The lifecycle methods and the
     * stream-loading callback all use it, so it must be set before loadStreamTask is executed.
     */
    private WebView webView;

    /**
     * Created along with the activity, and an AsyncTask can be executed only once, so each
     * activity instance loads the stream a single time. It exists to run loadMessageStream off the
     * main thread, because that method calls getHtml, which returns the page body directly.
     */
    private AsyncTask<Void, Void, Void> loadStreamTask = new AsyncTask<Void, Void, Void>() {

        @Override
        protected Void doInBackground(Void... params) {
            loadMessageStream();
            return null;
        }
    };

    @Override
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The rest of onCreate and the stream request rely on the Carnival instance. If it has not
        // started, the activity logs an error and closes, and the return skips all of the setup
        // below.
        if (!Carnival.getInstance().isStarted()) {
            Log.e(TAG, getString(R.string.carnival_error_carnival_not_started));
            finish();
            return;
        }

        // A title that is already set, for example from the manifest label, is kept. The default
        // messages string is used only when the title is empty.
        if (TextUtils.isEmpty(getTitle())) {
            setTitle(R.string.carnival_messages);
        }

        setContentView(R.layout.carnival_activity_stream);
        setupActionBar();

        // The bar starts indeterminate and switches to real progress at the first
        // onProgressChanged callback.
        ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setIndeterminate(true);
        // The bar is 18dp tall with a -7dp top margin, which moves it up so only part of it shows
        // at the top of the content. At a density of 2.0 that is 36 px tall, pulled up by 14 px.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, getPixels(18));
        layoutParams.setMargins(0, -getPixels(7), 0, 0);
        progressBar.setLayoutParams(layoutParams);

        // The bar is added to the window's android.R.id.content frame rather than to the inflated
        // layout. This way it lies over the stream instead of taking layout space.
        FrameLayout decorView = (FrameLayout) getWindow().getDecorView();
        FrameLayout contentView = decorView.findViewById(android.R.id.content);
        contentView.addView(progressBar);

        webView = findViewById(R.id.webView);

        WebSettings webSettings = webView.getSettings();
        // JavaScript must be on because the stream page calls the CarnivalSdk bridge, and
        // deleteMessageRequest sends script back into the page.
        webSettings.setJavaScriptEnabled(true);

        webView.setWebViewClient(new StreamWebViewClient());
        // Page script reaches WebAppInterface as the global object CarnivalSdk; the stream page
        // has to use this exact name.
        webView.addJavascriptInterface(new WebAppInterface(this, webView), "CarnivalSdk");

        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                if (progressBar.isIndeterminate()) {
                    progressBar.setIndeterminate(false);
                }

                progressBar.setProgress(progress);

                // At 100 the bar fades to alpha 0 over 600 ms on Honeycomb and later, where
                // ObjectAnimator exists. Older versions set the bar to GONE at once. After the
                // fade the bar keeps its place in the layout but cannot be seen.
                if (progress == 100) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        ObjectAnimator anim = ObjectAnimator.ofFloat(progressBar, "alpha", 1f, 0f);
                        anim.setDuration(600);
                        anim.start();
                    }
                    else {
                        progressBar.setVisibility(View.GONE);
                    }
                }
            }
        });

        // Started only after webView and its clients are in place, since the fetched HTML is
        // loaded into webView.
        loadStreamTask.execute();
    }

    /**
     * Converts density-independent pixels to pixels using the display metrics and truncates the
     * result. For example, 7dp at a density of 1.5 is 10.5, which is returned as 10.
     */
    private int getPixels(int dipValue){
        Resources r = getResources();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, r.getDisplayMetrics());
    }

    /**
     * Only defers to the superclass; a new intent does not reload the stream.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * The action bar exists only from Honeycomb on, hence the version check, and getActionBar can
     * still return null for a theme without one. The Up tap itself is handled in
     * onOptionsItemSelected.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setupActionBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (getActionBar() != null) {
                // Show the Up button in the action bar.
                getActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    /**
     * Runs on the AsyncTask's background thread. On success it builds the HTML messages URL from
     * the base URL and the device's path, fetches the page, and posts loadDataWithBaseURL to the
     * UI thread, because the WebView may only be used there. Passing the base URL as the page's
     * base lets relative links and scripts in the returned HTML resolve against the server.
     */
    private void loadMessageStream() {
        WebServicesHelper.getDevice(new WebServicesHelper.DeviceResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Device device) {
                final String url = Global.getBaseURL() + device.getMessagesPath(Device.ContentType.HTML);
                final String response = WebServicesHelper.getHtml(url);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Load the resource from the returned html content.
                        webView.loadDataWithBaseURL(Global.getBaseURL(), response, "text/html", "utf-8", null);
                    }
                });
            }

            @Override
            public void onFailure(int statusCode, Error error) {
                Log.e(TAG, "Failed to load the message stream: " + error);
            }
        });
    }

    // Remove the menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up button enabled in setupActionBar arrives as android.R.id.home and simply finishes
        // this activity.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // WebView.onResume and onPause were added in Honeycomb, hence the guard; they keep the
        // page's state in step with the activity's lifecycle.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.onPause();
        }
    }

    /**
     * Takes over every navigation in the stream page. The URL's last path segment is used as the
     * message id, and its type query parameter chooses the screen. For example,
     * .../messages/42?type=fake_call_message fetches message 42 and opens the fake call screen,
     * while any other type, or none, passes the whole URL to MessageActivity. Returning true stops
     * the WebView from navigating itself.
     */
    private class StreamWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri messageUri = Uri.parse(url);
            String messageId = messageUri.getLastPathSegment();
            String messageType = messageUri.getQueryParameter("type");

            if (Message.TYPE_FAKE_CALL_MESSAGE.equals(messageType)) {
                // The fake call screen is built from the full message, so the message is fetched
                // first and the activity starts only in onSuccess. If the fetch fails, the error
                // is logged and the tap has no visible effect.
                WebServicesHelper.getMessage(messageId, new WebServicesHelper.MessageResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Message message) {
                        Intent i = new Intent(CarnivalStreamActivity.this, FakePhoneCallActivity.class);

                        Bundle fpcBundle = FakePhoneCallActivity.buildBundle(message);

                        i.putExtras(fpcBundle);
                        startActivity(i);
                    }

                    @Override
                    public void onFailure(int statusCode, Error error) {
                        Log.e(TAG, "Failed to fetch the message detail of the Fake Call.");
                    }
                });
            }
            else {
                // MessageActivity will fetch the message contents using the messageId
                Intent i = new Intent(CarnivalStreamActivity.this, MessageActivity.class);
                i.putExtra(Global.EXTRA_MESSAGE_URI, url);
                startActivity(i);
            }

            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url){
            Carnival.getMessages(new Carnival.MessagesHandler() {
                @Override
                public void onSuccess(ArrayList<Message> messages) {
                    // wait until the page has been loaded before marking the messages as read
                    for (Message message: messages) {
                        // register an impression for each message
                        Carnival.registerMessageImpression(CarnivalImpressionType.IMPRESSION_TYPE_STREAM_VIEW, message);

                        Carnival.setMessagesRead(messages, null);
                    }

                }

                @Override
                public void onFailure(Error error) {

                }
            });
        }
    }

    private class WebAppInterface {
        /**
         * This is the activity itself; dialogs need an activity context to be shown.
         */
        Context mContext;
        WebView mWebView;

        /** Instantiate the interface and set the context */
        WebAppInterface(Context c, WebView webView) {
            mWebView = webView;
            mContext = c;
        }

        /**
         * Called by page script, on the WebView's bridge thread, with the id of the message to
         * delete. The dialog is shown on the UI thread. Nothing is sent until the user taps OK,
         * and Cancel only closes the dialog.
         */
        @JavascriptInterface
        public void deleteMessage(final String messageId) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // build a dialog and confirm the deletion of the message.
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle(R.string.carnival_delete_message);
                    builder.setMessage(R.string.carnival_delete_message_question);

                    builder.setPositiveButton(R.string.carnival_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();

                            deleteMessageRequest(messageId);

                        }
                    });
                    builder.setNegativeButton(R.string.carnival_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog alert = builder.create();

                    alert.show();
                }
            });
        }

        private String toJavascriptString(String value) {
            return JSONObject.quote(value).replace("%", "\\u0025");
        }

        /**
         * Shows an indeterminate progress dialog while the delete request runs, and both outcomes
         * dismiss it first. On success, the page's Carnival.removeMessageFromStream is called with
         * the quoted id, posted to the WebView's thread because loadUrl must run there. On
         * failure, an alert tells the user and the stream is left unchanged.
         */
        private void deleteMessageRequest(final String messageId) {
            final ProgressDialog progress = ProgressDialog.show(mContext,
                    getString(R.string.carnival_delete_message),
                    getString(R.string.carnival_deleting_message),
                    true);

            WebServicesHelper.deleteMessage(messageId, new WebServicesHelper.GenericResponseHandler() {
                @Override
                public void onSuccess(int statusCode) {
                    progress.dismiss();

                    // Once the message has been deleted, remove it from the stream
                    mWebView.post(new Runnable() {
                        @Override
                        public void run() {
                            // For the id 42 this loads
                            // javascript:Carnival.removeMessageFromStream("42").
                            mWebView.loadUrl(String.format("javascript:Carnival.removeMessageFromStream(%s)", toJavascriptString(messageId)));
                        }
                    });

                }

                @Override
                public void onFailure(int statusCode, Error error) {
                    progress.dismiss();

                    // let the user know the messages failed to delete, on the UI thread, where
                    // dialogs can be made
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                            builder.setTitle(R.string.carnival_delete_message);
                            builder.setMessage(R.string.carnival_delete_message_failed);

                            builder.setPositiveButton(R.string.carnival_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });

                            AlertDialog alert = builder.create();

                            alert.show();
                        }
                    });
                }
            });
        }
    }
}
