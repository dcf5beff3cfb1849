/*
 * Checks the gallery's CustomViewPagerNew and the viewer opened from the photo history. Both tests
 * open the gallery through FormActionsTest.open, find the pager with pager(), and look up page
 * images through ImagesTest.image. The second test relies on photo rows being listed newest first
 * to predict which page the viewer opens at.
 */
package de.evlalia.ostarena;

import static de.evlalia.ostarena.FormActionsTest.view;
import static de.evlalia.ostarena.ImagesTest.image;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

/** viewpager (a page per item, the remembered page, arrows) and the photo-history gallery. */
@RunWith(RobolectricTestRunner.class)
public class PagerTest {

	static CustomViewPagerNew pager(AppHost host) {
		// Finds the first CustomViewPagerNew in the window's view tree.
		return view(host.activity().getWindow().getDecorView(), CustomViewPagerNew.class);
	}

	@Test
	public void galleryPagerHasAPagePerItemAndArrowsThatShowWhereTheyLead() {
		AppHost host = FormActionsTest.open("Galerie");
		CustomViewPagerNew pager = pager(host);
		// Three pages, each with its own image, looked up by the names team, fans and splash.
		assertEquals(3, pager.getAdapter().getCount());
		for (String page : Arrays.asList("team", "fans", "splash")) {
			assertNotNull(page, image(pager, page));
		}
		assertEquals(0, pager.getCurrentItem());
		// The arrows show where they lead: on page 0 there is no "<", on the middle page both
		// arrows show, and on the last page (2) there is no ">".
		assertFalse(host.texts().contains("<"));
		host.tap(">");
		assertEquals(1, pager.getCurrentItem());
		assertTrue(host.texts().containsAll(Arrays.asList("<", ">")));
		host.tap(">");
		assertEquals(2, pager.getCurrentItem());
		assertFalse(host.texts().contains(">"));
		host.tap("<");
		assertEquals(1, pager.getCurrentItem());
	}

	@Test
	public void rebuiltPagerKeepsItsPageAndAPhotoOfTheHistoryOpensAtItsOwnPage() throws Exception {
		AppHost host = FormActionsTest.open("Galerie");
		host.tap(">");
		host.tap(">");
		host.tap("Foto aufnehmen");
		host.photo(FormActionsTest.TEAM); // back from the camera, the gallery is built again
		// After the camera round trip rebuilds the gallery, the pager must still be on page 2.
		assertEquals(2, pager(host).getCurrentItem());
		File older = new File(host.app.getFilesDir(), "photohistory/fan").listFiles()[0];
		// Backdating the first photo by 60000 ms (one minute) makes the next photo strictly newer,
		// so the order of the two rows is fixed.
		assertTrue(older.setLastModified(older.lastModified() - 60000)); // taken a minute before the next
		host.tap("Foto aufnehmen");
		host.photo(new File("stubs/server/data/demo/image/fans.png"));

		// The row is the parent of the image whose name is the older file's path.
		View row = (View) image(host.activity().getWindow().getDecorView(), older.getAbsolutePath()).getParent();
		host.tap(row); // newest first, so the older photo is the second row and the viewer's page 1
		CustomViewPagerNew viewer = pager(host);
		// The viewer holds both photos, 2 pages, and opens at index 1, the older photo's row.
		assertEquals(2, viewer.getAdapter().getCount());
		assertEquals(1, viewer.getCurrentItem());
		assertTrue(host.texts().contains("Foto löschen"));
	}
}
