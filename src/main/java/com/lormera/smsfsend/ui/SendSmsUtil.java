/*
 * Sends text messages through the default SmsManager for records held by AppContent.dao_sms_sr and
 * keeps each record's state in step. For a batch of record ids, the public sendSms sends the first
 * id, keeps the rest in AppContent.willBeSendSmsId and registers an SmsSendReceiver. That receiver
 * sends the next id each time an AppContent.SENT_SMS_FINISHED broadcast arrives, and its
 * SmsSendMonitoring thread broadcasts SENT_SMS_FINISHED itself after about a minute with no
 * notice. singleSendSms sends one record by itself and sets its state from the radio result
 * through a one-shot receiver. Successful sends are copied into the system sent box, and when the
 * queue drains, every queued task id is marked complete.
 */
package com.lormera.smsfsend.ui;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.util.Log;

import com.lormera.smsfsend.AppContent;
import com.lormera.smsfsend.db.entity.SMSSendRecordEntity;
import com.lormera.smsfsend.db.entity.ScheduledTaskEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

public class SendSmsUtil {
	private static String TAG=SendSmsUtil.class.getName();
	private static String TAG2 = "发送短信";
	/**
	 * Shared by all sends; its divideMessage also decides between the single and multipart send
	 * calls.
	 */
	private static SmsManager smsManager = SmsManager.getDefault();
	/**
	 * Non-null while a batch is running. The public sendSms reads it as the running flag, and it
	 * is the receiver that is unregistered when the queue empties; only SmsSendReceiver.onReceive
	 * clears it.
	 */
	public static SmsSendReceiver ssreceiver = null;
	// The tasks whose records are in the running batch; all of them are complete when it drains.
	private static Vector<String> taskIds = new Vector<String>();
	/**
	 * Lock that makes the check and registration of ssreceiver one step, so two callers cannot
	 * each register a receiver.
	 */
	private static Object syn_obj = new Object();

	/**
	 * Sends one record's text and moves its state. In airplane mode the record is marked failed
	 * with no network and nothing is sent. Otherwise the record is set executing, handed to
	 * SmsManager, set sent, copied to the system sent box and announced with SENT_SMS_SUCCESS. If
	 * SmsManager throws, the record stays in the executing state.
	 */
	private static void sendSms(String sendto, String sms,
			String SMSSendRecordEntity_ID, Context applicationContext)
			throws IllegalArgumentException {
		// The airplane branch skips the send, the provider row and SENT_SMS_SUCCESS, but the
		// refresh broadcasts at the end still go out.
		if (isAirplaneModeOn(applicationContext)) {// 判断飞行模式
			AppContent.dao_sms_sr.updateSMSSendRecordState(
					SMSSendRecordEntity_ID,
					SMSSendRecordEntity.SEND_RECORD_STATE_FAILD_ERROR_MOB_NET_CLOSED);// 发送后的短信设置为 ，“没有无线信号”
		} else {
			AppContent.dao_sms_sr.updateSMSSendRecordState(
					SMSSendRecordEntity_ID,
					SMSSendRecordEntity.SEND_RECORD_STATE_EXECUTING);// 正在执行
			Log.i(TAG2,
					"SendSmsUtil.sendSms.updateSMSSendRecordState SMSSendRecordEntity_ID:"
							+ SMSSendRecordEntity_ID
							+ " state:1");
			applicationContext.sendBroadcast(new Intent(
					AppContent.SENT_SMS_EXECUTING));//发出一个正在执行通知广播
			// Splits the text into parts that each fit one SMS; for example, a 100-character GSM
			// text gives 1 part and a 200-character one gives 2.
			ArrayList<String> messageArrary = smsManager.divideMessage(sms);
			String action = AppContent.SENT_SMS_ACTION;
			PendingIntent sentPI = getPI(action, SMSSendRecordEntity_ID,
					messageArrary.size(), applicationContext);
			if (messageArrary.size() == 1) {
				Log.i(TAG2, "SendSmsUtil.sendSms.sendTextMessage:sendto:"
						+ sendto + " sms:" + sms);
				smsManager.sendTextMessage(sendto, null, sms, sentPI, null);// 发送短信
			} else {
				// The multipart call takes one sent intent per part, so the same PendingIntent is
				// repeated once for each part.
				ArrayList<PendingIntent> sentInItents = new ArrayList<PendingIntent>();
				for (int i = 0, j = messageArrary.size(); i < j; i++) {
					sentInItents.add(sentPI);
				}
				Log.i(TAG2,
						"SendSmsUtil.sendSms.sendMultipartTextMessage:sendto:"
								+ sendto + " sms:" + messageArrary.toString());
				smsManager.sendMultipartTextMessage(sendto, null,
						messageArrary, sentInItents, null);// 发送短信
			}
			// Set to sent as soon as the SmsManager call returns; this method does not read the
			// radio result delivered to sentPI.
			AppContent.dao_sms_sr.updateSMSSendRecordState(
					SMSSendRecordEntity_ID,
					SMSSendRecordEntity.SEND_RECORD_STATE_SUCCESS_SENDED);// 发送后的短信设置为 发送成功


			// 写信息到系统短信数据库
			HashMap<String, String> smstask = AppContent.dao_sms_sr
					.getSMSSendRecord(SMSSendRecordEntity_ID);
			// Type 2 is the sent-box message type in the system SMS columns, and read 0 stores the
			// row as unread.
			ContentValues values = new ContentValues();
			values.put("date", System.currentTimeMillis());
			values.put("read", 0);
			values.put("type", 2);
			// The address and body are only put when the stored record has them; otherwise the row
			// is inserted without that column.
			if (smstask.get("sms_recieve_num") != null) {
				values.put("address", smstask.get("sms_recieve_num"));
			}
			if (smstask.get("sms_content") != null) {
				values.put("body", smstask.get("sms_content"));
			}
			applicationContext.getContentResolver().insert(
					Uri.parse("content://sms/sent"), values);
			Log.i(TAG2, "发送短信状态接收器 发送短信成功，将数据写入系统数据库 SMS_RECIEVE_NUM:"
					+ smstask.get("sms_recieve_num") + "  sms:"
					+ smstask.get("sms_content"));

			Intent intent = new Intent(AppContent.SENT_SMS_SUCCESS);
			intent.putExtra("id", SMSSendRecordEntity_ID);
			applicationContext.sendBroadcast(intent);
		}
		// Sent on both branches, so record and chat lists refresh even after an airplane-mode
		// failure.
		Intent intentRecord = new Intent(
				"update_sms_action");
		applicationContext.sendBroadcast(intentRecord);
		Intent intentChat = new Intent(
				"update_chat_sms");
		applicationContext.sendBroadcast(intentChat);
	}

	/**
	 * 群发多条 循环调用
	 * 
	 * @param sendtolist
	 * @param applicationContext
	 * @throws IllegalArgumentException
	 */
	public static void sendSms(ArrayList<String> sendtolist,
			Context applicationContext, String taskId)
			throws IllegalArgumentException {
		// The task id is queued before the empty-list check, so it is completed with whichever
		// batch drains next. A taskId of "0" is never queued.
		if(!taskId.equals("0")) taskIds.add(taskId);
		if (sendtolist == null || sendtolist.size() == 0) {
			return;
		}

		// The receiver and monitoring thread keep this context for the whole batch; the
		// application context lives as long as the process.
		Context appContext = applicationContext
				.getApplicationContext();
		HashMap<String, String> smstask = null;
		String sendto, SMSSendRecordEntity_ID, message;

		/**
		 * 当前没有发送任务正在执行的情况
		 * */
		if (ssreceiver == null) {// 当前没有发送任务正在执行
			//使用getApplicationContext 需要使用同步否则会重复注册广播，即使是AppContent.willBeSendSmsId是static，也需要同步来判断
			synchronized (syn_obj) {
				// Checked again under the lock. A caller that waited on syn_obj sees the receiver
				// another caller just registered and falls through to the queueing branch below.
				if (ssreceiver == null) {
					/*** Android 手机 群发多条短信的实现 ***/
					Log.i(TAG2,
							"SendSmsUtil.sendSms 群发多条方法  AppContent.willBeSendSmsId 为空 当前没有发送任务正在执行  且待发送列表 sendtolist 有多条数据： "
									+ sendtolist.toString());

					// Takes ids from the front until one resolves to a record; ids with no stored
					// record are dropped. For example, with [a, b, c] where a has no record, a is
					// dropped, b is sent and [c] stays queued.
					while (sendtolist.size() != 0) {
						String id = sendtolist.remove(0);
						smstask = AppContent.dao_sms_sr.getSMSSendRecord(id);
						if (smstask == null || smstask.isEmpty()) {
							continue;
						}

						sendto = smstask.get("sms_recieve_num");// 接收方号码
						SMSSendRecordEntity_ID = smstask.get("id");// 记录主键
						message = smstask.get("sms_content");// 消息
						IntentFilter filter = new IntentFilter();
						filter.addAction(AppContent.SENT_SMS_FINISHED);// 发送监控的锁
						// 将待发送列表 赋值给 AppContent.willBeSendSmsId
						AppContent.willBeSendSmsId = sendtolist;
						// Constructing the receiver also starts its monitoring thread.
						SmsSendReceiver ssr = new SmsSendReceiver(
								appContext);
						ssreceiver = ssr;
						registerAppReceiver(appContext, ssr, filter);// 注册发送通知监听
						Log.i(TAG2,
								"SendSmsUtil.sendSms 群发多条方法 注册广播 SmsSendReceiver 及 接收过滤器：AppContent.SENT_SMS_FINISHED");
						Log.i(TAG2, "SendSmsUtil.sendSms 群发多条方法：中第一条" + sendto
								+ " id:" + SMSSendRecordEntity_ID);
						Log.i(TAG2,
								"SendSmsUtil.sendSms 群发多条方法：剩余待发送短信条数数：  "
										+ AppContent.willBeSendSmsId.size());
						sendSms(sendto, message, SMSSendRecordEntity_ID,
								appContext);
						// In a batch of one, nothing remains, so the tasks are completed now. The
						// receiver stays registered until a SENT_SMS_FINISHED finds the queue
						// empty.
						if (AppContent.willBeSendSmsId.size() == 0) {
							// A taskId of "0" means the send did not come from a task, so it is not
							// listed and there is no task state to update.
							while (!taskIds.isEmpty()) {
								AppContent.dao_sms_task.updateTaskState(taskIds.remove(0), ScheduledTaskEntity.SCHEDULED_STATE_COMPLETE);
							}
							Intent intentRecord = new Intent(
									"update_sms_action");
							applicationContext.sendBroadcast(intentRecord);
							Log.i(TAG, "发送任务完成0");
						}
						// Only one message goes out per call; the rest are sent from
						// SmsSendReceiver.onReceive.
						return;
					}
					// 待发送列表中没有有效记录
					return;
				}
			}
		}

		/**
		 * 当前有发送任务正在执行的情况
		 * */
		if (AppContent.willBeSendSmsId != null
				&& !AppContent.willBeSendSmsId.isEmpty()) {// 当前有发送任务正在执行
			// A batch is running with ids still waiting, so the new ids are appended and sent
			// after those already queued.
			if (AppContent.willBeSendSmsId != null
					&& !AppContent.willBeSendSmsId.isEmpty()) {
				// 当前发送任务正在执行，待发送数据队列 有数据
				Log.i(TAG2,
						"SendSmsUtil.sendSms 群发多条方法   当前发送任务正在执行，往队列追加待发送数据： "
								+ sendtolist.toString());

				AppContent.willBeSendSmsId.addAll(sendtolist);

			} else if (sendtolist.size() == 1) {// 当前没有发送任务正在执行，待发送列表只有一条数据
				/*** Android 手机 发送单条短信的实现 ***/
				Log.i(TAG2,
						"SendSmsUtil.sendSms 群发多条方法   当前没有发送任务正在执行，待发送数据只有一条： "
								+ sendtolist.toString());
				// 准备开始发送短信
				smstask = AppContent.dao_sms_sr.getSMSSendRecord(sendtolist
						.remove(0));
				sendto = String.valueOf(smstask.get("sms_recieve_num"));// 接收方号码
				SMSSendRecordEntity_ID = smstask.get("id");// 记录主键
				message = smstask.get("sms_content");// 消息

				sendSms(sendto, message, SMSSendRecordEntity_ID,
						appContext);
			}

		} else {// 待发送数据队列为空
			// The queue is empty and no receiver is registered, so the earlier batch has ended and
			// the call starts over through the first branch.
			if (ssreceiver == null) {
				// 当前发送任务执行完毕，ssreceiver已经注销
				Log.i(TAG2,
						"SendSmsUtil.sendSms 群发多条方法   当前发送任务执行完毕，ssreceiver已经注销，递归调用sendSms(sendtolist,applicationContext)");
				sendSms(sendtolist, applicationContext, taskId);
			} else {
				// 当前发送任务执行完毕，但ssreceiver还未注销
				Log.i(TAG2,
						"SendSmsUtil.sendSms 群发多条方法   当前发送任务执行完毕，但ssreceiver还未注销，往队列追加待发送数据： "
								+ sendtolist.toString());
				// The receiver is still registered but the queue is empty. The new list becomes
				// the queue, and the receiver's next SENT_SMS_FINISHED sends its first id.
				AppContent.willBeSendSmsId = sendtolist;
			}
		}

	}

	/**
	 * Builds the sent-status broadcast for one record, limited to this package and carrying the id
	 * and part count. Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent per action
	 * and replaces its extras with the newest ones, so batch sends all share one PendingIntent.
	 */
	private static PendingIntent getPI(String action, String sms_id,
			int sms_partcount, Context applicationContext) {
		Intent sentItent = new Intent(action);
		sentItent.setPackage(applicationContext.getPackageName());
		sentItent.putExtra("id", sms_id);
		sentItent.putExtra("sms_partcount", sms_partcount);
		return PendingIntent.getBroadcast(applicationContext,
				0, sentItent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * On API 33 and up the flagged call is used; RECEIVER_NOT_EXPORTED keeps other apps from
	 * delivering broadcasts to the receiver.
	 */
	private static void registerAppReceiver(Context context,
			BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(receiver, filter,
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(receiver, filter);
		}
	}

	/**
	 * Number of SMS parts the text would be sent as, using the same split as the send.
	 */
	public static int getSmsSize(String sms) {
		return smsManager.divideMessage(sms).size();
	}

	/**
	 * 单次发送
	 * */
	public static void singleSendSms(String sendto, String sms,
			String SMSSendRecordEntity_ID, final Context applicationContext) {
		// Unlike the private sendSms, this path does not check airplane mode and waits for the
		// radio result before setting the final state.
		AppContent.dao_sms_sr.updateSMSSendRecordState(SMSSendRecordEntity_ID,
				SMSSendRecordEntity.SEND_RECORD_STATE_EXECUTING);// 正在发送
		Log.i(TAG2,
				"SendSmsUtil.singleSendSms 重发短信， 更新短信状态    SMSSendRecordEntity_ID："
						+ SMSSendRecordEntity_ID+" state:SMSSendRecordEntity.SEND_RECORD_STATE_EXECUTING");
		applicationContext.sendBroadcast(new Intent(
				AppContent.SENT_SMS_EXECUTING));
		ArrayList<String> messageArrary = smsManager.divideMessage(sms);
		// The #id suffix gives each record its own action, and so its own PendingIntent and
		// receiver; for example, id 42 gives SENT_SMS_ACTION#42.
		String action = AppContent.SENT_SMS_ACTION + "#"
				+ SMSSendRecordEntity_ID;
		PendingIntent sentPI = getPI(action, SMSSendRecordEntity_ID,
				messageArrary.size(), applicationContext);// 短信发送状态广播
		Log.i(TAG2, "SendSmsUtil.singleSendSms 重发短信， 注册短信状态接收广播 ");
		
		// 创建新BroadcastReceiver获取短信发送状态
		BroadcastReceiver ShortMessageStatusBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Splits the action back into prefix and record id, so SENT_SMS_ACTION#42 yields
				// id 42.
				String[] actiondatas = intent.getAction().split("#");
				int partcount = intent.getIntExtra("sms_partcount", 1);
				if (AppContent.SENT_SMS_ACTION.equals(actiondatas[0])) {
					String id = actiondatas[1];
					int state = SMSSendRecordEntity.SEND_RECORD_STATE_SUCCESS_SENDED;
					// Maps the radio result to a record state: radio off means no network, no
					// service and null PDU get their own failures, and generic or any other code
					// means an unknown failure.
					switch (getResultCode()) {
					case Activity.RESULT_OK:
						Log.i(TAG2,
								"SendSmsUtil.singleSendSms。BroadcastReceiver action:SENT_SMS_ACTION  resultcode:Activity.RESULT_OK   data id,partcount："
										+ id + "," + partcount);
						state = SMSSendRecordEntity.SEND_RECORD_STATE_SUCCESS_SENDED;
						break;
					case SmsManager.RESULT_ERROR_RADIO_OFF:
						Log.i(TAG2,
								"SendSmsUtil.singleSendSms。BroadcastReceiver action:SENT_SMS_ACTION  resultcode:SmsManager.RESULT_ERROR_RADIO_OFF  data id,partcount："
										+ id + "," + partcount);
						state = SMSSendRecordEntity.SEND_RECORD_STATE_FAILD_ERROR_MOB_NET_CLOSED;
						break;
					case SmsManager.RESULT_ERROR_NO_SERVICE:
						Log.i(TAG2,
								"SendSmsUtil.singleSendSms。BroadcastReceiver action:SENT_SMS_ACTION  resultcode:SmsManager.RESULT_ERROR_NO_SERVICE  data id,partcount："
										+ id + "," + partcount);
						state = SMSSendRecordEntity.SEND_RECORD_STATE_FAILD_NOT_RECEIVE;
						break;
					case SmsManager.RESULT_ERROR_NULL_PDU:
						Log.i(TAG2,
								"SendSmsUtil.singleSendSms。BroadcastReceiver action:SENT_SMS_ACTION  resultcode:SmsManager.RESULT_ERROR_NULL_PDU  data id,partcount："
										+ id + "," + partcount);
						state = SMSSendRecordEntity.SEND_RECORD_STATE_FAILD_ERROR_PDU;
						break;
					case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
						Log.i(TAG2,
								"SendSmsUtil.singleSendSms。BroadcastReceiver action:SENT_SMS_ACTION  resultcode:SmsManager.RESULT_ERROR_GENERIC_FAILURE data id,partcount："
										+ id + "," + partcount);
						state = SMSSendRecordEntity.SEND_RECORD_STATE_FAILD_ERROR_UNKNOWN;
						break;
					default:
						Log.i(TAG2,
								"SendSmsUtil.singleSendSms。BroadcastReceiver action:SENT_SMS_ACTION  resultcode default:"
										+ getResultCode()
										+ " data id,partcount："
										+ id
										+ ","
										+ partcount);
						state = SMSSendRecordEntity.SEND_RECORD_STATE_FAILD_ERROR_UNKNOWN;
						break;
					}

					Log.i(TAG2,
							"SendSmsUtil.singleSendSms 重发短信， 更新发送后短信状态    SMSSendRecordEntity_ID："
									+ id + " state:" + state);
					AppContent.dao_sms_sr.updateSMSSendRecordState(id,
							state);// 修改短信状态
					// Only a successful send is copied to the system sent box, as in the batch
					// path.
					if (state == SMSSendRecordEntity.SEND_RECORD_STATE_SUCCESS_SENDED) {
						Log.i(TAG2,
								"SendSmsUtil.singleSendSms 重发短信，  发送后短信状态    SMSSendRecordEntity_ID："
										+ id
										+ " state:SMSSendRecordEntity.SEND_RECORD_STATE_SUCCESS_SENDED"
										+ " 添加记录到系统数据库");
						HashMap<String, String> smstask = AppContent.dao_sms_sr
								.getSMSSendRecord(id);
						ContentValues values = new ContentValues();
						values.put("date", System.currentTimeMillis());
						values.put("read", 0);
						values.put("type", 2);
						values.put("address",
								smstask.get("sms_recieve_num"));
						values.put("body", smstask.get("sms_content"));
						applicationContext.getContentResolver().insert(
								Uri.parse("content://sms/sent"), values);
					}
				}
				// The receiver unregisters on its first delivery, so for a multipart message the
				// first part result that arrives decides the state.
				Log.i(TAG2,
						"SendSmsUtil.singleSendSms 重发短信，  发送短信后  发出 AppContent.SENT_SMS_FINISHED 广播");
				// The same broadcast advances a running batch's SmsSendReceiver and resets its
				// timeout.
				applicationContext.sendBroadcast(new Intent(
						AppContent.SENT_SMS_FINISHED));
				applicationContext.unregisterReceiver(this);
			}
		};
		// Registered before the send, so the result broadcast cannot arrive before a receiver
		// exists.
		registerAppReceiver(applicationContext,
				ShortMessageStatusBroadcastReceiver,
				new IntentFilter(action));// 短信发送状态广播

		Log.i(TAG2, "SendSmsUtil.singleSendSms 重发短信， 发送   sendto：" + sendto
				+ " sms:" + messageArrary.toString());
		if (messageArrary.size() == 1) {
			smsManager.sendTextMessage(sendto, null, sms, sentPI, null);// 发送短信
		} else {
			ArrayList<PendingIntent> sentInItents = new ArrayList<PendingIntent>();
			for (int i = 0, j = messageArrary.size(); i < j; i++) {
				sentInItents.add(sentPI);
			}
			smsManager.sendMultipartTextMessage(sendto, null, messageArrary,
					sentInItents, null);// 发送短信
		}

	}

	/**
	 * 群发多条短信时使用的发送完成通知接收器，每收到一次通知发送下一条短信
	 * */
	public static class SmsSendReceiver extends BroadcastReceiver {
		private SmsSendMonitoring smsSendMonitoring = null;
		private Context applicationContext = null;

		/**
		 * Starts the monitoring thread at once; the thread runs until this receiver sets
		 * isSmsSendOver on unregistering.
		 */
		SmsSendReceiver(Context _applicationContext) {
			applicationContext = _applicationContext;
			smsSendMonitoring = new SmsSendMonitoring(_applicationContext);
			new Thread(smsSendMonitoring).start();
		}

		@Override
		public void onReceive(Context context, Intent intent) {// 根据短信发送结果--做出相应处理
			// Any finish notice restarts the timeout count from zero.
			smsSendMonitoring.millisecond_count = 0;
			Log.i(TAG2, "SendSmsUtil.SmsSendReceiver。onReceive 接收到通知 ");
			// Ids are taken from the front until one has a record; that one is sent and the method
			// returns to wait for the next notice.
			if (AppContent.willBeSendSmsId.size() > 0) {// 发送下一条短信
				HashMap<String, String> smstask = null;
				String sendto, SMSSendRecordEntity_ID, message;
				while (AppContent.willBeSendSmsId.size() != 0) {
					String id = AppContent.willBeSendSmsId.remove(0);// 短信 主键为标识 由于要往同一部号码发送 电话号码重复不能标识
					Log.i(TAG2,
							"SendSmsUtil.SmsSendReceiver。onReceive 剩余待发送短信条数数：  "
									+ AppContent.willBeSendSmsId.size());

					// 所有短信都发送完成 发送完成通知
					if (AppContent.willBeSendSmsId.size() == 0) {
						//taskId不为0 说明是从任务发送短信进来的
						while (!taskIds.isEmpty()) {
							// Tasks are completed when the last id is removed, before that message
							// is sent. For example, with queue [b], b is removed, the tasks are
							// marked complete, then b is sent.
							AppContent.dao_sms_task.updateTaskState(taskIds.remove(0), ScheduledTaskEntity.SCHEDULED_STATE_COMPLETE);
						}
						Intent intentRecord = new Intent(
								"update_sms_action");
						applicationContext.sendBroadcast(intentRecord);
						Log.i(TAG, "发送任务完成1");
					}

					smstask = AppContent.dao_sms_sr.getSMSSendRecord(id);
					if (smstask == null || smstask.isEmpty()) {
						// A missing record is skipped. If it was the last id, the loop ends and
						// the receiver unregisters below.
						continue;
					}
					sendto = smstask.get("sms_recieve_num");// 接收方号码
					SMSSendRecordEntity_ID = smstask.get("id");// 记录主键
					message = smstask.get("sms_content");// 消息
					Log.i(TAG2,
							"SendSmsUtil.SmsSendReceiver。onReceive 发送短信  " + sendto
									+ " " + message);
					sendSms(sendto, message, SMSSendRecordEntity_ID,
							applicationContext);
					return;
				}
				// 待发送列表中已没有有效记录，注销通知接收器
				if (ssreceiver != null) {
					Log.i(TAG2, "AppContent.willBeSendSmsId.size()==0");
					// Unregistering, stopping the monitor and clearing ssreceiver together end the
					// batch, so the next public sendSms call registers a fresh receiver.
					applicationContext.unregisterReceiver(this);
					smsSendMonitoring.isSmsSendOver = true;
					ssreceiver = null;
				}
			} else {
				// The queue was already empty on this notice, so the previous message was the last
				// and the batch ends here.
				Log.i(TAG2, "SendSmsUtil.SmsSendReceiver。onReceive 没有待发送数据，注销通知接收器");
				if (ssreceiver != null) {
					applicationContext.unregisterReceiver(this);
					smsSendMonitoring.isSmsSendOver = true;
					ssreceiver = null;
				}
			}
		};
	}

	static boolean isAirplaneModeOn(Context context) {
		// Reads the airplane-mode setting; a missing value defaults to 0, meaning off.
		return Settings.System.getInt(context.getContentResolver(),
				Settings.System.AIRPLANE_MODE_ON, 0) != 0;
	}

	/**
	 * 短信发送监控线程
	 * */
	static class SmsSendMonitoring implements Runnable {
		private Context _applicationContext = null;
		/**
		 * Milliseconds since the last finish notice. The thread raises it in 1000 ms steps and
		 * SmsSendReceiver.onReceive resets it to 0.
		 */
		private long millisecond_count = 0;
		/**
		 * Set by the receiver when it unregisters; the loop ends after the current sleep.
		 */
		private boolean isSmsSendOver = false;

		SmsSendMonitoring(Context context) {
			_applicationContext = context;
		}

		@Override
		public void run() {
			int i = 0;
			// Each second the count grows by 1000 until it reaches 60000. The next tick broadcasts
			// SENT_SMS_FINISHED and restarts the count, so the timeout is about 61 seconds.
			while (!isSmsSendOver) {
				i++;
				try {
					Thread.sleep(1000);
					Log.i("SendSmsUtil", "Thread.sleep(1000)=" + i);
				} catch (Exception e) {
					Log.e(TAG2, e.getMessage());
				}
				if (millisecond_count < 60 * 1000l) {
					millisecond_count += 1000;
				} else {
					Log.i(TAG2, "短信发送任务出现超时短信，监控线程发起广播 ，发送下一条短信");
					millisecond_count = 0;
					_applicationContext.sendBroadcast(new Intent(
							AppContent.SENT_SMS_FINISHED));
				}

			}
			// Reached only after isSmsSendOver is set; no further timeout broadcasts follow.
			Log.i(TAG2, "短信发送任务结束，监控线程结束");
		}

	}

}
