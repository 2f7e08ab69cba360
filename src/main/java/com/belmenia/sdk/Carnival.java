/*
 * Carnival is a singleton created on first use whose static methods write its fields or pass work
 * to WebServicesHelper, EventTracker, Device and Message. Network callbacks are wrapped so that a
 * null caller handler is simply skipped. startEngine must run first, because it stores the
 * application context and app key. Until then, setNotificationIcon and setUniqueId keep their
 * values in fields, and startEngine later moves them into shared preferences or a new Device. A
 * non-null context is the only "started" flag, and stopEngine drops the instance, so the next
 * getInstance returns a fresh, unstarted one.
 */
package com.belmenia.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
 * Main SDK class
 */
public class Carnival
{

	/**
	 * Lets the app decide whether an in-app notification should be presented.
	 */
	public interface OnInAppNotificationDisplayListener
	{
		/**
		 * The listener is stored on the singleton by setOnInAppNotificationDisplayListener and
		 * read back through getOnInAppNotificationDisplayListener, so it is lost when stopEngine
		 * clears the instance.
		 */
		boolean shouldPresentInAppNotification(Message msg);
	}

	/**
	 * Created by the first getInstance call and set back to null by stopEngine.
	 */
	private static Carnival instance;

	private OnInAppNotificationDisplayListener inAppDelegate;


	private String appKey;
	private Context applicationContext;
	/**
	 * Read through getNotificationClassOverride; setNotificationClassOverride stores whatever
	 * class it is given.
	 */
	private Class<? extends GcmIntentService> notificationReceiver = GcmIntentService.class;
	/**
	 * Zero means no icon was chosen before start, so startEngine writes nothing to preferences for
	 * it.
	 */
	private int notificationIcon = 0;
	/**
	 * Holds an ID given to setUniqueId before startEngine; startEngine hands it to a new Device.
	 */
	private String uniqueId;

	/**
	 * Keyed by message ID, so a later message with the same ID replaces the earlier entry; it is
	 * filled only by getMessages.
	 */
	private HashMap<String, Message> messageCache = new HashMap<>();

	protected static final String NOTIFICATION_ICON = "com.belmenia.sdk.NotificationIcon";


	private Carnival()
	{

	}

	protected static Carnival getInstance()
	{
		if (instance == null)
		{
			instance = new Carnival();
		}
		return instance;
	}

	/**
	 * Before start the icon waits in the field; after start it goes straight to preferences under
	 * NOTIFICATION_ICON, and the field is left as it was.
	 */
	public static void setNotificationIcon(int iconID)
	{
		Context appContext = getInstance().getApplicationContext();
		if (appContext == null)
		{
			// We have not been init'd so we assume that we are setting this before the app has been init'd
			getInstance().notificationIcon = iconID;
		}
		else
		{
			SharedPreferences.Editor appSharedPrefsEditor = getNotificationPrefsEditor();
			appSharedPrefsEditor.putInt(NOTIFICATION_ICON, iconID);
			// commit writes synchronously, so the icon is in preferences by the time this method
			// returns.
			appSharedPrefsEditor.commit();
		}
	}

	public static void setNotificationResponder(Intent intent)
	{
		// This is a static field on GcmIntentService, so it applies whether or not the engine has
		// been started.
		GcmIntentService.notificationResponder = intent;
	}

	public static void setNotificationClassOverride(Class<? extends GcmIntentService> customNotificationReceiverClass)
	{
		// If custom receiver is not set, use the default one which is GcmIntentService.
		getInstance().notificationReceiver = customNotificationReceiverClass;
	}

	/**
	 * Checks run in order: null context, null key, then length, so a 39-character key fails with
	 * the length message. The application context, not the passed one, is what the singleton
	 * keeps.
	 */
	public static void startEngine(Context context, String senderId, String appKey)
	{
		if (context == null)
		{
			throw new IllegalArgumentException("context cannot be null");
		}

		if (appKey == null)
		{
			throw new IllegalArgumentException("app key cannot be null");
		}
		if (appKey.length() != 40)
		{
			throw new IllegalArgumentException("app key has to be 40 characters long");
		}
		getInstance().appKey = appKey;
		getInstance().applicationContext = context.getApplicationContext();

		// Event tracking starts only on API level 14 and above; below that, logEvent still queues
		// events, but tracking is never started.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			EventTracker tracker = EventTracker.getInstance();
			tracker.startTracking(context);
		}

		// Moves a pending icon into preferences now that a context exists to open them.
		if (getInstance().notificationIcon != 0)
		{
			SharedPreferences.Editor appSharedPrefsEditor = getNotificationPrefsEditor();
			appSharedPrefsEditor.putInt(NOTIFICATION_ICON, getInstance().notificationIcon);
			appSharedPrefsEditor.commit();
		}

		if (getInstance().uniqueId != null)
		{
			Device emptyDevice = new Device();
			emptyDevice.setUniqueId(getInstance().uniqueId);
		}

		// The token request comes last, after the key and context are stored. senderId is passed
		// on unchecked.
		WebServicesHelper.getGCMToken(context, senderId);
	}

	/**
	 * Same as the other overload with the arguments in a different order.
	 */
	@Deprecated
	public static void startEngine(String senderId, String appKey, Context context)
	{
		startEngine(context, senderId, appKey);
	}

	public static void setOnInAppNotificationDisplayListener(OnInAppNotificationDisplayListener listener)
	{
		Carnival carnival = getInstance();
		if (carnival != null)
		{
			carnival.inAppDelegate = listener;
		}
	}
	protected static OnInAppNotificationDisplayListener getOnInAppNotificationDisplayListener()
	{
		Carnival carnival = getInstance();
		if (carnival != null)
		{
			return carnival.inAppDelegate;
		}
		return null;
	}

	public static void updateLocation(Location location)
	{
		WebServicesHelper.postLocation(location);
	}

	/*
		Description:
			Sets the carnival user id.

		Calls WebServicesHelper
	*/
	public static void setUserId(@Nullable String userId, @Nullable final CarnivalHandler<Void> handler)
	{
		// Both a null ID and a null handler are forwarded unchanged.
		WebServicesHelper.putUserId(userId, handler);
	}

	public static void getTags(final TagsHandler responseHandler)
	{
		getTagsWithResponse(responseHandler);
	}

	public static int getUnreadMessageCount()
	{
		return Message.getUnreadMessageCount();
	}


	public static String getDeviceId()
	{
		Device device = new Device();
		return device.getDeviceId();
	}

	/**
	 * On success every returned message is cached before the handler runs, so the handler can
	 * already look up cached messages; on failure the cache is left unchanged.
	 */
	public static void getMessages(@Nullable final MessagesHandler messagesHandler)
	{
		WebServicesHelper.getMessages(new WebServicesHelper.MessagesResponseHandler()
		{
			@Override
			public void onSuccess(int statusCode, ArrayList<Message> messages)
			{
				Carnival carnival = Carnival.getInstance();
				for (Message message : messages)
				{
					carnival.putCachedMessage(message);
				}
				if (messagesHandler != null)
				{
					messagesHandler.onSuccess(messages);
				}
			}

			@Override
			public void onFailure(int statusCode, Error error)
			{
				if (messagesHandler != null)
				{
					messagesHandler.onFailure(error);
				}
			}
		});
	}

	public static void logEvent(@Nullable String eventName)
	{
		// A null or empty name is dropped without any event or error.
		if (!TextUtils.isEmpty(eventName))
		{
			CustomEvent customEvent = new CustomEvent(eventName);
			EventTracker tracker = EventTracker.getInstance();
			tracker.putEvent(customEvent);
		}
	}

	public static void registerMessageImpression(CarnivalImpressionType impressionType, @Nullable Message message)
	{
		if (message == null)
		{
			return;
		}
		// The event name is the impression's numeric code as text, for example "2001" for
		// IMPRESSION_TYPE_DETAIL_VIEW.
		SessionEvent impressionEvent = new SessionEvent(String.valueOf(impressionType.getCode()));
		impressionEvent.setMessageId(message.getMessageID());
		EventTracker tracker = EventTracker.getInstance();
		tracker.putEvent(impressionEvent);
	}

	/**
	 * A null message becomes a one-element list holding null, which passes the empty check in
	 * setMessagesRead and is skipped by its read-flag loop, but is still passed on to the request.
	 */
	public static void setMessageRead(@Nullable Message message, @Nullable final MessagesReadHandler handler)
	{
		ArrayList<Message> messages = new ArrayList<>();
		messages.add(message);
		setMessagesRead(messages, handler);
	}

	public static void setMessagesRead(@Nullable List<Message> messages, @Nullable final MessagesReadHandler handler)
	{
		// For a null or empty list nothing is sent and the handler is never called.
		if (messages == null || messages.isEmpty())
		{
			return;
		}
		for (Message message : messages)
		{
			if (message != null)
			{
				// Messages are flagged read locally before the request, so the flag stays true
				// even if the request fails.
				message.setRead(true);
			}
		}
		WebServicesHelper.postMessagesMarkAsRead(messages, new WebServicesHelper.GenericResponseHandler()
		{
			@Override
			public void onSuccess(int statusCode)
			{
				if (handler != null)
				{
					handler.onSuccess();
				}
			}

			@Override
			public void onFailure(int statusCode, Error error)
			{
				if (handler != null)
				{
					handler.onFailure(error);
				}
			}
		});
	}

	public static void deleteMessage(@Nullable Message message, @Nullable final MessageDeletedHandler handler)
	{
		// For a null message nothing is sent and the handler is not called.
		if (message == null)
		{
			return;
		}
		WebServicesHelper.deleteMessage(message.getMessageID(), new WebServicesHelper.GenericResponseHandler()
		{
			@Override
			public void onSuccess(int statusCode)
			{
				if (handler != null)
				{
					handler.onSuccess();
				}
			}

			@Override
			public void onFailure(int statusCode, Error error)
			{
				if (handler != null)
				{
					handler.onFailure(error);
				}
			}
		});
	}

	/*
		Gets tags for the current user.

		responseHandler:  Callback object to be invoked after completion of request.  Can
							be set to null, but cannot be left off.
	 */
	public static void getTagsWithResponse(final TagsHandler responseHandler)
	{
		WebServicesHelper.getTags(new WebServicesHelper.DeviceResponseHandler()
		{
			@Override
			public void onSuccess(int statusCode, Device device)
			{
				// The handler receives the tags of the Device that the response carries.
				if (responseHandler != null) responseHandler.onSuccess(device.getTags());
			}

			@Override
			public void onFailure(int statusCode, Error errorData)
			{
				if (responseHandler != null) responseHandler.onFailure(errorData);
			}
		});
	}

	/*
		Sets tags for the current user.  The tags currently on the device will be replaced by the contents of
		this input array.

		tags:  	Tags represented as strings
		responseHandler:  Callback object to be invoked after completion of request.  To leave this input off,
							just invoke setTags.
	 */
	public static void setTagsWithResponse(List<String> tags, final TagsHandler responseHandler)
	{
		WebServicesHelper.setTags(tags, new WebServicesHelper.DeviceResponseHandler()
		{
			@Override
			public void onSuccess(int statusCode, Device device)
			{
				if (responseHandler != null) responseHandler.onSuccess(device.getTags());
			}

			@Override
			public void onFailure(int statusCode, Error errorData)
			{
				if (responseHandler != null) responseHandler.onFailure(errorData);
			}
		});
	}

	public static void setTags(List<String> tags)
	{
		// Sends the tags with no callback.
		setTagsWithResponse(tags, null);
	}

	public static void setAttribute(String name, String value)
	{
		setAttribute(name, value, null);
	}

	public static void setAttribute(String name, String value, @Nullable final AttributesHandler handler)
	{
		// The attribute carries its value's class next to the value, so the type survives even for
		// a null value; the Integer, Float and Boolean overloads follow the same pattern.
		final Device.Attribute attribute = new Device.GenericAttribute<>(value, String.class);
		WebServicesHelper.putAttributesOnDevice(name, attribute, new WebServicesHelper.DeviceResponseHandler()
		{
			@Override
			public void onSuccess(int statusCode, Device device)
			{
				if (handler != null) handler.onSuccess();
			}

			@Override
			public void onFailure(int statusCode, Error errorData)
			{
				if (handler != null) handler.onFailure(errorData);
			}
		});
	}

	/**
	 * Each overload without a handler passes null, and the static type of value picks the matching
	 * three-argument form.
	 */
	public static void setAttribute(String name, Integer value)
	{
		setAttribute(name, value, null);
	}

	public static void setAttribute(String name, Integer value, @Nullable final AttributesHandler handler)
	{
		final Device.Attribute attribute = new Device.GenericAttribute<>(value, Integer.class);
		WebServicesHelper.putAttributesOnDevice(name, attribute, new WebServicesHelper.DeviceResponseHandler()
		{
			@Override
			public void onSuccess(int statusCode, Device device)
			{
				if (handler != null) handler.onSuccess();
			}

			@Override
			public void onFailure(int statusCode, Error errorData)
			{
				if (handler != null) handler.onFailure(errorData);
			}
		});

	}

	public static void setAttribute(String name, Float value)
	{
		setAttribute(name, value, null);
	}

	public static void setAttribute(String name, Float value, @Nullable final AttributesHandler handler)
	{
		final Device.Attribute attribute = new Device.GenericAttribute<>(value, Float.class);
		WebServicesHelper.putAttributesOnDevice(name, attribute, new WebServicesHelper.DeviceResponseHandler()
		{
			@Override
			public void onSuccess(int statusCode, Device device)
			{
				if (handler != null) handler.onSuccess();
			}

			@Override
			public void onFailure(int statusCode, Error errorData)
			{
				if (handler != null) handler.onFailure(errorData);
			}
		});
	}

	public static void setAttribute(String name, Date value)
	{
		setAttribute(name, value, null);
	}

	public static void setAttribute(String name, Date value, @Nullable final AttributesHandler handler)
	{
		// Dates use their own DateAttribute rather than GenericAttribute.
		final Device.Attribute attribute = new Device.DateAttribute(value);
		WebServicesHelper
				.putAttributesOnDevice(name, attribute, new WebServicesHelper.DeviceResponseHandler()
				{
					@Override
					public void onSuccess(int statusCode, Device device)
					{
						if (handler != null) handler.onSuccess();
					}

					@Override
					public void onFailure(int statusCode, Error errorData)
					{
						if (handler != null) handler.onFailure(errorData);
					}
				});
	}

	public static void setAttribute(String name, Boolean value)
	{
		setAttribute(name, value, null);
	}

	public static void setAttribute(String name, Boolean value, @Nullable final AttributesHandler handler)
	{
		final Device.Attribute attribute = new Device.GenericAttribute<>(value, Boolean.class);
		WebServicesHelper.putAttributesOnDevice(name, attribute, new WebServicesHelper.DeviceResponseHandler()
		{
			@Override
			public void onSuccess(int statusCode, Device device)
			{
				if (handler != null) handler.onSuccess();
			}

			@Override
			public void onFailure(int statusCode, Error errorData)
			{
				if (handler != null) handler.onFailure(errorData);
			}
		});
	}

	public static void removeAttribute(final String name)
	{
		removeAttribute(name, null);
	}

	/**
	 * Removal reads the device first to find the attribute's stored type, then posts that device
	 * with this attribute set to a null value of that same type.
	 */
	public static void removeAttribute(final String name, @Nullable final AttributesHandler handler)
	{
		// Removal needs two requests, a device read and then a device post, and the handler is
		// called only after the second one finishes.
		WebServicesHelper.getDevice(new WebServicesHelper.DeviceResponseHandler()
		{
			@Override
			public void onSuccess(int statusCode, Device device)
			{
				Device.Attribute attributeToRemove = device.getAttribute(name);
				Device.Attribute newValue = null;
				// If the attribute is not on the device, there is nothing to remove, and the
				// handler is told of success.
				if (attributeToRemove != null)
				{
					// Types are compared by class identity, so only the five exact classes are
					// recognised; a subclass of one of them counts as unsupported.
					if (attributeToRemove.getType() == Date.class)
					{
						newValue = new Device.DateAttribute(null);
					}
					else if (attributeToRemove.getType() == String.class)
					{
						newValue = new Device.GenericAttribute<>(null, String.class);
					}
					else if (attributeToRemove.getType() == Integer.class)
					{
						newValue = new Device.GenericAttribute<>(null, Integer.class);
					}
					else if (attributeToRemove.getType() == Float.class)
					{
						newValue = new Device.GenericAttribute<>(null, Float.class);
					}
					else if (attributeToRemove.getType() == Boolean.class)
					{
						newValue = new Device.GenericAttribute<>(null, Boolean.class);
					}

					// A null value here means the stored type matched none of the five branches.
					if (newValue != null)
					{
						device.setAttribute(name, newValue);
						WebServicesHelper.postDevice(device, new WebServicesHelper.DeviceResponseHandler()
						{
							@Override
							public void onSuccess(int statusCode, Device device)
							{
								if (handler != null) handler.onSuccess();
							}

							@Override
							public void onFailure(int statusCode, Error error)
							{
								if (handler != null) handler.onFailure(error);
							}
						});
					}
					else if (handler != null)
					{
						// For example, an attribute stored as Long reports "Type Long is not
						// supported. Attribute must be of type Date, String, Integer, Float, or
						// Boolean".
						String attributeType = attributeToRemove.getType().getSimpleName();
						handler.onFailure(new Error(new IllegalStateException("Type " + attributeType + " is not supported. Attribute must be of type Date, String, Integer, Float, or Boolean")));
					}
				}
				else if (handler != null)
				{
					handler.onSuccess();
				}
			}

			@Override
			public void onFailure(int statusCode, Error error)
			{
				if (handler != null) handler.onFailure(error);
			}
		});
	}

	public static void setUniqueId(String newUniqueId)
	{
		Context appContext = getInstance().getApplicationContext();
		// Before startEngine there are no preferences yet, so the ID is kept in memory and
		// startEngine stores it locally on a Device. After start it is sent with
		// WebServicesHelper.putUniqueId.
		if (appContext == null)
		{
			getInstance().uniqueId = newUniqueId;
		}
		else
		{
			WebServicesHelper.putUniqueId(newUniqueId);
		}
	}

	protected Class getNotificationClassOverride()
	{
		return notificationReceiver;
	}

	protected String getAppKey() { return appKey; }

	protected Context getApplicationContext() { return applicationContext; }


	protected void updateMessagesCache()
	{
		getMessages(null);
	}

	/**
	 * Returns null for an unknown ID, for a null ID, or before getMessages has succeeded.
	 */
	protected Message getCachedMessage(@Nullable String id)
	{
		return messageCache.get(id);
	}

	protected void putCachedMessage(Message message)
	{
		messageCache.put(message.getMessageID(), message);
	}


	/**
	 * startEngine sets the context and stopEngine drops the whole instance, so this is false
	 * before start and again after stop.
	 */
	protected Boolean isStarted()
	{
		return getApplicationContext() != null;
	}

	/**
	 * The context must be non-null here; both callers reach this only after a context exists.
	 */
	private static SharedPreferences.Editor getNotificationPrefsEditor()
	{
		Context appContext = getInstance().getApplicationContext();
		SharedPreferences appSharedPrefs = appContext.getSharedPreferences(Global.PREFS_KEY, Context.MODE_PRIVATE);
		return appSharedPrefs.edit();
	}

	/**
	 * Tracking is stopped with the stored context before the instance is dropped; cached messages,
	 * the listener and any pending icon or ID go with it, and the Device cache is cleared as well.
	 */
	protected static void stopEngine()
	{
		if (instance != null)
		{
			EventTracker.getInstance().stopTracking(instance.getApplicationContext());
			instance = null;
			Device.clearCache();
		}
	}

	private static String debugInfo()
	{
		StringBuilder stringBuilder = new StringBuilder();
		Device cached = Device.fromCache();
		Device live = new Device();

		try
		{
			// Builds a four-line report, with the cached Device as JSON indented by two spaces; a
			// JSONException leaves only the lines appended before it was thrown.
			stringBuilder.append("Endpoint: ").append(Global.getBaseURL()).append("\n")
					.append("App ID: ").append(getInstance().getAppKey()).append("\n")
					.append("Device ID: ").append(live.getDeviceId() != null ? live.getDeviceId() : "No Device ID").append("\n")
					.append("Device: ").append((cached != null ? cached.toJson().toString(2) : "No cached Device"));
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return stringBuilder.toString();
	}

	private static void testInAppMessage(Activity activity)
	{
		// The message view is built on the activity's decor view and shown with an empty Message.
		View rootView = activity.getWindow().getDecorView();
		MessageViewController testMessage = new MessageViewController(rootView);
		testMessage.setMessage(new Message());
		testMessage.show();
	}

	/**
	 * In each handler interface below, the wrappers above call exactly one of the two methods per
	 * request, and only when the handler is non-null.
	 */
	public interface MessagesHandler
	{
		void onSuccess(ArrayList<Message> messages);

		void onFailure(Error error);
	}

	public interface MessagesReadHandler
	{
		void onSuccess();

		void onFailure(Error error);
	}

	public interface MessageDeletedHandler
	{
		void onSuccess();

		void onFailure(Error error);
	}


	public interface AttributesHandler
	{
		void onSuccess();

		void onFailure(Error error);
	}

	// Called after a getTags or setTags request succeeds or fails:
	public interface TagsHandler
	{
		void onSuccess(List<String> tags);

		void onFailure(Error error);
	}

	// Called after various request succeed or fail:
	public interface CarnivalHandler<T>
	{
		void onSuccess(T success);

		void onFailure(Error error);
	}

	public static final String ACTION_MESSAGE_COUNT_UPDATE = "com.belmenia.sdk.MESSAGE_COUNT_UPDATE";
	public static final String ACTION_MESSAGE_READ = "com.belmenia.sdk.MESSAGE_READ";
	public static final String EXTRA_UNREAD_MESSAGE_COUNT = "UNREAD_MESSAGE_COUNT";
	public static final String EXTRA_MESSAGE_ID = "com.belmenia.sdk.MESSAGE_ID";
	public static final String EXTRA_MESSAGE_TYPE = "com.belmenia.sdk.MESSAGE_TYPE";
}
