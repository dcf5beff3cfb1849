/*
 * Holds one push notification's timestamp, id, message and title, fixed at construction; the
 * getters return them unchanged, and nothing validates them.
 */
package de.priratra.gcm;

/**
 * One received push notification as Daten stores it.
 */
public class MyPushNotification {
	private final Long timestamp;
	private final String id;
	private final String message;
	private final String title;

	public MyPushNotification(Long timestamp, String id, String message, String title) {
		this.timestamp = timestamp;
		this.id = id;
		this.message = message;
		this.title = title;
	}

	public Long getTimestamp() {
		return timestamp;
	}

	public String getId() {
		return id;
	}

	public String getMessage() {
		return message;
	}

	public String getTitle() {
		return title;
	}
}
