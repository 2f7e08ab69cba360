/*
 * Tests the message calls of Carnival against the test back end: fetching the device's messages,
 * the unread count and its local broadcast, marking messages read, and deleting them. Each test
 * calls startEngine first. Most then take the current list through fetchMessages, which turns the
 * asynchronous getMessages callback into a returned list. The ids m1 to m6, their fields and which
 * of them start out read all come from the back end's data, so every assertion on an index, id or
 * count holds only while that data stays as these tests expect.
 */
package com.belmenia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

/** The device's messages. */
public class MessageJobsTest extends BackEndTestCase {

    @Test
    public void getMessagesGivesTheFieldsCachesThemAndFollowsTheCount() throws Exception {
        startEngine();
        List<Message> messages = fetchMessages();

        // Order matters here: the list arrives as m1 to m6, so index 0 is the welcome text
        // message, index 2 the one with a content URL and index 4 the one already read.
        assertEquals(Arrays.asList("m1", "m2", "m3", "m4", "m5", "m6"), ids(messages));
        Message welcome = messages.get(0);
        assertEquals("Welcome", welcome.getTitle());
        assertEquals("Thanks for installing the app.", welcome.getText());
        assertEquals(Message.TYPE_TEXT, welcome.getType());
        assertTrue(welcome.isShareable());
        assertEquals("3f51b5", welcome.getBackgroundColour());
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse("2026-12-01 09:00"), welcome.getCreatedAt());
        assertEquals("n1", welcome.getNotifications().get(0));
        assertEquals("https://shop.example/sale", messages.get(2).getContentURL());
        assertTrue(messages.get(4).isRead());
        // assertSame, not assertEquals: the cache must hold the very object the callback returned
        // under its id, not merely an equal one.
        assertSame(messages.get(1), Carnival.getInstance().getCachedMessage("m2"));
        // Four of the six are unread after the fetch; the read-mark test below starts from this 4.
        assertEquals(4, Carnival.getUnreadMessageCount());

        // A device id the back end does not know makes the next getMessages call end in onFailure.
        // onSuccess is left empty, so only an error lets the await below finish.
        new Device().setDeviceId("forgotten-by-the-back-end");
        // Atomic holders let the callback, which may run off the test thread, hand its result back
        // to the test.
        AtomicReference<Error> failure = new AtomicReference<>();
        Carnival.getMessages(new Carnival.MessagesHandler() {
            @Override
            public void onSuccess(ArrayList<Message> messages) {
            }

            @Override
            public void onFailure(Error error) {
                failure.set(error);
            }
        });
        await("failure", () -> failure.get() != null);
    }

    @Test
    public void unreadCountIsTheLastKnownAndAChangeIsBroadcast() {
        startEngine();
        List<Integer> broadcast = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcast.add(intent.getIntExtra(Carnival.EXTRA_UNREAD_MESSAGE_COUNT, -1));
            }
        }, new IntentFilter(Carnival.ACTION_MESSAGE_COUNT_UPDATE));

        // Straight after startEngine the count is still 0, because getUnreadMessageCount gives the
        // last known count rather than fetching one.
        assertEquals(0, Carnival.getUnreadMessageCount());
        // The receiver must see exactly one broadcast, carrying 4. A -1 would mean the extra was
        // missing, and a second broadcast would make the list unequal to the single-item list.
        await("count broadcast", () -> broadcast.equals(Collections.singletonList(4)));
        assertEquals(4, Carnival.getUnreadMessageCount());
    }

    @Test
    public void readMarksReachTheBackEndAndLowerTheCount() throws Exception {
        startEngine();
        List<Message> messages = fetchMessages();
        AtomicInteger successes = new AtomicInteger();
        Carnival.MessagesReadHandler handler = new Carnival.MessagesReadHandler() {
            @Override
            public void onSuccess() {
                successes.incrementAndGet();
            }

            @Override
            public void onFailure(Error error) {
            }
        };

        // The handler only counts successes, so each await waits for one more than before.
        Carnival.setMessageRead(messages.get(0), handler);
        await("one read", () -> successes.get() == 1);
        assertTrue(messages.get(0).isRead());
        // The local count drops from 4 to 3 once the single mark succeeds.
        assertEquals(3, Message.getUnreadMessageCount());

        // subList(1, 3) takes indexes 1 and 2, that is m2 and m3, in one call that reports one
        // success; 3 minus 2 leaves 1 unread.
        Carnival.setMessagesRead(messages.subList(1, 3), handler);
        await("two read", () -> successes.get() == 2);
        assertEquals(1, Message.getUnreadMessageCount());
        // A fresh fetch shows m3 as read, so the mark reached the back end and is not only held
        // locally.
        assertTrue(fetchMessages().get(2).isRead());

        // Null and empty lists must not call onSuccess; successes is read straight away and is
        // still 2.
        Carnival.setMessagesRead(null, handler);
        Carnival.setMessagesRead(new ArrayList<Message>(), handler);
        assertEquals(2, successes.get());
    }

    @Test
    public void deleteRemovesItForThisDeviceAndAnUnknownOneFails() throws Exception {
        startEngine();
        // Index 2 is m3, the message that carries a content URL.
        Message sale = fetchMessages().get(2);
        AtomicInteger successes = new AtomicInteger();
        AtomicInteger failures = new AtomicInteger();
        Carnival.MessageDeletedHandler handler = new Carnival.MessageDeletedHandler() {
            @Override
            public void onSuccess() {
                successes.incrementAndGet();
            }

            @Override
            public void onFailure(Error error) {
                failures.incrementAndGet();
            }
        };

        Carnival.deleteMessage(sale, handler);
        await("deleted", () -> successes.get() == 1);
        // After the success, m3 is gone from a fresh fetch for this device.
        assertFalse(ids(fetchMessages()).contains("m3"));

        // Deleting the same message a second time must end in onFailure.
        Carnival.deleteMessage(sale, handler);
        await("second delete fails", () -> failures.get() == 1);
        // A null message reports neither outcome, so both counters stay at 1 when read at once.
        Carnival.deleteMessage(null, handler);
        assertEquals(1, successes.get());
        assertEquals(1, failures.get());
    }

    /**
     * Blocks the test until getMessages hands back a list. onFailure is empty, so a failed fetch
     * leaves the reference null, which the await and assertNotNull guard against.
     */
    private static List<Message> fetchMessages() {
        AtomicReference<List<Message>> fetched = new AtomicReference<>();
        Carnival.getMessages(new Carnival.MessagesHandler() {
            @Override
            public void onSuccess(ArrayList<Message> messages) {
                fetched.set(messages);
            }

            @Override
            public void onFailure(Error error) {
            }
        });
        await("messages", () -> fetched.get() != null);
        assertNotNull(fetched.get());
        return fetched.get();
    }

    /**
     * Maps messages to their ids in list order, so the assertions compare order as well as
     * contents.
     */
    private static List<String> ids(List<Message> messages) {
        List<String> ids = new ArrayList<>();
        for (Message message : messages) {
            ids.add(message.getMessageID());
        }
        return ids;
    }
}
