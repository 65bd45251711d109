/*
 * Checks both ways the plugin can be registered. With v2, FlutterHost attaches the plugin; with
 * v1, registerWith receives an anonymous Registrar that hands over the host as messenger and the
 * test activity. After either, the channel answers plain calls and the plugin listens for activity
 * results.
 */
package tencent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.PluginRegistry;

/** Jobs 1-3: both ways of registering the plugin, and the channel's plain answers. */
@RunWith(RobolectricTestRunner.class)
public class TencentPluginTest extends HostTest {

    @Test
    public void v2EmbeddingAnswersOnTheChannelUntilDetached() throws Exception {
        host.attach(plugin);
        // The platform version is "Android " plus the release string; an unknown method answers
        // with notImplemented, and the plugin itself is the registered listener.
        assertEquals("Android " + Build.VERSION.RELEASE, host.call("getPlatformVersion", null).get());
        assertEquals(FlutterHost.NOT_IMPLEMENTED, host.call("no_such_method", null).get());
        assertTrue(host.resultListeners.contains(plugin));

        // Detaching from the activity removes that listener.
        plugin.onDetachedFromActivity();
        assertTrue(host.resultListeners.isEmpty());
    }

    @Test
    public void v1EmbeddingRegistersThroughTheRegistrar() throws Exception {
        TencentPlugin.registerWith(new PluginRegistry.Registrar() {
            @Override
            public BinaryMessenger messenger() {
                return host;
            }

            @Override
            public Context context() {
                return activity.getApplicationContext();
            }

            @Override
            public Activity activity() {
                return activity;
            }

            @Override
            public PluginRegistry.Registrar addActivityResultListener(PluginRegistry.ActivityResultListener listener) {
                host.addActivityResultListener(listener);
                return this;
            }
        });
        assertEquals("Android " + Build.VERSION.RELEASE, host.call("getPlatformVersion", null).get());
        // The v1 path adds exactly one listener.
        assertEquals(1, host.resultListeners.size());

        // a WeChat result receiver is registered: a share's answer reaches Dart
        activity.sendBroadcast(new Intent("com.info_valley.plugin.tencent_plugin.wxapi.WXEntryActivity.Shared")
                .setPackage(activity.getPackageName()).putExtra("errCode", -2));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        MethodCall toDart = host.nextToDart();
        assertEquals("onWxShareResponse", toDart.method);
        assertEquals(args("errCode", -2), toDart.arguments);
    }
}
