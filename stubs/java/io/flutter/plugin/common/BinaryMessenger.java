// Stand-in for the Flutter engine's BinaryMessenger (the plugin's host is not served). The host
// implements it: it keeps the handler a channel registers, to hand Dart's calls in, and receives
// the calls the plugin sends back. Calls travel as MethodCall objects; there is no codec.
package io.flutter.plugin.common;

public interface BinaryMessenger {

    /**
     * Flutter registers a BinaryMessageHandler through setMessageHandler instead.
     */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    void send(String channel, MethodCall call);
}
