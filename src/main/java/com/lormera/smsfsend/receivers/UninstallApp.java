/*
 * On the broadcast it receives, logs the intent's data string and sets the "init" flag in the
 * default shared preferences to false.
 */
package com.lormera.smsfsend.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class UninstallApp extends BroadcastReceiver {  

    @Override  
    public void onReceive(Context context, Intent intent) {  
        Log.e("replace",intent.getDataString());  
        SharedPreferences prf = PreferenceManager.getDefaultSharedPreferences(context);   
        SharedPreferences.Editor ed= prf.edit();
        ed.putBoolean("init", false);
        // commit writes the change synchronously before onReceive returns, unlike apply.
        ed.commit();
    }  
}
