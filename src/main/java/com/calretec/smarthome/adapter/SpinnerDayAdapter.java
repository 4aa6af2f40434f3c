/*
 * Supplies a spinner with one text row for each entry of a fixed ten-element string array. A new
 * row view is inflated on each getView call, and convertView is ignored. getItem returns null and
 * getItemId returns 0, so the chosen entry must be read by its position.
 */
package com.calretec.smarthome.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calretec.smart.R;

public class SpinnerDayAdapter extends BaseAdapter {

	private Context mContext;
	/**
	 * The number of spinner rows is the length of this array, and each position indexes it
	 * directly.
	 */
	private String[] dayContents = {"\u00ff\u04bb\ufffd\ufffd", "\ufffd\ufffd\ufffd\ufffd\u04bb",
			"\ufffd\ufffd\ufffd\u06b6\ufffd", "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd",
			"\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd", "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd",
			"\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd", "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd",
			"\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd", "\ufffd\ufffd\u0129"};
	public SpinnerDayAdapter(Context context)
	{
		mContext = context;
	}
	
	@Override
	public int getCount() {
		return dayContents.length;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = LayoutInflater.from(mContext).inflate(R.layout.item_spinner, null);
		TextView tv_daymode = (TextView)view.findViewById(R.id.tv_content);
		tv_daymode.setText(dayContents[position]);
		return view;
	}
}
