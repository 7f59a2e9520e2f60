/*
 * The Flutter handler wakes the screen briefly on a "wakeDevice" call. The class's other
 * callback behaviours, chosen by [type], stay out of the build (src/unbuilt).
 */
package app.wake

import android.content.Context
import android.os.PowerManager
import android.util.Log
import dev.tellme.app.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Shared callback implementation; [type] selects which behaviour runs against [target].
 */
class WakeDeviceHandler(val target: Any?, val type: Int) : MethodChannel.MethodCallHandler {

    /**
     * Any method other than "wakeDevice" is answered with notImplemented; "wakeDevice" always
     * reports success with null, whether or not the screen needed waking.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val activity: Context = target as MainActivity
        if (call.method == "wakeDevice") {
            val powerManager =
                activity.applicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager

            // Check if the screen is off (isInteractive becomes false when the screen is off or device is locked)
            if (!powerManager.isInteractive) {

                // Wake up the device for 3000ms
                val wakeLock = powerManager.newWakeLock(
                    PowerManager.SCREEN_DIM_WAKE_LOCK or
                            PowerManager.ACQUIRE_CAUSES_WAKEUP,
                    "tellme:notificationWakeLock"
                )
                // The timed acquire releases the lock by itself when the timeout ends, so no
                // release call is needed.
                wakeLock.acquire(3000L)
                Log.i("TellMe", "Screen waked up for notification")
            }
            result.success(null)
        } else {
            result.notImplemented()
        }
    }
}
