/*
 * Activity that lists saved effect sessions from the effects database, newest data coming from a
 * managed cursor, each row showing a relative time, a thumbnail and a delete button. Row clicks
 * store the tapped item in loadItem or deleteItem and then open a dialog. The dialog callbacks
 * read that field. Loading puts the item id and a load-image flag on the result intent and
 * finishes. Deleting removes the row, requeries the cursor and switches between the list and the
 * empty message.
 */
package com.appspot.swisscodemonkeys.effects;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.Date;

public class SessionHistory extends Activity {

	protected static final int DIALOG_DELETE = 1;
	protected static final int DIALOG_LOADING = 2;
	private ListView list;
	private EffectsDBAdapter db;
	/**
	 * Row chosen for deletion. It is held in a field because the dialog is created once and
	 * reused, so its listener must read the current choice.
	 */
	protected EffectDatabaseItem deleteItem;
	private CursorAdapter cursorAdapter;
	private Cursor cursor;
	/**
	 * Row chosen for loading. It is read by the load dialog's buttons for the same reason.
	 */
	protected EffectDatabaseItem loadItem;
	
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		Dialog dialog = null;
		if (id == DIALOG_DELETE) {
			DialogInterface.OnClickListener okClick = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					if (deleteItem != null) {
						db.delete(deleteItem);
						deleteItem = null;
						// Requery before notify so the adapter rebinds from the updated rows.
						cursor.requery();
						cursorAdapter.notifyDataSetChanged();
						updateEmptyMessage();
					}
				}
			};

			dialog = builder.setTitle(getResources().getString(R.string.deleteDialog))
					.setMessage(
							getResources().getString(
									R.string.deleteEffectFromSession))
					.setPositiveButton(android.R.string.yes, okClick)
					.setNegativeButton(android.R.string.no, null)
					.setIcon(android.R.drawable.ic_dialog_alert).create();
		}
		else if (id == DIALOG_LOADING) {
						
			DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					// Positive loads both effect and image, and neutral loads only the effect.
					// Cancel has no listener, so nothing is returned.
					if(whichButton == DialogInterface.BUTTON_POSITIVE) {
						loadItem(loadItem, true);
					} else if(whichButton == DialogInterface.BUTTON_NEUTRAL) {
						loadItem(loadItem, false);						
					}
				}
			};

			dialog = builder.setTitle(getResources().getString(R.string.loadingDialog))
					.setMessage(
							getResources().getString(R.string.loadSessionMessage))
					.setPositiveButton(R.string.yesBoth, click)
					.setNeutralButton(R.string.onlyEffect, click)
					.setNegativeButton(android.R.string.cancel, null)
					.setIcon(android.R.drawable.ic_dialog_info)
					.create();
		}
		return dialog;
	}
	
	/**
	 * Takes a Unix time in seconds and returns a relative phrase. For example, 3700 seconds ago
	 * gives 1 hour 1 minute, and 90000 seconds gives 1 day 1 hour. From seven days on it falls
	 * back to the locale date format.
	 */
	private String formatTime(int time) {
		int seconds = (int) (System.currentTimeMillis()/1000 - time);
		String result;
		if (seconds < 60) {
			result = "几秒钟之前";
		} else if (seconds < 60*60) {
			result = "" + (seconds / 60) + " 分钟之前";
		} else if(seconds < 60*60*24) {
			result = "" + (seconds/3600) + " 小时 " + ((seconds % 3600)/ 60) + " 分钟之前";
		} else if (seconds < 60*60*24*2) {
			result = "" + (seconds / (60*60*24)) + " 天 " + ((seconds % (60*60*24)) / 3600) + "小时之前";
		} else if (seconds < 60*60*24*7) {
			result = "" + (seconds / (60*60*24)) + " 天前";
		} else {
			DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(this);
			// Converts back to milliseconds as a long so the multiplication does not overflow int.
			result = dateFormat.format(new Date(time*1000L));
		}
		
		return result;
	}
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.session_history);
		
		list = (ListView) findViewById(R.id.session_grid);
		db = new EffectsDBAdapter(this);
		db.open();
		cursor = db.getAllItems();
		startManagingCursor(cursor);
		
		cursorAdapter = new CursorAdapter(this, cursor) {
			@Override
			public void bindView(View view, Context context, Cursor cursor) {
				EffectDatabaseItem item = db.fromCursor(cursor, null);
				TextView textview = (TextView) view.findViewById(R.id.entry);
				// Creation dates are stored in milliseconds, while formatTime expects seconds.
				String date = formatTime((int) (item.getCreationDate() / 1000L));
				textview.setText(date);
				textview.setOnClickListener(loadEffectClick);
				// Each view is tagged with its row item so that one shared listener can tell which
				// row was tapped.
				textview.setTag(item);
				
				ImageView img = (ImageView) view.findViewById(R.id.ImageView01);
				byte[] thumbnail = item.getThumbnail();
				Bitmap bm = BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length);
				img.setImageBitmap(bm);
				img.setOnClickListener(loadEffectClick);
				img.setTag(item);
				
				ImageButton delete = (ImageButton) view.findViewById(R.id.sessionDelete);
				delete.setOnClickListener(deleteClick);
				delete.setTag(item);
			}
			
			@Override
			public View newView(Context context, Cursor cursor, ViewGroup parent) {				
				return getLayoutInflater().inflate(R.layout.session_entry, null);
			}
		};
		list.setAdapter(cursorAdapter);
		updateEmptyMessage();
	}

	/**
	 * Shows the empty message instead of the list whenever the cursor has no rows. It is called
	 * after creation and after each delete.
	 */
	private void updateEmptyMessage() {
		TextView empty = (TextView) findViewById(R.id.emptySession);
		if (cursor.getCount() == 0) {
			list.setVisibility(View.GONE);
			empty.setVisibility(View.VISIBLE);
		} else {
			empty.setVisibility(View.GONE);
			list.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onDestroy() {
		// Closes the database opened in onCreate.
		db.close();
		super.onDestroy();
	}
	
	private View.OnClickListener loadEffectClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			loadItem = (EffectDatabaseItem) v.getTag();
			if(loadItem != null) {
				showDialog(DIALOG_LOADING);
			}
		}
	};
	
	private void loadItem(EffectDatabaseItem item, boolean loadImage) {
		if(item != null) {
			Toast.makeText(this, R.string.loadingEffectFromHistory, Toast.LENGTH_SHORT).show();
			// Reuses the launching intent as the result when there is one, adding the id and the
			// loadImage flag for the caller.
			Intent result = getIntent();
			if(result == null) {
				result = new Intent();
			}
			result.putExtra("effect", item.getId());
			result.putExtra("loadImage", loadImage);
			setResult(RESULT_OK, result);
			finish();
		}
	}

	private View.OnClickListener deleteClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			EffectDatabaseItem item = (EffectDatabaseItem) v.getTag();
			if(item != null) {
				deleteItem = item;
				showDialog(DIALOG_DELETE);
			}
		}
	};
}
