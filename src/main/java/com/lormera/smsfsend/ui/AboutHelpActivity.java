package com.lormera.smsfsend.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.lormera.smsfsend.R;

/**
 * 关于-帮助
 */
public class AboutHelpActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_about_help);
		findViewById(R.id.bt_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
