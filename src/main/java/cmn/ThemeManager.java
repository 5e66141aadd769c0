/*
 * Applies one of a set of theme resource ids to an activity, choosing it by an index stored as a
 * string in the default preferences. setThemeResources must be called before setupTheme, or
 * setupTheme does nothing. The first call sets the theme; a later call that finds a different
 * index restarts the activity rather than changing the theme in place.
 */
package cmn;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

/**
 * Simple theme handling.
 */
public class ThemeManager {
	private static final String THEME_PREF_KEY = "theme"; //$NON-NLS-1$
	private static final String DEFAULT_THEME_INDEX = "0"; //$NON-NLS-1$
	private static final String UPDATING_THEME_MESSAGE = "updating theme"; //$NON-NLS-1$
	/**
	 * -1 means no theme has been applied yet.
	 */
	private int theme = -1;
	private int[] themeResource;
	private final Activity activity;

	/**
	 * @param pActivity
	 *            the Activity
	 */
	public ThemeManager(final Activity pActivity) {
		super();
		activity = pActivity;
	}

	/**
	 * @param pThemeResources
	 *            resource ids for the theme files
	 */
	public void setThemeResources(final int[] pThemeResources) {
		themeResource = pThemeResources;
	}

	/**
	 * sets the theme.
	 */
	public void setupTheme() {
		if (themeResource == null || themeResource.length == 0) {
			return;
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

		int newTheme = 0;
		try {
			// The index is stored as a string; a value that cannot be parsed leaves 0.
			newTheme = Integer.parseInt(prefs.getString(THEME_PREF_KEY, DEFAULT_THEME_INDEX));
		} catch (NumberFormatException ignored) {
			// ignore
		}
		// Out-of-range values fall back to 0; for example "5" with three themes gives index 0.
		if (newTheme < 0 || newTheme >= themeResource.length) {
			newTheme = 0;
		}
		if (newTheme != theme) {
			// Once a theme is set, a change finishes this activity and starts a new instance of
			// its class; theme is left as it was.
			if (theme != -1) {
				Toast.makeText(activity, UPDATING_THEME_MESSAGE, Toast.LENGTH_SHORT).show();
				activity.finish();
				activity.startActivity(new Intent(activity.getApplicationContext(), activity.getClass()));
			} else {
				theme = newTheme;
				activity.setTheme(themeResource[theme]);
			}
		}
	}

	/**
	 * @return the current theme
	 */
	public int getTheme() {
		return theme;
	}
}
