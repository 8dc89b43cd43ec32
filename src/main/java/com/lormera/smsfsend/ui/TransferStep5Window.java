/*
 * Success page that step 4 appends after a matching code. When selected, it shows a tip with the
 * saved phone number. It offers two exits: open TransferManagerActivity and close the wizard, or
 * close the wizard and go straight back to the caller.
 */
package com.lormera.smsfsend.ui;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lormera.smsfsend.R;

public class TransferStep5Window implements IStepWindow, View.OnClickListener, ViewPager.OnPageChangeListener {

	private Activity ctx;
	private View rootView;
	private TextView tips1;
	private Button managerButton;
	private Button homeButton;

	public TransferStep5Window(Activity ctx, ViewPager pages) {
		this.ctx = ctx;
		rootView = LayoutInflater.from(ctx).inflate(
				R.layout.layout_transfer_step5, null);
		initView();
		initData();
	}

	@Override
	public View getView() {
		return rootView;
	}

	private void initView() {
		tips1 = (TextView) rootView.findViewById(R.id.tv_tips1);
		managerButton = (Button) rootView.findViewById(R.id.bt_manager);
		managerButton.setOnClickListener(this);
		homeButton = (Button) rootView.findViewById(R.id.bt_home);
		homeButton.setOnClickListener(this);
	}

	private void initData() {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_manager:
			Intent i = new Intent(ctx, TransferManagerActivity.class);
			ctx.startActivity(i);
			// The wizard is finished after the manager is started, so pressing back from the
			// manager does not return to the wizard.
			ctx.finish();
			break;
		case R.id.bt_home:
			// Finishing ends the activity; the transfer row and preference flag were already
			// written by step 4.
			ctx.finish();
			break;
		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int attr0, float arg1, int attr2) {

	}

	@Override
	public void onPageSelected(int attr0) {
		String phone = ctx.getIntent().getStringExtra("phone");
		// Same double HTML parse as the send page: the first pass unescapes the markup and the
		// second renders it.
		tips1.setText(Html.fromHtml(Html.fromHtml(ctx.getString(
				R.string.transfer_step5_tips, phone)).toString()));
	}

}
