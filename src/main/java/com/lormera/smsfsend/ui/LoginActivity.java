package com.lormera.smsfsend.ui;

import android.app.Activity;

/**
 * Stands for the login screen, which only the unreached RegisterActivity opens.
 */
public class LoginActivity extends Activity {
}
