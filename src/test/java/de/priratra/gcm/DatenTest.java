/*
 * Checks that Daten stores push notifications so that a second Daten on the same application
 * context reads them back, with an update replacing the entry of the same id and a delete matching
 * by id alone.
 */
package de.priratra.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatenTest {

	@Test
	public void keepsPushListAddUpdateDeleteById() {
		Daten daten = new Daten(RuntimeEnvironment.getApplication());
		daten.addPushNotification(new MyPushNotification(1L, "p1", "Anpfiff", "Spiel"));
		daten.addPushNotification(new MyPushNotification(2L, "p2", "Tor", "Spiel"));
		// Same id p1 as the first add: the entry is replaced in place, leaving two entries with p1
		// still first.
		daten.updatePushNotification(new MyPushNotification(3L, "p1", "Abpfiff", "Ende"));

		Daten reread = new Daten(RuntimeEnvironment.getApplication());
		assertEquals(2, reread.getPushNotifications().size());
		MyPushNotification p1 = reread.getPushNotification(0);
		assertEquals("p1", p1.getId());
		assertEquals("Abpfiff", p1.getMessage());
		assertEquals("Ende", p1.getTitle());
		assertEquals(Long.valueOf(3L), p1.getTimestamp());

		// Only the id has to match; timestamp and texts of this argument differ from the stored
		// entry.
		reread.deletePushNotification(new MyPushNotification(0L, "p1", "", ""));
		assertNull(reread.getPushNotificationById("p1"));
		assertEquals("Tor", reread.getPushNotificationById("p2").getMessage());
		assertEquals(1, reread.getPushNotifications().size());
	}
}
