/*
 * Runs NewRESTDataProvider, backed by a LocalDataProvider, against the demo server data through
 * AppHost; setUp creates a fresh host and provider for each test. Requests answer asynchronously,
 * so each callback lands in a Got, whose await() idles the main looper in 50 ms steps. Tests that
 * change the server's files or timestamps restore them in finally. The tests cover loading and
 * offline reuse, update flags, the full-content zip, mapping server errors to exceptions, answers
 * to every concurrent waiter, one-time extension of inline content and file handles left open by
 * image loading.
 */
package de.evlalia.ostarena;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import de.priratra.json.JSArray;
import de.priratra.json.JSONParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

/** NewRESTDataProvider and HTTPSClient against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class DataProviderTest {
	private AppHost host;
	private NewRESTDataProvider provider;

	/** Records the one callback of a request; await() idles the main looper until it came. */
	static class Got implements DataProvider.DataListener, FileDownloader.FileRequestListener {
		/**
		 * The fields are volatile because the callbacks may arrive on other threads while await()
		 * polls on the test thread.
		 */
		volatile String data;
		volatile Exception error;
		volatile boolean done;

		/**
		 * Each callback sets done last, so a reader that sees done also sees the data or the
		 * error.
		 */
		public void onDataLoaded(String id, String d) { data = d; done = true; }
		public void onException(String id, Exception e) { error = e; done = true; }
		public void onRequestFinished(File file, long size) { done = true; }
		public void handleException(Exception e) { error = e; done = true; }
		/**
		 * A progress report alone does not finish the request.
		 */
		public void onProgress(Float progress) {}

		Got await() throws InterruptedException {
			// 400 rounds of 50 ms bound the wait at about 20 s, plus the time spent running the
			// looper's tasks.
			for (int i = 0; i < 400 && !done; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(50);
			}
			assertTrue("no callback", done);
			return this;
		}

		String ok() throws InterruptedException {
			await();
			// Turns a reported exception into a test failure that carries it as the cause.
			if (error != null) {
				throw new AssertionError(error);
			}
			return data;
		}
	}

	@Before
	public void setUp() {
		host = new AppHost();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
		// The LocalDataProvider gets an activity that has been built but not put through its
		// lifecycle.
		provider = new NewRESTDataProvider(MainActivity.REST_URL, "demo", host.app, new LocalDataProvider(activity));
	}

	private Got load(String type, String id, String entry) throws InterruptedException {
		Got got = new Got();
		provider.loadModule(new ContentRequest(type, id, entry), got);
		return got.await();
	}

	@Test
	public void moduleWithEntriesLoadsAndAfterwardsComesFromLocalStorage() throws Exception {
		// The first load fetches and stores the module; offline, the list and entry 2 still load,
		// while a page never loaded fails with DeviceIsOfflineException.
		assertTrue(load("news", "latest", null).ok().contains("Neue Saisonkarten"));
		host.setOnline(false, false);
		assertTrue(load("news", "latest", null).ok().contains("Neue Saisonkarten"));
		assertTrue(load("news", "latest", "2").ok().contains(ServerData.item("demo", "news/latest/2").get("title").toString()));
		assertTrue(load("page", "info", null).error instanceof DeviceIsOfflineException);
	}

	@Test
	public void changedItemIsFlaggedByGetUpdatesAndClearedBySimpleUpdate() throws Exception {
		// Before the update file is set up, nothing is flagged as new.
		assertFalse(provider.isNew("news", "latest", null));
		provider.setupUpdateFile();
		Got update = new Got();
		// The first getUpdates only sets the baseline, so its result is not checked.
		provider.getUpdates(update);
		update.await();
		Path entry = ServerData.app("demo").resolve("news/latest/1.json");
		FileTime before = Files.getLastModifiedTime(entry);
		try {
			// Moving entry 1's modification time 2 s ahead makes it count as changed on the next
			// getUpdates.
			Files.setLastModifiedTime(entry, FileTime.fromMillis(System.currentTimeMillis() + 2000));
			update = new Got();
			provider.getUpdates(update);
			assertTrue(update.ok().contains("\"entry\":\"1\""));
			// A changed entry flags both itself and its module, but not its sibling entry 2.
			assertTrue(provider.isNew("news", "latest", "1"));
			assertTrue(provider.isNew("news", "latest", null));
			assertFalse(provider.isNew("news", "latest", "2"));

			Got got = new Got();
			provider.simpleUpdate(new ContentRequest("news", "latest", "1"), got);
			// The simpleUpdate answer must contain "3:1", and afterwards neither the entry nor the
			// module is flagged.
			assertTrue(got.ok().contains("3:1"));
			assertFalse(provider.isNew("news", "latest", "1"));
			assertFalse(provider.isNew("news", "latest", null));
		} finally {
			Files.setLastModifiedTime(entry, before);
		}
	}

	@Test
	public void fullContentZipLandsUnpackedInTheFilesDir() throws Exception {
		Got got = new Got();
		provider.loadFullContentZip(got);
		got.ok();
		File files = host.app.getFilesDir();
		// One sample file each from the layout, content, image and font folders.
		for (String name : new String[] {"layout/home.dat", "news/latest/1.dat", "image/logo.png", "fonts/main.ttf"}) {
			assertTrue(name, new File(files, name).exists());
		}
		// The downloaded zip is gone from the cache once it has been unpacked.
		assertFalse(new File(host.app.getCacheDir(), "fullcontent.zip").exists());
	}

	@Test
	public void serverErrorsReachTheListenerAsTheirExceptions() throws Exception {
		Path minVersion = ServerData.app("demo").resolve("server/min_version");
		try {
			// A min_version of 2 makes the server reject this client, and the listener gets
			// ClientVersionTooOldException.
			Files.write(minVersion, "2".getBytes());
			Got got = new Got();
			provider.loadManifest(got);
			assertTrue(got.await().error instanceof ClientVersionTooOldException);
		} finally {
			Files.delete(minVersion);
		}
		Got got = new Got();
		// Entry 9 does not exist on the server, so the listener gets ResourceNotFoundException.
		provider.simpleUpdate(new ContentRequest("news", "latest", "9"), got);
		assertTrue(got.await().error instanceof ResourceNotFoundException);
	}

	@Test
	public void aFailedLoadAnswersEveryWaiterAndLaterLoads() throws Exception {
		// Pass 0 downloads first (no update list), pass 1 tries the local copy first.
		for (int pass = 0; pass < 2; pass++) {
			if (pass == 1) {
				provider.setupUpdateFile();
			}
			// A page that the server does not have.
			ContentRequest cr = new ContentRequest("page", "missing");
			// Both requests, the second made while the first is still pending, must get an error,
			// and a second round checks that the failure does not leave the request stuck.
			for (int round = 0; round < 2; round++) {
				Got first = new Got(), second = new Got();
				provider.loadModule(cr, first);
				provider.loadModule(cr, second);
				assertNotNull(first.await().error);
				assertNotNull(second.await().error);
			}
		}
		// Offline, two concurrent manifest loads must both be answered with an error.
		host.setOnline(false, false);
		Got first = new Got(), second = new Got();
		provider.loadManifest(first);
		provider.loadManifest(second);
		assertNotNull(first.await().error);
		assertNotNull(second.await().error);
	}

	@Test
	public void inlineContentIsExtendedOncePerRead() throws Exception {
		// One empty photo file in photohistory/fan is what the localimageprovider extension is
		// expected to list.
		File photo = new File(host.app.getFilesDir(), "photohistory/fan/1.jpg");
		photo.getParentFile().mkdirs();
		photo.createNewFile();
		// Inline content with an empty photos array and extend_data naming the provider, the
		// content id "fan" and the target key "photos".
		ContentRequest cr = new ContentRequest(new JSONParser().parse("{\"photos\":[],\"extend_data\":{\"content_provider\":"
				+ "\"localimageprovider\",\"content_id\":\"fan\",\"content_key\":\"photos\",\"options\":{}}}"));
		ContentProvider content = new ContentProvider(provider, cr, null, null, Robolectric.buildActivity(MainActivity.class).get());
		final Object[] got = new Object[1];
		ContentProvider.ContentListener listener = new ContentProvider.ContentListener() {
			public void onContentLoaded(String key, Object d) { got[0] = d; }
			public void onException(String key, Exception e) { throw new AssertionError(e); }
		};
		// Reading the root and then "photos" must extend only once: the array holds one photo, not
		// two.
		content.getContentForView("", listener);
		content.getContentForView("photos", listener);
		assertEquals(1, ((JSArray) got[0]).size());
	}

	@Test
	public void storedImagesAndMapsLoadWithoutKeepingTheirFilesOpen() throws Exception {
		for (String name : new String[] {"image/logo.png", "map/arena.png"}) {
			new File(host.app.getFilesDir(), name).getParentFile().mkdirs();
			Files.copy(ServerData.app("demo").resolve(name), new File(host.app.getFilesDir(), name).toPath());
		}
		LocalDataProvider local = new LocalDataProvider(Robolectric.buildActivity(MainActivity.class).get());
		DataProvider.OnImageLoadedListener ignore = new DataProvider.OnImageLoadedListener() {
			public void onImageLoaded(Bitmap image) {}
			public void onException(Exception e) { throw new AssertionError(e); }
		};
		// /proc/self/fd lists this process's open file descriptors; 20 loads each of an image and
		// a map must leave fewer than 10 more open.
		int open = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 20; i++) {
			local.loadImage("logo", ignore);
			local.loadMap("arena", ignore);
		}
		assertTrue(new File("/proc/self/fd").list().length < open + 10);
	}
}
