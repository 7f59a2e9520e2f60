// Stand-in for the Flutter engine's host activity: on create it starts an engine, attaches it to
// this activity and lets the subclass configure it; on destroy it detaches and destroys it.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
  private FlutterEngine flutterEngine;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    flutterEngine = new FlutterEngine(this);
    flutterEngine.getPlugins().attachToActivity(this);
    configureFlutterEngine(flutterEngine);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    flutterEngine.getPlugins().detachFromActivity();
    flutterEngine.destroy();
  }

  public FlutterEngine getFlutterEngine() {
    return flutterEngine;
  }

  public void configureFlutterEngine(FlutterEngine flutterEngine) {
  }
}
