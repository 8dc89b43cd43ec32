/* Stand-in for the Umeng SDK's update listener: 0 update, 1 none, 2 no network, 3 time-out. */
package com.mobclick.android;

public interface UmengUpdateListener {
	void onUpdateReturned(int status);
}
