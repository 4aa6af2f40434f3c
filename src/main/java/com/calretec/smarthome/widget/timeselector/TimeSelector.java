/*
 * Builds a 24-hour dialog once, at construction, starting at the given time; show displays it, and
 * each confirmed pick calls the handler.
 */
package com.calretec.smarthome.widget.timeselector;

import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.TimePicker;

import java.util.Locale;

/**
 * A 24-hour time picker dialog that hands back the picked time as "HH:MM".
 */
public class TimeSelector {

	public interface ResultHandler {
		void handle(String time);
	}

	private final TimePickerDialog mDialog;

	public TimeSelector(Context context, final ResultHandler handler, String hour, String minute) {
		mDialog = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int min) {
				if (handler != null) {
					// Zero-padded with a fixed locale, so 7 and 5 become "07:05".
					handler.handle(String.format(Locale.US, "%02d:%02d", hourOfDay, min));
				}
			}
		}, Integer.parseInt(hour.trim()), Integer.parseInt(minute.trim()), true);
	}

	public void show() {
		mDialog.show();
	}
}
