package dev.tellme.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.ContactsContract;

import dev.tellme.app.MainActivity;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;

import provider.ContactsProviderStandIn;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's part under Robolectric: installs the contacts provider stand-in, starts MainActivity
 * as the launcher would, sends the Dart
 * side's calls through the engine's messenger and waits for each reply, and keeps the calls that
 * the app makes to Dart.
 */
public final class Host {
  public final ActivityController<MainActivity> controller;
  public final MainActivity activity;
  public final DartExecutor dart;
  public final List<String> callsToDart = new ArrayList<>();

  /** Starts the app on a device with or without the picture-in-picture feature. */
  public Host(boolean pipFeature) {
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
      .setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, pipFeature);
    Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    dart = activity.getFlutterEngine().getDartExecutor();
    dart.dartSide = (channel, call) -> callsToDart.add(channel + " " + call.method + " " + Reply.json(call.arguments));
  }

  /** Sends one call and runs the main looper until its reply arrives. */
  public Reply call(String channel, String method, Object arguments) {
    Reply reply = new Reply();
    dart.callFromDart(channel, new MethodCall(method, arguments), reply);
    long deadline = System.currentTimeMillis() + 10_000;
    while (!reply.done) {
      if (System.currentTimeMillis() > deadline) throw new AssertionError("no reply to " + channel + " " + method);
      shadowOf(Looper.getMainLooper()).idle();
      Thread.onSpinWait();
    }
    shadowOf(Looper.getMainLooper()).idle();
    return reply;
  }
}
