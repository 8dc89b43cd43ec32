package com.lormera.smsfsend.ui;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Stands for the 转信 start page, which only the uncalled TransferStepWindow.getStepView1 creates.
 */
public class TransferStep1Window implements IStepWindow {

	public TransferStep1Window(Activity ctx, ViewPager pages) {
	}

	@Override
	public View getView() {
		return null;
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int arg0) {
	}
}
