/*
 * Stand-in for the Umeng feedback SDK (no registry serves it): opening the feedback screen
 * is recorded, no feedback service is reached.
 */
package com.feedback;

import android.content.Context;

public class UMFeedbackService {

	public static int opened = 0;

	public static void openUmengFeedbackSDK(Context context) {
		// Only counts; no feedback screen opens.
		opened++;
	}

	public static void enableNewReplyNotification(Context context, NotificationType type) {
	}
}
