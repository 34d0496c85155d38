package cloud;

import android.app.Activity;
import android.content.Context;

/**
 * A cloud storage the documents can be uploaded to; connect starts its sign-in, whose result comes
 * back to MainActivity.
 */
public abstract class CloudProvider {
    public final Context context;
    public ConnectionListener listener;
    private boolean connected;

    protected CloudProvider(Context context) {
        this.context = context;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public boolean isConnected() {
        return connected;
    }

    public abstract void connect(Activity activity);
}
