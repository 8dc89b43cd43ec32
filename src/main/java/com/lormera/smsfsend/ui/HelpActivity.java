package com.lormera.smsfsend.ui;

import android.app.Activity;

public class HelpActivity extends Activity {
}
