/*
 * Hosts a NewSmsWindow created in onCreate and forwards onActivityResult and each lifecycle
 * callback after onCreate to it, calling the window before the superclass method each time.
 */
package com.lormera.smsfsend.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SmsEditSendActivity extends Activity {
    /**
     * Set in onCreate; every later callback uses it as non-null.
     */
    private NewSmsWindow window = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        window = new NewSmsWindow(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results from activities started through the window are passed straight to it.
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

}
