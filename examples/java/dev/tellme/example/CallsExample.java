package dev.tellme.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.PowerManager;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app and sends the calls of the file named by -Dcalls, one a line:
 * "CHANNEL METHOD [JSON arguments]", or a host event: "@screenOff", "@screenOn",
 * "@pipModeChanged true|false", "@userLeaving", "@grant PERMISSION", "@deny PERMISSION",
 * "@rationale PERMISSION". Prints each reply, each call that the app makes to Dart and each
 * activity that it starts. Lines starting with # are skipped. -Dseed names a contacts file that
 * Seed loads into the provider first.
 */
@RunWith(RobolectricTestRunner.class)
public class CallsExample {
  @Test
  public void run() throws Exception {
    Host host = new Host(true);
    if (System.getProperty("seed") != null) {
      Seed.load(host.activity.getContentResolver(), Files.readString(Paths.get(System.getProperty("seed"))));
    }
    ShadowApplication application = shadowOf(host.activity.getApplication());
    PowerManager power = host.activity.getSystemService(PowerManager.class);
    for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
      line = line.trim();
      if (line.isEmpty() || line.startsWith("#")) continue;
      System.out.println("> " + line);
      String[] words = line.split("\\s+", 3);
      switch (words[0]) {
        case "@screenOff" -> shadowOf(power).setIsInteractive(false);
        case "@screenOn" -> shadowOf(power).setIsInteractive(true);
        case "@pipModeChanged" -> {
          boolean inPip = Boolean.parseBoolean(words[1]);
          ReflectionHelpers.setField(shadowOf(host.activity), "isInPictureInPictureMode", inPip);
          host.activity.onPictureInPictureModeChanged(inPip, host.activity.getResources().getConfiguration());
        }
        case "@userLeaving" -> host.controller.userLeaving();
        case "@grant" -> application.grantPermissions(words[1]);
        case "@deny" -> application.denyPermissions(words[1]);
        case "@rationale" -> shadowOf(host.activity.getPackageManager()).setShouldShowRequestPermissionRationale(words[1], true);
        default -> {
          Object arguments = words.length > 2 ? fromJson(new JSONTokener(words[2]).nextValue()) : null;
          System.out.println("  reply: " + host.call(words[0], words[1], arguments));
        }
      }
      for (String call : host.callsToDart) System.out.println("  to Dart: " + call);
      for (Intent started; (started = application.getNextStartedActivity()) != null; ) {
        System.out.println("  started: " + started);
      }
      host.callsToDart.clear();
    }
  }

  /**
   * JSON as the Flutter codec decodes it: maps, lists, whole numbers as Integer or Long, and a
   * "base64:..." string as the bytes of a Uint8List.
   */
  static Object fromJson(Object json) {
    if (json instanceof JSONObject object) {
      Map<String, Object> map = new HashMap<>();
      for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
        String key = keys.next();
        map.put(key, fromJson(object.opt(key)));
      }
      return map;
    }
    if (json instanceof JSONArray array) {
      List<Object> list = new ArrayList<>();
      for (int i = 0; i < array.length(); i++) list.add(fromJson(array.opt(i)));
      return list;
    }
    if (json instanceof Long value && value == value.intValue()) return value.intValue();
    if (json instanceof String text && text.startsWith("base64:")) return Base64.getDecoder().decode(text.substring(7));
    return json == JSONObject.NULL ? null : json;
  }
}
