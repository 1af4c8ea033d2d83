package com.elrizo.RomanticSongs2019;

import android.content.Context;

/**
 * The app's name as the launcher shows it.
 */
final class AppInfo {
	static String getAppName(Context context, int parentIndex) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
