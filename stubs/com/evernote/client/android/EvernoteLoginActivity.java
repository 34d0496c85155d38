/*
 * Stand-in for Evernote's login screen (a sign-in service, not served): it signs in and returns at once.
 */
package com.evernote.client.android;

import android.app.Activity;
import android.os.Bundle;

public class EvernoteLoginActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK);
        finish();
    }
}
