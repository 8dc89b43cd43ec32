package com.lormera.smsfsend.ui;

import android.app.Activity;

/**
 * Stands for the nickname help screen (称呼帮助), which only the unreached HeNameActivity opens.
 */
public class HelpActivity extends Activity {
}
