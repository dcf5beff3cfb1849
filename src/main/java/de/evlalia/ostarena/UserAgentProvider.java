package de.evlalia.ostarena;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * The User-Agent of every request to the app's API. It carries the app's version, which the server
 * reads to answer 409 to a client that is too old:
 * "OstArena/versionName (package; versionCode N; Android release)".
 */
public class UserAgentProvider {
	private final String userAgent;

	public UserAgentProvider(Context context) {
		String versionName = "";
		int versionCode = 0;
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionName = info.versionName;
			versionCode = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// Unknown version: sent as versionCode 0.
		}
		userAgent = "OstArena/" + versionName + " (" + context.getPackageName() + "; versionCode " + versionCode
				+ "; Android " + Build.VERSION.RELEASE + ")";
	}

	public String get() {
		return userAgent;
	}
}
