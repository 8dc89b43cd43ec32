/*
 * Declares the sms_column table name and its column names as string constants for other database
 * code, and implements the EntityBase hooks that supply table SQL: getCreateTableSql returns the
 * create_table_sql field, while the init and update hooks return null, so no seed or upgrade
 * statements come from this entity.
 */
package com.lormera.smsfsend.db.entity;

import com.lormera.smsfsend.db.EntityBase;

/**
 * sms column entity
 */
public class SMSColumnEntity implements EntityBase {

	public static final String SMS_COLUMN_TABLE_NAME = "sms_column";
	public static final String ID = "id";// 共享ID
	public static final String SMS_COLUMN_SEVER_ID = "column_server_id";// 在服务器中的ID
	public static final String SMS_CLOUMN_ADD_DATE = "column_add_date";// 添加日期
	public static final String SMS_CLOUMN_DATE = "column_date";// 日期
	public static final String SMS_COLUMN_NAME = "column_name";// 栏目名称
	public static final String SMS_CLOUMN_UPDATE_DATE = "column_update_date";// 更新日期
	public static final String SMS_CLOUMN_LABEL = "column_label";// 标签
	public static final String SMS_CLOUMN_IS_SHOW = "column_is_show";// 是否在首页显示该栏目
	public static final String SMS_COLUMN_IS_NEW = "column_is_new";// 是否有最新记录
	public static final String SMS_COLUMN_IS_HOT = "column_is_hot";// 是否热点信息
	public static final String SMS_CLOUMN_HOT = "column_hot";// 热点
	public static final String SMS_CLOUMN_IS_HOLIDAY = "column_is_holiday";// 是否是节日短信的栏目
	private static final String TAG = SMSColumnEntity.class.getName();
	private String create_table_sql = null;

	@Override
	public String getCreateTableSql() {
		return create_table_sql;
	}

	/**
	 * Null rather than an empty array, so a caller that iterates the result needs a null check.
	 */
	@Override
	public String[] getInitTableSql() {
		return null;
	}

	@Override
	public String[] getUpdateTableSql() {
		return null;
	}

}
