package com.lormera.smsfsend.ui;

import android.app.Activity;

public class AboutHelpActivity extends Activity {
}
