package app.render

import android.media.MediaFormat
import java.io.File

/**
 * Encoded audio: its [format] and the file holding the encoded packets.
 */
data class AudioPreEncodedCopy(
    val format: MediaFormat,
    val packetsFile: File
) {
    // Printed the same way as AudioPreEncoded.
    override fun toString(): String = "AudioPreEncoded(format=$format, packetsFile=$packetsFile)"
}
