/*
 * Reads and writes scheduled-task rows through the _db handle inherited from ModeManagerBase,
 * passing rows around as string maps. updateScheduledTask updates or inserts depending on whether
 * the map carries an id. getScheduledTask and the state-filtered getScheduledTaskList return rows
 * keyed by the ScheduledTaskEntity column names. The parameterless getScheduledTaskList joins the
 * send-record table to add a failure count per task under its own set of keys. updateTaskState and
 * delScheduledTask each change one row by id.
 */
package com.lormera.smsfsend.db.entity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.lormera.smsfsend.db.ModeManagerBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ScheduledTaskEntityManager extends ModeManagerBase {

	private static final String TAG = "ScheduledTaskEntityManager";

	public ScheduledTaskEntityManager(){
	}
	
	/**
	 * Upserts by id. When the map has an id, the remaining entries update that row and the parsed
	 * id is returned. Otherwise all entries are inserted and the row id from insert is returned,
	 * which is -1 if the insert fails. Example: {id=5, scheduled_state=1} sets row 5's state and
	 * returns 5.
	 */
	public Long updateScheduledTask(
			HashMap<String, String> scheduled_task,
			HashMap<String, String> out_error_holder) {
		Long result = -1L;
		String strId = null;
		if (scheduled_task.containsKey(ScheduledTaskEntity.ID)) {
			// remove changes the caller's map, which keeps id out of the SET values.
			strId = scheduled_task.remove(ScheduledTaskEntity.ID);
			ContentValues values = new ContentValues();
			for (Map.Entry<String, String> item : scheduled_task.entrySet()) {
				values.put(item.getKey(), item.getValue());
			}
			String where = ScheduledTaskEntity.ID + "=?";
			_db.update(ScheduledTaskEntity.SCHEDULED_TASK_TABLE_NAME, values,
					where, new String[] { strId });
			// The update's affected-row count is not checked, so the id is returned even when no
			// row matched.
			result = Long.parseLong(strId);
		}else{
			ContentValues values = new ContentValues();
			for (Map.Entry<String, String> item : scheduled_task.entrySet()) {
				values.put(item.getKey(), item.getValue());
			}
			result = _db.insert(ScheduledTaskEntity.SCHEDULED_TASK_TABLE_NAME,
					null, values);
		}
		return result;
	}
	
	
	/**
	 * Returns the tasks in the given state, earliest planned time first. A null state skips the
	 * query and gives an empty list.
	 */
	public ArrayList<HashMap<String, String>> getScheduledTaskList(Context context,String state){
		ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();
		String strSql = "";
		Cursor cursor = null;
		if(state != null){
			String wherestates = ScheduledTaskEntity.SCHEDULED_STATE+" = ?";//状态
			// ORDER BY is added to the where text, so the single ? placeholder is still bound by
			// the rawQuery argument.
			wherestates += " order by " + ScheduledTaskEntity.SCHEDULED_PLAN_MILLISECONDS + " ASC";
			strSql = "select * "
					+ " from " + ScheduledTaskEntity.SCHEDULED_TASK_TABLE_NAME
					+ " where " + wherestates;
			Log.e(TAG, "sql=="
					+ strSql);
			cursor = _db.rawQuery(strSql,new String[]{state});
			if(cursor != null && cursor.moveToFirst()){
				int j = cursor.getCount();
				// Values are read by position, which relies on select * returning columns in the
				// order of ScheduledTaskEntity.getCreateTableSql.
				for(int i=0; i<j; i++){
					cursor.moveToPosition(i);
					HashMap<String, String> item = new HashMap<String, String>();
					item.put(ScheduledTaskEntity.ID, cursor.getString(0));
					item.put(ScheduledTaskEntity.SCHEDULED_NAME, cursor.getString(1));
					item.put(ScheduledTaskEntity.SCHEDULED_SMS_CONTENT, cursor.getString(2));
					item.put(ScheduledTaskEntity.SCHEDULED_STATE, cursor.getString(3));
					item.put(ScheduledTaskEntity.SCHEDULED_PLAN_EXECUTE_TIME, cursor.getString(4));
					item.put(ScheduledTaskEntity.SCHEDULED_PLAN_MILLISECONDS, cursor.getString(5));
					item.put(ScheduledTaskEntity.SCHEDULED_EXECUTE_TIME, cursor.getString(6));
					result.add(item);
				}
			}
			if(!cursor.isClosed()){
				cursor.close();
			}
		}
		return result;
	}
	

	
	
	/**
	 * 显示计划任务中的所有列表
	 */
	public ArrayList<HashMap<String, String>> getScheduledTaskList() {
		ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();
		Cursor cursor = null;
		// The left join keeps tasks that have no failed records. t2 counts, per scheduled_task_id
		// above 0, the send records whose state is one of the failure codes 4 to 7, and ifnull
		// turns a missing count into 0. Example: a task with records in states 2, 4 and 6 gets
		// failures=2. The newest planned time comes first.
		String strSql = "SELECT "
				+ ScheduledTaskEntity.SCHEDULED_PLAN_EXECUTE_TIME
				+ ","
				+ ScheduledTaskEntity.SCHEDULED_STATE
				+ ", "
				+ ScheduledTaskEntity.SCHEDULED_SMS_CONTENT
				+ ","
				+ ScheduledTaskEntity.SCHEDULED_NAME + "," + ScheduledTaskEntity.ID
				+ ","
				+ "ifnull(t2.failures,0)failures"
				+ " FROM " + ScheduledTaskEntity.SCHEDULED_TASK_TABLE_NAME
				+ " t1 left join "
				+ "(select count("+SMSSendRecordEntity.SCHEDULED_TASK_ID+")as failures," + SMSSendRecordEntity.SCHEDULED_TASK_ID + " from "+
				SMSSendRecordEntity.SMS_SEND_RECORD_TABLE_NAME +" where "+SMSSendRecordEntity.SCHEDULED_TASK_ID+">0 and "+SMSSendRecordEntity.SMS_SEND_STATE +
				" in("
				+ SMSSendRecordEntity.SEND_RECORD_STATE_FAILD_NOT_RECEIVE
				+","
				+ SMSSendRecordEntity.SEND_RECORD_STATE_FAILD_ERROR_UNKNOWN
				+","
				+ SMSSendRecordEntity.SEND_RECORD_STATE_FAILD_ERROR_MOB_NET_CLOSED
				+","
				+ SMSSendRecordEntity.SEND_RECORD_STATE_FAILD_ERROR_PDU
				+ ")"
				+ " group by " + SMSSendRecordEntity.SCHEDULED_TASK_ID + " )t2 on " + "t1."
				+ ScheduledTaskEntity.ID + "=t2." + SMSSendRecordEntity.SCHEDULED_TASK_ID
				+ " order by " + ScheduledTaskEntity.SCHEDULED_PLAN_MILLISECONDS
				+ " desc";
		Log.e(TAG, "sql=="
				+ strSql);
		cursor = _db.rawQuery(strSql,null);
		if(cursor != null && cursor.getCount()>0){
			int j = cursor.getCount();
			for(int i = 0;i < j;i++ ){
				cursor.moveToPosition(i);
				HashMap<String, String> map = new HashMap<String, String>();
				// Output keys differ from the column names: the task id goes under linkmanId and
				// the task name under recieveName, so callers read these keys rather than the
				// ScheduledTaskEntity constants.
				map.put("linkmanId",
						cursor.getString(cursor.getColumnIndex(ScheduledTaskEntity.ID)));//计划ID
				map.put("recieveName",
						cursor.getString(cursor.getColumnIndex(ScheduledTaskEntity.SCHEDULED_NAME)));//计划名称
				map.put("smsContent",
						cursor.getString(cursor.getColumnIndex(ScheduledTaskEntity.SCHEDULED_SMS_CONTENT)));//计划短信内容
				map.put("state",
						cursor.getString(cursor.getColumnIndex(ScheduledTaskEntity.SCHEDULED_STATE)));//计划状态
				map.put("standardDate",
						cursor.getString(cursor.getColumnIndex(ScheduledTaskEntity.SCHEDULED_PLAN_EXECUTE_TIME)));//原计划执行的时间
				map.put("failures",
						cursor.getString(cursor.getColumnIndex("failures"))	);//计划中失败的条数
				map.put("recordCount","1");//计划中发送的短信总条数,计划中只有一条短信
				map.put("recievePhone","");//收信人电话
				result.add(map);
			}
		}
		if(!cursor.isClosed()){
			cursor.close();
		}
		return result;
	}

	/**
	 * 删除计划任务表中的一条记录
	 */
	public void delScheduledTask(String _id) {
		String where = ScheduledTaskEntity.ID + " =? ";
		String[] whereArgs = { _id };
		Log.i("SmsSendRecordActivity", "删除 id=" + _id);
		_db.delete(ScheduledTaskEntity.SCHEDULED_TASK_TABLE_NAME, where, whereArgs);
	}

	/**
	 * 获取一条计划任务
	 */
	public HashMap<String, String> getScheduledTask(String _id) {
		Cursor cursor = null;
		HashMap<String, String> result = new HashMap<String, String>();
		// A null id skips the query and yields an empty map, as does an id with no row, so callers
		// tell "not found" by an empty map rather than null.
		if(_id == null){
		}else{
			String table = ScheduledTaskEntity.SCHEDULED_TASK_TABLE_NAME;
			String selection = ScheduledTaskEntity.ID+"=?";
			String[] selectionArgs = new String[]{_id};
			cursor = _db.query(table, null, selection, selectionArgs, null, null, null);
			if(cursor != null && cursor.moveToFirst()){
				// These positional reads use the same keys as getScheduledTaskList(context,
				// state), so both methods return rows of the same shape.
				result.put(ScheduledTaskEntity.ID,cursor.getString(0));
				result.put(ScheduledTaskEntity.SCHEDULED_NAME,cursor.getString(1));
				result.put(ScheduledTaskEntity.SCHEDULED_SMS_CONTENT,cursor.getString(2));
				result.put(ScheduledTaskEntity.SCHEDULED_STATE,cursor.getString(3));
				result.put(ScheduledTaskEntity.SCHEDULED_PLAN_EXECUTE_TIME,cursor.getString(4));
				result.put(ScheduledTaskEntity.SCHEDULED_PLAN_MILLISECONDS,cursor.getString(5));
				result.put(ScheduledTaskEntity.SCHEDULED_EXECUTE_TIME,cursor.getString(6));
			}
			if(!cursor.isClosed()){
				cursor.close();
			}
		}
		Log.i(TAG, result+"");
		return result;
	}

	/**
	 * 更改计划的状态
	 */
	public void updateTaskState(String _id, String state) {
		// Only the state column is written; the other columns of the row keep their values.
		ContentValues cv = new ContentValues();
		cv.put(ScheduledTaskEntity.SCHEDULED_STATE, state);
		String where = ScheduledTaskEntity.ID + "=?";
		_db.update(ScheduledTaskEntity.SCHEDULED_TASK_TABLE_NAME,
				cv, where, new String[] { _id });
	}

}
