/*
 * Wraps a DatePickerDialog that opens on today's date. On confirm, the listener, set after
 * construction, receives the chosen day as a Date at local midnight. setMinDate sets the picker's
 * lower limit, and setTime moves the shown day but never below that limit.
 */
package com.calretec.ui;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.Date;

/**
 * A date picker dialog; on confirm the picked day (at 00:00) goes to the listener.
 */
public class TimePickerView {

	public enum Type {
		YEAR_MONTH_DAY
	}

	public interface OnTimeSelectListener {
		void onTimeSelect(Date date);
	}

	private final DatePickerDialog mDialog;
	private OnTimeSelectListener mListener = null;

	public TimePickerView(Context context, Type type) {
		Calendar c = Calendar.getInstance();
		mDialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int day) {
				if (mListener != null) {
					Calendar picked = Calendar.getInstance();
					// clear() zeroes every field before set, so the Date has no time of day. The
					// month is zero-based, as the dialog passes it: month 2, day 5 gives day 5 of
					// March at 00:00.
					picked.clear();
					picked.set(year, month, day);
					mListener.onTimeSelect(picked.getTime());
				}
			}
		}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
	}

	public void setOnTimeSelectListener(OnTimeSelectListener listener) {
		mListener = listener;
	}

	public void setTime(Date date) {
		Calendar c = Calendar.getInstance();
		// updateDate does not keep to the minimum itself
		c.setTimeInMillis(Math.max(date.getTime(), mDialog.getDatePicker().getMinDate()));
		// Only the year, month and day reach the dialog; the time of day in date is dropped.
		mDialog.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
	}

	public void setMinDate(Date date) {
		// In milliseconds since the epoch, as Date.getTime gives it.
		mDialog.getDatePicker().setMinDate(date.getTime());
	}

	public boolean isShowing() {
		return mDialog.isShowing();
	}

	public void show() {
		mDialog.show();
	}

	public void dismiss() {
		mDialog.dismiss();
	}
}
