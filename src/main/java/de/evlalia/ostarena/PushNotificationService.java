/*
 * Handles an incoming push by its id. The id is stored as "last_push_id", the notification content
 * is fetched from the backend with the saved API key, and a system notification is shown, after
 * which the stored id is cleared.
 */
package de.evlalia.ostarena;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import de.priratra.gcm.PushNotificationManager;
import de.priratra.json.JSONParser;
import de.priratra.json.JSONParserException;
import de.priratra.json.JSObject;

public class PushNotificationService extends IntentService {
	public PushNotificationService() {
		super("PushnotificationService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String push_id = intent.getExtras().getString("push_id");
		
		final SharedPreferences prefs = this.getSharedPreferences("PREF_PREVIEW", Context.MODE_PRIVATE);
		// The id stays stored until a fetched notification has been shown, so a failed fetch or
		// parse leaves it behind.
		prefs.edit().putString("last_push_id", push_id).commit();
		
		HTTPSClient client = new HTTPSClient(new HTTPSClient.HTTPSRequestListener() {

			@Override
			public void onRequestFinished(String data) {
				try {
					JSObject pushnotification = new JSONParser().parse(data);
					PushNotificationManager pnm = new PushNotificationManager();
					pnm.sendNotification(pushnotification, PushNotificationService.this.getApplicationContext(), R.drawable.ic_launcher);
					prefs.edit().putString("last_push_id", null).commit();
				} catch (JSONParserException e) {
					// Parse errors are passed to handleException, which ignores them.
					this.handleException(e);
				}
			}

			@Override
			public void handleException(Exception e) {
				
			}
		}, new UserAgentProvider(getApplicationContext()));
		
		String key = prefs.getString("api_key", "");
		// Without a saved key (default "") no request is sent at all.
		if(!key.isEmpty()) {
			client.execute("https://api.backend.example:8080/api/pushnotification/" + push_id + "?api_key=" + key);
		}
	}
}
