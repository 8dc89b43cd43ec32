/*
 * Combines a ViewPager page-change listener with access to the View it shows as a page.
 */
package com.lormera.smsfsend.ui;

import android.support.v4.view.ViewPager;
import android.view.View;

public interface IStepWindow extends ViewPager.OnPageChangeListener {

	public View getView();
	
}
