/*
 * Small static helpers: a check that a package is installed, a match for 11-digit mobile numbers,
 * a test for a Chinese locale, dp to px conversion with rounding, and the current GMT offset as a
 * signed hours:minutes string.
 */
package com.calretec.smarthome.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Locale;
import java.util.TimeZone;

public class Utils {

	public static boolean hasInstalledPackage(Context ctx, String strPackage) {
		try {
			ctx.getPackageManager().getPackageInfo(strPackage, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	// 11-digit mobile number: 1, then 3-9, then 9 digits
	public static boolean isMobileNumber(String strNumber) {
		return strNumber != null && strNumber.matches("^1[3-9]\\d{9}$");
	}

	public static boolean isZh(Context ctx) {
		Locale locale = ctx.getResources().getConfiguration().locale;
		return locale != null && locale.getLanguage().startsWith("zh");
	}

	public static int dp2px(int dp, Context ctx) {
		float density = ctx.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the cast rounds positive values to the nearest pixel: 3 dp at density
		// 1.5 is 4.5, plus 0.5 gives 5 instead of the truncated 4.
		return (int) (dp * density + 0.5f);
	}

	/**
	 * The phone's current GMT offset as "+08:00" / "-05:30" (sent in #998#MAC#tz#).
	 */
	public static String getTimeZoneOffset() {
		// Minutes east of GMT at this instant, with daylight saving included; getOffset returns
		// milliseconds, so dividing by 60000 gives minutes.
		int offset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
		char sign = offset < 0 ? '-' : '+';
		offset = Math.abs(offset);
		// A value of -330 minutes gives the sign '-', then 330 / 60 = 5 and 330 % 60 = 30, so the
		// result is "-05:30".
		return String.format(Locale.US, "%c%02d:%02d", sign, offset / 60, offset % 60);
	}
}
