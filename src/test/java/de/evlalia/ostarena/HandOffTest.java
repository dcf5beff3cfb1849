/*
 * Taps each hand-off button on the "Aktionen" page and checks the last intent AppHost recorded in
 * outside, the list of intents sent out of the app. handedOn unwraps a chooser to the intent it
 * carries. The web page button must add no intent and open the in-app web view instead.
 */
package de.evlalia.ostarena;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** call, email, share and open_map go to other apps; open_url stays in the app. */
@RunWith(RobolectricTestRunner.class)
public class HandOffTest {

	private static Intent handedOn(AppHost host, String button) {
		host.tap(button);
		Intent last = host.outside.get(host.outside.size() - 1);
		// An intent sent through a chooser carries the real one in EXTRA_INTENT; a direct intent
		// is returned as is.
		return Intent.ACTION_CHOOSER.equals(last.getAction()) ? (Intent) last.getParcelableExtra(Intent.EXTRA_INTENT) : last;
	}

	@Test
	public void handOffsReachOtherAppsAndOpenUrlShowsTheInAppWebView() {
		AppHost host = FormActionsTest.open("Aktionen");
		Intent call = handedOn(host, "Anrufen");
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		assertEquals("tel:+4930123456", call.getDataString());
		Intent mail = handedOn(host, "E-Mail schreiben");
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] {"info@example.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		Intent share = handedOn(host, "App teilen");
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Die Arena-App\n\niTunes Store:\nhttps://apps.example/arena\n\nGoogle Play:\nhttps://play.example/arena",
				share.getStringExtra(Intent.EXTRA_TEXT));
		Intent map = handedOn(host, "Karte öffnen");
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		// The coordinates appear both in the geo path and in q with the label, the comma
		// URL-encoded as %2C, and zoom 16.
		assertEquals("geo:52.5,13.4?q=52.5%2C13.4(Arena)&z=16", map.getDataString());

		host.tap("Webseite öffnen");
		// Still four intents, so the URL went to no other app. The screen shows the URL shortened,
		// while the web view loaded it in full.
		assertEquals(4, host.outside.size());
		assertTrue(host.screen(true), host.texts().contains("http://www.exam..."));
		assertEquals("http://www.example.org", shadowOf(((MainActivity) host.activity()).getCurrentWebview()).getLastLoadedUrl());
	}
}
