/*
 * Describes the SQLite table of SMS send records. It holds column-name constants, integer state
 * codes and a method that builds the CREATE TABLE statement from those constants. Callers use the
 * column constants as keys when they read and write rows. ScheduledTaskEntityManager matches some
 * of the state codes against the send-state column to count failed sends per scheduled task.
 */
package com.lormera.smsfsend.db.entity;

import android.util.Log;

import com.lormera.smsfsend.db.EntityBase;

/**
 * Implements EntityBase so the database layer can ask it for create, update and init SQL; of the
 * three, only the create statement is built here.
 */
public class SMSSendRecordEntity implements EntityBase {
	private static final String TAG = "com.lormera.smsfsend.db.entity.SMSSendRecordEntity";
	public static final String ID = "id";
	public static final String SMS_SEND_RECORD_TABLE_NAME = "sms_send_record";//短信发送记录表名
	public static final String SMS_CONTENT = "sms_content";//短信内容
	public static final String SMS_SEND_STATE = "sms_send_state";//短信发送状态
	public static final String SMS_RECIEVE_NUM = "sms_recieve_num";//短信接收号码
	public static final String SMS_SEND_NUM = "sms_send_num";//短信发送号码
	public static final String ADD_SEND_RECORD_TIME = "add_send_record_time";//添加发送记录时间
	public static final String SMS_SCHEDULED_SEND_TIME = "sms_scheduled_send_time";//短信原计划发送时间
	public static final String SMS_SEND_START_TIME = "sms_send_start_time";//短信开始发送时间
	public static final String SMS_SEND_END_TIME = "sms_send_end_time";//短信发送结束时间
	public static final String SMS_TEMPLATE_ID = "sms_template_id";//短信模板ID
	public static final String LINK_MAN_ID = "link_man_id";//收信人ID
	public static final String SCHEDULED_TASK_ID = "scheduled_task_id";//计划任务ID
	public static final String SMS_ID = "sms_id";//短信ID
	
	/**
	 * Keeps the last statement built by getCreateTableSql and stays null until that method has
	 * run.
	 */
	private String create_table_sql = null;
	
	/**
	 * State codes stored in SMS_SEND_STATE. Codes 4 to 7 are the failure states that
	 * ScheduledTaskEntityManager counts per task. Codes 8 and 9 tag received messages and
	 * scheduled-task rows rather than a send outcome.
	 */
	public static final int SEND_RECORD_STATE_SUCCESS_RECEIVEED = 3;//发送成功,收件人有收到短信
	public static final int SEND_RECORD_STATE_SUCCESS_SENDED = 2;//成功送出，但收件人未收到或未确认
	public static final int SEND_RECORD_STATE_EXECUTING = 1;//发送中
	public static final int SEND_RECORD_STATE_WAIT = 0;//等待中
	public static final int SEND_RECORD_STATE_TASK = 9;//计划任务中
	public static final int SEND_RECORD_STATE_RECEIVED = 8;//收到的短信
	public static final int SEND_RECORD_STATE_FAILD_NOT_RECEIVE = 4;//发送失败（未收到确认）
	public static final int SEND_RECORD_STATE_FAILD_ERROR_UNKNOWN = 5;//发送失败（其他不知名问题）
	public static final int SEND_RECORD_STATE_FAILD_ERROR_MOB_NET_CLOSED = 6;//发送失败（蜂窝网络关闭了）
	public static final int SEND_RECORD_STATE_FAILD_ERROR_PDU = 7;//发送失败（短信源数据格式错误）
	
	public SMSSendRecordEntity(){};
	
	/**
	 * Builds the schema from the column constants, with each name in square brackets. Every column
	 * except id and sms_id is NOT NULL, so an insert must supply each of them. sms_id falls back
	 * to -1, and times are kept as text while ids are integers.
	 */
	public String getCreateTableSql(){
		StringBuffer sber = new StringBuffer();
		sber.append("CREATE TABLE [" + SMS_SEND_RECORD_TABLE_NAME
				+ "] ("
				+ "[" + ID + "] INTEGER  NOT NULL PRIMARY KEY AUTOINCREMENT"
				+ ", [" + SMS_CONTENT + "] NVARCHAR(500)  NOT NULL"
				+ ", [" + SMS_SEND_STATE + "] NVARCHAR(20)  NOT NULL"
				+ ", [" + SMS_RECIEVE_NUM + "] NVARCHAR(20)  NOT NULL"
				+ ", [" + SMS_SEND_NUM + "] NVARCHAR(20)  NOT NULL"
				+ ", [" + ADD_SEND_RECORD_TIME + "] NVARCHAR(50)  NOT NULL"
				+ ", [" + SMS_SCHEDULED_SEND_TIME + "] NVARCHAR(50)  NOT NULL"
				+ ", [" + SMS_SEND_START_TIME + "] NVARCHAR(50)  NOT NULL"
				+ ", [" + SMS_SEND_END_TIME + "] NVARCHAR(50)  NOT NULL"
				+ ", [" + SMS_TEMPLATE_ID + "] INTEGER  NOT NULL"
				+ ", [" + LINK_MAN_ID + "] INTEGER  NOT NULL"
				+ ", [" + SCHEDULED_TASK_ID + "] INTEGER  NOT NULL"
				+ ", [" + SMS_ID + "] INTEGER DEFAULT -1"
				+ ")");
		create_table_sql = sber.toString();
		Log.e(TAG,"sql="+create_table_sql);
		return create_table_sql;
	}

	/**
	 * Returns null, so no upgrade statements are supplied for this table.
	 */
	public String[] getUpdateTableSql() {
		return null;
	}

	/**
	 * Returns null, so no rows are seeded when the table is created.
	 */
	public String[] getInitTableSql() {
		return null;
	};

}
