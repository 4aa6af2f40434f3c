package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in replacement for the GCM client library: the receiver named in the manifest. It hands
 * each REGISTRATION / RECEIVE intent on to <package>.GCMIntentService.
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent service = new Intent(intent);
		service.setClassName(context, GCMRegistrar.serviceClassName(context));
		context.startService(service);
	}
}
