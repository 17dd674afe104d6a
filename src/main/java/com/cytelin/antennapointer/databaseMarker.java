/*
 * Stores map markers and hands them out as cursors: insertData and updateData write all six data
 * columns through one shared builder, changeSelected and changeAllSelected touch only SHOW, and
 * getVisible returns rows with SHOW = 1. The table is made on each open rather than in onCreate,
 * so it exists whichever helper created marker.db.
 */
package com.cytelin.antennapointer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The user's markers. Rows are read by column position elsewhere: 0 ID, 1 LATITUDE, 2 LONGITUDE,
 * 3 ADDRESS (the marker's name), 4 DESCRIPTION, 5 COLOR (hue 0-359), 6 SHOW. Keep this column
 * order. The file is shared with databaseSector, so whichever opens it first creates only its own
 * table: this one is created on opening when missing.
 */
public class databaseMarker extends SQLiteOpenHelper {

	public static final String DATABASE_NAME = "marker.db";
	public static final String TABLE_NAME = "markers";
	public static final String COL_1 = "ID";
	public static final String COL_2 = "LATITUDE";
	public static final String COL_3 = "LONGITUDE";
	public static final String COL_4 = "ADDRESS";
	public static final String COL_5 = "DESCRIPTION";
	public static final String COL_6 = "COLOR";
	public static final String COL_7 = "SHOW";

	public databaseMarker(Context context) {
		super(context, DATABASE_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The table is made in onOpen, which also runs when databaseSector created the file.
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		// Runs on every open, which is why the statement uses IF NOT EXISTS.
		createTable(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// onCreate makes nothing; the dropped table comes back in onOpen, which runs after the
		// upgrade.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(db);
	}

	private void createTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME
				+ " (ID INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "LATITUDE REAL," + "LONGITUDE REAL,"
				+ "ADDRESS TEXT," + "DESCRIPTION TEXT,"
				+ "COLOR INTEGER," + "SHOW INTEGER)");
	}

	/**
	 * Shared by insertData and updateData, so both write the same six columns; ID is left to
	 * AUTOINCREMENT.
	 */
	private ContentValues values(double latitude, double longitude, String address,
			String description, int color, int show) {
		ContentValues contentValues = new ContentValues();
		contentValues.put(COL_2, latitude);
		contentValues.put(COL_3, longitude);
		contentValues.put(COL_4, address);
		contentValues.put(COL_5, description);
		contentValues.put(COL_6, color);
		contentValues.put(COL_7, show);
		return contentValues;
	}

	public boolean insertData(double latitude, double longitude, String address,
			String description, int color, int show) {
		return this.getWritableDatabase().insert(TABLE_NAME, null, values(latitude, longitude, address, description, color, show)) != -1;
	}

	public boolean updateData(String id, double latitude, double longitude, String address,
			String description, int color, int show) {
		// Overwrites every data column of the row, SHOW included, so a caller passes the current
		// show value to keep it; returns true even when no row matched.
		this.getWritableDatabase().update(TABLE_NAME, values(latitude, longitude, address, description, color, show), "ID = ?", new String[] {id});
		return true;
	}

	public Cursor getAllData() {
		return this.getWritableDatabase().rawQuery("select * from " + TABLE_NAME, null);
	}

	public Cursor getVisible() {
		return this.getWritableDatabase().rawQuery("select * from " + TABLE_NAME + " where SHOW = 1", null);
	}

	/**
	 * At most one row, since ID is the primary key; the caller closes the cursor.
	 */
	public Cursor getEntry(String id) {
		return this.getWritableDatabase().rawQuery("select * from " + TABLE_NAME + " where ID = ?", new String[] {id});
	}

	public boolean changeSelected(String id, int show) {
		ContentValues selectedData = new ContentValues();
		selectedData.put(COL_7, show);
		this.getWritableDatabase().update(TABLE_NAME, selectedData, "ID = ?", new String[] {id});
		return true;
	}

	/**
	 * true sets SHOW to 1 on every row, false sets it to 0.
	 */
	public boolean changeAllSelected(boolean value) {
		ContentValues selectedData = new ContentValues();
		selectedData.put(COL_7, value ? 1 : 0);
		this.getWritableDatabase().update(TABLE_NAME, selectedData, null, null);
		return true;
	}

	public Integer deleteData(String id) {
		return this.getWritableDatabase().delete(TABLE_NAME, "ID = ?", new String[] {id});
	}

	public void deleteAll() {
		// Empties the table but keeps it; with AUTOINCREMENT, new IDs go on after the highest ever
		// used rather than starting again at 1.
		this.getWritableDatabase().execSQL("delete from " + TABLE_NAME);
	}
}
