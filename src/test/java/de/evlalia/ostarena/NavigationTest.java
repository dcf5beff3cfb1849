/*
 * Checks how screens open and close in MainActivity: the loader while content is fetched, the
 * offline and form rules when opening, the order in which back unwinds web history, the menu
 * window and the view stack, and the password-protected screen. The local touch helper sends raw
 * events without settling, so states that last only until the looper runs, such as the loader, can
 * be seen. The password helper opens the menu only when it is not already showing, then fills the
 * dialog's input field, which editText finds by searching the dialog's views.
 */
package de.evlalia.ostarena;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** open a screen, back and close, the password-protected screen. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

	/** A touch at the view's centre, without waiting for what follows. */
	private static void touch(View v) {
		// Window coordinates of the view's top-left corner; adding half the width and height aims
		// at its centre. A view at (100, 200) of 80 × 40 is touched at (140, 220).
		int[] at = new int[2];
		v.getLocationInWindow(at);
		long t = SystemClock.uptimeMillis();
		// Down and up share one timestamp and go to the root view, as a quick tap would. Nothing
		// is settled afterwards, so the caller sees the state right after the tap.
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, action, at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f, 0));
		}
	}

	private static MainActivity activity(AppHost host) {
		return (MainActivity) host.activity();
	}

	@Test
	public void openShowsTheLoaderMeanwhileAndKeepsItsRules() {
		AppHost host = LaterStartTest.started();
		// Deleting the stored news makes opening News fetch it again, so the loader is still
		// showing until host.settle runs.
		new java.io.File(host.app.getFilesDir(), "news/latest.dat").delete();
		touch(host.find("News"));
		assertTrue(host.screen(true), activity(host).isShowingLoader());
		host.settle();
		assertFalse(activity(host).isShowingLoader());
		assertTrue(host.texts().contains("Neue Saisonkarten"));

		// Offline, Kontakt must be refused with the isonlinemodule toast while News stays on
		// screen.
		host.setOnline(false, false);
		host.tap("Menü");
		host.tap("Kontakt");
		assertEquals(host.app.getString(R.string.isonlinemodule), ShadowToast.getTextOfLatestToast());
		assertTrue(host.texts().contains("Neue Saisonkarten"));
		host.setOnline(true, false);

		host.tap("Menü");
		host.tap("Kontakt");
		// Checking the empty form gives the name toast first; only with name and e-mail filled
		// does the info screen open.
		host.tap("Prüfen und öffnen");
		assertEquals("Bitte Namen angeben", ShadowToast.getTextOfLatestToast());
		host.type("Ihr Name", "Max");
		host.type("E-Mail", "max@example.org");
		host.tap("Prüfen und öffnen");
		assertTrue(host.screen(true), host.texts().contains("Die Arena öffnet zwei Stunden vor Anpfiff."));

		host.tap("Menü");
		host.tap("Aktionen");
		// "Info (neuer Stapel)" replaces the view stack, leaving exactly one entry.
		host.tap("Info (neuer Stapel)");
		assertEquals(1, activity(host).getViewStack().size());
	}

	@Test
	public void backGoesThroughWebHistoryToggleWindowAndStackThenFinishes() {
		AppHost host = LaterStartTest.started();
		host.tap("Webseite");
		// Two web history entries let the first back call goBack once while the view stack still
		// holds home and the web page (2 entries); the second back returns home.
		WebView web = activity(host).getCurrentWebview();
		shadowOf(web).pushEntryToHistory("https://www.example.org");
		shadowOf(web).pushEntryToHistory("https://www.example.org/b");
		host.back();
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertEquals(2, activity(host).getViewStack().size());
		host.back();
		assertTrue(host.texts().contains(LaterStartTest.HOME));

		// With the menu window open over News, back closes only the window. "Zurück" then leaves
		// News, and only a back on home finishes the activity.
		host.tap("News");
		host.tap("Menü");
		assertTrue(host.texts().contains("Geheim"));
		host.back();
		assertFalse(host.texts().contains("Geheim"));
		assertTrue(host.texts().contains("Neue Saisonkarten"));
		host.tap("Zurück");
		assertTrue(host.texts().contains(LaterStartTest.HOME));
		assertFalse(host.activity().isFinishing());
		host.back();
		assertTrue(host.activity().isFinishing());
	}

	private static void password(AppHost host, String text) {
		// "Geheim" is a menu entry, so the menu is tapped open only when that entry is not already
		// on screen; tapping it again would close it.
		if (!host.texts().contains("Geheim")) {
			host.tap("Menü");
		}
		host.tap("Geheim");
		// The password goes into the first input field found in the latest dialog's view tree.
		editText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText(text);
		host.tap("OK");
	}

	private static EditText editText(View v) {
		// Depth-first search in child order that returns the first EditText it meets, or null if
		// there is none. A view that is not a ViewGroup ends the loop at once.
		if (v instanceof EditText) {
			return (EditText) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			EditText e = editText(((ViewGroup) v).getChildAt(i));
			if (e != null) {
				return e;
			}
		}
		return null;
	}

	@Test
	public void passwordScreenRefusesAWrongPasswordOpensWithTheRightOneAndRemembersIt() {
		AppHost host = LaterStartTest.started();
		// A wrong password gives the toast and keeps the members' text hidden; the right one shows
		// it.
		password(host, "falsch");
		assertEquals("Das angegebene Passwort ist nicht korrekt.", ShadowToast.getTextOfLatestToast());
		assertFalse(host.texts().contains("Nur für Mitglieder: Training am Dienstag um 18 Uhr."));
		password(host, "arena");
		assertTrue(host.screen(true), host.texts().contains("Nur für Mitglieder: Training am Dienstag um 18 Uhr."));
		host.back();
		assertTrue(host.texts().contains(LaterStartTest.HOME));
		// On reopening, the password prompt no longer appears and the content opens at once, so
		// the accepted password was remembered.
		host.tap("Menü");
		host.tap("Geheim");
		assertFalse(host.texts().contains("Bitte geben Sie das Passwort ein."));
		assertTrue(host.screen(true), host.texts().contains("Nur für Mitglieder: Training am Dienstag um 18 Uhr."));
	}
}
