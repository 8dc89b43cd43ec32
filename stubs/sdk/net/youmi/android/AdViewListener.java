/* Stand-in for the Youmi ad SDK's listener. */
package net.youmi.android;

public interface AdViewListener {
	void onConnectFailed(AdView adView);

	void onAdViewSwitchedAd(AdView adView);
}
