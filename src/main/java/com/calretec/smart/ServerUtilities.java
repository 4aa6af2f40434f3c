/*
 * Tells the app server about the GCM registration id by posting it as the form field regId. If any
 * reply body comes back, the GCMRegistrar on-server flag is set (register) or cleared (unregister)
 * and a success message is shown. If there is no reply, the flag is left unchanged and a failure
 * message is shown.
 */
package com.calretec.smart;

import android.content.Context;
import android.util.Log;

import com.calretec.smarthome.utils.HttpUtils;
import com.google.android.gcm.GCMRegistrar;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * Registration of the GCM id with the app server (CommonUtilities.SERVER_URL): one POST of
 * regId to /register or /unregister, then the on-server flag in GCMRegistrar.
 */
public final class ServerUtilities {

	public static void register(Context context, String regId) {
		boolean ok = post(CommonUtilities.SERVER_URL + "/register", regId);
		if (ok) {
			GCMRegistrar.setRegisteredOnServer(context, true);
			CommonUtilities.displayMessage(context, "Registered on server");
		} else {
			CommonUtilities.displayMessage(context, "Could not register on server");
		}
	}

	public static void unregister(Context context, String regId) {
		boolean ok = post(CommonUtilities.SERVER_URL + "/unregister", regId);
		if (ok) {
			GCMRegistrar.setRegisteredOnServer(context, false);
			CommonUtilities.displayMessage(context, "Unregistered from server");
		} else {
			CommonUtilities.displayMessage(context, "Could not unregister from server");
		}
	}

	/**
	 * Success means only that a reply body came back; its content is not checked. A null regId is
	 * sent as "".
	 */
	private static boolean post(String strUrl, String regId) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("regId", regId == null ? "" : regId));
		HttpUtils.NetResult r = HttpUtils.getHttpThread2(strUrl, params);
		if (r.strResult == null) {
			Log.i(CommonUtilities.TAG, "post to " + strUrl + " failed: " + r.strError);
		}
		return r.strResult != null;
	}
}
