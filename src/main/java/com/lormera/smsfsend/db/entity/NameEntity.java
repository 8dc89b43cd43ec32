package com.lormera.smsfsend.db.entity;

import android.provider.BaseColumns;

import java.util.HashMap;
import java.util.Map;

/**
 * Columns of the name table that TransProvider serves under its "name" URIs.
 */
public class NameEntity implements BaseColumns {
    public static final String COLUMN_NAME = "name";

    /**
     * Identity mapping of every column, rebuilt on each call.
     */
    public static Map<String, String> getProjectionMap() {
        Map<String, String> map = new HashMap<String, String>();
        map.put(_ID, _ID);
        map.put(COLUMN_NAME, COLUMN_NAME);
        return map;
    }
}
