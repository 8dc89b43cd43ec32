/*
 * Second wizard page. When the user taps send, it makes a random code, stores it as the "code"
 * extra on the activity intent and texts it to the "phone" extra. It then moves the pager to
 * position 2, the code-entry page. When this page is selected, its tip text is filled in with the
 * stored phone number.
 */
package com.lormera.smsfsend.ui;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.telephony.SmsManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lormera.smsfsend.R;
import com.lormera.smsfsend.utils.StringUtil;

public class TransferStep3Window implements IStepWindow, View.OnClickListener,ViewPager.OnPageChangeListener {

	private Activity ctx;

	private View rootView;
	private TextView tipsText;
	private Button sendButton;

	private ViewPager pages;

	public TransferStep3Window(Activity ctx, ViewPager pages) {
		this.ctx = ctx;
		this.pages = pages;
		rootView = LayoutInflater.from(ctx).inflate(R.layout.layout_transfer_step3,null);
		initView();
		initData();
	}

	@Override
	public View getView() {
		return rootView;
	}

	private void initView() {
		tipsText = (TextView) rootView.findViewById(R.id.tv_tips1);
		sendButton = (Button) rootView.findViewById(R.id.bt_send);
		sendButton.setOnClickListener(this);
	}

	private void initData() {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_send:
			v.setEnabled(false);
			SmsManager sm = SmsManager.getDefault();
			String code = StringUtil.randomCode();
			String phone = ctx.getIntent().getStringExtra("phone");
			// The code is stored before the SMS goes out. The next page compares the user's input
			// against this extra.
			ctx.getIntent().putExtra("code", code);
			// No sent or delivery intents are passed, so this page does not learn whether the SMS
			// arrived. The pager advances either way.
			sm.sendTextMessage(phone, null, ctx.getString(R.string.transfer_code, code), null, null);
			v.setEnabled(true);
			pages.setCurrentItem(2);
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
		String phone = ctx.getIntent().getStringExtra("phone");
		// The formatted string is parsed as HTML, turned back into plain text and parsed again.
		// Entity-escaped markup in the resource becomes real tags on the first pass and is
		// rendered on the second.
		tipsText.setText(Html.fromHtml(Html.fromHtml(ctx.getString(R.string.transfer_step3_tips, phone)).toString()));
	}

}
