/*
 * Checks the very first start from an empty files folder. Online, the app asks about push
 * notifications, then builds the main screen from the stub server's data and stores version.dat
 * and layout/home.dat locally. Offline, only the no-internet message is shown.
 */
package de.evlalia.ostarena;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

/** The launch and the first start, from an empty files folder. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void firstStartEndsOnTheMainScreenBuiltFromTheServersData() throws Exception {
		AppHost host = AppHost.launch(MainActivity.class, null);
		// With no intent extra or stored key, the key comes from the manifest default.
		assertEquals("demo", MainActivity.API_KEY);
		assertTrue(host.texts().contains("Darf OstArena Ihnen Push-Benachrichtigungen senden ?"));
		host.tap("Ja");

		// The expected title is read from the stub server's page/home data, so the test follows
		// that data rather than a copy of it.
		String title = (String) ServerData.item("demo", "page/home").get("title");
		assertTrue(host.texts().toString(), host.texts().containsAll(Arrays.asList(title,
				"Willkommen in der Arena-App. Mehr auf example.org.", "News", "Webseite", "Arena-App Demo")));
		// These locally stored files are what a later offline start reads from.
		assertTrue(new File(host.app.getFilesDir(), "version.dat").exists());
		assertTrue(new File(host.app.getFilesDir(), "layout/home.dat").exists());
	}

	@Test
	public void offlineFirstStartShowsTheNoInternetScreen() {
		// The host is made offline before anything starts, so the first start has no server to
		// fetch from and the text list must be exactly the one message.
		AppHost host = new AppHost();
		host.setOnline(false, false);
		host.start(MainActivity.class, null);
		assertEquals(Arrays.asList("Keine Internetverbindung. Beim ersten Start werden die Inhalte aus dem Internet geladen."),
				host.texts());
	}
}
