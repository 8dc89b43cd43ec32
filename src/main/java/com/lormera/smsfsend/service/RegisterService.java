/*
 * Keeps a content observer on the SMS provider for as long as the service lives. For each inbox
 * message that is dated no earlier than the service's start and has not been seen yet, it shows a
 * notice through SMSReceiver.checkAndNotify. The observer is registered in onCreate and removed in
 * onDestroy, which also asks for the service to be started again.
 */
package com.lormera.smsfsend.service;

import android.app.Service;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.lormera.smsfsend.receivers.SMSReceiver;

import java.util.LinkedList;

public class RegisterService extends Service {

	private SmsObserver smsObserver;
	/**
	 * Inbox _id values already notified, so repeated change callbacks for the same message produce
	 * one notice; entries are never removed while the service lives.
	 */
	private LinkedList<String> ids = null;
	// Messages dated before the service started are not new.
	private long started = System.currentTimeMillis();
	private static final String TAG = "RegisterService";
	 
	@Override
	public void onCreate() {
		super.onCreate();
		setForeground(true);
		Log.i(TAG, "RegisterService");
		ids = new LinkedList<String>();
		smsObserver = new SmsObserver(new Handler());
		getContentResolver().registerContentObserver(Uri.parse("content://sms"), true, smsObserver);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, START_STICKY, startId);
	}
	
	@Override
	public void onDestroy() {
		//注销短信观察者
		if(smsObserver!=null){
			getContentResolver().unregisterContentObserver(smsObserver);
		}
		//重新启动服务,避免服务被销毁进行守护
		startService(new Intent(getApplicationContext(),RegisterService.class)); 
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	class SmsObserver extends ContentObserver {  
		  public SmsObserver(Handler handler) { 
			   super(handler);
		  }

		@Override
		public void onChange(boolean selfChange) {
		    Cursor cursor = null;//取得收件箱最新一条短信
		    // Only the newest received row (type 1) by date is read, so each callback looks at one
		    // message at most.
		    cursor = getContentResolver().query(Uri.parse("content://sms/inbox"), null, "type=" + 1, null, "date DESC LIMIT 1");
		    if (cursor.moveToNext()) { 
		    	String sms_id   = cursor.getString(cursor.getColumnIndex("_id"));
		    	
		    	// Example: with started at 1000, a row dated 900 is skipped as older, and a row
		    	// dated 1200 whose id is already in ids is skipped as a repeat.
		    	if(!ids.contains(sms_id) && cursor.getLong(cursor.getColumnIndex("date")) >= started){//过滤重复广播
		    		Log.i(TAG, "sms_id=" + sms_id);
		    		ids.add(sms_id);
		    		
		    		// When the notice is shown below, an empty _id is passed as -1; any other id
		    		// must parse as an int.
		    		String address = cursor.getString(cursor.getColumnIndex("address"));
		    		String body     = cursor.getString(cursor.getColumnIndex("body"));
		    		
		    		//关键字匹配，显示跳出层
		    		SMSReceiver.checkAndNotify(getApplicationContext(), sms_id.equals("") ? -1 : Integer.parseInt(sms_id), address, body);
		    	}
		    }else{
		    	Log.e("sms", "move failed");
		    }
		    cursor.close();  
		}
	 }  
}
