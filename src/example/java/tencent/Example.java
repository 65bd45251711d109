package tencent;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import io.flutter.plugin.common.MethodCall;

/**
 * The example: Flutter is not on these machines, so this does the host's part under Robolectric (the
 * Android host), attaches the plugin as Flutter's v2 embedding does, and calls it as Dart would.
 * Run with the README's example command; it is not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws InterruptedException {
        // Robolectric builds and resumes a plain activity. The plugin needs an activity to attach
        // to and to start other apps from.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FlutterHost host = new FlutterHost(activity);
        host.attach(new TencentPlugin());
        // Robolectric has no other app installed here, so the answers show what a phone without
        // WeChat or QQ gets.
        for (String method : new String[]{"getPlatformVersion", "is_installed_wx", "is_installed_qq"}) {
            System.out.println("Dart -> " + method + ": " + host.call(method, null).get());
        }
        // Calls the plugin makes to Dart on its own are only queued, so they are printed after the
        // replies.
        for (MethodCall call : host.toDart) {
            System.out.println("plugin -> Dart: " + call.method + " " + call.arguments);
        }
    }
}
