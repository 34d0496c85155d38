/*
 * Stand-in for Evernote's Android SDK (a sign-in service, not served): authenticate opens the stand-in
 * login screen, which returns to the activity with REQUEST_CODE_LOGIN.
 */
package com.evernote.client.android;

import android.app.Activity;
import android.content.Intent;

public class EvernoteSession {
    public static final int REQUEST_CODE_LOGIN = 14390;

    public void authenticate(Activity activity) {
        activity.startActivityForResult(new Intent(activity, EvernoteLoginActivity.class), REQUEST_CODE_LOGIN);
    }
}
