package com.lormera.smsfsend.service.impl;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * File cache: serializable lists and maps kept in the app's private files.
 */
public class CashUtil {

	private static final String TAG = "CashUtil";

	/**
	 * Returns the object saved under fileName, or null when there is none or it cannot be read.
	 */
	public static Object readCash(String fileName, Context ctx) {
		File file = ctx.getFileStreamPath(fileName);
		if (!file.exists()) {
			return null;
		}
		ObjectInputStream in = null;
		try {
			in = new ObjectInputStream(ctx.openFileInput(fileName));
			return in.readObject();
		} catch (Exception e) {
			Log.e(TAG, "readCash " + fileName + ": " + e);
			return null;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {
			}
		}
	}

	public static void saveCash(Object obj, String fileName, Context ctx) {
		ObjectOutputStream out = null;
		try {
			out = new ObjectOutputStream(ctx.openFileOutput(fileName, Context.MODE_PRIVATE));
			out.writeObject(obj);
		} catch (Exception e) {
			Log.e(TAG, "saveCash " + fileName + ": " + e);
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
			}
		}
	}
}
