/*
 * Reads and writes the system SMS store through the content resolver, and sends text through
 * SmsManager. The save methods insert a row with a type and a status and return its uri. The
 * moveTo methods rewrite the type and status of an existing uri. Besides the platform types 1 to
 * 6, type 7 marks forwarded copies. Immediate sends that store or reuse a row put its uri into the
 * "uri" extra of a SENT_SMS_ACTION broadcast. Delayed sends put a queued row's uri into a
 * DELAY_SMS_ACTION alarm. Thread ids and canonical addresses come from the mms-sms provider.
 */
package com.lormera.smsfsend.utils;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.SmsManager;
import android.util.Log;

import com.lormera.smsfsend.AppContent;
import com.lormera.smsfsend.R;
import com.lormera.smsfsend.service.impl.PreferenceServiceImpl;
import com.lormera.smsfsend.ui.ChatActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class SmsUtil {

	/**
	 * Action of the sent intents handed to SmsManager, which the platform broadcasts with the send
	 * result; the "uri" extra names the stored row that was sent.
	 */
	public final static String SENT_SMS_ACTION = "com.lormera.smsfsend.SENT_SMS_ACTION";

	public static void delSms(Context context, long id) {
		ContentResolver cr = context.getContentResolver();
		Uri uri = ContentUris.withAppendedId(Uri.parse("content://sms"), id);
		cr.delete(uri, null, null);
	}

	public static void delSms(Context context, Uri uri) {
		ContentResolver cr = context.getContentResolver();
		cr.delete(uri, null, null);
	}

	/**
	 * The conversations/<id> uri targets every message carrying that thread id, so the whole
	 * conversation goes.
	 */
	public static void delThread(Context context, long id) {
		ContentResolver cr = context.getContentResolver();
		Uri uri = Uri.parse("content://sms/conversations/" + id);
		cr.delete(uri, null, null);
	}

	/**
	 * Inserts an outbox row (type 4, status 64) stamped with the current time, then sends body to
	 * receiver; no thread id is given, so the provider assigns one.
	 */
	public static void sendSms(Context context, String receiver, String body) {
		Log.i("SmsUtil", "发送短信:" + body);
		android.telephony.SmsManager sms = android.telephony.SmsManager.getDefault();
		List<String> texts = sms.divideMessage(body);
		Uri uri = saveOutbox(context, receiver, body, System.currentTimeMillis());
		// The random request code keeps this PendingIntent apart from earlier ones. With equal
		// intents and an equal code, FLAG_UPDATE_CURRENT would overwrite a pending send's uri
		// extra, and both results would name the newest row.
		PendingIntent sentIntent = PendingIntent.getBroadcast(context, new Random().nextInt(999999999), new Intent(
				SENT_SMS_ACTION).putExtra("uri", uri.toString()), PendingIntent.FLAG_UPDATE_CURRENT);
		// divideMessage splits at the per-SMS length limit; a single part goes out as a plain
		// message carrying the whole body.
		if (texts.size() == 1) {
			sms.sendTextMessage(receiver, null, body, sentIntent, null);
		} else {
			// sendMultipartTextMessage takes one sent intent per part; the same intent fills every
			// slot, so each part's result arrives with the same uri.
			ArrayList<PendingIntent> list = new ArrayList<PendingIntent>();
			for (int i = 0; i < texts.size(); i++) {
				list.add(sentIntent);
			}
			sms.sendMultipartTextMessage(receiver, null, (ArrayList<String>) texts, list, null);
		}
	}
	
	/**
	 * Same send path as the three-argument form, but the outbox row gets thread_id when threadId
	 * is above zero; zero or less leaves it unset.
	 */
	public static void sendSms(Context context, String receiver, String body,int threadId) {
		Log.i("SmsUtil", "发送短信到"+receiver+":" + body);
		android.telephony.SmsManager sms = android.telephony.SmsManager.getDefault();
		List<String> texts = sms.divideMessage(body);
		Uri uri = saveOutbox(context, receiver, body, System.currentTimeMillis(),threadId);
		PendingIntent sentIntent = PendingIntent.getBroadcast(context, new Random().nextInt(999999999), new Intent(
				SENT_SMS_ACTION).putExtra("uri", uri.toString()), PendingIntent.FLAG_UPDATE_CURRENT);
		if (texts.size() == 1) {
			sms.sendTextMessage(receiver, null, body, sentIntent, null);
		} else {
			ArrayList<PendingIntent> list = new ArrayList<PendingIntent>();
			for (int i = 0; i < texts.size(); i++) {
				list.add(sentIntent);
			}
			sms.sendMultipartTextMessage(receiver, null, (ArrayList<String>) texts, list, null);
		}
	}
	
	/**
	 * Sends body but stores saveContent as a type 7 row, so the stored text can differ from the
	 * text that goes out; the row's uri is reported through SENT_SMS_ACTION like any other send.
	 */
	public static void sendSmsTransfer(Context context, String receiver, String body, String saveContent,int threadId) {
		Log.i("SmsUtil", "发送转信:" + body);
		android.telephony.SmsManager sms = android.telephony.SmsManager.getDefault();
		List<String> texts = sms.divideMessage(body);
		Uri uri = saveTransfer(context, receiver, saveContent, System.currentTimeMillis(),threadId);
		PendingIntent sentIntent = PendingIntent.getBroadcast(context, new Random().nextInt(999999999), new Intent(
				SENT_SMS_ACTION).putExtra("uri", uri.toString()), PendingIntent.FLAG_UPDATE_CURRENT);
		if (texts.size() == 1) {
			sms.sendTextMessage(receiver, null, body, sentIntent, null);
		} else {
			ArrayList<PendingIntent> list = new ArrayList<PendingIntent>();
			for (int i = 0; i < texts.size(); i++) {
				list.add(sentIntent);
			}
			sms.sendMultipartTextMessage(receiver, null, (ArrayList<String>) texts, list, null);
		}
	}

	/**
	 * Sets read to 1 and returns the number of rows the update touched, so 0 means the uri matched
	 * nothing.
	 */
	public static int readSms(Context context, Uri uri) {
		Log.i("SmsUtil", "设置已读:" + uri);
		ContentResolver cr = context.getContentResolver();
		ContentValues values = new ContentValues();
		values.put("read", "1");

		return cr.update(uri, values, null, null);
	}
	/**
	 * Resends an existing row instead of inserting one: the broadcast carries the given uri, and
	 * the row is switched to outbox (type 4, status 0).
	 */
	public static void sendSmsOnly(Context context, String receiver, String body, Uri uri) {
		Log.i("SmsUtil", "发送短信:" + uri);
		android.telephony.SmsManager sms = android.telephony.SmsManager.getDefault();
		List<String> texts = sms.divideMessage(body);
		PendingIntent sentIntent = PendingIntent.getBroadcast(context, new Random().nextInt(999999999), new Intent(
				SENT_SMS_ACTION).putExtra("uri", uri.toString()), PendingIntent.FLAG_UPDATE_CURRENT);
		// Done before sending, so the row is already in the outbox by the time the sent broadcast
		// can name it.
		moveToOutbox(context, uri);
		if (texts.size() == 1) {
			sms.sendTextMessage(receiver, null, body, sentIntent, null);
		} else {
			ArrayList<PendingIntent> list = new ArrayList<PendingIntent>();
			for (int i = 0; i < texts.size(); i++) {
				list.add(sentIntent);
			}
			sms.sendMultipartTextMessage(receiver, null, (ArrayList<String>) texts, list, null);
		}
	}

	/**
	 * Stores nothing and uses the caller's sent intent; for a multipart message that one intent is
	 * given for every part.
	 */
	public static void sendSms(Context context, String receiver, String body, PendingIntent sentIntent) {
		android.telephony.SmsManager sms = android.telephony.SmsManager.getDefault();
		List<String> texts = sms.divideMessage(body);
		if (texts.size() == 1) {
			sms.sendTextMessage(receiver, null, body, sentIntent, null);
		} else {
			ArrayList<PendingIntent> list = new ArrayList<PendingIntent>();
			for (int i = 0; i < texts.size(); i++) {
				list.add(sentIntent);
			}
			sms.sendMultipartTextMessage(receiver, null, (ArrayList<String>) texts, list, null);
		}
	}

	/**
	 * Nothing is sent here. The message is stored as queued (type 6) and dated at dispatchTime. An
	 * RTC_WAKEUP alarm then broadcasts DELAY_SMS_ACTION with the row's uri at that wall-clock
	 * time, waking the device if it sleeps. The queued row's uri is returned.
	 */
	public static Uri sendSmsForDelay(Context context, String receiver, String body, long dispatchTime) {
		Uri uri = saveQueued(context, receiver, body, dispatchTime);
		PendingIntent sentIntent = PendingIntent.getBroadcast(context, new Random().nextInt(999999999), new Intent(
				AppContent.DELAY_SMS_ACTION).putExtra("uri", uri.toString()), PendingIntent.FLAG_UPDATE_CURRENT);

		// schedule the alarm
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// AlarmManager.set replaces any alarm whose PendingIntent is equal, so the random request
		// code keeps the alarms of different rows from replacing each other.
		am.set(AlarmManager.RTC_WAKEUP, dispatchTime, sentIntent);
		return uri;
	}
	
	public static Uri sendSmsForDelay(Context context, String receiver, String body, long dispatchTime,int threadId) {
		ContentValues values = new ContentValues();
		values.put("date", dispatchTime);
		values.put("read", 0);
		values.put("type", 6);
		values.put("address", receiver);
		values.put("body", body);
		values.put("status", 64);
		values.put("thread_id", threadId);
		Uri uri = saveSms(context,values);
		PendingIntent sentIntent = PendingIntent.getBroadcast(context, new Random().nextInt(999999999), new Intent(
				AppContent.DELAY_SMS_ACTION).putExtra("uri", uri.toString()), PendingIntent.FLAG_UPDATE_CURRENT);

		// schedule the alarm
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, dispatchTime, sentIntent);
		return uri;
	}

	public static Uri saveTransfer(Context context, String address, String body, long date,int threadId) {
		ContentValues values = new ContentValues();
		values.put("date", date);
		values.put("read", 0);
		values.put("type", 7);
		values.put("address", address);
		values.put("body", body);
		values.put("status", 64);
		if(threadId>0)
		values.put("thread_id", threadId);
		return context.getContentResolver().insert(Uri.parse("content://sms"), values);
	}

	/**
	 * Each folder save below inserts through its folder uri with the matching type: inbox 1, sent
	 * 2, draft 3, outbox 4, failed 5, queued 6. Status is 0 for inbox and sent, -1 for drafts, 64
	 * for outbox and queued, and 128 for failed.
	 */
	public static Uri saveInbox(Context context, String address, String body, long date) {
		ContentValues values = new ContentValues();
		values.put("date", date);
		values.put("read", 0);
		values.put("type", 1);
		values.put("address", address);
		values.put("body", body);
		values.put("status", 0);
		return context.getContentResolver().insert(Uri.parse("content://sms/inbox"), values);
	}
	public static Uri saveSent(Context context, String address, String body, long date) {
		ContentValues values = new ContentValues();
		values.put("date", date);
		values.put("read", 0);
		values.put("type", 2);
		values.put("address", address);
		values.put("body", body);
		values.put("status", 0);
		return context.getContentResolver().insert(Uri.parse("content://sms/sent"), values);
	}
	public static Uri saveDraft(Context context, String receiver, String body, long date) {
		ContentValues values = new ContentValues();
		values.put("date", date);
		values.put("read", 0);
		values.put("type", 3);
		values.put("address", receiver);
		values.put("body", body);
		values.put("status", -1);
		return context.getContentResolver().insert(Uri.parse("content://sms/draft"), values);
	}

	/**
	 * Draft variant that also sets thread_id when threadId is positive.
	 */
	public static Uri saveDraft(Context context, String receiver, String body, long date,int threadId) {
		ContentValues values = new ContentValues();
		values.put("date", date);
		values.put("read", 0);
		values.put("type", 3);
		values.put("address", receiver);
		values.put("body", body);
		values.put("status", -1);
		if(threadId>0)
		values.put("thread_id", threadId);
		return context.getContentResolver().insert(Uri.parse("content://sms/draft"), values);
	}
	public static Uri saveOutbox(Context context, String receiver, String body, long date) {
		ContentValues values = new ContentValues();
		values.put("date", date);
		values.put("read", 0);
		values.put("type", 4);
		values.put("address", receiver);
		values.put("body", body);
		values.put("status", 64);
		return context.getContentResolver().insert(Uri.parse("content://sms/outbox"), values);
	}
	public static Uri saveOutbox(Context context, String receiver, String body, long date,int threadId) {
		ContentValues values = new ContentValues();
		values.put("date", date);
		values.put("read", 0);
		values.put("type", 4);
		values.put("address", receiver);
		values.put("body", body);
		values.put("status", 64);
		if(threadId>0)
		values.put("thread_id", threadId);
		return context.getContentResolver().insert(Uri.parse("content://sms/outbox"), values);

	}
	public static Uri saveFailed(Context context, String receiver, String body, long date) {
		ContentValues values = new ContentValues();
		values.put("date", date);
		values.put("read", 0);
		values.put("type", 5);
		values.put("address", receiver);
		values.put("body", body);
		values.put("status", 128);
		return context.getContentResolver().insert(Uri.parse("content://sms/failed"), values);
	}
	
	public static Uri saveQueued(Context context, String receiver, String body, long date) {
		ContentValues values = new ContentValues();
		values.put("date", date);
		values.put("read", 0);
		values.put("type", 6);
		values.put("address", receiver);
		values.put("body", body);
		values.put("status", 64);
		return context.getContentResolver().insert(Uri.parse("content://sms/queued"), values);
	}

	/**
	 * Inserts the caller's values unchanged; this uri names no folder, so the caller must set
	 * type.
	 */
	public static Uri saveSms(Context context, ContentValues values) {
		return context.getContentResolver().insert(Uri.parse("content://sms"), values);
	}

	/**
	 * Sets type 2 and status 0. The update counts only rows whose type isn't 7; when it counts
	 * none, markToSent runs, which for a uri with no row also changes nothing.
	 */
	public static void moveToSent(Context context, Uri uri) {
		ContentResolver cr = context.getContentResolver();
		ContentValues values = new ContentValues();
		values.put("status", 0);
		values.put("type", 2);
		// A forwarded copy keeps type 7, so the transfer record still lists it; only its status
		// is cleared.
		if (cr.update(uri, values, "type<>?", new String[] { "7" }) == 0) markToSent(context, uri);
	}
	
	/**
	 * Clears status to 0 and leaves type as it is.
	 */
	public static void markToSent(Context context, Uri uri) {
		ContentResolver cr = context.getContentResolver();
		ContentValues values = new ContentValues();
		values.put("status", 0);
		cr.update(uri, values, null, null);
	}
	
	/**
	 * Unlike saveDraft, which writes status -1, this sets status 0.
	 */
	public static void moveToDraft(Context context, Uri uri) {
		ContentResolver cr = context.getContentResolver();
		ContentValues values = new ContentValues();
		values.put("status", 0);
		values.put("type", 3);
		cr.update(uri, values, null, null);
	}
	
	public static void moveToOutbox(Context context, Uri uri) {
		ContentResolver cr = context.getContentResolver();
		ContentValues values = new ContentValues();
		values.put("status", 0);
		values.put("type", 4);
		cr.update(uri, values, null, null);
	}
	
	/**
	 * Failed rows get status 128, the same value saveFailed writes.
	 */
	public static void moveToFailed(Context context, Uri uri) {
		ContentResolver cr = context.getContentResolver();
		ContentValues values = new ContentValues();
		values.put("status", 128);
		values.put("type", 5);
		cr.update(uri, values, null, null);
	}

	public static void moveToQueued(Context context, Uri uri) {
		ContentResolver cr = context.getContentResolver();
		ContentValues values = new ContentValues();
		values.put("status", 0);
		values.put("type", 6);
		cr.update(uri, values, null, null);
	}
	/**
	 * Only type changes; status keeps whatever value it had.
	 */
	public static void moveToTransfer(Context context, Uri uri) {
		ContentResolver cr = context.getContentResolver();
		ContentValues values = new ContentValues();
		values.put("type", 7);
		cr.update(uri, values, null, null);
	}

	/**
	 * 短信通知
	 * 
	 * @param context
	 * @param _id
	 * @param phone
	 * @param msg
	 */

	public static void smsNotification(Context context, long _id, String phone, String msg) {
		// 判断是否开启了短信通知

		Log.i("checkAndNotify", "_id=" + _id);
		// The switch is stored as text; only the exact string "true" shows a notification, and a
		// missing value defaults to it.
		String setting_switch = PreferenceServiceImpl.getInstance(context).getValue("setting_switch", "true");
		if (setting_switch.equals("true")) {

			Intent it = new Intent(context, ChatActivity.class);
			// The uri extra is empty; tid opens the sender's conversation.
			it.putExtra("uri", "");
			it.putExtra("tid", getThreadId(context, phone));
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// Ticker text is "phone:msg"; setLatestEventInfo below fills the expanded view and the
			// tap target.
			Notification nf = new Notification(R.drawable.icon, phone + ":" + msg, System.currentTimeMillis());
			// Request code 0 is reused; FLAG_UPDATE_CURRENT puts this message's extras into it.
			PendingIntent pi = PendingIntent.getActivity(context, 0, it, PendingIntent.FLAG_UPDATE_CURRENT);
			nf.flags = Notification.FLAG_AUTO_CANCEL;
			nf.setLatestEventInfo(context, phone, msg, pi);
			// Cancelling and then notifying under the fixed id 123 leaves at most one notification
			// from this method on screen, replaced by each new message.
			nm.cancel(123);
			nm.notify(123, nf);
		}
	}

	/**
	 * 获取address from canonical-address
	 * 
	 * @param _id
	 */
	public static String getPhoneByCanonical(Context context, long _id) {
		String phone = null;
		Uri uri = ContentUris.withAppendedId(Uri.parse("content://mms-sms/canonical-address"), _id);
		Cursor cs = context.getContentResolver().query(uri, new String[] { "_id", "address" }, null, null, null);
		// The finally block also closes the cursor on the early null return below.
		try {
			if (cs.getCount() <= 0) {
				return phone;
			}
			cs.moveToFirst();
			phone = cs.getString(cs.getColumnIndex("address"));
			// trimPhone drops a leading +86 and punctuation, so "+86123-4567" becomes "1234567".
			phone = StringUtil.trimPhone(phone);
		} finally {
			if (null != cs) {
				cs.close();
			}
		}

		return phone;
	}

	/**
	 * get conversation threadId
	 * 
	 * @param address
	 */
	public static int getThreadId(Context context, String address) {
		int threadId = 0;
		// This uri yields the id of the recipient's thread and creates the thread when none exists
		// yet.
		Uri uri = Uri.parse("content://mms-sms/threadID?recipient=" + address);
		Cursor cursor = context.getContentResolver().query(uri, new String[] { "_id" }, null, null, null);
		try {
			cursor.moveToFirst();
			threadId = cursor.getInt(cursor.getColumnIndex("_id"));
		} finally {
			if (null != cursor) {
				cursor.close();
			}
		}
		return threadId;
	}

	/**
	 * 更新短信所在会话
	 * 
	 * @param uri
	 * @param threadId
	 */
	public static void moveToThread(Context context, Uri uri, int threadId) {
		ContentResolver cr = context.getContentResolver();
		ContentValues values = new ContentValues();
		values.put("thread_id", threadId);
		cr.update(uri, values, null, null);
	}
	/**
	 * Sends body to receiver, but the stored outbox row's body column holds the phone argument
	 * rather than the sent text; thread_id is set when threadId is positive.
	 */
	public static void sendSms(Context context, String receiver, String body,String phone,int threadId) {
		Log.i("SmsUtil", "发送转信:" + body);
		android.telephony.SmsManager sms = android.telephony.SmsManager.getDefault();
		List<String> texts = sms.divideMessage(body);
		Uri uri = saveOutbox(context, receiver, phone, System.currentTimeMillis(),threadId);
		PendingIntent sentIntent = PendingIntent.getBroadcast(context, new Random().nextInt(999999999), new Intent(
				SENT_SMS_ACTION).putExtra("uri", uri.toString()), PendingIntent.FLAG_UPDATE_CURRENT);
		if (texts.size() == 1) {
			sms.sendTextMessage(receiver, null, body, sentIntent, null);
		} else {
			ArrayList<PendingIntent> list = new ArrayList<PendingIntent>();
			for (int i = 0; i < texts.size(); i++) {
				list.add(sentIntent);
			}
			sms.sendMultipartTextMessage(receiver, null, (ArrayList<String>) texts, list, null);
		}
	}
}
