/*
 * Turns each incoming cloud message whose "message" value is not blank into a system notification,
 * and keeps a launcher badge count and a list of remembered texts in application preferences.
 * onMessageReceived reads the stored count and raises it through updateBadgeCount. It then builds
 * the notification with a launch intent that carries the message data, hands those extras to the
 * PushNotificationManager singleton as the active notification, and posts it under a fresh id from
 * uniqid. The static helpers share the preference keys below, so clearBadgeCount resets both the
 * stored count and the remembered texts. Subclasses choose badge counting and grouping through the
 * constructors.
 */
package com.quarofen.pushnotifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GcmListenerService;
import com.quarofen.core.touch.utils.AppUtils;
import com.quarofen.core.touch.utils.ApplicationPreferences;
import com.quarofen.core.touch.utils.ContextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.apache.commons.lang3.StringUtils;

public abstract class PushNotificationIntentService extends GcmListenerService {

	protected static final int MERGE_GROUP_ID = 1337;
	/**
	 * Each key is the application package name plus a suffix, so a package a.b stores its count
	 * under "a.b.badge.count".
	 */
	protected static final String BADGE_COUNT_KEY = AppUtils.getApplicationPackageName() + ".badge.count";
	protected static final String CONTENT_TEXT_KEY = AppUtils.getApplicationPackageName() + ".content-text";
	protected static final String MERGE_GROUP_KEY = AppUtils.getApplicationPackageName() + ".group.key";
	/**
	 * Process-wide source of notification ids shared by every instance; it starts at 0 each time
	 * the class is loaded in a new process.
	 */
	private static final AtomicInteger counter = new AtomicInteger();
	/**
	 * When true, each shown notification raises the stored and launcher badge count by one.
	 */
	protected boolean _supportBadgeCount;
	/**
	 * When true, shown notifications are put in one group keyed by MERGE_GROUP_KEY.
	 */
	protected boolean _mergeMultipleNotifications;

	/**
	 * Push notification service for application
	 * 
	 * @param supportBadgeCount
	 *            - (true = maintain notification counter, false = do no
	 *            maintain this counter)
	 */
	public PushNotificationIntentService(boolean supportBadgeCount) {
		this(supportBadgeCount, false);
	}

	/**
	 * Push notification service for application
	 * 
	 * @param supportBadgeCount
	 *            - (true = maintain notification counter, false = do no
	 *            maintain this counter)
	 * @param mergeMultipleNotifications
	 *            - merge multiple push notifications
	 */
	public PushNotificationIntentService(boolean supportBadgeCount, boolean mergeMultipleNotifications) {
		_supportBadgeCount = supportBadgeCount;
		_mergeMultipleNotifications = mergeMultipleNotifications;
	}

	public static void clearBadgeCount(Context context) {
		updateBadgeCount(context, 0);
		clearRememberedContentText();
	}

	/**
	 * The count is written even when it is zero or negative, but for such values the launcher
	 * badge is removed instead of shown; a null context skips both the write and the badge.
	 */
	public static void updateBadgeCount(Context context, int newBadgeCount) {
		if (context != null) {
			ApplicationPreferences.setIntegerForKey(newBadgeCount, BADGE_COUNT_KEY);

			if (newBadgeCount <= 0) {
				ShortcutBadger.with(context).remove();
			} else {
				ShortcutBadger.with(context).count(newBadgeCount);
			}
		}
	}

	/**
	 * Same as the two-argument form, then appends contentTextToRemember to the remembered list;
	 * with a null context nothing at all is stored.
	 */
	public static void updateBadgeCount(Context context, int newBadgeCount, String contentTextToRemember) {
		if (context != null) {
			ApplicationPreferences.setIntegerForKey(newBadgeCount, BADGE_COUNT_KEY);

			if (newBadgeCount <= 0) {
				ShortcutBadger.with(context).remove();
			} else {
				ShortcutBadger.with(context).count(newBadgeCount);
			}

			saveContentTextToRemember(contentTextToRemember);
		}
	}

	public static void saveContentTextToRemember(String contentText) {
		// Arrays.asList in getRememberedContentTextList gives a fixed-size list, so it is copied
		// into an ArrayList before add.
		List<String> rememberedContentTextList = new ArrayList<String>(getRememberedContentTextList());
		rememberedContentTextList.add(contentText);

		// Stored as one comma-joined string, so remembered [a, b] plus c is saved as "a,b,c".
		ApplicationPreferences.setStringForKey(StringUtils.join(rememberedContentTextList, ","), CONTENT_TEXT_KEY);
	}

	public static List<String> getRememberedContentTextList() {
		String contentTextPreference = ApplicationPreferences.stringForKey(CONTENT_TEXT_KEY);

		// StringUtils.split treats runs of commas as one separator and drops empty entries, so
		// "a,,b" reads back as [a, b]; when nothing is stored the result is an empty list.
		return (contentTextPreference == null ? new ArrayList<String>() : Arrays.asList(StringUtils.split(
				contentTextPreference, ",")));
	}

	public static void clearRememberedContentText() {
		ApplicationPreferences.removePreferenceForKey(CONTENT_TEXT_KEY);
	}

	public static int getBadgeCount() {
		return ApplicationPreferences.integerForKey(BADGE_COUNT_KEY);
	}

	public static void cancelAllNotifications() {
		NotificationManager manager = (NotificationManager) ContextUtils.getInstance().getCurrentActivityContext()
				.getSystemService(Context.NOTIFICATION_SERVICE);

		if (manager != null) {
			manager.cancelAll();
		}
	}

	public static int uniqid() {
		// Returns 0, 1, 2, ... in call order, so notifications never replace one another; the
		// atomic counter keeps ids distinct across threads, and past Integer.MAX_VALUE it wraps to
		// negative values.
		return counter.getAndIncrement();
	}

	@Override
	public void onMessageReceived(String from, Bundle data) {
		// A null bundle, or a bundle whose message is blank, produces no notification and leaves
		// the badge count unchanged.
		if (data != null) {
			NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			CharSequence contentTitle = AppUtils.getApplicationName();
			CharSequence contentText = data.getString("message");

			// Build the Notification
			NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
			// Looks up the drawable named ic_launcher in the application package at run time;
			// getIdentifier returns 0 when no such resource exists.
			int notificationAppIconId = getResources().getIdentifier("ic_launcher", "drawable",
					ContextUtils.getInstance().getApplicationContext().getPackageName());

			builder.setSmallIcon(notificationAppIconId);

			if (!StringUtils.isBlank(contentText)) {
				if (_supportBadgeCount) {
					// Read-then-write of the stored count: a stored 2 becomes 3, and the launcher
					// badge shows 3.
					updateBadgeCount(getApplicationContext(), getBadgeCount() + 1);
				}

				builder.setContentTitle(contentTitle);
				builder.setContentText(contentText);
				// DEFAULT_ALL has every bit set, so sound, vibration and lights are all on. The foreground
				// branch below may replace this.
				builder.setDefaults(Notification.DEFAULT_ALL);
				builder.setAutoCancel(true);

				if (_mergeMultipleNotifications) {
					// Organize notifications into a group
					builder.setGroup(MERGE_GROUP_KEY);
				}
				builder.setWhen(System.currentTimeMillis());

				// Launch intent of the application
				Intent notificationIntent = ContextUtils.getInstance().getApplicationContext().getPackageManager()
						.getLaunchIntentForPackage(ContextUtils.getInstance().getApplicationContext().getPackageName());
				// If the launch activity is already on top, it receives this intent through
				// onNewIntent instead of a new instance being created.
				notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				// Every key of the message data, plus intentFromNotification, rides on the launch
				// intent so the opened activity can read the payload.
				notificationIntent.putExtras(data);
				notificationIntent.putExtra("intentFromNotification", true);

				// set active push notification
				PushNotificationManager.getDefaultManager().setActivePushNotification(notificationIntent.getExtras());

				Random random = new Random();
				// PendingIntents that differ only in their extras count as the same one, so with
				// FLAG_UPDATE_CURRENT a shared request code would overwrite the extras of earlier
				// notifications; a random code makes such a clash unlikely.
				int requestCode = random.nextInt(Integer.MAX_VALUE);
				PendingIntent contentIntent = PendingIntent.getActivity(this, requestCode, notificationIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);

				builder.setContentIntent(contentIntent);

				// Foreground case, where the current activity is not paused: the defaults shrink
				// to lights and sound, and a vibrate pattern of a single zero gives no vibration.
				if (!ContextUtils.getInstance().isCurrentActivityPaused()) {
					// Set Sound and Light, without vibration
					int defaults = 0;
					defaults = defaults | Notification.DEFAULT_LIGHTS;
					defaults = defaults | Notification.DEFAULT_SOUND;

					builder.setDefaults(defaults).setVibrate(new long[] { 0 });
				}

				Notification notification = builder.build();

				/*
				 * Clear the notification once it's selected
				 */
				notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;

				// Background case: vibration stays in the defaults of the built notification.
				if (ContextUtils.getInstance().isCurrentActivityPaused()) {
					notification.defaults = notification.defaults | Notification.DEFAULT_VIBRATE;
				}

				// Each notification gets its own id
				mNotifyMgr.notify(uniqid(), notification);
			}
		}
	}
}
