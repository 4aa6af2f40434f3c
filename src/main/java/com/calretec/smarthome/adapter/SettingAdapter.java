/*
 * Draws settings rows from a fixed SettingData array, each with its title and icon. The row's
 * function code decides whether a forward arrow is shown. getItem returns null and getItemId
 * returns 0, so callers must map clicks to entries by their position in the array.
 */
package com.calretec.smarthome.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calretec.smart.R;

public class SettingAdapter extends BaseAdapter{
	/**
	 * These codes go into SettingData.function. Only SWITCH_ACCOUNT and EXIT are checked by
	 * getView.
	 */
	public static final int LICENSE_SETTING = 0;
	public static final int MSG_SETTING = 1;
	public static final int ABOUT = 2;
	public static final int SWITCH_ACCOUNT = 3;
	public static final int EXIT = 4;
	
	public static class SettingData {
		public String strTitle;
		public int resid;
		public int function;
	}

	private SettingData[] content;
	private Context mContext;

	public SettingAdapter(Context context, SettingData[] content) {
		this.mContext = context;
		this.content = content;
	}
	
	@Override
	public int getCount() {
		return content.length;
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
		// A new view is inflated on each call and convertView is ignored, so rows are never
		// reused.
		View view = LayoutInflater.from(mContext).inflate(R.layout.item_setting, null);
		ImageView imgIcon = (ImageView) view.findViewById(R.id.img_setting_icon);
		TextView tvSetting = (TextView) view.findViewById(R.id.tv_setting);
		tvSetting.setText(content[position].strTitle);
		imgIcon.setImageResource(content[position].resid);
		
		//退出和切换帐号隐藏右侧箭头
		if((content[position].function!=SWITCH_ACCOUNT)&&(content[position].function!=EXIT))
		{
			// For example, ABOUT (2) passes both checks and shows the arrow.
			view.findViewById(R.id.img_setting_futher).setVisibility(View.VISIBLE);
		}
		else
		{
			view.findViewById(R.id.img_setting_futher).setVisibility(View.GONE);
		}
		return view;
	}

}
