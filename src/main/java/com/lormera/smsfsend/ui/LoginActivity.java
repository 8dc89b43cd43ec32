package com.lormera.smsfsend.ui;

import android.app.Activity;

public class LoginActivity extends Activity {
}
