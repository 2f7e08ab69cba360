/*
 * Shows one message in a WebView, or hands it to another app when its content URL is a deep link.
 * onCreate takes the message id from the intent extras or from the last path segment of the given
 * URI, and looks the message up in the Carnival cache. It styles the action bar from that message,
 * then on a fresh start picks one of three paths: an ACTION_VIEW intent for deep links, a direct
 * WebView load for link-type messages, or fetching the HTML on a background task.
 * MessageWebViewClient keeps same-host navigation in the WebView, sends other hosts out, answers
 * HTTP auth for the API host and rebuilds the share intent as each page finishes. mRootUrl,
 * mMessage and mShareIntent are the state shared between these steps.
 */
package com.belmenia.sdk;

import android.animation.ObjectAnimator;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.belmenia.R;

import java.util.Locale;

public final class MessageActivity extends Activity {
    private static final String TAG = MessageActivity.class.getSimpleName();

    /**
     * Filled by buildUri with API version, device id and message id in that order; e.g. version 2,
     * device d1 and message m1 give the base URL followed by "/v2/devices/d1/messages/m1.html",
     * with no query string.
     */
    private static final String baseUri = Global.getBaseURL() + "/v%s/devices/%s/messages/%s.html";

    /**
     * Page URL for the message, taken from the intent or built from the id; also the fallback base
     * host for link checks in MessageWebViewClient.
     */
    private String mRootUrl;
    /**
     * Null when the cache has no entry; then styling falls back to defaults, the deep-link check
     * is skipped and the share item is hidden.
     */
    private Message mMessage;
    /**
     * Null until the first page finishes loading, so the share item does nothing before then.
     */
    private Intent mShareIntent;

    // Webview
    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.carnival_activity_stream);

        if (TextUtils.isEmpty(getTitle())) {
            setTitle(R.string.carnival_message);
        }

        mRootUrl = getIntent().getStringExtra(Global.EXTRA_MESSAGE_URI);
        String messageId = getIntent().getStringExtra(Carnival.EXTRA_MESSAGE_ID);

        // The id extra wins; otherwise the raw last path segment is used, which for a URI built by
        // buildUri still ends in ".html" since only parseUriForBroadcast strips it.
        if (TextUtils.isEmpty(messageId)) {
            messageId = getMessageIdFromUri(mRootUrl);
        }

        mMessage = Carnival.getInstance().getCachedMessage(messageId);

        styleActionBar(mMessage);

        // Create progress bar.
        //
        final ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setIndeterminate(true);
        // The bar is 18 dp tall with a -7 dp top margin, pulling it up over the top edge of the
        // content; at density 2.0 that is 36 px tall, shifted up 14 px.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getPixels(18));
        layoutParams.setMargins(0, -getPixels(7), 0, 0);
        progressBar.setLayoutParams(layoutParams);
        // Added to the window's content frame rather than the inflated layout, so it overlays the
        // web view.
        FrameLayout decorView = (FrameLayout) getWindow().getDecorView();
        FrameLayout contentView = decorView.findViewById(android.R.id.content);
        contentView.addView(progressBar);

        // Look up views.
        //
        mWebView = findViewById(R.id.webView);

        // Set up webView UI.
        //
        mWebView.setWebViewClient(new MessageWebViewClient());
        mWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int progress) {
                // Turn off indeterminate mode when we make progress.
                //
                if (progressBar.isIndeterminate()) {
                    progressBar.setIndeterminate(false);
                }

                progressBar.setProgress(progress);

                // At 100 the bar fades to alpha 0 but stays in the layout; only below Honeycomb is
                // it removed with GONE.
                if (progress == 100) {
                    // Fade out
                    //
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        ObjectAnimator anim = ObjectAnimator.ofFloat(progressBar, "alpha", 1f, 0f);
                        anim.setDuration(600L);
                        anim.start();
                    } else {
                        progressBar.setVisibility(View.GONE);
                    }
                }
            }
        });

        // Only load if fresh activity
        if (savedInstanceState == null) {
            // Runs only on a fresh start; after a restore the WebView gets its pages back through
            // onRestoreInstanceState instead. A content URL judged a deep link wins and the
            // activity finishes; otherwise type=link loads directly, and anything else is fetched
            // as HTML.
            if (mRootUrl != null) {

                if (mMessage != null
                        && isDeepLink(mMessage.getContentURL())) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    Uri uri = Uri.parse(mMessage.getContentURL());
                    i.setData(uri);
                    startActivity(i);
                    finish();
                } else if (isLinkMessage(mRootUrl)) {
                    mWebView.loadUrl(mRootUrl);
                } else {
                    loadStreamTask.execute(mRootUrl);
                }
            } else if (!TextUtils.isEmpty(messageId)) {
                // A URI built here has no type query parameter, so isLinkMessage is false and the
                // page goes through loadStreamTask unless the message is a deep link.
                mRootUrl = buildUri(messageId);

                if (mMessage != null && isDeepLink(mMessage.getContentURL())) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    Uri uri = Uri.parse(mMessage.getContentURL());
                    i.setData(uri);
                    startActivity(i);
                    finish();
                } else if (isLinkMessage(mRootUrl)) {
                    mWebView.loadUrl(mRootUrl);
                } else {
                    loadStreamTask.execute(mRootUrl);
                }
            }

            // Build broadcast for message read from Uri
            parseUriForBroadcast(mRootUrl);
        } else if (mRootUrl == null && !TextUtils.isEmpty(messageId)) {
            // restored with only a message id: the URI is built again, as links are checked
            // against it
            mRootUrl = buildUri(messageId);
        }

        // Grab message (from cached if present)
        if (mMessage == null && !TextUtils.isEmpty(messageId)) {
            // The fetched message only goes into the cache; mMessage, the title and the share item
            // of this screen are not updated from it.
            WebServicesHelper.getMessage(messageId, new WebServicesHelper.MessageResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Message message) {
                    Carnival.getInstance().putCachedMessage(message);
                }

                @Override
                public void onFailure(int statusCode, Error error) {
                }
            });
        }

        // The impression and read mark run on every create, restores included, and receive
        // mMessage even when it is null.
        Carnival.registerMessageImpression(CarnivalImpressionType.IMPRESSION_TYPE_DETAIL_VIEW, mMessage);

        // Mark the message as read
        Carnival.setMessageRead(mMessage, null);
    }

    /**
     * Colours are hex strings without '#', which is prepended here; e.g. "FF0000" becomes
     * "#FF0000", red. With no message the title is the default string in white on black. Styling
     * is applied only on API 14+ and only when the window has an action bar, colouring the whole
     * title through one span.
     */
    private void styleActionBar(@Nullable Message message) {
        int foregroundColour = Color.WHITE;
        int backgroundColour = Color.BLACK;
        String title = getResources().getString(R.string.carnival_message);
        if (message != null) {
            foregroundColour = Color.parseColor('#' + message.getForegroundColour());
            backgroundColour = Color.parseColor('#' + message.getBackgroundColour());
            title = message.getTitle();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && getActionBar() != null) {
            ActionBar actionBar = getActionBar();
            actionBar.setIcon(android.R.color.transparent);
            actionBar.setBackgroundDrawable(new ColorDrawable(backgroundColour));
            actionBar.setDisplayHomeAsUpEnabled(true);

            Spannable text = new SpannableString(title);
            text.setSpan(new ForegroundColorSpan(foregroundColour), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

            actionBar.setTitle(text);
        }
    }

    /**
     * Reads the type parameter and the last path segment, strips a trailing ".html" and broadcasts
     * both; e.g. ".../messages/m1.html?type=link" gives id m1 and type link. A null or empty URL
     * sends nothing and returns "".
     */
    private String parseUriForBroadcast(@Nullable String rootUrl) {
        String messageId = "";
        if (!TextUtils.isEmpty(rootUrl)) {
            Uri uri = Uri.parse(rootUrl);
            String messageType = uri.getQueryParameter("type");
            // A URI built from the id ends in ".html", which is not part of the id.
            messageId = uri.getLastPathSegment().replaceFirst("\\.html$", "");
            broadcastMessageViewed(messageId, messageType);
        }
        return messageId;
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
     * it.
     */
    private void broadcastMessageViewed(String messageId, String messageType) {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        Intent intent = new Intent(Carnival.ACTION_MESSAGE_READ);
        intent.putExtra(Carnival.EXTRA_MESSAGE_ID, messageId);
        intent.putExtra(Carnival.EXTRA_MESSAGE_TYPE, messageType);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns "" for a null or empty URL.
     */
    private String getMessageIdFromUri(@Nullable String rootUrl) {
        String messageId = "";
        if (!TextUtils.isEmpty(rootUrl)) {
            Uri uri = Uri.parse(rootUrl);
            messageId = uri.getLastPathSegment();
        }
        return messageId;
    }

    /**
     * Converts dp to px and truncates through the int cast; e.g. 7 dp at density 1.5 is 10.5,
     * giving 10.
     */
    private int getPixels(int dipValue) {
        Resources r = getResources();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, r.getDisplayMetrics());
    }

    /**
     * The device id comes from a new Device on each call.
     */
    private String buildUri(String messageId) {
        Device device = new Device();
        return String.format(Locale.US, baseUri, Global.API_VERSION, device.getDeviceId(), messageId);
    }

    /**
     * True only when the type parameter equals TYPE_LINK ignoring case; a missing parameter gives
     * false.
     */
    private boolean isLinkMessage(@Nullable String rootUrl) {
        boolean isLink = false;
        if (!TextUtils.isEmpty(rootUrl)) {
            Uri uri = Uri.parse(rootUrl);
            String messageType = uri.getQueryParameter("type");
            isLink = Message.TYPE_LINK.equalsIgnoreCase(messageType);
        }
        return isLink;
    }

    private boolean isDeepLink(@Nullable String rootUrl) {
        boolean isDeepLink = false;
        if (!TextUtils.isEmpty(rootUrl) && rootUrl.length() > 4) {
            String urlPrefix = rootUrl.substring(0, 4);
            if (!urlPrefix.equalsIgnoreCase("http")) {
                isDeepLink = true;
            }
        }

        return isDeepLink;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.message, menu);
        // The share item shows only for a cached message marked shareable.
        MenuItem item = menu.findItem(R.id.menu_item_share);
        if (mMessage != null) {
            item.setVisible(mMessage.isShareable());
        } else {
            item.setVisible(false);
        }

        return true;
    }

    private void setShareIntent(String title, Uri linkUri) {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_TITLE, title);
        i.putExtra(Intent.EXTRA_TEXT, linkUri.toString());
        mShareIntent = i;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
            return true;
        } else if (itemId == R.id.menu_item_share) {
            // The chooser opens only once a page has finished and built the intent; the call then
            // falls through to the superclass result.
            if (mShareIntent != null) {
                startActivity(Intent.createChooser(mShareIntent, null));
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // WebView pause and resume are called only on API 11 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mWebView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mWebView.onPause();
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // WebView history goes into the same bundle; onCreate skips loading whenever that bundle
        // exists, relying on restoreState.
        mWebView.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mWebView.restoreState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        // go back in the webView history if possible
        final WebBackForwardList webBackForwardList = mWebView.copyBackForwardList();

        // An index above 0 means an earlier page exists in the WebView history; otherwise the
        // default back action finishes the activity.
        int currentIndex = webBackForwardList.getCurrentIndex();
        if (currentIndex > 0) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * One task instance is created with the activity, and onCreate executes it at most once. The
     * HTML is fetched off the main thread; url is kept in a field so onPostExecute can pass it as
     * the history URL, while relative links resolve against the API base URL.
     */
    private AsyncTask<String, Void, String> loadStreamTask = new AsyncTask<String, Void, String>() {
        private String url;

        @Override
        protected String doInBackground(String... params) {
            url = params[0];
            return WebServicesHelper.getHtml(url);
        }

        @Override
        protected void onPostExecute(String html) {
            mWebView.loadDataWithBaseURL(Global.getBaseURL(), html, "text/html", "utf-8", url);
        }
    };

    private class MessageWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            String baseUrl;

            // Hosts are compared against the message's content URL when it has one, else against
            // mRootUrl.
            if (mMessage != null && !TextUtils.isEmpty(mMessage.getContentURL())) {
                baseUrl = mMessage.getContentURL();
            } else {
                baseUrl = mRootUrl;
            }

            Uri rootUri = Uri.parse(baseUrl);
            Uri uri = Uri.parse(url);
            String messageType = rootUri.getQueryParameter("type");

            if (TextUtils.isEmpty(uri.getHost()) || !uri.getHost().contains(rootUri.getHost())) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(uri);
                MessageActivity.this.startActivity(i);

                if (Message.TYPE_LINK.equalsIgnoreCase(messageType)) {
                    MessageActivity.this.finish();
                }

                return true;
            }

            // don't override if part of root domain
            return false;
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, @NonNull HttpAuthHandler handler, String host, String realm) {
            String apiHost = Uri.parse(Global.getBaseURL()).getHost();
            // Credentials are supplied only to the host that serves the API base URL. The app key
            // is the user name and the password is empty. Any other host is left to the default,
            // which cancels the request.
            if (apiHost != null && apiHost.equalsIgnoreCase(host)) {
                handler.proceed(Carnival.getInstance().getAppKey(), "");
            } else {
                super.onReceivedHttpAuthRequest(view, handler, host, realm);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // Build share intent
            Uri uri = Uri.parse(url);
            // The share text is the URL of the page just finished and the title is the activity
            // title, so each new page replaces the previous share intent.
            setShareIntent(MessageActivity.this.getTitle().toString(), uri);
        }
    }
}
