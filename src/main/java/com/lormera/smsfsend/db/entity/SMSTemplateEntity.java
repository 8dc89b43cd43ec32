/*
 * Holds the column names of the SMS template table and the placeholder tokens that may appear in
 * template text. Like the other entity classes it implements EntityBase. Here getCreateTableSql
 * returns create_table_sql, which is never assigned, and the init and update methods return null.
 */
package com.lormera.smsfsend.db.entity;

import com.lormera.smsfsend.db.EntityBase;

public class SMSTemplateEntity implements EntityBase {

	private static final String TAG = "com.lormera.smsfsend.db.entity.SMSTemplateEntity";
	public static final String ID = "id";
	public static final String SMS_TEMPLATE_TABLE_NAME = "sms_template";//短信模板的表名
	public static final String SMS_TEMPLATE = "template_content";//短信模板内容
	public static final String SMS_TEMPLATE_IS_COLLECT = "template_is_collect";//是否收藏短信模板
	public static final String SMS_TEMPLATE_POWER_OF_HOT = "template_power_of_hot";//短信模板热度
	public static final String SMS_TEMPLATE_SERVER_ID = "template_server_id";//短信模板ServerID（用于与服务器对应的ID）
	public static final String SMS_COLUMN_SERVER_ID = "column_server_id";//短信模板所属栏目ServerID（用于与服务器对应的ID）
	public static final String SMS_TEMPLATE_ADD_DATE = "template_add_date";//短信收藏时间
	public static final String SMS_TEMPLATE_UPDATE_DATE = "template_update_date";//短信模板更新时间
	/**
	 * Placeholder tokens used in template content. The linkman token is written as Unicode escapes
	 * rather than as a bracketed word like the other two.
	 */
	public static final String PLACEHOLDER_ME = "[zxme]";//占位符：我
	public static final String PLACEHOLDER_LINKMAN="\u306e\u32a3\u5b80";//占位符：联系人
	public static final String PLACEHOLDER_SIGNATURE = "[zxsignature]";//占位符：签名
	
	
	private String create_table_sql = null;

	public SMSTemplateEntity(){};
	
	public String getCreateTableSql() {
		return create_table_sql;
	}

	public String[] getInitTableSql() {
		return null;
	}

	public String[] getUpdateTableSql() {
		return null;
	}
	
}
