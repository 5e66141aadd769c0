/*
 * Base preference screen that builds its content through a subclass hook and handles two shared
 * preference keys. startIntent puts the app's AppProperties under APP_PROPS and starts the chosen
 * subclass for a result with REQUEST_CODE_PREFS. onPreferenceTreeClick reads those properties back
 * to open a signup page or a feedback email chooser.
 */
package cmn;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

/**
 * Base class for standard SCM Preference activities.
 */
public abstract class SCMPreferenceActivity extends PreferenceActivity {
	/** request code for starting this activity. */
	public static final int REQUEST_CODE_PREFS = 22;

	public static final String APP_PROPS = "props";

	@Override
	protected void onCreate(final Bundle pState) {
		super.onCreate(pState);

		// Subclasses add their preferences here, after the base activity is created.
		addPrefs();
	}

	protected abstract void addPrefs();

	/**
	 * @param app
	 *            the SCMApp
	 * @param prefToShow
	 *            the preference activity class to start
	 */
	public static <T extends SCMPreferenceActivity> void startIntent(final SCMApp app, final Class<T> prefToShow) {
		Intent launchPreferencesIntent = new Intent(app, prefToShow);
		launchPreferencesIntent.putExtra(APP_PROPS, app.props);
		app.startActivityForResult(launchPreferencesIntent, REQUEST_CODE_PREFS);
	}

	@Override
	public boolean onPreferenceTreeClick(final PreferenceScreen pPreferenceScreen, final Preference pPreference) {
		// This expects the extra that startIntent puts under APP_PROPS; when it is null, no key is
		// acted on.
		AppProperties props = (AppProperties) getIntent().getExtras().get(APP_PROPS);
		if (props != null) {
			if (pPreference.getKey().equals("newsletter")) {
				// Both the old and new ids and the app name go into the query string.
				String url = String.format("http://signup.example/signup?scm=%s&src=%s&nscm=%s",
						props.oldIdAsString(), props.getAppName(), props.newIdAsString());
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
			} else if (pPreference.getKey().equals("contactDevs")) {
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback"); //$NON-NLS-1$
				sendIntent.putExtra(Intent.EXTRA_TEXT, "\n\n"); //$NON-NLS-1$
				sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "devteam+" + props.getAppName() + "@mail.example" });
				sendIntent.setType("message/rfc822");
				startActivity(Intent.createChooser(sendIntent, "Feedback"));
			}
		}
		// Returns true for every click, including keys that match neither branch, so all clicks
		// count as handled.
		return true;
	}
}
