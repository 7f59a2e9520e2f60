/*
 * Groups several unrelated helpers behind one class, PluginHost, where the constructor's kind
 * number decides what the three untyped slots owner, state and extra hold. Each method casts those
 * slots back to the types its kind stored, so a method only works on a host built by the matching
 * constructor; on any other host it fails at the cast. The groups are: a speed-change time map,
 * SharedPreferences storage with encoded lists and doubles, a bitmap LRU cache that spills to a
 * weak cache, a shader-stage frame link, extractor sniffing, styled-attribute resolution, a
 * background fetch task registry, URL launching, video recording callbacks, network observation
 * and audio settings resolution. The companion holds a lazily built singleton, a shared executor
 * and a main-thread handler.
 */
package app.plugin

import android.app.Activity
import android.app.ActivityOptions
import android.content.ActivityNotFoundException
import android.content.ClipDescription
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.content.res.Resources
import android.content.res.TypedArray
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.opengl.GLES20
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.LocaleList
import android.os.Looper
import android.os.WorkSource
import android.text.TextUtils
import android.util.AttributeSet
import android.util.Log
import android.util.Rational
import android.util.TypedValue
import android.view.Surface
import android.view.View
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.media3.effect.R
import androidx.recyclerview.widget.RecyclerView
import apicall.ApiCalls
import appmodule.ContextModule
import audio.AudioProcessor
import audio.SizeUtils
import audio.SonicProcessor
import audio.SpeedProvider
import audioproc.SilenceSkippingProcessor
import binding.InstanceFactory
import bitmaps.BitmapReferenceCounter
import bridge.CallbackAdapter
import buckets.AudioSettingsBuilder
import buckets.Bucket
import callbacks.SystemCallbacks
import camcorder.AudioProfileProxy
import camera.CaptureException
import camera.Checks
import camera.ImageSavedCallback
import camera.OperationCancelledException
import camerautil.CameraHelpers
import camerautil.StateChecks
import camplugin.CameraSession
import camplugin.CaptureTimer
import camplugin.LocationCallback
import channel.ReplyHolder
import com.google.common.base.Joiner
import com.google.common.collect.ImmutableList
import com.google.common.collect.Lists
import common.ShaderProgram
import common.Support
import compat.Api34Impl
import concurrent.PendingFuture
import datasource.DataReader
import datastore.DataMapper
import daylight.DaylightState
import effect.FrameTask
import effect.InputFrameInfo
import effect.InputListener
import effect.OutputListener
import effect.OverlayMatrixProvider
import effect.ProcessingTaskExecutor
import effect.ProgramTask
import effect.ShaderProgramStage
import encoding.EncodeError
import encoding.EncodedData
import encoding.EncoderCallback
import encoding.EncoderTask
import encoding.OutputConfig
import exif.ExifData
import extraction.DefaultInput
import extraction.Extractor
import extraction.ExtractorsFactory
import flowops.MappingCollector
import fontres.FontXmlParser
import fonts.TypefaceLoader
import frame.GlObjectsProvider
import frame.TextureInfo
import frames.FrameConsumptionManager
import futures.ContextTask
import futures.FutureCallback
import futures.FutureChains
import gmscommon.Conditions
import gmsinternal.ResultForwarder
import gtasks.DirectExecutors
import gtasks.TaskSource
import inject.ValueProvider
import inputcontent.ContentInfoImpl
import io.flutter.plugins.urllauncher.WebViewActivity
import java.io.EOFException
import java.io.FileOutputStream
import java.io.IOException
import java.util.Arrays
import java.util.Collections
import java.util.Locale
import java.util.Objects
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import loader.ImageLoaderImpl
import locationapi.LocationTarget
import locreq.CurrentLocationRequest
import locreq.LocationRequestBuilder
import lru.SizedLruCache
import mediautil.CallbackTask
import mediautil.FrameSize
import mediautil.GlHelper
import mediautil.LongList
import mediautil.MediaUtil
import memcache.CacheEntry
import memcache.LruBitmapCache
import memcache.MemoryKey
import memcache.MemoryValue
import memcache.StrongMemoryCache
import memcache.WeakMemoryCache
import network.NetworkObserver
import network.NetworkObserverCallback
import org.xmlpull.v1.XmlPullParserException
import platform.Api36Impl
import prefs.KeyFilter
import prefs.ListEncoder
import prefs.PreferenceUtils
import prefs.PreferencesOptions
import prefs.SharedPreferencesApi
import prefs.StringListLookupType
import prefs.StringListResult
import progressive.MediaPeriodOutput
import progressive.UnrecognizedFormatException
import recording.AudioSpec
import recording.OutputTarget
import recording.Recorder
import recycler.RecyclerCallback
import replies.MessageSupport
import res.ContextHolder
import res.ResourceLoader
import statekit.StateDefaults
import statekit.StateSource
import streams.FetchEventStreamHandler
import tabs.TabsIntentBuilder
import tasks.CallbackRunnable
import time.Clock
import urls.ActivityMissingError
import urls.BrowserOptions
import urls.UrlLauncherApi
import urls.WebViewOptions
import widget.DrawableManager
import widget.Failures
import widget.FontCallback

/**
 * Shared holder whose meaning of [owner], [state] and [extra] depends on [kind].
 */
@Suppress("UNCHECKED_CAST")
class PluginHost(@JvmField val kind: Int) : StrongMemoryCache, NetworkObserver, SharedPreferencesApi, Flow<Any?>,
    UrlLauncherApi, EncoderCallback, FutureCallback, ContentInfoImpl, ImageSavedCallback, InstanceFactory,
    InputListener, OutputListener, ValueProvider {

    /**
     * First slot, set by the constructor. Examples: the Context for the preference, fetch and
     * styled-attribute methods, the ConnectivityManager for kind 6, the output-time array for kind
     * 18 and the producer stage for kind 25.
     */
    @JvmField
    var owner: Any? = null

    /**
     * Second slot. Examples: the input-time array for kind 18, the FrameConsumptionManager for
     * kind 25, the TypedArray for kind 23, the extractor chosen by extractStream for kind 8 and
     * the fetch stream handler that stopTask(null) clears.
     */
    @JvmField
    var state: Any? = null

    /**
     * Third slot. Examples: the speed array for kind 18, the LruBitmapCache for kind 5 and the
     * task config map for the default context branch. Some methods fill it lazily: drawFrames
     * stores a ShaderProgram, resolveFont a TypedValue and extractStream the current DefaultInput.
     */
    @JvmField
    var extra: Any? = null

    /**
     * Builds a piecewise map between media (input) time and playout (output) time. The three
     * parallel arrays describe one segment per index i: it starts at inputTimes[i] and
     * outputTimes[i] and runs at speeds[i]. For speed 2 from 0 with one change at 1,000,000, index
     * 1 holds input 1,000,000 and output MediaUtil.mediaToPlayoutDuration(1,000,000, 2).
     */
    constructor(speedProvider: SpeedProvider) : this(18) {
        val outputTimes = LongList()
        val inputTimes = LongList()
        val speeds = ArrayList<Float>()
        // The first segment always starts at 0 on both time lines, using the speed at time 0.
        var speed = speedProvider.getSpeed(0L)
        outputTimes.add(0L)
        inputTimes.add(0L)
        speeds.add(speed)
        var nextChange = speedProvider.getNextSpeedChangeTime(0L)
        // A zero or negative starting speed is rejected before any segment is measured.
        Checks.checkState(speed > 0.0f)
        var outputTime = 0L
        var lastChange = 0L
        // Walk every speed change and record where it lands on both time lines.
        while (nextChange != -9223372036854775807L) {
            // Change times must strictly increase, so a repeated or earlier change time fails
            // here.
            Checks.checkState(nextChange > lastChange)
            Checks.checkState(speed > 0.0f)
            // The finished segment is measured at the old speed, and only then is the speed at the
            // change time read. Reversing these two steps would measure each segment at the wrong
            // speed.
            outputTime += MediaUtil.mediaToPlayoutDuration(nextChange - lastChange, speed)
            speed = speedProvider.getSpeed(nextChange)
            outputTimes.add(outputTime)
            inputTimes.add(nextChange)
            speeds.add(speed)
            // The next change is looked up from the change just recorded, and the loop ends when
            // the provider returns the sentinel -9223372036854775807L.
            val following = speedProvider.getNextSpeedChangeTime(nextChange)
            lastChange = nextChange
            nextChange = following
        }
        // Only the first size elements of each LongList are copied, so the arrays are exactly as
        // long as the number of segments.
        owner = Arrays.copyOf(outputTimes.values, outputTimes.size)
        state = Arrays.copyOf(inputTimes.values, inputTimes.size)
        extra = speeds.toFloatArray()
    }

    /**
     * General constructor that sets all three slots directly. get() uses it to build a kind 27
     * host.
     */
    constructor(owner: Any?, state: Any?, extra: Any?, kind: Int) : this(kind) {
        this.owner = owner
        this.state = state
        this.extra = extra
    }

    /**
     * Kind 24 holds the spec, profile and rational that get() needs to resolve audio settings.
     */
    constructor(audioSpec: AudioSpec, audioProfile: AudioProfileProxy, rational: Rational) : this(24) {
        owner = audioSpec
        state = audioProfile
        extra = rational
    }

    constructor(stateSource: StateSource) : this(15) {
        owner = stateSource
        state = MessageSupport.newCounter(1)
        extra = MessageSupport.newHolder(StateDefaults.initial)
    }

    /**
     * Kind 4 tracks hidden RecyclerView children. Each set bit in the Bucket marks a raw child
     * position that is skipped, and the list's size is subtracted from the raw child count.
     */
    constructor(callback: RecyclerCallback) : this(4) {
        owner = callback
        state = Bucket()
        extra = ArrayList<Any?>()
    }

    /**
     * Kind 25 links a producer stage to a consumer through a FrameConsumptionManager, and the
     * executor passed in runs the tasks sent back to the producer. A stage linked to itself is
     * rejected at once.
     */
    constructor(
        glObjectsProvider: GlObjectsProvider,
        producer: ShaderProgramStage,
        consumer: ShaderProgramStage,
        taskExecutor: ProcessingTaskExecutor
    ) : this(25) {
        Checks.checkState(producer !== consumer, "Creating a self loop in the chain: %s", producer)
        owner = producer
        state = FrameConsumptionManager(glObjectsProvider, consumer, taskExecutor)
        extra = taskExecutor
    }

    /**
     * Only the factory is known at construction. extractStream later fills state with the chosen
     * extractor and extra with the current input.
     */
    constructor(extractorsFactory: ExtractorsFactory) : this(8) {
        owner = extractorsFactory
    }

    /**
     * Kind 23 resolves values from a styled TypedArray, usually made by obtainStyled.
     * recycleStyles releases the array once the caller is done with it.
     */
    constructor(context: Context, attrs: TypedArray) : this(23) {
        owner = context
        state = attrs
    }

    constructor(context: Context, locationManager: LocationManager) : this(14) {
        extra = DaylightState()
        owner = context
        state = locationManager
    }

    /**
     * The mode becomes the kind. Modes 11 and 26 get a resource holder or an overlay matrix
     * provider. Any other mode, including the 0 that getInstance passes, sets up the background
     * fetch registry and posts the AppLifecycle singleton to the main thread.
     */
    constructor(context: Context, mode: Int) : this(mode) {
        when (mode) {
            11 -> {
                val holder = ContextHolder(context, 9)
                owner = context
                state = holder
            }
            26 -> {
                owner = context
                state = OverlayMatrixProvider()
            }
            else -> {
                // Task configs keyed by task id. Every method that reads or changes the map
                // synchronizes on the map itself.
                extra = HashMap<String, TaskConfig>()
                owner = context
                getMainHandler().post(AppLifecycle.getInstance())
            }
        }
    }

    /**
     * Kind 6 registers its callback for internet-capable networks straight away, so events can
     * arrive before the constructor returns. shutdown unregisters the same callback object kept in
     * extra.
     */
    constructor(manager: ConnectivityManager, callbacks: SystemCallbacks) : this(6) {
        owner = manager
        state = callbacks
        val callback = NetworkObserverCallback(this)
        extra = callback
        manager.registerNetworkCallback(
            NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(),
            callback
        )
    }

    /**
     * Kind 5 keeps bitmaps that fit in a sized LRU and hands larger ones to the weak cache. The
     * LRU gets this host so it can report back to it.
     */
    constructor(weakMemoryCache: WeakMemoryCache, referenceCounter: BitmapReferenceCounter, maxSize: Int) : this(5) {
        owner = weakMemoryCache
        state = referenceCounter
        extra = LruBitmapCache(this, maxSize)
    }

    /**
     * The processor chain is the caller's processors followed by silence skipping and then Sonic.
     * With 2 processors given, the array has 4 slots, and indexes 2 and 3 hold the added pair.
     */
    constructor(audioProcessors: Array<AudioProcessor>) : this(29) {
        val silenceSkipping = SilenceSkippingProcessor()
        val sonic = SonicProcessor()
        val processors = arrayOfNulls<AudioProcessor>(audioProcessors.size + 2)
        owner = processors
        System.arraycopy(audioProcessors, 0, processors, 0, audioProcessors.size)
        state = silenceSkipping
        extra = sonic
        processors[audioProcessors.size] = silenceSkipping
        processors[audioProcessors.size + 1] = sonic
    }

    /**
     * Kind 2 pairs a single-thread executor, so background work runs in order, with a handler on
     * the main looper.
     */
    constructor(messagingService: io.flutter.plugins.firebase.messaging.a_2) : this(2) {
        extra = messagingService
        owner = Executors.newSingleThreadExecutor()
        state = Handler(Looper.getMainLooper())
    }

    constructor(
        recorder: Recorder,
        completer: CallbackToFutureAdapter.Completer<Any?>,
        output: OutputTarget
    ) : this(13) {
        extra = recorder
        owner = completer
        state = output
    }

    /**
     * Keys are gathered first and removed through one editor, so the map being iterated is never
     * changed during the loop. A key is removed when PreferenceUtils.isAllowed accepts it, and a
     * null allowList is passed on as a null set. apply() updates memory at once and writes to disk
     * in the background.
     */
    override fun clearWithPrefix(allowList: List<String>?, options: PreferencesOptions) {
        val preferences = getPreferences(options)
        val editor = preferences.edit()
        val all = preferences.all
        val keysToRemove = ArrayList<String>()
        for (key in all.keys) {
            if (PreferenceUtils.isAllowed(key, all[key], allowList?.toSet())) {
                keysToRemove.add(key)
            }
        }
        for (key in keysToRemove) {
            editor.remove(key)
        }
        editor.apply()
    }

    /**
     * Entries with null values are left out. Every other allowed value passes through
     * PreferenceUtils.decode, which may turn prefixed strings back into lists or doubles.
     */
    override fun getAllValues(allowList: List<String>?, options: PreferencesOptions): Map<String, Any?> {
        val all = getPreferences(options).all
        val result = HashMap<String, Any?>()
        for (entry in all.entries) {
            if (PreferenceUtils.isAllowed(entry.key, entry.value, allowList?.toSet())) {
                val value = entry.value
                if (value != null) {
                    result[entry.key] = PreferenceUtils.decode(value, extra as ListEncoder)
                }
            }
        }
        return result
    }

    @Throws(IOException::class)
    override fun setStringList(key: String, value: List<String>, options: PreferencesOptions) {
        // The constant prefix marks the stored string as an encoded list. getStringList and
        // getTypedValue test for this prefix when reading it back.
        val encoded = "VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu" + (extra as ListEncoder).encode(value)
        getPreferences(options).edit().putString(key, encoded).apply()
    }

    /**
     * Returns only the keys that PreferenceUtils.isAllowed accepts. When allowList is null, it is
     * passed on as a null set.
     */
    override fun getKeys(allowList: List<String>?, options: PreferencesOptions): List<String> {
        val allEntries = getPreferences(options).all
        return allEntries.filterKeys { key ->
            PreferenceUtils.isAllowed(key, allEntries[key], allowList?.toSet())
        }.keys.toList()
    }

    /**
     * A bitmap larger than the whole LRU capacity is never put in it. Any entry already stored
     * under the key is removed, and only when no entry was removed is the bitmap stored in the
     * weak cache. With an 8 MB bitmap and a 4 MB limit, the bitmap goes to the weak cache, or is
     * simply evicted from the LRU.
     */
    @Synchronized
    override fun cacheBitmap(key: MemoryKey, bitmap: Bitmap, isSampled: Boolean) {
        val size = SizeUtils.allocationByteCount(bitmap)
        val cache: SizedLruCache = extra as LruBitmapCache
        // The limit is read under the cache's own lock, separate from this host's monitor.
        val maxSize = synchronized(cache.lock) { cache.maxSize }
        if (size > maxSize) {
            if ((extra as LruBitmapCache).remove(key) as CacheEntry? == null) {
                (owner as WeakMemoryCache).set(key, bitmap, isSampled, size)
            }
            return
        }
        (state as BitmapReferenceCounter).increment(bitmap)
        (extra as LruBitmapCache).put(key, CacheEntry(bitmap, isSampled, size))
    }

    /**
     * The consumer side is flushed first, then the producer is asked through a ProgramTask to
     * flush as well, on the executor.
     */
    @Synchronized
    override fun onFlush() {
        (state as FrameConsumptionManager).onFlush()
        val executor = extra as ProcessingTaskExecutor
        val producer = owner as ShaderProgramStage
        Objects.requireNonNull(producer)
        executor.submit(ProgramTask(producer, 0), true)
    }

    override fun getNullValue(): Any? {
        return null
    }

    /**
     * A value counts as a list only if it has the list prefix and that prefix is not followed by
     * '!'. Elements that are not Strings are dropped. The result is null when the key is missing,
     * the prefix does not match or decoding gives null.
     */
    override fun getStringList(key: String, options: PreferencesOptions): ArrayList<String>? {
        val preferences = getPreferences(options)
        if (preferences.contains(key)) {
            val value = preferences.getString(key, "")!!
            if (value.startsWith("VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu") &&
                !value.startsWith("VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu!")
            ) {
                val decoded = PreferenceUtils.decode(preferences.getString(key, ""), extra as ListEncoder) as List<*>?
                if (decoded != null) {
                    val result = ArrayList<String>()
                    for (item in decoded) {
                        if (item is String) {
                            result.add(item)
                        }
                    }
                    return result
                }
            }
        }
        return null
    }

    override fun getBool(key: String, options: PreferencesOptions): Boolean? {
        val preferences = getPreferences(options)
        return if (preferences.contains(key)) preferences.getBoolean(key, true) else null
    }

    /**
     * The '!' form must be tested first, because it also begins with the plain list prefix. Only
     * JSON_ENCODED returns the raw string; the other two outcomes carry null.
     */
    override fun getTypedValue(key: String, options: PreferencesOptions): StringListResult? {
        val preferences = getPreferences(options)
        if (!preferences.contains(key)) return null
        val preferenceValue = preferences.getString(key, "")!!
        if (preferenceValue.startsWith("VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu!")) {
            return StringListResult(preferenceValue, StringListLookupType.JSON_ENCODED)
        }
        if (preferenceValue.startsWith("VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu")) {
            return StringListResult(null, StringListLookupType.PLATFORM_ENCODED)
        }
        return StringListResult(null, StringListLookupType.UNEXPECTED_STRING)
    }

    /**
     * The stored string goes through PreferenceUtils.decode and is cast to Double. setDouble
     * writes the value with its own prefix for this purpose.
     */
    override fun getDouble(key: String, options: PreferencesOptions): Double? {
        val preferences = getPreferences(options)
        if (preferences.contains(key)) {
            return PreferenceUtils.decode(preferences.getString(key, ""), extra as ListEncoder) as Double
        }
        return null
    }

    /**
     * Finishes a capture and resumes the coroutine waiting on state. If a color matrix is selected
     * and differs from the one already applied, the saved JPEG is redrawn through that matrix and
     * overwritten at quality 100. The ExifData object is created from the path before the
     * overwrite and saved after it.
     */
    override fun handleCapture(outputFileResults: OutputFileResults) {
        val continuation = state as CancellableContinuation<Boolean>
        val savedUri = outputFileResults.savedUri as Uri
        val session = owner as CameraSession
        val matrix = session.colorMatrix
        // Apply the selected color matrix to the saved JPEG before handing it on.
        if (matrix != null && session.appliedMatrix != matrix) {
            val exif = ExifData(Objects.requireNonNull(savedUri.path))
            val inputBitmap = BitmapFactory.decodeFile(savedUri.path)
            val outputBitmap =
                Bitmap.createBitmap(inputBitmap.width, inputBitmap.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(outputBitmap)
            val paint = Paint()
            // ColorMatrixColorFilter takes the matrix as a float array, so each value is
            // converted. The Android API expects 20 values.
            val values = session.colorMatrix!!.map { it.toDouble().toFloat() }.toFloatArray()
            paint.colorFilter = ColorMatrixColorFilter(values)
            canvas.drawBitmap(inputBitmap, 0f, 0f, paint)
            try {
                FileOutputStream(savedUri.path).use { out ->
                    outputBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
                }
                exif.saveAttributes()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        // With location enabled, LocationCallback takes over resuming the continuation. It gets
        // either the fetched location or null.
        val locationEnabled = session.locationOptions.enabled
        if (locationEnabled) {
            val onLocation = LocationCallback(outputFileResults, extra as LocationTarget, continuation)
            if (locationEnabled) {
                val activity = session.activity
                if (androidx.lifecycle.f0_2.d(activity, "android.permission.ACCESS_FINE_LOCATION") == 0) {
                    val locationClient = session.fusedLocationClient
                    val cancellationToken = session.cancellationSource.token
                    val requestBuilder = LocationRequestBuilder()
                    // Priority 100 is validated and then set on the builder, and the request is
                    // built from the builder's priority.
                    Support.validatePriority(100)
                    requestBuilder.priority = 100
                    val priority = requestBuilder.priority
                    val workSource = WorkSource(null as WorkSource?)
                    val request =
                        CurrentLocationRequest(10000L, 0, priority, Long.MAX_VALUE, false, 0, workSource, null)
                    // A token that is already cancelled is rejected before the call is made.
                    if (cancellationToken != null) {
                        Conditions.checkArgument(
                            !cancellationToken.task.isComplete(),
                            "cancellationToken may not be already canceled"
                        )
                    }
                    val callBuilder = ApiCalls.builder()
                    callBuilder.runner = CallbackTask(22, request, cancellationToken, false)
                    callBuilder.methodKey = 2415
                    var task = locationClient.execute(0, callBuilder.build())
                    // When a token exists, the location task's result is forwarded into a
                    // TaskSource tied to that token. The listener is then attached to the source's
                    // task instead of the original one.
                    if (cancellationToken != null) {
                        val source = TaskSource(cancellationToken)
                        val forwarder = ResultForwarder(source)
                        task.continueWith(DirectExecutors.instance, forwarder)
                        task = source.task
                    }
                    task.addListener(CallbackAdapter(onLocation, 25))
                    return
                }
            }
            // Reached when the permission check fails, so the callback runs with no location.
            onLocation.invoke(null)
        } else {
            // The continuation is only resumed while it is still active, which skips one that was
            // already cancelled.
            if (continuation.isActive) {
                continuation.resumeWith(Result.success(true))
            }
        }
    }

    /**
     * The timer is cancelled on every call, but the BooleanRef lets only the first result send a
     * reply. An error is wrapped by MessageSupport.wrapError, and a success goes out as a
     * one-element list.
     */
    fun onResult(result: Result<Boolean>) {
        (owner as CaptureTimer).cancel()
        val replied = state as Ref.BooleanRef
        if (!replied.element) {
            replied.element = true
            val reply = (extra as ReplyHolder).reply
            val error = result.exceptionOrNull()
            if (error != null) {
                reply.reply(MessageSupport.wrapError(error))
            } else {
                reply.reply(listOf(result.getOrNull()))
            }
        }
    }

    /**
     * When no file name is given, the default file name is the package name plus "_preferences";
     * package a.b uses "a.b_preferences". Both paths open the file in private mode.
     */
    fun getPreferences(options: PreferencesOptions): SharedPreferences {
        val name = options.fileName
        val context = owner as Context
        return if (name == null) {
            context.getSharedPreferences("${context.packageName}_preferences", Context.MODE_PRIVATE)
        } else {
            context.getSharedPreferences(name, Context.MODE_PRIVATE)
        }
    }

    /**
     * Handles one fetch event. With no config, the scheduled job is cancelled. In the foreground,
     * the event goes to the stream handler with timeout false. When the app is terminated, the
     * task stops if stopOnTerminate is set, runs headless if a jobService exists, and otherwise is
     * finished and stopped.
     */
    fun processFetchEvent(task: FetchTask) {
        val context = owner as Context
        val taskId = task.taskId
        val config = getTaskConfig(taskId)
        if (config == null) {
            FetchTask.cancel(context, taskId, task.jobId)
            return
        }
        if (!AppLifecycle.getInstance().headless.get()) {
            // The stream handler may be null, for example after stopTask(null). In that case a
            // foreground event is dropped without a log.
            val callback = state as FetchCallback?
            if (callback != null) {
                val handler = callback as FetchEventStreamHandler
                val params = HashMap<String, Any>()
                params["timeout"] = false
                params["taskId"] = taskId
                val sink = handler.eventSink
                if (sink == null) {
                    Log.e(
                        "TSBackgroundFetch",
                        "FetchStreamHandler.onFetch mEventSink is null.  Cannot fire Dart callback"
                    )
                    return
                }
                // The Dart side receives a map with keys "timeout" and "taskId".
                sink.success(params)
            }
            return
        }
        val options = config.options
        if (options.stopOnTerminate) {
            Log.d("TSBackgroundFetch", "- Stopping on terminate")
            stopTask(taskId)
            return
        }
        if (options.jobService != null) {
            try {
                task.fireHeadlessEvent(context, config)
                return
            } catch (e: HeadlessTaskException) {
                Log.e("TSBackgroundFetch", "Headless task error: " + e.message)
                e.printStackTrace()
                return
            }
        }
        Log.w(
            "TSBackgroundFetch",
            "- BackgroundFetch event has occurred while app is terminated but there's no jobService configured to handle the event.  BackgroundFetch will terminate."
        )
        finishTask(taskId)
        stopTask(taskId)
    }

    /**
     * Composites the input frames into the output texture with alpha blending. The shader program
     * is created on the first call and kept in extra. If creation fails, the error is propagated
     * and nothing is drawn.
     */
    fun drawFrames(frames: ImmutableList<InputFrameInfo>, outputTexture: TextureInfo) {
        val matrixProvider = state as OverlayMatrixProvider
        if (extra as ShaderProgram? == null) {
            try {
                val program = ShaderProgram(
                    owner as Context,
                    R.raw.vertex_shader_transformation_es2,
                    R.raw.fragment_shader_alpha_scale_es2
                )
                extra = program
                program.setBufferAttribute("aFramePosition", GlHelper.normalizedCoordinateBounds())
                (extra as ShaderProgram).setFloatsUniform("uTexTransformationMatrix", GlHelper.identityMatrix())
            } catch (e: IOException) {
                Failures.propagate(e)
                return
            }
        }
        val fboId = outputTexture.fboId
        val height = outputTexture.height
        val width = outputTexture.width
        GlHelper.focusFramebuffer(fboId, width, height)
        // The output size must be set before transformationMatrix is called in the loop, because
        // each frame's matrix is computed against it.
        matrixProvider.outputSize = FrameSize(width, height)
        GlHelper.clearFocusedBuffers()
        val program = extra as ShaderProgram
        program.use()
        GLES20.glEnable(GLES20.GL_BLEND)
        // Color uses source-over blending, and alpha uses GL_ONE (1) for the source with
        // one-minus-source-alpha for the destination.
        GLES20.glBlendFuncSeparate(
            GLES20.GL_SRC_ALPHA,
            GLES20.GL_ONE_MINUS_SRC_ALPHA,
            1,
            GLES20.GL_ONE_MINUS_SRC_ALPHA
        )
        GlHelper.checkGlError()
        // Draw from the last frame to the first so the first frame ends up on top.
        for (index in frames.size - 1 downTo 0) {
            val frame = frames[index]
            val frameProgram = extra as ShaderProgram
            val texture = frame.texture
            frameProgram.setSamplerTexIdUniform(texture.texId, 0, "uTexSampler")
            frameProgram.setFloatsUniform(
                "uTransformationMatrix",
                matrixProvider.transformationMatrix(FrameSize(texture.width, texture.height), frame.settings)
            )
            // Every frame is drawn at full alpha scale, so only the textures' own alpha affects
            // blending.
            frameProgram.setFloatUniform("uAlphaScale", 1.0f)
            frameProgram.bindAttributesAndUniforms()
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
            GlHelper.checkGlError()
        }
        GLES20.glDisable(GLES20.GL_BLEND)
        GlHelper.checkGlError()
    }

    /**
     * The running FetchTask is finished first. Periodic configs stay registered; a one-shot config
     * is destroyed and removed from the map.
     */
    fun finishTask(taskId: String) {
        Log.d("TSBackgroundFetch", "- finish: $taskId")
        FetchTask.getTask(taskId)?.finish()
        val config = getTaskConfig(taskId)
        if (config != null && !config.isPeriodic()) {
            config.destroy(owner as Context)
            synchronized(extra as HashMap<String, TaskConfig>) {
                (extra as HashMap<String, TaskConfig>).remove(taskId)
            }
        }
    }

    /**
     * Maps an input (media) time to playout time. The segment index comes from
     * MediaUtil.binarySearchFloor over the input starts. The result is that segment's output start
     * plus the playout duration of the offset at the segment's speed. For arrays [0, 1,000,000]
     * with speeds [2, 1], if the search picks index 1 for 1,500,000, the result is outputTimes[1]
     * plus the playout of 500,000 at speed 1.
     */
    fun interpolatePosition(timeUs: Long): Long {
        val inputTimes = state as LongArray
        // The sentinel and Long.MIN_VALUE are rejected, and the next check also rejects any
        // negative time.
        Checks.checkArgument(timeUs != -9223372036854775807L && timeUs != Long.MIN_VALUE)
        Checks.checkArgument(timeUs >= 0L)
        val index = MediaUtil.binarySearchFloor(inputTimes, timeUs, true)
        val outputStart = (owner as LongArray)[index]
        return MediaUtil.mediaToPlayoutDuration(timeUs - inputTimes[index], (extra as FloatArray)[index]) + outputStart
    }

    /**
     * Turns a visible index into a raw child index. When findChildPosition returns -1,
     * ViewGroup.getChildAt returns null.
     */
    fun getVisibleChildAt(index: Int): View? {
        val offset = findChildPosition(index)
        return ((owner as RecyclerCallback).recyclerView as RecyclerView).getChildAt(offset)
    }

    /**
     * Visible count is the raw child count minus the number of entries in the hidden list.
     */
    fun getVisibleChildCount(): Int {
        return ((owner as RecyclerCallback).recyclerView as RecyclerView).childCount - (extra as ArrayList<*>).size
    }

    /**
     * A resource id is resolved through ResourceLoader first. If there is no id, or the loader
     * returns null, the TypedArray's own value is used, which covers inline colors.
     */
    fun resolveColorStateList(index: Int): ColorStateList? {
        val styledAttributes = state as TypedArray
        if (styledAttributes.hasValue(index)) {
            val resourceId = styledAttributes.getResourceId(index, 0)
            if (resourceId != 0) {
                val colorList = ResourceLoader.getColorStateList(owner as Context, resourceId)
                if (colorList != null) {
                    return colorList
                }
            }
        }
        return styledAttributes.getColorStateList(index)
    }

    /**
     * The lookup happens under the map lock, so it never sees the map halfway through a change by
     * putTaskConfig or stopTask.
     */
    fun getTaskConfig(taskId: String): TaskConfig? {
        val config: TaskConfig?
        synchronized(extra as HashMap<String, TaskConfig>) {
            val configs = extra as HashMap<String, TaskConfig>
            config = if (configs.containsKey(taskId)) configs[taskId] else null
        }
        return config
    }

    /**
     * Returns -1 until extractStream has stored an input; after that it returns the input's
     * current position.
     */
    fun getBufferedPosition(): Long {
        val input = extra as DefaultInput?
        if (input != null) {
            return input.position
        }
        return -1L
    }

    /**
     * A referenced drawable is loaded through ResourceLoader. Without a resource id, the
     * TypedArray's own value is used.
     */
    fun resolveDrawable(index: Int): Drawable? {
        val styledAttributes = state as TypedArray
        if (styledAttributes.hasValue(index)) {
            val resourceId = styledAttributes.getResourceId(index, 0)
            if (resourceId != 0) {
                return ResourceLoader.getDrawable(owner as Context, resourceId)
            }
        }
        return styledAttributes.getDrawable(index)
    }

    /**
     * Levels of 40 and above empty the LRU, because trimToSize(-1) leaves no entry. Levels 10 to
     * 19 halve it, so 8 MB of entries shrink to at most 4 MB. All other levels leave the cache
     * alone.
     */
    override fun onTrimMemory(level: Int) {
        synchronized(this) {
            if (level >= 40) {
                synchronized(this) {
                    (extra as LruBitmapCache).trimToSize(-1)
                }
            } else if (level in 10 until 20) {
                val cache: SizedLruCache = extra as LruBitmapCache
                val size = synchronized(cache.lock) { cache.size }
                cache.trimToSize(size / 2)
            }
        }
    }

    /**
     * Unlike resolveDrawable there is no TypedArray fallback: a missing attribute or a zero
     * resource id gives null. The shared DrawableManager is locked while its resource manager
     * loads the drawable.
     */
    fun resolveCachedDrawable(index: Int): Drawable? {
        if ((state as TypedArray).hasValue(index)) {
            val resourceId = (state as TypedArray).getResourceId(index, 0)
            if (resourceId != 0) {
                val manager = DrawableManager.get()
                val context = owner as Context
                val drawable: Drawable?
                synchronized(manager) {
                    drawable = manager.resourceManager.getDrawable(context, resourceId, true)
                }
                return drawable
            }
        }
        return null
    }

    /**
     * Reads under the host monitor, which cacheBitmap and onTrimMemory also use.
     */
    @Synchronized
    override fun getFromCache(key: MemoryKey): MemoryValue? {
        return (extra as LruBitmapCache).get(key) as MemoryValue?
    }

    /**
     * Loads a font resource and also reports it to callback on the main thread. Cached fonts and
     * font files return the Typeface at once. XML font families are handed to
     * TypefaceLoader.createFromFamily and return whatever it returns. A restricted context returns
     * null without calling back. One TypedValue is kept in extra and reused across calls.
     */
    fun resolveFont(index: Int, style: Int, callback: FontCallback): Typeface? {
        val resourceId = (state as TypedArray).getResourceId(index, 0)
        var typeface: Typeface? = null
        if (resourceId != 0) {
            if (extra as TypedValue? == null) {
                extra = TypedValue()
            }
            val context = owner as Context
            val value = extra as TypedValue
            if (!context.isRestricted) {
                val resources = context.resources
                // With reference resolution on, a resource that has no string path is not a font
                // file, so NotFoundException is thrown instead of returning.
                resources.getValue(resourceId, value, true)
                val string = value.string
                    ?: throw Resources.NotFoundException(
                        "Resource \"" + resources.getResourceName(resourceId) + "\" (" +
                            Integer.toHexString(resourceId) + ") is not a Font: " + value
                    )
                val path = string.toString()
                // Paths outside "res/" fail through the callback and return null.
                if (!path.startsWith("res/")) {
                    callback.onFontFailed()
                } else {
                    val assetCookie = value.assetCookie
                    val cache: SizedLruCache = TypefaceLoader.cache
                    // The cache key is built from the resources, id, path, asset cookie and style,
                    // so the same file at a different style is cached separately.
                    val cached = cache.get(
                        TypefaceLoader.createCacheKey(resources, resourceId, path, assetCookie, style)
                    ) as Typeface?
                    if (cached != null) {
                        Handler(Looper.getMainLooper()).post(CallbackRunnable(21, callback, cached))
                        typeface = cached
                    } else {
                        try {
                            if (path.lowercase(Locale.getDefault()).endsWith(".xml")) {
                                val family = FontXmlParser.parse(resources.getXml(resourceId), resources)
                                // An XML resource without a font-family tag fails through the
                                // callback and returns null.
                                if (family == null) {
                                    Log.e("ResourcesCompat", "Failed to find font-family tag")
                                    callback.onFontFailed()
                                    return typeface
                                }
                                return TypefaceLoader.createFromFamily(
                                    context, family, resources, resourceId, path, value.assetCookie, style, callback
                                )
                            }
                            val fileCookie = value.assetCookie
                            val loaded = TypefaceLoader.impl.createFromFontFile(context, resources, resourceId, path, style)
                            if (loaded != null) {
                                // Only successful loads are cached, so a failure is tried again on
                                // the next call.
                                cache.put(
                                    TypefaceLoader.createCacheKey(resources, resourceId, path, fileCookie, style),
                                    loaded
                                )
                            }
                            if (loaded != null) {
                                Handler(Looper.getMainLooper()).post(CallbackRunnable(21, callback, loaded))
                            } else {
                                callback.onFontFailed()
                            }
                            return loaded
                        } catch (e: XmlPullParserException) {
                            Log.e("ResourcesCompat", "Failed to parse xml resource $path", e)
                        } catch (e: IOException) {
                            Log.e("ResourcesCompat", "Failed to read xml resource $path", e)
                        }
                        // Reached only after a parse or read exception; the callback is told of
                        // the failure and null is returned.
                        callback.onFontFailed()
                    }
                }
                return typeface
            }
        }
        return null
    }

    /**
     * A cancellation completes the completer with an OperationCancelledException named from extra;
     * extra "Surface" gives "Surface cancelled.". Any other failure completes it with null.
     */
    override fun onFailure(t: Throwable) {
        val cancelled = t is CancellationException
        val completer = state as CallbackToFutureAdapter.Completer<Any?>
        if (cancelled) {
            StateChecks.checkState(
                completer.setException(OperationCancelledException((extra as String) + " cancelled.", t)),
                null
            )
            return
        }
        completer.set(null)
    }

    /**
     * Until the muxer exists, only a video keyframe is kept, and a newer keyframe closes and
     * replaces the cached one. If audio is enabled and no audio has arrived yet, the keyframe
     * waits. Otherwise the muxer starts. Non-keyframes, and all data while stopping, are closed
     * and dropped.
     */
    @Throws(Exception::class)
    override fun onEncodedData(data: EncodedData) {
        val output = state as OutputTarget
        val recorder = extra as Recorder
        if (recorder.muxer == null) {
            if (!recorder.stopping) {
                val cached = recorder.cachedVideoKeyframe
                val replacedCached: Boolean
                if (cached != null) {
                    cached.close()
                    recorder.cachedVideoKeyframe = null
                    replacedCached = true
                } else {
                    replacedCached = false
                }
                if (data.isKeyFrame()) {
                    recorder.cachedVideoKeyframe = data
                    if (recorder.isAudioEnabled() && recorder.audioBuffer.isEmpty()) {
                        if (replacedCached) {
                            Support.debug("Recorder", "Replaced cached video keyframe with newer keyframe.")
                            return
                        }
                        Support.debug(
                            "Recorder",
                            "Cached video keyframe while we wait for first audio sample before starting muxer."
                        )
                        return
                    }
                    Support.debug("Recorder", "Received video keyframe. Starting muxer...")
                    recorder.startMuxer(output)
                    return
                }
                if (replacedCached) {
                    Support.debug(
                        "Recorder",
                        "Dropped cached keyframe since we have new video data and have not yet received audio data."
                    )
                }
                Support.debug(
                    "Recorder",
                    "Dropped video data since muxer has not yet started and data is not a keyframe."
                )
                // After a dropped non-keyframe, an EncoderTask is queued on the encoder's own
                // executor.
                val encoder = recorder.videoEncoder
                encoder.executor.execute(EncoderTask(encoder, 3))
                data.close()
                return
            }
            Support.debug("Recorder", "Drop video data since recording is stopping.")
            data.close()
            return
        }
        // Once the muxer runs, each buffer is written and then closed by use, even if the write
        // throws.
        data.use { recorder.writeVideoData(it, output) }
    }

    /**
     * Finds the raw position whose count of visible children before it equals index, then skips
     * any hidden positions. diff is how many more visible children are still needed. With position
     * 0 hidden and index 2: position 2 has 1 hidden before it, so diff is 1; position 3 has diff 0
     * and is not hidden, so the result is 3. Negative indexes and positions past the child count
     * give -1.
     */
    fun findChildPosition(index: Int): Int {
        val bucket = state as Bucket
        if (index >= 0) {
            val childCount = ((owner as RecyclerCallback).recyclerView as RecyclerView).childCount
            var position = index
            while (position < childCount) {
                val diff = index - (position - bucket.countOnesBefore(position))
                if (diff == 0) {
                    while (bucket.get(position)) {
                        position++
                    }
                    return position
                }
                position += diff
            }
        }
        return -1
    }

    override fun setString(key: String, value: String, options: PreferencesOptions) {
        getPreferences(options).edit().putString(key, value).apply()
    }

    /**
     * The inverse of interpolatePosition. It searches the output starts, converts the offset back
     * with playoutToMediaDuration at that segment's speed and adds the segment's input start.
     */
    fun interpolateTime(timeUs: Long): Long {
        val outputTimes = owner as LongArray
        Checks.checkArgument(timeUs != -9223372036854775807L && timeUs != Long.MIN_VALUE)
        Checks.checkArgument(timeUs >= 0L)
        val index = MediaUtil.binarySearchFloor(outputTimes, timeUs, true)
        val inputStart = (state as LongArray)[index]
        return MediaUtil.playoutToMediaDuration(timeUs - outputTimes[index], (extra as FloatArray)[index]) + inputStart
    }

    /**
     * All frame handoffs to the FrameConsumptionManager share the host monitor, so they run one at
     * a time.
     */
    @Synchronized
    override fun enqueue(texture: TextureInfo, presentationTimeUs: Long) {
        (state as FrameConsumptionManager).queueInputFrame(texture, presentationTimeUs)
    }

    fun getChildAt(index: Int): View? {
        return ((owner as RecyclerCallback).recyclerView as RecyclerView).getChildAt(index)
    }

    /**
     * Kind 24 resolves audio settings. A channel count of -1 in the spec means use the profile's
     * count; any other value overrides it. The sample rates come from
     * CameraHelpers.selectSampleRates with the profile rate, channel count, format and the stored
     * rational. Every other kind builds a new kind 27 host from the context and two clocks on each
     * call.
     */
    override fun get(): Any? {
        when (kind) {
            24 -> {
                val audioSpec = owner as AudioSpec
                val audioSource = CameraHelpers.resolveAudioSource(audioSpec)
                val audioFormat = CameraHelpers.resolveAudioFormat(audioSpec)
                var channelCount = audioSpec.channelCount
                val audioProfile = state as AudioProfileProxy
                val profileChannels = audioProfile.channels()
                if (channelCount == -1) {
                    Support.debug(
                        "AudioSrcAdPrflRslvr",
                        "Resolved AUDIO channel count from AudioProfile: $profileChannels"
                    )
                    channelCount = profileChannels
                } else {
                    Support.debug(
                        "AudioSrcAdPrflRslvr",
                        "Media spec AUDIO channel count overrides AudioProfile [AudioProfile channel count: " +
                            profileChannels + ", Resolved Channel Count: " + channelCount + "]"
                    )
                }
                val profileSampleRate = audioProfile.sampleRate()
                val sampleRates =
                    CameraHelpers.selectSampleRates(profileSampleRate, channelCount, audioFormat, extra as Rational)
                val encodeSampleRate = sampleRates.encodeSampleRate
                val captureSampleRate = sampleRates.captureSampleRate
                Support.debug(
                    "AudioSrcAdPrflRslvr",
                    "Using resolved AUDIO sample rate or nearest supported from AudioProfile: Capture sample rate: " +
                        captureSampleRate + "Hz. Encode sample rate: " + encodeSampleRate +
                        "Hz. [AudioProfile sample rate: " + profileSampleRate + "Hz]"
                )
                // The builder's fields start at -1 and every one is overwritten below, so the
                // result carries only resolved values.
                val builder = AudioSettingsBuilder()
                builder.audioSource = -1
                builder.captureSampleRate = -1
                builder.encodeSampleRate = -1
                builder.channelCount = -1
                builder.audioFormat = -1
                builder.audioSource = audioSource
                builder.audioFormat = audioFormat
                builder.channelCount = channelCount
                builder.captureSampleRate = captureSampleRate
                builder.encodeSampleRate = encodeSampleRate
                return builder.build()
            }
            else -> {
                val context = (owner as ContextModule).context
                val firstClock = (state as ValueProvider).get() as Clock
                val secondClock = (extra as ValueProvider).get() as Clock
                return PluginHost(context, firstClock, secondClock, 27)
            }
        }
    }

    override fun getDescription(): ClipDescription {
        return state as ClipDescription
    }

    override fun setSink(config: OutputConfig) {
        (extra as Recorder).videoOutputConfig = config
    }

    fun getUnfilteredChildCount(): Int {
        return ((owner as RecyclerCallback).recyclerView as RecyclerView).childCount
    }

    @Synchronized
    override fun onReadyToAcceptInputFrame() {
        (state as FrameConsumptionManager).onReadyToAcceptInputFrame()
    }

    /**
     * The new input is always stored, even when an extractor was already chosen. In that case the
     * method returns early, and the extractor is not initialized again. A single candidate is used
     * without sniffing. With several, the first whose sniff succeeds is used. An EOFException only
     * skips that candidate.
     */
    @Throws(UnrecognizedFormatException::class)
    fun extractStream(
        reader: DataReader,
        uri: Uri,
        responseHeaders: Map<String, List<String>>,
        position: Long,
        length: Long,
        output: MediaPeriodOutput
    ) {
        val input = DefaultInput(reader, position, length)
        extra = input
        if (state as Extractor? != null) {
            return
        }
        val extractors = (owner as ExtractorsFactory).createExtractors(uri, responseHeaders)
        val sniffFailures = ImmutableList.builderWithExpectedSize<Any>(extractors.size)
        if (extractors.size != 1) {
            for (extractor in extractors) {
                try {
                    if (extractor.sniff(input)) {
                        state = extractor
                        break
                    }
                    sniffFailures.addAll(extractor.sniffFailures())
                } catch (e: EOFException) {
                    // Not enough data for this extractor; try the next one.
                } finally {
                    // Sniffing may only peek, so the read position must stay at the start until an
                    // extractor is chosen. The peek position is reset for the next candidate.
                    Checks.checkState(state as Extractor? != null || input.position == position)
                    input.peekPosition = 0
                }
            }
            if (state as Extractor? == null) {
                // When none matches, the error lists every candidate's name and carries all
                // collected sniff failures.
                val message = "None of the available extractors (" +
                    Joiner.on(", ").join(
                        Lists.transform(ImmutableList.copyOf(extractors), com.google.firebase.c_2(11))
                    ) +
                    ") could read the stream."
                throw UnrecognizedFormatException(message, sniffFailures.build())
            }
        } else {
            state = extractors[0]
        }
        (state as Extractor).init(output)
    }

    override fun onEncodeError(error: EncodeError) {
        (owner as CallbackToFutureAdapter.Completer<Any?>).setException(error)
    }

    /**
     * True when any known network reports internet capability; a network with no capabilities
     * counts as offline.
     */
    override fun isNetworkAvailable(): Boolean {
        val manager = owner as ConnectivityManager
        return manager.allNetworks.any { network ->
            val capabilities = manager.getNetworkCapabilities(network)
            capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        }
    }

    /**
     * The task is first added to the shared pending list. With an empty config map, the configs
     * are restored on the shared cached pool, and the CallbackTask carries the event on
     * afterwards. Otherwise the event is processed at once.
     */
    fun onFetchEvent(task: FetchTask) {
        val pending = FetchTask.pendingTasks
        synchronized(pending) {
            pending.add(task)
        }
        Log.d("TSBackgroundFetch", "- Background Fetch event received: " + task.taskId)
        synchronized(extra as HashMap<String, TaskConfig>) {
            if ((extra as HashMap<String, TaskConfig>).isEmpty()) {
                // No configuration loaded yet: restore it in the background first.
                val context = owner as Context
                val next = CallbackTask(1, this, task)
                if (executor == null) {
                    // The pool is created on first need and shared through the companion by all
                    // hosts.
                    executor = Executors.newCachedThreadPool()
                }
                executor!!.execute(ContextTask(6, context, next))
                return
            }
        }
        processFetchEvent(task)
    }

    override fun getUri(): Uri {
        return owner as Uri
    }

    /**
     * Tries a Custom Tab when useCustomTab is set and every header is allowed. Otherwise, or if no
     * activity accepts the tab intent, it opens WebViewActivity with the URL, JavaScript and DOM
     * storage flags and the headers. Without an activity in extra it throws ActivityMissingError.
     * It returns false only if the web view activity cannot be started.
     */
    fun launchUrl(
        url: String,
        useCustomTab: Boolean,
        webViewOptions: WebViewOptions,
        browserOptions: BrowserOptions
    ): Boolean {
        val headers = webViewOptions.headers
        if (extra as Activity? == null) {
            throw ActivityMissingError()
        }
        val headersBundle = toBundle(headers)
        run customTab@{
            if (useCustomTab) {
                // Custom tabs can only pass these headers on.
                for (key in headers.keys) {
                    // Headers are compared in lower case. Any key outside these four, such as
                    // "Authorization", sends the URL to the web view.
                    when (key.lowercase(Locale.US)) {
                        "accept", "content-language", "content-type", "accept-language" -> continue
                        else -> return@customTab
                    }
                }
                val uri = Uri.parse(url)
                val context: Context = extra as Activity
                val builder = TabsIntentBuilder()
                val titleVisibility = if (browserOptions.showTitle) 1 else 0
                val intent = builder.intent
                intent.putExtra("android.support.customtabs.extra.TITLE_VISIBILITY", titleVisibility)
                val hasSession = intent.hasExtra("android.support.customtabs.extra.SESSION")
                var startBundle: Bundle? = null
                // The session extra is added with a null binder only when the intent does not
                // already hold one.
                if (!hasSession) {
                    val sessionBundle = Bundle()
                    sessionBundle.putBinder("android.support.customtabs.extra.SESSION", null)
                    intent.putExtras(sessionBundle)
                }
                intent.putExtra("android.support.customtabs.extra.EXTRA_ENABLE_INSTANT_APPS", builder.instantAppsEnabled)
                intent.putExtras(Bundle())
                intent.putExtra("androidx.browser.customtabs.extra.SHARE_STATE", 0)
                val userLocales = LocaleList.getAdjustedDefault()
                // The first adjusted default locale becomes an Accept-Language header, unless that
                // header is already in the browser headers bundle.
                val language = if (userLocales.size() > 0) userLocales.get(0).toLanguageTag() else null
                if (!TextUtils.isEmpty(language)) {
                    val headerBundle = if (intent.hasExtra("com.android.browser.headers")) {
                        intent.getBundleExtra("com.android.browser.headers")!!
                    } else {
                        Bundle()
                    }
                    if (!headerBundle.containsKey("Accept-Language")) {
                        headerBundle.putString("Accept-Language", language)
                        intent.putExtra("com.android.browser.headers", headerBundle)
                    }
                }
                val sdkInt = Build.VERSION.SDK_INT
                // On API 34 and above, the launch options share the caller's identity. On API 36
                // and above, they also carry background interaction, which is allowed unless the
                // intent disables it.
                if (sdkInt >= 34) {
                    if (builder.activityOptions == null) {
                        builder.activityOptions = ActivityOptions.makeBasic()
                    }
                    Api34Impl.setShareIdentityEnabled(builder.activityOptions)
                }
                if (sdkInt >= 36) {
                    if (builder.activityOptions == null) {
                        builder.activityOptions = ActivityOptions.makeBasic()
                    }
                    val allowInteraction = !intent.getBooleanExtra(
                        "androidx.browser.customtabs.extra.DISABLE_BACKGROUND_INTERACTION",
                        false
                    )
                    Api36Impl.setBackgroundInteraction(builder.activityOptions, allowInteraction)
                }
                val activityOptions = builder.activityOptions
                if (activityOptions != null) {
                    startBundle = activityOptions.toBundle()
                }
                intent.putExtra("com.android.browser.headers", headersBundle)
                try {
                    intent.data = uri
                    context.startActivity(intent, startBundle)
                    return true
                } catch (ignored: ActivityNotFoundException) {
                    // Fall back to the web view below.
                }
            }
        }
        val activity = extra as Activity
        val enableJavaScript = webViewOptions.enableJavaScript
        val enableDomStorage = webViewOptions.enableDomStorage
        val intent = Intent(activity, WebViewActivity::class.java)
            .putExtra("url", url)
            .putExtra("enableJavaScript", enableJavaScript)
            .putExtra("enableDomStorage", enableDomStorage)
            .putExtra("com.android.browser.headers", headersBundle)
        return try {
            (extra as Activity).startActivity(intent)
            true
        } catch (ignored: ActivityNotFoundException) {
            false
        }
    }

    /**
     * A processed frame is turned into a FrameTask for this host and submitted to the executor.
     */
    override fun onInputFrameProcessed(texture: TextureInfo) {
        (extra as ProcessingTaskExecutor).submit(FrameTask(0, this, texture), true)
    }

    fun recycleStyles() {
        (state as TypedArray).recycle()
    }

    /**
     * A capture error resumes the waiting coroutine with false instead of an exception.
     */
    override fun onCaptureError(exception: CaptureException) {
        Log.e("i9.a", "Error capturing picture", exception)
        (state as CancellableContinuation<Boolean>).resumeWith(Result.success(false))
    }

    /**
     * The config must already be in the map. It is saved before being scheduled. The job id is
     * logged only when the alarm manager is not forced.
     */
    fun registerTask(taskId: String) {
        val context = owner as Context
        val config = getTaskConfig(taskId)
        if (config == null) {
            Log.e("TSBackgroundFetch", "- registerTask failed to find BackgroundFetchConfig for taskId $taskId")
            return
        }
        config.save(context)
        val message = "- registerTask: $taskId"
        Log.d(
            "TSBackgroundFetch",
            if (!config.options.forceAlarmManager) "$message (jobId: ${config.jobId()})" else message
        )
        FetchTask.schedule(context, config)
    }

    override fun setLong(key: String, value: Long, options: PreferencesOptions) {
        getPreferences(options).edit().putLong(key, value).apply()
    }

    /**
     * Replacing a config with the same task id first finishes that task and cancels its old
     * schedule. The new config is saved and stored under the lock, then registered after the lock
     * is released.
     */
    fun putTaskConfig(config: TaskConfig) {
        synchronized(extra as HashMap<String, TaskConfig>) {
            val configs = extra as HashMap<String, TaskConfig>
            if (configs.containsKey(config.options.taskId)) {
                val existingConfig = configs[config.options.taskId]!!
                FetchTask.getTask(config.options.taskId)?.finish()
                FetchTask.cancel(owner as Context, existingConfig.options.taskId, existingConfig.jobId())
            }
            config.save(owner as Context)
            configs[config.options.taskId] = config
        }
        registerTask(config.options.taskId)
    }

    /**
     * Copies the outcome of the pending future in owner into the completer in state, using a
     * direct executor.
     */
    override fun onSuccess(result: Any?) {
        val surface = result as Surface
        FutureChains.propagate(
            true,
            owner as PendingFuture,
            state as CallbackToFutureAdapter.Completer<Any?>,
            CameraHelpers.directExecutor()
        )
    }

    override fun onEncodeStart() {}

    /**
     * Refuses when a FetchTask for the id already exists, even if its config differs. Otherwise it
     * registers the id, which needs a config already stored.
     */
    fun startTask(taskId: String) {
        Log.d("TSBackgroundFetch", "- start")
        if (FetchTask.getTask(taskId) != null) {
            Log.e("TSBackgroundFetch", "[TSBackgroundFetch start] Task $taskId already registered")
            return
        }
        registerTask(taskId)
    }

    override fun getImageUri(): Uri {
        return extra as Uri
    }

    /**
     * A null id stops everything. It clears the stream handler, finishes, cancels and destroys
     * every config, and empties both the pending list and the map. A single id finishes its task
     * and, if a config exists, cancels, destroys and removes it.
     */
    fun stopTask(taskId: String?) {
        Log.d("TSBackgroundFetch", if (taskId != null) "- stop: $taskId" else "- stop")
        if (taskId == null) {
            state = null
            synchronized(extra as HashMap<String, TaskConfig>) {
                for (config in (extra as HashMap<String, TaskConfig>).values) {
                    FetchTask.getTask(config.options.taskId)?.finish()
                    FetchTask.cancel(owner as Context, config.options.taskId, config.jobId())
                    config.destroy(owner as Context)
                }
                val pending = FetchTask.pendingTasks
                synchronized(pending) {
                    pending.clear()
                }
                (extra as HashMap<String, TaskConfig>).clear()
            }
            return
        }
        FetchTask.getTask(taskId)?.finish()
        val config = getTaskConfig(taskId)
        if (config != null) {
            FetchTask.cancel(owner as Context, config.options.taskId, config.jobId())
            config.destroy(owner as Context)
            synchronized(extra as HashMap<String, TaskConfig>) {
                (extra as HashMap<String, TaskConfig>).remove(taskId)
            }
        }
    }

    /**
     * Collects the upstream flow in owner through a MappingCollector that applies the mapper and
     * key filter.
     */
    override suspend fun collect(collector: FlowCollector<Any?>) {
        (owner as Flow<Any?>).collect(MappingCollector(collector, state as DataMapper, extra as KeyFilter))
    }

    /**
     * Builds the candidate list with the package that handles an http VIEW intent first, then the
     * extra packages, which here are always empty. It returns true as soon as one candidate
     * resolves the Custom Tabs service intent.
     */
    fun hasCustomTabsBrowser(): Boolean {
        val context = owner as Context
        val extraPackages: List<String>? = Collections.emptyList()
        val packageManager = context.packageManager
        var packages: List<String> = extraPackages ?: ArrayList()
        val defaultBrowser = packageManager.resolveActivity(Intent("android.intent.action.VIEW", Uri.parse("http://")), 0)
        if (defaultBrowser != null) {
            val defaultPackage = defaultBrowser.activityInfo.packageName
            val withDefault = ArrayList<String>(packages.size + 1)
            withDefault.add(defaultPackage)
            if (extraPackages != null) {
                withDefault.addAll(extraPackages)
            }
            packages = withDefault
        }
        val serviceIntent = Intent("android.support.customtabs.action.CustomTabsService")
        var packageName: String? = null
        for (candidate in packages) {
            serviceIntent.setPackage(candidate)
            if (packageManager.resolveService(serviceIntent, 0) != null) {
                packageName = candidate
                break
            }
        }
        // From API 30, package visibility rules can hide browsers, which is why the warning
        // mentions a queries element.
        if (packageName == null && Build.VERSION.SDK_INT >= 30) {
            Log.w(
                "CustomTabsClient",
                "Unable to find any Custom Tabs packages, you may need to add a <queries> element to your manifest. See the docs for CustomTabsClient#getPackageName."
            )
        }
        return packageName != null
    }

    override fun getString(key: String, options: PreferencesOptions): String? {
        val preferences = getPreferences(options)
        return if (preferences.contains(key)) preferences.getString(key, "") else null
    }

    override fun shutdown() {
        (owner as ConnectivityManager).unregisterNetworkCallback(extra as NetworkObserverCallback)
    }

    override fun onEncodeStop() {
        (owner as CallbackToFutureAdapter.Completer<Any?>).set(null)
    }

    override fun toString(): String {
        return when (kind) {
            4 -> (state as Bucket).toString() + ", hidden list:" + (extra as ArrayList<*>).size
            else -> super.toString()
        }
    }

    override fun setBool(key: String, value: Boolean, options: PreferencesOptions) {
        getPreferences(options).edit().putBoolean(key, value).apply()
    }

    @Synchronized
    override fun release() {
        (state as FrameConsumptionManager).signalEndOfCurrentStream()
    }

    /**
     * A value stored as Int makes getLong throw ClassCastException, so it is read as an Int and
     * widened instead.
     */
    override fun getLong(key: String, options: PreferencesOptions): Long? {
        val preferences = getPreferences(options)
        if (preferences.contains(key)) {
            return try {
                preferences.getLong(key, 0L)
            } catch (e: ClassCastException) {
                preferences.getInt(key, 0).toLong()
            }
        }
        return null
    }

    override fun setStringValue(key: String, value: String, options: PreferencesOptions) {
        getPreferences(options).edit().putString(key, value).apply()
    }

    /**
     * Doubles are stored as strings with their own prefix plus the value's text form, and
     * getDouble decodes them back through PreferenceUtils.decode.
     */
    override fun setDouble(key: String, value: Double, options: PreferencesOptions) {
        getPreferences(options).edit().putString(key, "VGhpcyBpcyB0aGUgcHJlZml4IGZvciBEb3VibGUu$value").apply()
    }

    companion object {
        /**
         * Volatile so the unlocked first check in getInstance sees a fully built host.
         */
        @JvmField
        @Volatile
        var instance: PluginHost? = null

        @JvmField
        var executor: ExecutorService? = null

        @JvmField
        var mainHandler: Handler? = null

        @JvmField
        var defaultHost: PluginHost? = null

        /**
         * Decides whether any network has internet. The network that triggered the event uses the
         * reported isAvailable value instead of its current capabilities. If the image loader is
         * gone, the callbacks are shut down and the online flag is left as it was.
         */
        @JvmStatic
        fun updateNetworkState(host: PluginHost, network: Network, isAvailable: Boolean) {
            val manager = host.owner as ConnectivityManager
            var online = false
            for (candidate in manager.allNetworks) {
                val hasInternet = if (candidate == network) {
                    isAvailable
                } else {
                    val capabilities = manager.getNetworkCapabilities(candidate)
                    capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                }
                if (hasInternet) {
                    online = true
                    break
                }
            }
            val callbacks = host.state as SystemCallbacks
            if (callbacks.imageLoaderRef.get() as ImageLoaderImpl? == null) {
                callbacks.shutdown()
                return
            }
            callbacks.isOnline = online
        }

        /**
         * Each header becomes a string entry, and an empty map gives an empty Bundle.
         */
        @JvmStatic
        fun toBundle(headers: Map<String, String>): Bundle {
            val bundle = Bundle()
            for (key in headers.keys) {
                bundle.putString(key, headers[key])
            }
            return bundle
        }

        /**
         * Double-checked creation under the class lock, using the application context and mode 0,
         * so the singleton holds the fetch task registry.
         */
        @JvmStatic
        fun getInstance(context: Context): PluginHost {
            if (instance == null) {
                val applicationContext = context.applicationContext
                val host = synchronized(PluginHost::class.java) {
                    if (instance == null) {
                        instance = PluginHost(applicationContext.applicationContext, 0)
                    }
                    instance
                }
                instance = host
            }
            return instance!!
        }

        /**
         * Created on first use and bound to the main looper.
         */
        @JvmStatic
        fun getMainHandler(): Handler {
            if (mainHandler == null) {
                mainHandler = Handler(Looper.getMainLooper())
            }
            return mainHandler!!
        }

        /**
         * Obtains the styled attributes with no default style resource, and wraps them in a kind
         * 23 host.
         */
        @JvmStatic
        fun obtainStyled(context: Context, set: AttributeSet?, attrs: IntArray, defStyleAttr: Int): PluginHost {
            return PluginHost(context, context.obtainStyledAttributes(set, attrs, defStyleAttr, 0))
        }
    }
}
