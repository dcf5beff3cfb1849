/*
 * A dialog fragment that shows either a date picker or a 24-hour time picker, chosen by the mode
 * passed to setArguments, and writes the result into a DatePickerNative view. One Calendar, c,
 * accumulates both parts, so a time picked after a date keeps that date. After each set, the
 * view's date is updated. If the view has a tag, its text, description and persistence flag are
 * also passed to FormularHandler under that tag. setArguments must run before show(Date), which
 * needs the activity, and before the dialog is created, which reads the mode.
 */
package de.evlalia.ostarena;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;

public class StartDatePicker extends DialogFragment implements DatePickerDialog.OnDateSetListener {

	private DatePickerNative dpn;
	private FragmentActivity activity;
	/**
	 * These values are taken from the clock when the fragment object is created. The hour and
	 * minute become the time picker's initial values.
	 */
	private Calendar c = Calendar.getInstance();
    private int startYear = c.get(Calendar.YEAR);
    private int startMonth = c.get(Calendar.MONTH);
    private int startDay = c.get(Calendar.DAY_OF_MONTH);
    private int startHour = c.get(Calendar.HOUR_OF_DAY);
    private int startMinute = c.get(Calendar.MINUTE);
    private boolean wasCanceled = false;
	
	private String mode = "";
	
	
	private Date dateMin = null;
	private Date dateMax = null;
	
	/**
	 * This is an overload, not Fragment's Bundle-based setArguments. The values are only held in
	 * fields.
	 */
	public void setArguments(DatePickerNative dpn, FragmentActivity activity, String mode){
		this.dpn = dpn;
		this.mode = mode;
		this.activity = activity;
	}

	public void setMaxDate(Date d){
		dateMax = d;
	}
	
	public void setMinDate(Date d){
		dateMin = d;
	}
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) { 
		Dialog dialog = null;
		// Modes are compared case-insensitively. Any mode other than "date" or "time" makes this
		// return a null dialog.
		if (mode.equalsIgnoreCase("date")){
			final DatePickerDialog dateDialog = new DatePickerDialog(getActivity(), this, startYear, startMonth, startDay);
			dialog = dateDialog;
			dateDialog.setCancelable(true);
			dateDialog.setCanceledOnTouchOutside(true);
			final DatePicker picker = dateDialog.getDatePicker();
			// Cancel only sets wasCanceled, so the date is not applied if onDateSet is called
			// afterwards.
			dateDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Abbrechen",
					new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					wasCanceled = true;
				}
			});


			// The positive button is replaced so that it calls onDateSet directly with the
			// picker's current values.
			dateDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Fertig",
					new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					wasCanceled = false;

					onDateSet(picker, picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
				}
			});
			// The limits only apply if they were set before the dialog is created.
			if (dateMax != null){
				dateDialog.getDatePicker().setMaxDate(dateMax.getTime());
			}
			if (dateMin != null){
				dateDialog.getDatePicker().setMinDate(dateMin.getTime());
			}
		} else if (mode.equalsIgnoreCase("time")){
			final TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
				@Override
				public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
					
					StartDatePicker.this.onTimeSet(hourOfDay, minute);
				}
			}, startHour, startMinute, true);
			
			timePickerDialog.setCancelable(true);
			timePickerDialog.setCanceledOnTouchOutside(true);
			dialog = timePickerDialog;
		}
        
        return dialog;
    }
	
	/**
	 * Called from the time dialog's listener. There is no cancel check here, so each time set is
	 * applied.
	 */
	public void onTimeSet(int hourOfDay, int minute) {
		c.set(Calendar.HOUR_OF_DAY, hourOfDay);
		c.set(Calendar.MINUTE, minute);
		dpn.setDate(getDate());
		if (dpn.getTag() != null){
			FormularHandler.getInstance().setContent((String) dpn.getTag(), dpn.getText(), dpn.getDescription(), dpn.isPersistent());
		}
	}
	
	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		c.set(Calendar.YEAR, year);
		c.set(Calendar.MONTH, monthOfYear);
		c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		
		// The calendar keeps the picked day even when the dialog was canceled. Only the view and
		// form update are skipped.
		if (!wasCanceled){
			dpn.setDate(getDate());
			if (dpn.getTag() != null){
				FormularHandler.getInstance().setContent((String) dpn.getTag(), dpn.getText(), dpn.getDescription(), dpn.isPersistent());
			}
		}
	}

	private Date getDate(){
		return c.getTime();
	}
	
	/**
	 * Sets only the initial date, which a picked time is also stored with. Hour and minute keep
	 * their construction values. An IllegalStateException while showing is swallowed and no
	 * dialog appears.
	 */
	public void show(Date d){
		try{
			Calendar cl = Calendar.getInstance();
			cl.setTime(d);
			this.startYear = cl.get(Calendar.YEAR);
			this.startDay = cl.get(Calendar.DAY_OF_MONTH);
			this.startMonth = cl.get(Calendar.MONTH);
			c.set(startYear, startMonth, startDay);
			this.show(activity.getSupportFragmentManager(), "start_date_picker");
		} catch (IllegalStateException e){
			
		}
	}
}
