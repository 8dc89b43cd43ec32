/*
 * Stores string settings in one private SharedPreferences file behind a single shared instance
 * whose context is reset at each getInstance call.
 */
package com.lormera.smsfsend.service.impl;

import android.content.Context;
import android.content.SharedPreferences;

import com.lormera.smsfsend.service.PreferenceService;

public class PreferenceServiceImpl implements PreferenceService{
	private static final String sharedPreferencesFileName = "ccom.lormera.smsfsend.service.impl.PreferenceServiceImpl";
	private Context context = null;
	private SharedPreferences sp = null;
	
	private PreferenceServiceImpl(){
		
	}
	
	/**
	 * Must run before getValue or updateValue, since sp is null until then.
	 */
	public void setContext(Context context){
		this.context = context;
		sp = this.context.getSharedPreferences(sharedPreferencesFileName, Context.MODE_PRIVATE);
	}

	@Override
	public String getValue(String key, String defValue) {
		// A missing key is first written with defValue, so the first default sticks.
		// getValue("k","a") on an empty file stores "a", and a later getValue("k","b") returns
		// "a".
		if(!sp.contains(key)){
			 updateValue(key,defValue);
		}
		return sp.getString(key, defValue);
	}
	
	@Override
	public boolean updateValue(String key, String value) {
		SharedPreferences.Editor editor = sp.edit();
	    // commit writes synchronously and returns whether the write succeeded.
	    return editor.putString(key, value).commit(); 
	}
	
	
	public static PreferenceServiceImpl getInstance(Context context){
		SingleHolder.setContext(context);
		return SingleHolder.singleobj;
	}
	
	private static class SingleHolder{
		private static PreferenceServiceImpl singleobj = new PreferenceServiceImpl();
		static void setContext(Context context){ singleobj.setContext(context); }
	}

}
