package cmn;

import android.util.Log;

/**
 * Logging of the SCM apps.
 */
public class SCMLog {
	private static final String TAG = "SCM";

	public static void e(String message) {
		Log.e(TAG, message);
	}
}
