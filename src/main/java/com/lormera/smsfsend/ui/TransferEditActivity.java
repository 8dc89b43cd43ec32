/*
 * Hosts a TransferEditWindow built from this activity and forwards every later lifecycle callback
 * and each activity result to it. In each forwarded callback the window runs before the superclass
 * method.
 */
package com.lormera.smsfsend.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class TransferEditActivity extends Activity {

	private TransferEditWindow window;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window is created after super.onCreate, and every other override calls into it, so
		// they all rely on it existing from here on.
		window = new TransferEditWindow(TransferEditActivity.this);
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		window.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

}
