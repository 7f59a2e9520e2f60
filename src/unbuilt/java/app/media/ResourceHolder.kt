/*
 * Serves many unrelated roles from one class: each constructor fills the slots with one layout and
 * tags it with kind. Methods cast the slots to the types their matching constructor stored, so
 * calling a method on a holder built by another constructor fails with a cast or null error. Only
 * get and release branch on kind; every other method assumes its own layout. The roles cover emoji
 * metadata indexing, EGL context handling, surface processor output wiring, audio recording
 * callbacks, action mode wrapping, transport event sending and export track bookkeeping.
 */
package app.media

import actions.ActionHolder
import android.content.Context
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.media.AudioTrack
import android.opengl.EGL14
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLSurface
import android.util.SparseArray
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.Surface
import androidx.lifecycle.b1_2
import androidx.lifecycle.d1_2
import androidx.lifecycle.e1_2
import androidx.lifecycle.x0_2
import androidx.lifecycle.z0_2
import callbacks.MultiCallback
import camera2.CameraExecutors
import camera2.CameraTask
import camera2.Check
import capture.CameraInputInfo
import capture.CaptureError
import capture.Checks
import capture.ImageSavedCallback
import capture.ProcessingException
import capture.Requirements
import capture.SurfaceRequestAction
import channels.Channels
import clock.Clock
import collect.ArrayFrozenList
import collect.FrozenIterator
import collect.FrozenList
import collections.ArrayStore
import collections.KeyedStore
import collections.SmallMap
import com.google.firebase.messaging.reporting.MessagingClientEventExtension
import common.MediaUtils
import compat.ExtendedMenuItem
import core.Logger
import core.Options
import coroutine.JobKey
import coroutine.Scope
import coroutine.ScopeJob
import data.Encoding
import data.Event
import data.Priority
import emoji.EmojiEntry
import emoji.EmojiNode
import encoder.EncodeException
import encoder.EncodedData
import encoder.EncodedDataCopy
import encoder.EncoderCallback
import encoder.OutputConfig
import errors.Errors
import events.ScheduleCallback
import export.PendingTask
import export.SampleExporter
import export.SequenceState
import export.TrackComposition
import extras.Extras
import extras.MutableExtras
import flatbuf.MetadataTable
import flows.Flows
import futures.FutureChains
import geometry.Transforms
import gl.GlErrors
import inject.InstanceProvider
import installing.LibraryInstaller
import io.flutter.embedding.engine.FlutterJNI
import java.io.File
import java.util.Locale
import java.util.Objects
import java.util.concurrent.Executor
import javax.crypto.Cipher
import jobs.CompletionHandler
import lambdas.SuspendBlock
import listeners.CompletionListener
import loading.SystemLibraryLoader
import menu.MenuImpl
import menu.MenuItemWrapper
import menu.MenuWrapper
import modes.ActionModeWrapper
import modes.BaseActionMode
import outputs.OutConfig
import plugin.ErrorTask
import plugin.ImageCaptureHost
import plugin.ImageCaptureProxy
import plugin.Replies
import processing.OutputMap
import processing.ProcessorHandle
import processing.ProcessorInput
import processing.StreamEdge
import processing.SurfaceOutputFunction
import recorder.ActiveRecording
import recorder.Closer
import recorder.EventConsumer
import recorder.Recorder
import results.ResultHandler
import runnables.DeferredTask
import runnables.RoutingListener
import scheduling.LazyProvider
import settings.SchedulerConfig
import source.TrackGroup
import store.EventStore
import streams.CameraHandle
import streams.Source
import support.Concat
import support.StateHolder
import support.Strings
import support.Tracker
import sync.SyncGuard
import tasks.TaskResult
import threads.MainThread
import tracks.TrackInfo
import transport.Destination
import transport.DestinationBuilder
import transport.EventBuilder
import transport.Payload
import transport.SendRequestBuilder
import transport.TransportClient
import work.WorkScheduler

/**
 * Holder with four untyped slots whose meaning depends on [kind].
 */
class ResourceHolder : EncoderCallback, CompletionListener, InstanceProvider, ImageSavedCallback {

    /**
     * Set exactly once by every constructor; get and release pick their branch from it, and the
     * other methods never read it.
     */
    @JvmField
    val kind: Int

    /**
     * Slots stay mutable because fail, success, transform and release overwrite them after
     * construction.
     */
    @JvmField
    var first: Any? = null

    @JvmField
    var second: Any? = null

    @JvmField
    var third: Any? = null

    @JvmField
    var fourth: Any? = null

    /**
     * Indexes flatbuffer emoji metadata: fourth keeps the typeface, first the table, second a char
     * array with two chars per entry, and third the root EmojiNode that every entry is put into.
     */
    constructor(typeface: Typeface?, metadataTable: MetadataTable) {
        kind = 19
        fourth = typeface
        first = metadataTable
        third = EmojiNode(1024)
        // Field 6 of the table is the vector of metadata entries; each entry keeps its first codepoint as two chars.
        val listField = metadataTable.offset(6)
        // A vector's element count sits where the stored relative offset, added to the field's own
        // position, points; an absent field counts as zero entries.
        val charCount: Int
        if (listField != 0) {
            val fieldPosition = listField + metadataTable.position
            val vectorPosition = metadataTable.buffer.getInt(fieldPosition) + fieldPosition
            charCount = metadataTable.buffer.getInt(vectorPosition)
        } else {
            charCount = 0
        }
        // Two chars per entry let Character.toChars write any codepoint, including a surrogate
        // pair, at index * 2; for example, entry 3 writes at offset 6, and a codepoint that needs
        // one char leaves the second char zero.
        second = CharArray(charCount * 2)
        // The count is read again from the same field 6, so entryCount equals charCount and the
        // loop stays inside the char array.
        val countField = metadataTable.offset(6)
        val entryCount: Int
        if (countField != 0) {
            val fieldPosition = countField + metadataTable.position
            val vectorPosition = metadataTable.buffer.getInt(fieldPosition) + fieldPosition
            entryCount = metadataTable.buffer.getInt(vectorPosition)
        } else {
            entryCount = 0
        }
        for (index in 0 until entryCount) {
            val entry = EmojiEntry(this, index)
            val item = entry.getItem()
            // Field 4 of an entry holds its codepoint; when the field is absent, codepoint 0 is
            // written.
            val codepointField = item.offset(4)
            Character.toChars(
                if (codepointField != 0) item.buffer.getInt(codepointField + item.position) else 0,
                second as CharArray,
                index * 2
            )
            val lengthItem = entry.getItem()
            // Field 16 is a vector whose length must be positive; a zero-length or missing vector
            // makes checkArgument reject the metadata.
            val lengthField = lengthItem.offset(16)
            val codepointsLength: Int
            if (lengthField != 0) {
                val fieldPosition = lengthField + lengthItem.position
                val vectorPosition = lengthItem.buffer.getInt(fieldPosition) + fieldPosition
                codepointsLength = lengthItem.buffer.getInt(vectorPosition)
            } else {
                codepointsLength = 0
            }
            Check.checkArgument(codepointsLength > 0, "invalid metadata codepoint length")
            val root = third as EmojiNode
            val lastItem = entry.getItem()
            val lastField = lastItem.offset(16)
            val lastLength: Int
            if (lastField != 0) {
                val fieldPosition = lastField + lastItem.position
                val vectorPosition = lastItem.buffer.getInt(fieldPosition) + fieldPosition
                lastLength = lastItem.buffer.getInt(vectorPosition)
            } else {
                lastLength = 0
            }
            // The entry is inserted from index 0 through its last index, length minus one; for
            // example, a vector of length 3 is put with end index 2.
            root.put(entry, 0, lastLength - 1)
        }
    }

    companion object {
        /**
         * eglGetError reports the last error of the calling thread and resets it, so this must run
         * right after the EGL call being checked. A non-success code is formatted in hex; for
         * example, 12300 becomes "op: EGL error: 0x300c".
         */
        @JvmStatic
        fun checkEglError(operation: String?) {
            val eglGetError = EGL14.eglGetError()
            // 12288 is EGL_SUCCESS
            if (eglGetError != 12288) {
                throw RuntimeException(
                    Strings.builder(operation, ": EGL error: 0x").append(Integer.toHexString(eglGetError)).toString()
                )
            }
        }
    }

    /**
     * Replies with the absolute path of the File in first to the handler in second; the TaskResult
     * itself is never read.
     */
    override fun onComplete(result: TaskResult?) {
        Replies.success((first as File).absolutePath, second as ResultHandler?)
    }

    /**
     * Overwrites the slots with a failure record: the fixed code "sqlite_error" in second, the
     * message in third and the details in fourth. first and kind stay as they were.
     */
    override fun fail(details: Any?, message: String?) {
        second = "sqlite_error"
        third = message
        fourth = details
    }

    /**
     * Links one output edge, the entry's value, to its consumer. It builds the input info from the
     * input resolution and from the crop, rotation and mirroring of the entry's OutConfig key.
     * Then it transforms the edge's surface future asynchronously into a SurfaceOutputFunction
     * result and hands the outcome to a MultiCallback that captures this holder and the edge.
     */
    fun sendSurfaceOutput(inputEdge: StreamEdge, entry: Map.Entry<*, *>) {
        val outputEdge = entry.value as StreamEdge
        Logger.d("SurfaceProcessorNode", "     -> outputEdge = $outputEdge")
        val size = inputEdge.streamSpec.getResolution()
        val rect = (entry.key as OutConfig).getCropRect()
        // The camera handle in second is passed only when the input edge carries a camera
        // transform; otherwise the input info gets null.
        val camera = if (inputEdge.hasCameraTransform) second as CameraHandle? else null
        val rotation = (entry.key as OutConfig).getRotationDegrees()
        val mirroring = (entry.key as OutConfig).isMirroring()
        val inputInfo = CameraInputInfo(size, rect, camera, rotation, mirroring)
        val format = (entry.key as OutConfig).getFormat()
        // This must be called on the main thread. A second call for the same output edge fails
        // checkState, because consumerLinked is set before the future chain starts.
        MainThread.check()
        outputEdge.checkNotClosed()
        Check.checkState(!outputEdge.consumerLinked, "Consumer can only be linked once.")
        outputEdge.consumerLinked = true
        val settableSurface = outputEdge.settableSurface
        FutureChains.addCallback(
            FutureChains.transformAsync(
                settableSurface.getSurfaceFuture(),
                SurfaceOutputFunction(outputEdge, settableSurface, format, inputInfo, null),
                CameraExecutors.directExecutor()
            ),
            MultiCallback(14, this, outputEdge, false),
            CameraExecutors.directExecutor()
        )
    }

    /**
     * Processes one audio sample for the recording in third on the Recorder in fourth. Every path
     * closes encodedData, including when writeAudioData throws.
     */
    @Throws(Exception::class)
    override fun onEncodedData(encodedData: EncodedData) {
        val recording = third as ActiveRecording?
        val recorder = fourth as Recorder
        if (recorder.audioState != 3) {
            // Before the muxer exists, audio is only buffered, and the muxer starts once pending
            // video data is present. Otherwise the sample waits in pendingAudioBuffer; while the
            // recording is stopping, it is dropped instead.
            if (recorder.mediaMuxer == null) {
                if (!recorder.recordingStopping) {
                    // A copy is enqueued because the original buffer is closed right after this
                    // branch.
                    recorder.pendingAudioBuffer.enqueue(EncodedDataCopy(encodedData))
                    if (recorder.pendingVideoData != null) {
                        Logger.d("Recorder", "Received audio data. Starting muxer...")
                        recorder.setupAndStartMediaMuxer(recording)
                    } else {
                        Logger.d("Recorder", "Cached audio data while we wait for video keyframe before starting muxer.")
                    }
                } else {
                    Logger.d("Recorder", "Drop audio data since recording is stopping.")
                }
                encodedData.close()
                return
            }
            // If writing throws, the buffer is still closed, and any close failure is attached as
            // suppressed so the write error is the one propagated.
            try {
                recorder.writeAudioData(encodedData, recording)
            } catch (e1: Throwable) {
                try {
                    encodedData.close()
                } catch (e2: Throwable) {
                    e1.addSuppressed(e2)
                }
                throw e1
            }
            encodedData.close()
            return
        }
        encodedData.close()
        Errors.fail("Audio is not enabled but audio encoded data is being produced.")
    }

    /**
     * Returns one wrapper per mode, found by identity among the wrappers in third. On a miss, a
     * new wrapper is created with the context in second and cached, so later callbacks for the
     * same mode reuse it.
     */
    fun getActionModeWrapper(mode: BaseActionMode?): ActionModeWrapper {
        @Suppress("UNCHECKED_CAST")
        val list = third as ArrayList<Any?>
        val size = list.size
        // The search is linear over the list; a null mode matches a wrapper whose wrapped value is
        // null.
        for (index in 0 until size) {
            val wrapper = list[index] as ActionModeWrapper?
            if (wrapper != null && wrapper.wrapped === mode) {
                return wrapper
            }
        }
        val wrapper = ActionModeWrapper(second as Context?, mode)
        list.add(wrapper)
        return wrapper
    }

    /**
     * Holds the LockObject in fourth for the whole lookup, so concurrent calls on the same holder
     * cannot both create a value for one key. The value under key in the store in first is kept
     * when modelClass.d returns true for it; in that case, a b1_2 factory also receives it through
     * d. Otherwise a new value is created with the extras in third plus the key stored under
     * d1_2.b.
     */
    fun getOrCreate(key: String?, modelClass: kotlin.jvm.internal.e_2): x0_2 {
        var viewModel: x0_2?
        synchronized(fourth as LockObject) {
            val store = first as e1_2
            viewModel = store.a.get(key) as x0_2?
            if (modelClass.d(viewModel)) {
                val factory = second as z0_2?
                if (factory is b1_2) {
                    factory.d(viewModel!!)
                }
            } else {
                val extras = MutableExtras(third as Extras?)
                extras.set(d1_2.b, key)
                val factory = second as z0_2
                // Factory entry points are tried in turn, from c with class and extras, to b with
                // modelClass.x and extras, to a with modelClass.x alone. The code moves on only on
                // AbstractMethodError; any other exception propagates and leaves the store
                // unchanged.
                viewModel = try {
                    factory.c(modelClass, extras)
                } catch (e1: AbstractMethodError) {
                    try {
                        factory.b(modelClass.x, extras)
                    } catch (e2: AbstractMethodError) {
                        factory.a(modelClass.x)
                    }
                }
                // The new value is stored first; any value it replaced then has a() invoked.
                val previous = store.a.put(key, viewModel!!) as x0_2?
                previous?.a()
            }
        }
        return viewModel!!
    }

    /**
     * Builds the path of the platform library file for "flutter", for example libflutter.so on
     * Android, inside the app's private "lib" directory; getDir creates that directory if it is
     * missing.
     */
    fun getLibraryFile(context: Context): File {
        second as SystemLibraryLoader
        val s = System.mapLibraryName("flutter")
        return File(context.getDir("lib", 0), s)
    }

    /**
     * Acts as a provider. Kind 16 resolves the four providers in its slots and builds a
     * WorkScheduler from the context, event store and config. Every other kind resolves an
     * executor, event store, scheduler and guard, and returns a new holder of kind 17 with them in
     * slot order.
     */
    override fun get(): Any? {
        when (kind) {
            16 -> {
                val context = (first as InstanceProvider).get() as Context?
                val eventStore = (second as InstanceProvider).get() as EventStore?
                val config = (third as LazyProvider).get() as SchedulerConfig?
                val clock = (fourth as InstanceProvider).get() as Clock?
                return WorkScheduler(context, eventStore, config, 5)
            }
            else -> {
                // The holder in third must itself be kind 16, so that its get yields a
                // WorkScheduler; otherwise the cast fails.
                val executor = (first as InstanceProvider).get() as Executor?
                val eventStore = (second as InstanceProvider).get() as EventStore?
                val scheduler = (third as ResourceHolder).get() as WorkScheduler?
                val guard = (fourth as InstanceProvider).get() as SyncGuard?
                return ResourceHolder(executor, eventStore, scheduler, guard, 17)
            }
        }
    }

    /**
     * Stores the latest audio output config on the Recorder in fourth, null included.
     */
    override fun onOutputConfigUpdate(config: OutputConfig?) {
        (fourth as Recorder).audioOutputConfig = config
    }

    /**
     * Returns true only when no sequence state in first still has trackCount -1 and each has added
     * exactly trackCount tracks; an empty list returns true.
     */
    fun allTracksAdded(): Boolean {
        val states = first as ArrayList<*>
        for (index in 0 until states.size) {
            if ((states[index] as SequenceState).trackCount == -1) {
                return false
            }
        }
        // This pass runs only after the first pass found every count set.
        for (index in 0 until states.size) {
            val state = states[index] as SequenceState
            if (state.trackCount != state.addedTracks.size) {
                return false
            }
        }
        return true
    }

    /**
     * Forwards the error to the consumer in second only while the Recorder in fourth has no
     * audioError; once one is recorded, further errors are ignored here.
     */
    override fun onEncodeError(error: EncodeException?) {
        if ((fourth as Recorder).audioError == null) {
            (second as EventConsumer).accept(error)
        }
    }

    fun log(format: String, vararg args: Any?) {
        // Locale.US keeps formatting independent of the device locale, so decimal separators and
        // digits stay the same everywhere; the message is passed on only when fourth is non-null.
        val message = String.format(Locale.US, format, *args)
        if ((fourth as Requirements?) != null) {
            FlutterJNI.a(message)
        }
    }

    /**
     * Binds the context in second, with the surface in third as both draw and read surface, on the
     * display in first for the calling thread; a false return goes to GlErrors.fail.
     */
    fun makeCurrent() {
        val display = first as EGLDisplay?
        val surface = third as EGLSurface?
        if (EGL14.eglMakeCurrent(display, surface, surface, second as EGLContext?)) {
            return
        }
        GlErrors.fail("eglMakeCurrent failed")
    }

    /**
     * Unbinds by making no surface and no context current, which leaves the display, context and
     * surface alive for a later makeCurrent.
     */
    fun releaseCurrent() {
        val display = first as EGLDisplay?
        val surface = EGL14.EGL_NO_SURFACE
        if (EGL14.eglMakeCurrent(display, surface, surface, EGL14.EGL_NO_CONTEXT)) {
            return
        }
        GlErrors.fail("eglMakeCurrent failed")
    }

    /**
     * Maps capture error codes 1 through 4 to fixed messages and any other code to a generic one.
     */
    override fun onError(exception: CaptureError) {
        val host = third as ImageCaptureHost
        fourth as ImageCaptureProxy
        val code = exception.code
        val message = when (code) {
            1 -> "An error occurred while attempting to save the captured image to a file."
            2 -> "The camera framework failed to fulfill the image capture request."
            3 -> "Image capture failed due to the camera being closed."
            4 -> "The ImageCapture use case was bound to an invalid camera by the Flutter camera plugin. If you see this error, please file an issue if you cannot find one that already exists: https://github.com/flutter/flutter/issues/."
            else -> "An unknown error has occurred while attempting to take a picture. Check the logs for more details."
        }
        // The message goes to the plugin's executor as an ErrorTask, and the exception itself goes
        // to the result handler in second, so both learn of the failure.
        host.plugin.executor.execute(ErrorTask(2, host, message))
        Replies.failure(exception, second as ResultHandler?)
    }

    /**
     * The mode wrapper is reused through getActionModeWrapper, but each click builds a new
     * MenuItemWrapper around the item, with the context in second.
     */
    fun onActionItemClicked(mode: BaseActionMode?, item: MenuItem?): Boolean {
        return (first as ActionMode.Callback).onActionItemClicked(
            getActionModeWrapper(mode),
            MenuItemWrapper(second as Context?, item as ExtendedMenuItem?)
        )
    }

    /**
     * Menus are wrapped once and cached in the SmallMap in fourth, keyed by the original menu, so
     * later callbacks for the same menu get the same wrapper.
     */
    fun onCreateActionMode(mode: BaseActionMode?, menu: Menu?): Boolean {
        val callback = first as ActionMode.Callback
        val wrapper = getActionModeWrapper(mode)
        val menus = fourth as SmallMap
        var wrappedMenu = menus.get(menu) as Menu?
        if (wrappedMenu == null) {
            wrappedMenu = MenuWrapper(second as Context?, menu as MenuImpl?)
            menus.put(menu, wrappedMenu)
        }
        return callback.onCreateActionMode(wrapper, wrappedMenu)
    }

    /**
     * Allows one exporter per track type in the SparseArray in second; adding a second one for a
     * type fails checkArgument instead of replacing the first.
     */
    fun addSampleExporter(trackType: Int, exporter: SampleExporter?) {
        @Suppress("UNCHECKED_CAST")
        val exporters = second as SparseArray<Any?>
        Checks.checkArgument(
            !MediaUtils.contains(exporters, trackType),
            "Exactly one SampleExporter can be added for each track type."
        )
        exporters.put(trackType, exporter)
    }

    /**
     * Kind 20 tears down EGL and releases the Surface in fourth; every other kind expects a
     * ProcessorHandle in first.
     */
    fun release() {
        when (kind) {
            20 -> {
                // EGL calls run only while a real display is held: the surface and context
                // belonging to the display are destroyed, then the thread's EGL state is released,
                // and the display is terminated last.
                if (!Objects.equals(first as EGLDisplay?, EGL14.EGL_NO_DISPLAY)) {
                    EGL14.eglDestroySurface(first as EGLDisplay?, third as EGLSurface?)
                    EGL14.eglDestroyContext(first as EGLDisplay?, second as EGLContext?)
                    EGL14.eglReleaseThread()
                    EGL14.eglTerminate(first as EGLDisplay?)
                }
                (fourth as Surface?)?.release()
                // The slots are reset to EGL's no-display, no-context and no-surface values, so a
                // later release skips the EGL calls.
                first = EGL14.EGL_NO_DISPLAY
                second = EGL14.EGL_NO_CONTEXT
                third = EGL14.EGL_NO_SURFACE
                fourth = null
            }
            else -> {
                (first as ProcessorHandle).release()
                // After the processor is released, a PendingTask that captures this holder is
                // posted through MainThread rather than run inline.
                MainThread.post(PendingTask(this, 7))
            }
        }
    }

    /**
     * Builds a send request from the destination in first, the encoding in second and the
     * transformer in third. It turns the request into an event stamped with the client's event and
     * uptime clocks, then hands delivery to the scheduler's executor. Required values are checked
     * in this order: transportContext, encoding, backendName, priority, transportName. The first
     * null one ends in a failure call and a return, and nothing is scheduled.
     */
    fun sendEvent(event: Event?) {
        val callback = ScheduleCallback(28)
        val client = fourth as TransportClient
        val builder = SendRequestBuilder()
        val destination = first as Destination?
        if (destination != null) {
            builder.transportContext = destination
            builder.event = event
            builder.transportName = "FCM_CLIENT_EVENT_LOGGING"
            builder.transformer = third as com.google.firebase.c_2?
            builder.encoding = second as Encoding?
            val encoding = builder.encoding
            // Collects the names of absent required properties, each with a leading space, for the
            // failure message below; only the encoding is checked here.
            var missing = ""
            if (encoding == null) {
                missing = "" + " encoding"
            }
            if (missing.isEmpty()) {
                val context = builder.transportContext
                val transportName = builder.transportName
                val requestEvent = builder.event
                val requestEncoding = builder.encoding
                val scheduler = client.scheduler
                val priority = requestEvent.priority
                val destinationBuilder = DestinationBuilder()
                // Priority starts at DEFAULT, but the event's own priority then replaces it; a
                // null event priority is not defaulted and fails.
                destinationBuilder.priority = Priority.DEFAULT
                val backendName = context.getBackendName()
                if (backendName != null) {
                    destinationBuilder.backendName = backendName
                    if (priority != null) {
                        destinationBuilder.priority = priority
                        destinationBuilder.extras = context.getExtras()
                        val resolved = destinationBuilder.build()
                        val eventBuilder = EventBuilder()
                        eventBuilder.metadata = HashMap<String, String>()
                        eventBuilder.eventMillis = client.eventClock.getTime()
                        eventBuilder.uptimeMillis = client.uptimeClock.getTime()
                        if (transportName != null) {
                            eventBuilder.transportName = transportName
                            val payload = requestEvent.payload
                            // The payload must be a MessagingClientEventExtension; its bytes are
                            // wrapped with the request's encoding, and code is left null.
                            val bytes = (payload as MessagingClientEventExtension).toByteArray()
                            eventBuilder.payload = Payload(requestEncoding, bytes)
                            eventBuilder.code = null
                            val transportEvent = eventBuilder.build()
                            // The scheduler's executor receives a DeferredTask carrying the
                            // resolved destination, the ScheduleCallback and the built event.
                            scheduler.executor.execute(DeferredTask(scheduler, resolved, callback, transportEvent))
                            return
                        }
                        Requirements.fail("Null transportName")
                        return
                    }
                    Requirements.fail("Null priority")
                    return
                }
                Requirements.fail("Null backendName")
                return
            }
            Errors.failState("Missing required properties:" + missing)
            return
        }
        Requirements.fail("Null transportContext")
    }

    /**
     * Replaces whatever first held with the result.
     */
    override fun success(result: Any?) {
        first = result
    }

    override fun onFinished() {
        (first as androidx.concurrent.futures.k_2).a(null)
    }

    /**
     * Runs on the main thread. It builds one output StreamEdge per OutConfig into a fresh
     * OutputMap in third, sends the input's surface request to the processor in first, links every
     * output, and registers a Closer on the input edge. The name in fourth prefixes the log lines.
     */
    fun transform(input: ProcessorInput): OutputMap? {
        val processor = first as ProcessorHandle?
        MainThread.check()
        val prefix = Concat.join("[", fourth as String?, "] ")
        val processorName = processor.toString()
        val inputEdge = input.inputEdge
        Logger.d(
            "SurfaceProcessorNode",
            prefix + "SurfaceProcessorNode Transform (Processor=" + processorName + "\n   inputEdge = " + inputEdge
        )
        val outConfigs: List<*> = input.outConfigs
        val iterator = outConfigs.iterator()
        while (iterator.hasNext()) {
            Logger.d("SurfaceProcessorNode", "   outputConfig = " + (iterator.next() as OutConfig?))
        }
        // The map is rebuilt on every call, so outputs from an earlier transform no longer sit in
        // third.
        third = OutputMap()
        @Suppress("UNCHECKED_CAST")
        for (outConfig in outConfigs as List<OutConfig>) {
            val map = third as OutputMap
            val rect = outConfig.getCropRect()
            val rotation = outConfig.getRotationDegrees()
            val mirroring = outConfig.isMirroring()
            val sensorTransform = inputEdge.sensorTransform
            val inputCropRect = inputEdge.cropRect
            // Each output transform starts from a copy of the input's sensor transform and appends
            // the mapping from the crop rect onto the output size, with the config's rotation and
            // mirroring.
            val matrix = Matrix(sensorTransform)
            val cropTransform = Transforms.rectToRectMatrix(
                RectF(rect),
                Transforms.sizeToRectF(outConfig.getSize()),
                rotation,
                mirroring
            )
            matrix.postConcat(cropTransform)
            // The crop rect, rotated by the config's rotation, must have the output size's aspect
            // ratio, or checkArgument fails.
            Check.checkArgument(
                Transforms.matchesAspectRatio(
                    Transforms.rotateSize(rotation, Transforms.rectToSize(rect)),
                    outConfig.getSize()
                )
            )
            val outputCropRect: Rect
            // When the input crop must be respected, the input crop rect has to lie inside the
            // output crop rect, and it is mapped through the same crop transform and rounded.
            // Otherwise the output crop covers the whole output, for example 0,0,1280,720 for a
            // 1280x720 output.
            if (outConfig.shouldRespectInputCropRect()) {
                Check.checkArgument(
                    outConfig.getCropRect().contains(inputCropRect),
                    "Output crop rect " + outConfig.getCropRect() + " must contain input crop rect " + inputCropRect
                )
                outputCropRect = Rect()
                val mapped = RectF(inputCropRect)
                cropTransform.mapRect(mapped)
                mapped.round(outputCropRect)
            } else {
                val outputSize = outConfig.getSize()
                val width = outputSize.width
                val height = outputSize.height
                outputCropRect = Rect(0, 0, width, height)
            }
            val specBuilder = inputEdge.streamSpec.toBuilder()
            val size = outConfig.getSize()
            if (size != null) {
                specBuilder.resolution = size
                val spec = specBuilder.build()
                val targets = outConfig.getTargets()
                val format = outConfig.getFormat()
                // Rotation is the input's minus the config's, for example input 270 and config 90
                // give 180. Mirrored is true when exactly one of input and config mirrors, so two
                // mirrors cancel.
                val rotationDegrees = inputEdge.rotationDegrees - rotation
                val mirrored = inputEdge.mirroring != mirroring
                map.put(
                    outConfig,
                    StreamEdge(targets, format, spec, matrix, false, outputCropRect, rotationDegrees, -1, mirrored)
                )
                continue
            }
            // A config with no size triggers the failure call and returns null before any surface
            // request is sent, with third holding only the edges built so far.
            Requirements.fail("Null resolution")
            return null
        }
        // A ProcessingException while handing over the request is logged and swallowed, and the
        // outputs are still linked below.
        try {
            val request = inputEdge.createSurfaceRequest(second as CameraHandle?, true)
            // A processor that is already released gets no task; the request is told that no
            // surface will be provided.
            if (processor!!.released.get()) {
                request.willNotProvideSurface()
            } else {
                processor.execute(CameraTask(4, processor, request), SurfaceRequestAction(request, 1))
            }
        } catch (e: ProcessingException) {
            Logger.w("SurfaceProcessorNode", "Failed to send SurfaceRequest to SurfaceProcessor.", e)
        }
        // Each output is linked to its consumer and gets an invalidation listener that captures
        // this holder, the input edge and the entry.
        for (entry in (third as OutputMap).entries) {
            sendSurfaceOutput(inputEdge, entry)
            (entry.value as StreamEdge).addInvalidationListener(DeferredTask(this, inputEdge, entry, 17))
        }
        val outputs = third as OutputMap
        // The Closer holding the output map is registered on the input edge only after all outputs
        // are linked.
        val closer = Closer(outputs, 5)
        inputEdge.listeners.add(closer)
        return third as OutputMap
    }

    /**
     * Fills the slots in their natural order.
     */
    constructor(first: Any?, second: Any?, third: Any?, fourth: Any?, kind: Int) {
        this.kind = kind
        this.first = first
        this.second = second
        this.third = third
        this.fourth = fourth
    }

    /**
     * Takes fourth first; the Boolean only selects this overload and is never stored.
     */
    constructor(fourth: Any?, first: Any?, second: Any?, third: Any?, kind: Int, reordered: Boolean) {
        this.kind = kind
        this.fourth = fourth
        this.first = first
        this.second = second
        this.third = third
    }

    /**
     * Kind 7 holds a set, a library loader and an installer, and leaves fourth null; any other
     * kind gets empty stores and a SparseArray in all four slots.
     */
    constructor(kind: Int) {
        this.kind = kind
        when (kind) {
            7 -> {
                val loader = SystemLibraryLoader(25)
                val installer = LibraryInstaller()
                first = HashSet<Any?>()
                second = loader
                third = installer
            }
            else -> {
                first = ArrayStore()
                second = SparseArray<Any?>()
                third = KeyedStore()
                fourth = ArrayStore()
            }
        }
    }

    /**
     * Kind 12. When the scope's context holds a ScopeJob, a CompletionHandler carrying job and
     * this holder is registered on it; without one, nothing is registered.
     */
    constructor(instance: Scope, job: androidx.concurrent.futures.p_2?, exceptionHandler: SuspendBlock?) {
        kind = 12
        first = instance
        second = exceptionHandler
        third = Channels.create(Int.MAX_VALUE, null, null, 6)
        fourth = ActionHolder(4)
        (instance.getContext().get(JobKey.INSTANCE) as ScopeJob?)?.invokeOnCompletion(CompletionHandler(job, this))
    }

    /**
     * Kind 0, the layout getOrCreate expects. Each holder gets its own LockObject, so getOrCreate
     * serializes only calls made on the same holder.
     */
    constructor(store: e1_2, factory: z0_2, extras: Extras) {
        kind = 0
        first = store
        second = factory
        third = extras
        fourth = LockObject()
    }

    /**
     * Kind 8 keeps its four arguments in order.
     */
    constructor(source: Source, stateHolder: StateHolder, tracker: Tracker, callback: MultiCallback) {
        kind = 8
        first = source
        second = stateHolder
        third = tracker
        fourth = callback
    }

    /**
     * Only kind is set; all four slots stay null.
     */
    constructor(kind: Int, unused: Boolean) {
        this.kind = kind
    }

    /**
     * Kind 23, the layout that transform and release expect: processor in first, camera in second
     * and name in fourth, with third filled later by transform.
     */
    constructor(camera: CameraHandle?, processor: ProcessorHandle?, name: String?) {
        kind = 23
        second = camera
        first = processor
        fourth = name
    }

    /**
     * Kind 1. fourth is a flow over a SuspendBlock that captures this holder, and it is built
     * after the other three slots are filled.
     */
    constructor(provider: InstanceProvider, options: Options, job: ScopeJob) {
        kind = 1
        first = provider
        second = options
        third = job
        fourth = Flows.create(SuspendBlock(this, null, 3))
    }

    /**
     * Kind 10, the layout the action mode methods expect: callback in first, context in second,
     * wrapper list in third and menu cache in fourth.
     */
    constructor(context: Context?, callback: ActionMode.Callback?) {
        kind = 10
        second = context
        first = callback
        third = ArrayList<Any?>()
        fourth = SmallMap()
    }

    /**
     * Kind 15 keeps only the cipher, in second.
     */
    constructor(cipher: Cipher?) {
        kind = 15
        first = null
        second = cipher
        third = null
        fourth = null
    }

    /**
     * Kind 9. A null list becomes the shared empty list; otherwise first holds a copy of it made
     * by FrozenList.copyOf.
     */
    constructor(list: ArrayFrozenList?, firstTrack: TrackInfo?, secondTrack: TrackInfo?, thirdTrack: TrackInfo?) {
        kind = 9
        val copy: FrozenList
        if (list != null) {
            copy = FrozenList.copyOf(list)
        } else {
            val emptyIterator: FrozenIterator = FrozenList.EMPTY_ITERATOR
            copy = ArrayFrozenList.EMPTY
        }
        first = copy
        second = firstTrack
        third = secondTrack
        fourth = thirdTrack
    }

    /**
     * Kind 14 registers a routing listener that captures this holder on the track, with
     * notifications delivered on the handler kept in third; the listener is kept in fourth.
     */
    constructor(audioTrack: AudioTrack, callback: ActionHolder?) {
        kind = 14
        first = audioTrack
        second = callback
        val handler = MediaUtils.createHandler(null)
        third = handler
        val listener = RoutingListener(this)
        fourth = listener
        audioTrack.addOnRoutingChangedListener(listener, handler)
    }

    /**
     * Kind 21, the layout that allTracksAdded and addSampleExporter use: one SequenceState per
     * composition sequence in first, then three empty SparseArrays.
     */
    constructor(composition: TrackComposition) {
        kind = 21
        first = ArrayList<Any?>()
        for (index in 0 until composition.sequences.size) {
            @Suppress("UNCHECKED_CAST")
            (first as ArrayList<Any?>).add(SequenceState())
        }
        second = SparseArray<Any?>()
        third = SparseArray<Any?>()
        fourth = SparseArray<Any?>()
    }

    /**
     * Kind 2. third and fourth are new all-false arrays sized to the group's length, and flags is
     * kept as given, null included.
     */
    constructor(trackGroup: TrackGroup, flags: BooleanArray?) {
        kind = 2
        first = trackGroup
        second = flags
        val length = trackGroup.length
        third = BooleanArray(length)
        fourth = BooleanArray(length)
    }
}
