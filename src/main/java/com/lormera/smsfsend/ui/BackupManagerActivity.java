package com.lormera.smsfsend.ui;

import android.app.Activity;
import android.os.Bundle;

/**
 * The activity only forwards each lifecycle callback to the window object created in onCreate,
 * before calling super.
 */
public class BackupManagerActivity extends Activity {

	private IWindow window = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created first in onCreate; every later callback dereferences it.
		window = new BackupManagerWindow(this);
	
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

}
