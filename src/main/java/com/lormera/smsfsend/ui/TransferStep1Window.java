package com.lormera.smsfsend.ui;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;

import com.lormera.smsfsend.R;

/**
 * Start page: tells what 转信 does; rl_start moves on to the phone page that follows it.
 */
public class TransferStep1Window implements IStepWindow, View.OnClickListener {

	private View rootView;

	private ViewPager pages;

	public TransferStep1Window(Activity ctx, ViewPager pages) {
		this.pages = pages;
		rootView = LayoutInflater.from(ctx).inflate(R.layout.layout_transfer_step1, null);
		initView();
	}

	@Override
	public View getView() {
		return rootView;
	}

	private void initView() {
		rootView.findViewById(R.id.rl_start).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_start:
			pages.setCurrentItem(pages.getCurrentItem() + 1);
			break;
		}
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
