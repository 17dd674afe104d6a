/*
 * Keeps one row per GPX file with a SHOW flag, in its own file gpx.db. Callers add files with
 * insertData, set SHOW on one row or on all rows, read every row or only shown rows as cursors,
 * and delete by ID.
 */
package com.cytelin.antennapointer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The GPX files drawn over the map. Rows are read by column position elsewhere: 0 ID, 1 NAME (the
 * file name), 2 PATH (the full path), 3 SHOW. Keep this column order.
 */
public class databaseGPX extends SQLiteOpenHelper {

	public static final String DATABASE_NAME = "gpx.db";
	public static final String TABLE_NAME = "gpx";
	public static final String COL_2 = "NAME";
	public static final String COL_3 = "PATH";
	public static final String COL_4 = "SHOW";

	public databaseGPX(Context context) {
		// Schema version 1; raising it runs onUpgrade, which drops every stored row.
		super(context, DATABASE_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table " + TABLE_NAME
				+ " (ID INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "NAME TEXT," + "PATH TEXT," + "SHOW INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(db);
	}

	public boolean insertData(String name, String path, int show) {
		ContentValues contentValues = new ContentValues();
		contentValues.put(COL_2, name);
		contentValues.put(COL_3, path);
		contentValues.put(COL_4, show);
		// insert returns -1 on failure, which gives false.
		return this.getWritableDatabase().insert(TABLE_NAME, null, contentValues) != -1;
	}

	public Cursor getAllData() {
		return this.getWritableDatabase().rawQuery("select * from " + TABLE_NAME, null);
	}

	public Cursor getVisible() {
		// Only SHOW equal to 1 counts as shown; any other stored number is hidden.
		return this.getWritableDatabase().rawQuery("select * from " + TABLE_NAME + " where SHOW = 1", null);
	}

	/**
	 * The id is bound as a string argument; the result is true even when no row has that ID.
	 */
	public boolean changeSelected(String id, int show) {
		ContentValues selectedData = new ContentValues();
		selectedData.put(COL_4, show);
		this.getWritableDatabase().update(TABLE_NAME, selectedData, "ID = ?", new String[] {id});
		return true;
	}

	public boolean changeAllSelected(boolean value) {
		ContentValues selectedData = new ContentValues();
		selectedData.put(COL_4, value ? 1 : 0);
		this.getWritableDatabase().update(TABLE_NAME, selectedData, null, null);
		return true;
	}

	/**
	 * The number of rows deleted: 0 or 1, as ID is the primary key.
	 */
	public Integer deleteData(String id) {
		return this.getWritableDatabase().delete(TABLE_NAME, "ID = ?", new String[] {id});
	}
}
