/*
 * Hosts the transfer wizard. onCreate builds TransferStepWindow, which sets up the content view,
 * pager and pages. Each later lifecycle callback is passed to that window before the superclass
 * method runs.
 */
package com.lormera.smsfsend.ui;

import android.app.Activity;
import android.os.Bundle;

public class TransferStepActivity extends Activity {
	
	private IWindow window;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created here so that every later callback, all of which run after onCreate, finds the
		// window set.
		window = new TransferStepWindow(this);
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
	protected void onStop() {
		window.onStop();
		super.onStop();
	}
	
	@Override
	protected void onRestart() {
		window.onRestart();
		super.onRestart();
	}

}
