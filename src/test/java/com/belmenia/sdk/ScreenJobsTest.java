/*
 * Tests the library's activities under Robolectric: the message stream, a single message, the fake
 * call screen and DummyActivity. Each test builds its activity through Robolectric and drives the
 * WebView through the shadow's WebViewClient, JavaScript bridge and history. It then checks the
 * intents started, the dialogs shown and the requests the test back end received. Most tests need
 * startEngine first, and several call cacheMessages so that messages can be found by id. The
 * helpers at the end open a message by URI, read the share item, call the bridge off the main
 * thread, confirm dialogs and read the ringtone state by reflection.
 */
package com.belmenia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.VideoView;

import com.belmenia.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

/** The library's screens. */
public class ScreenJobsTest extends BackEndTestCase {

    @Test
    public void streamBeforeStartLogsAndCloses() {
        // Without startEngine the stream must finish during onCreate and log the not-started
        // string as an error under its own tag.
        Activity stream = Robolectric.buildActivity(CarnivalStreamActivity.class).create().get();

        assertTrue(stream.isFinishing());
        assertTrue(ShadowLog.getLogsForTag("CarnivalStreamActivity").stream()
                .anyMatch(log -> log.type == Log.ERROR && log.msg.equals(app.getString(R.string.carnival_error_carnival_not_started))));
    }

    @Test
    public void streamLoadsThePageAndMarksWhatItShows() throws Exception {
        startEngine();
        ActivityController<CarnivalStreamActivity> controller = Robolectric.buildActivity(CarnivalStreamActivity.class).setup();
        WebView webView = controller.get().findViewById(R.id.webView);
        // The page is loaded as data with the back end's base URL, so relative links in it resolve
        // against the back end.
        await("stream page", () -> shadowOf(webView).getLastLoadDataWithBaseURL() != null);
        assertEquals(Global.getBaseURL(), shadowOf(webView).getLastLoadDataWithBaseURL().baseUrl);
        // The page must link to m3 with link_message as the type query on the message path.
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("/messages/m3?type=link_message"));

        // The stream marks what it shows once the page has finished loading; here that event is
        // fired by hand. The await needs both the count at 0 and at least one mark_as_read POST,
        // so a change that is only local does not pass.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, Global.getBaseURL());
        await("all read", () -> Carnival.getUnreadMessageCount() == 0 && count("POST /v6/devices/%s/messages/mark_as_read.json") > 0);
        // Pausing and stopping ends the session, which sends a second sessions POST; that post is
        // the one searched below.
        controller.pause().stop();
        awaitRequest("POST /v6/devices/%s/sessions.json", 2);
        String ended = backEnd.sessions(deviceId()).get(1).toString();
        // Each of m1 to m5 must appear as a message_id in the ended session, and the session must
        // also hold an event coded 2000.
        for (String id : Arrays.asList("m1", "m2", "m3", "m4", "m5")) {
            assertTrue(ended.contains("{\"code\":\"2000\"") && ended.contains("\"message_id\":\"" + id + "\""));
        }
    }

    @Test
    public void streamLinksOpenTheMessageOrTheFakeCall() {
        startEngine();
        CarnivalStreamActivity stream = Robolectric.buildActivity(CarnivalStreamActivity.class).setup().get();
        WebView webView = stream.findViewById(R.id.webView);
        // A stream link is the messages URI plus an id and a type query; the whole link is passed
        // on unchanged.
        String link = messagesUri() + "m1?type=text_message";

        // Returning true means the WebView does not load the link itself, because the activity
        // starts MessageActivity instead.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link));
        Intent message = shadowOf(stream).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), message.getComponent().getClassName());
        assertEquals(link, message.getStringExtra(Global.EXTRA_MESSAGE_URI));

        // A fake_call link does not start its screen at once, so the await keeps checking for the
        // next started activity. ArrayList.add always returns true, which both stores the intent
        // and ends the wait.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link.replace("m1?type=text_message", "m2?type=fake_call_message"));
        List<Intent> started = new ArrayList<>();
        await("fake call", () -> {
            Intent next = shadowOf(stream).getNextStartedActivity();
            return next != null && started.add(next);
        });
        assertEquals(FakePhoneCallActivity.class.getName(), started.get(0).getComponent().getClassName());
        assertEquals("Incoming call", started.get(0).getStringExtra(FakePhoneCallActivity.EXTRA_CALLER_NAME));

        // The home menu item finishes the stream.
        shadowOf(stream).clickMenuItem(android.R.id.home);
        assertTrue(stream.isFinishing());
    }

    @Test
    public void streamDeletesAfterConfirmingAndTellsTheFailure() throws Exception {
        startEngine();
        CarnivalStreamActivity stream = Robolectric.buildActivity(CarnivalStreamActivity.class).setup().get();
        WebView webView = stream.findViewById(R.id.webView);
        // The page's JavaScript bridge is registered under the name CarnivalSdk. Its deleteMessage
        // method is called by reflection, as a page script would call it, and setAccessible lets
        // the call through even if the bridge class is not accessible from this package.
        Object page = shadowOf(webView).getJavascriptInterface("CarnivalSdk");
        Method delete = page.getClass().getMethod("deleteMessage", String.class);
        delete.setAccessible(true);

        // The call runs on a separate thread and must raise a confirmation dialog; confirm presses
        // its positive button.
        fromBridgeThread(() -> delete.invoke(page, "m3"));
        confirm();
        // On success the stream removes m3 from the page by loading a javascript: URL, and exactly
        // one DELETE for m3 has been sent.
        await("removed from the page", () -> "javascript:Carnival.removeMessageFromStream(\"m3\")".equals(shadowOf(webView).getLastLoadedUrl()));
        assertEquals(1, count("DELETE /v6/devices/%s/messages/m3.json"));

        // A second delete of m3 is confirmed as well, and this time an alert must show the
        // delete-failed string.
        fromBridgeThread(() -> delete.invoke(page, "m3"));
        confirm();
        await("failure alert", () -> {
            Dialog latest = ShadowDialog.getLatestDialog();
            return latest instanceof AlertDialog && latest.isShowing()
                    && shadowOf((AlertDialog) latest).getMessage().toString().equals(app.getString(R.string.carnival_delete_message_failed));
        });
    }

    @Test
    public void messageByIdShowsItsPageMarksItReadAndTakesItsColours() throws Exception {
        startEngine();
        // The cache is filled first so that m1 can be opened by its id alone.
        cacheMessages();
        List<Intent> read = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                read.add(intent);
            }
        }, new IntentFilter(Carnival.ACTION_MESSAGE_READ));

        // When opened with EXTRA_MESSAGE_ID rather than a URI, the activity loads the cached
        // message text into the page and sends one ACTION_MESSAGE_READ broadcast carrying that id.
        ActivityController<MessageActivity> controller = Robolectric.buildActivity(MessageActivity.class,
                new Intent(app, MessageActivity.class).putExtra(Carnival.EXTRA_MESSAGE_ID, "m1")).setup();
        WebView webView = controller.get().findViewById(R.id.webView);
        await("message page", () -> shadowOf(webView).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("Thanks for installing the app."));
        await("read broadcast", () -> read.size() == 1);
        assertEquals("m1", read.get(0).getStringExtra(Carnival.EXTRA_MESSAGE_ID));

        // The action bar title is the message title, coloured through a ForegroundColorSpan; only
        // the first span is checked.
        CharSequence title = controller.get().getActionBar().getTitle();
        assertEquals("Welcome", title.toString());
        ForegroundColorSpan colour = ((Spanned) title).getSpans(0, title.length(), ForegroundColorSpan.class)[0];
        assertEquals(0xffffffff, colour.getForegroundColor());

        // Once the read mark has reached the back end, recreate rebuilds the activity as a
        // configuration change would. The new WebView must still take over links to other hosts by
        // returning true.
        awaitRequest("POST /v6/devices/%s/messages/mark_as_read.json", 1);
        controller.recreate();
        WebView restored = controller.get().findViewById(R.id.webView);
        assertTrue(shadowOf(restored).getWebViewClient().shouldOverrideUrlLoading(restored, "https://elsewhere.example/a"));
        // The session sent on stop must contain an event coded 2001; a plain substring search of
        // all sessions finds it.
        controller.pause().stop();
        await("impression", () -> backEnd.sessions(deviceId()).toString().contains("{\"code\":\"2001\""));
    }

    @Test
    public void messageUriDecidesBetweenPageLinkAndDeepLink() {
        startEngine();
        cacheMessages();
        String messages = messagesUri();

        // A fake_call_message URI is shown as a page built from the cached m2, with its caller
        // name in the page.
        MessageActivity page = open(messages + "m2?type=fake_call_message");
        WebView pageView = page.findViewById(R.id.webView);
        await("page", () -> shadowOf(pageView).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(pageView).getLastLoadDataWithBaseURL().data.contains("Incoming call"));

        // A link_message URI is loaded unchanged as a URL instead of being built into page data.
        MessageActivity link = open(messages + "m3?type=link_message");
        assertEquals(messages + "m3?type=link_message", shadowOf((WebView) link.findViewById(R.id.webView)).getLastLoadedUrl());

        // A video_message URI for m4 ends in a deep link: the activity starts ACTION_VIEW on the
        // message's app URI and finishes.
        MessageActivity deepLink = open(messages + "m4?type=video_message");
        Intent view = shadowOf(deepLink).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("demoapp://home"), view.getData());
        assertTrue(deepLink.isFinishing());
    }

    @Test
    public void messageSharesOnlyShareableMessagesAndLeavesForOtherHosts() {
        startEngine();
        cacheMessages();
        String messages = messagesUri();
        // The share item is hidden for m2, which is not shareable, and shown for m1, which the
        // message tests show is shareable.
        assertFalse(shareItem(open(messages + "m2?type=fake_call_message")).isVisible());

        MessageActivity shareable = open(messages + "m1?type=text_message");
        WebView webView = shareable.findViewById(R.id.webView);
        MenuItem share = shareItem(shareable);
        assertTrue(share.isVisible());
        // onPageFinished is fired before sharing. The share action then starts a chooser that
        // wraps, in EXTRA_INTENT, an intent whose text is the page URI.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, messages + "m1?type=text_message");
        shareable.onOptionsItemSelected(share);
        Intent chooser = shadowOf(shareable).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(messages + "m1?type=text_message", send.getStringExtra(Intent.EXTRA_TEXT));

        // Links to another host leave the app: the client returns true and starts an activity on
        // the link. A page under the back end's messages path returns false and loads in place.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://elsewhere.example/a"));
        assertEquals(Uri.parse("https://elsewhere.example/a"), shadowOf(shareable).getNextStartedActivity().getData());
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, messages + "m1.html"));

        // An HTTP auth request from the back end's host must be answered exactly once, with the
        // app key as the user name and an empty password, and never cancelled.
        List<String> credentials = new ArrayList<>();
        shadowOf(webView).getWebViewClient().onReceivedHttpAuthRequest(webView, new HttpAuthHandler() {
            @Override
            public void proceed(String username, String password) {
                credentials.add(username + ":" + password);
            }

            @Override
            public void cancel() {
                credentials.add("cancelled");
            }
        }, Uri.parse(Global.getBaseURL()).getHost(), "back end");
        assertEquals(Arrays.asList(appKey + ":"), credentials);
    }

    @Test
    public void messageBackWalksThePageHistoryFirst() {
        startEngine();
        MessageActivity message = open(messagesUri() + "m3?type=link_message");
        WebView webView = message.findViewById(R.id.webView);
        // Two history entries give the WebView somewhere to go back to, so back calls goBack once
        // and the activity stays open.
        shadowOf(webView).pushEntryToHistory(messagesUri() + "m3");
        shadowOf(webView).pushEntryToHistory("https://shop.example/sale");

        message.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(message.isFinishing());
    }

    @Test
    public void fakeCallRingsConnectsAndCloses() throws Exception {
        startEngine();
        // Media info is registered for the default ringtone URI so that the shadow player can load
        // it, and the ring volume is raised above zero.
        Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, ringtoneUri), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        cacheMessages();
        Message call = Carnival.getInstance().getCachedMessage("m2");
        // buildBundle turns the cached m2 into the extras the call screen reads: the caller name
        // and the status text.
        Intent intent = new Intent(app, FakePhoneCallActivity.class).putExtras(FakePhoneCallActivity.buildBundle(call));

        FakePhoneCallActivity screen = Robolectric.buildActivity(FakePhoneCallActivity.class, intent).setup().get();
        assertEquals("Incoming call", ((TextView) screen.findViewById(R.id.callerNameTextView)).getText().toString());
        TextView status = screen.findViewById(R.id.callStatusTextView);
        assertEquals("Your trainer is calling", status.getText().toString());
        // Ringing starts on setup. Opening the call marks m2 read through the per-message
        // endpoint, not the batch one the stream uses.
        assertTrue(ringing(screen));
        awaitRequest("POST /v6/devices/%s/messages/m2/mark_as_read.json", 1);

        // Accepting the call stops the ringtone, shows connecting and starts the video. Connected
        // appears only once the video reports it is prepared, at which point the gradient image is
        // hidden; completion then finishes the screen.
        screen.findViewById(R.id.callAcceptButton).performClick();
        assertEquals(app.getString(R.string.carnival_call_status_connecting), status.getText().toString());
        assertFalse(ringing(screen));
        VideoView video = screen.findViewById(R.id.videoView);
        ShadowVideoView shadowVideo = shadowOf(video);
        assertEquals(ShadowVideoView.START, shadowVideo.getCurrentVideoState());
        shadowVideo.getOnPreparedListener().onPrepared(null);
        assertEquals(app.getString(R.string.carnival_call_status_connected), status.getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.gradientImageView).getVisibility());
        shadowVideo.getOnCompletionListener().onCompletion(null);
        assertTrue(screen.isFinishing());

        // A second screen built from the same intent checks declining: ringing stops and the
        // screen finishes.
        FakePhoneCallActivity declined = Robolectric.buildActivity(FakePhoneCallActivity.class, intent).setup().get();
        ((ImageButton) declined.findViewById(R.id.callDeclineButton)).performClick();
        assertFalse(ringing(declined));
        assertTrue(declined.isFinishing());
    }

    @Test
    public void dummyActivityOpens() {
        ActivityController<DummyActivity> controller = Robolectric.buildActivity(DummyActivity.class).setup();
        assertFalse(controller.get().isFinishing());
        // Being attached to a window shows that setup reached a visible window, not just onCreate.
        assertTrue(controller.get().getWindow().getDecorView().isAttachedToWindow());
    }

    /** Caches the device's messages, as the stream does before it opens one. */
    private static void cacheMessages() {
        // The cache fills asynchronously, so the helper waits until m6, the last of the six, can
        // be found.
        Carnival.getInstance().updateMessagesCache();
        await("cached", () -> Carnival.getInstance().getCachedMessage("m6") != null);
    }

    private static String messagesUri() {
        // The back end's messages path for this device; page and link URIs in these tests are this
        // path plus an id and a type.
        return Global.getBaseURL() + "/v6/devices/" + deviceId() + "/messages/";
    }

    private MessageActivity open(String uri) {
        return Robolectric.buildActivity(MessageActivity.class,
                new Intent(app, MessageActivity.class).putExtra(Global.EXTRA_MESSAGE_URI, uri)).setup().get();
    }

    private static MenuItem shareItem(MessageActivity activity) {
        Menu menu = new RoboMenu(activity);
        // The options menu is created directly on a RoboMenu so that item visibility can be read
        // without a real window menu.
        activity.onCreateOptionsMenu(menu);
        return menu.findItem(R.id.menu_item_share);
    }

    /** Calls the page's bridge as the WebView does: on a thread of its own, not the UI thread. */
    private static void fromBridgeThread(Callable<Object> call) throws Exception {
        // submit(...).get() waits for the bridge call and rethrows any failure. Idling the main
        // looper then runs what the bridge posted to the UI thread, such as the confirmation
        // dialog that confirm reads next.
        ExecutorService bridge = Executors.newSingleThreadExecutor();
        bridge.submit(call).get();
        bridge.shutdown();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void confirm() {
        // The latest dialog must be the confirmation; a null dialog or a failed cast means none
        // was shown.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(confirm);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static boolean ringing(FakePhoneCallActivity screen) throws Exception {
        // The screen's ringtone field is read by reflection; renaming the field breaks this
        // helper, and a null field throws.
        Field field = FakePhoneCallActivity.class.getDeclaredField("ringtone");
        field.setAccessible(true);
        return ((android.media.Ringtone) field.get(screen)).isPlaying();
    }
}
