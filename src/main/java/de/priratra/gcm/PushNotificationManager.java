/*
 * Singleton that posts system notifications in two ways. The JSObject overload routes a tap to
 * NotificationPressedService with the push fields as extras. The MyPushNotification overload opens
 * a given activity with copied extras. Both share the static notificationid, which serves as both
 * the notification id and the PendingIntent request code and cycles from 1 to 10. So at most ten
 * notifications coexist, and the eleventh replaces the first.
 */
package de.priratra.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.Html;

import de.priratra.json.JSObject;

import java.util.Set;

public class PushNotificationManager {
	
	private static PushNotificationManager instance = null;
	private NotificationManager mNotificationManager;
	/**
	 * Static, so both overloads draw from the same cycle of ids.
	 */
	private static int notificationid = 1;
	
	public synchronized static PushNotificationManager getInstance(){
		if(instance == null)
			instance = new PushNotificationManager();
		return instance;
	}

	/**
	 * Reads the keys title, message, id and show_dialog, plus action, which must be a JSObject.
	 */
	public void sendNotification(JSObject pushnotification, Context context, int icon_res_id) {
		mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		Intent in = new Intent(context, NotificationPressedService.class);
		in.putExtra("title", (String)pushnotification.get("title"));
		// The value goes through its string form, so only text equal to "true" in any letter case
		// gives true. Example: a missing value gives "null", which gives false.
		in.putExtra("show_dialog", Boolean.valueOf(""+pushnotification.get("show_dialog")));
		in.putExtra("message", (String)pushnotification.get("message"));
		// The push's "id" field travels as the "push_id" extra that NotificationPressedService
		// reads.
		in.putExtra("push_id", (String)pushnotification.get("id"));
		try {
		     // On failure the trace is only printed and the package_name extra is left out.
		     PackageInfo packageInfo = context.getApplicationContext().getPackageManager().getPackageInfo(context.getApplicationContext().getPackageName(), PackageManager.GET_CONFIGURATIONS);
		     String packageName = packageInfo.packageName;
		     in.putExtra("package_name", packageName);
		    } catch (PackageManager.NameNotFoundException e) {
		     e.printStackTrace();
		 }
		in.putExtra("action_string", ((JSObject)pushnotification.get("action")).toString());
		in.setFlags(0);
		// FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
		// request code. Because the codes cycle, each of up to ten live notifications keeps its
		// own extras.
		PendingIntent contentIntent = PendingIntent.getService(context, notificationid,
                in, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder mBuilder =  new NotificationCompat.Builder(context)
            .setSmallIcon(icon_res_id)
            .setContentTitle(Html.fromHtml((String)pushnotification.get("title")))
            .setStyle(new NotificationCompat.BigTextStyle().bigText(Html.fromHtml((String)pushnotification.get("message"))))
            .setContentText((String)pushnotification.get("message"));
		mBuilder.setDefaults(Notification.DEFAULT_ALL);
		mBuilder.setContentIntent(contentIntent);
		
		Notification notification = mBuilder.build();
		// Auto-cancel removes the notification when it is tapped.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		mNotificationManager.notify(notificationid, notification);
		notificationid += 1;
		// Example: after posting with id 10, the counter becomes 11, which wraps to 1. The next
		// post then reuses id 1 and replaces that notification.
		if(notificationid > 10)
			notificationid = 1;
	}
	
	public void sendNotification(MyPushNotification pn,Context context,Class act, int iconResID, String appName, Bundle extras){
		mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		String pushtitle = "";
		// A null or empty title falls back to the app name.
		if(pn.getTitle() == null || pn.getTitle().isEmpty()){
			pushtitle = appName;
		}else{
			pushtitle = pn.getTitle();
		}
		Intent in = new Intent(context, act);
		if(extras != null){
			Set<String> keys = extras.keySet();
			for(String key : keys){
				Object value = extras.get(key);
				// Only Boolean, String, Integer, Float and Double values are copied. Extras of any
				// other type are dropped.
				if(value instanceof Boolean)
					in.putExtra(key, (Boolean)value);
				else if(value instanceof String)
					in.putExtra(key, (String)value);
				else if(value instanceof Integer)
					in.putExtra(key, (Integer)value);
				else if(value instanceof Float)
					in.putExtra(key, (Float)value);
				else if(value instanceof Double)
					in.putExtra(key, (Double)value);
			}
		}
		// If the target activity already sits on top of its task it is reused and gets the intent
		// through onNewIntent. With CLEAR_TOP, activities above an existing instance are finished.
		in.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(context, notificationid,
                in, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder mBuilder =  new NotificationCompat.Builder(context)
            .setSmallIcon(iconResID)
            .setContentTitle(Html.fromHtml(pushtitle))
            .setStyle(new NotificationCompat.BigTextStyle().bigText(Html.fromHtml(pn.getMessage())))
            .setContentText(pn.getMessage());
		mBuilder.setDefaults(Notification.DEFAULT_ALL);
		mBuilder.setContentIntent(contentIntent);
		
		Notification notification = mBuilder.build();
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		mNotificationManager.notify(notificationid, notification);
		notificationid += 1;
		if(notificationid > 10)
			notificationid = 1;
	}
}
