/*
 * Gathers facts about the app and this install once, in the constructor. These are the package
 * name, an argument map holding the version code and any stored referrer, the platform ANDROID_ID,
 * and a random UUID kept in the default shared preferences. The getters only hand these values
 * back, and getExtraInfo reports the SDK level. Being Serializable lets SCMApp pass an instance to
 * another activity as an intent extra.
 */
package cmn;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * What the SCM servers are told about this app and this install.
 */
public class AppProperties implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final String UUID_KEY = "cmn.uuid";

	private final String appName;
	/**
	 * getArgumentMap returns this map itself, so a caller's changes show up in every later read.
	 */
	private final HashMap<String, String> arguments = new HashMap<String, String>();
	private final String oldId;
	private final String newId;

	public AppProperties(Context context) {
		appName = getAppName(context);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		// If the package info lookup fails, this stays 0, so "version" is stored as "0".
		int versionCode = 0;
		try {
			versionCode = context.getPackageManager().getPackageInfo(appName, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			SCMLog.e("no package info for " + appName);
		}
		arguments.put("version", String.valueOf(versionCode));
		String referrer = ReferrerReceiver.retrieve(prefs);
		if (referrer != null) {
			// Uri.encode percent-escapes the referrer so it can be placed in a URL query.
			arguments.put("referrer", Uri.encode(referrer));
		}

		oldId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		String uuid = prefs.getString(UUID_KEY, null);
		// Only the first run creates an id. commit writes it at once, and later instances read the
		// same value, so newId stays stable across launches until the preferences are cleared.
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			prefs.edit().putString(UUID_KEY, uuid).commit();
		}
		newId = uuid;
	}

	public static String getAppName(Context context) {
		return context.getPackageName();
	}

	public String getAppName() {
		return appName;
	}

	public Map<String, String> getArgumentMap() {
		return arguments;
	}

	public String oldIdAsString() {
		return oldId;
	}

	public String newIdAsString() {
		return newId;
	}

	public String getExtraInfo() {
		return "sdk" + Build.VERSION.SDK_INT;
	}
}
