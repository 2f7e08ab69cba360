package com.belmenia.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to model a single Carnival Message.
 *
 */
public final class Message implements Comparable<Message>, Parcelable {
    /**
     * Text Message Type
     */
    public static final String TYPE_TEXT = "text_message";
    /**
     * Video Message Type
     */
    public static final String TYPE_VIDEO = "video_message";
    /**
     * Link Message Type
     */
    public static final String TYPE_LINK = "link_message";
    /**
     * Image Message Type
     */
    public static final String TYPE_IMAGE = "image_message";
    /**
     * Push Message Type
     */
    public static final String TYPE_PUSH = "push_message";
    /**
     * Fake Call Message Type
     */
    public static final String TYPE_FAKE_CALL_MESSAGE = "fake_call_message";

    private static int          unreadMessageCount      = 0;
    /**
     * Get unread message count
     * @return the last known unread message count
     */
    protected static int getUnreadMessageCount() {
        // Starts a refresh of the unread count but returns the cached value at once. A later
        // setUnreadMessageCount updates the cache.
        WebServicesHelper.getMessageUnreadCount();
        return unreadMessageCount;
    }

    protected static void setUnreadMessageCount(int unreadMessageCount){
        Context context = Carnival.getInstance().getApplicationContext();
        // Broadcasts locally only when the count actually changes and an application context
        // exists. The cached value is updated either way.
        if ((Message.unreadMessageCount != unreadMessageCount) && context != null ){
            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
            Intent i = new Intent(Carnival.ACTION_MESSAGE_COUNT_UPDATE);
            i.putExtra(Carnival.EXTRA_UNREAD_MESSAGE_COUNT, unreadMessageCount);
            broadcastManager.sendBroadcast(i);
        }
        Message.unreadMessageCount = unreadMessageCount;
    }

    /**
     *  The title of the Message
     */
    private String  title;
    /**
     * The unique identifier for this Message
     */
    private String  messageID;
    /**
     * The text body of the Message
     */
    private String  text;
    /**
     * The unique application identifier
     */
    private String  appId;
    /**
     * The type of the Message
     */
    private String  type;
    /**
     * The url contained in the Message
     */
    private String  contentURL;
    /**
     * The url for the card image
     */
    private String  imageURL;
    /**
     * The url of the full sized image
     */
    private String  mediaURL;
    /**
     * Is the message shareable?
     */
    private boolean shareable;
    /**
     * The foreground colour of the text in the Message
     */
    private String  foregroundColour;
    /**
     * The background colour of the background of the Message
     */
    private String  backgroundColour;
    /**
     * Has the message been read?
     */
    private boolean read;
    /**
     * The date the Message was sent
     */
    private Date createdAt;



    private ArrayList<String>    notifications;


    /**
     * Sets default values for a Message
     */
    protected Message() {
        title = "Title";
        messageID = null;
        // Sample content, not values from the server.
        text = "Lots and lots and lots and lots and lots and lots and lots and lots and lots and lots and lots and lots and lots and lots and lots and lots and lots and lots and lots and lots and lots of text";
        appId = null;
        type = "text";
        contentURL = null;
        imageURL = "http://www.gravatar.com/avatar/00000000000000000000000000000000.png";
        mediaURL = imageURL;
        shareable = false;
        foregroundColour = "ffffff";
        backgroundColour = "000000";
        notifications = new ArrayList<String>();
        createdAt = new Date();
    }

    /**
     * Creates a Message from a JSON string.
     * @param item
     * @throws JSONException
     */
    protected Message(String item) throws JSONException {
        this(new JSONObject(item));
    }

    /**
     * Creates a Message from a JSON Object
     * @param message  The json object containing the message info.
     */
    protected Message(JSONObject message) {

        this.notifications = new ArrayList<String>();
        this.title = message.optString("title");
        this.messageID = message.optString("id");

        // A JSON null "text" becomes an empty string, where optString would have produced the text
        // "null".
        if (!message.isNull("text")) {
            this.text = message.optString("text");
        }else {
            this.text = "";
        }

        this.appId = message.optString("app_id");
        this.type = message.optString("type");
        this.contentURL = message.optString("url");
        this.imageURL = message.optString("card_image_url");
        this.mediaURL = message.optString("card_media_url");
        this.shareable = message.optBoolean("share", false);
        this.foregroundColour = message.optString("fg");
        this.backgroundColour = message.optString("bg");
        this.read = message.optBoolean("is_read");

        String createdString = message.optString("created_at");

        // Timestamps are parsed without a zone, so they are read in the device time zone. If
        // parsing fails, createdAt becomes the epoch (0).
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        try {
            this.createdAt = formatter.parse(createdString);
        } catch (ParseException ex) {
            this.createdAt = new Date(0);
        }

        JSONArray jsonNotifications = message.optJSONArray("notifications");

        if (jsonNotifications != null) {
            for (int i = 0; i < jsonNotifications.length(); i++) {
                // optJSONObject returns null for entries that are not objects, and the next line
                // would then throw.
                JSONObject json = jsonNotifications.optJSONObject(i);

                String nid = json.optString("id");

                this.notifications.add(nid);
            }
        }
    }

    /**
     * Convert the Message to a json object
     *
     * @return JSONObject with the message data
     */
    protected JSONObject toJSON() {
        // Holds every key that the JSON constructor reads, so a Message rebuilt from this JSON
        // keeps its fields; created_at is written in the format that constructor parses.
        JSONObject messageJson = new JSONObject();

        try{
            JSONArray notificationsJson = new JSONArray();

            messageJson.put("title", this.title);
            messageJson.put("id", this.messageID);
            messageJson.put("text", this.text);
            messageJson.put("app_id", this.appId);
            messageJson.put("type", this.type);
            messageJson.put("url", this.contentURL);
            messageJson.put("card_image_url", this.imageURL);
            messageJson.put("card_media_url", this.mediaURL);
            messageJson.put("bg", this.backgroundColour);
            messageJson.put("fg", this.foregroundColour);
            messageJson.put("is_read", this.read);
            messageJson.put("share", this.shareable);
            messageJson.put("created_at", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(this.createdAt));

            for(String notificationId: this.notifications) {
                JSONObject obj = new JSONObject();

                obj.put("id", notificationId);

                notificationsJson.put(obj);
            }

            messageJson.put("notifications", notificationsJson);
        } catch (JSONException e) {
            Log.e(Message.class.getSimpleName(), "Error building json: " + e.getLocalizedMessage());
        }

        return messageJson;
    }


    /**
     * Creates a Message from a Parcelable.
     *
     * @param in the Parcelable representing the Message.
     */
    private Message(Parcel in) {
        this.title = in.readString();
        this.messageID = in.readString();
        this.text = in.readString();
        this.appId = in.readString();
        this.type = in.readString();
        this.contentURL = in.readString();
        // The read order must match writeToParcel exactly. Note that mediaURL comes before
        // imageURL here and in writeToParcel.
        this.mediaURL = in.readString();
        this.imageURL = in.readString();
        this.foregroundColour = in.readString();
        this.backgroundColour = in.readString();
        this.shareable = in.readByte() != 0;
        this.read = in.readByte() != 0;

        this.notifications = new ArrayList<String>();

        in.readStringList(this.notifications);

        this.createdAt = new Date(in.readLong());
    }

    /**
     * Describe the kinds of Parcelable objects in this instance.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcelable CREATOR to allow Message to be created.
     */
    public static final Parcelable.Creator<Message> CREATOR
            = new Parcelable.Creator<Message>() {
        public Message createFromParcel(Parcel in) {
            return new Message(in);
        }

        public Message[] newArray(int size) {
            return new Message[size];
        }
    };
    /**
     * Parcelable writeToParcel call. For passing this object in a Parcelable.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString( this.title );
        dest.writeString( this.messageID );
        dest.writeString( this.text );
        dest.writeString( this.appId );
        dest.writeString( this.type );
        dest.writeString( this.contentURL );
        dest.writeString( this.mediaURL );
        dest.writeString( this.imageURL );
        dest.writeString( this.foregroundColour );
        dest.writeString( this.backgroundColour );
        dest.writeByte( (byte) (this.shareable ? 1 : 0 ) );
        dest.writeByte( (byte) (this.read ? 1 : 0 ) );
        dest.writeStringList(this.notifications);
        // Throws a NullPointerException if createdAt is null; every constructor sets it.
        dest.writeLong(this.createdAt.getTime());
    }

    public String getTitle() {
        return this.title;
    }

    public String getMessageID() {
        return this.messageID;
    }

    public String getContentURL() {
        return this.contentURL;
    }

    public String getImageURL(){
        // Never returns null. A missing image URL becomes "", which makes new URL(...) fail with
        // MalformedURLException.
        return this.imageURL == null ? "" : this.imageURL;
    }

    public String getText() {
        return this.text;
    }

    /**
     * Method to get the date the message was sent
     * @return the creation date
     */
    public Date getCreatedAt() {
        return this.createdAt;
    }

    public String getType() {
        return this.type;
    }

    public String getMediaURL(){
        return this.mediaURL;
    }

    public boolean isShareable() {
        return shareable;
    }

    protected String getForegroundColour() {
        return this.foregroundColour;
    }

    protected String getBackgroundColour() {
        return this.backgroundColour;
    }

    public boolean isRead() {
        return read;
    }

    protected void setRead(boolean read) {
        this.read = read;
    }

    protected ArrayList<String> getNotifications() {
        return this.notifications;
    }

    @Override
    public int compareTo(@NonNull Message another) {
        // Messages without a date compare as equal. Otherwise they order by creation time, oldest
        // first.
        if (this.getCreatedAt() != null && another.getCreatedAt() != null)
            return this.getCreatedAt().compareTo(another.getCreatedAt());
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        if ((obj == null) || !(obj instanceof Message)) {
            return false;
        }

        if ( obj == this ){
            return true;
        }
        // Equality is decided by hash alone, so two different messages whose hashes collide count
        // as equal.
        return this.hashCode() == obj.hashCode();
    }

    @Override
    public int hashCode(){
        // Standard 31-multiplier hash over every field. Changing the field set changes both equals
        // and hashCode.
        int result = 17;
        result = 31 * result + (title == null ? 0 : title.hashCode());
        result = 31 * result + (messageID == null ? 0 : messageID.hashCode());
        result = 31 * result + (text == null ? 0 : text.hashCode());
        result = 31 * result + (appId == null ? 0 : appId.hashCode());
        result = 31 * result + (type == null ? 0 : type.hashCode());
        result = 31 * result + (contentURL == null ? 0 : contentURL.hashCode());
        result = 31 * result + (mediaURL == null ? 0 : mediaURL.hashCode());
        result = 31 * result + (imageURL == null ? 0 : imageURL.hashCode());
        result = 31 * result + (foregroundColour == null ? 0 : foregroundColour.hashCode());
        result = 31 * result + (backgroundColour == null ? 0 : backgroundColour.hashCode());
        result = 31 * result + (shareable ? 1 : 0);
        result = 31 * result + (read ? 1 : 0);
        result = 31 * result + (notifications == null ? 0 : notifications.hashCode());
        result = 31 * result + (createdAt == null ? 0 : createdAt.hashCode());
        return result;
    }
}
