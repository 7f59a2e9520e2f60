package dev.tellme.app

import app.media3.PipActivity
import app.media3.PipPlugin
import app.wake.WakeDeviceHandler
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import plugin.ContactsPlugin

/** The app's activity: adds its plug-ins to the engine and answers the wake channel. */
class MainActivity : PipActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        flutterEngine.plugins.add(PipPlugin())
        flutterEngine.plugins.add(ContactsPlugin())
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "dev.tellme.app/wake")
            .setMethodCallHandler(WakeDeviceHandler(this, 0))
    }
}
