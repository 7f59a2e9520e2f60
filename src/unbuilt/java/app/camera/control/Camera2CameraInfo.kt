/*
 * Wraps a camera info object so callers can read its camera id and raw characteristic values, and
 * recovers such a wrapper from a generic CameraInfo through CameraInterop.unwrap.
 */
package app.camera.control

import android.hardware.camera2.CameraCharacteristics
import androidx.camera.core.CameraInfo
import camera2.CameraInfoImpl
import characteristics.CharacteristicsReader
import support.CameraInterop

class Camera2CameraInfo(@JvmField val impl: CameraInfoImpl) {
    @JvmField
    val cameraId: String

    /**
     * The id is read once at construction and kept in the field.
     */
    init {
        cameraId = impl.camera.id
    }

    fun getCharacteristic(key: CameraCharacteristics.Key<*>): Any? {
        return CharacteristicsReader.get(impl.characteristics, key)
    }

    companion object {
        @JvmStatic
        fun from(cameraInfo: CameraInfo): Camera2CameraInfo? {
            val camera2CameraInfo: Camera2CameraInfo? = CameraInterop.unwrap(
                cameraInfo,
                Camera2CameraInfo::class
            ) as Camera2CameraInfo?
            if (camera2CameraInfo != null) {
                return camera2CameraInfo
            }
            // When unwrapping yields nothing, the method returns null and does not throw, so
            // callers must check for null.
            com.google.firebase.c_2.j("Could not unwrap ", cameraInfo, " as Camera2CameraInfo!")
            return null
        }
    }
}
