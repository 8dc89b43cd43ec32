/*
 * Creates the three tables behind TransProvider (trans_manager, trans_record and name) and
 * rebuilds them when the version changes.
 */
package com.lormera.smsfsend.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Passes a null cursor factory, so cursors use the default.
	 */
	DatabaseHelper(Context context, String name, int version) {
		super(context, name, null, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String transManagerSql = "CREATE TABLE trans_manager (" + 
				"_id INTEGER PRIMARY KEY autoincrement, " +
				"name TEXT," + 
				"phone TEXT," + 
				"status INTEGER," + 
				"type INTEGER" +
				");";
		
		String transRecordSql = "CREATE TABLE trans_record (" + 
				"_id INTEGER PRIMARY KEY autoincrement, " +
				"name TEXT," + 
				"phone TEXT," + 
				"tid INTEGER" + 
				");";
		
		String nameSql = "CREATE TABLE name (" + 
				"_id INTEGER PRIMARY KEY autoincrement, " +
				"name TEXT" + 
				");";
		
		db.execSQL(transManagerSql);
		db.execSQL(transRecordSql);
		db.execSQL(nameSql);
	}

	/**
	 * Any version change drops all three tables and recreates them empty, so stored rows do not
	 * survive an upgrade.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS trans_manager");
		db.execSQL("DROP TABLE IF EXISTS trans_record");
		db.execSQL("DROP TABLE IF EXISTS name");
		onCreate(db);
	}
}
