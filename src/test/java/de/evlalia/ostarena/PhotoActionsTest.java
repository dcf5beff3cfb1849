/*
 * Checks that take_photo stores a captured image in the gallery module's history folder and shows
 * it as a row, and that remove_file deletes it again after a confirmation. The row label is
 * computed from the file's modification time, so the test ties what is on disk to what is on
 * screen.
 */
package de.evlalia.ostarena;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/** take_photo and remove_file, the photo history of a module. */
@RunWith(RobolectricTestRunner.class)
public class PhotoActionsTest {

	@Test
	public void takePhotoAddsToTheModulesHistoryAndRemoveFileTakesItOut() throws Exception {
		AppHost host = FormActionsTest.open("Galerie");
		host.tap("Foto aufnehmen");
		host.photo(FormActionsTest.TEAM);
		File history = new File(host.app.getFilesDir(), "photohistory/fan");
		File[] photos = history.listFiles();
		assertEquals(1, photos.length);
		// The row label is the photo's modification time in the "dd MMMM yyyy, HH:mm" pattern with
		// the default locale, so it matches the text the screen shows.
		String row = new SimpleDateFormat("dd MMMM yyyy, HH:mm").format(new Date(photos[0].lastModified()));
		assertTrue(host.screen(true), host.texts().contains(row));

		// Opening the row, deleting and confirming with "Ja" must empty the folder, remove the row
		// and leave the take-photo button.
		host.tap(row);
		host.tap("Foto löschen");
		host.tap("Ja");
		assertEquals(0, history.listFiles().length);
		assertTrue(host.screen(true), host.texts().contains("Foto aufnehmen"));
		assertFalse(host.texts().contains(row));
	}
}
