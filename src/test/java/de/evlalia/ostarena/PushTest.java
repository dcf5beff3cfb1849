/*
 * Checks push handling: registration writes the device's id to the stub server's devices.json, a
 * received push shows one notification whose tap opens the pushed screen, and a push that arrives
 * offline shows only once the app is back online. assertNotified holds the expected title and text
 * shared by the last two tests.
 */
package de.evlalia.ostarena;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;

/** push registration, receiving a push, tapping it, and a push received offline. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	@Test
	public void registrationStoresTheDeviceAtThePushServer() throws Exception {
		// Keeps any existing devices.json and deletes it, so the registration has to write the
		// file afresh; the finally writes the kept bytes back. If there was no file before, the
		// new one stays.
		Path devices = ServerData.app("demo").resolve("server/devices.json");
		byte[] old = Files.exists(devices) ? Files.readAllBytes(devices) : null;
		Files.deleteIfExists(devices);
		try {
			AppHost host = LaterStartTest.started();
			// The registration id is stored in the PREF_KATEGORIE preferences and must appear in
			// quotes in devices.json.
			String id = host.app.getSharedPreferences("PREF_KATEGORIE", Context.MODE_PRIVATE).getString("registration_id", null);
			assertEquals("YOUR_GCM_SENDER_ID:de.evlalia.ostarena", id);
			assertTrue(new String(Files.readAllBytes(devices), "UTF-8").contains("\"" + id + "\""));
		} finally {
			if (old != null) {
				Files.write(devices, old);
			}
		}
	}

	private static void assertNotified(AppHost host) {
		// Exactly one notification, with the kick-off title and text.
		assertEquals(1, host.notifications().size());
		Notification n = host.notifications().get(0);
		assertEquals("Anpfiff", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Das Spiel beginnt in 30 Minuten.", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void pushShowsANotificationAndItsTapOpensThePushedScreen() {
		AppHost host = LaterStartTest.started();
		host.push("p1");
		assertNotified(host);
		// Tapping the notification opens the pushed screen, and "Weiter" leads on from it to News.
		host.tapNotification();
		assertTrue(host.texts().contains("Das Spiel beginnt in 30 Minuten."));
		host.tap("Weiter");
		assertTrue(host.screen(true), host.texts().contains("Neue Saisonkarten"));
	}

	@Test
	public void pushThatCouldNotBeFetchedShowsWhenBackOnline() {
		AppHost host = LaterStartTest.started();
		// Offline, the push shows no notification; going back online must bring it.
		host.setOnline(false, true);
		host.push("p1");
		assertEquals(0, host.notifications().size());
		host.setOnline(true, true);
		assertNotified(host);
	}
}
