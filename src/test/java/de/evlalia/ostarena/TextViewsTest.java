/*
 * Checks the text views: the intro's HTML spans and theme colours, that a tap on its link hands a
 * browser intent out of the app, the VIP button's colours and height, where the slider draws its
 * thumb, and a toggle tile's colour and centring. The class uses native graphics mode so layout
 * positions and drawn pixels are real, which the link tap and the slider's pixel scan both need.
 */
package de.evlalia.ostarena;

import static de.evlalia.ostarena.ContainersTest.color;
import static de.evlalia.ostarena.ContainersTest.fill;
import static de.evlalia.ostarena.FormActionsTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** textview with HTML and links, button, toggleview, slider. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextViewsTest {

	@Test
	public void introShowsItsHtmlAndATapOnItsLinkOpensTheBrowser() throws Exception {
		AppHost host = LaterStartTest.started();
		TextView intro = (TextView) host.find(LaterStartTest.HOME);
		Spanned text = (Spanned) intro.getText();
		// The first bold span must cover "Willkommen" and the first link span "example.org". Link
		// and text colours come from the theme's accent and text colours through
		// ContainersTest.color.
		StyleSpan bold = text.getSpans(0, text.length(), StyleSpan.class)[0];
		assertEquals("Willkommen", text.subSequence(text.getSpanStart(bold), text.getSpanEnd(bold)).toString());
		URLSpan link = text.getSpans(0, text.length(), URLSpan.class)[0];
		assertEquals("example.org", text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString());
		assertEquals(color("accent"), intro.getLinkTextColors().getDefaultColor());
		assertEquals(color("text"), intro.getCurrentTextColor());

		// a finger on the link's third letter
		int offset = text.getSpanStart(link) + 2;
		Layout layout = intro.getLayout();
		int line = layout.getLineForOffset(offset);
		int[] at = new int[2];
		intro.getLocationInWindow(at);
		// x is the intro's window position plus its total padding plus the glyph's horizontal
		// position, plus 1 px into the glyph: at[0]=0, padding 16 and position 120 give x=137. y
		// is the middle of the line holding the offset.
		float x = at[0] + intro.getTotalPaddingLeft() + layout.getPrimaryHorizontal(offset) + 1;
		float y = at[1] + intro.getTotalPaddingTop() + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f;
		long t = SystemClock.uptimeMillis();
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			intro.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
		}
		host.settle();
		// host.outside collects the intents sent out of the app; the last one must be a VIEW
		// intent for the site's https address.
		Intent browser = host.outside.get(host.outside.size() - 1);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://www.example.org", browser.getDataString());
	}

	@Test
	public void buttonSliderAndToggleViewsShowTheirContentAndTheButtonActs() throws Exception {
		AppHost host = LaterStartTest.started();
		// The VIP button is drawn in the light text colour on an accent fill and is 48 px high.
		TextView vip = (TextView) host.find("VIP-Status");
		assertEquals(color("light"), vip.getCurrentTextColor());
		assertEquals(color("accent"), fill(vip));
		assertEquals(48, vip.getHeight());

		// the slider's thumb stands at 60 % (content "fill" 0.6) of the free width
		View slider = view(host.activity().getWindow().getDecorView(), MySlider.class);
		// The slider is drawn into a bitmap, and its middle row is scanned from the left for the
		// first pixel of rgb(80, 80, 80), the thumb's left edge.
		Bitmap drawn = Bitmap.createBitmap(slider.getWidth(), slider.getHeight(), Bitmap.Config.ARGB_8888);
		slider.draw(new Canvas(drawn));
		int thumb = 0;
		while (drawn.getPixel(thumb, slider.getHeight() / 2) != Color.rgb(80, 80, 80)) {
			thumb++;
		}
		// The thumb is 5 % of the width and moves over the rest. For a width of 400 it is 20 wide,
		// so it is expected at (400 − 20) × 0.6 = 228, within 1 px.
		int thumbWidth = (int) (0.05f * slider.getWidth());
		assertEquals((int) ((slider.getWidth() - thumbWidth) * 0.6f), thumb, 1);

		host.tap("Menü"); // a button with the action @toggle_globalmenu
		assertTrue(host.screen(true), host.texts().contains("Kontakt"));
		host.tap("Galerie");
		// The gallery's "Fans" tile is a ToggleView in the primary colour. Masking its gravity
		// with CENTER and getting CENTER back means it is centred on both axes.
		TextView tile = (TextView) host.find("Fans");
		assertTrue(tile instanceof ToggleView);
		assertEquals(color("primary"), tile.getCurrentTextColor());
		assertEquals(Gravity.CENTER, tile.getGravity() & Gravity.CENTER);
	}
}
