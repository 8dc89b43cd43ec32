package com.lormera.smsfsend.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lormera.smsfsend.R;

/**
 * 登录
 */
public class LoginActivity extends Activity implements View.OnClickListener {

	private EditText phoneEdit, pwdEdit;
	private Button loginButton, regButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_login);
		initView();
	}

	private void initView() {
		findViewById(R.id.bt_back).setOnClickListener(this);
		phoneEdit = (EditText) findViewById(R.id.et_phone);
		pwdEdit = (EditText) findViewById(R.id.et_pwd);

		loginButton = (Button) findViewById(R.id.bt_login);
		loginButton.setOnClickListener(this);

		regButton = (Button) findViewById(R.id.bt_register);
		regButton.setOnClickListener(this);
	}

	/**
	 * No sign-in server exists: only the fields are checked, as on the register screen.
	 */
	private boolean login() {
		String phone = phoneEdit.getText().toString();
		String pwd = pwdEdit.getText().toString();
		if (phone.equals("") || pwd.equals("")) {
			Toast.makeText(this, "手机号和密码不能为空", Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_back:
			this.finish();
			break;
		case R.id.bt_register:
			startActivity(new Intent(this, RegisterActivity.class));
			this.finish();
			break;
		case R.id.bt_login:
			if (login())
				this.finish();
			break;
		}
	}
}
