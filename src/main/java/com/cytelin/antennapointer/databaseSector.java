/*
 * Stores sector records in the SQLite table "sectors" inside marker.db, using the platform's
 * SQLiteOpenHelper. Each method opens the writable database itself, so callers hold only this
 * helper and the Cursors it returns, which they must close. A row holds an autoincrement ID, a
 * position, address and description text, two sector text fields, two colours and a SHOW flag.
 * getVisible, changeSelected and changeAllSelected all work on that flag.
 */
package com.cytelin.antennapointer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class databaseSector extends SQLiteOpenHelper {

	public static final String DATABASE_NAME = "marker.db";
	public static final String TABLE_NAME = "sectors";
	/**
	 * The COL_ names follow table order, so a "select *" cursor puts them at index 0 to 9, with ID
	 * at 0 and SHOW at 9.
	 */
	public static final String COL_1 = "ID";
	public static final String COL_2 = "LATITUDE";
	public static final String COL_3 = "LONGITUDE";
	public static final String COL_4 = "ADDRESS";
	public static final String COL_5 = "DESCRIPTION";
	public static final String COL_6 = "SECTORS";
	public static final String COL_7 = "SECTORSOUT";
	public static final String COL_8 = "SECTORCOLOR";
	public static final String COL_9 = "SECTORINSIDECOLOR";
	public static final String COL_10 = "SHOW";

	public databaseSector(Context context) {
		// Version 1 is passed here; raising it makes onUpgrade run on databases that already
		// exist.
		super(context, DATABASE_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table " + TABLE_NAME
				+ " (ID INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "LATITUDE REAL," + "LONGITUDE REAL,"
				+ "ADDRESS TEXT," + "DESCRIPTION TEXT,"
				+ "SECTORS TEXT," + "SECTORSOUT TEXT,"
				+ "SECTORCOLOR INT,"
				+ "SECTORINSIDECOLOR INT,"
				+ "SHOW INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Dropping the table deletes every stored sector before onCreate builds the empty schema
		// again.
		db.execSQL("DROP TABLE IF EXISTS sectors");
		onCreate(db);
	}

	/**
	 * Returns false only when SQLiteDatabase.insert reports -1. ID is not put, so SQLite assigns
	 * the next autoincrement value.
	 */
	public boolean insertData(Double latitude, Double longitude,
			String address, String description,
			String sectors, String sectorsout, int color, 
			int colorInside, int show) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put(COL_2, latitude);
		contentValues.put(COL_3, longitude);
		contentValues.put(COL_4, address);
		contentValues.put(COL_5, description);
		contentValues.put(COL_6, sectors);
		contentValues.put(COL_7, sectorsout);
		contentValues.put(COL_8, color);
		contentValues.put(COL_9, colorInside);
		contentValues.put(COL_10, show);
		long result = db.insert(TABLE_NAME, null, contentValues);
		if (result == -1) {
			return false;
		} else {
			return true;
		}
	}
	
	public Cursor getAllData() {
		SQLiteDatabase db = this.getWritableDatabase();
		// Reruns the schema with IF NOT EXISTS, so the query still finds the table when an
		// existing file lacks it.
		createDbIfNotExists();
		Cursor res = db.rawQuery("select * from sectors", null);
		return res;
	}

	public Cursor getEntry(String id) {
		SQLiteDatabase db = this.getWritableDatabase();
		// The id is bound as a parameter, and ID is the primary key, so the cursor holds zero or
		// one row.
		Cursor res = db.rawQuery("select * from sectors where ID = ?", new String[] {String.valueOf(id)});
		return res;
	}

	public Cursor getVisible() {
		SQLiteDatabase db = this.getWritableDatabase();
		// Returns only rows whose SHOW is exactly 1, which changeSelected and changeAllSelected
		// set.
		Cursor res = db.rawQuery("select * from sectors where SHOW = 1", null);
		return res;
	}

	public boolean updateData (String id, Double latitude, Double longitude, 
			String address, String description, String sectors,
			String sectorsout, int color, int colorInside, int show) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		// ID is written back with the same value it is matched on, so the key of the updated row
		// does not change.
		contentValues.put(COL_1, id);
		contentValues.put(COL_2, latitude);
		contentValues.put(COL_3, longitude);
		contentValues.put(COL_4, address);
		contentValues.put(COL_5, description);
		contentValues.put(COL_6, sectors);
		contentValues.put(COL_7, sectorsout);
		contentValues.put(COL_8, color);
		contentValues.put(COL_9, colorInside);
		contentValues.put(COL_10, show);
		db.update(TABLE_NAME, contentValues, "ID = ?", new String[] {id});
		return true;
	}

	public boolean changeSelected(String id, int show) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues selectedData = new ContentValues();
		selectedData.put(COL_10, show);
		// Only SHOW changes. An id that matches no row updates nothing, and the method still
		// returns true.
		db.update(TABLE_NAME, selectedData, "ID = ?", new String[] {id});
		return true;
	}

	public boolean changeAllSelected(boolean value) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues selectedData = new ContentValues();
		Cursor res = db.rawQuery("select * from sectors", null);
		// Each row is updated by the ID in cursor column 0 while the cursor is still open. The one
		// ContentValues object is reused, carrying the same SHOW value every time.
		while (res.moveToNext()) {
			selectedData.put(COL_10, value);
			db.update(TABLE_NAME, selectedData, "ID = ?", new String[] {res.getString(0)});
		}
		res.close();
		return true;
	}

	public Integer deleteData (String id) {
		SQLiteDatabase db = this.getWritableDatabase();
		return db.delete(TABLE_NAME, "ID = ?", new String[] {id});
	}

	public void deleteAll() {
		SQLiteDatabase db = this.getWritableDatabase();
		// Removes every row but keeps the table. With AUTOINCREMENT, new IDs keep counting past
		// the deleted ones.
		db.execSQL("delete from " + TABLE_NAME);
	}

	public void createDbIfNotExists() {
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME
				+ " (ID INTEGER PRIMARY KEY AUTOINCREMENT," +
				"LATITUDE REAL," +
				"LONGITUDE REAL," +
				"ADDRESS TEXT," +
				"DESCRIPTION TEXT," +
				"SECTORS TEXT," +
				"SECTORSOUT TEXT," +
				"SECTORCOLOR INT," +
				"SECTORINSIDECOLOR INT," +
				"SHOW INTEGER)");
	}

	@Override
	protected void finalize() throws Throwable {
		// Runs when the helper is garbage-collected: it closes the database first and then the
		// helper.
		this.getWritableDatabase().close();
		close();
		super.finalize();
	}
}
