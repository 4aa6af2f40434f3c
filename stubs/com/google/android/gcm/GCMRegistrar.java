package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in replacement for the GCM client library: GCMRegistrar, written from the app's calls.
 * It keeps the registration id and the on-server flag in SharedPreferences. As no Google server
 * exists, register() makes the registration id itself and delivers it to the app's
 * GCMIntentService as a REGISTRATION intent, the same path a real answer takes.
 */
public final class GCMRegistrar {

	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_UNREGISTERED = "unregistered";
	static final String EXTRA_ERROR = "error";

	private static final String PREFS = "com.google.android.gcm";
	private static final String KEY_REG_ID = "regId";
	private static final String KEY_ON_SERVER = "onServer";
	private static final String KEY_INSTANCE = "instance";

	private GCMRegistrar() {
	}

	/** Nothing to check: the replacement needs no Google services on the device. */
	public static void checkDevice(Context context) {
	}

	/** Nothing to check: register() addresses GCMIntentService directly. */
	public static void checkManifest(Context context) {
	}

	/** The stored registration id, or "" when there is none. */
	public static String getRegistrationId(Context context) {
		return prefs(context).getString(KEY_REG_ID, "");
	}

	/** Makes a registration id and sends it to <package>.GCMIntentService. */
	public static void register(Context context, String... senderIds) {
		SharedPreferences sp = prefs(context);
		String instance = sp.getString(KEY_INSTANCE, null);
		if (instance == null) {
			instance = UUID.randomUUID().toString();
			sp.edit().putString(KEY_INSTANCE, instance).commit();
		}
		StringBuilder senders = new StringBuilder();
		for (String s : senderIds) {
			senders.append(s).append(',');
		}
		String regId = context.getPackageName() + ":" + senders + instance;
		Intent intent = new Intent(ACTION_REGISTRATION);
		intent.setClassName(context, serviceClassName(context));
		intent.putExtra(EXTRA_REGISTRATION_ID, regId);
		context.startService(intent);
	}

	public static boolean isRegisteredOnServer(Context context) {
		return prefs(context).getBoolean(KEY_ON_SERVER, false);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		prefs(context).edit().putBoolean(KEY_ON_SERVER, flag).commit();
	}

	// a new id drops the on-server flag; "" after unregistering clears the id only, and
	// ServerUtilities changes the flag
	static void setRegistrationId(Context context, String regId) {
		SharedPreferences.Editor editor = prefs(context).edit().putString(KEY_REG_ID, regId);
		if (regId.length() > 0) {
			editor.putBoolean(KEY_ON_SERVER, false);
		}
		editor.commit();
	}

	static String serviceClassName(Context context) {
		return context.getPackageName() + ".GCMIntentService";
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
