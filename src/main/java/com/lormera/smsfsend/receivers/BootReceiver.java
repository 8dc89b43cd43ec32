/*
 * On each broadcast it receives, starts the service that watches the SMS store and then the
 * timed-send service; calling startService on a service that is already running only delivers
 * another start request to it.
 */
package com.lormera.smsfsend.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lormera.smsfsend.service.RegisterService;
import com.lormera.smsfsend.service.TransferService;

//开机启动广播 -- 启动服务
public class BootReceiver extends BroadcastReceiver {

	@Override 
	public void onReceive(final Context context, final Intent intent) { 
		context.startService(new Intent(context, RegisterService.class)); 
		//启动定时发送服务
		context.startService(new Intent(context, TransferService.class)); 
	} 
}
