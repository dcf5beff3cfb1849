/*
 * Drives the started demo app through AppHost to check ad rotation and the coupon flow. The ad
 * test waits past one rotation, taps the ad now shown and checks the single browser intent
 * recorded in host.outside. The coupon tests rewrite a JSON file of the demo server data and
 * restore its saved bytes in finally, so later tests see the original. They read each coupon's
 * state through shows() and act through tapButton(). Both rely on the coupon's first child holding
 * the image at index 0 and its texts after it.
 */
package de.evlalia.ostarena;

import static de.evlalia.ostarena.FormActionsTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** adview, couponview with reserve_coupon and use_coupon. */
@RunWith(RobolectricTestRunner.class)
public class AdAndCouponTest {

	@Test
	public void adsRotateAndATapOpensTheShownAdsUrlOnce() {
		AppHost host = LaterStartTest.started();
		AdView ads = view(host.activity().getWindow().getDecorView(), AdView.class);
		assertEquals(2, ads.getChildCount());
		// With exactly two ads, the child after a 5 s wait is 1 - shown: 0 becomes 1 and 1 becomes
		// 0.
		int shown = ads.getDisplayedChild();
		host.waitFor(5000); // each ad stays 5 s
		assertEquals(1 - shown, ads.getDisplayedChild());

		Ad ad = (Ad) ads.getCurrentView();
		// Counting the recorded outside intents before the tap lets the check prove that the tap
		// added exactly one.
		int before = host.outside.size();
		host.tap(ad);
		assertEquals(before + 1, host.outside.size());
		Intent browser = host.outside.get(before);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("www.example.org".equals(ad.getUrl()) ? "http://www.example.org" : "https://shop.example.org",
				browser.getDataString());
	}

	/** What the coupon shows: its image, then its texts. */
	static String shows(View coupon) {
		// Box child 0 is the image, whose resource name starts the string, and each later child is
		// a text, giving for example "coupon | jeden Spieltag | Reservieren | Freigetränk".
		ViewGroup box = (ViewGroup) ((ViewGroup) coupon).getChildAt(0);
		StringBuilder sb = new StringBuilder(((CustomImageView) box.getChildAt(0)).getResource());
		for (int i = 1; i < box.getChildCount(); i++) {
			sb.append(" | ").append(((TextView) box.getChildAt(i)).getText());
		}
		return sb.toString();
	}

	static void tapButton(AppHost host, View coupon) {
		// The button is taken to be child 2 of the box, after the image and the first text, which
		// holds in the ready and reserved states.
		host.tap(((ViewGroup) ((ViewGroup) coupon).getChildAt(0)).getChildAt(2));
	}

	/**
	 * Reads a coupon's current count from the demo server data, for example 5 for cp1 until one
	 * reservation takes it to 4.
	 */
	static Object stock(String coupon) throws Exception {
		return ServerData.item("demo", "server/coupons").get(coupon);
	}

	@Test
	public void reservingTakesFromTheServersStockUntilSoldOutAndUsingChangesTheLocalState() throws Exception {
		Path stock = ServerData.app("demo").resolve("server/coupons.json");
		// Keeps the original bytes so the finally block can put the stock file back.
		byte[] saved = Files.readAllBytes(stock);
		try {
			// cp2 starts with a stock of 1, so one reservation sells it out, while cp1 starts with
			// 5.
			Files.write(stock, "{\"cp1\":5,\"cp2\":1}".getBytes());
			AppHost host = FormActionsTest.open("Coupons");
			ViewGroup list = (ViewGroup) view(host.activity().getWindow().getDecorView(), CouponView.class).getParent();
			View cp1 = list.getChildAt(0), cp2 = list.getChildAt(1);
			assertEquals("coupon | jeden Spieltag | Reservieren | Freigetränk", shows(cp2));

			// Reserving takes cp2's only unit, so its stock drops to 0, and the coupon switches to
			// the reserved image and an "Einlösen" button.
			tapButton(host, cp2);
			assertEquals(0, stock("cp2"));
			assertEquals("coupon_reserved | jeden Spieltag | Einlösen | Freigetränk", shows(cp2));
			// Using the coupon and answering Ja drops the local state file, so the coupon shows
			// ready again while the server stock stays 0.
			tapButton(host, cp2);
			host.tap("Ja"); // flag delete_status: the local state is dropped
			assertFalse(new File(host.app.getFilesDir(), "coupon_storage/cp2.dat").exists());
			assertEquals("coupon | jeden Spieltag | Reservieren | Freigetränk", shows(cp2));
			// Reserving again with a stock of 0 shows the sold-out image without a button, and the
			// stock stays at 0.
			tapButton(host, cp2);
			assertEquals("coupon_soldout | jeden Spieltag | Freigetränk", shows(cp2));
			assertEquals(0, stock("cp2"));

			// A cp1 reservation takes its stock from 5 to 4.
			tapButton(host, cp1);
			assertEquals(4, stock("cp1"));
			tapButton(host, cp1);
			// Answering Nein to the use question leaves the coupon reserved.
			host.tap("Nein");
			assertEquals("coupon_reserved | gültig bis 31.12. | Einlösen | 10 % auf Fanartikel", shows(cp1));
			tapButton(host, cp1);
			host.tap("Ja");
			// Using changes only the local state: the server stock is still 4.
			assertEquals("coupon_used | gültig bis 31.12. | 10 % auf Fanartikel", shows(cp1));
			assertEquals(4, stock("cp1"));
		} finally {
			Files.write(stock, saved);
		}
	}

	@Test
	public void aCouponUsedBackToReadyWithoutAReserveActionDoesNotKeepItsUseAction() throws Exception {
		Path deals = ServerData.app("demo").resolve("coupons/deals.json");
		byte[] saved = Files.readAllBytes(deals);
		try {
			// Removes cp2's action_reserve from the deals file; the replaced text must match the
			// stored JSON exactly, trailing comma included.
			Files.write(deals, new String(saved, StandardCharsets.UTF_8)
					.replace("\"action_reserve\":{\"method\":\"reserve_coupon\",\"coupon_id\":\"cp2\"},", "")
					.getBytes(StandardCharsets.UTF_8));
			AppHost host = LaterStartTest.started();
			File state = new File(host.app.getFilesDir(), "coupon_storage/cp2.dat");
			state.getParentFile().mkdirs();
			// Seeds cp2's local state as reserved, so the coupon opens in the use state even
			// though it has no reserve action.
			Files.write(state.toPath(), "{\"state\":\"reserved\"}".getBytes(StandardCharsets.UTF_8));
			host.tap("Menü");
			host.tap("Coupons");
			View cp2 = ((ViewGroup) view(host.activity().getWindow().getDecorView(), CouponView.class).getParent()).getChildAt(1);
			tapButton(host, cp2);
			host.tap("Ja"); // flag delete_status: ready again
			assertEquals("coupon | jeden Spieltag | Reservieren | Freigetränk", shows(cp2));
			tapButton(host, cp2);
			// Once the coupon is back to ready without a reserve action, tapping it must not bring
			// up the use question; host.screen(true) is the failure message.
			assertFalse(host.screen(true), host.texts().contains("Einlösen?"));
		} finally {
			Files.write(deals, saved);
		}
	}
}
