/*
 * Tests form posting and search through the app, then MultipartPostRequester and HTTPSPostClient
 * directly against the stub server. The static helpers open and view are shared with the other
 * test classes: open clears the form store, starts the app and picks a menu entry, and view finds
 * the first view of a class in a depth-first walk. Submissions numbers what the server receives
 * per target, so tests call next before an action and get afterwards to read what that action
 * sent. One test swaps the default ProxySelector and restores it in finally, so the other tests
 * reach the server again.
 */
package de.evlalia.ostarena;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import de.priratra.json.JSObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/** form submission and search; then the multipart encoding they rest on. */
@RunWith(RobolectricTestRunner.class)
public class FormActionsTest {
	/**
	 * This PNG from the stub server's data serves both as the picked photo and as a multipart file
	 * part.
	 */
	static final File TEAM = new File("stubs/server/data/demo/image/team.png");

	@Rule
	public final Submissions posts = new Submissions();

	static AppHost open(String menuItem) {
		// The form store is reached through getInstance and kept across tests, so it is cleared
		// before the app starts to stop an earlier test's values carrying over.
		FormularHandler.getInstance().clear();
		AppHost host = LaterStartTest.started();
		host.tap("Menü");
		host.tap(menuItem);
		return host;
	}

	@SuppressWarnings("unchecked")
	static <T extends View> T view(View v, Class<T> cls) {
		if (cls.isInstance(v)) {
			return (T) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T found = view(((ViewGroup) v).getChildAt(i), cls);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void postFormDataShowsTheAnswerAndTheServerHoldsIt() throws Exception {
		AppHost host = open("Kontakt");
		int n = posts.next("form/contact");
		host.tap("Senden");
		// An empty name fails validation with a toast, and the unchanged next number shows nothing
		// was posted.
		assertEquals("Bitte Namen angeben", ShadowToast.getTextOfLatestToast());
		assertEquals(n, posts.next("form/contact"));

		host.type("Ihr Name", "Max");
		host.type("E-Mail", "max@example.org");
		host.type("Nachricht", "Grüße & mehr");
		host.tap("Senden");
		// The answer screen fills in the sent name and email and the server's submission number n.
		assertTrue(host.screen(true), host.texts().containsAll(Arrays.asList("Danke, Max",
				"Wir antworten an max@example.org. Anfrage Nr. " + n + ".")));
		assertEquals("Grüße & mehr", posts.get("form/contact", n).get("message"));

		host.tap("Zurück");
		// The first ImageChooser in the window is the photo field, and photo then hands TEAM back
		// as the camera result.
		host.tap(view(host.activity().getWindow().getDecorView(), ImageChooser.class));
		host.photo(TEAM);
		host.tap("Mit Foto senden und Antwort zeigen");
		assertTrue(host.screen(true), host.texts().contains("Wir antworten an max@example.org. Anfrage Nr. " + (n + 1) + "."));
		assertEquals("Grüße & mehr", posts.get("form/contact", n + 1).get("message"));
		// The server saves an upload under its submission number and field name, so a non-empty
		// file shows the photo went with the second post.
		assertTrue(Files.size(Submissions.dir("form/contact").resolve((n + 1) + "-image_photo.png")) > 0);
	}

	@Test
	public void sendFormDataAndSendformPostTheFormWithoutAnAnswerScreen() throws Exception {
		AppHost host = open("Kontakt");
		host.tap("Formular (alt)");
		assertEquals("Bitte Namen angeben", ShadowToast.getTextOfLatestToast());
		host.type("Ihr Name", "Max");
		host.type("E-Mail", "max@example.org");
		int n = posts.next("form/contact");

		host.tap("Kurz senden");
		// The short send shows the fixed success text followed by the server's raw JSON answer,
		// and it sends source "app".
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Ihre Anfrage wurde erfolgreich übermittelt! {\"title\":\"Danke, Max\""));
		assertEquals("app", posts.get("form/contact", n).get("source"));

		host.tap("AGB gelesen (antippen)");
		host.tap("Formular (alt)");
		// The old-style action's toast carries no answer text, and the ticked checkbox arrives as
		// the string "[ agb ]".
		assertEquals("Ihre Anfrage wurde erfolgreich übermittelt!", ShadowToast.getTextOfLatestToast());
		JSObject sendform = posts.get("form/contact", n + 1);
		assertEquals("Max", sendform.get("name"));
		assertEquals("[ agb ]", sendform.get("checked"));

		host.tap("Mit Foto senden");
		assertEquals("Die Daten wurden erfolgreich übermittelt.", ShadowToast.getTextOfLatestToast());
		assertEquals("app", posts.get("form/contact", n + 2).get("source"));
		// After posting with the photo, the app is back on the home screen.
		assertTrue(host.screen(true), host.texts().contains(LaterStartTest.HOME));
	}

	@Test
	public void searchShowsTheServersHits() throws Exception {
		AppHost host = LaterStartTest.started();
		host.tap("News");
		int n = posts.next("search/latest");
		// The query is sent as q, and the hit list holds the one matching item and leaves out the
		// other news.
		host.type("Suchen…", "sieg");
		host.tap("Los");
		assertTrue(host.screen(true), host.texts().containsAll(Arrays.asList("1 Treffer", "Heimsieg am Samstag")));
		assertFalse(host.texts().contains("Neue Saisonkarten"));
		assertEquals("sieg", posts.get("search/latest", n).get("q"));
		host.tap("Heimsieg am Samstag");
		assertTrue(host.screen(true), host.texts().contains("3:1 vor vollem Haus."));
	}

	@Test
	public void multipartSendsTextAndFileAsTheyAreAndCountsTheBytesItAnnounced() throws Exception {
		AppHost host = LaterStartTest.started();
		int n = posts.next("form/contact");
		HashMap<String, JSObject> parts = new HashMap<String, JSObject>();
		// The text part holds characters that URL-encoding would change (=, & and a space), so
		// matching it at the server shows multipart sends it as is. The file part's value is a
		// path whose bytes are sent.
		for (String[] p : new String[][] {{"text", "text/plain", "a=1&b=2 c"}, {"bild", "image/png", TEAM.getAbsolutePath()}}) {
			JSObject part = new JSObject();
			part.put("name", p[0]);
			part.put("mimetype", p[1]);
			part.put("value", p[2]);
			parts.put(p[0], part);
		}
		final List<Object> heard = new ArrayList<Object>();
		new MultipartPostRequester().doRequest(MainActivity.REST_URL + "/form/contact?api_key=demo", parts,
				new MultipartPostRequester.MultipartPostRequestListener() {
					public void onFinished(String response) {
						heard.add(response);
					}

					public void onException(Exception e) {
						heard.add(e);
					}

					public void onProgress(Float part) {
						heard.add(part);
					}
				}, new UserAgentProvider(host.app));
		host.settle();
		// The second-last entry must be the progress value 1.0, meaning all announced bytes were
		// sent; the last entry is the server's answer.
		assertEquals(1.0f, heard.get(heard.size() - 2));
		assertTrue(heard.get(heard.size() - 1).toString().contains("Anfrage Nr. " + n + "."));
		assertEquals("a=1&b=2 c", posts.get("form/contact", n).get("text"));
		assertTrue(Arrays.equals(Files.readAllBytes(TEAM.toPath()),
				Files.readAllBytes(Submissions.dir("form/contact").resolve(n + "-bild.png"))));
	}

	@Test
	public void sendFormDataAndSendformReportAFailedPost() throws Exception {
		String failed = "Es ist ein Fehler aufgetreten. Bitte versuchen Sie es später erneut.";
		AppHost host = open("Kontakt");
		host.type("Ihr Name", "Max");
		host.type("E-Mail", "max@example.org");
		host.tap("AGB gelesen (antippen)");
		ProxySelector proxies = ProxySelector.getDefault();
		// the phone is online, but the server can't be reached
		ProxySelector.setDefault(ProxySelector.of(InetSocketAddress.createUnresolved("no-network.invalid", 80)));
		try {
			host.tap("Kurz senden");
			assertEquals(failed, ShadowToast.getTextOfLatestToast());
			// Clearing the toast record ensures the next assert sees a toast from the second
			// action and not from the first.
			ShadowToast.reset();
			host.tap("Formular (alt)");
			assertEquals(failed, ShadowToast.getTextOfLatestToast());
		} finally {
			ProxySelector.setDefault(proxies);
		}
	}

	@Test
	public void failedPostsReachTheListenerOnceAndAMultipartErrorWithTheServersText() throws Exception {
		AppHost host = LaterStartTest.started();
		// Callbacks may arrive from worker threads, so the list is synchronized.
		final List<Object> heard = Collections.synchronizedList(new ArrayList<Object>());
		MultipartPostRequester.MultipartPostRequestListener multipart = new MultipartPostRequester.MultipartPostRequestListener() {
			public void onFinished(String response) {
				heard.add(response);
			}

			public void onException(Exception e) {
				heard.add(e);
			}

			public void onProgress(Float part) {
			}
		};
		// The stub server has no such path, so all three requests fail.
		String missing = MainActivity.REST_URL + "/no/such/target?api_key=demo";
		new MultipartPostRequester().doRequest(missing, new HashMap<String, JSObject>(), multipart, new UserAgentProvider(host.app));
		new MultipartPostRequester().doRequest(missing.replace("https:", "http:"), new HashMap<String, JSObject>(), multipart,
				new UserAgentProvider(host.app));
		new HTTPSPostClient(new HTTPSPostClient.HTTPSRequestListener() {
			public void onRequestFinished(String response) {
				heard.add(response);
			}

			public void handleException(Exception e) {
				heard.add(e);
			}
		}, new UserAgentProvider(host.app), new HashMap<String, String>()).execute(missing);
		host.settle();
		// Each failure is reported once, in the order the requests were made. The HTTPS multipart
		// post gives a showableException with the server's text "not found". The plain-http
		// multipart post gives a ClassCastException. The HTTPS client gives a
		// ResourceNotFoundException.
		assertEquals(heard.toString(), 3, heard.size());
		assertTrue(heard.get(0) instanceof showableException);
		assertEquals("not found", ((Exception) heard.get(0)).getMessage().trim());
		assertTrue(heard.get(1) instanceof ClassCastException);
		assertTrue(heard.get(2) instanceof ResourceNotFoundException);
	}
}
