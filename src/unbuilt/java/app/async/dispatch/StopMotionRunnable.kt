/*
 * Runs one of three export steps chosen by kind, which each constructor fixes. Kind 0 hands a
 * render to a VideoRenderer. Kind 1 attaches a listener to a prepared transformer and queues an
 * ExportRunnable on BackgroundExecutor. Kind 2 prepares a stop-motion composition from the
 * configured frames and posts a StopMotionExport to the handler. The same fields hold different
 * things per kind, so run casts each one according to the constructor that filled it. Every kind
 * checks or passes on the shared cancelled flag and forwards resultRef and handler to the next
 * step.
 */
package app.async.dispatch

import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import androidx.lifecycle.s0_2
import composition.CompositionPlan
import concurrency.BackgroundExecutor
import concurrency.RenderSession
import f3.a0_2
import frames.RenderedFrame
import frames.StopMotionExport
import imaging.FrameDecoder
import imaging.FrameDimensions
import java.io.File
import java.io.FileOutputStream
import java.io.Serializable
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Intrinsics
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt
import logging.Logger
import m3.s1_2
import model.RenderOptions
import plugin.ContextHolder
import stopmotion.StopMotionConfig
import tasks.PostedTask
import videoeditor.PluginCallback
import x5.f0_2
import x5.g0_2
import x5.g2_2
import x5.h0_2
import x5.k0_2

class StopMotionRunnable : Runnable {
    /**
     * Set to 1, 2 or 0 by the first, second and third constructor, and never changed afterwards.
     */
    @JvmField val kind: Int
    @JvmField val payload: Any?
    @JvmField val extra: Any?
    @JvmField val resultRef: AtomicReference<Any?>
    @JvmField val callback: Any?
    @JvmField val context: Any?
    @JvmField val controller: Any?
    @JvmField val cancelled: AtomicBoolean
    /**
     * Holds an AtomicBoolean for kind 1, the output File for kind 2 and an AtomicReference for
     * kind 0, all of which are Serializable.
     */
    @JvmField val output: Serializable
    @JvmField val progress: Any?
    @JvmField val lifecycle: Any?
    @JvmField val handler: Handler
    /**
     * Holds onComplete for kind 1, onFailure for kind 2 and onDone for kind 0.
     */
    @JvmField val errorListener: Function1<*, *>

    /**
     * Kind 1 stores exportCancelled in output, file in progress and onComplete in errorListener;
     * run reads them back from those same fields.
     */
    constructor(
        plan: CompositionPlan?,
        transformerRef: Ref.ObjectRef<Any?>,
        resultRef: AtomicReference<Any?>,
        onError: Function1<*, *>,
        renderer: VideoRenderer,
        session: RenderSession,
        cancelled: AtomicBoolean,
        exportCancelled: AtomicBoolean,
        file: File,
        options: RenderOptions,
        handler: Handler,
        onComplete: Function1<*, *>
    ) {
        kind = 1
        payload = plan
        extra = transformerRef
        this.resultRef = resultRef
        callback = onError
        context = renderer
        controller = session
        this.cancelled = cancelled
        output = exportCancelled
        progress = file
        lifecycle = options
        this.handler = handler
        errorListener = onComplete
    }

    @Suppress("UNCHECKED_CAST")
    override fun run() {
        when (kind) {
            0 -> {
                val task = payload as ExportTask
                val renderer = context as VideoRenderer
                val options = lifecycle as RenderOptions
                val config = extra as RenderConfig
                val reference = callback as AtomicReference<Any?>
                val session = controller as RenderSession
                val reference1 = output as AtomicReference<Any?>
                val onProgress = progress as PluginCallback
                val onDone = errorListener as PluginCallback
                // Cancellation is checked once, before rendering starts. If it is set, the task is
                // cancelled and the renderer is never called.
                if (cancelled.get()) {
                    task.cancel()
                } else {
                    // The progress and done callbacks are wrapped in TaskCallback kinds 0 and 1,
                    // both bound to the same task.
                    renderer.render(
                        options, config, TaskCallback(0, task, onProgress), TaskCallback(1, task, onDone),
                        cancelled, handler, resultRef, reference, session, reference1
                    )
                }
            }
            1 -> {
                val plan = payload as CompositionPlan?
                val transformerRef = extra as Ref.ObjectRef<Any?>
                val onError = callback as Function1<Any?, Any?>
                val renderer = context as VideoRenderer
                val session = controller as RenderSession
                val exportCancelled = output as AtomicBoolean
                val file = progress as File
                val options = lifecycle as RenderOptions
                // A null plan does not throw; onError receives an IllegalStateException and no
                // export is queued.
                if (plan != null) {
                    val composition = plan.composition
                    val items = plan.items
                    val value = transformerRef.element
                    // An unset transformer aborts the step with an uninitialised-property error
                    // naming "transformer".
                    if (value == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("transformer")
                        throw NullPointerException()
                    }
                    val transformer = value as g2_2
                    val listener = CompositionListener(renderer, items)
                    transformer.i()
                    transformer.i.a(listener)
                    // resultRef is set to the items before the ExportRunnable is queued, so they
                    // are already there when that runnable starts.
                    resultRef.set(items)
                    BackgroundExecutor.execute(
                        ExportRunnable(
                            session, cancelled, exportCancelled, renderer, items, transformerRef, composition,
                            file, options, onError, handler, errorListener, resultRef
                        )
                    )
                } else {
                    onError.invoke(IllegalStateException("Failed to create composition"))
                }
            }
            else -> {
                val config = payload as StopMotionConfig
                val holder = context as ContextHolder
                val lifecycleOwner = lifecycle as s0_2
                val tempFiles = extra as ArrayList<File>
                val onProgress = callback as PluginCallback
                val outputFile = output as File
                val dispatcher = controller as ActionDispatcher
                val onSuccess = progress as PluginCallback
                val onFailure = errorListener as PluginCallback
                // Writes every frame as a JPEG into the cache, then builds an image-sequence composition from them.
                try {
                    // fps is rounded and floored at 1, so 12.4 gives 12 and 0.3 gives 1. The
                    // default frame duration for 12 fps is then 1,000,000 / 12, rounded to 83333
                    // microseconds.
                    var fps = config.fps.roundToInt()
                    if (fps < 1) {
                        fps = 1
                    }
                    val frameDurationUs = (1E06 / fps).roundToInt().toLong()
                    // Configured sizes are used only when both are positive; otherwise the first
                    // frame's dimensions are read. With an empty frame list that read throws
                    // inside the try and takes the failure path, and a missing reading falls back
                    // to 2.
                    var width = config.width ?: 0
                    var height = config.height ?: 0
                    val dimensions: FrameDimensions?
                    if (width > 0 && height > 0) {
                        dimensions = null
                    } else {
                        dimensions = FrameDecoder.readDimensions(config.frames[0].source)
                        width = dimensions?.width ?: 2
                        height = dimensions?.height ?: 2
                    }
                    if (width <= 0) {
                        width = 2
                    }
                    // Rounds down to an even size with a floor of 2, so 1081 gives 1080 and 1
                    // gives 2.
                    val outWidth = maxOf(2, width - width % 2)
                    if (height <= 0) {
                        height = 2
                    }
                    val outHeight = maxOf(2, height - height % 2)
                    val total = config.frames.size
                    val renderedFrames = ArrayList<RenderedFrame>()
                    config.frames.forEachIndexed { index, frame ->
                        if (cancelled.get()) {
                            // This return leaves run itself, because forEachIndexed is inline. A
                            // cancelled job builds no composition, posts neither success nor
                            // failure, and keeps the JPEGs already written listed in tempFiles.
                            return
                        }
                        val source = frame.source
                        // Rotation is passed only for the first frame, and only when its
                        // dimensions were read above.
                        val rotation = if (index == 0 && dimensions != null) dimensions.rotation else null
                        // A frame that cannot be decoded throws, and the catch below turns that
                        // into a failure post.
                        val bitmap = FrameDecoder.decodeScaled(source, outWidth, outHeight, rotation, 8)
                            ?: throw IllegalStateException(
                                "Failed to decode frame " + index + " (" + frame.source.describe() + ")"
                            )
                        // The timestamp plus the index keeps file names distinct within one run.
                        val frameFile = File(
                            holder.context.cacheDir,
                            "stopmotion_frame_" + System.currentTimeMillis() + "_" + index + ".jpg"
                        )
                        // use closes the stream even if compress throws; the bitmap is recycled
                        // once its JPEG is written.
                        FileOutputStream(frameFile).use { stream ->
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, stream)
                        }
                        bitmap.recycle()
                        // Each file is added to the shared list under the list's own lock, and
                        // only after its JPEG exists.
                        synchronized(tempFiles) {
                            tempFiles.add(frameFile)
                        }
                        renderedFrames.add(RenderedFrame(frameFile, frame.durationUs ?: frameDurationUs))
                        // Progress covers 0..0.2 for this phase. With 10 frames, the fifth reports
                        // 5 / 10 * 0.2 = 0.1 and the last reports 0.2.
                        onProgress.invoke((index + 1).toDouble() / total * 0.2)
                    }
                    val fit = config.fit
                    // "stretch" gives 2, "cover" gives 1, and any other value, null included,
                    // gives 0.
                    val layout = if (fit == "stretch") 2 else if (fit == "cover") 1 else 0
                    val presentation = s1_2.g(outWidth, outHeight, layout)
                    val effects = k0_2(emptyList(), listOf(presentation))
                    val items = renderedFrames.map { frame ->
                        val builder = a0_2()
                        builder.b = Uri.fromFile(frame.file)
                        builder.c = "image/jpeg"
                        // Integer division converts to milliseconds, floored at 1, so 83333
                        // microseconds gives 83 ms and anything under 1000 gives 1 ms.
                        var durationMs = frame.durationUs / 1000
                        if (durationMs < 1L) {
                            durationMs = 1L
                        }
                        builder.b(durationMs)
                        val mediaItem = builder.a()
                        val itemBuilder = f0_2(mediaItem)
                        // fps is at least 1 here, so this always receives true.
                        i0.d_2.h(fps > 0)
                        itemBuilder.e = fps
                        itemBuilder.f = effects
                        g0_2(itemBuilder)
                    }
                    val trackTypes = setOf(2)
                    val sequenceBuilder = s5.y_2(trackTypes)
                    (sequenceBuilder.y_3 as wb.l0_2).c(items)
                    val sequence = h0_2(sequenceBuilder)
                    val composition = x5.p_2(listOf(sequence)).a()
                    val export = StopMotionExport(
                        cancelled, lifecycleOwner, holder, config, composition, outputFile, handler, resultRef,
                        dispatcher, onSuccess, onFailure
                    )
                    // The composition goes to StopMotionExport on the handler together with
                    // onSuccess and onFailure; this step never calls onSuccess itself.
                    handler.post(export)
                } catch (e: Exception) {
                    // Any exception during preparation is logged, lifecycleOwner.b() is called,
                    // and onFailure receives the exception through a PostedTask on the handler.
                    // JPEGs already written stay listed in tempFiles.
                    Logger.error("ProVideoEditor-Renderer", "Stop-motion preparation failed: " + e.message)
                    lifecycleOwner.b()
                    handler.post(PostedTask(16, onFailure, e))
                }
            }
        }
    }

    /**
     * This kind 2 constructor sets up stop-motion preparation; the dispatcher is only passed on to
     * StopMotionExport.
     */
    constructor(
        config: StopMotionConfig,
        holder: ContextHolder,
        handler: Handler,
        lifecycleOwner: s0_2,
        cancelled: AtomicBoolean,
        tempFiles: ArrayList<File>,
        onProgress: PluginCallback,
        outputFile: File,
        resultRef: AtomicReference<Any?>,
        dispatcher: ActionDispatcher,
        onSuccess: PluginCallback,
        onFailure: PluginCallback
    ) {
        kind = 2
        payload = config
        context = holder
        this.handler = handler
        lifecycle = lifecycleOwner
        this.cancelled = cancelled
        extra = tempFiles
        callback = onProgress
        output = outputFile
        this.resultRef = resultRef
        controller = dispatcher
        progress = onSuccess
        errorListener = onFailure
    }

    /**
     * In this kind 0 constructor, the two extra AtomicReference arguments reach render unchanged
     * alongside resultRef.
     */
    constructor(
        cancelled: AtomicBoolean,
        task: ExportTask,
        renderer: VideoRenderer,
        options: RenderOptions,
        config: RenderConfig,
        handler: Handler,
        resultRef: AtomicReference<Any?>,
        reference: AtomicReference<Any?>,
        session: RenderSession,
        reference1: AtomicReference<Any?>,
        onProgress: PluginCallback,
        onDone: PluginCallback
    ) {
        kind = 0
        this.cancelled = cancelled
        payload = task
        context = renderer
        lifecycle = options
        extra = config
        this.handler = handler
        this.resultRef = resultRef
        callback = reference
        controller = session
        output = reference1
        progress = onProgress
        errorListener = onDone
    }
}
