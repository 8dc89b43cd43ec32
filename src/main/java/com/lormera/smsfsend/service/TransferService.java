package com.lormera.smsfsend.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class TransferService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
