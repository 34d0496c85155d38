/*
 * Hands out one CloudProvider per key from a static map, building it on the first request and
 * returning that same instance on every later call. Lookup and creation both run under the class
 * lock, so two threads asking for one key get a single instance.
 */
package cloud;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import providers.DropboxProvider;
import providers.EvernoteProvider;
import providers.GoogleDriveProvider;

/**
 * One provider per key (GOOGLE_DRIVE, DROP_BOX, EVERNOTE), made on first use and kept.
 */
public class CloudProviders {
    /**
     * Static, so a provider and its listener and connected flag stay in the map across all
     * callers.
     */
    private static final Map<String, CloudProvider> providers = new HashMap<>();

    public static synchronized CloudProvider get(Context context, String key) {
        CloudProvider provider = providers.get(key);
        if (provider == null) {
            // Built on the application context, so a cached provider does not keep the first
            // caller's activity alive.
            Context app = context.getApplicationContext();
            switch (key) {
                case "GOOGLE_DRIVE":
                    provider = new GoogleDriveProvider(app);
                    break;
                case "DROP_BOX":
                    provider = new DropboxProvider(app);
                    break;
                case "EVERNOTE":
                    provider = new EvernoteProvider(app);
                    break;
                // An unknown key throws and nothing is cached; a null key makes the switch throw
                // NullPointerException.
                default:
                    throw new IllegalArgumentException("Unknown cloud provider: " + key);
            }
            providers.put(key, provider);
        }
        return provider;
    }
}
