/*
 * Exposes the three tables of doudou.db through content URIs, each table with a collection path
 * and a path ending in a numeric row id. Each CRUD method matches the URI to a code, picks the
 * table, and for id paths ANDs "_id=<id>" onto any where clause from the caller. DatabaseHelper
 * owns the schema and is built in onCreate, so the other methods depend on onCreate having run.
 * Writes notify the content resolver so that cursors from query, which watch their request URI,
 * can reload.
 */
package com.lormera.smsfsend.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.lormera.smsfsend.db.entity.NameEntity;
import com.lormera.smsfsend.db.entity.TransEntity;
import com.lormera.smsfsend.db.entity.TransRecordEntity;

public class TransProvider extends ContentProvider {
	//内容提供者
	public static final String AUTHORITY = "com.lormera.smsfsend.provider.doudou";
	public static final String DATABASE = "doudou.db";
	/**
	 * Changing this number makes DatabaseHelper.onUpgrade drop and recreate all three tables.
	 */
	private static final int DATABASE_VERSION = 2;

	private DatabaseHelper helper;
	
	/**
	 * Collection codes are odd and each id variant is the next even number; insert relies on this
	 * pairing to reject id paths.
	 */
	private static final int TRANS_MANAGER = 1;
	private static final int TRANS_MANAGER_ID = 2;
	private static final int TRANS_RECORD = 3;
	private static final int TRANS_RECORD_ID = 4;
	private static final int NAME = 5;
	private static final int NAME_ID = 6;
	
	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		uriMatcher.addURI(AUTHORITY, "trans_manager", TRANS_MANAGER);
		uriMatcher.addURI(AUTHORITY, "trans_manager/#", TRANS_MANAGER_ID);
		uriMatcher.addURI(AUTHORITY, "trans_record", TRANS_RECORD);
		uriMatcher.addURI(AUTHORITY, "trans_record/#", TRANS_RECORD_ID);
		uriMatcher.addURI(AUTHORITY, "name", NAME);
		uriMatcher.addURI(AUTHORITY, "name/#", NAME_ID);
	}
	
	/**
	 * Public URIs for callers; delete and insert notify through these rather than through the URI
	 * passed in.
	 */
	public static final Uri URI_TRANSMANAGER = Uri.parse("content://" + AUTHORITY + "/trans_manager");
	
	public static final Uri URI_TRANSRECORD = Uri.parse("content://" + AUTHORITY + "/trans_record");
	
	public static final Uri URI_NAME = Uri.parse("content://" + AUTHORITY + "/name");
	
	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		SQLiteDatabase db = helper.getWritableDatabase();
        int count;
        switch (uriMatcher.match(uri)) {
        case TRANS_MANAGER: 
            count = db.delete("trans_manager", where, whereArgs);
            // Observers are notified on the collection URI even when no rows were deleted.
            getContext().getContentResolver().notifyChange(URI_TRANSMANAGER, null);
            break;
        case TRANS_MANAGER_ID:
        	// Segment 0 is the table name and segment 1 the id: trans_manager/5 with where
        	// "status=?" deletes with "_id=5 AND (status=?)", and an empty where leaves just
        	// "_id=5".
        	String transid = uri.getPathSegments().get(1);
            count = db.delete("trans_manager", "_id=" + transid + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                    whereArgs);
            getContext().getContentResolver().notifyChange(URI_TRANSMANAGER, null);
            break;
        case TRANS_RECORD: 
            count = db.delete("trans_record", where, whereArgs);
            getContext().getContentResolver().notifyChange(URI_TRANSRECORD, null);
            break;
        case TRANS_RECORD_ID:
        	String recordid = uri.getPathSegments().get(1);
            count = db.delete("trans_record", "_id=" + recordid + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                    whereArgs);
            getContext().getContentResolver().notifyChange(URI_TRANSRECORD, null);
            break;
        case NAME: 
            count = db.delete("name", where, whereArgs);
            getContext().getContentResolver().notifyChange(URI_NAME, null);
            break;
        case NAME_ID:
        	String nameid = uri.getPathSegments().get(1);
            count = db.delete("name", "_id=" + nameid + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                    whereArgs);
            getContext().getContentResolver().notifyChange(URI_NAME, null);
            break;
        default: throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return count;
	}

	@Override
	public String getType(Uri uri) {
		// Every URI, including matched ones, raises IllegalArgumentException, so callers cannot
		// get a MIME type from this provider.
		throw new IllegalArgumentException("Unknown URI " + uri);
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		int status = uriMatcher.match(uri);
		// Only odd codes, the collection URIs, pass: TRANS_MANAGER_ID is 2 and 2 % 2 is 0, so it
		// is rejected, and NO_MATCH is -1, where -1 % 2 is -1 in Java, so it is rejected too.
		if(status % 2 != 1) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		
		ContentValues values;
        if (initialValues != null) {
            // The insert works on its own copy of the incoming values, and a null argument becomes
            // an empty set.
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }
        
        SQLiteDatabase db = helper.getWritableDatabase();
        long rowId = 0;
		Uri rowUri;
        switch(uriMatcher.match(uri)) {
        case TRANS_MANAGER: 
        	rowId = db.insert("trans_manager", null, values);
            // SQLiteDatabase.insert returns -1 on failure, so only a positive row id counts as
            // success; a failure breaks out to the SQLException at the end.
            if (rowId > 0) {
            	// The returned and notified URI is the collection URI with the new id appended,
            	// such as .../trans_manager/12.
            	rowUri = ContentUris.withAppendedId(URI_TRANSMANAGER, rowId);
            	getContext().getContentResolver().notifyChange(rowUri, null);
            	return rowUri;
            }
            break;
        case TRANS_RECORD:
        	rowId = db.insert("trans_record", null, values);
            if (rowId > 0) {
            	rowUri = ContentUris.withAppendedId(URI_TRANSRECORD, rowId);
            	getContext().getContentResolver().notifyChange(rowUri, null);
            	return rowUri;
            }
            break;
        case NAME:
        	rowId = db.insert("name", null, values);
            if (rowId > 0) {
            	rowUri = ContentUris.withAppendedId(URI_NAME, rowId);
            	getContext().getContentResolver().notifyChange(rowUri, null);
            	return rowUri;
            }
            break;
        default: throw new IllegalArgumentException("Unknown URI " + uri);
        }
        
		throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public boolean onCreate() {
		// The helper does not open or create the database here; that happens on the first
		// getReadableDatabase or getWritableDatabase call.
		helper = new DatabaseHelper(getContext(), DATABASE, DATABASE_VERSION);
		
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		
		String orderBy = null;
		switch (uriMatcher.match(uri)) {
        case TRANS_MANAGER: 
            qb.setTables("trans_manager");
            // The entity's projection map tells the query builder how to map the column names the
            // caller requests.
            qb.setProjectionMap(TransEntity.getProjectionMap());
            break;
        case TRANS_MANAGER_ID:
        	qb.setTables("trans_manager");
            qb.setProjectionMap(TransEntity.getProjectionMap());
            // appendWhere puts the id test into the WHERE clause, where it is combined with any
            // selection passed to query.
            qb.appendWhere("_id=" + uri.getPathSegments().get(1));
            break;
        case TRANS_RECORD: 
            qb.setTables("trans_record");
            qb.setProjectionMap(TransRecordEntity.getProjectionMap());
            break;
        case TRANS_RECORD_ID:
        	qb.setTables("trans_record");
            qb.setProjectionMap(TransRecordEntity.getProjectionMap());
            qb.appendWhere("_id=" + uri.getPathSegments().get(1));
            break;
        case NAME: 
            qb.setTables("name");
            qb.setProjectionMap(NameEntity.getProjectionMap());
            break;
        case NAME_ID:
        	qb.setTables("name");
            qb.setProjectionMap(NameEntity.getProjectionMap());
            qb.appendWhere("_id=" + uri.getPathSegments().get(1));
            break;
        default: throw new IllegalArgumentException("Unknown URI " + uri);
        }
        
        // An empty sortOrder is treated like null, which means no ORDER BY clause.
        if (TextUtils.isEmpty(sortOrder)) {
            orderBy = null;
        } else {
            orderBy = sortOrder;
        }
        
        SQLiteDatabase db = helper.getReadableDatabase();
        
        Cursor c = qb.query(
                db,            // The database to query
                projection,    // The columns to return from the query
                selection,     // The columns for the where clause
                selectionArgs, // The values for the where clause
                null,          // don't group the rows
                null,          // don't filter by row groups
                orderBy        // The sort order
        );

        // Tells the Cursor what URI to watch, so it knows when its source data changes
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
		SQLiteDatabase db = helper.getWritableDatabase();
        int count;
        switch (uriMatcher.match(uri)) {
	        case TRANS_MANAGER: 
	            count = db.update("trans_manager", values, where, whereArgs);
	            break;
	        case TRANS_MANAGER_ID:
	            String rowId = uri.getPathSegments().get(1);
	            // The id is joined to the caller's where clause in the same way as in delete.
	            count = db.update("trans_manager", values, "_id=" + rowId + (!TextUtils.isEmpty(where) ? " AND ("
                            + where + ')' : ""), whereArgs);
	            break;
	        case TRANS_RECORD: 
	            count = db.update("trans_record", values, where, whereArgs);
	            break;
	        case TRANS_RECORD_ID:
	            rowId = uri.getPathSegments().get(1);
	            count = db.update("trans_record", values, "_id=" + rowId + (!TextUtils.isEmpty(where) ? " AND ("
                        + where + ')' : ""), whereArgs);
	            break;
	        case NAME: 
	            count = db.update("name", values, where, whereArgs);
	            break;
	        case NAME_ID:
	        	rowId = uri.getPathSegments().get(1);
	            count = db.update("name", values, "_id=" + rowId + (!TextUtils.isEmpty(where) ? " AND ("
                        + where + ')' : ""), whereArgs);
	            break;
	        default: throw new IllegalArgumentException("Unknown URI " + uri);
	        }

        // Notifies observers registered against this provider that the data changed.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
	}

}
