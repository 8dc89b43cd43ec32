package com.lormera.smsfsend.ui;

import android.content.Intent;
import android.os.Bundle;

/**
 * A screen's content, driven by its host activity: the host hands on each lifecycle call.
 */
public interface IWindow {

	public void onCreate(Bundle savedInstanceState);

	public void onStart();

	public void onResume();

	public void onPause();

	public void onStop();

	public void onRestart();

	public void onDestroy();

	public void onActivityResult(int requestCode, int resultCode, Intent data);
}
