package tencent;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;

import org.junit.Before;
import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * The plugin in its Android host: an activity and the Flutter host's part (FlutterHost).
 * The phone's other apps (WeChat, QQ) are played through Robolectric's package manager and the
 * intents that it records.
 */
public abstract class HostTest {
    protected Activity activity;
    protected FlutterHost host;
    /**
     * JUnit creates a new test instance per method, so every test gets a fresh plugin.
     */
    protected final TencentPlugin plugin = new TencentPlugin();

    @Before
    public void startHost() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        host = new FlutterHost(activity);
    }

    /**
     * Takes key, value pairs. An odd count throws ArrayIndexOutOfBoundsException, and a non-String
     * key throws ClassCastException.
     */
    protected static Map<String, Object> args(Object... keysAndValues) {
        Map<String, Object> args = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            args.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return args;
    }

    protected void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Only makes the package known to the shadow package manager. It declares no activities.
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    /** What next() gives, an activity start, waiting for it while a share's own thread gets there. */
    protected static <T> T await(Supplier<T> next) throws InterruptedException {
        // Makes 250 tries, 20 ms apart: about 5 seconds before the test fails.
        for (int i = 0; i < 250; i++) {
            T started = next.get();
            if (started != null) {
                return started;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no activity was started");
    }

    protected Intent awaitStarted() throws InterruptedException {
        // Reads starts recorded on the application. QQ's starts for a result are read from the
        // activity instead.
        return await(() -> shadowOf(activity.getApplication()).getNextStartedActivity());
    }
}
