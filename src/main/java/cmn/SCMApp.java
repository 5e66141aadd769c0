/*
 * Base activity that gives subclasses shared setup and a common options menu. onCreate loads the
 * default preferences, builds AppProperties, hands both to ExCatch.init, and starts an update
 * check. onResume and onPause then pass the preferences to the readPreferences and
 * writePreferences hooks. The menu holds about, update and an optional share item, and ids from
 * FIRST_EXTRA_ITEM upward belong to subclass items, which are routed to selectMenuItem.
 */
package cmn;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Base activity of the SCM apps: preferences, crash traces, update check and
 * the common menu items.
 */
public abstract class SCMApp extends Activity {
	private static final int MENU_ABOUT = 1;
	private static final int MENU_UPDATE = 2;
	private static final int MENU_SHARE = 3;
	/**
	 * onOptionsItemSelected treats any id at or above this value as a subclass item, so the three
	 * fixed ids must stay below it.
	 */
	private static final int FIRST_EXTRA_ITEM = 4;

	protected SharedPreferences prefs;
	protected AppProperties props;
	/**
	 * Changed through setShowShare but read only in onCreateOptionsMenu, so a change appears only
	 * when the menu is built again.
	 */
	private boolean showShare = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		props = new AppProperties(this);
		ExCatch.init(this, props);
		new UpdateChecker(this, props).checkForUpdate(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		readPreferences(prefs);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The editor is committed on every pause, saving whatever the subclass put into it in
		// writePreferences.
		SharedPreferences.Editor edit = prefs.edit();
		writePreferences(edit);
		edit.commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_ABOUT, 0, "关于").setIcon(android.R.drawable.ic_menu_info_details);
		menu.add(0, MENU_UPDATE, 0, "检查更新").setIcon(android.R.drawable.ic_menu_rotate);
		if (showShare) {
			menu.add(0, MENU_SHARE, 0, "分享").setIcon(android.R.drawable.ic_menu_share);
		}
		addExtraMenuItems(FIRST_EXTRA_ITEM, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == MENU_ABOUT) {
			Intent about = new Intent(this, AboutActivity.class);
			// AppProperties is Serializable, so the whole object travels in the "props" extra.
			about.putExtra("props", props);
			startActivity(about);
		} else if (id == MENU_UPDATE) {
			// The menu check passes false, where the check started in onCreate passes true.
			new UpdateChecker(this, props).checkForUpdate(false);
		} else if (id == MENU_SHARE) {
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("text/plain");
			// The text is the package name plus getExtraEmailLine, which is an empty string unless
			// a subclass overrides it.
			share.putExtra(Intent.EXTRA_TEXT, "推荐一个应用：" + AppProperties.getAppName(this) + "\n" + getExtraEmailLine());
			startActivity(Intent.createChooser(share, "分享"));
		} else if (id >= FIRST_EXTRA_ITEM) {
			selectMenuItem(FIRST_EXTRA_ITEM, id);
		} else {
			// Ids the menu does not know fall through to the framework, whose result is returned
			// instead of true.
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	protected void setShowShare(boolean show) {
		showShare = show;
	}

	/** Adds the app's own menu items, with ids from first on. */
	protected void addExtraMenuItems(int first, Menu menu) {
	}

	/** Handles the app's own menu item which. */
	protected void selectMenuItem(int first, int which) {
	}

	protected String getExtraEmailLine() {
		return "";
	}

	protected void readPreferences(SharedPreferences prefs) {
	}

	protected void writePreferences(SharedPreferences.Editor edit) {
	}

	public int getNotificationId() {
		// The application's icon resource id doubles as a notification id.
		return getApplicationInfo().icon;
	}

	public static void warnWhenNotUIThread() {
		// Compares the calling thread's looper with the main one. A new Throwable is logged only
		// to record the caller's stack, and execution continues.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			Log.w("SCM", "not called on the UI thread", new Throwable());
		}
	}
}
