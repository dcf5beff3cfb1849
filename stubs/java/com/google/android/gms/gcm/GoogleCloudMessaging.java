package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;

/**
 * Stand-in for Google Play services' GoogleCloudMessaging, which no registry here serves and whose
 * service is shut down. It is not a push service: register only makes a registration id from the
 * sender id and the app's package name, so that the app's registration at its push server runs.
 */
public class GoogleCloudMessaging {
	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	public String register(String... senderIds) throws IOException {
		if (senderIds.length == 0) {
			throw new IOException("No sender id");
		}
		return senderIds[0] + ":" + context.getPackageName();
	}
}
