/*
 * Keeps login data in the private "smartHome" shared-preferences file. saveQQInfo writes a token,
 * openid, expiry and source code, and ClearUserInfo removes those keys and several others from the
 * same file.
 */
package com.calretec.smarthome.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class APIClient {

	public static void ClearUserInfo(Context context){

		SharedPreferences sp = context.getSharedPreferences(Constants.key.SP_NAME_SMART_HOME, Context.MODE_PRIVATE); 
		SharedPreferences.Editor editor = sp.edit(); 
		// Both EXPIRES_IN and EXPIRE_IN are removed, so whichever of the two spellings a login
		// path wrote is cleared.
		editor.remove(Constants.key.ACCESS_FROM);
		editor.remove(Constants.key.ACCESS_TOKEN); 
		editor.remove(Constants.key.EXPIRES_IN);
		editor.remove(Constants.key.EXPIRE_IN);
		editor.remove(Constants.key.NICK_NAME); 
		editor.remove(Constants.key.OPENID);
		editor.remove(Constants.key.REFRESH_TOKEN);
		
		// commit writes to disk synchronously on the calling thread; its boolean result is ignored
		// here.
		editor.commit(); 
	}

	public static void saveQQInfo(Context context, String access_token, String openid, String exprires){
		SharedPreferences sp = context.getSharedPreferences(Constants.key.SP_NAME_SMART_HOME, Context.MODE_PRIVATE); 
		SharedPreferences.Editor editor = sp.edit(); 
		editor.putString(Constants.key.ACCESS_TOKEN, access_token);
		editor.putString(Constants.key.OPENID, openid);
		editor.putString(Constants.key.EXPIRE_IN, exprires);
		// 2 is the value of Constants.AuthPlatform.ACCESS_FROM_QQ.
		editor.putInt(Constants.key.ACCESS_FROM, 2);
		editor.commit(); 
	}
	

}
