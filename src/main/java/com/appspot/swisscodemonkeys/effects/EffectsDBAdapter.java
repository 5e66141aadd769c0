/*
 * Stores saved effect sessions in one SQLite table, each row holding a title, an image URI, the
 * effect chain as JSON, a creation timestamp and a thumbnail blob. A caller constructs the
 * adapter, calls open to get a handle from the nested open helper, then inserts, queries or
 * deletes, and finally calls close. getAllItems returns rows newest first, fromCursor maps the
 * cursor's current row onto an item, and getItem uses it for a lookup by id. A change of schema
 * version drops and recreates the table, so stored rows are discarded rather than migrated.
 */
package com.appspot.swisscodemonkeys.effects;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class EffectsDBAdapter {
	/**
	 * Indexes into FIELDS as read by fromCursor, with index 0 being the id; they must stay in step
	 * with the order of FIELDS.
	 */
	private static final int COLUMN_TITLE = 1;
	private static final int COLUMN_IMAGE_URI = 2;
	private static final int COLUMN_JSON = 3;
	private static final int COLUMN_CREATION_DATE = 4;
	private static final int COLUMN_THUMB = 5;
	
	private static final String KEY_ID = "_id";
	private static final String KEY_TITLE = "title";
	private static final String KEY_IMAGE_URI = "imageUri";
	private static final String KEY_JSON = "effectsJson";
	private static final String KEY_CREATION_DATE = "creationDate";
	private static final String KEY_THUMB = "thumb";
	
	/**
	 * Projection shared by both queries; its order is what the COLUMN_ constants rely on.
	 */
	private static final String[] FIELDS = new String[] {KEY_ID, KEY_TITLE, KEY_IMAGE_URI, KEY_JSON, KEY_CREATION_DATE, KEY_THUMB};
	
	private static final String DATABASE_NAME = "effects.db";
	private static final String DATABASE_TABLE = "effects";
	/**
	 * Raising this makes the helper's onUpgrade drop and rebuild the table.
	 */
	private static final int DATABASE_VERSION = 2;
	
	private final Context context;
	
	private final EffectsDBOpenHelper dbHelper;
	/**
	 * Null until open is called, and every data method dereferences it, so open must come first.
	 */
	private SQLiteDatabase db;
	
	public EffectsDBAdapter(Context context) {
		this.context = context;
		dbHelper = new EffectsDBOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	/**
	 * Falls back to a read-only handle when getWritableDatabase throws SQLException.
	 */
	public void open() {
		try {
			db = dbHelper.getWritableDatabase();
		} catch (SQLException e) {
			db = dbHelper.getReadableDatabase();
		}
	}
	
	public void close() {
		if (db != null)
			db.close();
	}
	
	/**
	 * Returns the row id from SQLiteDatabase.insert, which is -1 on error; the creation date is
	 * stamped here with the current time, not taken from the item.
	 */
	public long insertItem(EffectDatabaseItem item) {
		ContentValues newItem = new ContentValues();
		newItem.put(KEY_TITLE, item.getTitle());
		newItem.put(KEY_IMAGE_URI, item.getImageUri());
		newItem.put(KEY_JSON, item.getEffectsJson());
		newItem.put(KEY_CREATION_DATE, System.currentTimeMillis());
		newItem.put(KEY_THUMB, item.getThumbnail());
		
		return db.insert(DATABASE_TABLE, null, newItem);
	}
	
	public boolean delete(EffectDatabaseItem item) {
		// True only if at least one row had the item's id.
		return db.delete(DATABASE_TABLE, KEY_ID + "=" + item.getId(), null) > 0;
	}
	
	/**
	 * The caller owns the returned cursor and must close it.
	 */
	public Cursor getAllItems() {
		return db.query(DATABASE_TABLE, FIELDS, null, null, null, null, KEY_CREATION_DATE + " DESC");
	}
	
	/**
	 * Reuses the given item when it is non-null so a loop over a cursor need not allocate; the
	 * cursor must already sit on a row laid out as FIELDS.
	 */
	public EffectDatabaseItem fromCursor(Cursor cursor, EffectDatabaseItem item) {
		if (item == null)
			item = new EffectDatabaseItem();
		
        item.setId(cursor.getInt(0));
        item.setTitle(cursor.getString(COLUMN_TITLE));
        item.setImageUri(cursor.getString(COLUMN_IMAGE_URI));
        item.setEffectsJson(cursor.getString(COLUMN_JSON));
        item.setCreationDate(cursor.getLong(COLUMN_CREATION_DATE));
        item.setThumbnail(cursor.getBlob(COLUMN_THUMB));
        
        return item;
	}
	
	/**
	 * Returns null when no row has this id; the cursor is closed here in both cases.
	 */
	public EffectDatabaseItem getItem(int id) {
        Cursor c = db.query(DATABASE_TABLE, FIELDS, KEY_ID + "=" + id, null, null, null, null);
        
        EffectDatabaseItem item = null;
        if (c.getCount() > 0 && c.moveToFirst()) {
        	item = fromCursor(c, null);
        }
        c.close();
        
        return item;
	}

	private static class EffectsDBOpenHelper extends SQLiteOpenHelper {

		/**
		 * title and effectsJson are not null, so SQLite rejects an insert where either is missing.
		 */
		private static final String DATABASE_CREATE = 
			"create table " + DATABASE_TABLE + " (" + 
				KEY_ID + " integer primary key autoincrement, " + 
				KEY_TITLE + " text not null, " + 
				KEY_IMAGE_URI + " text null, " +
				KEY_JSON + " text not null, " +
				KEY_CREATION_DATE + " long, " +
				KEY_THUMB + " blob " +
			");";
		
		public EffectsDBOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DATABASE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			if (oldVersion != newVersion) {
				Log.w("effects", "upgrading database from " + oldVersion + " to " + newVersion);
				// Old rows are discarded, then onCreate rebuilds the empty table.
				db.execSQL("drop table if exists " + DATABASE_TABLE);
				onCreate(db);
			}
		}
		
	}
	
}
