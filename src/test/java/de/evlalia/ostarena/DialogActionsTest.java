/*
 * Drives the "Aktionen" page through an AppHost and checks three actions. A dialog must run only
 * the action of the button tapped. The data cleanup must remove a stale page file while keeping
 * the current one. The error action must leave only its message on screen.
 */
package de.evlalia.ostarena;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** show_dialog, cleardata and showerror. */
@RunWith(RobolectricTestRunner.class)
public class DialogActionsTest {

	@Test
	public void showDialogRunsTheActionOfTheButtonTapped() {
		AppHost host = FormActionsTest.open("Aktionen");
		host.tap("Dialog zeigen");
		assertTrue(host.screen(true), host.texts().containsAll(Arrays.asList("Frage", "Info-Seite öffnen?", "Ja", "Nein")));
		// Tapping "Nein" closes the dialog without leaving the page: the dialog's title is gone
		// and the page's own button is back.
		host.tap("Nein");
		assertFalse(host.texts().contains("Frage"));
		assertTrue(host.texts().contains("Dialog zeigen"));

		host.tap("Dialog zeigen");
		host.tap("Ja");
		assertTrue(host.screen(true), host.texts().contains("Die Arena öffnet zwei Stunden vor Anpfiff."));
	}

	@Test
	public void cleardataDeletesWhatTheServerNoLongerHoldsAndShowerrorShowsItsMessage() throws Exception {
		AppHost host = FormActionsTest.open("Aktionen");
		// A page file the server does not hold is planted here, so its removal shows what the
		// cleanup deletes.
		File stale = new File(host.app.getFilesDir(), "page/alt.dat");
		Files.write(stale.toPath(), "{}".getBytes());
		host.tap("Daten aufräumen");
		assertFalse(stale.exists());
		assertTrue(new File(host.app.getFilesDir(), "page/actions.dat").exists());

		host.tap("Fehler zeigen");
		// Comparing the whole list means the error text is the only text left on screen.
		assertEquals(Arrays.asList("Testfehler: bitte später erneut versuchen."), host.texts());
	}
}
