package com.lormera.smsfsend.service;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.lormera.smsfsend.AppContent;
import com.lormera.smsfsend.db.entity.TransEntity;
import com.lormera.smsfsend.db.entity.TransRecordEntity;
import com.lormera.smsfsend.provider.TransProvider;
import com.lormera.smsfsend.utils.SmsUtil;
import com.lormera.smsfsend.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 转信: watches the inbox and forwards each new message to the phone of every rule that is on, as
 * "豆豆转信,来自<sender>:<text>"; a "豆豆转信,回复<number>:<text>" from a rule's phone has its text sent
 * on to that number.
 */
public class TransferService extends Service {

	private static final String TAG = "TransferService";
	private static final String HEAD_FROM = "豆豆转信,来自";
	private static final String HEAD_REVERT = "豆豆转信,回复";
	private static final Uri URI_INBOX = Uri.parse("content://sms/inbox");

	private SmsObserver smsObserver;
	// _id of the newest inbox message already handled; messages from before the start are not
	// forwarded.
	private long lastId;

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(TAG, "TransferService");
		lastId = queryLastId();
		smsObserver = new SmsObserver(new Handler());
		getContentResolver().registerContentObserver(Uri.parse("content://sms"), true, smsObserver);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Sticky, so the system recreates the service after killing it.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		//注销短信观察者
		if (smsObserver != null) {
			getContentResolver().unregisterContentObserver(smsObserver);
		}
		//重新启动服务,避免服务被销毁进行守护
		startService(new Intent(getApplicationContext(), TransferService.class));
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private long queryLastId() {
		Cursor cursor = getContentResolver().query(URI_INBOX, new String[] { "_id" }, null, null, "_id DESC");
		try {
			return cursor.moveToFirst() ? cursor.getLong(0) : 0;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Forwards one incoming message, or relays it when it is a 回复 from a rule's phone.
	 */
	private void transfer(String address, String body) {
		String from = StringUtil.trimPhone(address);
		ContentResolver cr = getContentResolver();
		List<TransEntity> rules = new ArrayList<TransEntity>();
		Cursor cursor = cr.query(TransProvider.URI_TRANSMANAGER, TransEntity.getProjection(),
				TransEntity.COLUMN_STATE + "=?", new String[] { "1" }, null);
		try {
			while (cursor.moveToNext()) {
				TransEntity trans = TransEntity.newEntity(cursor);
				if (trans.getPhone().equals(from)) {
					if (body.startsWith(HEAD_REVERT) && body.indexOf(":") > 0) {
						int pos = body.indexOf(":");
						String phone = body.substring(HEAD_REVERT.length(), pos);
						Log.i(TAG, "回复转信到" + phone);
						SmsUtil.sendSms(getApplicationContext(), phone, body.substring(pos + 1));
						return;
					}
					// A message from a rule's own phone is not sent back to it.
					continue;
				}
				rules.add(trans);
			}
		} finally {
			cursor.close();
		}
		if (rules.isEmpty()) return;
		String content = HEAD_FROM + from + ":" + body;
		String name = AppContent.dao_linkman.getLinkNameByNumber(getApplicationContext(), from);
		for (TransEntity trans : rules) {
			Log.i(TAG, "转信到" + trans.getPhone());
			SmsUtil.sendSmsTransfer(getApplicationContext(), trans.getPhone(), content, content,
					SmsUtil.getThreadId(getApplicationContext(), trans.getPhone()));
			cr.insert(TransProvider.URI_TRANSRECORD, new TransRecordEntity(trans.getId(), name, from).toValues());
		}
	}

	/**
	 * Reacts to provider changes by reading the inbox messages newer than the last one handled.
	 */
	class SmsObserver extends ContentObserver {
		public SmsObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			Cursor cursor = getContentResolver().query(URI_INBOX, new String[] { "_id", "address", "body" },
					"_id>?", new String[] { String.valueOf(lastId) }, "_id ASC");
			try {
				while (cursor.moveToNext()) {
					lastId = cursor.getLong(0);
					transfer(cursor.getString(1), cursor.getString(2));
				}
			} finally {
				cursor.close();
			}
		}
	}
}
