/*
 * Handles GCM callbacks for the app. A registration ID is stored in ClientPreference, announced on
 * the "gcm_register" broadcast action and sent on to ServerUtilities; errors are announced on the
 * same action. Each incoming payload is parsed by Gson into GcmMSg, saved as the recent message
 * for its MAC, and shown as a notification unless the user's quiet-hours setting applies. The
 * static isRunning flag lets BootReceiver and GHeartBeatService skip their own registration checks
 * once this service has been created.
 */
package com.calretec.smart;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.google.gson.Gson;
import com.calretec.smarthome.activity.WelcomeActivity;
import com.calretec.smarthome.bean.GcmMSg;

import java.util.Calendar;

/**
 * IntentService responsible for handling GCM messages.
 */
public class GCMIntentService extends GCMBaseIntentService {

	private static final String TAG = "GCM";
	/**
	 * Set to true in onCreate. The boot receiver and heartbeat service only run GCMRegistrar
	 * checks while it is false.
	 */
	public static boolean isRunning = false;

	public GCMIntentService() {
		// The base class registers with this sender ID.
		super(CommonUtilities.SENDER_ID);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		isRunning = true;
		Intent intent = new Intent("gcm_register");
		intent.putExtra("msg", "GCMIntentService start");
		sendBroadcast(intent);
	}

	@SuppressLint("NewApi")
	@Override
	protected void onRegistered(Context context, String registrationId) {
		Log.i(TAG, "Device registered: regId = " + registrationId);
		// Only a non-empty ID is stored, but the broadcast and ServerUtilities.register below
		// still run with whatever ID arrived.
		if (registrationId != null && !registrationId.isEmpty()) {
			ClientPreference.getInstance(GCMIntentService.this).setGcmToken(registrationId);
		}
		Intent intent = new Intent("gcm_register");
		intent.putExtra("registerId", registrationId);
		intent.setPackage(context.getPackageName());
		context.sendBroadcast(intent);

		CommonUtilities.displayMessage(context,
				getString(R.string.gcm_registered));
		ServerUtilities.register(context, registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.i(TAG, "Device unregistered");
		CommonUtilities.displayMessage(context,
				getString(R.string.gcm_unregistered));
		// The server-side flag decides whether the server is told; the existing else comment
		// covers the other case.
		if (GCMRegistrar.isRegisteredOnServer(context)) {
			ServerUtilities.unregister(context, registrationId);
		} else {
			// This callback results from the call to unregister made on
			// ServerUtilities when the registration to the server failed.
			Log.i(TAG, "Ignoring unregister callback");
		}
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		Log.i(TAG, "Received message");
		String message = getString(R.string.gcm_message);
		// With a non-null intent the default text is replaced by the "message" extra, which is
		// null if that extra is missing.
		if(intent != null){
			message = intent.getStringExtra("message"); 
		}

		CommonUtilities.displayMessage(context, message);
		generateNotification(context, message);
	}

	@Override
	protected void onDeletedMessages(Context context, int total) {
		Log.i(TAG, "Received deleted messages notification");
		// Formats the resource with the count, e.g. total 3 fills its placeholder with 3.
		String message = getString(R.string.gcm_deleted, total);
		CommonUtilities.displayMessage(context, message);
		generateNotification(context, message);
	}

	@Override
	public void onError(Context context, String errorId) {
		Log.i(TAG, "Received error: " + errorId);
		Intent intent = new Intent("gcm_register");
		// Listeners get a fixed error text; errorId goes only to the log and displayMessage.
		intent.putExtra("error", "connect google failure");
		context.sendBroadcast(intent);
		CommonUtilities.displayMessage(context,
				getString(R.string.gcm_error, errorId));
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		Log.i(TAG, "Received recoverable error: " + errorId);
		Intent intent = new Intent("gcm_register");
		intent.putExtra("error", "connect google failure");
		context.sendBroadcast(intent);
		CommonUtilities.displayMessage(context,
				getString(R.string.gcm_recoverable_error, errorId));
		// Whether GCM retries is left to the base class's answer.
		return super.onRecoverableError(context, errorId);
	}

	/**
	 * Parses the GCM payload, stores it as the most recent message and posts a notification.
	 */
	private void generateNotification(Context context, String message) {
		// A single timestamp serves as the notification time, the quiet-hours check and the
		// notification ID.
		long when = System.currentTimeMillis();
		String title = context.getString(R.string.app_name);
		String strMsg = "";
		Gson gson = new Gson();
		GcmMSg gcmMsg = null;
		// Any parse failure ends in the catch and nothing is saved, as does a null message.
		try {
			// A null or malformed payload yields null or an exception; both leave gcmMsg unusable
			// and nothing is saved.
			gcmMsg = gson.fromJson(message, GcmMSg.class);
			if (gcmMsg != null) {
				gcmMsg.parseMessage();
				if (gcmMsg.getTitle() != null) {
					strMsg = gcmMsg.getTitle();
				}
			}
		} catch (Exception e) {
			String strE = e.getLocalizedMessage();
			System.out.println(strE);
			return;
		}
		// Saved and notified only when both the GCM part and its msg are present. strMsg stays
		// empty when there is no title.
		if (gcmMsg != null && gcmMsg.getGCM() != null) {
			if (gcmMsg.getGCM().getMsg() != null) {
				String mac = gcmMsg.getGCM().getMsg().getMac();
				ClientPreference
						.getInstance(GCMIntentService.this)
						.saveRecentMsg(
								mac,
								gcmMsg.getGCM().getMsg().getCmdstr(),
								gcmMsg.getGCM().getMsg().getTime(), true,
								strMsg);

				// "No notifications after 10 pm" holds it back from 22:00 to midnight.
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(when);
				// The message is saved before this check, so quiet hours suppress only the
				// notification. At 21:59 HOUR_OF_DAY is 21 and it notifies; at 22:00 it is 22 and
				// returns.
				if (ClientPreference.getInstance(this).isNotNotifyAfter10pm() && c.get(Calendar.HOUR_OF_DAY) >= 22) {
					return;
				}
				// A tap opens WelcomeActivity, which hands host_mac on to MainActivity's message screen.
				Intent it = new Intent(context, WelcomeActivity.class);
				it.putExtra("host_mac", mac);
				it.putExtra("from_push_msg", true);
				// The cast keeps the low 32 bits, e.g. 1,700,000,000,000 ms becomes -807,049,216.
				// The same value is the PendingIntent request code, so FLAG_UPDATE_CURRENT does
				// not overwrite the host_mac of another notification's intent.
				int id = (int) when;
				// setAutoCancel removes the notification once it is tapped.
				Notification n = new Notification.Builder(context).setSmallIcon(R.drawable.ic_logo)
						.setContentTitle(title).setContentText(strMsg).setWhen(when).setAutoCancel(true)
						.setContentIntent(PendingIntent.getActivity(context, id, it, PendingIntent.FLAG_UPDATE_CURRENT))
						.build();
				((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, n);
			}
		}
	}
}
