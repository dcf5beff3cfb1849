/*
 * Checks PreviewActivity, where a code opens an app by its api key, the load_app action that
 * switches between the two demo apps, and the order in which MainActivity picks its api key.
 * apiKey() builds only the creation step of MainActivity after setting the intent extra and the
 * stored preference, then reads the static MainActivity.API_KEY.
 */
package de.evlalia.ostarena;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The preview app and load_app; and the order in which MainActivity finds its api key. */
@RunWith(RobolectricTestRunner.class)
public class PreviewTest {
	/**
	 * The home text of the second demo app; seeing it proves the switch happened.
	 */
	static final String DEMO2 = "Dies ist die zweite Beispiel-App (api_key demo2).";

	@Test
	public void previewCodeOpensItsAppAndAnUnknownCodeIsRefused() {
		AppHost host = AppHost.launch(PreviewActivity.class, null);
		// An unknown code (999) gives a toast and leaves PreviewActivity in front.
		host.type("Vorschau-Code", "999");
		host.tap("Vorschau öffnen");
		assertEquals("Der angegebene Vorschau-Code existiert nicht.", ShadowToast.getTextOfLatestToast());
		assertTrue(host.activity() instanceof PreviewActivity);

		// Code 1234 opens MainActivity for the "demo" key, which again asks the push question.
		host.type("Vorschau-Code", "1234");
		host.tap("Vorschau öffnen");
		assertTrue(host.activity() instanceof MainActivity);
		assertEquals("demo", MainActivity.API_KEY);
		host.tap("Ja");
		assertTrue(host.texts().contains(LaterStartTest.HOME));
	}

	@Test
	public void loadAppSwitchesToTheOtherAppAndBack() {
		AppHost host = LaterStartTest.started();
		host.tap("Menü");
		host.tap("Aktionen");
		host.tap("Zweite App laden");
		host.tap("Ja");
		assertTrue(host.screen(true), host.texts().contains(DEMO2));
		host.tap("Zurück zur Demo-App");
		host.tap("Ja");
		assertTrue(host.screen(true), host.texts().contains(LaterStartTest.HOME));
	}

	private static String apiKey(String extra, String pref) {
		Context app = RuntimeEnvironment.getApplication();
		SharedPreferences prefs = app.getSharedPreferences("PREF_PREVIEW", Context.MODE_PRIVATE);
		// The preferences are cleared before each case. A null value given to putString removes
		// the key, so apiKey(null, null) sees no stored key.
		prefs.edit().clear().putString("api_key", pref).commit();
		Intent intent = new Intent(app, MainActivity.class);
		// The extra is added only when given, so the preference and manifest cases start without
		// it.
		if (extra != null) {
			intent.putExtra("api_key", extra);
		}
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		Robolectric.buildActivity(MainActivity.class, intent).create();
		return MainActivity.API_KEY;
	}

	@Test
	public void apiKeyComesFromTheIntentThenThePrefsThenTheManifest() {
		// The intent extra wins over the preference, and the preference wins over the manifest's
		// default of "demo".
		assertEquals("demo2", apiKey("demo2", "other"));
		assertEquals("other", apiKey(null, "other"));
		assertEquals("demo", apiKey(null, null));
	}
}
