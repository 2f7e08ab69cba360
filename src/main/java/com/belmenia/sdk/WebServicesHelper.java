/*
 * Talks to the SDK's device-scoped web API for tags, attributes, messages, sessions, locations,
 * push tokens and user IDs, and also offers a blocking HTML fetch. Most operations are queued on
 * one shared single-thread executor. Each one resolves the device through getDevice, which uses
 * the cache first and otherwise GETs or POSTs the device, and then sends its own request through
 * ApiClient to a path that Device builds. Results and errors come back through the small handler
 * interfaces at the end, often with the status code flattened to 0. Device records returned by the
 * server are cached, so later lookups reuse them without a network round trip.
 */
package com.belmenia.sdk;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A static-only helper; the private constructor stops anyone making instances. The methods that
 * return a Future submit a Runnable, so Future.get() yields null once that Runnable has returned,
 * and the Future serves only to wait for or cancel the queued work.
 */
class WebServicesHelper {

    private static final String TAG = WebServicesHelper.class.getSimpleName();
    /**
     * A fixed pool of one thread runs submitted tasks one at a time, in the order they were
     * submitted. So two device-changing calls such as setTags and putUserId start in the order
     * they were called.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(1);
    /**
     * Assigned in getGCMToken, on the executor thread, just before each registration.
     */
    private static GoogleCloudMessaging gcm;

    private WebServicesHelper(){}

    /**
     * Fetches a page synchronously on the calling thread. OkHttp's execute blocks, and Android
     * rejects network I/O on the main thread, so this must be called from a background thread.
     * Returns the body text, or null when the request fails with an IOException.
     */
    public static String getHtml(String uri)  {

        // Builds on ApiClient.getBuilder() rather than a bare Request.Builder, then sets a
        // bodyless GET that asks for HTML.
        Request request = ApiClient.getBuilder().method("GET", null)
                .addHeader("Accept", "text/html")
                .url(uri).build();

        Response httpResponse;
        try {

            // A new OkHttpClient is created for each call, and execute() blocks until the response
            // arrives.
            httpResponse = new OkHttpClient().newCall(request).execute();
            // The server may send the unread message count in this response header. When the
            // header is present and not empty, loading the page also updates Message's count as a
            // side effect.
            final String unreadMessagesCount = httpResponse.header("X-CARNIVAL-UNREAD-COUNT");
            if (!TextUtils.isEmpty(unreadMessagesCount)) {
                Message.setUnreadMessageCount(Integer.parseInt(unreadMessagesCount));
            }
            // string() reads the entire body into memory and returns it as one String.
            return httpResponse.body().string();
        } catch (IOException e) {
            e.printStackTrace();
            Log.d(TAG, "Request (" + request.urlString() + ") failed: " + e.getLocalizedMessage());
            // The exception is only printed and logged, so callers must treat a null return as
            // failure.
            return null;
        }

    }

    /**
     * Replaces the device's whole tag list with tags rather than merging them, then PUTs the full
     * device. On success the server's copy is cached and handed on with status 0. A PUT failure is
     * reported as a generic setting-tags Error with status 0, so the server's code is lost. A
     * failure to obtain the device passes its status and error through unchanged.
     */
    protected static Future setTags(final List<String> tags, final DeviceResponseHandler responseHandler) {

        return executor.submit(new Runnable() {
            @Override
            public void run() {
                getDevice(new DeviceResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Device device) {
                        device.setTags(tags);
                        ApiClient.put(device.putPath(), device.toJson(), new ApiClient.HttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Object response) {
                                JSONObject json = (JSONObject) response;
                                // Caching the server's reply means the next getDevice returns the
                                // updated tags without another fetch.
                                Device d = new Device(json).cache();
                                responseHandler.onSuccess(0, d);
                            }

                            @Override
                            public void onFailure(int statusCode, Error error) {
                                responseHandler.onFailure(0, new Error("setting tags"));
                            }
                        });

                    }

                    @Override
                    public void onFailure(int statusCode, Error error) {
                        responseHandler.onFailure(statusCode, error);
                    }
                });
            }
        });

    }

    /**
     * Returns the device record, cached if one is available, and the caller reads the tags from
     * it; no separate tags endpoint is called. Both outcomes report status 0, while the Error from
     * a failed lookup is passed through.
     */
    protected static Future getTags(final DeviceResponseHandler responseHandler) {

        return executor.submit(new Runnable() {
            @Override
            public void run() {
                getDevice(new DeviceResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Device device) {
                        responseHandler.onSuccess(0, device);
                    }

                    @Override
                    public void onFailure(int statusCode, Error error) {
                        responseHandler.onFailure(0, error);
                    }
                });
            }
        });
    }

    /**
     * Unlike setTags, this hands the PUT to putDevice, so the caller sees the server's real status
     * code whether the PUT succeeds or fails. A failure to get the device is logged before it is
     * passed through.
     */
    protected static Future putAttributesOnDevice(final String key, final Device.Attribute attribute, final DeviceResponseHandler responseHandler) {

        return executor.submit(new Runnable() {
            @Override
            public void run() {
                getDevice(new DeviceResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Device device) {
                        // The attribute is set on the fetched device, which is PUT whole, so its
                        // tags and other attributes go back unchanged.
                        device.setAttribute(key, attribute);
                        putDevice(device, responseHandler);
                    }

                    @Override
                    public void onFailure(int statusCode, Error error) {
                        Log.e(Global.LOG_TAG, "Error saving attributes: " + statusCode + ", " + error.getLocalizedMessage());
                        responseHandler.onFailure(statusCode, error);
                    }
                });
            }
        });

    }

    /**
     * Looks up the message tied to a push notification. A success with null means either the
     * response had no message or the message is of push type. Only a JSON parse problem or a
     * failed request is reported as a failure, and always with status 0.
     */
    protected static Future getMessageFromNotificationId(final String notificationId, final MessageResponseHandler responseHandler) {

        return executor.submit(new Runnable() {
            @Override
            public void run() {
                getDevice(new DeviceResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Device device) {

                        ApiClient.get(device.getNotificationMessagePath(notificationId), new ApiClient.HttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Object response) {

                                JSONObject inAppMessageJSON = (JSONObject) response;
                                try {

                                    // isNull is true both for an absent key and for a JSON null,
                                    // so either case gives a success with a null message.
                                    if (!inAppMessageJSON.isNull("message")) {
                                        JSONObject messageJSON = inAppMessageJSON.getJSONObject("message");
                                        final Message message = new Message(messageJSON);
                                        // A push-type message is reported as null, so the caller
                                        // receives a message only when it is of some other type.
                                        if (Message.TYPE_PUSH.equals(message.getType())) {

                                            responseHandler.onSuccess(0, null);

                                        } else {

                                            responseHandler.onSuccess(0, message);

                                        }
                                    } else {

                                        responseHandler.onSuccess(0, null);

                                    }

                                } catch (JSONException e) {

                                    responseHandler.onFailure(0, new Error("Failed to get in app mes"));

                                }

                            }

                            @Override
                            public void onFailure(int statusCode, Error error) {
                                responseHandler.onFailure(0, error);
                            }
                        });

                    }

                    @Override
                    public void onFailure(int statusCode, Error error) {
                        responseHandler.onFailure(0, error);
                    }
                });
            }
        });

    }

    /**
     * Fetches the device's pending in-app message and refreshes the unread count from the same
     * response.
     */
    protected static Future getInAppMessage(final MessageResponseHandler responseHandler) {

        return executor.submit(new Runnable() {
            @Override
            public void run() {
                getDevice(new DeviceResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Device device) {

                        ApiClient.get(device.getInAppMessagePath(), new ApiClient.HttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Object response) {

                                JSONObject inAppMessageJSON = (JSONObject) response;
                                try {

                                    // The count is read first, and with getInt. A response without
                                    // an integer unread_count therefore fails the whole call even
                                    // when a message is present: for example, a body holding only
                                    // "message" goes to onFailure.
                                    Message.setUnreadMessageCount(inAppMessageJSON.getInt("unread_count"));

                                    if (!inAppMessageJSON.isNull("message")) {
                                        JSONObject messageJSON = inAppMessageJSON.getJSONObject("message");
                                        final Message message = new Message(messageJSON);

                                        responseHandler.onSuccess(0, message);
                                    } else {

                                        responseHandler.onSuccess(0, null);

                                    }

                                } catch (JSONException e) {

                                    responseHandler.onFailure(0, new Error("Failed to get in app mes"));

                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Error error) {
                                responseHandler.onFailure(0, error);
                            }
                        });

                    }

                    @Override
                    public void onFailure(int statusCode, Error error) {
                        responseHandler.onFailure(0, error);
                    }

                });
            }
        });

    }

    /**
     * Fetches one message by ID. The response must wrap it under "message"; otherwise
     * getJSONObject throws and the caller gets a failure with status 0.
     */
    protected static Future getMessage(final String messageId, final MessageResponseHandler responseHandler) {

        return executor.submit(new Runnable() {
            @Override
            public void run() {
                getDevice(new DeviceResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Device device) {
                        ApiClient.get(device.getMessagePath(messageId), new ApiClient.HttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Object response) {
                                JSONObject json = (JSONObject) response;
                                try {
                                    final JSONObject messageJSON = json.getJSONObject("message");
                                    final Message message = new Message(messageJSON);
                                    responseHandler.onSuccess(0, message);

                                } catch (JSONException e) {

                                    responseHandler.onFailure(0, new Error("Failed to get message"));

                                }

                            }

                            @Override
                            public void onFailure(int statusCode, Error error) {

                                responseHandler.onFailure(0, error);

                            }
                        });
                    }

                    @Override
                    public void onFailure(int statusCode, Error error) {
                        responseHandler.onFailure(0, error);
                    }
                });
            }
        });

    }
    /**
     * Fetches the device's message list and hands it over as an ArrayList in the order the server
     * sent it.
     */
    protected static Future getMessages(final MessagesResponseHandler responseHandler) {

        return executor.submit(new Runnable() {
            @Override
            public void run() {
                getDevice(new DeviceResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Device device) {
                        ApiClient.get(device.getMessagesPath(), new ApiClient.HttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Object response) {
                                JSONArray messagesJson;
                                // response can be either a JSONObject or a JSONArray
                                if (response instanceof JSONObject) {
                                    // Save unread count
                                    final JSONObject messagesJsonContainer = (JSONObject) response;
                                    messagesJson = messagesJsonContainer.optJSONArray("messages");
                                    // In the object form, optInt falls back to 0, so a body
                                    // without unread_count sets the count to 0.
                                    Message.setUnreadMessageCount(messagesJsonContainer.optInt("unread_count"));
                                } else {
                                    // In the bare-array form, the unread count is left as it was.
                                    messagesJson = (JSONArray) response;
                                }
                                // The list is sized to the array length up front, and each array
                                // element becomes one Message at the same index.
                                ArrayList<Message> messages = new ArrayList<Message>(messagesJson.length());
                                for (int i = 0; i < messagesJson.length(); i++) {
                                    messages.add(new Message(messagesJson.optJSONObject(i)));
                                }
                                responseHandler.onSuccess(0, messages);

                            }

                            @Override
                            public void onFailure(int statusCode, Error error) {

                                responseHandler.onFailure(0, error);

                            }
                        });
                    }

                    @Override
                    public void onFailure(int statusCode, Error error) {
                        responseHandler.onFailure(0, error);
                    }
                });
            }
        });

    }

    /**
     * Sends a session's events in the background. Nothing is reported back to the caller; a failed
     * delivery is handled only by putting the events back in the cache.
     */
    protected static Future postSession(final Session session) {

        // The body is serialized before the events are cleared, so the request carries this
        // session's events even though the live session and the cache are emptied right away. If
        // the device can't be had or the POST fails, the failure handler re-caches them from this
        // snapshot.
        final JSONObject sessionJson = session.toJson();
        session.clearEvents();
        Session.clearCache();

        return executor.submit(new Runnable() {
            @Override
            public void run() {
                getDevice(new DeviceResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Device device) {
                        ApiClient.post(device.postSessionPath(), sessionJson, new ApiClient.HttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Object response) {
                            }

                            @Override
                            public void onFailure(int statusCode, Error error) {
                                // Cache the unsent events and custom events
                                JSONObject sessionContainer = sessionJson.optJSONObject("session");
                                // The code reads the snapshot as a "session" object holding
                                // "events" and "custom_events" arrays. optJSONArray gives null for
                                // whichever list is absent, and Session.cacheEvents receives that
                                // null.
                                JSONArray eventsJson = sessionContainer.optJSONArray("events");
                                JSONArray customEventsJson = sessionContainer.optJSONArray("custom_events");
                                Session.cacheEvents(eventsJson, customEventsJson);
                            }
                        });

                    }

                    @Override
                    public void onFailure(int statusCode, Error error) {
                        // Cache the unsent events and custom events
                        JSONObject sessionContainer = sessionJson.optJSONObject("session");
                        // Re-caches the events just as a failed POST does, for the case where no
                        // device could be obtained at all.
                        Session.cacheEvents(sessionContainer.optJSONArray("events"), sessionContainer.optJSONArray("custom_events"));
                    }
                });

            }
        });

    }

    /**
     * Refreshes Message's unread count in the background, and any errors are silent. A reply that
     * is not a JSONObject leaves the count unchanged. A reply without an integer unread_count also
     * leaves it unchanged and logs a warning.
     */
    protected static Future getMessageUnreadCount() {

        return executor.submit(new Runnable() {
            @Override
            public void run() {
                getDevice(new DeviceResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Device device) {
                        ApiClient.get(device.getMessageUnreadCountPath(), new ApiClient.HttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Object response) {
                                if (response != null && response instanceof JSONObject) {
                                    final JSONObject json = (JSONObject) response;
                                    try {
                                        Message.setUnreadMessageCount(json.getInt("unread_count"));
                                    } catch (JSONException e) {
                                        Log.w(Global.LOG_TAG, "Unable to retrieve unread Message count.");
                                    }
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Error error) {
                            }
                        });
                    }

                    @Override
                    public void onFailure(int statusCode, Error error) {
                    }
                });
            }
        });

    }

    /**
     * Marks several messages as read in one POST, with a body like {"message_ids":["a","b"]}, then
     * updates the unread count from the reply. The handler may be null.
     */
    protected static Future postMessagesMarkAsRead(final List<Message> messages, final GenericResponseHandler handler) {

        return executor.submit(new Runnable() {
            @Override
            public void run() {
                getDevice(new DeviceResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Device device) {
                        final JSONObject rootObject = new JSONObject();
                        try {
                            JSONArray messagesJson = new JSONArray();

                            // The array is put into the root before it is filled. The root holds
                            // that same array object, so the IDs added in the loop below still end
                            // up in the body. An empty list posts an empty array.
                            rootObject.put("message_ids", messagesJson);

                            for (Message message : messages) {
                                // Only each message's ID goes in, taken from getMessageID, in list
                                // order.
                                messagesJson.put(message.getMessageID());
                            }
                        } catch (JSONException e) {
                        }

                        // A JSONException while building the body is ignored, and the POST is
                        // still sent with whatever the root holds at that point.
                        ApiClient.post(device.postMessagesMarkAsReadPath(), rootObject, new ApiClient.HttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Object response) {
                                if (response != null && response instanceof JSONObject) {
                                    final JSONObject json = (JSONObject) response;
                                    try {
                                        Message.setUnreadMessageCount(json.getInt("unread_count"));
                                    } catch (JSONException e) {
                                        Log.w(Global.LOG_TAG, "Unable to update unread Message count.");
                                    }
                                }
                                if (handler != null) {
                                    // The unread count is updated before the handler is told, so
                                    // the handler already sees the new count.
                                    handler.onSuccess(statusCode);
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Error error) {
                                if (handler != null) {
                                    handler.onFailure(statusCode, error);
                                }
                            }
                        });

                    }

                    @Override
                    public void onFailure(int statusCode, Error error) {
                        if (handler != null) {
                            handler.onFailure(statusCode, error);
                        }
                    }
                });
            }
        });

    }

    /**
     * Marks one message as read with a POST that has no body. No caller is told the result; a
     * JSONObject reply with an integer unread_count updates the count, and failures are ignored.
     */
    protected static Future postMessageMarkAsRead(final String messageId) {

        return executor.submit(new Runnable() {
            @Override
            public void run() {
                getDevice(new DeviceResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Device device) {

                        ApiClient.post(device.postMessageMarkAsReadPath(messageId), new ApiClient.HttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Object response) {
                                if (response != null && response instanceof JSONObject) {
                                    final JSONObject json = (JSONObject) response;
                                    try {
                                        Message.setUnreadMessageCount(json.getInt("unread_count"));
                                    } catch (JSONException e) {
                                        Log.w(Global.LOG_TAG, "Unable to update unread Message count.");
                                    }
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Error error) {
                            }
                        });
                    }

                    @Override
                    public void onFailure(int statusCode, Error error) {
                    }
                });
            }
        });

    }

    /**
     * Deletes a message using the same path that getMessage reads from. The handler may be null.
     * Unlike the message getters, this passes the server's status codes through to it.
     */
    protected static Future deleteMessage(final String messageId, final GenericResponseHandler responseHandler) {

        return executor.submit(new Runnable() {
            @Override
            public void run() {
                getDevice(new DeviceResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Device device) {
                        ApiClient.delete(device.getMessagePath(messageId), new ApiClient.HttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Object response) {
                                if (responseHandler != null) {
                                    responseHandler.onSuccess(statusCode);
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Error error) {
                                if (responseHandler != null) {
                                    responseHandler.onFailure(statusCode, error);
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure(int statusCode, Error error) {
                        if (responseHandler != null) {
                            responseHandler.onFailure(statusCode, error);
                        }
                    }
                });
            }
        });

    }

    /**
     * Resolves the device for every operation above. A cached Device wins and is reported with
     * status 0. Otherwise a local Device is built: if it already has a device ID, the server copy
     * is fetched (and created on a 404); if not, a new device is posted. The method is
     * synchronized, so only one thread at a time runs this check-then-create sequence.
     */
    protected synchronized static void getDevice(DeviceResponseHandler responseHandler) {

        if (Device.fromCache() != null) {

            // fromCache is called a second time here, and the handler receives that second result.
            responseHandler.onSuccess(0, Device.fromCache());
            return;

        }

        // Whatever the new Device() starts with, such as a stored device ID, comes from Device and
        // decides the branch below.
        Device device = new Device();

        if (device.hasDeviceId()) {


            findOrCreateDevice(device, responseHandler);

        } else {

            postDevice(device, responseHandler);

        }

    }

    /**
     * PUTs the full device and caches the server's reply, so after a success the cache matches the
     * server. responseHandler may be null, for callers that don't need the result.
     */
    protected static void putDevice(Device device, final DeviceResponseHandler responseHandler) {

        ApiClient.put(device.putPath(), device.toJson(), new ApiClient.HttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Object response) {
                JSONObject json = (JSONObject) response;
                Device d = new Device(json).cache();

                if (responseHandler != null) {
                    responseHandler.onSuccess(statusCode, d);
                }

            }

            @Override
            public void onFailure(int statusCode, Error error) {

                if (responseHandler != null) {
                    responseHandler.onFailure(statusCode, error);
                }

            }
        });

    }

    /**
     * Creates the device on the server. The server's reply, not the local object, is cached and
     * handed on with the server's status code. responseHandler is called without a null check, so
     * callers must pass a real handler.
     */
    protected static void postDevice(final Device device, final DeviceResponseHandler responseHandler) {

        ApiClient.post(device.postPath(), device.toJson(), new ApiClient.HttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Object response) {

                JSONObject json = (JSONObject) response;
                Device d = new Device(json).cache();
                responseHandler.onSuccess(statusCode, d);

            }

            @Override
            public void onFailure(int statusCode, Error error) {
                responseHandler.onFailure(statusCode, error);
            }
        });

    }

    /**
     * Fetches the device by its stored ID, and a success is reported with status 0. A 404 means
     * the server does not know that device, so the same local device is posted as a new one. Any
     * other failure becomes a generic getting-device Error with status 0.
     */
    protected static void findOrCreateDevice(final Device device, final DeviceResponseHandler responseHandler) {

        ApiClient.get(device.getPath(), new ApiClient.HttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Object response) {

                JSONObject json = (JSONObject) response;
                Device d = new Device(json).cache();
                responseHandler.onSuccess(0, d);

            }

            @Override
            public void onFailure(int statusCode, Error error) {

                if (statusCode == 404) {

                        postDevice(device, responseHandler);

                } else {

                    responseHandler.onFailure(0, new Error("getting device"));

                }

            }
        });

    }

    /**
     * Sets the unique ID and PUTs the device with no handler, so the result is never seen here and
     * the reply is not cached. A failure to get the device is ignored.
     */
    protected static Future putUniqueId(final String uniqueId) {

        return executor.submit(new Runnable() {
            @Override
            public void run() {
                getDevice(new DeviceResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Device device) {
                        device.setUniqueId(uniqueId);
                        ApiClient.put(device.putPath(), device.toJson(), null);
                    }

                    @Override
                    public void onFailure(int statusCode, Error error) {
                    }
                });
            }
        });

    }

    /**
     * Registers with GCM on the executor thread, because register() does network I/O and blocks.
     * It uses execute rather than submit, so no Future is returned, but the task still queues
     * behind any earlier one. If the sender ID is empty or the Play Services check fails, it only
     * logs an error.
     */
    protected static void getGCMToken(final Context context, final String gcmSenderId) {

        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(gcmSenderId) && GCMHelper.checkPlayServices(context)) {

                    try {

                        gcm = GoogleCloudMessaging.getInstance(context);
                        String token = gcm.register(gcmSenderId);
                        Log.d(Global.LOG_TAG, "Device registered with GCM");
                        Device device = new Device();

                        // The stored token is read from a freshly built Device. Only a different
                        // token triggers a server update, so re-registering with the same token
                        // sends nothing.
                        if (!TextUtils.equals(device.getToken(), token)) {

                            // The token changed, send it to the server
                            device.setToken(token);
                            // putGCMToken calls getDevice directly rather than through the
                            // executor, so the update runs right here, inside this task on the
                            // executor thread.
                            putGCMToken();

                        }
                    } catch (IOException ex) {

                        Log.e(Global.LOG_TAG, "GCM Registration Error " + ex.getMessage());

                    }
                } else {
                    Log.e(Global.LOG_TAG, "No valid Google Play Services APK found.");
                }
            }
        });

    }

    /**
     * PUTs the device, in whatever state getDevice returns it, with no handler. Only a failure to
     * get the device is logged.
     */
    protected static void putGCMToken() {
        getDevice(new DeviceResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Device device) {
                ApiClient.put(device.putPath(), device.toJson(), null);
            }

            @Override
            public void onFailure(int statusCode, Error error) {
                Log.d(Global.LOG_TAG, "Failed posting token to server");
            }
        });
    }

    /**
     * Builds the location body on the calling thread, including the geocoder lookup, then queues
     * the POST. Latitude and longitude are sent as strings, and the outcome is not reported to
     * anyone.
     */
    protected static Future postLocation(final Location location) {

        final JSONObject jsonContainer = new JSONObject();
        final JSONObject jsonObject = new JSONObject();

        try {
            // The inner object is attached before it is filled. The container holds that same
            // object, so the fields put below become part of the body.
            jsonContainer.putOpt("location", jsonObject);
            jsonObject.put("latitude", Double.toString(location.getLatitude()));
            jsonObject.put("longitude", Double.toString(location.getLongitude()));
            // getTime() is in milliseconds since the epoch, and integer division turns it into
            // whole seconds; for example, 1500 ms becomes 1.
            jsonObject.put("date", location.getTime() / 1000);

            // The lookup is skipped when no geocoder backend is present or there is no application
            // context; the body then carries only the coordinates and the date.
            if (Geocoder.isPresent() && Carnival.getInstance().getApplicationContext() != null) {
                Geocoder geocoder = new Geocoder(Carnival.getInstance().getApplicationContext());
                // Geocoder may do network I/O. An IOException, or no address found (an empty list
                // or null), skips only the address fields; the coordinates are still posted.
                List<Address> results = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (results != null && results.size() > 0) {
                    Address address = results.get(0);
                    String city = address.getLocality();
                    if (TextUtils.isEmpty(city)) {
                        // When the locality is empty, the sub-admin area stands in as the city.
                        // putOpt leaves out any field whose value is null.
                        city = address.getSubAdminArea();
                    }
                    jsonObject.putOpt("city", city);
                    jsonObject.putOpt("country", address.getCountryName());
                    jsonObject.putOpt("state", address.getAdminArea());
                }
            }

        } catch (JSONException e) {
        } catch (IOException e) {
        }

        // Whatever was filled in before a JSONException or IOException is still posted.
        return executor.submit(new Runnable() {
            @Override
            public void run() {

                getDevice(new DeviceResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Device device) {
                        ApiClient.post(device.postLocationPath(), jsonContainer, new ApiClient.HttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Object response) {
                            }

                            @Override
                            public void onFailure(int statusCode, Error error) {
                            }
                        });
                    }

                    @Override
                    public void onFailure(int statusCode, Error error) {
                    }
                });
            }
        });
    }

    /**
     * The handler is nullable. A failure to obtain the device reaches it too.
     */
    protected static Future putUserId(final String userId, @Nullable final Carnival.CarnivalHandler<Void> handler) {

        // Sets the user ID on the fetched device and PUTs the whole device. Unlike putDevice, this
        // does not cache the reply.
        return executor.submit(new Runnable() {
            @Override
            public void run() {
                getDevice(new DeviceResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Device device) {
                        device.setUserId(userId);
                        ApiClient.put(device.putPath(), device.toJson(), new ApiClient.HttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Object response) {
                                if (handler != null) {
                                    handler.onSuccess(null);
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Error error) {
                                if (handler != null) {
                                    handler.onFailure(error);
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure(int statusCode, Error error) {
                        if (handler != null) {
                            handler.onFailure(error);
                        }
                    }
                });
            }
        });

    }
    
    /**
     * <p>clear the current user data if any</p>
     */
    private static void clearUserData(final DeviceResponseHandler deviceResponseHandler) {
    	// Runs getDevice directly on the caller's thread, not through the executor.
    	getDevice(new DeviceResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Device device) {
				// Tags become an empty list, the user ID becomes null and the attributes are
				// cleared, then the whole device is PUT. A success reports a null device, and the
				// server's reply is not cached.
				device.setTags(new ArrayList<String>());
				device.setUserId(null);
				device.clearAttributes();
				ApiClient.put(device.putPath(), device.toJson(), new ApiClient.HttpResponseHandler() {
			            @Override
			            public void onSuccess(int statusCode, Object response) {
			                deviceResponseHandler.onSuccess(statusCode, null);
			            }

			            @Override
			            public void onFailure(int statusCode, Error error) {
			            	deviceResponseHandler.onFailure(statusCode, error);
			            }
			        });                
			}
			
			@Override
			public void onFailure(int statusCode, Error error) {
				// A failure to obtain the device is logged and reaches deviceResponseHandler too.
				Log.d(Global.LOG_TAG, "Failed to clear user data: " + error.getLocalizedMessage());
				deviceResponseHandler.onFailure(statusCode, error);
			}
    	});    	
    }    

    /**
     * Callbacks for device lookups. Many paths pass 0 as statusCode, so it carries the server's
     * code only on some routes, such as putDevice, postDevice and a passed-through lookup failure.
     */
    protected interface DeviceResponseHandler {
        public void onSuccess(int statusCode, Device device);

        public void onFailure(int statusCode, Error error);
    }

    /**
     * A success with a null message means there was no message to show.
     */
    protected interface MessageResponseHandler {
        public void onSuccess(int statusCode, Message message);

        public void onFailure(int statusCode, Error error);
    }

    /**
     * Receives the whole message list at once, in the order the server returned it.
     */
    protected interface MessagesResponseHandler {
        public void onSuccess(int statusCode, ArrayList<Message> messages);

        public void onFailure(int statusCode, Error error);
    }

    /**
     * For calls with no payload to return. Both callbacks get the server's status code on the
     * routes that use this interface in this class.
     */
    protected interface GenericResponseHandler {
        public void onSuccess(int statusCode);

        public void onFailure(int statusCode, Error error);
    }

}
