/*
 * Stand-in for the Umeng analytics SDK (no registry serves it): records the events and
 * session calls that the app makes, answers online config params from a local map ("" for
 * a key that has no value), and answers every update check that there is no update.
 */
package com.mobclick.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MobclickAgent {

	public static boolean updateAutoPopup = true;

	/** "eventId:label" for every onEvent call, in order. */
	public static final List<String> events = new ArrayList<String>();
	public static final Map<String, String> configParams = new HashMap<String, String>();
	public static int resumed = 0;
	public static int paused = 0;
	private static UmengUpdateListener updateListener;

	public static void onEvent(Context context, String eventId, String label) {
		events.add(eventId + ":" + label);
	}

	public static void onResume(Context context) {
		resumed++;
	}

	public static void onPause(Context context) {
		paused++;
	}

	public static void onError(Context context) {
	}

	public static void updateOnlineConfig(Context context) {
	}

	public static String getConfigParams(Context context, String key) {
		String value = configParams.get(key);
		return value == null ? "" : value;
	}

	public static void setUpdateOnlyWifi(boolean onlyWifi) {
	}

	public static void setUpdateListener(UmengUpdateListener listener) {
		updateListener = listener;
	}

	/** There is never a newer version: the listener hears 1, no update. */
	public static void update(Context context) {
		// Unlike the real SDK, no update server is asked; without a listener this call does
		// nothing.
		if (updateListener != null) {
			updateListener.onUpdateReturned(1);
		}
	}

	public static void showUpdateDialog(Context context) {
	}
}
