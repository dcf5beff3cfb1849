/*
 * Checks that a resume of the running app picks up changed, deleted or broken files of the demo
 * server data, and that MainActivity.handleException answers each exception with its toast or
 * screen. Data tests save each touched file's bytes and modification time first and restore them
 * in finally, so the shared server directory stays as other tests find it.
 */
package de.evlalia.ostarena;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Arrays;
import java.util.concurrent.Callable;

/** The background update after a resume; and the messages of UpdateLogic.handleException. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

	/**
	 * Pausing and resuming the activity starts the background update; settle then waits until the
	 * screen has been still, so the assertions see its result.
	 */
	private static void resume(AppHost host) {
		host.controller.pause().resume();
		host.settle();
	}

	@Test
	public void changedItemShowsChangedAfterAResume() throws Exception {
		Path item = ServerData.app("demo").resolve("news/latest.json");
		byte[] old = Files.readAllBytes(item);
		FileTime time = Files.getLastModifiedTime(item);
		AppHost host = LaterStartTest.started();
		host.tap("News");
		try {
			// Only the news list text changes; one resume must bring the new headline onto the
			// News screen, and a failure prints the whole screen with toasts and intents.
			Files.write(item, new String(old, UTF_8).replace("Neue Saisonkarten", "Karten ausverkauft").getBytes(UTF_8));
			resume(host);
			assertTrue(host.screen(true), host.texts().contains("Karten ausverkauft"));
		} finally {
			Files.write(item, old);
			Files.setLastModifiedTime(item, time);
		}
	}

	@Test
	public void deletedItemClearsItsLocalCopyAndMaintenanceShowsItsText() throws Exception {
		Path item = ServerData.app("demo").resolve("page/info.json");
		Path maintenance = ServerData.app("demo").resolve("server/maintenance.txt");
		byte[] old = Files.readAllBytes(item);
		FileTime time = Files.getLastModifiedTime(item);
		AppHost host = LaterStartTest.started();
		File local = new File(host.app.getFilesDir(), "page/info.dat");
		assertTrue(local.exists());
		try {
			Files.delete(item);
			resume(host);
			assertFalse(local.exists());
			// Only the deleted item's copy goes; the copy of another page stays.
			assertTrue(new File(host.app.getFilesDir(), "page/home.dat").exists());

			// With a maintenance file on the server, the expected screen after the next resume is
			// its text alone, trimmed of the newline.
			Files.write(maintenance, "Wartung bis 18 Uhr\n".getBytes(UTF_8));
			resume(host);
			assertEquals(Arrays.asList("Wartung bis 18 Uhr"), host.texts());
		} finally {
			Files.deleteIfExists(maintenance);
			Files.write(item, old);
			Files.setLastModifiedTime(item, time);
		}
	}

	@Test
	public void eachFailureShowsItsMessage() {
		AppHost host = LaterStartTest.started();
		MainActivity activity = (MainActivity) host.activity();
		// Each row pairs an exception with the string resource its toast must show; after every
		// one the home screen must still be visible.
		Object[][] toasts = {
				{new ClientVersionTooOldException(), R.string.version_too_old},
				{new UnknownViewException(), R.string.unknown_view},
				{new DeviceIsOfflineException(), R.string.need_data_but_offline},
				{new IsOnlineModuleButServerIsDownException(), R.string.serverdown_message},
				{new IsOnlineModuleButDeviceIsOfflineException(), R.string.onlinebutdeviceisoffline_message},
				{new OnlineRequiredException(), R.string.isonlinemodule}};
		for (Object[] t : toasts) {
			activity.handleException((Exception) t[0]);
			host.settle();
			assertEquals(host.app.getString((Integer) t[1]), ShadowToast.getTextOfLatestToast());
			assertTrue(host.texts().contains(LaterStartTest.HOME));
		}
		// A missing resource is answered with the try-later toast.
		activity.handleException(new ResourceNotFoundException("page/x"));
		host.settle();
		assertEquals(host.app.getString(R.string.try_later), ShadowToast.getTextOfLatestToast());
		// Any other exception leaves only its message on screen, here "Kaputt".
		activity.handleException(new Exception("Kaputt"));
		host.settle();
		assertEquals(Arrays.asList("Kaputt"), host.texts());
	}

	/** On News, the server's list text changes and change alters the given files too; the screen after a resume. */
	private static String newsAfterAResume(Callable<?> change, String... paths) throws Exception {
		// paths[0] must be the news list file, whose headline is replaced before change runs, so
		// at least one path is needed; every path is saved first and restored in finally.
		Path app = ServerData.app("demo");
		byte[][] old = new byte[paths.length][];
		FileTime[] times = new FileTime[paths.length];
		for (int i = 0; i < paths.length; i++) {
			old[i] = Files.readAllBytes(app.resolve(paths[i]));
			times[i] = Files.getLastModifiedTime(app.resolve(paths[i]));
		}
		AppHost host = LaterStartTest.started();
		host.tap("News");
		try {
			Files.write(app.resolve(paths[0]), new String(old[0], UTF_8).replace("Neue Saisonkarten", "Karten ausverkauft").getBytes(UTF_8));
			change.call();
			resume(host);
			return host.screen(true);
		} finally {
			for (int i = 0; i < paths.length; i++) {
				Files.write(app.resolve(paths[i]), old[i]);
				Files.setLastModifiedTime(app.resolve(paths[i]), times[i]);
			}
		}
	}

	@Test
	public void changedThemeAndMenuStillLetTheContentUpdateRun() throws Exception {
		Path app = ServerData.app("demo");
		String screen = newsAfterAResume(() -> {
			// Theme and menu get the current time as modification time while their content stays;
			// the news change must still show after the resume.
			FileTime now = FileTime.fromMillis(System.currentTimeMillis());
			Files.setLastModifiedTime(app.resolve("theme/main.json"), now);
			return Files.setLastModifiedTime(app.resolve("globalmenu/main.json"), now);
		}, "news/latest.json", "theme/main.json", "globalmenu/main.json");
		assertTrue(screen, screen.contains("Karten ausverkauft"));
	}

	@Test
	public void aFailingEntryUpdateStillRefreshesTheScreen() throws Exception {
		Path entry = ServerData.app("demo").resolve("news/latest/1.json");
		// A lone "{" makes the first news entry unparsable, so its update fails; the list text is
		// still expected on screen.
		String screen = newsAfterAResume(() -> Files.write(entry, "{".getBytes(UTF_8)), "news/latest.json", "news/latest/1.json");
		assertTrue(screen, screen.contains("Karten ausverkauft"));
	}
}
