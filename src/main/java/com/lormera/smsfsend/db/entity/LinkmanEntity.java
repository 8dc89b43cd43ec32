package com.lormera.smsfsend.db.entity;

import android.util.Log;

import com.lormera.smsfsend.db.EntityBase;

/**
 * Defines the local link_man table of nicknames keyed by the system contact id.
 */
public class LinkmanEntity  implements EntityBase{
	
	private static final String TAG ="com.lormera.smsfsend.db.entity.LinkmanEntity";

	public final static String LINK_MAN_TABLE_NAME= "link_man";
	public final static String LINK_MAN_ID= "linkman_id";
	public final static String LINK_MAN_NICKNAME= "linkman_nickname";
	public final static String LINK_MAN_PHONE= "linkman_phone";
	public final static String LINK_MAN_ATTRIBUTION= "linkman_attribution";
	public final static String LINK_MAN_IS_USE= "linkman_is_use";
	/**
	 * Not a column of link_man; used only as a key in contact maps.
	 */
	public final static String LINK_MAN_NAME= "linkman_name";

	private String create_table_sql=null;



	@Override
	public String getCreateTableSql() {
			// Columns are phone-free: linkman_phone is a map key only, so putting it into link_man
			// values would fail.
			StringBuilder sber=new StringBuilder();
			sber.append("CREATE TABLE [")
			.append(LINK_MAN_TABLE_NAME)
			.append("] (")//
			.append("[")
			.append(LINK_MAN_ID)
			.append("] INTEGER  NOT NULL PRIMARY KEY")
			.append(", [")
			.append(LINK_MAN_NICKNAME)
			.append("] NVARCHAR(20)  NOT NULL")
			.append(", [")
			.append(LINK_MAN_ATTRIBUTION)
			.append("] NVARCHAR(20)")
			.append(", [")
			.append(LINK_MAN_IS_USE)
			.append("] NVARCHAR(10)  NOT NULL")
			.append(")");
			create_table_sql=sber.toString();
 			// Logs the full SQL every time the table is created.
 			Log.e(TAG, "sql=" + create_table_sql);
			return create_table_sql;
	}

	@Override
	public String[] getInitTableSql() {
			return null;
	}

	@Override
	public String[] getUpdateTableSql() {
		return null;
	}

}
