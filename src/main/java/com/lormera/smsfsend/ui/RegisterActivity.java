/*
 * Registration screen with a phone field, two password fields, an agreement checkbox, and buttons
 * to register, switch to login or go back. The activity itself listens for clicks, checkbox
 * changes and text changes, and onClick dispatches by view id. Ticking or unticking the checkbox
 * enables or disables the fields and both buttons together. Registering finishes the screen only
 * when the two passwords match.
 */
package com.lormera.smsfsend.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.lormera.smsfsend.R;

/**
 * 注册
 */
public class RegisterActivity extends Activity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener, TextWatcher {

	private EditText phoneEdit, pwdEdit, pwd2Edit;
	private CheckBox clasuseCheck;
	private Button regButton, loginButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_register);
		initView();
		initData();
	}

	/**
	 * Must run after setContentView. Every listener registered here is this activity.
	 */
	private void initView() {
		findViewById(R.id.bt_back).setOnClickListener(this);
		phoneEdit = (EditText) findViewById(R.id.et_phone);
		phoneEdit.addTextChangedListener(this);

		pwdEdit = (EditText) findViewById(R.id.et_pwd);
		pwdEdit.addTextChangedListener(this);

		pwd2Edit = (EditText) findViewById(R.id.et_pwd2);
		pwd2Edit.addTextChangedListener(this);

		clasuseCheck = (CheckBox) findViewById(R.id.cb_clause);
		clasuseCheck.setOnCheckedChangeListener(this);

		regButton = (Button) findViewById(R.id.bt_register);
		regButton.setOnClickListener(this);

		loginButton = (Button) findViewById(R.id.bt_login);
		loginButton.setOnClickListener(this);
	}

	private void initData() {

	}

	private boolean register() {
		phoneEdit.getText().toString();
		String pwd = pwdEdit.getText().toString();
		String pwd2 = pwd2Edit.getText().toString();
		// The only check here is that both password fields match. A mismatch shows a toast and
		// returns false.
		if (!pwd.equals(pwd2))
			Toast.makeText(this, "重复数据密码不一致", Toast.LENGTH_SHORT).show();
		return pwd.equals(pwd2);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_back:
			this.finish();
			break;
		case R.id.bt_login:
			// The login screen is started and this one is finished, so pressing back on login does
			// not return here.
			startActivity(new Intent(this, LoginActivity.class));
			this.finish();
			break;
		// The activity finishes after register() only when the check passes, so a mismatch can be
		// corrected.
		case R.id.bt_register:
			if (register())
				this.finish();
			break;
		}
	}

	/**
	 * All five controls follow the checkbox's state. The method runs only when the checkbox
	 * changes, so the state before the first change comes from the layout.
	 */
	private void setVisabled() {
		phoneEdit.setEnabled(clasuseCheck.isChecked());
		pwdEdit.setEnabled(clasuseCheck.isChecked());
		pwd2Edit.setEnabled(clasuseCheck.isChecked());
		regButton.setEnabled(clasuseCheck.isChecked());
		loginButton.setEnabled(clasuseCheck.isChecked());
	}

	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		setVisabled();
	}

	public void afterTextChanged(Editable s) {
	}

	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

}
