/*
 * Reports the contacts permission status for a channel call, without ever requesting the
 * permission. The call's type argument chooses the read permission, the write permission, or both.
 * The reply is granted when every chosen permission is held. It is denied when the activity would
 * show a rationale for any of them, and notDetermined otherwise, including when no activity is
 * attached.
 */
package app.plugin2;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import channel.MethodHandler;

import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;

import logging.Logger2;

/**
 * Contacts read/write permission status. Responses: {@code granted |
 * denied | notDetermined}.
 */
public final class ContactsPermissionHandler extends MethodHandler {

    /**
     * Not assigned in this class; while it is null or yields no activity, the rationale check
     * cannot run and the reply is notDetermined.
     */
    public ActivityPluginBinding activityBinding;

    public ContactsPermissionHandler(Context context, ExecutorService executor) {
        super(context, executor);
    }

    @Override
    public final void handle(MethodCall call, MethodChannel.Result result) {
        String type = call.argument("type");
        List<String> permissions;
        switch (type) {
            case "read":
                permissions = Collections.singletonList(Manifest.permission.READ_CONTACTS);
                break;
            case "write":
                permissions = Collections.singletonList(Manifest.permission.WRITE_CONTACTS);
                break;
            case "readWrite":
                // With readWrite, both permissions must be held to count as granted; for example,
                // read granted and write not granted falls through to the rationale check.
                permissions = Arrays.asList(
                        Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
                break;
            default:
                Logger2.reject("Unknown permission type: " + type);
                return;
        }

        /* Already granted? */
        boolean allGranted = true;
        // Stops at the first permission that is not granted, so a fully granted set replies
        // without touching the activity.
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission)
                    != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
                break;
            }
        }
        if (allGranted) {
            reply(result, "granted");
            return;
        }

        Activity activity = activityBinding != null ? activityBinding.getActivity() : null;
        if (activity == null) {
            reply(result, "notDetermined");
            return;
        }

        /* Previously denied? */
        boolean denied = false;
        for (String permission : permissions) {
            // Android returns true here after the user has turned down an earlier request for this
            // permission, so one such permission is enough to report denied.
            if (activity.shouldShowRequestPermissionRationale(permission)) {
                denied = true;
                break;
            }
        }
        if (denied) {
            reply(result, "denied");
            return;
        }

        // A never-requested permission and one whose rationale is not shown look the same from
        // here.
        reply(result, "notDetermined");
    }
}
