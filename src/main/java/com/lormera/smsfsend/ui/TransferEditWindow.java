package com.lormera.smsfsend.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class TransferEditWindow implements IWindow {
	public TransferEditWindow(Activity activity) {
	}
	public void onCreate(Bundle savedInstanceState) {}
	public void onStart() {}
	public void onResume() {}
	public void onPause() {}
	public void onStop() {}
	public void onRestart() {}
	public void onDestroy() {}
	public void onActivityResult(int requestCode, int resultCode, Intent data) {}
}
