/*
 * Holds the static helper that the SMS observer in RegisterService calls for each new inbox
 * message, while the broadcast callback itself does nothing.
 */
package com.lormera.smsfsend.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lormera.smsfsend.utils.SmsUtil;

public class SMSReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(final Context ctx, Intent intent) {
		
	}
	
	/**
	 * Shows the new-message notice for one incoming message.
	 */
	public static boolean checkAndNotify(final Context ctx, int _id, final String number, final String content){
		SmsUtil.smsNotification(ctx, _id, number, content);
		// Always returns true, so the result says nothing about whether the notice was shown.
		return true;
	}
}
