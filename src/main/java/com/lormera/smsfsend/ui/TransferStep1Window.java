package com.lormera.smsfsend.ui;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;

public class TransferStep1Window implements IStepWindow {
	public TransferStep1Window(Activity ctx, ViewPager pages) {
	}
	public View getView() { return null; }
	public void onPageScrollStateChanged(int state) {}
	public void onPageScrolled(int position, float offset, int offsetPixels) {}
	public void onPageSelected(int position) {}
}
