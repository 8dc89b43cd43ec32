package com.lormera.smsfsend.ui;

import android.app.Activity;

public class TransferManagerActivity extends Activity {
}
