/*
 * Represents this installation to the Carnival server. The identifiers (token, device id, user id
 * and unique id) are stored in SharedPreferences through PreferenceStore, while tags, custom
 * attributes and the badge live only in the instance. A Device can be built from a server
 * response's device object, written out with toJson for requests, and kept as one static cached
 * instance through cache, fromCache and clearCache. Most path methods build versioned REST paths
 * from the stored device id and return null until an id is stored, so callers must check for null.
 */
package com.belmenia.sdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Encapsulates information related to a Device (i.e. user).
 */
public class Device extends PreferenceStore {

    /**
     * The process-wide instance that cache sets and fromCache returns; it is null before the first
     * cache call and after clearCache.
     */
    private static Device cachedDevice;
    private static String PREFS_KEY_TOKEN = "CARNIVAL_KEY_TOKEN";
    /**
     * Used only to migrate old data; the live device id is stored under this key with the app key
     * appended, see getDeviceId.
     */
    private static String PREFS_KEY_DEVICE_ID = "CARNIVAL_KEY_DEVICE_ID";
    private static String PREFS_KEY_USER_ID = "com.belmenia.sdk.PREFS_KEY_USER_ID";
    private static String PREFS_KEY_UNIQUE_ID = "com.belmenia.sdk.PREFS_KEY_UNIQUE_ID";

    private List<String> tags = new ArrayList<String>();
    private Map<String, Attribute> attributes = new HashMap<String, Attribute>();

    /**
     * Kept only in memory and sent as badge by toJson.
     */
    private int badge = 0;

    protected Device(){}

    /**
     * Expects {"device": {"id": ..., "tags": [...], "custom": {...}}}, where tags and custom are
     * optional. If the device object or its id is missing, the JSONException is caught, and
     * anything read before it is kept. The id goes to preferences through setDeviceId, not into a
     * field.
     */
    protected Device(JSONObject deviceJson) {
        try {
            JSONObject deviceObject = deviceJson.getJSONObject("device");
            setAttributes(deviceObject.optJSONObject("custom"));
            setTags(deviceObject.optJSONArray("tags"));
            setDeviceId(deviceObject.getString("id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each key of custom maps to an object with a type and a value. The type, compared without
     * regard to case, picks the wrapper, and a JSON null value gives an attribute that holds null.
     * Unknown types are skipped, and an entry that fails to parse is logged and skipped without
     * stopping the loop. Dates arrive in seconds, so a value of 60 becomes a Date of 60000 ms.
     */
    private void setAttributes(@Nullable JSONObject customAttributes) {
        if (customAttributes == null) {
            return;
        }

        for (Iterator<String> iterator = customAttributes.keys(); iterator.hasNext(); ) {
            String attributeId = iterator.next();
            try {
                JSONObject jsonAttribute = customAttributes.getJSONObject(attributeId);
                String type = jsonAttribute.getString("type");
                if (type.equalsIgnoreCase("string")) {
                    setAttribute(attributeId, new GenericAttribute<String>(jsonAttribute.getString("value"), String.class));
                    GenericAttribute<String> attribute;
                    if (jsonAttribute.isNull("value")) {
                        attribute = new GenericAttribute<String>(null, String.class);
                    } else {
                        attribute = new GenericAttribute<String>(jsonAttribute.getString("value"), String.class);
                    }
                    setAttribute(attributeId, attribute);
                } else if (type.equalsIgnoreCase("integer")) {
                    GenericAttribute<Integer> attribute;
                    if (jsonAttribute.isNull("value")) {
                        attribute = new GenericAttribute<Integer>(null, Integer.class);
                    } else {
                        attribute = new GenericAttribute<Integer>(jsonAttribute.getInt("value"), Integer.class);
                    }
                    setAttribute(attributeId, attribute);
                } else if (type.equalsIgnoreCase("float")) {
                    GenericAttribute<Float> attribute;
                    if (jsonAttribute.isNull("value")) {
                        attribute = new GenericAttribute<Float>(null, Float.class);
                    } else {
                        attribute = new GenericAttribute<Float>((float) jsonAttribute.getDouble("value"), Float.class);
                    }
                    setAttribute(attributeId, attribute);
                } else if (type.equalsIgnoreCase("boolean")) {
                    GenericAttribute<Boolean> attribute;
                    if (jsonAttribute.isNull("value")) {
                        attribute = new GenericAttribute<Boolean>(null, Boolean.class);
                    } else {
                        attribute = new GenericAttribute<Boolean>(jsonAttribute.getBoolean("value"), Boolean.class);
                    }
                    setAttribute(attributeId, attribute);
                } else if (type.equalsIgnoreCase("date")) {
                    DateAttribute attribute;
                    if (jsonAttribute.isNull("value")) {
                        attribute = new DateAttribute(null);
                    } else {
                        long value = jsonAttribute.getLong("value");
                        Date date = new Date(value * 1000);
                        attribute = new DateAttribute(date);
                    }
                    setAttribute(attributeId, attribute);
                }
            } catch (JSONException e) {
                Log.e(Global.LOG_TAG, "Failed to load custom device attribute " + attributeId + ": " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Returns null until some Device has been cached.
     */
    protected static Device fromCache() {
        return cachedDevice;
    }
    protected static void clearCache() {
        cachedDevice = null;
    }


    /**
     * Device Access
     */

    protected String getToken() {
        return getSharedPreferences().getString(PREFS_KEY_TOKEN, null);
    }

    protected void setToken(String token) {
        // A null or empty token is ignored, so this setter never erases a token that is already
        // stored.
        if (TextUtils.isEmpty(token)) return;
        getSharedPreferences().edit().putString(PREFS_KEY_TOKEN, token).commit();
    }

    protected String getUniqueId() {
        return getSharedPreferences().getString(PREFS_KEY_UNIQUE_ID, null);
    }

    /**
     * Null is accepted, after which getUniqueId returns null and toJson sends advertiser_id as
     * JSON null.
     */
    protected void setUniqueId(@Nullable String uniqueId) {
        getSharedPreferences().edit().putString(PREFS_KEY_UNIQUE_ID, uniqueId).commit();
    }

    protected String getUserId() {
        return getSharedPreferences().getString(PREFS_KEY_USER_ID, null);
    }

    protected void setUserId(@Nullable String userId) {
        getSharedPreferences().edit().putString(PREFS_KEY_USER_ID, userId).commit();
    }

    /**
     * Moves an id saved under the old unscoped key to the key with the current app key appended,
     * then removes the old entry, so each app key keeps its own id. For example, with app key K an
     * id stored under CARNIVAL_KEY_DEVICE_ID moves to CARNIVAL_KEY_DEVICE_IDK. Every path method
     * calls this through hasDeviceId, so the move happens on first use once there is an app key.
     */
    protected String getDeviceId() {
        String oldDeviceId = getSharedPreferences().getString(PREFS_KEY_DEVICE_ID, null);
        if (!TextUtils.isEmpty(oldDeviceId) && !TextUtils.isEmpty(Carnival.getInstance().getAppKey())) {
            setDeviceId(oldDeviceId);
            getSharedPreferences().edit().remove(PREFS_KEY_DEVICE_ID).commit();
        }

        return getSharedPreferences().getString(PREFS_KEY_DEVICE_ID+Carnival.getInstance().getAppKey(), null);
    }

    protected void setDeviceId(String id) {
        // Stores nothing while the app key is empty, because the key the id is stored under
        // includes the app key.
        if (TextUtils.isEmpty(Carnival.getInstance().getAppKey())) {
            return;
        }
        getSharedPreferences().edit().putString(PREFS_KEY_DEVICE_ID+Carnival.getInstance().getAppKey(), id).commit();
    }

    protected boolean hasDeviceId() {
        return !TextUtils.isEmpty(getDeviceId());
    }

    /**
     * Returns an empty string if the package lookup fails.
     */
    private String getAppVersion(){
        Context context = Carnival.getInstance().getApplicationContext();
        String appVersion = "";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {

        }
        return appVersion;
    }

    private String getLocale() {
        return Locale.getDefault().toString();
    }

    private String getHardwareName(){
        return Build.MODEL;
    }

    private String getHardwareVersion(){
        return Build.HARDWARE;
    }

    private String getOsName(){
        return Global.PLATFORM;
    }

    private String getOsVersion(){
        return Build.VERSION.RELEASE;
    }

    private String getSdkVersion() {
        return Global.SDK_VERSION;
    }

    private String getTimeZone() {
        return TimeZone.getDefault().getID();
    }

    protected List<String> getTags() {
        return tags;
    }

    /**
     * Always replaces the list, so a null array leaves the device with no tags. An element that
     * cannot be read as a string is skipped.
     */
    protected void setTags(JSONArray tags) {
        this.tags = new ArrayList<String>();
        if (tags == null) return;

        for (int i = 0; i < tags.length(); i++) {
            try {
                String tag = tags.getString(i);
                this.tags.add(tag);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    protected void setTags(List<String> tags) {
        // Copies the caller's list, so later changes to that list do not reach this device.
        this.tags = new ArrayList<String>(tags);
    }

    protected JSONArray getTagsJSONArray() {
        return new JSONArray(tags);
    }

    protected synchronized void setAttribute(String key, Attribute attribute) {
        this.attributes.put(key, attribute);
    }

    protected Attribute getAttribute(String key) {
        return attributes.get(key);
    }

    // Returns the attributes as a JSONObject keyed by attribute name
    protected JSONObject getAttributeJson() throws JSONException {
        // Each value is that attribute's own toJson, for example "age": {"value": 30, "type":
        // "integer"}. This is the same shape setAttributes reads back.
        JSONObject json = new JSONObject();

        for(String key : attributes.keySet()) {
            Attribute attribute = attributes.get(key);
            json.put(key, attribute.toJson());
        }

        return json;
    }

    /**
     * Swaps in an empty map first, then sets each old attribute's value to null, so any attribute
     * object still held elsewhere also reads null afterwards.
     */
    protected void clearAttributes() {
        Map<String, Attribute> oldAttributes = this.attributes;
        this.attributes = new HashMap<String, Attribute>();

        for(String key : oldAttributes.keySet()) {
            Attribute attribute = oldAttributes.get(key);
            attribute.setValue(null);
        }
    }

    protected int getBadge() {
        return badge;
    }

    protected void setBadge(int badge) {
        this.badge = badge;
    }

    protected boolean hasLocationAuthorization() {
        // Authorized if either the fine or the coarse location permission is granted
        Context context = Carnival.getInstance().getApplicationContext();
        int fineLocation = context.checkCallingOrSelfPermission("android.permission.ACCESS_FINE_LOCATION");
        int coarseLocation = context.checkCallingOrSelfPermission("android.permission.ACCESS_COARSE_LOCATION");

        return (fineLocation == PackageManager.PERMISSION_GRANTED) || (coarseLocation == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Builds the {"device": {...}} body sent to the server. A null unique id or user id is written
     * as JSONObject.NULL, so the key is present with a null value, while put with a null token
     * removes the token key. If building the inner object throws, the error is printed and an
     * empty object is returned.
     */
    protected JSONObject toJson(){
        JSONObject jsonParams = new JSONObject();
        String uniqueId = getUniqueId();
        String userId = getUserId();

        try{
            jsonParams.putOpt("device", new JSONObject()
                            .put("token", getToken())
                            .put("locale", getLocale())
                            .put("time_zone", getTimeZone())
                            .put("hardware_name", getHardwareName())
                            .put("hardware_version", getHardwareVersion())
                            .put("os_name", getOsName())
                            .put("os_version", getOsVersion())
                            .put("sdk_version", getSdkVersion())
                            .put("badge", getBadge())
                            .put("advertiser_id", uniqueId == null ? JSONObject.NULL : uniqueId)
                            .put("tags", getTagsJSONArray())
                            .put("custom", getAttributeJson())
                            .put("app_version", getAppVersion())
                            .put("api_version", Global.API_VERSION)
                            .put("user_id", userId == null ? JSONObject.NULL : userId)
            );
        }catch(JSONException e){
            e.printStackTrace();
        }

        return jsonParams;
    }

    /**
     * Logs the id only the first time a device that has an id is cached, then always makes this
     * instance the cached one.
     */
    protected Device cache() {
        if (cachedDevice == null && !TextUtils.isEmpty(getDeviceId()))
            Log.d(Global.LOG_TAG, "Device Registered with Carnival: " + getDeviceId());

        cachedDevice = this;
        return cachedDevice;
    }

    /**
     * For the id abc this gives /v6/devices/abc.json; without an id it gives null.
     */
    protected String getPath(){
        if(hasDeviceId())
            return String.format("/v%s/devices/%s.json", Global.API_VERSION, getDeviceId());
        else
            return null;
    }

    /**
     * The content type name, lower-cased, becomes the file extension: HTML with the id abc gives
     * /v6/devices/abc/messages.html.
     */
    protected String getMessagesPath(Device.ContentType format){
        if(hasDeviceId())
            return String.format("/v%s/devices/%s/messages." + format.toString().toLowerCase(), Global.API_VERSION, getDeviceId());
        else
            return null;
    }

    protected String getMessagesPath(){
        return getMessagesPath(Device.ContentType.JSON);
    }

    protected String postSessionPath(){
        if(hasDeviceId())
            return String.format("/v%s/devices/%s/sessions.json", Global.API_VERSION, getDeviceId());
        else
            return null;
    }

    /**
     * Registration path, the only one that does not need a stored device id.
     */
    protected String postPath(){
        return String.format("/v%s/devices.json", Global.API_VERSION);
    }

    protected String putPath(){
        if(hasDeviceId())
            return String.format("/v%s/devices/%s.json", Global.API_VERSION, getDeviceId());
        else
            return null;
    }

    protected String getInAppMessagePath(){
        if(hasDeviceId())
            return String.format("/v%s/devices/%s/messages/in_app_message.json", Global.API_VERSION, getDeviceId());
        else
            return null;
    }

    protected String getMessagePath(String messageId) {
        if(hasDeviceId())
            return String.format("/v%s/devices/%s/messages/%s.json", Global.API_VERSION, getDeviceId(), messageId);
        else
            return null;
    }

    protected String getNotificationMessagePath(String notificationID) {
        if(hasDeviceId())
            return String.format("/v%s/devices/%s/notifications/%s/message.json", Global.API_VERSION, getDeviceId(), notificationID);
        else
            return null;
    }

    protected String postMessageMarkAsReadPath(String messageId){
        if(hasDeviceId())
            return String.format("/v%s/devices/%s/messages/%s/mark_as_read.json", Global.API_VERSION, getDeviceId(), messageId);
        else
            return null;
    }

    protected String postMessagesMarkAsReadPath(){
        if(hasDeviceId())
            return String.format("/v%s/devices/%s/messages/mark_as_read.json", Global.API_VERSION, getDeviceId());
        else
            return null;
    }

    protected String getMessageUnreadCountPath(){
        if(hasDeviceId())
            return String.format("/v%s/devices/%s/messages/unread_count.json", Global.API_VERSION, getDeviceId());
        else
            return null;
    }

    protected String postLocationPath(){
        if(hasDeviceId())
            return String.format("/v%s/devices/%s/locations.json", Global.API_VERSION, getDeviceId());
        else
            return null;
    }

    protected enum ContentType {
        HTML, JSON
    }

    protected interface Attribute<T> {
        public JSONObject toJson() throws JSONException;
        public T getValue();
        public void setValue(T value);
        public Class getType();
    }

    /**
     * Attribute generic that handles String, Integer, Boolean and Float values
     */
    protected static class GenericAttribute<T> implements Attribute<T> {
        private T value;
        private String type;
        private Class<T> classType;

        public GenericAttribute(T value, Class<T> classType) {
            this.value = value;
            this.classType = classType;
            type = classType.getSimpleName().toLowerCase(Locale.US);
        }

        @Override
        public JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("value", value == null ? JSONObject.NULL : value);
            json.put("type", type);

            return json;
        }

        @Override
        public T getValue() {
            return value;
        }

        @Override
        public void setValue(T value) {
            this.value = value;
        }

        @Override
        public Class getType() {
            // the declared type, which a null value can't tell
            return classType;
        }
    }

    protected static class DateAttribute implements Attribute<Date> {
        private Date value;

        public DateAttribute(Date date) {
            value = date;
        }

        @Override
        public JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            // Sent as whole seconds, truncated: a Date of 90500 ms is written as 90.
            json.put("value", value == null ? JSONObject.NULL : value.getTime() / 1000);
            json.put("type", "date");

            return json;
        }

        @Override
        public Class getType() {
            return Date.class;
        }

        @Override
        public Date getValue() {
            return value;
        }

        @Override
        public void setValue(Date value) {
            this.value = value;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Device)) {
            return false;
        }

        boolean equal;
        Device device = (Device) o;
        // Both the device id and the app version are read from shared preferences and the
        // installed package, not from fields of either object. The id is null until one is stored.
        equal = TextUtils.equals(getDeviceId(), device.getDeviceId());
        equal &= getAppVersion().equals(device.getAppVersion());

        return equal;
    }
}
