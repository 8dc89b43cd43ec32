/*
 * First page of the transfer wizard. It collects a phone number, checks its length and looks it up
 * among existing transfer rows through the content provider. If it passes, it writes the number
 * into the host activity's intent as the "phone" extra and moves the pager to position 1. Later
 * pages read that extra from the same intent, so the intent is the state the steps share. While
 * typing, the number is copied into a label once the field holds 11 characters.
 */
package com.lormera.smsfsend.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lormera.smsfsend.R;
import com.lormera.smsfsend.db.entity.TransEntity;
import com.lormera.smsfsend.provider.TransProvider;

public class TransferStep2Window implements IStepWindow,
		View.OnClickListener, TextWatcher, ViewPager.OnPageChangeListener {

	private Activity ctx;
	private View rootView;
	
	private EditText phoneEdit;
	private TextView phoneText;
	private Button   nextButton;
	
	private ViewPager pages;
	
	public TransferStep2Window(Activity ctx,ViewPager pages) {
		this.ctx = ctx;
		this.pages = pages;
		initView();
		initData();
	}
	
	@Override
	public View getView() {
		return rootView;
	}

	private void initView() {
		// Inflated with no parent; the pager adapter attaches this view to the pager when the page
		// is instantiated.
		rootView = LayoutInflater.from(ctx).inflate(R.layout.layout_transfer_step2, null);
		phoneEdit = (EditText) rootView.findViewById(R.id.et_phone);
		phoneEdit.addTextChangedListener(this);
		phoneText = (TextView) rootView.findViewById(R.id.tv_phone);
		phoneText.setText("");
		nextButton = (Button) rootView.findViewById(R.id.bt_next);
		nextButton.setOnClickListener(this);
	}

	private void initData() {
		
	}
	
	/**
	 * Validates the entered phone number: it must be non-empty, 11 digits long
	 * and not yet registered as a transfer target.
	 */
	private boolean checkPhone() {
		// Checks run in order: empty input shows tips5, a wrong length shows tips4, and only then
		// is the provider queried. For example, "1380013800" has 10 characters, so it gets tips4
		// and false without any query. The length is counted in characters.
		String phone = phoneEdit.getText().toString();
		boolean flag = true;
		if ("".equals(phone) || phone == null) {
			Toast.makeText(ctx, R.string.transfer_step2_tips5, Toast.LENGTH_SHORT).show();
			flag = false;
		} else if (phone.length() != 11 ) {
			Toast.makeText(ctx, R.string.transfer_step2_tips4, Toast.LENGTH_SHORT).show();
			flag = false;
		} else {
			ContentResolver cr = ctx.getContentResolver();
			Cursor cursor = null;
			try {
				// The number is bound as a selection argument. Any matching row means the number
				// is already a target, so the method shows tips3 and returns false. The finally
				// block closes the cursor on that early return too.
				cursor = cr.query(TransProvider.URI_TRANSMANAGER, TransEntity.getProjection(), "phone=?", new String[]{phone}, null);
				if (cursor.getCount() > 0) {
					Toast.makeText(ctx, R.string.transfer_step2_tips3, Toast.LENGTH_SHORT).show();
					return false;
				}
			} finally {
				if (cursor != null) cursor.close();
			}
		}
		return flag;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_next:
			if (this.checkPhone()) {
				// Pages 3, 4 and 5 read this extra from the activity intent, so it must be set
				// before the pager moves on.
				ctx.getIntent().putExtra("phone", phoneEdit.getText().toString());
				// Position 1 is the send-code page, because the pager list is built in the order
				// step 2, 3, 4.
				pages.setCurrentItem(1);
			}
			break;
		}
	}

	@Override
	public void afterTextChanged(Editable edit) {
		// The label changes only at exactly 11 characters. Shorter or longer edits leave the
		// previous text in place.
		if (edit.length() == 11) phoneText.setText(edit.toString());
	}
	
	@Override
	public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
			int arg3) {}

	@Override
	public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
		
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {}

	@Override
	public void onPageScrolled(int attr0, float arg1, int attr2) {
		
	}

	@Override
	public void onPageSelected(int attr0) {
		
	}

}
