package com.lormera.smsfsend.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * Base for data managers; _db stays null until DBAdapter injects it.
 */
public abstract class ModeManagerBase {
	protected SQLiteDatabase _db=null;
	protected void setSQLiteDatabase(SQLiteDatabase db){
		_db=db;
	}

}
