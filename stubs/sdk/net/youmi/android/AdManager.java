/* Stand-in for the Youmi ad SDK's set-up call: no ad server is reached, no ad is shown. */
package net.youmi.android;

import android.content.Context;

public class AdManager {
	public static void init(Context context, String appId, String appSecret, int intervalSeconds, boolean testMode) {
	}
}
