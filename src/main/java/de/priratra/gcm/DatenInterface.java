/*
 * Contract implemented by Daten: registration id and version bookkeeping, plus a persisted
 * push-notification list that can be reached by position or by id, appended to, replaced, deleted
 * from or updated.
 */
package de.priratra.gcm;

import java.util.ArrayList;

public interface DatenInterface {
	public String getregID();
	public void setregID(String regId);
	public int getAppVersion();
	public int getRegisteredAppVersion();
	public void setRegisteredAppVersion(int version);
	public ArrayList<MyPushNotification> getPushNotifications();
	public MyPushNotification getPushNotification(int position);
	public MyPushNotification getPushNotificationById(String id);
	public void addPushNotification(MyPushNotification pn);
	public void setPushNotifications(ArrayList<MyPushNotification> pnArr);
	public void deletePushNotification(MyPushNotification pnDelete);
	public void updatePushNotification(MyPushNotification pnUpdate);
}
