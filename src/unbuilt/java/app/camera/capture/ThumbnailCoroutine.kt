/*
 * Produces thumbnails for explicit timestamps and contains failures along the way. When a strategy
 * throws an ordinary exception, the message is logged under the thumbnail tag and the next
 * strategy is tried. The first strategy that returns supplies the list handed back. Because the
 * class implements a suspend function of CoroutineScope, callers can pass an instance straight to
 * withContext as its block.
 */
package app.camera.capture

import app.async.dispatch.ResultCallback
import app.log.RendererLog
import app.media2.MediaTaskHolder
import java.util.ArrayList
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/**
 * Generates thumbnails with the single-pass decoder, falling back to FrameExtractor
 * and then to MediaMetadataRetriever.
 */
class ThumbnailCoroutine(
    private val inputPath: String,
    private val timestamps: ArrayList<*>,
    private val holder: MediaTaskHolder,
    private val outputWidth: Int,
    private val outputHeight: Int,
    private val extension: String,
    private val outputFormat: String,
    private val jpegQuality: Int,
    private val reporter: ResultCallback,
) : suspend (CoroutineScope) -> List<*> {

    /**
     * The scope argument is not read. coroutineScope gives the single-pass attempt its own scope,
     * so everything started in it finishes or fails before this try ends.
     */
    override suspend fun invoke(scope: CoroutineScope): List<*> {
        return try {
            coroutineScope(
                SinglePassThumbnails(
                    timestamps,
                    inputPath,
                    holder,
                    outputHeight,
                    jpegQuality,
                    outputFormat,
                    extension,
                    outputWidth,
                    reporter,
                ),
            )
        } catch (cause: Exception) {
            // Cancellation is passed on to the caller and does not start the fallback chain.
            if (cause is CancellationException) throw cause
            RendererLog.warning(
                "ProVideoEditor-Thumbnail",
                "Single-pass decoder failed (" + cause.message + "), trying FrameExtractor",
            )
            try {
                // Every stage gets the same values, but positionally and in its own parameter
                // order. When editing, width, height, format and extension must be matched to each
                // callee.
                holder.extractWithFrameExtractor(
                    inputPath,
                    extension,
                    outputWidth,
                    outputFormat,
                    outputHeight,
                    jpegQuality,
                    timestamps,
                    reporter,
                )
            } catch (extractorCause: Exception) {
                if (extractorCause is CancellationException) throw extractorCause
                RendererLog.warning(
                    "ProVideoEditor-Thumbnail",
                    "FrameExtractor failed (" + extractorCause.message + "), falling back to MediaMetadataRetriever",
                )
                // The last stage has no catch, so its exception leaves invoke, cancellation
                // included. In generateThumbnails that exception reaches onError.
                withContext(
                    Dispatchers.IO,
                    MetadataRetrieverThumbnails(
                        inputPath,
                        timestamps,
                        holder,
                        outputHeight,
                        jpegQuality,
                        outputFormat,
                        extension,
                        outputWidth,
                        reporter,
                    ),
                )
            }
        }
    }
}
