/*
 * Tests the contact form's fields through the app and two field classes directly. stored reads a
 * field's value from the form store, and box returns the image beside a check or radio box's
 * label. The app tests tap boxes and radios and pick dates and a photo, then check both the store
 * and what the rebuilt form shows. The persistence test restarts the activity with a cleared
 * store. The last two tests build CustomEditText and DatePickerNative by hand to check the order
 * of validation and how a picked time is applied.
 */
package de.evlalia.ostarena;

import static de.evlalia.ostarena.FormActionsTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.DatePickerDialog;
import android.support.v4.app.FragmentActivity;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/** The form fields; then the validation rules of text fields. */
@RunWith(RobolectricTestRunner.class)
public class FormFieldsTest {

	static Object stored(String id) {
		// The key joins form type, form id and field id with '#', the same scheme as the quiz keys
		// in the evaluation test.
		return FormularHandler.getInstance().getContent("#form#contact#" + id);
	}

	/** The image of the check or radio box labelled so. */
	static CustomImageView box(AppHost host, String label) {
		// The box image is taken as child 0 of the label's parent.
		return (CustomImageView) ((ViewGroup) host.find(label).getParent()).getChildAt(0);
	}

	@Test
	public void fieldsShowAndStoreWhatIsPickedAndKeepItWhenTheFormIsBuiltAgain() throws Exception {
		AppHost host = FormActionsTest.open("Kontakt");
		host.tap(box(host, "Newsletter"));
		// Nordtribüne and Südtribüne are radio boxes, so tapping Südtribüne turns Nordtribüne off;
		// in the same way, Sitzplatz replaces Stehplatz.
		host.tap(box(host, "Nordtribüne"));
		host.tap(box(host, "Südtribüne"));
		host.tap("Stehplatz");
		host.tap("Sitzplatz");
		host.find("SignatureViewDummy");
		host.find("FormSliderDummy");
		host.tap(view(host.activity().getWindow().getDecorView(), ImageChooser.class));
		host.photo(FormActionsTest.TEAM); // back from the camera, the form is built again

		assertEquals(true, stored("newsletter"));
		assertEquals(false, stored("north"));
		assertEquals(true, stored("south"));
		assertEquals("Sitzplatz", stored("ticket"));
		// getResource names the image now shown, so the rebuilt form must show the stored on and
		// off states.
		assertEquals("cb_on", box(host, "Newsletter").getResource());
		assertEquals("cb_off", box(host, "Nordtribüne").getResource());
		assertEquals("cb_on", box(host, "Südtribüne").getResource());
		// a radio image without a size keeps the image's own size
		assertEquals(64, ((BitmapDrawable) box(host, "Südtribüne").getOriginalImageView().getDrawable()).getBitmap().getWidth());
		assertTrue(host.texts().contains("Sitzplatz"));
		ImageChooser chooser = view(host.activity().getWindow().getDecorView(), ImageChooser.class);
		// The photo field stores a file path, and the chooser shows that same non-empty file.
		assertEquals(stored("photo"), chooser.getResource());
		assertTrue(new File(chooser.getResource()).length() > 0);
		assertTrue(chooser.getOriginalImageView().getDrawable() != null);
	}

	@Test
	public void datePickersKeepWithinTheirFutureAndPastLimits() {
		AppHost host = FormActionsTest.open("Kontakt");
		SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
		Calendar tomorrow = Calendar.getInstance();
		String today = format.format(tomorrow.getTime());
		tomorrow.add(Calendar.DATE, 1);
		// Tomorrow is cut to midnight because the date_offset 1 picker's minimum is the start of
		// tomorrow, and the assert compares exact milliseconds.
		tomorrow.set(Calendar.HOUR_OF_DAY, 0);
		tomorrow.set(Calendar.MINUTE, 0);
		tomorrow.set(Calendar.SECOND, 0);
		tomorrow.set(Calendar.MILLISECOND, 0);
		String first = format.format(tomorrow.getTime());

		host.tap(first); // date_offset 1: from tomorrow on
		DatePicker picker = ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker();
		assertEquals(tomorrow.getTimeInMillis(), picker.getMinDate());
		// Month 0 is January. A date before the minimum is clamped, so tomorrow is stored and
		// shown.
		picker.updateDate(2020, 0, 1);
		host.tap("Fertig");
		assertEquals(first, stored("date"));
		host.find(first);

		host.tap(today); // the past, up to today
		picker = ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker();
		assertTrue(picker.getMaxDate() < tomorrow.getTimeInMillis());
		// Likewise, a future date on the birthday picker, which allows dates up to today, ends as
		// today.
		picker.updateDate(2099, 0, 1);
		host.tap("Fertig");
		assertEquals(today, stored("birthday"));
	}

	@Test
	public void persistentFieldIsBackAfterARestartAndOthersAreNot() {
		AppHost host = FormActionsTest.open("Kontakt");
		host.type("Nachricht", "Bis Samstag");
		host.type("Ihr Name", "Max");
		host.tap("Menü");
		host.tap("News"); // leaving the form stores its persistent values
		// Only values stored when the form was left survive a restart: Nachricht comes back, while
		// Ihr Name is empty.
		host.controller.pause().stop().destroy();
		FormularHandler.getInstance().clear(); // a new process starts with an empty form store
		host.start(MainActivity.class, null);
		host.tap("Menü");
		host.tap("Kontakt");
		host.find("Bis Samstag");
		assertEquals("", ((TextView) host.find("Ihr Name")).getText().toString());
	}

	@Test
	public void textFieldsCheckTheirRegexFirstThenTheRequiredInput() throws Exception {
		CustomEditText field = new CustomEditText(RuntimeEnvironment.getApplication());
		field.setRequired(true);
		field.setInputRequiredMessage("Bitte Namen angeben");
		field.setRegex("[^@ ]+@[^@ ]+");
		field.setRegex_message("E-Mail ungültig");
		// The empty input gets the regex message, not the required one, so the regex is checked
		// first. The third input fails although its part after the space alone would match, so the
		// whole text must match.
		for (String[] input : new String[][] {{"", "E-Mail ungültig"}, {"max@", "E-Mail ungültig"},
				{"x max@example.org", "E-Mail ungültig"}}) {
			field.setText(input[0]);
			try {
				field.isValid();
				fail(input[0]);
			} catch (Exception e) {
				assertEquals(input[1], e.getMessage());
			}
		}
		field.setText("max@example.org");
		assertTrue(field.isValid());

		field.setRegex(null);
		// With no regex, blank text counts as empty and gives the required message.
		field.setText("  ");
		try {
			field.isValid();
			fail();
		} catch (Exception e) {
			assertEquals("Bitte Namen angeben", e.getMessage());
		}
		// A blank required message falls back to the fixed default text.
		field.setInputRequiredMessage(" ");
		try {
			field.isValid();
			fail();
		} catch (Exception e) {
			assertEquals("Bitte füllen Sie die Pflichtfelder aus.", e.getMessage());
		}
		// A field that is not required is valid even when blank.
		field.setRequired(false);
		assertTrue(field.isValid());
	}

	@Test
	public void aPickedTimeKeepsTheDateThePickerOpenedAt() {
		AppHost host = LaterStartTest.started();
		DatePickerNative field = new DatePickerNative(host.activity());
		field.setFormat("dd.MM.yyyy HH:mm");
		field.setText("24.12.2020 18:00");
		StartDatePicker picker = new StartDatePicker();
		picker.setArguments(field, (FragmentActivity) host.activity(), "time");
		field.setStartDatePicker(picker);
		field.performClick();
		host.settle();
		// The picker opened in "time" mode on the field's own date, so setting 9:30 replaces only
		// the time and keeps 24.12.2020.
		picker.onTimeSet(9, 30);
		assertEquals("24.12.2020 09:30", field.getText().toString());
	}
}
