package com.belmenia.sdk;

import com.squareup.okhttp.Credentials;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Sends JSON requests to the back end under Global.getBaseURL(), authenticated with the app key.
 * Each call runs to its end on the calling thread before it returns; the handler may be null.
 */
class ApiClient {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final OkHttpClient client = new OkHttpClient();

    private ApiClient() {}

    /**
     * HTTP Basic auth with the app key as user name and an empty password.
     */
    protected static Request.Builder getBuilder() {
        String appKey = Carnival.getInstance().getAppKey();
        return new Request.Builder().header("Authorization", Credentials.basic(appKey == null ? "" : appKey, ""));
    }

    protected static void get(String path, HttpResponseHandler handler) {
        send(getBuilder().get(), path, handler);
    }

    protected static void put(String path, JSONObject body, HttpResponseHandler handler) {
        send(getBuilder().put(RequestBody.create(JSON, body.toString())), path, handler);
    }

    protected static void post(String path, JSONObject body, HttpResponseHandler handler) {
        send(getBuilder().post(RequestBody.create(JSON, body.toString())), path, handler);
    }

    protected static void post(String path, HttpResponseHandler handler) {
        send(getBuilder().post(RequestBody.create(JSON, "")), path, handler);
    }

    protected static void delete(String path, HttpResponseHandler handler) {
        send(getBuilder().delete(), path, handler);
    }

    /**
     * A 2xx answer gives the parsed JSONObject or JSONArray, or null for an empty body.
     */
    private static void send(Request.Builder builder, String path, HttpResponseHandler handler) {
        Request request = builder.url(Global.getBaseURL() + path).header("Accept", "application/json").build();
        int status = 0;
        try {
            Response response = client.newCall(request).execute();
            status = response.code();
            String body = response.body().string();
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + status);
            }
            Object json = body.trim().isEmpty() ? null : new JSONTokener(body).nextValue();
            if (handler != null) {
                handler.onSuccess(status, json);
            }
        } catch (IOException | JSONException e) {
            if (handler != null) {
                handler.onFailure(status, new Error(request.method() + " " + path + " failed: " + e.getMessage(), e));
            }
        }
    }

    interface HttpResponseHandler {
        void onSuccess(int statusCode, Object response);

        void onFailure(int statusCode, Error error);
    }
}
