/*
 * Application-wide constants: an HTTP timeout of 20, the REST server root, version number and
 * channel strings, and working directories under external storage.
 */
package com.lormera.smsfsend.utils;

import android.os.Environment;

public class SysConstant {

	public final static int HTTP_REQUST_TIMEOUT = 20;

	public static final String URL_SERVER_ROOT = "http://www.smsapp.example/jieriduanxin_rest/rest";
	//版本号
	public static final String APPVERSIONNUM="1";
	//版本渠道号
	public static final String APPVERSION="短信群发RC1";
	/**
	 * Read once, when the class is first loaded.
	 */
	public static final String SDCARD_PATH = Environment
			.getExternalStorageDirectory().getPath();
	public static final String PHONE_RING_MUSIC_FILE_PATH = SDCARD_PATH
			+ "/zxmsmsfsend/";
	public static final String PHONE_RING_UPDATE_APK_FILE_PATH = PHONE_RING_MUSIC_FILE_PATH+ "updateApk/";
	
}
