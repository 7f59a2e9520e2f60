package app.render

import android.media.MediaFormat
import java.io.File

/**
 * Encoded audio: its [format] and the file holding the encoded packets.
 */
internal data class AudioPreEncoded(
    val format: MediaFormat,
    val packetsFile: File,
)
