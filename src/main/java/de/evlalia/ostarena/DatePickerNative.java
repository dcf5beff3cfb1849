package de.evlalia.ostarena;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A form field showing a date (or time) as plain text in its format. A click opens its
 * StartDatePicker, which writes the chosen value back through setDate.
 */
public class DatePickerNative extends TextView {
	private String formID;
	private String description;
	private boolean persistent = false;
	private String format = "dd.MM.yyyy";
	private Date date = new Date();
	private StartDatePicker startDatePicker;

	public DatePickerNative(Context context) {
		super(context);
		init();
	}

	public DatePickerNative(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * The picker opens at the date the text shows (it may have been restored from
	 * FormularHandler), or at the last set date when the text does not parse.
	 */
	private void init() {
		setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (startDatePicker != null) {
					Date d = date;
					try {
						d = new SimpleDateFormat(getFormat()).parse(getText().toString());
					} catch (ParseException e) {
					}
					startDatePicker.show(d);
				}
			}
		});
	}

	public String getFormID() {
		return formID;
	}

	public void setFormID(String formID) {
		this.formID = formID;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isPersistent() {
		return persistent;
	}

	public void setPersistent(boolean persistent) {
		this.persistent = persistent;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	/**
	 * The text is set as a plain String, so it can be stored in FormularHandler and parsed back
	 * with the format by Form.
	 */
	public void setDate(Date date) {
		this.date = date;
		setText(new SimpleDateFormat(getFormat()).format(date));
	}

	public void setStartDatePicker(StartDatePicker startDatePicker) {
		this.startDatePicker = startDatePicker;
	}
}
