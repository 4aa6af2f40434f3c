/*
 * Fills a list view with rows for the device list held by the HomeServerSocket singleton, and
 * registers itself as that socket's device-update callback when constructed. When the socket
 * reports a change, onUpdate posts a refresh to the supplied Handler, which re-reads the list and
 * calls notifyDataSetChanged; updateDevices does the same at once on the caller's thread. Each row
 * shows an icon, name, online label, unread badge and a state line built by getFormatStateString.
 * The delete icon is shown only for devices whose isMaster is true, and a tap on it passes that
 * device's MAC to the DeleteCallback.
 */
package com.calretec.smarthome.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calretec.smart.R;
import com.calretec.smarthome.bean.DeviceInfo;
import com.calretec.smarthome.bean.HomeServerSocket;

import java.util.ArrayList;

public class DeviceListAdapter extends BaseAdapter implements HomeServerSocket.iDeviceUpdateCb{
	private ArrayList<DeviceInfo> mDeviceDatas;
	private Context mContext;
	/**
	 * While this is null, taps on the delete icon do nothing.
	 */
	DeleteCallback mCb = null;//item remove callback
	
	//temperature state info
	String strTemperature_unit = "";
	String strOpenstate = "";
	String strClosestate = "";
	String strDefence_open = "";
	String strDefence_close = "";

	/**
	 * Refreshes from onUpdate run on this handler's thread; if it is null, socket updates never
	 * refresh the list.
	 */
	Handler mHandler = null;

	public DeviceListAdapter(Context context,Handler handler){
		this.mContext = context;
		strDefence_open = " ";
		strDefence_close = " ";
		
		// getCount and getView index straight into this list, so it must not be null.
		mDeviceDatas = HomeServerSocket.getInstance().getDevices();
		
		HomeServerSocket.getInstance().setDeviceUpdateCallback(this);
		
		mHandler = handler;
	}
	
	public void setDeleteCallback(DeleteCallback cb)
	{
		mCb = cb;
	}
	
	public void updateDevices()
	{
		mDeviceDatas = HomeServerSocket.getInstance().getDevices();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mDeviceDatas.size();
	}

	@Override
	public Object getItem(int position) {
		// An out-of-range position returns null instead of throwing.
		if(position>=0&&position<mDeviceDatas.size()){
			return mDeviceDatas.get(position);
		}else{
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * The degree 127 prints "N/A  " in place of a number. For example, degree 23, open and defence
	 * 0 gives "23", the unit, three spaces, a space, the open label, three spaces and one space.
	 */
	String getFormatStateString(int degree,boolean isOpen,int defence)
	{
		// Read on every row, so a language switch shows at once.
		strTemperature_unit = mContext.getString(R.string.temperature_unit);
		strOpenstate = mContext.getString(R.string.open_state);
		strClosestate = mContext.getString(R.string.close_state);
		StringBuilder strState = new StringBuilder();
		// The value 127 is the fallback getView passes when the device temperature cannot be
		// parsed.
		if(degree==127)
		{
			strState.append("N/A  ");
		}
		else
		{
			strState.append(degree);
			strState.append(strTemperature_unit);
		}
		strState.append("   ");
		if(isOpen)
		{
			strState.append(" ");
			strState.append(strOpenstate);
		}
		else
		{
			strState.append(strClosestate);
		}
		strState.append("   ");
		if(defence==1)
		{
			//open defence
			strState.append(" ");
		}
		else if(defence==2)
		{
			//timer open/close
			strState.append(" ");
		}
		else
		{
			strState.append(" ");
		}
		
		return strState.toString();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh = null;
		// A row is inflated and its views looked up only once, then reused through the view tag
		// when the list recycles it.
		if (convertView == null) {
			vh = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.item_list_device, null);
			vh.ivIcon = (ImageView) convertView.findViewById(R.id.item_iv_icon);
			vh.tvName = (TextView) convertView.findViewById(R.id.item_tv_name);
			vh.tvState = (TextView) convertView.findViewById(R.id.item_tv_state);
			vh.tvOnline = (TextView) convertView.findViewById(R.id.online_state);
			vh.deleteIcon = (ImageView) convertView.findViewById(R.id.delete);
			vh.tvUnread = (TextView) convertView.findViewById(R.id.unread_count);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		int iconRes = mDeviceDatas.get(position).getIcon();
		// An icon id of 0 means no icon, so the default drawable is used.
		if(iconRes==0)
		{
			iconRes = R.drawable.default230;
		}
		vh.ivIcon.setImageResource(iconRes);
		vh.tvName.setText(mDeviceDatas.get(position).getName());

		String onlineString=null;
		if(mDeviceDatas.get(position).isOnLine())
		{
			onlineString = mContext.getString(R.string.device_on_line);
			vh.tvOnline.setTextColor(0xff45afbf);
		}
		else
		{
			onlineString = mContext.getString(R.string.device_out_line);
			vh.tvOnline.setTextColor(0xffa8a8a8);
		}
		
		if(mDeviceDatas.get(position).getUnreadCount() > 0){
			vh.tvUnread.setVisibility(View.VISIBLE);
			// The badge stays one character long: a count of 12 shows "...", while a count of 5
			// shows "5".
			if (mDeviceDatas.get(position).getUnreadCount() > 9) {
				vh.tvUnread.setText("...");
			} else {
				vh.tvUnread.setText(mDeviceDatas.get(position).getUnreadCount() + "");
			}
			
		}else{
			vh.tvUnread.setVisibility(View.GONE);
		}
		vh.tvOnline.setText(onlineString);
		
		// If the temperature is null or not numeric, parseInt throws, the exception is swallowed
		// and 127 stays, so the row shows N/A.
		int temperature=127;
		try
		{
			temperature = Integer.parseInt(mDeviceDatas.get(position).getTemperature());
		}
		catch(Exception e)
		{
			
		}
		
		// The temperature config being on gives 1. Only when it is off does the clock being on
		// give 2. Otherwise the value stays 0.
		int defence_param = 0;
		
		if(mDeviceDatas.get(position).getTemperatureCfg().isOn)
		{
			defence_param = 1;
		}
		
		if(defence_param==0)
		{
			if(mDeviceDatas.get(position).getClockParam().clockIsOn)
			{
				defence_param = 2;
			}
		}
		
		String strState = getFormatStateString(temperature,mDeviceDatas.get(position).isOn(),defence_param);
		vh.tvState.setText(strState);
		
		// The click handler reads the position from the tag, so a recycled row deletes the device
		// it now shows. A new listener is attached on each bind.
		vh.deleteIcon.setTag(position);
		vh.deleteIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mCb != null) {
					mCb.onDelete(mDeviceDatas.get((Integer) v.getTag()).getMac());
				}
			}
		});
		if(mDeviceDatas.get(position).isMaster()){//判断是否为主设备，是主设备才能删除。
			vh.deleteIcon.setVisibility(View.VISIBLE);
		}else{
			vh.deleteIcon.setVisibility(View.GONE);
		}
		return convertView;
	}

	private class ViewHolder {
		ImageView ivIcon;
		TextView tvName;
		TextView tvState;
		TextView tvOnline;
		ImageView deleteIcon;//用于标记删除
		TextView tvUnread;//未读次数
	}

	public interface DeleteCallback
	{
		public void onDelete(String strMac);
	}
	@Override
	public void onUpdate() {
		if(mHandler!=null){
			// Re-reading the list and notifying are done through the handler so they run on its
			// thread. Any exception thrown there is dropped.
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					try
					{
						mDeviceDatas = HomeServerSocket.getInstance().getDevices();
						notifyDataSetChanged();
					}
					catch(Exception e)
					{
						
					}
				}
			});
		}
	}
}
