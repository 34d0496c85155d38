/*
 * Dispatches Flutter method calls for one of two channels, fixed at construction. On the service
 * branch, calls become an intent for NotiService. The intent is sent with startForegroundService,
 * or used to stop the service. On the other branch, the "provider" argument is looked up through
 * CloudProviders, and the call works on that provider instance.
 */
package platform;

import android.content.Intent;
import android.support.v4.content.ContextCompat;

import com.jalvanor.scanner.MainActivity;
import com.jalvanor.scanner.NotiService;

import cloud.CloudProvider;
import cloud.CloudProviders;
import cloud.ConnectionListener;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * The handler of two channels, told apart by the int: 0 the foreground-service channel, which starts,
 * updates and stops NotiService; 1 the cloud channel, which connects a provider by its key and answers
 * when its sign-in ends, and tells whether one is connected.
 */
public class ChannelHandler implements MethodChannel.MethodCallHandler {
    private final MainActivity activity;
    /**
     * Only 0 selects the service branch; any other value goes to the cloud branch.
     */
    private final int channel;

    public ChannelHandler(MainActivity activity, int channel) {
        this.activity = activity;
        this.channel = channel;
    }

    @Override
    public void onMethodCall(MethodCall call, final MethodChannel.Result result) {
        if (channel == 0) {
            Intent intent = new Intent(activity, NotiService.class);
            // "start" and "update" both answer null once the foreground start is requested, not
            // when the notification appears.
            switch (call.method) {
                case "update":
                    intent.putExtra("update", true);
                    intent.putExtra("progress", (int) call.argument("progress"));
                    // fall through: an update carries the document too
                case "start":
                    intent.putExtra("docName", (String) call.argument("docName"));
                    intent.putExtra("docSize", (int) call.argument("docSize"));
                    ContextCompat.startForegroundService(activity, intent);
                    result.success(null);
                    break;
                case "stop":
                    // The answer is stopService's boolean, which is true when a running service
                    // was stopped.
                    result.success(activity.stopService(intent));
                    break;
                default:
                    result.notImplemented();
            }
            // This return keeps service-channel calls out of the provider lookup below.
            return;
        }
        CloudProvider provider = CloudProviders.get(activity, (String) call.argument("provider"));
        switch (call.method) {
            case "connect":
                // Each connect call replaces the provider's listener. Only the Result of the
                // latest connect is held by the provider, and it is answered once, with true or
                // false.
                provider.listener = new ConnectionListener() {
                    @Override
                    public void onConnected() {
                        result.success(true);
                    }

                    @Override
                    public void onConnectionFailed() {
                        result.success(false);
                    }
                };
                // connect returns before the sign-in ends, so nothing is answered here; the
                // listener answers later.
                provider.connect(activity);
                break;
            case "isConnected":
                result.success(provider.isConnected());
                break;
            default:
                result.notImplemented();
        }
    }
}
