/*
 * Starts Dropbox's OAuth2 flow with the app key and marks a sign-in as in flight. The static
 * client is shared by every instance and is not built here.
 */
package providers;

import android.app.Activity;
import android.content.Context;

import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.DbxClientV2;

import cloud.CloudProvider;

/**
 * Dropbox: the SDK's AuthActivity signs in; MainActivity.onResume takes its result while authPending.
 */
public class DropboxProvider extends CloudProvider {
    public static final String APP_KEY = "YOUR_DROPBOX_APP_KEY";
    public static DbxClientV2 client;
    public boolean authPending = false;

    public DropboxProvider(Context context) {
        super(context);
    }

    @Override
    public void connect(Activity activity) {
        // The flag is set before the auth activity starts, so it is already true when the calling
        // activity resumes.
        authPending = true;
        Auth.startOAuth2Authentication(activity, APP_KEY);
    }
}
