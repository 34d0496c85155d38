/*
 * Connects by creating a new EvernoteSession and starting its authentication from the given
 * activity. Nothing is kept on this provider.
 */
package providers;

import android.app.Activity;
import android.content.Context;

import com.evernote.client.android.EvernoteSession;

import cloud.CloudProvider;

/**
 * Evernote: its session's login (request 14390) comes back to MainActivity.onActivityResult.
 */
public class EvernoteProvider extends CloudProvider {

    public EvernoteProvider(Context context) {
        super(context);
    }

    @Override
    public void connect(Activity activity) {
        new EvernoteSession().authenticate(activity);
    }
}
