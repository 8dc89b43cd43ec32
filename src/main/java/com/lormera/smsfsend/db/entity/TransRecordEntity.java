/*
 * Models one forwarding record, made of a rule id, name and phone, and converts it between Cursor
 * rows and ContentValues. Its projection array and projection map name the same four columns. The
 * map is built once in a static block and shared by every caller.
 */
package com.lormera.smsfsend.db.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

import java.util.HashMap;
import java.util.Map;

public class TransRecordEntity implements BaseColumns {
    public static final String TABLE_NAME = "trans_record";
    public static final String COLUMN_ID = "_id";
    // 转发规则ID
    public static final String COLUMN_TID = "tid";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_PHONE = "phone";

    /**
     * This one static map is returned as is by getProjectionMap, so a caller that modifies it
     * changes it for all later callers.
     */
    private static Map<String, String> map = new HashMap<String, String>();

    static {
        map.put(_ID, _ID);
        map.put(COLUMN_TID, COLUMN_TID);
        map.put(COLUMN_NAME, COLUMN_NAME);
        map.put(COLUMN_PHONE, COLUMN_PHONE);
    }

    /**
     * Links the record to a forwarding rule and is written to the tid column by toValues.
     */
    private long tid;
    private long id;
    private String name;
    private String phone;

    public TransRecordEntity(){};

    public TransRecordEntity(long tid, String name, String phone) {
        this.tid = tid;
        this.name = name;
        this.phone = phone;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getTid() {
        return tid;
    }

    public void setTid(long tid) {
        this.tid = tid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public static String[] getProjection() {
        return new String[]{_ID, COLUMN_TID, COLUMN_NAME, COLUMN_PHONE};
    }

    public static Map<String, String> getProjectionMap() {
        return map;
    }

    /**
     * Reads by column name; the cursor must be on a row and include all four projection columns.
     */
    public static TransRecordEntity newEntity(Cursor c) {
        TransRecordEntity entity = new TransRecordEntity();
        entity.setId(c.getLong(c.getColumnIndex(_ID)));
        entity.setTid(c.getLong(c.getColumnIndex(COLUMN_TID)));
        entity.setName(c.getString(c.getColumnIndex(COLUMN_NAME)));
        entity.setPhone(c.getString(c.getColumnIndex(COLUMN_PHONE)));
        return entity;
    }

    /**
     * _ID and tid are unboxed from getAsLong, so both keys must be present in cv or the setter
     * call throws.
     */
    public static TransRecordEntity newEntity(ContentValues cv) {
        TransRecordEntity entity = new TransRecordEntity();
        entity.setId(cv.getAsLong(_ID));
        entity.setTid(cv.getAsLong(COLUMN_TID));
        entity.setName(cv.getAsString(COLUMN_NAME));
        entity.setPhone(cv.getAsString(COLUMN_PHONE));
        return entity;
    }

    public ContentValues toValues() {
        ContentValues cv = new ContentValues();
        // _ID is written only for an id above 0, letting a new record take its id from the insert.
        if (id > 0) {
            cv.put(_ID, id);
        }
        cv.put(COLUMN_TID, tid);
        cv.put(COLUMN_NAME, name);
        cv.put(COLUMN_PHONE, phone);
        return cv;
    }
}
