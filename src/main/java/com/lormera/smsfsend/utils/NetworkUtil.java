package com.lormera.smsfsend.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

	/**
	 * Returns true if any network reports connected.
	 */
	public static boolean isConnectNetOk(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].isConnected()) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * 判断网络是否连接
	 * 
	 * @return 网络是否可用
	 */
	public static boolean isConnectInternet(Context context) {
		ConnectivityManager conManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = conManager.getActiveNetworkInfo(); // 获取网络状态
		if (networkInfo != null) { // 判断网络连接状态
			return networkInfo.isAvailable(); // 返回是否连接
		}
		return false; // 否则，未连接
	}
}
