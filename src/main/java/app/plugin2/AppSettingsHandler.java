/*
 * Answers a channel call by opening the system app-details settings screen for this app's own
 * package, then replying null once that screen has been started.
 */
package app.plugin2;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import channel.MethodHandler;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.concurrent.ExecutorService;

/** Opens the app's system settings page. */
public final class AppSettingsHandler extends MethodHandler {

    public AppSettingsHandler(Context context, ExecutorService executor) {
        super(context, executor);
    }

    @Override
    public final void handle(MethodCall call, MethodChannel.Result result) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        // The context is not necessarily an Activity, and Android requires this flag to start an
        // activity from a non-Activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Runnable openSettings = () -> { context.startActivity(intent); reply(result, null); };
        mainHandler.post(openSettings);
    }
}
