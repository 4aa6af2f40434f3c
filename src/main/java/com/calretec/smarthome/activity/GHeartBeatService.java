/*
 * Started-only service that, when created, repeats BootReceiver's GCM registration check and then
 * sends heartbeat broadcasts for Google's messaging connection. A background thread waits 5 s,
 * broadcasts the GTALK and MCS heartbeat actions, waits another 5 s and stops the service. All
 * work happens in onCreate, so a further start command has no effect while the service is alive.
 */
package com.calretec.smarthome.activity;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.calretec.smart.ClientPreference;
import com.calretec.smart.CommonUtilities;
import com.calretec.smart.GCMIntentService;
import com.calretec.smarthome.utils.Utils;

public class GHeartBeatService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind, so the service only runs through start
		// requests.
		return null;
	}

	@Override
	public void onCreate() {

		super.onCreate();

        Log.d("ghb", "heart beat service start");

		if (!Utils.hasInstalledPackage(GHeartBeatService.this,
				"com.google.android.gms")) {

			// Without the heartbeat thread there is nothing to do, so the service stops at once.
			stopSelf();
			// stopSelf does not end onCreate, so this return keeps the registration steps and the
			// thread from running.
			return;
		}

		// Same steps and ID handling as BootReceiver: an empty stored ID starts registration, and
		// a non-empty one is saved and marked as registered on the server.
		if (!GCMIntentService.isRunning) {
			try {
				GCMRegistrar.checkDevice(GHeartBeatService.this);
				GCMRegistrar.checkManifest(GHeartBeatService.this);
				TelephonyManager tm = (TelephonyManager) GHeartBeatService.this.getSystemService(Context.TELEPHONY_SERVICE);
				String strToken = tm.getDeviceId();
				ClientPreference.getInstance(GHeartBeatService.this).setDeviceToken(strToken);
				final String regId = GCMRegistrar.getRegistrationId(GHeartBeatService.this);
				if (regId != null && regId.equals("")) {
					GCMRegistrar.register(GHeartBeatService.this, CommonUtilities.SENDER_ID);
				} else if (regId != null) {
					ClientPreference.getInstance(GHeartBeatService.this).setGcmToken(regId);
					GCMRegistrar.setRegisteredOnServer(GHeartBeatService.this,true);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Nudge the Google services connection with heartbeat broadcasts, then stop.
		new Thread() {
			public void run() {

				try {
					// An interrupted sleep is ignored and the broadcasts go out early.
					Thread.sleep(5000);
				} catch (Exception e) {

				}
				Intent intent = new Intent(
						"com.google.android.intent.action.GTALK_HEARTBEAT");
				sendBroadcast(intent);

				intent = new Intent(
						"com.google.android.intent.action.MCS_HEARTBEAT");
				sendBroadcast(intent);

				try {
					Thread.sleep(5000);
				} catch (Exception e) {

				}

				// Stops the service about 10 s after creation; onCreate has already returned by
				// then.
				stopSelf();

			};
		}.start();

	}

}
