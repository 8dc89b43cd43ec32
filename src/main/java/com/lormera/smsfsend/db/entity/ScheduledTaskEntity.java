/*
 * Defines the scheduled-task table: its column names, the three state values and two builders of
 * the same schema. getCreateTableSql gives a plain CREATE TABLE for a new database.
 * getUpdateTableSql wraps the same columns in CREATE TABLE IF NOT EXISTS and returns it as a
 * one-element array, so it can run where the table may already exist. ScheduledTaskEntityManager
 * reads rows by column position, so the column order here is relied on.
 */
package com.lormera.smsfsend.db.entity;

import android.util.Log;

import com.lormera.smsfsend.db.EntityBase;

public class ScheduledTaskEntity implements EntityBase {

	private static final String TAG = "com.lormera.smsfsend.db.entity.ScheduledTaskEntity";
	public static final String ID = "id";
	public static final String SCHEDULED_TASK_TABLE_NAME = "scheduled_task"; // 计划任务表名
	public static final String SCHEDULED_NAME = "scheduled_name"; // 计划任务名称
	public static final String SCHEDULED_SMS_CONTENT = "scheduled_sms_content"; // 计划短信内容
	public static final String SCHEDULED_STATE = "scheduled_state"; // 计划状态
	/**
	 * State values are strings because the state column is NVARCHAR; for example,
	 * getScheduledTaskList(context, "0") selects the waiting tasks.
	 */
	public static final String SCHEDULED_STATE_WAIT = "0"; // 计划状态:等待中
	public static final String SCHEDULED_STATE_COMPLETE = "1"; // 计划状态:完成
	public static final String SCHEDULED_STATE_START = "2"; // 计划状态:发送中
	public static final String SCHEDULED_PLAN_EXECUTE_TIME = "scheduled_plan_execute_time"; // 计划执行的时间
	/**
	 * Planned time in milliseconds. The manager sorts on this column, ascending for the per-state
	 * list and descending for the overview list.
	 */
	public static final String SCHEDULED_PLAN_MILLISECONDS = "scheduled_plan_milliseconds"; // 计划执行的时间的毫秒值
	public static final String SCHEDULED_EXECUTE_TIME = "scheduled_execute_time"; // 计划实际执行的时间

	private String create_table_sql = null;

	public ScheduledTaskEntity(){};
	
	/**
	 * Column order must match the positional reads in ScheduledTaskEntityManager: id, name,
	 * content, state, plan time, plan milliseconds and execute time at indexes 0 to 6.
	 */
	public String getCreateTableSql() {
		StringBuffer sber = new StringBuffer();
		sber.append("CREATE TABLE ["
				+ SCHEDULED_TASK_TABLE_NAME
				+ "] ("
				+ "["
				+ ID
				+ "] INTEGER  NOT NULL PRIMARY KEY AUTOINCREMENT"
				+ ", ["
				+ SCHEDULED_NAME
				+ "] NVARCHAR(50)  NOT NULL"
				+ ", ["
				+ SCHEDULED_SMS_CONTENT
				+ "] NVARCHAR(500)  NOT NULL"
				+ ", ["
				+ SCHEDULED_STATE
				+ "] NVARCHAR(20)  NOT NULL"
				+ ", ["
				+ SCHEDULED_PLAN_EXECUTE_TIME
				+ "] NVARCHAR(50)  NOT NULL"
				+ ", ["
				+ SCHEDULED_PLAN_MILLISECONDS
				+ "] LONG  NOT NULL"
				+ ", [" + SCHEDULED_EXECUTE_TIME + "] NVARCHAR(50)  NOT NULL"
				+ ")");
		create_table_sql = sber.toString();
		Log.e(TAG, "sql=" + create_table_sql);
		return create_table_sql;
	}

	public String[] getInitTableSql() {
		return null;
	}

	/**
	 * The two schema strings are assembled separately, so a column change must be made both here
	 * and in getCreateTableSql.
	 */
	public String[] getUpdateTableSql() {
		StringBuffer sber = new StringBuffer();
		sber.append("CREATE TABLE IF NOT EXISTS ["
				+ SCHEDULED_TASK_TABLE_NAME
				+ "] ("
				+ "["
				+ ID
				+ "] INTEGER  NOT NULL PRIMARY KEY AUTOINCREMENT"
				+ ", ["
				+ SCHEDULED_NAME
				+ "] NVARCHAR(50)  NOT NULL"
				+ ", ["
				+ SCHEDULED_SMS_CONTENT
				+ "] NVARCHAR(500)  NOT NULL"
				+ ", ["
				+ SCHEDULED_STATE
				+ "] NVARCHAR(20)  NOT NULL"
				+ ", ["
				+ SCHEDULED_PLAN_EXECUTE_TIME
				+ "] NVARCHAR(50)  NOT NULL"
				+ ", ["
				+ SCHEDULED_PLAN_MILLISECONDS
				+ "] LONG  NOT NULL"
				+ ", ["
				+ SCHEDULED_EXECUTE_TIME
				+ "] NVARCHAR(50)  NOT NULL"
				+ ")");
		// This local shadows the field, so this method leaves create_table_sql as it was.
		String create_table_sql = sber.toString();
		Log.e(TAG, "sql=" + create_table_sql);
		return new String[]{create_table_sql};
	}
}
