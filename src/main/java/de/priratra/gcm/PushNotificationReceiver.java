/*
 * Broadcast receiver that rebroadcasts the incoming push's message, title and push_id under
 * ACTION_NOTIFICATION_RECEIVED, all inside onReceive.
 */
package de.priratra.gcm;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class PushNotificationReceiver extends WakefulBroadcastReceiver{

	/**
	 * Intent-Action, unter der eine empfangene Nachricht weitergemeldet wird
	 */
	public static final String ACTION_NOTIFICATION_RECEIVED = "de.priratra.gcm.action.NOTIFICATION_RECEIVED";

	@Override
	public void onReceive(Context context, Intent intent) {
		// Extras are assumed present. Missing keys are forwarded as null.
		String msg = intent.getExtras().getString("message");
		String title = intent.getExtras().getString("title");
		String id = intent.getExtras().getString("push_id");
		
		Intent myIntent = new Intent(ACTION_NOTIFICATION_RECEIVED);
		myIntent.putExtra("title", title);
		myIntent.putExtra("message", msg);
		myIntent.putExtra("push_id", id);
		context.sendBroadcast(myIntent);
	}
}
