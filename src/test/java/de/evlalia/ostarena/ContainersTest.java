/*
 * Checks that layouts built from the demo data get the expected sizes, margins, borders, theme
 * colours, font and gravity. Expected colours come from the demo theme through color(), and drawn
 * ones through fill(). Later tests read MainActivity's private mLayoutBuilder by reflection. They
 * build small JSON layouts against a fixed Size(400, 800) root to test the size arithmetic,
 * gravity names, value sets and orientation names directly. The scroll test clears
 * ScrollViewPositionHandler in finally, because the saved positions outlive the test.
 */
package de.evlalia.ostarena;

import static de.evlalia.ostarena.FormActionsTest.view;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;

import de.priratra.json.JSONParser;
import de.priratra.json.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

/** containers and styling; then the size, gravity and value-set rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class ContainersTest {

	/**
	 * Looks up a key in the demo server's theme/main and parses it with Color.parseColor, so it
	 * compares directly with drawn colours.
	 */
	static int color(String themeKey) throws Exception {
		return Color.parseColor((String) ServerData.item("demo", "theme/main").get(themeKey));
	}

	static int fill(View v) {
		// Works only on a ShapeDrawable background; any other background throws
		// ClassCastException.
		return ((ShapeDrawable) v.getBackground()).getPaint().getColor();
	}

	@Test
	public void homeIsBuiltWithTheLayoutsSizesMarginsBordersThemeColoursAndTheZipsFont() throws Exception {
		AppHost host = LaterStartTest.started();
		View header = (View) host.find("Menü").getParent();
		// With widths of 20 %, 60 % and 20 %, a 500 px header gives 100 px for Menü and 300 px for
		// Arena.
		assertEquals(header.getWidth() / 5, host.find("Menü").getWidth()); // HBox of 20 %, 60 %, 20 %
		assertEquals(header.getWidth() * 3 / 5, host.find("Arena").getWidth());
		assertEquals(color("primary"), fill(header));
		// Child 0 of the header's parent is the page background layer.
		assertEquals(color("page_bg"), fill(((ViewGroup) header.getParent()).getChildAt(0))); // the page's, under all

		// Two parents up from the News text is the BorderDecorator that wraps its Box.
		BorderDecorator link = (BorderDecorator) host.find("News").getParent().getParent(); // Box in its border
		MarginLayoutParams lp = (MarginLayoutParams) link.getLayoutParams();
		// Margin "4,8,4,8" gives a left margin of 8 and a top margin of 4, and the 48 px box ends
		// up 40 px high, 48 less the top and bottom margins of 4 each.
		assertEquals(8, lp.leftMargin); // margin "4,8,4,8" of a 48px box
		assertEquals(4, lp.topMargin);
		assertEquals(40, link.getHeight());
		assertEquals(color("primary"), link.getBorder().getColor());
		assertEquals(1, link.getBorder().getLeft());
		assertEquals(6, link.getBorder().getCornerRadius());

		View footerText = host.find("Arena-App Demo"); // Box with gravity center
		View footer = (View) footerText.getParent();
		// The text's centre must lie within 1 px of the footer's centre.
		assertEquals(footer.getWidth() / 2, footerText.getLeft() + footerText.getWidth() / 2, 1);

		File font = new File(((MainActivity) host.activity()).getFontFilePath("main"));
		// The font file unpacked from the zip must have the same size as the server's
		// fonts/main.ttf and must load as a Typeface.
		assertEquals(Files.size(ServerData.app("demo").resolve("fonts/main.ttf")), font.length());
		assertTrue(Typeface.createFromFile(font) != null);
	}

	@Test
	public void scrollViewKeepsItsPositionWhenTheScreenIsShownAgain() {
		AppHost host = LaterStartTest.started();
		View decor = host.activity().getWindow().getDecorView();
		try {
			view(decor, CustomVerticalScrollView.class).scrollTo(0, 120);
			// Settling lets the scroll end so that its position is stored before the next screen
			// opens.
			host.settle(); // the scroll has ended and is remembered
			host.tap("News");
			// The new screen starts at 0, and going back restores the remembered 120.
			assertEquals(0, view(decor, CustomVerticalScrollView.class).getScrollY());
			host.back();
			assertEquals(120, view(decor, CustomVerticalScrollView.class).getScrollY());
		} finally {
			ScrollViewPositionHandler.getInstance().clear(); // kept process-wide
		}
	}

	@Test
	public void dashboardWrapsAfterChildsPerRowAndTheMenuHasTheThemesGradient() throws Exception {
		AppHost host = FormActionsTest.open("Galerie");
		View firstRow = (View) host.find("Tore").getParent();
		View secondRow = (View) host.find("Stadion").getParent();
		// Tore and Team share the first row, and Stadion opens a second row that starts where the
		// first ends.
		assertNotSame(firstRow, secondRow);
		assertEquals(firstRow, host.find("Team").getParent());
		assertEquals(firstRow.getBottom(), secondRow.getTop());

		host.tap("Menü");
		GradientDrawable menu = (GradientDrawable) ((View) host.find("Kontakt").getParent()).getBackground();
		JSObject gradient = (JSObject) ServerData.item("demo", "theme/main").get("menu_bg");
		// The menu's GradientDrawable must hold the theme's menu_bg startColor and endColor in
		// that order.
		assertArrayEquals(new int[] {Color.parseColor((String) gradient.get("startColor")),
				Color.parseColor((String) gradient.get("endColor"))}, menu.getColors());
		assertEquals(GradientDrawable.Orientation.TOP_BOTTOM, menu.getOrientation());
	}

	/** The layout builder of the started app's activity. */
	static LayoutBuilder layoutBuilder(AppHost host) throws Exception {
		// mLayoutBuilder is private, so it is read by reflection; renaming the field breaks these
		// tests only at run time.
		Field f = MainActivity.class.getDeclaredField("mLayoutBuilder");
		f.setAccessible(true);
		return (LayoutBuilder) f.get(host.activity());
	}

	@Test
	public void sizesResolveAgainstTheRootThroughWrapContentBoxesAndGravitiesAndValueSetsParse() throws Exception {
		AppHost host = LaterStartTest.started();
		LayoutBuilder builder = layoutBuilder(host);
		// A wrap_content VBox holding a percentage-sized Button with margins and a wrap_content
		// Box of fixed height.
		JSObject layout = new JSONParser().parse("{\"type\":\"VBox\",\"width\":\"100%\",\"height\":\"wrap_content\",\"childs\":["
				+ "{\"type\":\"Button\",\"width\":\"50%\",\"height\":\"25%\",\"margin\":\"4,8,4,8\"},"
				+ "{\"type\":\"Box\",\"width\":\"wrap_content\",\"height\":\"48px\"}]}");
		// Percentages resolve against the Size(400, 800) passed here, and the wrap_content VBox
		// passes that size on to its children.
		ViewGroup box = (ViewGroup) builder.buildLayout(new Size(400, 800), layout, new JSObject(), new JSObject(),
				new VBox(host.activity()));
		MarginLayoutParams button = (MarginLayoutParams) box.getChildAt(0).getLayoutParams();
		// 50 % of 400 is 200; taking off the left and right margins of 8 each gives 184.
		assertEquals(200 - 16, button.width); // 50 % of 400 less the margins
		// 25 % of 800 is 200; taking off the top and bottom margins of 4 each gives 192.
		assertEquals(200 - 8, button.height); // 25 % of 800, through the wrap_content box
		assertEquals(8, button.leftMargin);
		assertEquals(4, button.bottomMargin);
		assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, box.getChildAt(1).getLayoutParams().width);
		assertEquals(48, box.getChildAt(1).getLayoutParams().height);

		// Mixed-case "TopRight" combines into RIGHT | TOP, and the unknown name "middle" falls
		// back to LEFT.
		assertEquals(Gravity.RIGHT | Gravity.TOP, builder.getGravity("TopRight"));
		assertEquals(Gravity.CENTER_VERTICAL, builder.getGravity("center_vertical"));
		assertEquals(Gravity.LEFT, builder.getGravity("middle"));
		// Spaces around the commas are ignored.
		assertArrayEquals(new Integer[] {4, 8, 4, 8}, builder.parseValueSet("4, 8,4,8"));
		assertEquals(GradientDrawable.Orientation.BL_TR, builder.getOrientation("bl_tr"));
		// The unknown name "diagonal" falls back to TOP_BOTTOM.
		assertEquals(GradientDrawable.Orientation.TOP_BOTTOM, builder.getOrientation("diagonal"));
	}

	@Test
	public void aMissingContentSizeAnEmptyBorderedImageBoxAndAHeaderFooterLayoutBelowABoxMeasureAndLayOut() throws Exception {
		AppHost host = LaterStartTest.started();
		LayoutBuilder builder = layoutBuilder(host);
		// Three full-size boxes serve as the header, the footer and the content of the
		// HeaderFooterLayout.
		String box = "{\"type\":\"Box\",\"width\":\"100%\",\"height\":\"100%\"}";
		// The first child's width "@w" refers to a content key, and the second child is a bordered
		// Box with a "logo" background and wrap_content height.
		JSObject layout = new JSONParser().parse("{\"type\":\"VBox\",\"width\":\"100%\",\"height\":\"wrap_content\",\"childs\":["
				+ "{\"type\":\"Box\",\"width\":\"@w\",\"height\":\"48px\"},"
				+ "{\"type\":\"Box\",\"width\":\"100%\",\"height\":\"wrap_content\",\"border\":\"2,2,2,2\",\"background\":\"logo\"},"
				+ "{\"type\":\"HeaderFooterLayout\",\"width\":\"100%\",\"height\":\"200px\",\"headerHeight\":\"20px\","
				+ "\"footerHeight\":\"30px\",\"childs\":[" + box + "," + box + "," + box + "]}]}");
		ViewGroup vbox = (ViewGroup) builder.buildLayout(new Size(400, 800), layout, new JSObject(), new JSObject(),
				new VBox(host.activity()));
		// An unresolved "@w" width falls back to the full root width of 400.
		assertEquals(400, vbox.getChildAt(0).getLayoutParams().width); // "@w" is not in the content
		// A height spec of 0 is UNSPECIFIED with size 0, so the VBox measures to the height of its
		// content.
		vbox.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), 0);
		vbox.layout(0, 0, 400, vbox.getMeasuredHeight());
		ViewGroup hfl = (ViewGroup) vbox.getChildAt(2);
		// The layout starts at 48, right below the first box, so the bordered image box in between
		// adds no height here.
		assertEquals(48, hfl.getTop());
		// Child 2 is the content, placed below the 20 px header.
		assertEquals(20, hfl.getChildAt(2).getTop()); // the content, between header and footer
		// 200 minus the header's 20 and the footer's 30 leaves 150.
		assertEquals(200 - 20 - 30, hfl.getChildAt(2).getHeight());
	}
}
