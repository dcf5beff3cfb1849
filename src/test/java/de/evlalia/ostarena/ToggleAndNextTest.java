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

import java.util.HashMap;

/** Job 30: toggle, the menu window opened and closed; next, the form values carried on. */
@RunWith(RobolectricTestRunner.class)
public class ToggleAndNextTest {

	@Test
	public void toggleOpensTheMenuWindowAndAToggleOrATouchBesideItClosesIt() {
		AppHost host = LaterStartTest.started();
		host.tap("Menü");
		assertTrue(host.screen(true), host.texts().contains("Geheim"));
		host.tap("Menü");
		assertFalse(host.screen(true), host.texts().contains("Geheim"));

		host.tap("Menü");
		View decor = host.activity().getWindow().getDecorView();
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
		host.tap("Weiter");
		assertEquals("Bitte Namen angeben", ShadowToast.getTextOfLatestToast());
		host.type("Ihr Name", "Max Muster");
		host.type("E-Mail", "max@example.org");
		host.tap("Weiter");
		assertTrue(host.screen(true), host.texts().contains("Die Arena öffnet zwei Stunden vor Anpfiff."));
		OpenRequest shown = ((MainActivity) host.activity()).getCurrentOpenRequest();
		assertEquals("info", shown.getContentID());
		HashMap<String, String> params = shown.getParams();
		assertEquals("Max%20Muster", params.get("#form#contact#name"));
		assertEquals("max%40example.org", params.get("#form#contact#email"));
		assertEquals("kontakt", params.get("from"));
	}
}
