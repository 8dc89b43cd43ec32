/*
 * Handles two broadcasts, told apart by action: the result of sending an SMS and the alarm for a
 * timed message. Both carry the message's content URI as the "uri" extra. For a send result, the
 * result code picks whether SmsUtil moves the row to the sent box or the failed box. For the timed
 * alarm, the row is read back and sent only if its type is still 6. Each provider change runs in
 * its own AsyncTask, which keeps the work off the main thread that onReceive runs on.
 */
package com.lormera.smsfsend.receivers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.telephony.SmsManager;
import android.util.Log;

import com.lormera.smsfsend.AppContent;
import com.lormera.smsfsend.ui.SmsListWindow;
import com.lormera.smsfsend.utils.SmsUtil;

public class SmsStatusReceiver extends BroadcastReceiver {

	private String TAG = "SmsStatusReceiver";
	
	@Override
	public void onReceive(final Context ctx, Intent intent) {
		Log.i(TAG, "接收到短信发送状态广播");
		if(AppContent.SENT_SMS_ACTION.equals(intent.getAction())){
			
			final String _uri = intent.getStringExtra("uri");
			// Without a URI there is no row to move, so a send-result broadcast lacking the extra
			// is ignored.
			if(_uri == null) return;
			
			final Uri uri = Uri.parse(_uri);
	        // getResultCode returns the code set for this broadcast; RESULT_OK leads to
	        // moveToSent, and each of the four SmsManager error codes below leads to moveToFailed.
	        switch (getResultCode()) 
	        { 
		        case Activity.RESULT_OK: 
					Log.i(TAG, "发送成功" + uri);
					
					new AsyncTask<Uri, Void, Void>(){
						@Override
						protected Void doInBackground(final Uri... uris) {
		        			// uris[0] is the single URI handed to execute.
		        			SmsUtil.moveToSent(ctx, uris[0]);
		        			return null;
		    			}
					}.execute(uri);
					
		            break; 
		        case SmsManager.RESULT_ERROR_GENERIC_FAILURE: 
		        	Log.i(TAG, "发送失败,普通失败" + uri);
		        	
		        	new AsyncTask<Uri, Void, Void>(){
		    			@Override
		    			protected Void doInBackground(final Uri... uris) {
		    				SmsUtil.moveToFailed(ctx, uris[0]);
		    				return null;
		    			}
		    		}.execute(uri);
		        	
		            break; 
		        case SmsManager.RESULT_ERROR_RADIO_OFF: 
		        	Log.i(TAG, "发送失败,无线广播被关闭" + uri);
		        	
		        	new AsyncTask<Uri, Void, Void>(){
		    			@Override
		    			protected Void doInBackground(final Uri... uris) {
		    				SmsUtil.moveToFailed(ctx, uris[0]);
		    				return null;
		    			}
		    		}.execute(uri);
		        	
		            break; 
		        case SmsManager.RESULT_ERROR_NULL_PDU: 
		        	Log.i(TAG, "发送失败,没有提供pdu" + uri);
		        	
		        	new AsyncTask<Uri, Void, Void>(){
		    			@Override
		    			protected Void doInBackground(final Uri... uris) {
		    				SmsUtil.moveToFailed(ctx, uris[0]);
		    				return null;
		    			}
		    		}.execute(uri);
		        	
		            break; 
		        case SmsManager.RESULT_ERROR_NO_SERVICE: 
		        	Log.i(TAG, "发送失败,服务不可用" + uri);
		        	
		        	new AsyncTask<Uri, Void, Void>(){
		    			@Override
		    			protected Void doInBackground(final Uri... uris) {
		    				SmsUtil.moveToFailed(ctx, uris[0]);
		    				return null;
		    			}
		    		}.execute(uri);
		        	
		            break;
		        // Case 100 has no break, so it falls into default and also logs the
		        // unrecognised-code line; the row is moved to neither box.
		        case 100://发送成功后的广播值为100不在官方定义的返回值之内
		        	Log.i(TAG, "收到短信发送成功广播" + intent);
		        default:
		            Log.i(TAG, "不可识别的返回码:" + getResultCode());
		            break;
	        }
		}else if(AppContent.DELAY_SMS_ACTION.equals(intent.getAction())){//定时发送
			Log.i(TAG, "定时发送短信:" + intent.getStringExtra("uri"));
			Log.i(TAG, "定时发送短信:" + getResultCode());
			final Uri delayUri = Uri.parse(intent.getStringExtra("uri"));
			// The lookup and the send run in the background, because sendSmsForDelay queries the
			// content provider.
			new AsyncTask<Uri, Void, Void>(){
				@Override
				protected Void doInBackground(final Uri... uris) {
					sendSmsForDelay(ctx, uris[0]);
					return null;
				}
			}.execute(delayUri);
			
		}
    
	}
	
	/**
	 * Reads the row at uri using the projection from SmsListWindow, then passes its address and
	 * body to SmsUtil.sendSmsOnly along with the same URI.
	 */
	private void sendSmsForDelay(Context ctx, Uri uri){
		ContentResolver cr = ctx.getContentResolver();
        Cursor cur = cr.query(uri, SmsListWindow.projection, null, null, null);
        try{
	        // An empty result ends the method without sending; the finally block still closes the
	        // cursor.
	        if(cur.getCount() <= 0){
	        	return;
	        }
	        cur.moveToFirst();
	        int type = cur.getInt(cur.getColumnIndex("type"));
	        String address = cur.getString(cur.getColumnIndex("address"));
	    	String content = cur.getString(cur.getColumnIndex("body"));
	    	// Only a row whose type column is 6 is sent; a row of any other type is left as it is.
	    	if(type == 6){//定时
	    		SmsUtil.sendSmsOnly(ctx, address, content, uri);
			}
        }finally{
        	if(cur != null){
        		cur.close();
        	}
        }
	}
}
