// Stand-in for the Flutter engine's PluginRegistry (no registry here serves the embedding jar):
// the v1 embedding's registrar, which the host implements.
package io.flutter.plugin.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public interface PluginRegistry {

    interface Registrar {
        BinaryMessenger messenger();

        Context context();

        Activity activity();

        Registrar addActivityResultListener(ActivityResultListener listener);
    }

    interface ActivityResultListener {
        boolean onActivityResult(int requestCode, int resultCode, Intent data);
    }
}
