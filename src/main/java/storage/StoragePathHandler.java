package storage;

import android.content.Intent;
import android.os.Environment;

import com.jalvanor.scanner.MainActivity;

import java.util.HashMap;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * The storage-path channel: "pickFolder" opens the system folder picker (request 3579), whose result
 * MainActivity sends to the pending call; "getStoragePath" gives the public folder of a type
 * (Documents, Pictures, ...), kept in the cache once found.
 */
public class StoragePathHandler implements MethodChannel.MethodCallHandler {
    public HashMap<String, String> cache;
    public MainActivity activity;
    public MethodChannel.Result pendingResult;
    public String pickedPath;

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "pickFolder":
                pendingResult = result;
                activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 3579);
                break;
            case "getStoragePath":
                String type = (String) call.arguments;
                if (!cache.containsKey(type)) {
                    cache.put(type, Environment.getExternalStoragePublicDirectory(type).getAbsolutePath());
                }
                result.success(cache.get(type));
                break;
            default:
                result.notImplemented();
        }
    }
}
