/* Stand-in for the Youmi ad SDK's banner: a View that layouts can hold; it never shows an ad. */
package net.youmi.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	private AdViewListener listener;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdViewListener(AdViewListener listener) {
		// Kept but never called here.
		this.listener = listener;
	}
}
