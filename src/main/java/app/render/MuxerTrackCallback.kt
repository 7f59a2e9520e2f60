/*
 * Adds a track to a MediaMuxer and starts the muxer once the first output format arrives. The
 * track index and the started flag live in Ref holders, so the caller reads the results from them.
 */
package app.render

import android.media.MediaFormat
import android.media.MediaMuxer
import kotlin.jvm.internal.Ref

/** Adds the track to [muxer] and starts it the first time a format arrives; later formats are ignored. */
internal class MuxerTrackCallback(
    private val trackIndex: Ref.IntRef,
    private val muxer: MediaMuxer,
    private val started: Ref.BooleanRef,
    private val kind: Int
) : (Any?) -> Any? {
    override fun invoke(format: Any?): Any? {
        // A non-MediaFormat argument throws here, before any state changes.
        format as MediaFormat
        // Every kind runs identical steps.
        when (kind) {
            0 -> {
                // A negative index means no track has been added yet, so the caller must seed it
                // below zero. Later formats skip this step, since MediaMuxer rejects addTrack once
                // it has started.
                if (trackIndex.element < 0) {
                    trackIndex.element = muxer.addTrack(format)
                    muxer.start()
                    started.element = true
                }
            }
            1 -> {
                if (trackIndex.element < 0) {
                    trackIndex.element = muxer.addTrack(format)
                    muxer.start()
                    started.element = true
                }
            }
            else -> {
                if (trackIndex.element < 0) {
                    trackIndex.element = muxer.addTrack(format)
                    muxer.start()
                    started.element = true
                }
            }
        }
        // Returning Unit lets the object fit the (Any?) -> Any? type.
        return Unit
    }
}
