/*
 * Stand-in for Flutter's messenger: channels by name, with the calls as objects, not bytes.
 */
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Sends a call from the Dart side to the channel's handler. */
    void invokeMethod(String channel, MethodCall call, MethodChannel.Result result);
}
