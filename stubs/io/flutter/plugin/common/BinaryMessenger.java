// Stand-in for the Flutter engine's BinaryMessenger (no registry here serves the embedding jar):
// the Dart side's end of a channel, which the host implements.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Receives what the plugin sends to Dart on the channel. */
    void send(String channel, MethodCall call);

    /** Takes the handler that Dart's calls on the channel go to. */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);
}
