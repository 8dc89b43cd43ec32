/*
 * Serves three read-only URIs under its authority: hename returns link_man rows from the
 * zxm_sms_fsend.db database, while myname and name expose the nickname and signature lists stored
 * through CashUtil as one-column cursors. On creation it adds two columns to that database when
 * its schema text lacks them. Delete, insert and update do nothing and return zero or null. The
 * list files are read directly on each query, not through DataService's cache.
 */
package com.lormera.smsfsend.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.lormera.smsfsend.service.impl.CashUtil;

import java.io.File;
import java.util.ArrayList;

public class DoudouProvider extends ContentProvider {
	
	public static final String AUTHORITY = "com.lormera.smsfsend.provider.doudouprovider";
	public static final String HE_NAME_URI = "hename";
	public static final int HE_NAME_CODE = 0;
	public static final String MY_NAME_URI = "myname";
	public static final int MY_NAME_CODE = 1;
	public static final String NAME_URI = "name";
	public static final int NAME_CODE = 2;
	/**
	 * Codes 0, 1 and 2 map the three paths; any other URI gets NO_MATCH, which no case in query
	 * handles, so query returns null for it.
	 */
	public static UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
	private final static String nicknamelistfile = "nicknamelist.dat";
	private final static String signnamelistfile = "signnamelist.dat";
	
	static {
		matcher.addURI(AUTHORITY, HE_NAME_URI, HE_NAME_CODE);
		matcher.addURI(AUTHORITY, MY_NAME_URI, MY_NAME_CODE);
		matcher.addURI(AUTHORITY, NAME_URI, NAME_CODE);
	}
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public boolean onCreate() {
		Log.e("doudou", "oncreate provider");
		
		File dbFile = new File("/data/data/com.lormera.smsfsend/databases/zxm_sms_fsend.db");
		// The schema changes run only when the database file already exists at this fixed path;
		// otherwise onCreate does nothing but return true.
		if(dbFile.exists()) {
			SQLiteDatabase database = SQLiteDatabase.openDatabase("/data/data/com.lormera.smsfsend/databases/zxm_sms_fsend.db", null, 0); 
			Cursor cursor = database.rawQuery("select * from sqlite_master where type='table' and name='link_man';", null);
			if(cursor.moveToFirst()) {//moveToFirst:返回查询到的第一行
				int index = cursor.getColumnIndex("sql");
				
				if(index != -1) {
					String value = cursor.getString(index);
					// The test is a substring match on the stored CREATE statement, so the column
					// counts as present if its name appears anywhere in that text.
					if(!value.contains("linkman_attribution")) {
						database.execSQL("ALTER TABLE 'link_man'  ADD COLUMN 'linkman_attribution' NVARCHAR(20)");
					}
				}
			}
			cursor.close();
			
			cursor = database.rawQuery("select * from sqlite_master where type='table' and name='sms_send_record';", null);
			if(cursor.moveToFirst()) {//moveToFirst:返回查询到的第一行
				int index = cursor.getColumnIndex("sql");
				
				if(index != -1) {
					String value = cursor.getString(index);
					if(!value.contains("sms_id")) {
						database.execSQL("ALTER TABLE 'sms_send_record'  ADD COLUMN 'sms_id' INTEGER");
					}
				}
			}
			cursor.close();
			
			database.close();
		}
		
		return true;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int code = matcher.match(uri);
		Cursor cursor = null;
		
		Log.e("result", "code " + code);
		switch(code) {
		case HE_NAME_CODE: 
			// The path comes from getDatabasePath, and the database opened here for each query is
			// owned by the returned cursor.
			final SQLiteDatabase database = SQLiteDatabase.openDatabase(getContext().getDatabasePath("zxm_sms_fsend.db").getPath(), null, 0);
			// The database closes with the cursor, once the caller has read it.
			cursor = new CursorWrapper(database.query("link_man", projection, selection, selectionArgs, null, null, null)) {
				@Override
				public void close() {
					super.close();
					database.close();
				}
			};
			
			break;
		case MY_NAME_CODE:
			MatrixCursor nickNameCursor = new MatrixCursor(new String[]{"my_name"});
			// A null list from the file yields an empty cursor with only the my_name column rather
			// than a null cursor.
			ArrayList<String> nickNameList = (ArrayList<String>) CashUtil.readCash(nicknamelistfile, getContext());
			if(nickNameList != null) {
				for(String name : nickNameList) {
					nickNameCursor.addRow(new Object[]{name});
				}
			}
			
			cursor = nickNameCursor;
			
			break;
		case NAME_CODE:
			// Works like the nickname case but reads the signature list and names the column
			// my_sign.
			MatrixCursor nameCursor = new MatrixCursor(new String[]{"my_sign"});
			ArrayList<String> nameList = (ArrayList<String>) CashUtil.readCash(signnamelistfile, getContext());
			if(nameList != null) {
				for(String name : nameList) {
					nameCursor.addRow(new Object[]{name});
				}
			}
			
			cursor = nameCursor;
			
			break;
		}
		
		
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

}
