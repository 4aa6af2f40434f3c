/*
 * Holds the local start time of each of the last seven days, oldest first, and shows each one as a
 * centered MM-dd label. The selected index starts at the last entry, today, and
 * getSelectItemStartTime reads the start time of the selected day.
 */
package com.calretec.smarthome.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * The last seven days, oldest first; today is the selected one.
 */
public class HorizontalListViewAdapter extends BaseAdapter {

	private static final int DAYS = 7;

	private final Context mContext;
	private final long[] mDayStarts = new long[DAYS];
	/**
	 * Index into mDayStarts; DAYS - 1 is today.
	 */
	private int mSelect = DAYS - 1;

	public HorizontalListViewAdapter(Context context) {
		mContext = context;
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		// The calendar goes back DAYS - 1 = 6 days from today's midnight, so the array holds the
		// midnights from six days ago up to today. Adding whole days with Calendar keeps each
		// entry at local midnight across daylight-saving changes.
		c.add(Calendar.DAY_OF_MONTH, -(DAYS - 1));
		for (int i = 0; i < DAYS; i++) {
			mDayStarts[i] = c.getTimeInMillis();
			c.add(Calendar.DAY_OF_MONTH, 1);
		}
	}

	/** The start, in ms, of the selected day. */
	public long getSelectItemStartTime() {
		return mDayStarts[mSelect];
	}

	@Override
	public int getCount() {
		return DAYS;
	}

	@Override
	public Object getItem(int position) {
		return mDayStarts[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView tv = convertView instanceof TextView ? (TextView) convertView : new TextView(mContext);
		// 8 dp of padding, converted to pixels by the display density.
		int pad = (int) (8 * mContext.getResources().getDisplayMetrics().density);
		tv.setPadding(pad, pad, pad, pad);
		tv.setGravity(Gravity.CENTER);
		// The label is built from the day's start in the default time zone, so it matches the
		// midnight computed in the constructor.
		tv.setText(new SimpleDateFormat("MM-dd").format(new Date(mDayStarts[position])));
		// Marks only the selected day's label, so state-based backgrounds or colours can tell it
		// apart.
		tv.setSelected(position == mSelect);
		return tv;
	}
}
