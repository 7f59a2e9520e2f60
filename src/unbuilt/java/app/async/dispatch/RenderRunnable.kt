/*
 * Runs up to three optional preparation passes over a render config on the calling thread, then
 * hands the resulting config to the handler as a StopMotionRunnable. Each pass produces a new copy
 * of the config, so later passes work on the output of earlier ones. The passes record the
 * temporary paths they create in shared Ref holders, which outlive this runnable. The cancel flag
 * is checked before the reverse and overlap passes but not before the HEVC pass, and the next step
 * is posted even after cancellation. Any Exception is instead posted as a FailureRunnable carrying
 * the cleanup task.
 */
package app.async.dispatch

import android.os.Handler
import app.log.RendererLog
import editor.ErrorCallback
import export.ExportGuard
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref
import model.RenderConfig
import model.Track
import model.TrackGroup
import app.analysis.CoroutineUtils

/** Runs HEVC pre-transcoding, reverse rendering and overlap rendering.
 * On completion posts the next pipeline step to the handler. On error, posts the exception. */
class RenderRunnable(
    val clipState: RenderConfig,
    val hasHevcPass: Boolean,
    val renderHelper: ClipPreRenderer,
    val transcodedNames: Ref.ObjectRef<Any?>,
    val hasReversePass: Boolean,
    val cancelFlag: AtomicBoolean,
    val reversedNames: Ref.ObjectRef<Any?>,
    val reverseCallback: ReverseProgressListener,
    val hasOverlapPass: Boolean,
    val overlapNames: Ref.ObjectRef<Any?>,
    val overlapCallback: OverlapProgressListener,
    val handler: Handler,
    val cleanupTask: TempFileCleaner,
    val onOverlap: RenderCompletion,
    val errorRef: AtomicReference<Any?>,
    val pendingRef: AtomicReference<Any?>,
    val editRef: ExportGuard,
    val resultRef: AtomicReference<Any?>,
    val onReverse: ErrorCallback,
    val errorCallback: ErrorCallback,
) : Runnable {
    override fun run() {
        try {
            // Reassigned after each pass, so the overlap pass sees clips that are already
            // transcoded and reversed rather than the original config.
            var clip = clipState
            // Step 1: Pre-transcode HEVC 10-bit clips and substitute the transcoded paths.
            if (hasHevcPass) {
                RendererLog.debug("ProVideoEditor-Renderer", "Pre-transcoding HEVC 10-bit videos...")
                // May be null; the sibling list is then empty and sparsePathMap below stays null.
                val siblings = clip.trackGroup
                val mainFlatUris = clip.clips.map { it.source }
                val mainPathMap = siblings?.tracks ?: emptyList()
                // Collects the sources of every clip on every sibling track, flattened into one
                // list.
                val allSiblingUris =
                    mainPathMap.flatMap { sibling ->
                        sibling.clips.map { it.source }
                    }
                // The list handed to transcoding is derived from both the sibling sources and the
                // main sources.
                val siblingFlatUris =
                    xe.w_2.L(
                        xe.w_2.P(
                            xe.w_2.D(allSiblingUris, mainFlatUris),
                        ),
                    )
                // The same source-to-path map is used below to remap both the main clips and the
                // sibling clips.
                val uriToPath = CoroutineUtils.transcodeSources(renderHelper.context, siblingFlatUris)
                // Only values accepted by the check against the "transcoded_" marker are kept in
                // transcodedNames.
                val transcoded = uriToPath.values.filter { uf.q_2.i(it as String, "transcoded_") }
                // Set before remapping, so if remapping throws, the list is already published when
                // the failure path runs.
                transcodedNames.element = transcoded
                if (transcoded.isNotEmpty()) {
                    RendererLog.info(
                        "Pre-transcoded ${(transcodedNames.element as List<*>).size} HEVC 10-bit videos to H.264",
                    )
                }
                // Substitute transcoded paths into the clips.
                val densePathMap =
                    clip.clips.map { clipDuration ->
                        ClipPreRenderer.remapClip(uriToPath, clipDuration)
                    }
                // Rebuilds each track with remapped clips, keeping the track's level, layout and
                // style and the group's three values unchanged.
                val sparsePathMap =
                    siblings?.let {
                        val audioClips =
                            it.tracks.map { track ->
                                Track(
                                    track.clips.map { c -> ClipPreRenderer.remapClip(uriToPath, c) },
                                    track.level,
                                    track.layout,
                                    track.style,
                                )
                            }
                        TrackGroup(audioClips, it.primaryValue, it.secondaryValue, it.timeValue)
                    }
                clip = clip.copy(densePathMap, sparsePathMap)
            }
            // Holds the clips after any HEVC substitution; the reverse pass reads these.
            val resultIds = clip.clips
            // Step 2: Pre-render reversed segments.
            if (hasReversePass && !cancelFlag.get()) {
                // Used only for the log message; for example, two reversed clips log "(2
                // clip(s))".
                val revCount = resultIds.count { it.reversed }
                RendererLog.debug("ProVideoEditor-Renderer", "Pre-rendering reversed segments ($revCount clip(s))")
                // Filled through PathCollector kind 0 while rendering, then published to
                // reversedNames once the call returns.
                val revPaths = ArrayList<Any?>()
                val revResults =
                    renderHelper.renderReversedSegments(
                        resultIds,
                        clip.preRenderFlag,
                        cancelFlag,
                        PathCollector(0, revPaths),
                        ActionDispatcher(reverseCallback, 1),
                    )
                reversedNames.element = revPaths
                clip = clip.copy(revResults)
                // Reports 1.0 explicitly after the pass, whatever the last value the progress
                // mapper produced.
                reverseCallback.invoke(1.0)
            }
            // Step 3: Pre-render overlap transitions on the current clips.
            if (hasOverlapPass && !cancelFlag.get()) {
                RendererLog.debug("ProVideoEditor-Renderer", "Pre-rendering overlap clip transitions")
                val overlapPaths = ArrayList<Any?>()
                val overlapResults =
                    renderHelper.renderOverlapTransitions(
                        clip.clips,
                        clip.preRenderFlag,
                        clip.transitionSettings,
                        cancelFlag,
                        PathCollector(1, overlapPaths),
                        ActionDispatcher(overlapCallback, 0),
                    )
                // The paths are published only after rendering returns, as with the reverse pass.
                overlapNames.element = overlapPaths
                clip = clip.copy(overlapResults)
                overlapCallback.invoke(1.0)
            }
            // Step 4: Post back to the handler to continue the pipeline.
            handler.post(
                StopMotionRunnable(
                    cancelFlag,
                    cleanupTask,
                    renderHelper,
                    clip,
                    onOverlap,
                    handler,
                    errorRef,
                    pendingRef,
                    editRef,
                    resultRef,
                    onReverse,
                    errorCallback,
                ),
            )
        } catch (e: Exception) {
            // The cleanup task travels with the failure so temporary files can be removed
            // alongside the error report.
            handler.post(
                FailureRunnable(cleanupTask, errorCallback, e, 0),
            )
        }
    }
}
