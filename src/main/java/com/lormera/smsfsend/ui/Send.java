/*
 * Receives a scheduled-task broadcast that carries a task id in the "id" extra and sends that
 * task's text messages. On a background thread it loads the task's message records and marks each
 * one waiting and the task started, broadcasting "update_sms_action" after each record so
 * listeners can refresh. It then passes the collected ids to SendSmsUtil.sendSms and broadcasts
 * again.
 */
package com.lormera.smsfsend.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.lormera.smsfsend.AppContent;
import com.lormera.smsfsend.db.entity.SMSSendRecordEntity;
import com.lormera.smsfsend.db.entity.ScheduledTaskEntity;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 定时发送
 * 
 */
public class Send extends BroadcastReceiver {

	private static final String TAG = "Send";
	/**
	 * Kept from onReceive so the worker thread can reach it through Send.this.
	 */
	private Context context;

	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;
		final String taskId = intent.getStringExtra("id");
		Log.i(TAG, "taskId=" + taskId);
		// A broadcast without an id ends here and does no work.
		if (taskId == null) {
			return;
		} else {
			// The database work and sending run on a new thread, because onReceive runs on the
			// main thread; goAsync keeps the broadcast, and so the process, alive until it is done.
			final PendingResult result = Build.VERSION.SDK_INT >= 11 ? goAsync() : null;
			new Thread() {

				@Override
				public void run() {
					// 更新发送记录状态
					ArrayList<HashMap<String, String>> smsList = AppContent.dao_sms_sr
							.getSMSListFromTaskId(taskId);
					ArrayList<String> smsIdList = new ArrayList<String>();
					// The task state is set inside this loop. With no records, the task stays as
					// it was and sendSms gets an empty list.
					for (HashMap<String, String> map : smsList) {

						String smsId = map.get("id");
						// 更新发送记录状态
						AppContent.dao_sms_sr.updateSMSSendRecordState(smsId,
								SMSSendRecordEntity.SEND_RECORD_STATE_WAIT);
						AppContent.dao_sms_task.updateTaskState(taskId , ScheduledTaskEntity.SCHEDULED_STATE_START);
						
						smsIdList.add(smsId);
						
						Intent recordIntent = new Intent("update_sms_action");
						Send.this.context.sendBroadcast(recordIntent);
					}

					try {
						Log.i(TAG, "定时发送短信的smsIdList=" + smsIdList);
						SendSmsUtil.sendSms(smsIdList, Send.this.context, taskId);
						Log.e(TAG, "发送成功");
						Intent intent = new Intent("update_sms_action");
						Send.this.context.sendBroadcast(intent);
					} catch (IllegalArgumentException e) {
						Log.e(TAG, "" + e);
					}
					if (result != null) result.finish();
				}
			}.start();
		}
	}
}
