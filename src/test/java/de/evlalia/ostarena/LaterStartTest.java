/*
 * Checks what MainActivity does after its first start: pausing, saving state, recreating, starting
 * again offline, refusing a client the server calls too old, and showing the splash on a later
 * start. Each test drives the activity through AppHost and its Robolectric controller, then reads
 * the visible texts. The static started() and HOME are shared with the other test classes as their
 * common starting point. Tests that change the stub server's files put them back in a finally
 * block, so later tests see the usual server data.
 */
package de.evlalia.ostarena;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;

/** The later start, resume and restore; offline and errors; the splash. */
@RunWith(RobolectricTestRunner.class)
public class LaterStartTest {
	/**
	 * The home screen's intro text; other test classes use its presence as the sign that the main
	 * screen is showing.
	 */
	static final String HOME = "Willkommen in der Arena-App. Mehr auf example.org.";

	/** A first start, the push question answered. */
	static AppHost started() {
		// A first launch stops at the push question (StartTest asserts it), so tapping "Ja" leaves
		// the host on the main screen, ready for every test that starts here.
		AppHost host = AppHost.launch(MainActivity.class, null);
		host.tap("Ja");
		return host;
	}

	@Test
	public void laterStartReopensFromLocalDataAndRecreateRestores() {
		AppHost host = started();
		host.tap("News");
		// A pause and resume with no saved state; the News screen must still be the one shown.
		host.controller.pause().resume();
		host.settle();
		assertTrue(host.screen(true), host.texts().contains("Neue Saisonkarten"));

		host.tap("Menü");
		host.tap("Kontakt");
		host.type("Ihr Name", "Max");
		// A full trip to the background with saveInstanceState before stop, so the rebuilt form
		// can get back the name typed into it.
		host.controller.pause().saveInstanceState(new Bundle()).stop().start().resume();
		host.settle();
		host.find("Max"); // the typed name is back in the rebuilt form

		// recreate tears the activity down and builds it again from its saved state; the menu
		// button and the app title must come back.
		host.controller.recreate();
		host.settle();
		assertTrue(host.screen(true), host.texts().containsAll(Arrays.asList("Menü", "Arena-App Demo")));

		// The activity is destroyed before going offline, so the next start cannot use any
		// network: home and News must come from the data stored locally during the first, online
		// start.
		host.controller.pause().stop().destroy();
		host.setOnline(false, false);
		host.start(MainActivity.class, null);
		assertTrue(host.screen(true), host.texts().contains(HOME));
		host.tap("News");
		assertTrue(host.screen(true), host.texts().contains("Neue Saisonkarten"));
	}

	@Test
	public void clientTooOldShowsItsMessage() throws Exception {
		// Writing "2" into the stub server's min_version makes the server demand a newer client,
		// and the whole text list must then be only the version_too_old string. The finally
		// deletes the file so other tests see no minimum.
		Path minVersion = ServerData.app("demo").resolve("server/min_version");
		Files.write(minVersion, "2".getBytes());
		try {
			AppHost host = AppHost.launch(MainActivity.class, null);
			assertEquals(Arrays.asList(host.app.getString(R.string.version_too_old)), host.texts());
		} finally {
			Files.delete(minVersion);
		}
	}

	@Test
	public void splashShowsAtALaterStartAndGoesAfterItsTime() throws Exception {
		AppHost host = started();
		// The first start shows no splash image.
		assertNull(host.activity().findViewById(R.id.splashImage));
		host.controller.pause().stop().destroy();
		// A fresh activity built directly through Robolectric stands for a later start of the app.
		host.controller = Robolectric.buildActivity(MainActivity.class).setup();
		CustomImageView splash = null;
		// Polls at most 800 rounds; each one moves the main looper 10 ms forward and sleeps 25 ms
		// of real time so background loading can finish. In the worst case that is 800 × 25 ms =
		// 20 s of real time. The loop ends once the splash view exists and has a drawable.
		for (int i = 0; i < 800 && (splash == null || splash.getOriginalImageView().getDrawable() == null); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(25);
			splash = (CustomImageView) host.activity().findViewById(R.id.splashImage);
		}
		assertNotNull(splash.getOriginalImageView().getDrawable());
		// After 1000 ms of looper time the splash is still visible; after a further 1500 ms wait
		// it has been removed from the layout.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertTrue(splash.isShown());
		host.waitFor(1500);
		assertNull(host.activity().findViewById(R.id.splashImage));
	}

	@Test
	public void aStackComesBackFromAParcel() {
		// A stack holding a string and a nested empty stack stands for the view stack the activity
		// saves.
		ParcelableStack<Object> stack = new ParcelableStack<Object>();
		stack.push("main");
		stack.push(new ParcelableStack<Object>());
		Parcel parcel = Parcel.obtain();
		stack.writeToParcel(parcel, 0);
		// Rewinding to position 0 is needed before reading, otherwise createFromParcel would start
		// reading at the end of the written data.
		parcel.setDataPosition(0);
		ParcelableStack<?> back = ParcelableStack.CREATOR.createFromParcel(parcel);
		// The size and order must come back as written, "main" at index 0, and the top entry must
		// come back as a ParcelableStack, not as some other Parcelable.
		assertEquals(2, back.size());
		assertEquals("main", back.get(0));
		assertSame(ParcelableStack.class, back.peek().getClass());
	}

	@Test
	public void aRebuildWhileTheStoragePermissionIsWithdrawnAsksForItAndShowsTheApp() {
		AppHost host = started();
		// Android clears this flag when it delivers the answer; the host calls the activity itself
		ReflectionHelpers.setField(host.activity(), "mHasCurrentPermissionsRequest", false);
		// With storage read denied, the rebuilt activity has to ask for the permission again; the
		// test only requires that the home text still appears.
		shadowOf(host.app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		host.controller.recreate();
		host.settle();
		assertTrue(host.screen(true), host.texts().contains(HOME));
	}
}
