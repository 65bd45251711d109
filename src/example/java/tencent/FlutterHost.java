package tencent;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Does the Flutter host's part for the example and the tests: the Dart end of the channels, and the
 * activity that the plugin is attached to, with its activity-result listeners.
 */
public class FlutterHost implements BinaryMessenger, ActivityPluginBinding {
    /**
     * This is the channel the plugin sets its handler on. call() reaches only this channel's
     * handler.
     */
    public static final String CHANNEL = "tencent_plugin";
    /**
     * Reply.get() returns this after notImplemented(), so tests can tell it apart from a real
     * answer.
     */
    public static final Object NOT_IMPLEMENTED = "notImplemented";

    /** What the plugin sent to Dart on the channel, in order. */
    public final BlockingQueue<MethodCall> toDart = new LinkedBlockingQueue<>();
    /**
     * This is copy-on-write, so a listener can be added or removed while deliverActivityResult is
     * iterating over the listeners.
     */
    public final List<PluginRegistry.ActivityResultListener> resultListeners = new CopyOnWriteArrayList<>();
    /**
     * These are keyed by channel. call() throws NullPointerException until attach() has set a
     * handler for CHANNEL.
     */
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();
    private final Activity activity;

    public FlutterHost(Activity activity) {
        this.activity = activity;
    }

    /** The v2 embedding: attaches the plugin to the engine, then to the activity. */
    public void attach(TencentPlugin plugin) {
        // This follows the v2 embedding's order: engine binding first, then activity binding. This
        // host serves as both the messenger and the activity binding.
        plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(activity.getApplicationContext(), this));
        plugin.onAttachedToActivity(this);
    }

    /** Dart calls method on the channel; the plugin's answer arrives in the returned Reply. */
    public Reply call(String method, Object arguments) {
        Reply reply = new Reply();
        // The handler runs on the calling thread. Its answer may come later from another thread,
        // which is why Reply queues it.
        handlers.get(CHANNEL).onMethodCall(new MethodCall(method, arguments), reply);
        return reply;
    }

    /** The next call the plugin sends to Dart, waiting for it a while. */
    public MethodCall nextToDart() throws InterruptedException {
        // Returns null if nothing arrives within 5 seconds, so a test fails on its assertion
        // instead of hanging.
        return toDart.poll(5, TimeUnit.SECONDS);
    }

    /** The host hands an activity result to the listeners, as Flutter's activity does. */
    public boolean deliverActivityResult(int requestCode, int resultCode, Intent data) {
        boolean handled = false;
        for (PluginRegistry.ActivityResultListener listener : resultListeners) {
            // Uses a non-short-circuit |=, so every listener sees the result even after one has
            // handled it. The result is true if any listener handled it.
            handled |= listener.onActivityResult(requestCode, resultCode, data);
        }
        return handled;
    }

    @Override
    public void send(String channel, MethodCall call) {
        // A message on any other channel is dropped, not queued.
        if (CHANNEL.equals(channel)) {
            toDart.add(call);
        }
    }

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    @Override
    public void addActivityResultListener(PluginRegistry.ActivityResultListener listener) {
        resultListeners.add(listener);
    }

    @Override
    public void removeActivityResultListener(PluginRegistry.ActivityResultListener listener) {
        resultListeners.remove(listener);
    }

    /** The plugin's answer to one call; as in Flutter, it must come on the main thread. */
    public static class Reply implements MethodChannel.Result {
        private final BlockingQueue<Object> answers = new LinkedBlockingQueue<>();

        /** The answer, waiting for it a while as the main looper runs; null when none came. */
        public Object get() throws InterruptedException {
            // Runs 250 rounds of 20 ms, about 5 seconds in all. Idling the main looper each round
            // runs answers the plugin posted to it.
            for (int i = 0; i < 250; i++) {
                ShadowLooper.idleMainLooper();
                Object answer = answers.poll(20, TimeUnit.MILLISECONDS);
                if (answer != null) {
                    return answer;
                }
            }
            return null;
        }

        private void answer(Object answer) {
            // An answer sent from a worker thread fails the test here instead of reaching Dart.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                throw new IllegalStateException("a reply to Dart must be sent on the main thread");
            }
            answers.add(answer);
        }

        @Override
        public void success(Object result) {
            answer(result);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            // An error becomes one string, e.g. "error 1: bad", and is compared like any answer.
            // The error details are dropped.
            answer("error " + errorCode + ": " + errorMessage);
        }

        @Override
        public void notImplemented() {
            answer(NOT_IMPLEMENTED);
        }
    }
}
