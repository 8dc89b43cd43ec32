/*
 * Hosts a ChatWindow created in onCreate and forwards each lifecycle callback, activity results
 * and finish() to it, each before the matching superclass call, so the window runs its step first.
 * The window field stays null until onCreate, so no forwarded callback can run before that.
 */
package com.lormera.smsfsend.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ChatActivity extends Activity {

	ChatWindow window = null;

	private static final String LINKMAN_NAME = "linkman_name";
	public static final String UPDATE_CHAT_SMS = "update_chat_sms";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		window = new ChatWindow(this);
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		window.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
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
	public void finish() {
		// finish() is forwarded as well as onDestroy, so the window hears both when closing is
		// requested and when the activity is destroyed.
		window.finish();
		super.finish();
	}
}
