/*
 * Defines the SQLite table for a contact search index: a contact ID primary key, two name columns
 * and two further text columns. getCreateTableSql builds the CREATE statement. getUpdateTableSql
 * builds the same column list with IF NOT EXISTS, so running it on a database that already has the
 * table changes nothing. No rows are set up at creation.
 */
package com.lormera.smsfsend.db.entity;

import android.util.Log;

import com.lormera.smsfsend.db.EntityBase;

public class LinkmanSearchIndexEntity  implements EntityBase{

	   /**
     * the name of table.
     */
    public final static String LINK_MAN_SEARCH_INDEX_TABLE_NAME = "link_man_search_index";
    
    /**
     * Column names used in the table SQL; FIELD_LINK_MAN_ID holds the linkman ID as the table's
     * primary key.
     */
    public final static String FIELD_LINK_MAN_ID="field_linkman_id";
    public final static String FIELD_LINK_MAN_DISPLAY_NAME="field_linkman_display_name";
    public final static String FIELD_LINK_MAN_NAME="field_linkman_name";
    public final static String FIELD_LINK_MAN_PINYING="field_linkman_pinying";
    public final static String FIELD_LINK_MAN_PYNUM="field_linkman_pynum";
    
    private static final String TAG = LinkmanSearchIndexEntity.class.getName();
    /**
     * The SQL that create table.
     */
    @Override
	public String getCreateTableSql() {
        StringBuilder sber = new StringBuilder();
        // Square brackets quote the table and column names in SQLite. The column list must stay
        // the same as the one in getUpdateTableSql.
        sber.append("CREATE TABLE [").append(LINK_MAN_SEARCH_INDEX_TABLE_NAME)
                .append("] (")
                
                .append("[").append(FIELD_LINK_MAN_ID).append("] INTEGER  NOT NULL PRIMARY KEY")
                
                .append(", [").append(FIELD_LINK_MAN_DISPLAY_NAME).append("] NVARCHAR(40)  ")
                .append(", [").append(FIELD_LINK_MAN_NAME).append("] NVARCHAR(40)  ")
                .append(", [").append(FIELD_LINK_MAN_PINYING).append("] NVARCHAR(100)")
                .append(", [").append(FIELD_LINK_MAN_PYNUM).append("] NVARCHAR(100)  ")
        
                .append(")");
        String create_table_sql;
        create_table_sql = sber.toString();
       Log.e(TAG, "sql="+create_table_sql);
        return create_table_sql;
    }

    /**
     * The SQL that init table.
     */
    @Override
    public String[] getInitTableSql() {
        // Returns null rather than an empty array when there are no init statements.
        return null;
    }

    /**
     * The SQL that update table.
     */
    @Override
    public String[] getUpdateTableSql() {
        StringBuilder sber = new StringBuilder();
        // Only creates a missing table; an existing table keeps its columns, so columns added here
        // will not reach databases that already have the table.
        sber.append("CREATE TABLE IF NOT EXISTS [").append(LINK_MAN_SEARCH_INDEX_TABLE_NAME).append("] (")
                
                .append("[").append(FIELD_LINK_MAN_ID).append("] INTEGER  NOT NULL PRIMARY KEY")
                
                .append(", [").append(FIELD_LINK_MAN_DISPLAY_NAME).append("] NVARCHAR(40)  ")
                .append(", [").append(FIELD_LINK_MAN_NAME).append("] NVARCHAR(40)  ")
                .append(", [").append(FIELD_LINK_MAN_PINYING).append("] NVARCHAR(100)")
                .append(", [").append(FIELD_LINK_MAN_PYNUM).append("] NVARCHAR(100)  ")
        
                .append(")");
       
     
         String create_table_sql = sber.toString();
         Log.e(TAG, "sql=" + create_table_sql);
         return new String[]{create_table_sql};
    }
	    
}
