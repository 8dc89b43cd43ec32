/*
 * Third wizard page, where the user types the received code. On next, the code is compared
 * case-insensitively with the "code" extra. A match saves a transfer row and a preference flag,
 * then appends a success page; a mismatch appends a failure page. Either way the pager moves to
 * position 3. Retry texts a fresh code and overwrites the extra, so only the newest code matches.
 */
package com.lormera.smsfsend.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.telephony.SmsManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lormera.smsfsend.AppContent;
import com.lormera.smsfsend.R;
import com.lormera.smsfsend.db.entity.TransEntity;
import com.lormera.smsfsend.provider.TransProvider;
import com.lormera.smsfsend.utils.StringUtil;

public class TransferStep4Window implements IStepWindow, View.OnClickListener,ViewPager.OnPageChangeListener {

	private Activity ctx;
	private View rootView;

	private EditText codeEdit;
	private Button nextButton;
	private Button retryButton;

	private ViewPager pages;

	public TransferStep4Window(Activity ctx, ViewPager pages) {
		this.ctx = ctx;
		this.pages = pages;
		rootView = LayoutInflater.from(ctx).inflate(R.layout.layout_transfer_step4, null);
		initView();
		initData();
	}

	@Override
	public View getView() {
		return rootView;
	}

	private void initView() {
		codeEdit = (EditText) rootView.findViewById(R.id.et_code);
		nextButton = (Button) rootView.findViewById(R.id.bt_next);
		nextButton.setOnClickListener(this);
		retryButton = (Button) rootView.findViewById(R.id.bt_retry);
		retryButton.setOnClickListener(this);
	}

	private void initData() {

	}

	/**
	 * Only rejects empty input; the code's content is compared in onClick.
	 */
	private boolean checkCode() {
		String code = codeEdit.getText().toString();
		boolean checked = true;
		if ("".equals(code) || code == null) {
			checked = false;
			Toast.makeText(ctx, R.string.transfer_step4_tips2,Toast.LENGTH_SHORT).show();
		}
		return checked;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_next:
			if (checkCode()) {
				String sentCode = ctx.getIntent().getStringExtra("code");
				String code = codeEdit.getText().toString();
				// The comparison ignores case; a null stored code gives false, so the failure page
				// is shown.
				// Append the success or failure page depending on the verification result
				if (code.equalsIgnoreCase(sentCode)) {
					// Saving happens before the success page is added, so the row exists by the
					// time the manager screen opens. The phone is saved once: next is then off.
					saveTransfer();
					v.setEnabled(false);
					// The cast depends on the pager's adapter being the TransferPagerAdapter
					// installed by TransferStepWindow.initData.
					TransferStepWindow.TransferPagerAdapter adapter = (TransferStepWindow.TransferPagerAdapter) pages.getAdapter();
					// addView appends to the end of the shared page list. With only the three
					// fixed pages present, the new page lands at index 3, the position
					// setCurrentItem targets below.
					adapter.addView(new TransferStep5Window(ctx, pages));
				} else {
					TransferStepWindow.TransferPagerAdapter adapter = (TransferStepWindow.TransferPagerAdapter) pages.getAdapter();
					adapter.addView(new TransferStep6Window(ctx, pages));
				}
				pages.setCurrentItem(3);
			}
			break;
		case R.id.bt_retry:
			Button retrybt = (Button) v;
			v.setEnabled(false);
			// The label changes to sending and then to sent within this one click handler. The
			// button is off only while the code is generated and sent.
			retrybt.setText(R.string.transfer_step4_sending);
			SmsManager sm = SmsManager.getDefault();
			String phone = ctx.getIntent().getStringExtra("phone");
			String code = StringUtil.randomCode();
			// Overwriting the extra means a code from an earlier SMS no longer passes the check on
			// next.
			ctx.getIntent().putExtra("code", code);
			sm.sendTextMessage(phone, null,ctx.getString(R.string.transfer_code, code), null, null);
			retrybt.setText(R.string.transfer_step4_sended);
			v.setEnabled(true);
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

	/**
	 * Inserts a row for the verified phone at the same provider URI that step 2 queries. A later
	 * run with the same number is therefore rejected as a duplicate there. The entity is built
	 * with an empty first field, the phone and 0, and then given state 1 and type 0.
	 */
	public void saveTransfer() {
		String phone = ctx.getIntent().getStringExtra("phone");
		ContentResolver cr = ctx.getContentResolver();
		TransEntity trans = new TransEntity("",phone, 0);
		trans.setState(1);
		trans.setType(0);
		cr.insert(TransProvider.URI_TRANSMANAGER, trans.toValues());
		// Home's 转信 opens the manager while a rule exists.
		ctx.getSharedPreferences(AppContent.SP_KEY, Context.MODE_PRIVATE).edit().putBoolean(AppContent.P_TRANSFER, true).commit();
	}

}
