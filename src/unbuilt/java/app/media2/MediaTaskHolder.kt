/*
 * Holds many unrelated media, camera, recording, layout and UI helpers in one class, where each
 * constructor sets `kind` and fills `delegate` and `payload` with the objects that kind needs.
 * Instance methods cast those two fields to the types of their kind and fail with a cast error on
 * any other kind. The interface callbacks `c` and `onSuccess` branch on `kind`, while the
 * `MediaPlayer` methods, the span-offset methods and the action-mode methods read the fields with
 * no kind check. The companion functions form a thumbnail pipeline: `generateThumbnails` pulls
 * frames through an extractor, `scaleBitmap` resizes them and `encodeBitmap` compresses them, and
 * `extractFrame` is a separate single-frame path with its own fallbacks.
 */
package app.media2

import app.future.b0_2
import app.future.c0_2
import app.future.g0_2
import app.future.i0_2
import app.future.o0_2
import app.future.p0
import app.future.q0_2
import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.media.AudioAttributes
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.media.SoundPool
import android.net.Uri
import android.os.Build
import android.os.Trace
import android.view.ActionMode
import android.view.Menu
import android.view.Surface
import android.view.View
import app.log.EditorLog
import app.timeline.TimelineIndex
import app.util.AppUtils
import app.util.Executors2
import app.video.VideoErrorEvent
import app.video.VideoEvent
import app.video.VideoEventSink
import app.capture.b3_2
import app.capture.h4_2
import cb.h0_2
import com.google.android.gms.common.R
import com.google.firebase.installations.FirebaseInstallationsException
import d4.g1_2
import f3.a0_2
import g1.a1_2
import g1.e1_2
import g1.l0_2
import g1.m0_2
import h2.s0_2
import app.analysis.j1_2
import app.analysis.v2_2
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.Arrays
import java.util.Locale
import java.util.Objects
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import l4.n0_2
import wf.p1_2

/**
 * One instance serves one role at a time. Callers must use only the methods that match the
 * constructor they called, because nothing here checks the stored types before casting.
 */
class MediaTaskHolder : ac.t_2, ub.e_2, dh.j_2, t0.c_2 {

    // Selects which of the merged behaviours this instance provides.
    @JvmField
    val kind: Int

    /**
     * What this holds depends on `kind`: for example the owning player object for kind 14, the
     * serial-chain tail reference used by `submitAsync`, or the span array used by `ensureSize`.
     */
    @JvmField
    var delegate: Any? = null

    /**
     * Also depends on `kind`: the `MediaPlayer` for kind 14, the pending event list for kind 23,
     * the recorder for kind 19, or the sound pool cache for kind 15.
     */
    @JvmField
    var payload: Any? = null

    /**
     * Builds the player wrapper for kind 14. All listeners are attached before the player is
     * stored, so prepare, completion, seek and error events reach `y` from the first call to
     * `a()`.
     */
    constructor(y: dh.p_2) {
        kind = 14
        this.delegate = y
        val mediaPlayer = MediaPlayer()
        mediaPlayer.setOnPreparedListener(dh.d_2(y))
        mediaPlayer.setOnCompletionListener(dh.e_2(y))
        mediaPlayer.setOnSeekCompleteListener(dh.f_2(y))
        mediaPlayer.setOnErrorListener(dh.g_2(y))
        mediaPlayer.setOnBufferingUpdateListener(dh.h_2())
        // The initial audio attributes come from `y.c`. `d()` can replace them later.
        mediaPlayer.setAudioAttributes(y.c.a())
        this.payload = mediaPlayer
    }

    /**
     * The field order here is the reverse of the three-argument overload: `t` goes to `payload`
     * and `t1` to `delegate`. For example, `MediaTaskHolder(19, recorder, session, false)` stores
     * the recorder in `payload` and the session in `delegate`, which is what `onSuccess` kind 19
     * expects.
     */
    constructor(i: Int, t: Any?, t1: Any?, z: Boolean) {
        kind = i
        this.payload = t
        this.delegate = t1
    }

    /**
     * Sets only `kind` and leaves both fields null.
     */
    constructor(i: Int, z: Boolean) {
        kind = i
    }

    /**
     * For kind 25 this keeps the context and a coroutine scope on the IO dispatcher. Because of
     * the `SupervisorJob`, one failing child does not cancel the other children.
     */
    constructor(y: Context, i: Int) {
        kind = i
        when (i) {
            25 -> {
                delegate = y
                payload = CoroutineScope(Dispatchers.IO + SupervisorJob())
            }
            else -> {
                // For any other kind it stores the `Resources` object and the package name found
                // from a known resource id. `getString` later uses that package to look up strings
                // by name.
                h0_2.e(y)
                val resources = y.resources
                delegate = resources
                payload = resources
                    .getResourcePackageName(R.string.common_google_play_services_unknown_issue)
            }
        }
    }

    /**
     * Kind 7. `requireNonNull` throws before anything is stored when `y` is null, so `onComplete`
     * can rely on `payload` being set.
     */
    constructor(y: bb.p_2?, l: ub.l_2?) {
        kind = 7
        this.delegate = l

        java.util.Objects.requireNonNull(y)
        this.payload = y
    }

    /**
     * Kind 11 builds a text description: `payload` is the described object and `delegate` collects
     * the `name=value` entries that `addValue` appends and `toString` joins.
     */
    constructor(z: Any?) {
        kind = 11
        this.payload = z
        this.delegate = ArrayList<Any?>()
    }

    /**
     * Kind 0 keeps the string in `payload` and the source in `delegate`.
     */
    constructor(z: String?, y: MediaTaskSource?, f: MediaTaskOptions?) {
        kind = 0
        this.payload = z
        this.delegate = y
    }

    /**
     * The general overload: `t` goes to `delegate` and `t1` to `payload`. `submitAsync` uses it
     * with kind 1, so `call()` finds the executor state in `delegate` and the wrapped callable in
     * `payload`.
     */
    constructor(i: Int, t: Any?, t1: Any?) {
        kind = i
        this.delegate = t
        this.payload = t1
    }

    /**
     * Kind 10 pairs a target with a flag that starts false, so `runOnce` can fire the target at
     * most once.
     */
    constructor(y: lf.a_2?) {
        kind = 10
        this.delegate = y
        this.payload = AtomicBoolean(false)
    }

    /**
     * Kind 9 starts in the PENDING state. `startCreating` and `release` move it on from there.
     */
    constructor(t: b3_2) {
        kind = 9
        this.delegate = t
        this.payload = h6.a_2.g(h4_2.PENDING)
    }

    /**
     * Kind 23 gets only an event queue, and its `delegate` stays null until a sink is assigned.
     * Every other kind starts a serial task chain whose tail reference begins at `ac.e0_2.y`.
     */
    constructor(i: Int) {
        kind = i
        when (i) {
            23 -> {
                this.payload = ArrayList<Any?>()
            }
            else -> {
                this.delegate = AtomicReference<Any?>(ac.e0_2.y)
                this.payload = id.d_2(1)
            }
        }
    }

    constructor(
        y: b0.s_2,
        z: b0.x_2?
    ) {
        // Kind 13 stores both arguments as given. `z` may be null.
        kind = 13
        this.delegate = y
        this.payload = z
    }

    constructor(
        a: ve.a_2,
        z: e0.p_2
    ) {
        // Kind 8 serves `openCamera`: `delegate` supplies the `CameraManager` and `payload`
        // supplies the executor or handler.
        kind = 8
        this.delegate = a
        this.payload = z
    }

    constructor(
        uVar: b6.u_2?
    ) {
        // Kind 5 serves `findViewWithinBounds`. The flags object is created once and reused on
        // every search, so concurrent searches on one instance would overwrite each other's
        // bounds.
        kind = 5
        this.delegate = uVar
        val boundFlags = b6.t_2()
        boundFlags.a = 0
        this.payload = boundFlags
    }

    constructor(y: p1_2?) {
        kind = 18
        this.delegate = y
        this.payload = eg.d_2.x
    }

    constructor(
        eVar: ch.e_2?
    ) {
        // Kind 15 caches one `SoundPool` per distinct `AudioAttributes` value. The map is filled
        // by `createSoundPool`.
        kind = 15
        this.delegate = eVar
        this.payload = HashMap<AudioAttributes, dh.o_2>()
    }

    constructor(
        f: File?,
        j: j1_2?
    ) {
        // Kind 27. A null metadata argument is replaced by a fresh `j1_2`, so `toString` always
        // has a metadata object to print.
        kind = 27
        this.delegate = f
        this.payload = j ?: j1_2()
    }

    /**
     * Opens camera `str` inside a named trace section. The `finally` block ends the section even
     * when the open throws `CameraAccessException`.
     */
    @Throws(CameraAccessException::class)
    fun openCamera(
        str: String,
        handler: CameraDevice.StateCallback
    ) {
        val camera2DeviceManager = this.payload as e0.p_2
        val cameraManager = (this.delegate as ve.a_2).get() as CameraManager
        val sb = StringBuilder()
        sb.append(b0.y_2.b(str))
        sb.append("#openCamera")
        val sb2 = sb.toString()
        try {
            Trace.beginSection(sb2)
            // On API 28 and later the open is routed through `c0.z_2.g` with an `Executor`. Older
            // versions use the `openCamera` overload that takes a handler from
            // `camera2DeviceManager.a()`.
            if (Build.VERSION.SDK_INT >= 28) {
                c0.z_2.g(
                    cameraManager,
                    str,
                    camera2DeviceManager.j.value as Executor,
                    handler
                )
            } else {
                cameraManager.openCamera(
                    str,
                    handler,
                    camera2DeviceManager.a()
                )
            }
        } finally {
            Trace.endSection()
        }
    }

    /**
     * Queues `callable` so that it starts only after the previously submitted future finishes.
     * Each call swaps a new future into the tail reference in `delegate` and hangs the new task
     * off the old tail, so calls made in order A, B start their work in that same order.
     */
    fun submitAsync(callable: ac.t_2, executor: Executor): ac.h_2 {
        val directExecutor = ac.u_2.INSTANCE
        // The run state starts at NOT_RUN. `call()` moves it to STARTED only once, which keeps a
        // task that is triggered twice from running its callable twice.
        val taskExecutor = ac.x_2(ac.w_2.NOT_RUN)
        taskExecutor.y = executor
        taskExecutor.x = this
        val task = MediaTaskHolder(1, taskExecutor, callable)
        val newFuture = o0_2()
        val oldFuture = (delegate as AtomicReference<Any?>).getAndSet(newFuture) as i0_2
        val trustedTask = q0_2()
        trustedTask.E = p0(trustedTask, task)
        // The task is triggered by completion of the old tail and is dispatched through
        // `taskExecutor`, not run on the completing thread.
        oldFuture.addListener(trustedTask, taskExecutor)
        val output: ac.h_2
        // If the task already finished synchronously, it is returned as is. Otherwise the caller
        // gets a `b0_2` wrapper around it.
        if (trustedTask.isDone) {
            output = trustedTask
        } else {
            val wrapper = b0_2()
            wrapper.E = trustedTask
            trustedTask.addListener(wrapper, directExecutor)
            output = wrapper
        }
        // The same listener is registered on both the returned future and the task, with the
        // direct executor, so it runs on whichever thread completes each one.
        val listener = ac.v_2(trustedTask, newFuture, oldFuture, output, taskExecutor, 0)
        output.addListener(listener, directExecutor)
        trustedTask.addListener(listener, directExecutor)
        return output
    }

    /**
     * Performs a linear scan of the track types held in `delegate` and returns the output at the
     * same index in `payload`. When a type appears twice, the first match wins.
     */
    fun trackOutputFor(type: Int): n0_2 {
        val types = delegate as IntArray
        for (i in types.indices) {
            if (type == types[i]) {
                return (payload as Array<g1_2>)[i]
            }
        }
        // An unmatched type is logged and answered with a new `l4.o_2` instead of throwing, so
        // callers always get an output back.
        i3.a_2.s("BaseMediaChunkOutput", "Unmatched track of type: $type")
        return l4.o_2()
    }

    override fun a() {
        (payload as MediaPlayer).prepareAsync()
    }

    override fun b(z: Boolean) {
        (payload as MediaPlayer).setLooping(z)
    }

    /**
     * Handles failure callbacks for several kinds. Kind 19 only logs. Kind 21 retries encoder
     * setup. Kind 28 settles a pair of futures. Any other kind reports a surface result.
     */
    override fun c(e: Throwable) {
        when (kind) {
            19 -> {
                e0.k_2.j("Recorder", "Error in ReadyToReleaseFuture: $e")
            }
            21 -> {
                e0.k_2.U("Recorder", "VideoEncoder Setup error: $e", e)
                // `setup.e` counts the retries made and `setup.c` is the limit. For example, with
                // e = 0 and c = 3, the first three errors schedule retries (e becomes 1, 2, 3) and
                // the fourth error moves the recorder to ERROR.
                val setup = this.payload as g1.k0_2
                var retries = setup.e
                if (retries < setup.c) {
                    retries++
                    setup.e = retries
                    val retry = ad.n_2(this, 17)
                    val recorderExecutor = setup.g.d
                    // The retry waits `m0_2.y0` milliseconds on a shared scheduler, then is handed
                    // to the recorder's executor `setup.g.d`. The handle is kept in `setup.f`.
                    setup.f = Executors2.scheduledExecutor().schedule(
                        ad.d_2(19, recorderExecutor, retry),
                        m0_2.y0,
                        TimeUnit.MILLISECONDS
                    )
                } else {
                    val recorder = setup.g
                    var pendingRecording: g1.h_2? = null
                    // The state check and the ERROR transition happen under `recorder.i_2`. For
                    // ordinals 1 and 2, the pending recording is taken out and cleared inside the
                    // lock.
                    synchronized(recorder.i_2) {
                        when (recorder.l.ordinal) {
                            1, 2 -> {
                                pendingRecording = recorder.p
                                recorder.p = null
                                recorder.I(-1)
                                recorder.H(l0_2.ERROR)
                            }
                            0 -> {
                                recorder.I(-1)
                                recorder.H(l0_2.ERROR)
                            }
                            // Ordinals 3 to 7 are treated as impossible during encoder setup and
                            // end in an `AssertionError`.
                            3, 4, 5, 6, 7 -> throw java.lang.AssertionError("Encountered encoder setup error while in unexpected state " + recorder.l + ": " + e)
                            else -> {}
                        }
                    }
                    // The recording taken from the pending slot is finalized with code 7 only
                    // after the lock has been released.
                    if (pendingRecording != null) {
                        recorder.l(pendingRecording, 7)
                    }
                }
            }
            28 -> {
                // A `v2_2` failure cancels the future in `payload`. Any other failure completes
                // the future in `delegate` with null. `checkState` asserts that the chosen
                // operation took effect.
                if ((e is v2_2)) {
                    AppUtils.checkState((payload as androidx.concurrent.futures.n_2).cancel(false), null)
                } else {
                    AppUtils.checkState((delegate as androidx.concurrent.futures.k_2).a(null), null)
                }
            }
            else -> {
                // For the default kinds, only a `v2_2` failure is accepted. The consumer then
                // receives result code 1 with the surface, while `onSuccess` sends code 0.
                val valid = (e is v2_2)

                AppUtils.checkState(
                    valid,
                    "Camera surface session should only fail with request cancellation. Instead failed due to:\n$e"
                )
                (delegate as g2.a_2).accept(i0.k_2(1, payload as Surface))
            }
        }
    }

    /**
     * Runs the queued callable for kind 1. If the state cannot move from NOT_RUN to STARTED, the
     * task is skipped and a `c0_2` future is returned instead: the shared `c0_2.E` when it exists,
     * otherwise a new one.
     */
    @Throws(FirebaseInstallationsException::class, IOException::class)
    override fun call(): i0_2 {
        if (!(delegate as ac.x_2).compareAndSet(
                ac.w_2.NOT_RUN,
                ac.w_2.STARTED
            )
        ) {
            val cancelled = c0_2.E
            if (cancelled != null) {
                return cancelled
            }
            return c0_2()
        }

        return (payload as ac.t_2).call()
    }

    /**
     * Applies the new audio attributes. When the flag `y.b` is set, it also sets a wake mode using
     * the owner's application context.
     */
    override fun d(y: ch.a_2) {
        val mediaPlayer = payload as MediaPlayer
        mediaPlayer.setAudioAttributes(y.a())
        if (y.b) {
            mediaPlayer.setWakeMode(
                (delegate as dh.p_2).a.y.applicationContext,
                1
            )
        }
    }

    override fun e(i: Int) {
        (payload as MediaPlayer).seekTo(i)
    }

    override fun f(leftVolume: Float, rightVolume: Float) {
        (payload as MediaPlayer).setVolume(leftVolume, rightVolume)
    }

    /**
     * Resets the player first, so a new source can be loaded whatever the player's previous state.
     */
    override fun g(source: eh.c_2) {
        reset()
        source.b(payload as MediaPlayer)
    }

    /**
     * The player reports -1 when no duration is known, and this maps that value to null.
     */
    override fun getDuration(): Int? {
        val duration = (payload as MediaPlayer).getDuration()
        if (duration == -1) {
            return null
        }
        return duration
    }

    /**
     * True when the duration is unknown (null) or zero. Any positive length gives false.
     */
    override fun h(): Boolean {
        val duration = getDuration()
        return duration == null || duration == 0
    }

    /**
     * Changes only the speed and keeps the player's other current playback parameters.
     */
    override fun i(speed: Float) {
        val mediaPlayer = payload as MediaPlayer
        mediaPlayer.setPlaybackParams(
            mediaPlayer.getPlaybackParams().setSpeed(speed)
        )
    }

    override fun j(): Int? {
        return (payload as MediaPlayer).getCurrentPosition()
    }

    /**
     * Appends `name=value` using `toString()` of the value, so a null value is recorded as the
     * text "null".
     */
    fun addValue(value: Any?, name: String) {
        val text = value.toString()
        (delegate as ArrayList<String>).add("$name=$text")
    }

    /**
     * Calls `owner.a.c()` first, then tries to move PENDING to CREATING. If that transition fails
     * because another call or `release` got there first, `owner.a.e(null)` is called.
     */
    suspend fun startCreating() {
        val owner = delegate as b3_2
        owner.a.c()
        if (!(payload as vf.d_2).a(h4_2.PENDING, h4_2.CREATING)) {
            owner.a.e(null)
        }
    }

    /**
     * The compare-and-set lets exactly one caller run `b()`, even when several threads call at
     * once. Later calls do nothing.
     */
    fun runOnce() {
        if ((payload as AtomicBoolean).compareAndSet(false, true)) {
            (delegate as lf.a_2).b()
        }
    }

    /**
     * When the task completes, this removes the `ub.l_2` stored in `delegate` from the collection
     * `b` of the object it was registered in.
     */
    override fun onComplete(task: ub.k_2) {
        (payload as bb.p_2).b.remove(delegate as ub.l_2)
    }

    /**
     * Handles success callbacks for several kinds. Kind 19 releases an encoder, kind 21 installs a
     * newly created encoder, kind 28 completes a future, and the default kind reports result code
     * 0 with the surface.
     */
    override fun onSuccess(o: Any?) {
        when (kind) {
            19 -> {
                val encoder = o as n1.x_2?
                val recorder = payload as m0_2
                e0.k_2.j("Recorder", "VideoEncoder can be released: $encoder")
                // A null encoder is only logged. Otherwise, if the pending release future `a0` is
                // cancelled here and the recorder's current encoder is this same encoder, `m0_2.v`
                // is called on it.
                if (encoder != null) {
                    val releaseFuture = recorder.a0
                    if (releaseFuture != null && releaseFuture.cancel(false)) {
                        val current = recorder.G
                        if (current != null && current === encoder) {
                            m0_2.v(current)
                        }
                    }
                    // The session from `delegate` is stored in `e0_3`, `G(null)` is called, and
                    // `z` is called with the result of `s()`.
                    recorder.e0_3 = delegate as a1_2
                    recorder.G(null)
                    recorder.z(recorder.s())
                }
            }
            21 -> {
                val encoder = o as n1.x_2?
                e0.k_2.j("Recorder", "VideoEncoder is created. $encoder")
                if (encoder != null) {
                    // Preconditions: the recorder's active session must be this session, and no
                    // encoder may be installed yet.
                    AppUtils.checkState((payload as g1.k0_2).g.c0 === delegate as a1_2, null)
                    AppUtils.checkState((payload as g1.k0_2).g.G == null, null)
                    val recorder = (payload as g1.k0_2).g
                    val session = delegate as a1_2
                    val videoEncoder = session.d!!
                    recorder.G = videoEncoder
                    recorder.k.n((videoEncoder.g as n1.c0_2).c())
                    val format = recorder.G.d
                    if (format.containsKey("bitrate")) {
                        format.getInteger("bitrate")
                    }
                    // A surface is published only when the session's `g` equals 4. In every other
                    // state the recorder gets null.
                    val surface: Surface? = if (session.g != 4) null else session.e
                    recorder.C = surface
                    recorder.G(surface)
                    // A kind-19 holder is attached to the session's `j` future on executor
                    // `recorder.d`, so release handling runs when that future completes.
                    t0.f_2.a(t0.f_2.e(session.j), MediaTaskHolder(19, recorder, session, false), recorder.d)
                    val current = (payload as g1.k0_2).g
                    var recordingToStart: g1.h_2? = null
                    var recordingToFinalize: g1.h_2? = null
                    var resumeAfterStart = false
                    var startPending = false
                    // Decides under the recorder lock what to do next, and acts on the decision
                    // after leaving the lock. Ordinal 0 goes to IDLING. Ordinals 1 and 2 start or
                    // finalize the pending recording when `o` is null. Ordinals 4 and 5 mark a
                    // start as pending. Ordinal 8 only logs.
                    synchronized(current.i_2) {
                        when (val ordinal = current.l.ordinal) {
                            0 -> current.H(l0_2.IDLING)
                            1, 2 -> {
                                // Ordinals 2 and 5 set `resumeAfterStart`, which tells the work
                                // after the lock to resume after starting.
                                resumeAfterStart = ordinal == 2
                                if (current.o == null) {
                                    // When `m0` is 3, the pending recording is taken for
                                    // finalization instead of being started.
                                    if (current.m0 == 3) {
                                        recordingToFinalize = current.p
                                        current.p = null
                                        current.C()
                                    } else {
                                        recordingToStart = current.u(current.l)
                                    }
                                }
                            }
                            3, 7 -> throw java.lang.AssertionError("Incorrectly invoke onConfigured() in state " + current.l)
                            4, 5 -> {
                                resumeAfterStart = ordinal == 5
                                AppUtils.checkState(
                                    current.s(),
                                    "Unexpectedly invoke onConfigured() when there's a non-persistent in-progress recording"
                                )
                                startPending = true
                            }
                            6 -> throw java.lang.AssertionError("Unexpectedly invoke onConfigured() in a STOPPING state when it's not waiting for a new surface.")
                            8 -> e0.k_2.p(
                                "Recorder",
                                "onConfigured() was invoked when the Recorder had encountered error"
                            )
                            else -> {}
                        }
                    }
                    // With a start pending, the active recording `r` is restarted and the
                    // encoder's `m()` is called. If `g0_3` is set, `j` is called once on the
                    // active recording with an `e1_2` event and the flag is cleared. `G.e()` runs
                    // when a resume was requested.
                    if (startPending) {
                        current.N(current.r, true)
                        current.G.m()
                        if (current.g0_3) {
                            val active = current.r
                            val options = active.E
                            val info = current.n()
                            active.j(e1_2(options, info), true)
                            current.g0_3 = false
                        }
                        if (resumeAfterStart) {
                            current.G.e()
                        }
                    } else if (recordingToStart != null) {
                        // Only one branch runs: a pending start beats starting a new recording,
                        // which beats finalizing with code 4.
                        current.L(recordingToStart, resumeAfterStart)
                    } else if (recordingToFinalize != null) {
                        current.l(recordingToFinalize, 4)
                    }
                }
            }
            28 -> {
                AppUtils.checkState((delegate as androidx.concurrent.futures.k_2).a(null), null)
            }
            else -> {
                (delegate as g2.a_2).accept(i0.k_2(0, payload as Surface))
            }
        }
    }

    override fun pause() {
        (payload as MediaPlayer).pause()
    }

    /**
     * Creates a pool only the first time a given attributes value is seen. Later calls with an
     * equal value reuse the cached entry and create nothing.
     */
    fun createSoundPool(y: ch.a_2) {
        val originalAttributes = y.a()

        val pools = payload as HashMap<AudioAttributes, dh.o_2>

        if (!pools.containsKey(originalAttributes)) {
            val soundPool =
                (SoundPool.Builder()
                    .setAudioAttributes(originalAttributes)
                        .setMaxStreams(32)
                    .build())
            (delegate as ch.e_2).b("Create SoundPool with $originalAttributes")
            val cacheEntry = dh.o_2(Objects.requireNonNull(soundPool))
            // The load listener is given both this holder and the cache entry, so load-complete
            // events can be matched to the pool that produced them.
            soundPool.setOnLoadCompleteListener(dh.k_2(this, cacheEntry))
            pools[originalAttributes] = cacheEntry
        }
    }

    /**
     * Grows the span array in `delegate` so that index `position` is valid. New slots are set to
     * -1. For example, a null array with position 4 becomes size max(4, 10) + 1 = 11.
     */
    fun ensureSize(position: Int) {
        val spans = delegate as IntArray?
        if (spans == null) {
            val created = IntArray(Math.max(position, 10) + 1)
            delegate = created
            Arrays.fill(created, -1)
            return
        }
        // Growth doubles the length until it exceeds `position`. For example, size 11 and position
        // 25 give 22, then 44. Existing values are copied and only the new tail is set to -1.
        if (position >= spans.size) {
            var length = spans.size
            while (length <= position) {
                length *= 2
            }
            val grown = IntArray(length)
            delegate = grown
            System.arraycopy(spans, 0, grown, 0, spans.size)
            Arrays.fill(grown, spans.size, grown.size, -1)
        }
    }

    /**
     * Kind 9 marks the state as CREATED. If the previous state was CREATING, `owner.a.e(null)` is
     * called. Every other kind resets the player and then releases it.
     */
    override fun release() {
        when (kind) {
            9 -> {
                val state = (payload as vf.d_2).b(h4_2.CREATED)
                if (state == h4_2.CREATING) {
                    (delegate as b3_2).a.e(null)
                }
            }
            else -> {
                val mediaPlayer = payload as MediaPlayer
                mediaPlayer.reset()
                mediaPlayer.release()
            }
        }
    }

    override fun reset() {
        (payload as MediaPlayer).reset()
    }

    /**
     * Walks child indices from `fromIndex` toward `toIndex`, excluding `toIndex`, in either
     * direction. For example, 0 to 3 visits 0, 1, 2, and 5 to -1 visits 5 down to 0.
     */
    fun findViewWithinBounds(fromIndex: Int, toIndex: Int, preferredFlags: Int, acceptableFlags: Int): View? {
        val boundFlags = payload as b6.t_2
        val callback = delegate as b6.u_2
        val parentStart = callback.b()
        val parentEnd = callback.c()
        val step = if (toIndex > fromIndex) 1 else -1
        var acceptableMatch: View? = null
        var index = fromIndex
        while (index != toIndex) {
            val child = callback.d(index)
            val childStart = callback.a(child)
            val childEnd = callback.e(child)
            // Parent and child bounds are loaded into the shared flags object before each test.
            // Only `a` changes between the preferred test and the acceptable test.
            boundFlags.b = parentStart
            boundFlags.c = parentEnd
            boundFlags.d = childStart
            boundFlags.e = childEnd
            // A zero flag set turns off that test. A preferred match is returned at once. An
            // acceptable match is only remembered, and a later one overwrites it, so the last
            // acceptable child seen is what gets returned.
            if (preferredFlags != 0) {
                boundFlags.a = preferredFlags
                if (boundFlags.a()) {
                    return child
                }
            }
            if (acceptableFlags != 0) {
                boundFlags.a = acceptableFlags
                if (boundFlags.a()) {
                    acceptableMatch = child
                }
            }
            index += step
        }
        return acceptableMatch
    }

    /**
     * Starts playback by applying the speed stored on the owner through `i()`. `MediaPlayer.start`
     * is not called.
     */
    override fun start() {
        i((delegate as dh.p_2).i)
    }

    override fun stop() {
        (payload as MediaPlayer).stop()
    }

    /**
     * Looks up a string by name in the package saved by the constructor. `getIdentifier` returns 0
     * for a missing name, and this maps that to null instead of throwing.
     */
    fun getString(name: String): String? {
        val packageName = payload as String
        val resources = delegate as Resources
        val identifier = resources.getIdentifier(name, "string", packageName)
        if (identifier == 0) {
            return null
        }
        return resources.getString(identifier)
    }

    /**
     * Kind 1 shows the wrapped callable, kind 11 shows the collected entries, and kind 27 shows
     * the output-file summary. Any other kind uses the default text.
     */
    override fun toString(): String {
        return when (kind) {
            1 -> {
                (payload as ac.t_2).toString()
            }
            // Produces text such as `SimpleName{a=1, b=2}`, with entries in the order they were
            // added.
            11 -> {
                val b2 = StringBuilder(100)
                b2.append(payload!!.javaClass.simpleName)
                b2.append('{')
                val y = (delegate as ArrayList<*>)
                val count = y.size
                for (i in 0 until count) {
                    b2.append(y[i] as String)
                    if (i < count - 1) {
                        b2.append(", ")
                    }
                }
                b2.append('}').toString()
            }
            27 -> {
                val sb = StringBuilder()
                // The resolver, collection, values and stream fields are always printed as null.
                // Only the file and metadata vary.
                sb.append("OutputFileOptions{mFile=")
                sb.append(delegate as File)
                sb.append(", mContentResolver=null")
                sb.append(", mSaveCollection=null")
                sb.append(", mContentValues=null")
                sb.append(", mOutputStream=null")
                sb.append(", mMetadata=")
                sb.append(payload as j1_2)
                sb.append("}")
                sb.toString()
            }
            else -> super.toString()
        }
    }

    /**
     * Delivers queued events to the sink and then empties the queue. While the sink is null,
     * events stay queued and are delivered in their original order on a later flush.
     */
    fun flushCallbacks() {

        val arrayList = payload as ArrayList<Any?>
        if (delegate as VideoEventSink? == null) {
            return
        }
        val size = arrayList.size
        for (i in 0 until size) {
            val result = arrayList[i]
            val methodCallResult = delegate as VideoEventSink
            // Error events go to the sink's error channel with the code "VideoError" and their
            // message. Any other entry is cast to `VideoEvent` and sent as a success.
            if (result is VideoErrorEvent) {
                methodCallResult.sink.error("VideoError", result.message, null)
            } else {
                methodCallResult.sink.success(result as VideoEvent)
            }
        }
        arrayList.clear()
    }

    /**
     * Opens room for `itemCount` new positions at `positionStart`. For example, with start 3 and
     * count 2, entries from index 3 move to index 5, slots 3 and 4 become -1, and every item in
     * the list with `x >= 3` gains 2.
     */
    fun offsetForAddition(positionStart: Int, itemCount: Int) {
        val spans = delegate as IntArray?
        if (spans != null && positionStart < spans.size) {
            val end = positionStart + itemCount
            // Growing first makes the shifted copy fit. Entries pushed past the end are dropped.
            ensureSize(end)
            val grown = delegate as IntArray
            System.arraycopy(grown, positionStart, grown, end, grown.size - positionStart - itemCount)
            Arrays.fill(delegate as IntArray, positionStart, end, -1)
            val items = payload as ArrayList<*>?
            if (items != null) {
                for (i in items.size - 1 downTo 0) {
                    val item = (payload as ArrayList<*>)[i] as b6.r_2
                    val itemPosition = item.x
                    if (itemPosition >= positionStart) {
                        item.x = itemPosition + itemCount
                    }
                }
            }
        }
    }

    /**
     * Closes a gap of `itemCount` positions at `positionStart`. For example, with start 2 and
     * count 3, entries from index 5 move to index 2, the last 3 slots become -1, items with `x` in
     * 2..4 are removed, and items at 5 or above lose 3.
     */
    fun offsetForRemoval(positionStart: Int, itemCount: Int) {
        val spans = delegate as IntArray?
        if (spans != null && positionStart < spans.size) {
            val end = positionStart + itemCount
            ensureSize(end)
            val grown = delegate as IntArray
            System.arraycopy(grown, end, grown, positionStart, grown.size - positionStart - itemCount)
            val current = delegate as IntArray
            Arrays.fill(current, current.size - itemCount, current.size, -1)
            val items = payload as ArrayList<*>?
            if (items != null) {
                // The loop runs backward so that `removeAt` does not shift entries the loop has
                // not checked yet.
                for (i in items.size - 1 downTo 0) {
                    val item = (payload as ArrayList<*>)[i] as b6.r_2
                    val itemPosition = item.x
                    if (itemPosition >= positionStart) {
                        if (itemPosition < end) {
                            (payload as ArrayList<*>).removeAt(i)
                        } else {
                            item.x = itemPosition - itemCount
                        }
                    }
                }
            }
        }
    }

    /**
     * Passes the destroy event to the wrapped callback with a wrapped mode, then updates the
     * appcompat delegate. A pending callback `U` is removed when `T` is set, and when `S` is set
     * any running animation `V` is stopped and replaced by a fade to alpha 0 that is stored in
     * `V`.
     */
    fun onDestroyActionMode(mode: k.a_2) {
        val wrapper = delegate as a3.c_2
        (wrapper.y_3 as ActionMode.Callback).onDestroyActionMode(wrapper.e(mode))
        val appCompatDelegate = payload as h.y_2
        if (appCompatDelegate.T != null) {
            appCompatDelegate.I.decorView.removeCallbacks(appCompatDelegate.U)
        }
        if (appCompatDelegate.S != null) {
            val runningAnimation = appCompatDelegate.V
            if (runningAnimation != null) {
                runningAnimation.b()
            }
            val fadeOut = s0_2.a(appCompatDelegate.S)
            fadeOut.a(0.0f)
            appCompatDelegate.V = fadeOut
            fadeOut.d(h.p_2(this, 2))
        }
        // `R_2` is cleared and insets are requested again after the fade has been set up. The
        // final `I()` call comes last.
        appCompatDelegate.R_2 = null
        val view = appCompatDelegate.X
        view.requestApplyInsets()
        appCompatDelegate.I()
    }

    /**
     * Reuses the wrapped menu cached for this `menu` in `wrapper.B`, and creates and stores one
     * only on the first prepare. Later prepares therefore see the same wrapper object.
     */
    fun onPrepareActionMode(mode: k.a_2, menu: Menu): Boolean {
        val view = (payload as h.y_2).X
        view.requestApplyInsets()
        val wrapper = delegate as a3.c_2
        val callback = wrapper.y_3 as ActionMode.Callback
        val wrappedMode = wrapper.e(mode)
        val menus = wrapper.B as r1.j_2
        var wrappedMenu = menus.get(menu) as Menu?
        if (wrappedMenu == null) {
            wrappedMenu = l.c0_2(wrapper.z as Context, menu as l.m_2)
            menus.put(menu, wrappedMenu)
        }
        return callback.onPrepareActionMode(wrappedMode, wrappedMenu)
    }

    /**
     * Result code 0 means success and sends the typeface to the callback. Any other code is sent
     * as a failure. Both paths go through the stored executor, so the callback never runs on the
     * calling thread.
     */
    fun deliverTypeface(result: e2.f_2) {
        val executor = payload as bb.w_2
        val callback = delegate as y1.c_2
        val resultCode = result.b
        if (resultCode == 0) {
            val typeface = result.a
            executor.execute(ac.a0_2(4, callback, typeface))
            return
        }
        executor.execute(g0_2(callback, resultCode))
    }

    companion object {

        /**
         * Counts the sorted index timestamps that fall between the first time of `firstGroup` and
         * the last time of `lastGroup`, inclusive, after normalising and snapping the start.
         */
        @JvmStatic
        fun countFramesInRange(
            index: TimelineIndex,
            timestamps: ArrayList<*>,
            groups: ArrayList<*>,
            firstGroup: Int,
            lastGroup: Int
        ): Int {
            val start = index.normalize((timestamps[((groups[firstGroup] as List<*>).first() as Number).toInt()] as Number).toLong())
            val end = index.normalize((timestamps[((groups[lastGroup] as List<*>).last() as Number).toInt()] as Number).toLong())
            val alignedStart = index.snapStart(start)
            val times = index.timestamps
            val startSearch = Arrays.binarySearch(times, alignedStart)
            // A missed search gives the insertion point, which is the first time at or after the
            // start. On the end side, -endSearch-2 gives the last time at or before the end. For
            // example, times [0, 10, 20, 30] with start 15 and end 25 give indices 2 and 2, so the
            // count is 1.
            val startIndex = if (startSearch < 0) -startSearch - 1 else startSearch
            val endSearch = Arrays.binarySearch(times, end)
            val count = (if (endSearch < 0) -endSearch - 2 else endSearch) - startIndex + 1
            // An empty range, where the end falls before the start, gives a negative raw count,
            // which is clamped to 0.
            return if (count < 0) 0 else count
        }

        /**
         * Keeps the aspect ratio. "cover" uses the larger scale so both target sides are filled,
         * and "contain" uses the smaller scale so the whole image fits. For example, 200×100 into
         * 100×100 gives 200×100 with cover and 100×50 with contain. The mode is matched
         * case-insensitively, and any other value throws.
         */
        @JvmStatic
        fun scaleBitmap(bitmap: Bitmap, targetWidth: Int, targetHeight: Int, scaleType: String): Bitmap {
            val width = bitmap.width
            val height = bitmap.height
            val widthF = width.toFloat()
            val scaleX = targetWidth / widthF
            val heightF = height.toFloat()
            val scaleY = targetHeight / heightF
            val mode = scaleType.lowercase(Locale.ROOT)
            val scale: Float
            if (mode == "cover") {
                scale = Math.max(scaleX, scaleY)
            } else {
                if (mode != "contain") {
                    throw IllegalArgumentException("scaleType must be 'cover' or 'contain'")
                }
                scale = Math.min(scaleX, scaleY)
            }
            return Bitmap.createScaledBitmap(bitmap, (widthF * scale).toInt(), (heightF * scale).toInt(), true)
        }

        /**
         * Tries `option` first, then 2, 0 and 1. The linked set drops repeats while keeping that
         * order, so an option of 2 leads to three attempts, not four.
         */
        @JvmStatic
        fun extractFrame(
            holder: MediaTaskHolder,
            retriever: MediaMetadataRetriever,
            timeUs: Long,
            option: Int
        ): Bitmap? {
            for (mode in linkedSetOf(option, 2, 0, 1)) {
                // An exception or a null frame from one mode is skipped, and the next mode is
                // tried.
                val bitmap = try {
                    retriever.getFrameAtTime(timeUs, mode)
                } catch (e: Exception) {
                    null
                } ?: continue
                // Frames are returned as `ARGB_8888`. After a conversion the source is recycled
                // unless the copy is the same object. If the copy fails, the unconverted frame is
                // returned.
                if (bitmap.config == Bitmap.Config.ARGB_8888) {
                    return bitmap
                }
                val converted = bitmap.copy(Bitmap.Config.ARGB_8888, false) ?: return bitmap
                if (converted !== bitmap) {
                    bitmap.recycle()
                }
                return converted
            }
            // When every mode fails, one last call is made without a time or mode. Any exception
            // there gives null.
            return try {
                val frame = retriever.getFrameAtTime() ?: return null
                if (frame.config != Bitmap.Config.ARGB_8888) {
                    val converted = frame.copy(Bitmap.Config.ARGB_8888, false)
                    if (converted != null) {
                        if (converted !== frame) {
                            frame.recycle()
                        }
                        return converted
                    }
                }
                frame
            } catch (e: Exception) {
                null
            }
        }

        /**
         * Returns encoded thumbnails in the order of `timestamps`, with failed frames left out, so
         * list positions can drift from the input indices. The whole call throws only when the
         * input is non-empty and every frame fails.
         */
        @JvmStatic
        fun generateThumbnails(
            holder: MediaTaskHolder,
            videoPath: String,
            format: String,
            quality: Int,
            scaleType: String,
            width: Int,
            height: Int,
            timestamps: ArrayList<*>,
            onProgress: (Double) -> Unit
        ): ArrayList<ByteArray> {
            val uri = Uri.fromFile(File(videoPath))
            val itemBuilder = a0_2()
            itemBuilder.b = uri
            val mediaItem = itemBuilder.a()
            val size = timestamps.size
            // Pre-filled with nulls so that results can be stored by original index while frames
            // are pulled in time order.
            val results = ArrayList<ByteArray?>(size)
            var failures = 0
            for (i in 0 until size) {
                results.add(null)
            }
            // Frames are requested in ascending time order, and `index` points back to the
            // caller's position.
            val order = timestamps.indices.sortedBy { (timestamps[it] as Number).toLong() }
            val extractor = v5.b_2(b6.b_2(holder.delegate as Context, mediaItem))
            try {
                order.forEachIndexed { position, index ->
                    val timeUs = (timestamps[index] as Number).toLong()
                    val startedAt = System.currentTimeMillis()
                    try {
                        // Adding 500 before dividing by 1000 rounds to the nearest whole unit. For
                        // example, 1499 gives 1 and 1500 gives 2. Each frame waits at most 30
                        // seconds.
                        val future = extractor.b((500 + timeUs) / 1000)
                        val frame = (future.get(30L, TimeUnit.SECONDS) as v5.a_2).b
                        val scaled = scaleBitmap(frame, width, height, scaleType)
                        try {
                            val bytes = encodeBitmap(scaled, format, quality)
                            results[index] = bytes
                            val elapsed = System.currentTimeMillis() - startedAt
                            EditorLog.info(
                                "ProVideoEditor-Thumbnail",
                                "\u2705 [$index]  Generated in $elapsed ms (${bytes.size} bytes)"
                            )
                        } finally {
                            // Both bitmaps are released once encoding ends or throws. When scaling
                            // returned the same object, it is recycled only once.
                            if (scaled !== frame) {
                                frame.recycle()
                            }
                            scaled.recycle()
                        }
                    } catch (e: Exception) {
                        failures++
                        EditorLog.error(
                            "ProVideoEditor-Thumbnail",
                            "[$index] \u274c Frame failed at ${timeUs / 1000} ms: ${e.message}"
                        )
                    }
                    // Progress is reported after every frame, success or failure. For example,
                    // with 4 timestamps the values are 0.25, 0.5, 0.75 and 1.0.
                    onProgress((position + 1).toDouble() / timestamps.size)
                }
                if (failures == timestamps.size && timestamps.isNotEmpty()) {
                    throw IllegalStateException("All ${timestamps.size} frames failed to extract")
                }
            } finally {
                // The extractor is closed even when the all-failed exception is thrown.
                extractor.close()
            }
            return results.filterNotNullTo(ArrayList())
        }

        /**
         * "png" and "webp" (case-insensitive) choose those formats, and any other value falls back
         * to JPEG. `quality` is passed through unchanged.
         */
        @JvmStatic
        fun encodeBitmap(bitmap: Bitmap, format: String, quality: Int): ByteArray {
            val stream = ByteArrayOutputStream()
            val name = format.lowercase(Locale.ROOT)
            bitmap.compress(
                if (name == "png") Bitmap.CompressFormat.PNG
                else if (name == "webp") Bitmap.CompressFormat.WEBP
                else Bitmap.CompressFormat.JPEG,
                quality,
                stream
            )
            return stream.toByteArray()
        }
    }
}
