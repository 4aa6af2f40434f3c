/*
 * Lists the host licenses stored in ClientPreference and lets the user open one for editing, add a
 * new one, or delete one. initUI rebuilds mLicense from the store on every onCreateView and after
 * a delete, and swaps between the list and a blank notice. Deleting runs in steps: a row's trash
 * icon records del_index and opens a confirm dialog, and "yes" passes the license id and mHandler
 * to HomeUtils.deleteLicense. A DELETE_LICENSE message back on mHandler reports the outcome; on
 * success the license is removed from the store and the list rebuilt. Adding and editing both open
 * AddLicenseFragment, with a license_index extra only for editing.
 */
package com.calretec.smarthome.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calretec.smart.ClientPreference;
import com.calretec.smart.R;
import com.calretec.smarthome.bean.HostLicense;
import com.calretec.smarthome.utils.Constants;
import com.calretec.smarthome.utils.HomeUtils;
import com.calretec.smarthome.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class LicenseManagerFragment extends BaseFragment implements
		OnClickListener {
	private MyAdapter mAdapter;

	private ListView mListView;
	View mRootView = null;
	private LayoutInflater inflater = null;
	TextView mBlank = null;
	/**
	 * Position in mLicense chosen by a row's trash icon; -1 until one is tapped. Both delLicense
	 * and showDelLicenseInfo bound-check it before use.
	 */
	int del_index = -1;
	/**
	 * Cached confirm dialog; each button and a cancel set it back to null, so the next
	 * showDelConfirm builds a fresh one.
	 */
	private AlertDialog mDelDialog = null;
	
	/**
	 * Refilled from the stored licenses by initUI each time the view is shown, so an added or
	 * edited license shows when the list comes back.
	 */
	private ArrayList<LicenseInfo> mLicense=new ArrayList<LicenseInfo>();
	
	void showDelLicenseInfo(boolean success) {
		if (!success) {
			if (mActivity != null) {
				mActivity.showAppMsg(R.string.del_license_failure, 200);
			}
		} else {
			if (mActivity != null) {
				mActivity.showAppMsg(R.string.del_license_success, 200);
			}
			// The id is read through del_index when the reply arrives, and the store removes the
			// license by that id rather than by position.
			if(del_index>=0&&del_index<mLicense.size()){
				String licenseId=mLicense.get(del_index).origin.getShouquan_id();
				ClientPreference.getInstance(mActivity).delLicense(licenseId);
				// the list and the blank text follow the stored licenses
				initUI(mRootView);
			}
		}
	}

	void showNetworkExeption() {
		if (mActivity != null) {
			mActivity.showAppMsg(R.string.netwok_exception, 200);
		}
	}
	/**
	 * Created on the thread that builds the fragment, so replies posted to it are handled there
	 * and may touch the views. A DELETE_LICENSE message with a null obj is dropped; any other obj
	 * must be a Boolean or the cast throws.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {

			switch (msg.what) {

			case Constants.MSG.NETWORK_EXCEPTION:
				showNetworkExeption();
				break;
			case Constants.MSG.DELETE_LICENSE:
				if (msg.obj != null) {
					boolean success = (Boolean) msg.obj;
					showDelLicenseInfo(success);
				}
				break;
			}
		}
	};
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Kept for reuse; the root view itself is inflated only once and then refilled by initUI
		// on each show.
		this.inflater = inflater;
		if (mRootView == null) {
			mRootView = this.inflater.inflate(R.layout.fragment_license,
					container, false);
		}
		initUI(mRootView);
		initActionBar();
		return mRootView;
	}
	private void initActionBar(){
		if(mActivity!=null){
			 mActivity.showAddTv(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// add mode: no license_index
						if(mActivity!=null){
							mActivity.changCurrentUI(new AddLicenseFragment(), null);
						}
					}
				});
			mActivity.setLeftIcon(R.drawable.back, new OnClickListener(){

				@Override
				public void onClick(View v) {
					if(mActivity!=null){
						mActivity.back();
					}
				}
			});
			mActivity.setLeftTitle(getString(R.string.license_manager_title));
		}
	}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	private void initUI(View layout) {
		initListView(layout);
		mBlank = (TextView) layout.findViewById(R.id.no_license);
		// The choice rests on whether the store returns null: an empty but non-null array still
		// shows the empty list and hides the blank notice.
		if (ClientPreference.getInstance(getActivity()).getLicenses() != null) {
			if (mBlank != null) {
				mBlank.setVisibility(View.GONE);
			}
			if (mListView != null) {
				mListView.setVisibility(View.VISIBLE);
			}
		} else {
			if (mListView != null) {
				mListView.setVisibility(View.GONE);
			}
			if (mBlank != null) {
				mBlank.setVisibility(View.VISIBLE);
			}
		}
	}
	private void initListView(View layout) {
		// Cleared first so a refill never doubles entries; each stored license becomes one
		// LicenseInfo in the same order.
		mLicense.clear();
		HostLicense[] lics = ClientPreference.getInstance(getActivity())
				.getLicenses();
		if(lics!=null){
			for(int i=0;i<lics.length;i++){
				LicenseInfo info=new LicenseInfo(lics[i]);
				mLicense.add(info);
			}
		}
		mListView = (ListView) layout.findViewById(R.id.lv_message);
		// A new adapter is set on each refill, so the list shows the rebuilt mLicense without a
		// separate change notice.
		mAdapter = new MyAdapter();
		mListView.setAdapter(mAdapter);
		
		mListView.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				if(view==null||mActivity==null)return ;
				Fragment fg=new AddLicenseFragment();
				Bundle extras = new Bundle();
				// Because mLicense follows the stored array's order, position is also the index of
				// that license in the array from getLicenses.
				extras.putInt("license_index", position);
				mActivity.changCurrentUI(fg, extras);
			}
		});

	}
	@Override
	public void onClick(View v) {
		v.getId();
	}

	@Override
	public String toString() {
		return DeviceFragment.class.getName();
	}

	void showDelConfirm() {
		if (mDelDialog != null) {
			mDelDialog.show();
		} else {
			// Any exception while building, such as del_index out of range for mLicense, ends the
			// attempt with no dialog shown.
			try {

				AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
				// For a license whose slave name is "Hall", the message is del_title, "Hall" and
				// license_title joined by spaces; under a Chinese locale (Utils.isZh) the same
				// three parts are joined with no spaces.
				String strTitle=getString(R.string.del_title)+" "+mLicense.get(del_index).origin.getSlave_name()+" "+getString(R.string.license_title);
				if(Utils.isZh(mActivity)){
					strTitle=getString(R.string.del_title)+mLicense.get(del_index).origin.getSlave_name()+getString(R.string.license_title);
				}
				dialog.setMessage(strTitle);
				dialog.setTitle(getString(R.string.del_license));
				dialog.setNegativeButton(getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								if (mDelDialog != null) {
									mDelDialog.dismiss();
									mDelDialog = null;
								}
							}

						});

				dialog.setPositiveButton(getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								if (mDelDialog != null) {
									mDelDialog.dismiss();
									mDelDialog = null;
								}
								// The dialog is dismissed and forgotten before the request, so a
								// later delete builds a new message.
								delLicense();
							}
						});
				// a cancelled dialog is rebuilt next time so its message matches the chosen license
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						mDelDialog = null;
					}
				});
				mDelDialog = dialog.create();
				mDelDialog.show();
			} catch (Exception e) {
			}
		}
	}

	void delLicense() {
		if(del_index>=0&&del_index<mLicense.size()){
			// The outcome is not returned here; it comes back to mHandler, whose cases show the
			// replies acted on.
			HomeUtils.deleteLicense(
				mActivity,
				mLicense.get(del_index).origin.getShouquan_id(),
				mHandler);
	}
	}

	/**
	 * Pairs a stored license with copies of its count, start and end taken when the list was
	 * loaded; rows display these copies.
	 */
	class LicenseInfo{
		HostLicense origin;
		String strCount;
		String start;
		String end;
		public LicenseInfo(HostLicense o){
			origin=o;
			
			strCount=origin.getShouquanshu();
			start=origin.getStart_time();
			end=origin.getEnd_time();
		}
		boolean hasChange(){
			if(origin==null)return false;
			if(origin.getShouquanshu().equals(strCount)
					&&origin.getStart_time().equals(start)
					&&origin.getEnd_time().equals(end))return true;
			return false;
		}
	}
	/**
	 * Reads mLicense directly by position, and getItemId returns that position as the id.
	 */
	class MyAdapter extends BaseAdapter {
		
		@Override
		public int getCount() {
			return mLicense.size();
		}

		@Override
		public Object getItem(int position) {
			if(position<0||position>=mLicense.size())return null;
			return mLicense.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(position<0||position>=mLicense.size())return null;
			if (convertView == null) {
				// Inflated with no parent, so any layout params on the item's root are not
				// applied.
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.license_item, null);
			}
			
			showView(convertView,position);
			return convertView;
		}
		void showView(View v,int position) {
			
			// The holder is cached in the row's tag so a recycled row skips the field lookups.
			ViewHolder holder = (ViewHolder) v.getTag();
			if (holder == null) {
				holder = new ViewHolder(v);
				v.setTag(holder);
			}
			ImageView del=(ImageView)v.findViewById(R.id.delete);
			// The position rides on the icon's tag, so a click on a recycled row reads the
			// position it now shows; the range check guards against a list that has shrunk since.
			del.setTag(position);
			del.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					Object ob=v.getTag();
					if(ob==null||(!(ob instanceof Integer)))return;
					int index=(Integer)ob;
					if(index>=0&&index<mLicense.size()){
						del_index = index;
						showDelConfirm();
					}
				}
			});
			
            // A stored value in "yyyy-MM-dd HH:mm:ss" form is parsed and shown as its date part
            // only. If parsing start fails, both dates stay at the current time; if only end
            // fails, start shows parsed and end shows today.
            SimpleDateFormat dformat=new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat tformat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date dstart=new Date();
            Date dend=new Date();
            try {
                dstart = tformat.parse(mLicense.get(position).start);
                dend= tformat .parse(mLicense.get(position).end);
      
            } catch (ParseException e) {
                e.printStackTrace();
            }
            String strStart=dformat.format(dstart);
            String strEnd=dformat.format(dend);
            holder.name.setText(mLicense.get(position).origin.getSlave_name());
            String strCheck=getString(R.string.check_code)+": "+mLicense.get(position).origin.getAuth_code()
            		+"---"+getString(R.string.password_title)+": "+mLicense.get(position).origin.getPassword();
			holder.check_block.setText(strCheck);			
			holder.start.setText(strStart);
			holder.end.setText(strEnd);	
			holder.count.setText(mLicense.get(position).strCount);
			// showDetail starts false and nothing in this file sets it, so rows are drawn with the
			// operator and hosts blocks gone.
			if(holder.showDetail){
				v.findViewById(R.id.operator_block).setVisibility(View.VISIBLE);
				v.findViewById(R.id.hosts_block).setVisibility(View.VISIBLE);
				if(mLicense.get(position).hasChange()){
					holder.discard.setVisibility(View.VISIBLE);
					holder.update.setVisibility(View.VISIBLE);
				}else{
					holder.discard.setVisibility(View.GONE);
					holder.update.setVisibility(View.GONE);
				}
			}else{
				v.findViewById(R.id.operator_block).setVisibility(View.GONE);
				v.findViewById(R.id.hosts_block).setVisibility(View.GONE);
			}
		}
	}
	/**
	 * Field lookups for one license row, done once per inflated row and reused through the tag.
	 */
	class ViewHolder{
		TextView name;
		TextView check_block;
		TextView start;
		TextView count;
		TextView end;
		LinearLayout terminals_container;
		
		ImageView del;
		ImageView decrease;
		ImageView increase;
		ImageView discard;
		ImageView update;
		
		boolean showDetail=false;
		public ViewHolder(View v) {
			name = (TextView) v.findViewById(R.id.license_name);
			check_block = (TextView) v.findViewById(R.id.check_block);
			start = (TextView) v.findViewById(R.id.start);
			count = (TextView) v.findViewById(R.id.license_count);
			end = (TextView) v.findViewById(R.id.end);
			terminals_container = (LinearLayout) v.findViewById(R.id.hosts_block);
			del = (ImageView) v.findViewById(R.id.delete);
			decrease = (ImageView) v.findViewById(R.id.decrease);
			increase = (ImageView) v.findViewById(R.id.increase);
			discard = (ImageView) v.findViewById(R.id.discard_change);
			update = (ImageView) v.findViewById(R.id.submit);
			
		}
	}
}
