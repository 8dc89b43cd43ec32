/*
 * Hosts an IndexWindow created in onCreate and forwards each lifecycle callback to it before the
 * superclass call. onResume also highlights the index tab through NavigBarTool after
 * super.onResume, so the tab is marked each time this screen returns to the front.
 */
package com.lormera.smsfsend.ui;

import android.app.Activity;
import android.os.Bundle;

import com.lormera.smsfsend.R;
import com.lormera.smsfsend.uibase.NavigBarTool;

/**
 * 程序首页
 * 
 */
public class IndexActivity extends Activity {

	private IndexWindow window = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		window = new IndexWindow(this);
	}

	@Override
	protected void onStart() {
		window.onStart();
		super.onStart();
	}

	@Override
	protected void onStop() {
		window.onStop();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		window.onDestroy();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		window.onPause();
		super.onPause();
	}

	@Override
	protected void onRestart() {
		window.onRestart();
		super.onRestart();
	}

	@Override
	protected void onResume() {
		window.onResume();
		super.onResume();
		new NavigBarTool(this).hightlightTab(R.id.tab_index);
	}
}
