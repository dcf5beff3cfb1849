/*
 * Checks the toggle action that opens and closes the menu window, both by a second toggle and by a
 * touch beside the window. It also checks the next action, which validates a form and carries its
 * values, URL-encoded, into the next screen's OpenRequest. The last test changes the stub server's
 * menu layout to wrap_content and restores it in a finally block.
 */
package de.evlalia.ostarena;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;

/** toggle, the menu window opened and closed; next, the form values carried on. */
@RunWith(RobolectricTestRunner.class)
public class ToggleAndNextTest {

	@Test
	public void toggleOpensTheMenuWindowAndAToggleOrATouchBesideItClosesIt() {
		AppHost host = LaterStartTest.started();
		// A second tap on "Menü" closes the window it opened.
		host.tap("Menü");
		assertTrue(host.screen(true), host.texts().contains("Geheim"));
		host.tap("Menü");
		assertFalse(host.screen(true), host.texts().contains("Geheim"));

		host.tap("Menü");
		View decor = host.activity().getWindow().getDecorView();
		// A touch 10 px from the right edge at half height, a point the test expects to lie beside
		// the menu window; it must close the window and leave home showing.
		long t = SystemClock.uptimeMillis();
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			decor.dispatchTouchEvent(MotionEvent.obtain(t, t, action, decor.getWidth() - 10, decor.getHeight() / 2f, 0));
		}
		host.settle();
		assertFalse(host.screen(true), host.texts().contains("Geheim"));
		assertTrue(host.texts().contains(LaterStartTest.HOME));
	}

	@Test
	public void nextCarriesTheFormValuesToTheNextScreen() {
		AppHost host = FormActionsTest.open("Kontakt");
		// Weiter with an empty form gives the name toast and stays.
		host.tap("Weiter");
		assertEquals("Bitte Namen angeben", ShadowToast.getTextOfLatestToast());
		host.type("Ihr Name", "Max Muster");
		host.type("E-Mail", "max@example.org");
		host.tap("Weiter");
		assertTrue(host.screen(true), host.texts().contains("Die Arena öffnet zwei Stunden vor Anpfiff."));
		// The next screen's request is for "info" and carries each form value under its
		// "#form#contact#" key, URL-encoded (space becomes %20, "@" becomes %40), plus "from" set
		// to "kontakt".
		OpenRequest shown = ((MainActivity) host.activity()).getCurrentOpenRequest();
		assertEquals("info", shown.getContentID());
		HashMap<String, String> params = shown.getParams();
		assertEquals("Max%20Muster", params.get("#form#contact#name"));
		assertEquals("max%40example.org", params.get("#form#contact#email"));
		assertEquals("kontakt", params.get("from"));
	}

	@Test
	public void aWrapContentMenuWindowGetsTheSizeItMeasures() throws Exception {
		// Swaps the first "60%" in the stub server's menu layout for "wrap_content"; the finally
		// writes the original bytes back.
		Path menu = ServerData.app("demo").resolve("layout/menu.json");
		byte[] saved = Files.readAllBytes(menu);
		try {
			Files.write(menu, new String(saved, StandardCharsets.UTF_8).replaceFirst("\"60%\"", "\"wrap_content\"")
					.getBytes(StandardCharsets.UTF_8));
			AppHost host = LaterStartTest.started();
			host.tap("Menü");
			// The menu entry's parent is taken as the window. Its laid-out size must equal its
			// measured size, and its width must not be zero.
			View window = (View) host.find("Geheim").getParent();
			assertTrue(window.getWidth() > 0);
			assertEquals(window.getMeasuredWidth(), window.getWidth());
			assertEquals(window.getMeasuredHeight(), window.getHeight());
		} finally {
			Files.write(menu, saved);
		}
	}
}
