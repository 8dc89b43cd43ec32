package com.lormera.smsfsend.utils;

import android.content.Context;

public class DensityUtil {

	/**
	 * dp 转 px
	 */
	public static int dip2px(Context context, float dpValue) {
		return ResourceUtil.getPix(context, (int) dpValue);
	}
}
