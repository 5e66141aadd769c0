/*
 * Main activity: it builds a view, model and presenter, wires them together, and routes menu
 * commands, dialogs, activity results and preference reads and writes to the presenter. Saving
 * runs in two asynchronous steps: the presenter renders the final bitmap, then ImageUtil writes it
 * to a file, after which the result is recorded in the session history database with a thumbnail
 * and then either shared or reported with a toast. When SessionHistory returns, the chosen entry
 * is reloaded by id from that database. Preferences keep the current image and the effect chain as
 * JSON between runs.
 */
package com.appspot.swisscodemonkeys.effects;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.Toast;

import chooser.ChooserActivity;

import cmn.Callable1;
import cmn.SCMApp;
import cmn.SCMPreferenceActivity;

import com.appspot.swisscodemonkeys.image.ImageUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class PhotoEffects extends SCMApp {
	
	/**
	 * Thumbnail edge in density-independent units; at density 1.5 it becomes 150 pixels.
	 */
	private static final float HISTORY_THUMB_SIZE = 100;
	private static final String PREF_IMAGE = "image";
	private static final String PREF_EFFECT = "lastFx";
	private static final int DIALOG_SAVE_PROGRESS = 1;
	private static final int DIALOG_LOAD_IMAGE = 2;

	/**
	 * Request code for SessionHistory, matched in onActivityResult.
	 */
	private static final int SESSION_RESULT = 1;
	
	private PhotoEffectsPresenter presenter;
	
	private ProgressDialog progressDialog;
	private MenuItem menuSend;
	/**
	 * Set when an image is picked and read later by the load-image dialog's click handler.
	 */
	private Uri loadImageUri;
	private ShakeListener shaker;
	/**
	 * onStop exits the process only when this and memoryError are both true.
	 */
	private boolean terminate = false;
	private boolean memoryError = false;
	private ImageUtil imageUtil;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setShowShare(false);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setTheme(R.style.ThemeGray);
		
		// The presenter needs the view and model, and the view gets the presenter back before
		// initialize runs.
		PhotoEffectsView photoEffectsView = new PhotoEffectsView(this);
		setContentView(photoEffectsView);
		
        imageUtil = new ImageUtil(this);
        PhotoEffectsModel model = new PhotoEffectsModel(getApplicationContext(), imageUtil);
        presenter = new PhotoEffectsPresenter(photoEffectsView, model);
        photoEffectsView.setPresenter(presenter);
        
        presenter.initialize(getIntent());
	}

	private void setupShaker() {
		final Vibrator vibe = (Vibrator)getSystemService(VIBRATOR_SERVICE);
		shaker = new ShakeListener(this);
		shaker.setOnShakeListener(new ShakeListener.OnShakeListener() {
			@Override
			public void onShake() {
				vibe.vibrate(80);
			}
		});
	}
	
	@Override
	public void onResume() {
		if (shaker != null)
			shaker.resume();
		
		super.onResume();
	}
	
	@Override
	public void onPause() {
		if (shaker != null) {
			shaker.pause();
		}
		
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// A process exit happens only after the user chose to leave and a render had failed for
		// lack of memory.
		if (terminate && memoryError)
			System.exit(0);
	}
	
	protected void toast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}
	
	protected void toastLong(String text) {
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();		
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		switch (id) {
		case DIALOG_SAVE_PROGRESS:
			// Kept in a field as well as returned.
			progressDialog = createProgressDialog(this, R.string.savingDialog);
			dialog = progressDialog;
			break;
		case DIALOG_LOAD_IMAGE:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			
			DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int option) {
					if (loadImageUri != null) {
						// The negative button clears the current effect list first; the positive
						// one keeps it and applies it to the new image.
						if (option == DialogInterface.BUTTON_NEGATIVE)
							presenter.getModel().getList().clear();
						
						presenter.loadImage(loadImageUri.toString());
						presenter.initializeUI();
					}
				}
			};
			
			dialog = builder.setTitle(getResources().getString(R.string.loadingImageDialog))
			.setMessage(getResources().getString(R.string.loadingImageMessage))
			.setPositiveButton(R.string.yes, click)
			.setNegativeButton(R.string.clearEffects, click)
			.setIcon(android.R.drawable.ic_dialog_info)
			.create();
		}
		
		return dialog;
	}
	
	/**
	 * Indeterminate and not cancelable, so it stays up until code dismisses it.
	 */
	public static ProgressDialog createProgressDialog(Context context, int resId) {
		ProgressDialog progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(context.getResources().getString(resId));
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		return progressDialog;
	}
	
	private void startSendIntent(String file) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// The preference keys are themselves string resources, with string resources as defaults.
		String subject = prefs.getString(getResources().getString(R.string.subject), getResources().getString(R.string.subjectDefault));
		String signature = prefs.getString(getResources().getString(R.string.signature), getResources().getString(R.string.signatureDefault));

		// An empty signature is sent as empty text; otherwise it gets blank lines and a "-- "
		// separator before it.
		if (signature.length() > 0)
			signature = "\n\n\n-- \n" + signature + "\n";
		
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, signature);
		sendIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse(file));
		sendIntent.setType("image/jpeg");
		
		// The send intent is wrapped in ChooserActivity through EXTRA_INTENT instead of being
		// started directly.
		Intent chooserIntent = new Intent(this, ChooserActivity.class);
		chooserIntent.putExtra(Intent.EXTRA_INTENT, sendIntent);     
		startActivity(chooserIntent);
	}
	
	/**
	 * Records the current effect JSON, image URI and a JPEG thumbnail at quality 100 as a new
	 * history row.
	 */
	private void saveToSessionHistory(Bitmap bitmap) {
		PhotoEffectsModel model = presenter.getModel();
		EffectsDBAdapter db = new EffectsDBAdapter(this);
		
		db.open();
		EffectDatabaseItem item = new EffectDatabaseItem();
		item.setTitle("effect");
		String fx = presenter.saveEffect();
		item.setEffectsJson(fx);
		item.setImageUri(model.getCurrentImage());

		// For example, a density of 2.0 gives (int)(100 * 2.0) = 200 pixels for the square.
		int size = (int)(HISTORY_THUMB_SIZE * getResources().getDisplayMetrics().density);
		Bitmap thumbBitmap = model.getImageEffects().fitInSquare(bitmap, size);
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		thumbBitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
		item.setThumbnail(os.toByteArray());
		
		try {
			os.close();
		} catch (IOException e) {
		}
		
		db.insertItem(item);
		db.close();
	}
	
	/**
	 * With loadImage false only the stored effect is applied to the current image; an unknown id
	 * changes nothing.
	 */
	private void loadEffectFromHistory(int id, boolean loadImage) {
		EffectsDBAdapter db = new EffectsDBAdapter(this);
		db.open();
		EffectDatabaseItem item = db.getItem(id);
		if (item != null) {
			presenter.loadEffectFromPrefs(item.getEffectsJson());
			if (loadImage)
				presenter.loadImage(item.getImageUri());
			
			presenter.initializeUI();
		}
		db.close();
	}

	private void saveImage(final boolean showSend) {
		// The dialog is shown before rendering starts; both branches of writeToFile dismiss it.
		showDialog(DIALOG_SAVE_PROGRESS);
		
		presenter.generateFinalImage(prefs, new Callable1<Bitmap>() {
			@Override
			public void call(Bitmap bitmap) {
				writeToFile(showSend, bitmap);
			}
		});
	}

	protected void writeToFile(final boolean showSend, final Bitmap bitmap) {
		// A null bitmap is taken as running out of memory and sets memoryError for onStop.
		if (bitmap == null) {
			toastLong(getResources().getString(R.string.saveMemError));
			dismissDialog(DIALOG_SAVE_PROGRESS);
			memoryError = true;
		} else {
			// Quality is stored as a string, defaulting to "95", and parsed here.
			int quality = Integer.parseInt(prefs.getString(getResources().getString(R.string.quality), "95"));
			
			imageUtil.saveImage(bitmap, quality, "Photo Effects", "Photo Effects", new Callable1<String>() {
				@Override
				public void call(String file) {
					// History is recorded only when the file was written.
					if (file != null)
						saveToSessionHistory(bitmap);
					
					if (showSend) {
						if (file == null)
							toast(getResources().getString(R.string.saveError));
						else 
							startSendIntent(file);
					} else {
						
						toast(file != null ? getResources().getString(R.string.savedImage) : getResources().getString(R.string.saveError));
					}
					
					// Recycled only after saveToSessionHistory has made its thumbnail from it.
					bitmap.recycle();
					dismissDialog(DIALOG_SAVE_PROGRESS);
				}
			});
		}
	}

	@Override
	protected void addExtraMenuItems(int first, Menu menu) {
		// Ids are offsets from first; selectMenuItem decodes them as which - first, so this order
		// must match its switch.
		menu.add(0, first + 0, 0, R.string.sessionHistory).setIcon(android.R.drawable.ic_menu_recent_history);
		menu.add(0, first + 1, 0, R.string.loadImage).setIcon(android.R.drawable.ic_menu_upload);
		menuSend = menu.add(0, first + 2, 0, R.string.sendImage).setIcon(android.R.drawable.ic_menu_share);
		menu.add(0, first + 3, 0, getString(R.string.preferences)).setIcon(android.R.drawable.ic_menu_preferences);
		
		// Lets the presenter enable or disable the send item.
		presenter.setMenuEnablerCallback(new Callable1<Boolean>() {
			@Override
			public void call(Boolean enabled) {
				menuSend.setEnabled(enabled);
			}
		});
	}
	
	@Override
	protected void selectMenuItem(int first, int which) {
		switch (which - first) {
		case 0:
			startActivityForResult(new Intent(this, SessionHistory.class), SESSION_RESULT);
			break;
		case 1:
			imageUtil.loadImageActivity();
			break;
		case 2:
			saveImage(true);
			break;
		case 3:
			SCMPreferenceActivity.startIntent(this, Preferences.class);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results are ignored for both request codes.
		if (resultCode == RESULT_CANCELED)
			return;

		switch (requestCode){
		case SESSION_RESULT:
			if (data.getExtras() != null) {
				// Reads the entry id and whether to replace the image along with its effect.
				int id = data.getExtras().getInt("effect");
				boolean loadImage = data.getExtras().getBoolean("loadImage");
				loadEffectFromHistory(id, loadImage);
			}
			break;
		case ImageUtil.REQUEST_LOAD_IMAGE:
			loadImageUri = imageUtil.getUriFromIntentParameters(data);
			if (loadImageUri != null) {
				// With no effects applied nothing is lost, so the image loads at once; otherwise
				// the dialog asks whether to keep the effects.
				if (presenter.getModel().getList() == null || presenter.getModel().getList().size() <= 0) {
					presenter.loadImage(loadImageUri.toString());
					presenter.initializeUI();
				} else {
					showDialog(DIALOG_LOAD_IMAGE);
				}
			}
			
			break;
		}
	}
	
	@Override
	protected String getExtraEmailLine() {
		return getString(R.string.extraEmailLine);
	}
	
	@Override
	protected void readPreferences(SharedPreferences prefs) {
		// Stored values load only when the presenter allows it, but the UI is initialized either
		// way.
		if (presenter.canLoadPrefs()) {
			String imagePref = prefs.getString(PREF_IMAGE, "");
			// An empty string means no image, matching writePreferences, which writes "" for a
			// null path.
			if (imagePref.length() > 0)
				presenter.loadImage(imagePref);
	
			String effectPref = prefs.getString(PREF_EFFECT, null);
			if (effectPref != null)
				presenter.loadEffectFromPrefs(effectPref);
		}
		
		presenter.initializeUI();
	}
	
	@Override
	protected void writePreferences(SharedPreferences.Editor edit) {
		String imagePath = presenter.getModel().getCurrentImage();
		String effectString = presenter.saveEffect();
		edit.putString(PREF_IMAGE, imagePath != null ? imagePath : "");
		edit.putString(PREF_EFFECT, effectString);
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		
		presenter.clearMemory();
	}
	
	protected void showWarnDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Toast.makeText(PhotoEffects.this, getResources().getString(R.string.savingSession), Toast.LENGTH_SHORT).show();
				// terminate is set so that onStop, which runs after finish, sees the choice to
				// leave.
				finish();
				terminate = true;
			}
		};
		
		Dialog dialog = builder.setTitle(getResources().getString(R.string.app_name))
			.setMessage(getResources().getString(R.string.reallyWantToLeave))
			.setPositiveButton(android.R.string.yes, ok)
			.setNegativeButton(android.R.string.no, null)
			.setIcon(android.R.drawable.ic_dialog_info)
			.create();
		
		dialog.show();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The presenter gets first chance to consume the back key.
			if (presenter.onBackKey())
				return true;
			
			// Warning is on by default; when it is shown the key is consumed and leaving happens
			// in the dialog's yes handler.
			boolean showWarning = prefs.getBoolean(getResources().getString(R.string.askBeforeLeave), true);
			
			if (showWarning) {
				showWarnDialog();
				return true;
			} 
			// Leaving without a warning sets terminate and lets the default back handling finish
			// the activity.
			terminate = true;
		}
		
		return super.onKeyDown(keyCode, msg);
	}
}
