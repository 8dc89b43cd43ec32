package com.lormera.smsfsend.db;

/**
 * A table definition: create SQL, plus optional seed and update statements, where null means none.
 */
public interface EntityBase {
	
	public String getCreateTableSql();
	public String[] getInitTableSql();
	public String[] getUpdateTableSql();

}
