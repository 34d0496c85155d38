/*
 * connect asks Google sign-in for the email and the Drive file scope, and starts the sign-in
 * intent for request code 100. createDriveService is separate and static: it builds a Drive client
 * whose credential uses the last signed-in account, if there is one. driveService is not set in
 * this class.
 */
package providers;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;

import java.util.Collections;

import cloud.CloudProvider;

/**
 * Google Drive: Google sign-in (request 100) for the Drive file scope, then a Drive client.
 */
public class GoogleDriveProvider extends CloudProvider {
    public Drive driveService;

    public GoogleDriveProvider(Context context) {
        super(context);
    }

    @Override
    public void connect(Activity activity) {
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestScopes(new Scope(DriveScopes.DRIVE_FILE))
                .build();
        // The activity result arrives with request code 100, so whatever handles it must check
        // that same number.
        activity.startActivityForResult(GoogleSignIn.getClient(activity, options).getSignInIntent(), 100);
    }

    /** A Drive client that acts for the signed-in account. */
    public static Drive createDriveService(Context context) {
        // The scope matches the one requested in connect. With DRIVE_FILE, the client reaches only
        // files this app created or opened.
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(context,
                Collections.singleton(DriveScopes.DRIVE_FILE));
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        // With no signed-in account, a client is still returned, but its credential has no account
        // selected.
        if (account != null) {
            credential.setSelectedAccount(account.getAccount());
        }
        return new Drive.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), credential)
                .setApplicationName("Easy Scanner")
                .build();
    }
}
