/*
 * Marks the export as started, then either releases everything at once if the run is already
 * cancelled or finished, or starts the transformer and posts a ProgressPoller to the main handler
 * to follow it. The finished flag is claimed with compareAndSet, so failure cleanup and onFailure
 * run at most once even if another path finishes first.
 */
package app.async.dispatch

import android.os.Handler
import export.ExportGuard
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref
import model.RenderConfig

/** Starts the transformer export unless cancelled or finished; on failure cleans up and reports the error. */
class TranscodeTask(
    val transformerSource: ExportGuard,
    val cancelled: AtomicBoolean,
    val finished: AtomicBoolean,
    val cleanupHelper: ClipPreRenderer,
    val tempFiles: List<String>,
    val transformerRef: Ref.ObjectRef<Any?>,
    val transformOptions: x5.p_2,
    val outputFile: File,
    val progressState: RenderConfig,
    val onFailure: lf.l_2,
    val mainHandler: Handler,
    val onSuccess: lf.l_2,
    val pendingResult: AtomicReference<Any?>,
) : lf.a_2 {
    override fun b(): Any? {
        // Set before the cancellation check, so it is true even when the task exits early.
        transformerSource.started.set(true)
        val wasCancelled = cancelled.get()
        // The early exit releases resources and temporary files but invokes neither onFailure nor
        // onSuccess.
        if (wasCancelled || finished.get()) {
            transformerSource.release()
            ClipPreRenderer.cleanup(tempFiles)
            return Unit
        }
        try {
            // A null holder throws here and is handled by the catch below like any other start
            // failure.
            val transformer = transformerRef.element
                ?: throw UninitializedPropertyAccessException("lateinit property transformer has not been initialized")
            (transformer as x5.g2_2).g(transformOptions, outputFile.absolutePath)
        } catch (e: Exception) {
            // Only the caller that flips finished from false to true cleans up and reports; others
            // just return.
            if (finished.compareAndSet(false, true)) {
                cancelled.set(true)
                transformerSource.release()
                ClipPreRenderer.cleanup(tempFiles)
                // The output file is removed only when the config has no outputPath.
                if (progressState.outputPath == null) outputFile.delete()
                onFailure.invoke(e)
            }
            return Unit
        }
        // The poller is posted only after g() returns without throwing, and it gets a freshly
        // created x5.p1_2.
        mainHandler.post(
            ProgressPoller(
                cancelled,
                transformerRef,
                x5.p1_2(),
                onSuccess,
                mainHandler,
                finished,
                transformerSource,
                cleanupHelper,
                pendingResult,
                progressState,
                outputFile,
                onFailure,
            ),
        )
        return Unit
    }
}
