/*
 * Shows and drives the power controls for one device, named by the MAC in the fragment arguments:
 * on and off checkboxes, delayed on and off with minute fields, and pairing or deleting of union
 * sensors and remote controls. User clicks send commands through the HomeServerSocket singleton,
 * and this fragment registers with it as the pairing, device-info and module-sync callback. Each
 * callback posts its work to mHandler, so view changes run on the thread that built the fragment.
 * The shared field focusBtnId names which of the four image buttons is selected, and checkButtons
 * redraws all four from it. isUnionSensor records which kind of pairing is pending, so the result
 * callbacks can choose their message.
 */
package com.calretec.smarthome.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.calretec.smart.ClientPreference;
import com.calretec.smart.R;
import com.calretec.smarthome.bean.DeviceInfo;
import com.calretec.smarthome.bean.HomeServerSocket;
import com.calretec.smarthome.bean.IDeviceInfoCallBack;
import com.calretec.smarthome.utils.Notify;
import com.calretec.smarthome.utils.ServerResult;
import com.calretec.smarthome.utils.Switch;

/**
 * Implements three socket callback interfaces; each callback ignores events for other MACs or when
 * the fragment is hidden, as checked in each method below.
 */
public class PowerFragment extends BaseFragment implements
		HomeServerSocket.IPairSensorCallBack, IDeviceInfoCallBack,
		HomeServerSocket.iSyncModuleCallBack {
	/**
	 * Name field of the add-sensor dialog; set only when showPairDialog builds a new dialog.
	 */
	EditText mSensorName;

	private View mRootView = null;

	/**
	 * True from addUnionPairSensor until the first pairing result arrives; false means a
	 * remote-control pairing is pending.
	 */
	boolean isUnionSensor = false;

	ImageView mPowerOn = null;
	ImageView mPowerOff = null;
	ImageView mDelayPowerOn = null;
	ImageView mDelayPowerOff = null;
	EditText mTxDelayOn = null;
	EditText mTxDelayOff = null;

	Button mPairSensor = null;
	Button mDelSensor = null;

	Button mPairRemoteCtrl = null;
	Button mDelRemoteCtrl = null;

	View del_all_warn_sensor_divier = null;

	View del_all_warn_sensor = null;
	Button mDel_allWarnSensor = null;

	/**
	 * View id of the selected power or delay button; 0 means nothing is selected yet, and
	 * checkButtons then leaves every image as it is.
	 */
	int focusBtnId = 0;

	/**
	 * Both values are read from the "device_name" and "dev_mac" arguments; the MAC keys the stored
	 * delays, every socket command and the filtering of callbacks.
	 */
	private String deviceName = "";
	private String deviceMac = "";

	/**
	 * Set at the end of initViews; SyncModule checks it so a sync reply never touches views that
	 * have not been looked up.
	 */
	boolean has_initview = false;

	/**
	 * Kept while it exists so showPairDialog can reshow it; cancelling or starting a pairing sets
	 * it back to null.
	 */
	Dialog mPairDialog = null;
	/**
	 * Loaded in onCreateView; SensorTypeAdapter reads its length, so it must be loaded before the
	 * adapter is used.
	 */
	String[] sensorTitles = null;

	ListView mSensorList = null;
	private ProgressDialog mProgressDialog = null;

	/**
	 * Used only to post Runnables, so handleMessage has nothing to do.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

		};
	};

	/**
	 * Shows the network message only while the fragment is visible to the user and attached to an
	 * activity.
	 */
	void showNetworkExeption() {
		if (getUserVisibleHint() && (mActivity != null)) {
			mActivity.showAppMsg(R.string.netwok_exception,
					200);
		}
	}

	@Override
	@Deprecated
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Arguments are read only when no MAC is set yet, so a second attach keeps the values it
		// already has.
		if (deviceMac == null || deviceMac.length() == 0) {
			Bundle bt = getArguments();
			if (bt != null) {
				deviceName = bt.getString("device_name");
				deviceMac = bt.getString("dev_mac");
			}
		}
		// Registers for the sync reply before asking for module 0, the only module SyncModule
		// reacts to.
		HomeServerSocket.getInstance().setSyncModuleCallBack(this);
		if (deviceMac != null && deviceMac.length()>0 ){
			HomeServerSocket.getInstance().syncModule(deviceMac,
                0);
		}
		
		// Pairs with removeCallback in onDetach, so device updates stop once the fragment leaves
		// its activity.
		HomeServerSocket.getInstance().addCallback(this);

	}

	@Override
	public void onDetach() {
		super.onDetach();

		// Undoes the addCallback from onAttach; the sync callback set in onAttach is not cleared
		// here.
		HomeServerSocket.getInstance().removeCallback(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// No container means there is nowhere to attach the view, so none is built.
		if (container == null) {
			return null;
		}

		// The root view is inflated once per fragment instance and reused on later calls, which
		// keeps focusBtnId and the listeners tied to the same views.
		if (mRootView == null) {
			mRootView = inflater.inflate(R.layout.power_fragment,
					container, false);
			if (mRootView != null) {
				Bundle bt = getArguments();
				if (bt != null) {
					deviceName = bt.getString("device_name");
					deviceMac = bt.getString("dev_mac");
				}
			}

			initViews(mRootView);
		}
		// Reloaded on each call, so the sensor type list follows the current resources.
		sensorTitles = mActivity.getResources().getStringArray(
				R.array.sensor_array);

		// Must run after initViews, because it fills the delay fields and checkbox images that
		// initViews looks up.
		initActionBar();

		return mRootView;
	}

	/**
	 * Shows one selection across the four buttons: the on and off boxes use checkbox images, the
	 * delay buttons use plain checked images. For example, if focusBtnId equals mDelayPowerOff's
	 * id, both power boxes and delay-on show unchecked and delay-off shows checked. An id that
	 * matches none of them changes nothing.
	 */
	void checkButtons() {
		if (focusBtnId > 0) {
			if ((mPowerOn != null) && (focusBtnId == mPowerOn.getId())) {
				mPowerOn.setImageResource(R.drawable.checked_checkbox);
				mPowerOff.setImageResource(R.drawable.unchecked_checkbox);
				mDelayPowerOn.setImageResource(R.drawable.unchecked);
				mDelayPowerOff.setImageResource(R.drawable.unchecked);
			} else if ((mPowerOff != null)
					&& (focusBtnId == mPowerOff.getId())) {
				mPowerOn.setImageResource(R.drawable.unchecked_checkbox);
				mPowerOff.setImageResource(R.drawable.checked_checkbox);
				mDelayPowerOn.setImageResource(R.drawable.unchecked);
				mDelayPowerOff.setImageResource(R.drawable.unchecked);
			} else if ((mDelayPowerOn != null)
					&& (focusBtnId == mDelayPowerOn.getId())) {
				mPowerOn.setImageResource(R.drawable.unchecked_checkbox);
				mPowerOff.setImageResource(R.drawable.unchecked_checkbox);
				mDelayPowerOn.setImageResource(R.drawable.checked);
				mDelayPowerOff.setImageResource(R.drawable.unchecked);
			} else if ((mDelayPowerOff != null)
					&& (focusBtnId == mDelayPowerOff.getId())) {
				mPowerOn.setImageResource(R.drawable.unchecked_checkbox);
				mPowerOff.setImageResource(R.drawable.unchecked_checkbox);
				mDelayPowerOn.setImageResource(R.drawable.unchecked);
				mDelayPowerOff.setImageResource(R.drawable.checked);
			}
		}
	}

	/**
	 * The title bar is set only when the fragment is attached and not hidden. The delay fields are
	 * first filled from stored preferences; if the socket has cached info for this device, its
	 * power state and delays then replace them.
	 */
	private void initActionBar() {
		if (mActivity != null && !isHide) {
			mActivity.hideAddTv();
			mActivity.setLeftIcon(R.drawable.back,
					new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							if (mActivity != null) {
								mActivity.back();
							}
						}
					});
			mActivity.setLeftTitle(getString(R.string.power_title));
			mActivity.setPageIcon(R.drawable.power_titlebar);
		}

		if (null != mTxDelayOn) {
			int delay = ClientPreference.getInstance(mActivity)
					.getDelayTurnOnValue(deviceMac);
			// A stored delay of 0 or less leaves the field empty, so the "0-3600" hint shows
			// instead.
			if (delay > 0) {
				mTxDelayOn.setText(String.valueOf(delay));
			} else {
				mTxDelayOn.setText("");
			}
			// Returning false leaves touch handling to the EditText, so focus and typing work as
			// normal.
			mTxDelayOn.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return false;
				}
			});
		}
		if (null != mTxDelayOff) {
			int delay = ClientPreference.getInstance(mActivity)
					.getDelayTurnOffValue(deviceMac);
			if (delay > 0) {
				mTxDelayOff.setText(String.valueOf(delay));
			} else {
				mTxDelayOff.setText("");
			}
			mTxDelayOff.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return false;
				}
			});
		}

		// Cached device state from the socket wins over stored preferences; with no cached info,
		// the preference values stay shown.
		DeviceInfo info = HomeServerSocket.getInstance().getDeviceInfo(
				deviceMac);
		if (info != null) {
			if (info.isOn()) {
				if (mPowerOn != null) {
					mPowerOn.setImageResource(R.drawable.checked_checkbox);
				}
				if (mPowerOff != null) {
					mPowerOff
							.setImageResource(R.drawable.unchecked_checkbox);
				}
				// Selecting the power box here also clears both delay images when checkButtons
				// runs.
				focusBtnId = mPowerOn.getId();
			} else {
				if (mPowerOn != null) {
					mPowerOn.setImageResource(R.drawable.unchecked_checkbox);
				}
				if (mPowerOff != null) {
					mPowerOff.setImageResource(R.drawable.checked_checkbox);
				}
				focusBtnId = mPowerOff.getId();
			}
			checkButtons();

			if (mTxDelayOn != null) {
				if (info.getDelay().getOn_delay() > 0) {
					mTxDelayOn.setText(String
							.valueOf(info.getDelay().getOn_delay()));
				} else {
					mTxDelayOn.setText("");
				}
			}
			if (mTxDelayOff != null) {
				if (info.getDelay().getOff_delay() > 0) {
					mTxDelayOff.setText(String
							.valueOf(info.getDelay().getOff_delay()));
				} else {
					mTxDelayOff.setText("");
				}
			}
		}
	}

	/**
	 * Looks up each control and wires its click handler; has_initview is set only after all of
	 * them are wired.
	 */
	private void initViews(View layout) {
		mPowerOn = (ImageView) layout.findViewById(R.id.turn_on_checkbox);
		if (mPowerOn != null) {
			mPowerOn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// A tap on the box that is already selected does nothing. Otherwise the UI
					// switches at once, and a toggle goes out only when the cached state differs.
					// For example, a device cached as off sends switchDeviceStatus; a device with
					// no cached info sends nothing.
					if (focusBtnId != view.getId()) {
						focusBtnId = view.getId();

						checkButtons();

						// send command to server
						DeviceInfo dev = HomeServerSocket.getInstance()
								.getDeviceInfo(deviceMac);
						if (dev != null && !dev.isOn()) {
							HomeServerSocket.getInstance()
									.switchDeviceStatus(deviceMac);
						}
					}
				}
			});
		}

		mPowerOff = (ImageView) layout.findViewById(R.id.turn_off_checkbox);
		{
			if (mPowerOff != null) {
				mPowerOff.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						// Mirror of the on box: a toggle goes out only when the cached device
						// reports on.
						if (focusBtnId != view.getId()) {
							focusBtnId = view.getId();

							checkButtons();

							// send command to server
							DeviceInfo dev = HomeServerSocket.getInstance()
									.getDeviceInfo(deviceMac);
							if (dev != null && dev.isOn()) {
								HomeServerSocket.getInstance()
										.switchDeviceStatus(deviceMac);
							}

						}

					}
				});
			}
		}
		mDelayPowerOn = (ImageView) layout.findViewById(R.id.delay_turn_on_checkbox);
		if (mDelayPowerOn != null) {
			mDelayPowerOn
					.setOnClickListener(new View.OnClickListener() {

						@Override
                        public void onClick(View view) {
							// mTxDelayOn is assigned further down in initViews, so it is read when
							// the click happens, not when the listener is built. An empty field or
							// a value above 3600 (more than 9 digits, which would overflow an int,
							// counts as above) shows the range message and keeps the previous
							// selection; otherwise the value is saved per device in preferences
							// and then sent.
							if (focusBtnId != view.getId()
									&& mTxDelayOn != null) {
								String strDelay = mTxDelayOn.getText().toString();
								if (strDelay.length() == 0
										|| strDelay.length() > 9 || Integer
												.parseInt(strDelay) > 3600) {
									if (mActivity != null) {
										mActivity.showAppMsg(
												R.string.input_0_3600,
												200);
									}
								} else {
									focusBtnId = view.getId();

									checkButtons();
									mDelayPowerOn
											.setImageResource(R.drawable.checked);

									int minute = Integer.parseInt(strDelay);
									// The stored value is what initActionBar shows the next time
									// when the socket has no cached info. For example, "90" is
									// stored and sent as 90, "0" is accepted, and "4000" is
									// rejected.
									ClientPreference.getInstance(mActivity)
											.setDelayTurnOnValue(deviceMac,
													minute);

									// send command to server
									HomeServerSocket.getInstance()
											.delayToTurnOnOrTurnOff(deviceMac,
													minute, true, true);

								}
							}
						}
					});
		}

		mDelayPowerOff = (ImageView) layout.findViewById(R.id.delay_turn_off);
		if (mDelayPowerOff != null) {
			mDelayPowerOff
					.setOnClickListener(new View.OnClickListener() {

						@Override
                        public void onClick(View view) {
							// Same checks as delay-on; the value is stored as the off delay and
							// sent with false as the last flag.
							if (focusBtnId != view.getId()
									&& mTxDelayOff != null) {
								String strDelay = mTxDelayOff.getText().toString();
								if (strDelay.length() == 0
										|| strDelay.length() > 9 || Integer
												.parseInt(strDelay) > 3600) {
									if (mActivity != null) {
										mActivity.showAppMsg(
												R.string.input_0_3600,
												200);
									}
								} else {
									focusBtnId = view.getId();

									checkButtons();
									mDelayPowerOff
											.setImageResource(R.drawable.checked);

									int minute = Integer.parseInt(strDelay);
									ClientPreference.getInstance(mActivity)
											.setDelayTurnOffValue(deviceMac,
													minute);
									// send command to server
									HomeServerSocket.getInstance()
											.delayToTurnOnOrTurnOff(deviceMac,
													minute, true, false);
								}
							}
						}
					});
		}
		// Looked up after the delay listeners are built, which read these fields only when
		// clicked; the hints show the range the listeners accept.
		mTxDelayOn = (EditText) layout.findViewById(R.id.delay_turn_on_minute);
		mTxDelayOn.setHint("0-3600");
		mTxDelayOff = (EditText) layout
				.findViewById(R.id.delay_turn_off_minute);
		mTxDelayOff.setHint("0-3600");
		// This button starts union pairing directly, without the name dialog.
		mPairSensor = (Button) layout.findViewById(R.id.match_terminal);
		if (null != mPairSensor) {
			mPairSensor.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					addUnionPairSensor();
				}
			});
		}

		// Deleting all union sensors runs only after the user confirms; the result arrives through
		// DeleteSensorsSuccess or DeleteSensorFailure.
		mDelSensor = (Button) layout.findViewById(R.id.del_all_terminals);
		if (null != mDelSensor) {
			mDelSensor.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					new AlertDialog.Builder(mActivity)
							.setTitle(
									mActivity
											.getString(R.string.confirm_to_del_union_sensor))
							.setPositiveButton(
									mActivity.getString(R.string.done),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											delAllUnionSensor();
										}
									})
							.setNegativeButton(
									mActivity.getString(R.string.cancel), null)
							.show();
				}
			});
		}

		mPairRemoteCtrl = (Button) layout.findViewById(R.id.match_remote_ctrl);
		if (mPairRemoteCtrl != null) {
			mPairRemoteCtrl.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The button stays disabled only while pairRemoteCtrls runs, because that
					// method enables it again before returning.
					v.setEnabled(false);
					pairRemoteCtrls();
				}
			});
		}

		mDelRemoteCtrl = (Button) layout.findViewById(R.id.del_all_remote_ctrls);
		if (null != mDelRemoteCtrl) {
			mDelRemoteCtrl.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new AlertDialog.Builder(mActivity)
							.setTitle(
									mActivity
											.getString(R.string.confirm_to_del_remote_ctrl))
							.setPositiveButton(
									mActivity.getString(R.string.done),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											delAllRemoteCtrls();
										}
									})
							.setNegativeButton(
									mActivity.getString(R.string.cancel), null)
							.show();
				}
			});
		}

		has_initview = true;
	}

	@Override
	public String toString() {
		return DeviceFragment.class.getName();
	}

	/**
	 * Clears isUnionSensor so the result callbacks show the remote-control messages, passes this
	 * fragment as the pairing callback, and opens the progress dialog with the remote-control text
	 * (type 1).
	 */
	void pairRemoteCtrls() {
		isUnionSensor = false;

		// The SENSOR_REMOTE_CTRL_TYPE here matches delAllRemoteCtrls, and the SENSOR_UNION_TYPE in
		// addUnionPairSensor matches delAllUnionSensor; keep each pair the same.
		HomeServerSocket.getInstance().pairSensor(deviceMac,
                HomeServerSocket.SENSOR_REMOTE_CTRL_TYPE, -1, 0, "remote_ctrl", this);

		showPairProgress(1);
		mPairRemoteCtrl.setEnabled(true);
	}

	/**
	 * Uses the same type and trailing arguments as the remote-control pairing call; this fragment
	 * receives the delete result.
	 */
	void delAllRemoteCtrls() {
		HomeServerSocket.getInstance().DelSensor(deviceMac,
                HomeServerSocket.SENSOR_REMOTE_CTRL_TYPE, -1, 0, this);
	}

	/**
	 * Union counterpart of delAllRemoteCtrls; both report through the same delete callbacks with
	 * the same messages.
	 */
	void delAllUnionSensor() {
		HomeServerSocket.getInstance().DelSensor(deviceMac,
                HomeServerSocket.SENSOR_UNION_TYPE, -1, 0, this);
	}

	/**
	 * Returns if the dialog is already showing, reshows a kept dialog, or builds a new one with
	 * the sensor type list and name field. The add button checks only that a name was entered,
	 * then starts union pairing, which closes this dialog through showPairProgress.
	 */
	@SuppressLint("NewApi")
    void showPairDialog() {
		if (mPairDialog != null && mPairDialog.isShowing()) {
			return;
		}
		if (null == mPairDialog) {
			mPairDialog = new Dialog(mActivity);
			mPairDialog.show();

			final View v = LayoutInflater.from(mActivity).inflate(
					R.layout.add_sensor, null);

			ListView listview = (ListView) v.findViewById(R.id.sensor_type_list);
			final SensorTypeAdapter typeAdapter = new SensorTypeAdapter();
			if (listview != null) {
				listview.setAdapter(typeAdapter);
				listview.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
					@Override
                    public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The tapped row becomes the selection, and notifyDataSetChanged redraws
						// the radio buttons to match.
						if (typeAdapter != null) {
							typeAdapter.select(position);
							typeAdapter.notifyDataSetChanged();
						}
					}
				});
			}

			mSensorName = (EditText) v.findViewById(R.id.sensor_name);

			Button addBtn = (Button) v.findViewById(R.id.add_sensor);
			if (addBtn != null) {
				addBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (mSensorName != null && typeAdapter != null) {
							// An empty name shows the hint message and moves focus back to the
							// field instead of pairing.
							if (mSensorName.getText().toString().isEmpty()) {
								if (mActivity != null) {
									mActivity.showAppMsg(
											R.string.sensor_name_hint,
											200);
								}
								mSensorName.requestFocus();
							} else {
								addUnionPairSensor();
							}
						}
					}
				});
			}

			// Clearing the field on cancel makes the next showPairDialog build a fresh dialog and
			// name field.
			mPairDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					mPairDialog.dismiss();
					mPairDialog = null;
				}
			});
			mPairDialog.show();
			
			mPairDialog.setContentView(v);
		} else {
			mPairDialog.show();
		}

		// give the dialog time to appear before opening the keyboard
		mHandler.postDelayed(new Runnable() {
			@SuppressLint("NewApi")
			@Override
			public void run() {
				// Making the field focusable in touch mode lets requestFocus succeed before the
				// soft keyboard is asked to open.
				if (mSensorName != null) {
					mSensorName.setFocusable(true);
					mSensorName.setFocusableInTouchMode(true);
					mSensorName.requestFocus();
					InputMethodManager inputManager = (InputMethodManager) mSensorName
							.getContext()
							.getSystemService(
									Context.INPUT_METHOD_SERVICE);
					inputManager.showSoftInput(mSensorName, 0);
				}

			}
		}, 300);
	}

	/**
	 * Single-choice list over sensorTitles; m_nSel is the selected row and starts at the first
	 * one.
	 */
	class SensorTypeAdapter extends BaseAdapter {

		private int m_nSel = 0;

		public int getSel() {
			return m_nSel;
		}

		/**
		 * Indexes outside 0 to 2 are ignored, so only the first three rows can be selected; for
		 * example, select(5) keeps the previous choice.
		 */
		public void select(int index) {
			if (index >= 0 && index <= 2) {
				m_nSel = index;
			}
		}

		@Override
		public int getCount() {
			return sensorTitles.length;
		}

		@Override
		public Object getItem(int position) {
			return (position >= 0 && position < sensorTitles.length) ? sensorTitles[position]
					: null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;

			// Reuses a recycled row when one is given and inflates a new one otherwise.
			if (view == null) {
				LayoutInflater infalInflater = mActivity.getLayoutInflater();
				view = infalInflater
						.inflate(R.layout.add_sensor_item, null);
			}

			if (view != null) {
				if (position >= 0 && position < sensorTitles.length) {
					TextView tx = (TextView) view
							.findViewById(R.id.sensor_type_name);
					if (tx != null) {
						tx.setText(sensorTitles[position]);
					}

					RadioButton rd = (RadioButton) view
							.findViewById(R.id.sensor_type_radio);
					if (rd != null) {
						// Each row's radio button is checked only when its position equals m_nSel.
						rd.setChecked((m_nSel == position));
					}
				}
			} else {
				view = null;
			}
			return view;
		}
	}

	/**
	 * The flag is set before pairSensor, so a result that arrives right away still shows the union
	 * message; the button is disabled only for the length of the call.
	 */
	void addUnionPairSensor() {
		isUnionSensor = true;

		mPairSensor.setEnabled(false);
		HomeServerSocket.getInstance().pairSensor(deviceMac,
                HomeServerSocket.SENSOR_UNION_TYPE, -1, 0, "union", this);
		showPairProgress(0);
		mPairSensor.setEnabled(true);
	}

	/**
	 * Closes any name dialog and builds a new progress dialog each time; type 0 shows the union
	 * text and any other value the remote-control text. Cancel and Done both dismiss it and clear
	 * the field, so later result callbacks find nothing to dismiss.
	 */
	void showPairProgress(int type) {
		if (mPairDialog != null) {
			mPairDialog.dismiss();
			mPairDialog = null;
		}

		mProgressDialog = new ProgressDialog(mActivity);
		if (type == 0) {
			mProgressDialog.setMessage(mActivity
					.getString(R.string.pairing_union_controls));
		} else {
			mProgressDialog.setMessage(mActivity
					.getString(R.string.pairing_remote_controls));
		}
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				mProgressDialog = null;
			}
		});

		mProgressDialog.setButton(Dialog.BUTTON_POSITIVE,
				mActivity.getString(R.string.done),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (mProgressDialog != null) {
							mProgressDialog.dismiss();
						}
						mProgressDialog = null;
					}
				});

		mProgressDialog.show();
		// Done stays enabled, so the user can close the dialog while pairing goes on.
		mProgressDialog.getButton(Dialog.BUTTON_POSITIVE).setEnabled(true);
	}

	/**
	 * Reacts only when this fragment is on top and visible. The flag is copied before it is
	 * cleared, because the posted Runnable runs later and must use the value from the time of the
	 * callback.
	 */
	@Override
	public void PairSensorSuccess(final int type, final int id,
			final String name) {
		if (mActivity != null
				&& mActivity.isTopFragment(this)
				&& getUserVisibleHint()) {
			final boolean wasUnionSensor = isUnionSensor;
			if (isUnionSensor) {
				isUnionSensor = false;
			}

			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mProgressDialog != null) {
						mProgressDialog.dismiss();
					}
					mProgressDialog = null;

					if (type == 1) {
					} else if (type == 2) {
					}

					if (wasUnionSensor) {
						if (mActivity != null) {
							mActivity.showAppMsg(
									R.string.add_uninon_success,
									200);
						}
					} else {
						if (mActivity != null) {
							mActivity.showAppMsg(
									R.string.add_remote_ctrl_success,
									200);
						}
					}

				}
			});

		}
	}

	@Override
	public void PairSensorFailure(final int type, final int id, final String name) {
		// Unlike the success case, visibility is checked inside the runnable, so the progress
		// dialog is dismissed even when no message may be shown. A non-empty name shows the
		// add-failure text; null or empty shows the network message.
		if (mActivity != null && mActivity.isTopFragment(this)) {
			// The failure message does not depend on the flag; clearing it only readies the next
			// pairing.
			if (isUnionSensor) {
				isUnionSensor = false;
			}

			mHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						if (null != mProgressDialog) {
							mProgressDialog.dismiss();
						}
						mProgressDialog = null;

						if (getUserVisibleHint()) {
							if (name != null && name.length() > 0) {
								if (mActivity != null) {
									mActivity.showAppMsg(
											R.string.add_terminal_failure,
											200);
								}
							} else {
								if (mActivity != null) {
									mActivity
											.showAppMsg(
													R.string.netwok_exception,
													200);
								}
							}
						}

					} catch (Exception e) {
					}
					mProgressDialog = null;
				}
			});

		}
	}

	/**
	 * Same pattern as failure: the progress dialog is always dismissed, and the timeout message
	 * shows only while the fragment is visible.
	 */
	@Override
	public void PairSensorTimeout(int type, int id, String name) {
		if (mActivity != null && mActivity.isTopFragment(this)) {
			if (isUnionSensor) {
				isUnionSensor = false;
			}

			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mProgressDialog != null) {
						mProgressDialog.dismiss();
					}
					mProgressDialog = null;

					if (mActivity != null && getUserVisibleHint()) {
						if (mActivity != null) {
							mActivity.showAppMsg(
									R.string.pair_sensor_time_out,
									200);
						}
					}
				}
			});
		}
	}

	/**
	 * No top-fragment check here, and type and param are not read, so both delete kinds show the
	 * same success message whenever the fragment is visible.
	 */
	@Override
	public void DeleteSensorsSuccess(int type, int param) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				if (getUserVisibleHint()) {
					if (mActivity != null) {
						mActivity.showAppMsg(R.string.del_sensor_success,
								200);
					}
				}
			}
		});
	}

	/**
	 * Same as the success case, with the failure message.
	 */
	@Override
	public void DeleteSensorFailure(int type, int param) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				if (getUserVisibleHint()) {
					if (mActivity != null) {
						mActivity.showAppMsg(R.string.del_sensor_failure,
								200);
					}
				}
			}
		});

	}

	/**
	 * Posts an empty Runnable, so going offline changes nothing on this screen.
	 */
	@Override
	public void updateOffline() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {

			}
		});
	}

	@Override
	public void updateDeviceOnline(final String strMac, final boolean isON) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				if (deviceMac != null && deviceMac.equals(strMac)) {

				}
			}
		});
	}

	/**
	 * Acts only on results for this MAC that carry a command or query. The power state is then
	 * read from the socket's cached DeviceInfo, not from the result, and selecting on or off also
	 * clears both delay images.
	 */
	@Override
    public void updateDevices(final ServerResult result) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (getUserVisibleHint()) {
					if (result != null && result.getMac() != null
							&& result.getMac().equals(deviceMac)) {
						if ((result.getCommand() != null && result
								.getCommand().length > 0)
								|| (result.getQuery() != null && result
										.getQuery().length > 0)) {
							DeviceInfo dev = HomeServerSocket.getInstance()
									.getDeviceInfo(deviceMac);
							if (dev != null) {
								if (dev.isOn()) {
									if (mPowerOn != null) {
										focusBtnId = mPowerOn.getId();
									}
									checkButtons();
								} else {
									if (mPowerOff != null) {
										focusBtnId = mPowerOff.getId();
									}
									checkButtons();
								}
							}
						}
					}
				}
			}
		});
	}

	/**
	 * Each switch entry overwrites focusBtnId, so the last entry decides the shown state; state 1
	 * selects on and any other value selects off. For example, states [1, 0] end with off
	 * selected.
	 */
	@Override
    public void notifyDevices(final String strMac, final Notify no) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (no != null && getUserVisibleHint() && deviceMac.equals(strMac)) {
					if (no.getSwitchor() != null) {
						Switch[] sws = no.getSwitchor();
						for (int j = 0; j < sws.length; j++) {
							if (sws[j].getState() == 1) {
								if (mPowerOn != null) {
									focusBtnId = mPowerOn.getId();
								}
								checkButtons();
							} else {
								if (mPowerOff != null) {
									focusBtnId = mPowerOff.getId();
								}
								checkButtons();
							}
						}
					}

					if (no.getWarning() != null) {
						no.getWarning();
					}
				}
			}
		});

	}

	@Override
    public void updateStatus(final String strMac, final int temperature,
			final boolean isMonitor) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {

			}
		});
	}

	@Override
	public String getDeviceMac() {
		return deviceMac;
	}

	/**
	 * Only module 0, the one requested in onAttach, is handled. Visibility is checked on the
	 * calling thread and again inside the Runnable, along with has_initview, before the power
	 * state and delay fields are refreshed from cached DeviceInfo as in initActionBar.
	 */
	@Override
    public void SyncModule(final String strMac, final int module) {
		if (getUserVisibleHint() && strMac.equals(deviceMac)) {
			if (module == 0) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (has_initview && getUserVisibleHint()) {
							DeviceInfo info = HomeServerSocket.getInstance()
									.getDeviceInfo(deviceMac);
							if (info != null) {
								if (info.isOn()) {
									if (mPowerOn != null) {
										mPowerOn.setImageResource(R.drawable.checked_checkbox);
									}
									if (mPowerOff != null) {
										mPowerOff
												.setImageResource(R.drawable.unchecked_checkbox);
									}
									if (mPowerOn != null) {
										focusBtnId = mPowerOn.getId();
									}
								} else {
									if (mPowerOn != null) {
										mPowerOn.setImageResource(R.drawable.unchecked_checkbox);
									}
									if (mPowerOff != null) {
										mPowerOff
												.setImageResource(R.drawable.checked_checkbox);
									}
									if (mPowerOff != null) {
										focusBtnId = mPowerOff.getId();
									}
								}
								checkButtons();

								// A delay of 0 or less empties the field, which leaves the range
								// hint showing.
								if (mTxDelayOn != null) {
									if (info.getDelay().getOn_delay() > 0) {
										mTxDelayOn.setText(String.valueOf(info.getDelay()
														.getOn_delay()));
									} else {
										mTxDelayOn.setText("");
									}
								}
								if (mTxDelayOff != null) {
									if (info.getDelay().getOff_delay() > 0) {
										mTxDelayOff.setText(String.valueOf(info.getDelay()
														.getOff_delay()));
									} else {
										mTxDelayOff.setText("");
									}
								}
							}
						}
					}
				});
			}
		}
	}

}
