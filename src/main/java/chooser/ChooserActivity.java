/*
 * Shows each activity that can handle the intent passed in EXTRA_INTENT as a row with its icon and
 * label, and starts the one the user taps. onCreate must run first, because it stores that intent
 * in target; onListItemClick later copies target and points the copy at the chosen activity.
 */
package chooser;

import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.appspot.swisscodemonkeys.effects.R;

/**
 * Lists the activities that take the intent in EXTRA_INTENT and starts the
 * one picked.
 */
public class ChooserActivity extends ListActivity {
	private Intent target;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chooser_dialog);

		target = getIntent().getParcelableExtra(Intent.EXTRA_INTENT);
		final PackageManager pm = getPackageManager();
		// queryIntentActivities with flags 0 returns the matching activities as ResolveInfo items,
		// and onListItemClick reads the same items back by position.
		setListAdapter(new ArrayAdapter<ResolveInfo>(this, R.layout.chooser_list_item, pm.queryIntentActivities(target, 0)) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A recycled row is reused when the list passes one in; a new row is inflated only
				// when there is none.
				View view = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.chooser_list_item, parent, false);
				ResolveInfo info = getItem(position);
				((ImageView) view.findViewById(R.id.icon)).setImageDrawable(info.loadIcon(pm));
				((TextView) view.findViewById(R.id.text1)).setText(info.loadLabel(pm));
				return view;
			}
		});
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		ActivityInfo activity = ((ResolveInfo) getListAdapter().getItem(position)).activityInfo;
		// The copy keeps target's action, data and extras, and setComponent then names the exact
		// activity, so the system starts the picked entry without resolving the intent again.
		Intent intent = new Intent(target);
		intent.setComponent(new ComponentName(activity.packageName, activity.name));
		startActivity(intent);
		// Finishing keeps the chooser off the back stack once a choice is made.
		finish();
	}
}
