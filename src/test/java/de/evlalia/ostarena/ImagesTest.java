/*
 * Checks image views, the map, the HTML web view and the image loading behind them on the started
 * home page. image finds the CustomImageView showing a resource name by a depth-first walk like
 * FormActionsTest.view. assertShown checks an image's height as a share of the page's set height
 * and that its inner image view is filled to the same size. Several tests delete a stored image or
 * corrupt the disk cache journal, then restart the activity so the image must be fetched again.
 * The last tests call ImageHunter and PersistentImageStorage directly.
 */
package de.evlalia.ostarena;

import static de.evlalia.ostarena.FormActionsTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** imageview and map, webview. */
@RunWith(RobolectricTestRunner.class)
public class ImagesTest {

	/** The image view showing this resource. */
	static CustomImageView image(View v, String resource) {
		// A match needs both the class and an equal resource name; resource must not be null,
		// since equals is called on it.
		if (v instanceof CustomImageView && resource.equals(((CustomImageView) v).getResource())) {
			return (CustomImageView) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			CustomImageView found = image(((ViewGroup) v).getChildAt(i), resource);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The image fills its view, whose height is this share of the page's height. */
	static void assertShown(AppHost host, CustomImageView iv, float share) {
		View page = view(host.activity().getWindow().getDecorView(), CustomVerticalScrollView.class);
		// For share 0.3 and a page layout height of 1000 px, the view must be (int) 300.0 = 300 px
		// high; the cast truncates any fraction.
		assertEquals((int) (share * page.getLayoutParams().height), iv.getHeight());
		assertNotNull(iv.getOriginalImageView().getDrawable());
		assertEquals(iv.getWidth(), iv.getOriginalImageView().getWidth());
		assertEquals(iv.getHeight(), iv.getOriginalImageView().getHeight());
	}

	@Test
	public void logoAndMapAreShownAndATapOnTheMapOpensTheMapApp() {
		AppHost host = LaterStartTest.started();
		View decor = host.activity().getWindow().getDecorView();
		assertShown(host, image(decor, "logo"), 0.3f);
		Map map = view(decor, Map.class);
		assertShown(host, map, 0.25f);

		// A tap on the map sends the same geo intent as the map action on the Aktionen page.
		host.tap(map);
		Intent maps = host.outside.get(host.outside.size() - 1);
		assertEquals(Intent.ACTION_VIEW, maps.getAction());
		assertEquals("geo:52.5,13.4?q=52.5%2C13.4(Arena)&z=16", maps.getDataString());
	}

	@Test
	public void anImageMissingLocallyIsDownloadedCachedAndShown() {
		AppHost host = LaterStartTest.started();
		File logo = new File(host.app.getFilesDir(), "image/logo.png");
		// delete must succeed, so the file existed after the first start; the restart then has to
		// download it again.
		assertTrue(logo.delete());
		host.controller.pause().stop().destroy();
		host.start(MainActivity.class, null);
		assertTrue(logo.exists());
		assertShown(host, image(host.activity().getWindow().getDecorView(), "logo"), 0.3f);
	}

	@Test
	public void webViewShowsTheModulesHtml() throws Exception {
		AppHost host = LaterStartTest.started();
		WebView web = view(host.activity().getWindow().getDecorView(), WebView.class);
		// The web view loads the module's html field as data with a UTF-8 HTML type and takes 0.15
		// of the page's height.
		assertEquals(ServerData.item("demo", "page/home").get("html"), shadowOf(web).getLastLoadData().data);
		assertEquals("text/html; charset=utf-8", shadowOf(web).getLastLoadData().mimeType);
		View page = view(host.activity().getWindow().getDecorView(), CustomVerticalScrollView.class);
		assertEquals((int) (0.15f * page.getLayoutParams().height), web.getLayoutParams().height);
	}

	@Test
	public void aCorruptDiskCacheJournalLeavesImagesLoading() throws Exception {
		AppHost host = LaterStartTest.started();
		File journal = DiskLruImageCache.getDiskCacheDir(host.app, Build.ID + File.separator + "journal.dat");
		// The journal is cut off mid-JSON, and with the logo file gone the restart must still show
		// the logo, so a bad journal must not stop loading.
		Files.write(journal.toPath(), "{\"links\": [{\"filename\"".getBytes());
		assertTrue(new File(host.app.getFilesDir(), "image/logo.png").delete());
		host.controller.pause().stop().destroy();
		host.start(MainActivity.class, null);
		assertShown(host, image(host.activity().getWindow().getDecorView(), "logo"), 0.3f);
	}

	@Test
	public void aMissingImageIsReportedOnceAsAnErrorOnTheMainThread() {
		AppHost host = LaterStartTest.started();
		final List<String> calls = new ArrayList<String>();
		((MainActivity) host.activity()).getImgHunter().loadImage("missing", new ImageHunter.ImageLoadListener() {
			public void onImageLoaded(String resource, Bitmap bmp, ImageHuntTask task) {
				calls.add("loaded " + resource);
			}

			public void onError(String resource, Exception e, ImageHuntTask task) {
				// Records whether the callback ran on the main looper, so the single expected
				// entry shows one error, on the main thread, and no load.
				calls.add("error " + resource + " " + (Looper.myLooper() == Looper.getMainLooper()));
			}
		});
		host.settle();
		assertEquals(Arrays.asList("error missing true"), calls);
	}

	@Test
	public void aCheckBoxTappedOnAndOffWhileItsImageLoadsKeepsTheOffImage() {
		FormularHandler.getInstance().clear();
		AppHost host = LaterStartTest.started();
		assertTrue(new File(host.app.getFilesDir(), "image/cb_on.png").delete());
		host.tap("Menü");
		host.tap("Kontakt");
		CustomImageView box = FormFieldsTest.box(host, "Newsletter");
		((View) box.getParent()).performClick(); // on: cb_on is downloaded
		((View) box.getParent()).performClick(); // off before it arrives
		// The off image is captured before the cb_on download finishes; after settling it must be
		// the same bitmap, so the late download must not replace it.
		Bitmap off = ((BitmapDrawable) box.getOriginalImageView().getDrawable()).getBitmap();
		host.settle();
		assertSame(off, ((BitmapDrawable) box.getOriginalImageView().getDrawable()).getBitmap());
	}

	@Test
	public void readingStoredImagesLeavesNoFileOpen() {
		AppHost host = LaterStartTest.started();
		PersistentImageStorage storage = new PersistentImageStorage(host.app, PersistentImageStorage.TYPE_IMAGE);
		String logo = new File(host.app.getFilesDir(), "image/logo.png").getPath();
		// Counts the process's open file descriptors before 60 reads, including a zero size. Fewer
		// than 20 new ones afterwards shows the reads do not keep files open.
		int open = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 20; i++) {
			storage.getSampled("logo", new Size(50, 50));
			storage.getSampled("logo", new Size(0, 0));
			storage.getWithPathSampled(logo, new Size(50, 50));
		}
		assertTrue(new File("/proc/self/fd").list().length < open + 20);
	}
}
