/*
 * IntentService started by the notification tap set up in PushNotificationManager's JSObject
 * overload. On its worker thread it copies the tap's extras into a broadcast with
 * ACTION_NOTIFICATION_PRESSED for receivers in the app.
 */
package de.priratra.gcm;

import android.app.IntentService;
import android.content.Intent;

public class NotificationPressedService extends IntentService {

	
	/**
	 * Intent-Action, unter der das Drücken einer Benachrichtigung weitergemeldet wird
	 */
	public static final String ACTION_NOTIFICATION_PRESSED = "de.priratra.gcm.action.NOTIFICATION_PRESSED";
	
	public NotificationPressedService() {
		super("NotificationPressedService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// getExtras is assumed non-null. Missing string keys come through as null, and a missing
		// show_dialog becomes false.
		String title = intent.getExtras().getString("title");
		String message = intent.getExtras().getString("message");
		String id = intent.getExtras().getString("push_id");
		Boolean show_dialog = intent.getExtras().getBoolean("show_dialog");
		String package_name = intent.getExtras().getString("package_name");
		Intent myIntent = new Intent(ACTION_NOTIFICATION_PRESSED);
		myIntent.putExtra("title", title);
		myIntent.putExtra("message", message);
		myIntent.putExtra("push_id", id);
		myIntent.putExtra("show_dialog", show_dialog);
		myIntent.putExtra("package_name", package_name);
		// action_string carries the notification's action object as JSON text, unchanged.
		myIntent.putExtra("action_string", intent.getExtras().getString("action_string"));
		getApplicationContext().sendBroadcast(myIntent);
	}
}
