/*
 * Runs on a broadcast to make sure GCM registration exists when Google Play services is installed
 * and the GCM service has not yet been created. It checks device and manifest support and stores
 * the device ID. It then either starts registration or records the already stored ID and marks it
 * as registered on the server. GHeartBeatService.onCreate repeats the same sequence.
 */
package com.calretec.smarthome.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.google.android.gcm.GCMRegistrar;
import com.calretec.smart.ClientPreference;
import com.calretec.smart.CommonUtilities;
import com.calretec.smart.GCMIntentService;
import com.calretec.smarthome.utils.Utils;

public class BootReceiver extends BroadcastReceiver{
	
    @Override
    public void onReceive(Context context, Intent intent) {
		if(context == null){
			return;
		}
		// Without the Play services package, no GCM work is attempted.
		if(!Utils.hasInstalledPackage(context, "com.google.android.gms")){
			return;
		}
		if (!GCMIntentService.isRunning) {
			try {
				// Make sure the device and the manifest are properly set up for GCM.
				GCMRegistrar.checkDevice(context);
				GCMRegistrar.checkManifest(context);
				TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				String strToken = tm.getDeviceId();
				ClientPreference.getInstance(context).setDeviceToken(strToken);
				final String regId = GCMRegistrar.getRegistrationId(context);
				// An empty stored ID starts registration, whose result later reaches
				// GCMIntentService.onRegistered. A non-empty one is reused as is.
				if (regId != null && regId.equals("")) {
					GCMRegistrar.register(context, CommonUtilities.SENDER_ID);
				} else if (regId != null) {
					ClientPreference.getInstance(context).setGcmToken(regId);
					GCMRegistrar.setRegisteredOnServer(context, true);
				}
			} catch (Exception e) {
				// Any exception from the checks, getDeviceId or registration is printed, and the
				// steps after it are skipped.
				e.printStackTrace();
			}

		}
	
    }
}
