package cmn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Stores the referrer passed with a broadcast intent.
 */
public class ReferrerReceiver extends BroadcastReceiver {
	private static final String REF_KEY = "cmn.refkey";

	@Override
	public void onReceive(final Context context, final Intent intent) {
		// Nothing is stored when the extra is missing. A later referrer overwrites an earlier one.
		String ref = intent.getStringExtra("referrer");
		if (ref != null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor edit = prefs.edit();
			edit.putString(REF_KEY, ref);
			// commit writes synchronously before onReceive returns.
			edit.commit();
		}
	}

	/**
	 * @param prefs
	 *            the default preferences
	 * @return the referer string
	 */
	public static String retrieve(SharedPreferences prefs) {
		// Returns null when no referrer has been stored.
		return prefs.getString(REF_KEY, null);
	}
}
