package com.lormera.smsfsend.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SMSReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(final Context ctx, Intent intent) {
		
	}
	
	/**
	 * Always returns false and takes no action.
	 */
	public static boolean checkAndNotify(final Context ctx, int _id, final String number, final String content){
		return false;
	}
}
