/*
 * Models one forwarding rule, made of a name, target phone, type and status. It converts a rule
 * between Cursor rows, ContentValues and the TransProvider content URI. The static projection and
 * projection map list the five columns a query needs. newEntity builds an instance from a cursor
 * row, a ContentValues set or a provider lookup by id, and toValues turns an instance back into
 * values for insert or update.
 */
package com.lormera.smsfsend.db.entity;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.lormera.smsfsend.provider.TransProvider;

import java.util.HashMap;
import java.util.Map;

/**
 * Implements BaseColumns for the _ID column name, which COLUMN_ID also equals.
 */
public class TransEntity implements BaseColumns {
    public static final String TABLE_NAME = "trans_manager";
    public static final String COLUMN_ID = "_id";
    // 转发规则名称
    public static final String COLUMN_NAME = "name";
    // 转发规则目标手机号码
    public static final String COLUMN_PHONE = "phone";
    // 转发规则类型
    public static final String COLUMN_TYPE = "type";
    // 转发规则状态
    public static final String COLUMN_STATE = "status";

    private String name;
    private int type;
    private String phone;
    private int state;
    /**
     * Zero until set; toValues treats an id of 0 or less as a rule not yet stored.
     */
    private long id;

    public TransEntity(){};

    /**
     * state is not set here, so a rule made this way starts with state 0.
     */
    public TransEntity(String name, String phone, int type) {
        this.name = name;
        this.phone = phone;
        this.type = type;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public static String[] getProjection() {
        return new String[]{
                _ID, COLUMN_NAME, COLUMN_PHONE, COLUMN_TYPE, COLUMN_STATE
        };
    }

    /**
     * Maps each column name to itself; a new map is built on every call.
     */
    public static Map<String, String> getProjectionMap() {
        Map<String, String> map = new HashMap<String, String>();
        map.put(_ID, _ID);
        map.put(COLUMN_NAME, COLUMN_NAME);
        map.put(COLUMN_PHONE, COLUMN_PHONE);
        map.put(COLUMN_TYPE, COLUMN_TYPE);
        map.put(COLUMN_STATE, COLUMN_STATE);
        return map;
    }

    /**
     * Reads by column name, so the cursor must be on a row and include all five projection
     * columns; for an absent column getColumnIndex returns -1.
     */
    public static TransEntity newEntity(Cursor c) {
        TransEntity entity = new TransEntity();
        entity.setId(c.getLong(c.getColumnIndex(_ID)));
        entity.setName(c.getString(c.getColumnIndex(COLUMN_NAME)));
        entity.setPhone(c.getString(c.getColumnIndex(COLUMN_PHONE)));
        entity.setType(c.getInt(c.getColumnIndex(COLUMN_TYPE)));
        entity.setState(c.getInt(c.getColumnIndex(COLUMN_STATE)));
        return entity;
    }

    /**
     * getAsLong and getAsInteger return null for absent keys, and unboxing that into the long and
     * int setters throws, so cv must carry _ID, type and status.
     */
    public static TransEntity newEntity(ContentValues cv) {
        TransEntity entity = new TransEntity();
        entity.setId(cv.getAsLong(_ID));
        entity.setName(cv.getAsString(COLUMN_NAME));
        entity.setPhone(cv.getAsString(COLUMN_PHONE));
        entity.setType(cv.getAsInteger(COLUMN_TYPE));
        entity.setState(cv.getAsInteger(COLUMN_STATE));
        return entity;
    }

    public ContentValues toValues() {
        ContentValues cv = new ContentValues();
        // Leaves _ID out for a new rule so the database assigns one on insert.
        if (id > 0) {
            cv.put(_ID, id);
        }
        cv.put(COLUMN_NAME, name);
        cv.put(COLUMN_PHONE, phone);
        cv.put(COLUMN_TYPE, type);
        cv.put(COLUMN_STATE, state);
        return cv;
    }

    /**
     * Queries the provider's item URI, which is the collection URI with the id appended, and reads
     * the first row. The cursor is closed in finally even when reading throws. The result of
     * moveToFirst is not checked, so the id must exist for newEntity(Cursor) to read a row.
     */
    public static TransEntity newEntity(long id, Context ctx) {
        ContentResolver cr = ctx.getContentResolver();
        Cursor cursor = null;
        try {
            Uri uri = ContentUris.withAppendedId(TransProvider.URI_TRANSMANAGER, id);
            cursor = cr.query(uri, getProjection(), null, null, null);
            cursor.moveToFirst();
            return newEntity(cursor);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
