/*
 * Runs one of thirty unrelated deferred actions, chosen by the integer id given at construction,
 * and reads up to three operands from the untyped fields first, second and third. Each branch
 * casts those operands to the types it expects, so a mismatch between id and operands surfaces as
 * a ClassCastException only when run() executes, not when the object is built. The actions include
 * Firebase message delivery, fragment view transitions, camera video encoder configuration and
 * cancellation, audio stream callback registration, WebView client callbacks sent over Flutter
 * message channels, activity launches, audio routing and WebRTC renderer calls. The class keeps no
 * state of its own beyond the three operands and the id; every effect lands on the objects passed
 * in.
 */
package app.async.dispatch

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Parcel
import android.view.View
import android.view.ViewGroup
import android.webkit.ClientCertRequest
import android.webkit.WebResourceRequest
import android.webkit.WebView

import androidx.camera.core.CameraInfo
import androidx.camera.video.internal.compat.quirk.MediaCodecDefaultDataSpaceQuirk
import androidx.camera.video.internal.compat.quirk.StopCodecAfterSurfaceRemovalCrashMediaServerQuirk
import androidx.concurrent.futures.k_2
import androidx.concurrent.futures.n_2
import androidx.concurrent.futures.q_2
import androidx.fragment.app.b2_2
import androidx.fragment.app.g2_2
import androidx.fragment.app.m_2
import androidx.fragment.app.u1_2
import androidx.lifecycle.d0_2
import androidx.lifecycle.f0_2

import app.audio.AudioInput
import app.audio.AudioSourceTask
import app.audio.RecordingCallback
import app.audioroute.AudioRouteManager
import app.audioroute.RecordingController
import app.audioroute.RouteListener
import app.audioroute.RouteSettings
import app.callbacks.MultiCallback
import app.camera.IndexedRunnable
import app.camera.StateOrdinal
import app.camera.VideoSurfaceRequest
import app.cameraimpl.CameraInfoAdapter
import app.cameraimpl.ResultDelivery
import app.cameraimpl.StateObserver
import app.cameraimpl.SurfaceOutputBase
import app.cameraimpl.SurfaceOutputImpl
import app.cameraimpl.TimebaseType
import app.codec.DataSpace
import app.codec.EncodeFailure
import app.codec.EncoderConfig
import app.codec.EncoderEventRunnable
import app.codec.EncoderEvents
import app.codec.EncoderInputHandle
import app.codec.EncoderSurfaceInput
import app.codec.MediaEncoder
import app.codec.ObserverRegistry
import app.concurrent.ConcurrencyUtils
import app.concurrent.SerialExecutor
import app.config.ParameterListener
import app.devices.DeviceCallbackHelper
import app.encoding.EncoderConfigBuilder
import app.events.MultiListener
import app.functions.FieldValueExtractor
import app.functions.Callback
import app.future.CameraQuery
import app.futures.FutureOps
import app.futures.ImmediateFuture
import app.handlers.ErrorCallback
import app.immutable.FixedList
import app.immutable.ListBuilder
import app.launch.EditRequest
import app.launch.IntentRequest
import app.lists.Lists
import app.logging.AppLog
import app.media.MediaEvent
import app.media.TimelinePeriod
import app.media3.CaptureProcessor
import app.messaging.MessageStore
import app.messaging.MessagingUtils
import app.messaging.MultiTask
import app.messaging.RemoteMessageLiveData
import app.names.StateNames
import app.playback.EventSink
import app.playback.EventWrapper
import app.playback.ListenerEntry
import app.player.PlayerComponent
import app.plugin2.AppSettingsHandler
import app.plugin2.PermissionRequest
import app.quirks.VideoQuirks
import app.resolvers.EncoderSessionResolver
import app.results.ResultRunnable
import app.routelog.RouteLogger
import app.routing.AudioDeviceManager
import app.routing.AudioRouter
import app.routing.LegacyAudioRouter
import app.routing.ModernAudioRouter
import app.runnables.Runnable2
import app.source.PeriodId
import app.supplier.ConfigSupplier
import app.supply.ProfileConfigSupplier
import app.support.ActivityHelper
import app.support.Checks
import app.tasks.IndexedCallback
import app.text.Diagnostics
import app.util.AppUtils
import app.video.AudioStreamCallback
import app.video.EncoderSession
import app.video.RecorderSurfaceTask
import app.video.RecordingSpec
import app.video.SurfaceUpdateListener
import app.video.VideoRecorder
import app.videoconfig.DefaultConfigSupplier
import app.videoconfig.VideoConfigResolver
import app.webview.ChannelError
import app.webview.InstanceRegistry
import app.webview.ReplyHandler
import app.webview.WebViewClientProxy

import com.google.firebase.messaging.RemoteMessage
import com.google.firebase.remoteconfig.internal.ConfigContainer
import com.google.firebase.remoteconfig.internal.ConfigGetParameterHandler

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingBackgroundService
import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingReceiver

import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean

import org.webrtc.EglRenderer
import org.webrtc.VideoFileRenderer
import org.webrtc.VideoFrame
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * The three operands are typed Any? and get their meaning only from id, so the same slot holds
 * different types in different branches; callers must pair each id with the operand types its
 * branch casts to.
 */
class SwitchRunnable(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val id: Int
) : Runnable {
    /**
     * Builds the encode-error action by fixing id to 20, with arg becoming the message and e1 the
     * cause passed to onEncodeError.
     */
    constructor(target: EncoderEvents, taskId: Int, arg: String, e1: Throwable) : this(
        target,
        arg,
        e1,
        20
    )

    /**
     * Each branch casts its operands before doing anything, so the first wrong type aborts the
     * branch with no partial effect beyond what earlier statements in that branch already did.
     */
    override fun run() {
        when (id) {
            0 -> {
                val target = first as TempFileCleaner
                val cb = second as ErrorCallback
                val e1 = third as Exception
                // The cleaner runs before the error callback, so the callback sees the state after
                // cleanup; if execute() throws, the callback is never invoked.
                target.execute()
                cb.invoke(e1)
            }

            1 -> {
                val target = first as RemoteMessage
                val ctx = second as Context
                val result = third as BroadcastReceiver.PendingResult
                // Reading the static map makes sure the receiver class is initialized
                FlutterFirebaseMessagingReceiver.a
                // The finally block releases the broadcast's pending result whether storing or
                // dispatching the message succeeds or throws, so the receiver never leaves the
                // broadcast unfinished.
                try {
                    // Only messages that carry a notification payload are stored; data-only
                    // messages are still delivered below but not kept.
                    if (target.notification != null) {
                        MessageStore.getInstance().storeMessage(target)
                    }
                    if (MessagingUtils.isAppInForeground(ctx)) {
                        // The LiveData singleton is created lazily the first time a message
                        // arrives while the app is in the foreground, then reused for later
                        // messages.
                        if (RemoteMessageLiveData.instance == null) {
                            RemoteMessageLiveData.instance = RemoteMessageLiveData()
                        }
                        RemoteMessageLiveData.instance.postMessage(target)
                    } else {
                        val intent = Intent(ctx, FlutterFirebaseMessagingBackgroundService::class.java)
                        // The message is written into a Parcel and its marshalled bytes go into
                        // the "notification" extra, from which the background service can rebuild
                        // it.
                        val parcel = Parcel.obtain()
                        target.writeToParcel(parcel, 0)
                        intent.putExtra("notification", parcel.marshall())
                        // The last argument is true only when the message's original priority
                        // equals 1.
                        FlutterFirebaseMessagingBackgroundService.e(ctx, intent, target.originalPriority == 1)
                    }
                } finally {
                    result.finish()
                }
            }

            2 -> {
                val target = first as ViewGroup
                val child = second as View
                val fragment = third as androidx.fragment.app.e_2
                // The child's pending view transition is ended before the fragment is handed on,
                // so that call runs after the view has left the transition.
                target.endViewTransition(child)
                fragment.c.a.c(fragment)
            }

            3 -> {
                val firstOperation = first as g2_2
                val secondOperation = second as g2_2
                val target = third as m_2
                u1_2.a(firstOperation.c, secondOperation.c, target.o, target.n)
            }

            4 -> {
                val view = second as View
                val rect = third as Rect
                b2_2.g(view, rect)
            }

            5 -> {
                val target = first as ParameterListener
                val key = second as String
                val config = third as ConfigContainer
                ConfigGetParameterHandler.a(target, key, config)
            }

            6 -> {
                // Falling out of the onConfigure block only logs that the request is ignored. This
                // happens when the surface future is already done, or in states 1 and 3 when the
                // current session is bound to this same request and a persistent recording is in
                // progress. States outside 0 to 4 are reported and return from run() entirely,
                // without the warning.
                val target = first as RecorderSurfaceTask
                val surfaceRequest = second as VideoSurfaceRequest
                val sessionToken = third as TimebaseType
                // The labeled block lets the states 1 and 3 guard jump to the warning below, while
                // the return in the unhandled-state branch leaves run() without logging it.
                run onConfigure@{
                    // A done surface future means the request has already been serviced, so no new
                    // encoder session is configured.
                    if (!surfaceRequest.surfaceFuture.y.isDone) {
                        val videoEncoderSession = target.recorder.encoderSession
                        when (StateOrdinal.of(videoEncoderSession.state)) {
                            // States 0, 2 and 4 always go on to build a new session, whatever
                            // request the current session holds.
                            0, 2, 4 -> {}
                            // A session already bound to this request is kept while a persistent recording runs
                            1, 3 -> if (videoEncoderSession.surfaceRequest === surfaceRequest && target.recorder.isPersistentRecordingInProgress()) return@onConfigure
                            else -> {
                                Diagnostics.report(
                                    "State ",
                                    StateNames.sessionStateName(videoEncoderSession.state),
                                    " is not handled"
                                )
                                return
                            }
                        }

                        // A fresh EncoderSession is built from the recorder's factory and
                        // executors; at 348 it replaces recorder.encoderSession whether
                        // configure() later succeeds or fails.
                        val config = target.recorder
                        val encoderFactory = config.encoderFactory
                        val sequentialExecutor = config.sequentialExecutor
                        val executor = config.executor
                        val encoderSession = EncoderSession(encoderFactory, sequentialExecutor, executor)
                        // The recorder's current media spec is cast to RecordingSpec and resolved
                        // together with the request's dynamic range and the recorder's video
                        // capabilities into a mime type and an optional encoder profile.
                        val recordingSpec = VideoRecorder.currentValue(target.recorder.mediaSpec) as RecordingSpec
                        val dynamicRange = surfaceRequest.dynamicRange
                        val selection = VideoConfigResolver.resolve(
                            recordingSpec, dynamicRange, target.recorder.videoCapabilities
                        )
                        val videoSpec = recordingSpec.videoSpec
                        val resolution = surfaceRequest.resolution
                        val frameRate = surfaceRequest.expectedFrameRate
                        val profile = selection.encoderProfile
                        // With a resolved profile, ProfileConfigSupplier is filled through setters
                        // and also receives the profile; without one, DefaultConfigSupplier gets
                        // the same mime type, timebase, spec, resolution, dynamic range and frame
                        // rate but no profile.
                        val configSupplier: ConfigSupplier = if (profile != null) {
                            val mimeType = selection.mimeType
                            val supplier = ProfileConfigSupplier()
                            supplier.mimeType = mimeType
                            supplier.inputTimebase = sessionToken
                            supplier.videoSpec = videoSpec
                            supplier.resolution = resolution
                            supplier.profile = profile
                            supplier.dynamicRange = dynamicRange
                            supplier.frameRate = frameRate
                            supplier
                        } else {
                            DefaultConfigSupplier(
                                selection.mimeType,
                                sessionToken,
                                videoSpec,
                                resolution,
                                dynamicRange,
                                frameRate,
                            )
                        }
                        var videoEncoderConfig = configSupplier.get() as EncoderConfig
                        val isServiceCompatible = target.recorder.applyDataSpaceQuirk
                        // The config is rebuilt only when all three hold: its data space is
                        // UNSPECIFIED, the recorder's applyDataSpaceQuirk flag is set, and
                        // MediaCodecDefaultDataSpaceQuirk is present. Otherwise the supplier's
                        // config is used unchanged.
                        if (videoEncoderConfig.dataSpace == DataSpace.UNSPECIFIED) {
                            val bitDepthQuirk = VideoQuirks.quirks.get(MediaCodecDefaultDataSpaceQuirk::class.java) as MediaCodecDefaultDataSpaceQuirk?
                            if (isServiceCompatible && bitDepthQuirk != null) {
                                val fallbackDataSpace = DataSpace.FALLBACK
                                val builder = EncoderConfigBuilder()
                                builder.mimeType = videoEncoderConfig.mimeType
                                builder.profile = videoEncoderConfig.profile
                                builder.inputTimebase = videoEncoderConfig.inputTimebase
                                builder.resolution = videoEncoderConfig.resolution
                                builder.colorFormat = videoEncoderConfig.colorFormat
                                // The copied data space is overwritten at 298, so the rebuilt
                                // config matches the original in every field except its data
                                // space, which becomes FALLBACK.
                                builder.dataSpace = videoEncoderConfig.dataSpace
                                builder.frameRate = videoEncoderConfig.frameRate
                                builder.captureFrameRate = videoEncoderConfig.captureFrameRate
                                builder.iFrameInterval = videoEncoderConfig.iFrameInterval
                                builder.bitrate = videoEncoderConfig.bitrate
                                builder.dataSpace = fallbackDataSpace
                                videoEncoderConfig = builder.build()
                            }
                        }
                        // The chosen config is stored on the recorder before the session is
                        // configured, so it is set even when configure() fails.
                        target.recorder.videoEncoderConfig = videoEncoderConfig
                        // The session was just constructed; if its state is not ordinal 0, the
                        // result is an already-failed future holding an IllegalStateException that
                        // names the state, and no encoder is created.
                        val futureResult: CameraQuery =
                            if (StateOrdinal.of(encoderSession.state) != 0) {
                                val message = "configure() shouldn't be called in ".plus(StateNames.sessionStateName(encoderSession.state))
                                ImmediateFuture(IllegalStateException(message), 1)
                            } else {
                                // The session moves to state 2 and records the request before its
                                // futures exist, so callbacks that fire later see it configured
                                // for this request.
                                encoderSession.state = 2
                                encoderSession.surfaceRequest = surfaceRequest
                                AppLog.debug("VideoEncoderSession", "Create VideoEncoderSession: $encoderSession")

                                // Two completer and future pairs, one for release and one for
                                // ready-to-release, are built the same way; if storing a completer
                                // on the session throws, that future is failed with the exception
                                // instead of the error escaping run().
                                val releasedCompleter = k_2()
                                releasedCompleter.c = q_2()
                                val releasedFuture = n_2(releasedCompleter)
                                releasedCompleter.b = releasedFuture
                                releasedCompleter.a = EncoderSessionResolver::class.java
                                try {
                                    encoderSession.releasedCompleter = releasedCompleter
                                    releasedCompleter.a = "ReleasedFuture $encoderSession"
                                } catch (e: Exception) {
                                    releasedFuture.a(e)
                                }
                                encoderSession.releasedFuture = releasedFuture

                                val readyToReleaseCompleter = k_2()
                                readyToReleaseCompleter.c = q_2()
                                val readyToReleaseFuture = n_2(readyToReleaseCompleter)
                                readyToReleaseCompleter.b = readyToReleaseFuture
                                readyToReleaseCompleter.a = EncoderSessionResolver::class.java
                                try {
                                    encoderSession.readyToReleaseCompleter = readyToReleaseCompleter
                                    readyToReleaseCompleter.a = "ReadyToReleaseFuture $encoderSession"
                                } catch (e: Exception) {
                                    readyToReleaseFuture.a(e)
                                }
                                encoderSession.readyToReleaseFuture = readyToReleaseFuture

                                // Encoder creation runs as a MultiTask (id 5) whose future gets an
                                // IndexedCallback (id 29) on the session's executor. The value
                                // returned as the configure result is that creation future passed
                                // through FutureOps.nonCancellationPropagating.
                                val createEncoderFuture =
                                    ConcurrencyUtils.getFuture(MultiTask(encoderSession, surfaceRequest, videoEncoderConfig, 5))
                                FutureOps.addCallback(
                                    createEncoderFuture,
                                    IndexedCallback(encoderSession, 29),
                                    encoderSession.executor
                                )
                                FutureOps.nonCancellationPropagating(createEncoderFuture)
                            }
                        val recorder = target.recorder
                        // The recorder switches to the new session before the result callback is
                        // attached, so MultiCallback (id 21) runs on the sequential executor with
                        // the session already installed.
                        recorder.encoderSession = encoderSession
                        FutureOps.addCallback(
                            futureResult,
                            MultiCallback(21, target, encoderSession, false),
                            recorder.sequentialExecutor
                        )
                        // Returning here skips the warning, which is reached only when the
                        // onConfigure block is left early.
                        return
                    }
                }
                AppLog.warn(
                    "Recorder",
                    "Ignore the SurfaceRequest $surfaceRequest isServiced: ${surfaceRequest.surfaceFuture.y.isDone} VideoEncoderSession: ${target.recorder.encoderSession} has been configured with a persistent in-progress recording."
                )
            }

            7 -> {
                val target = first as AtomicBoolean
                val output: SurfaceOutputBase = second as SurfaceOutputImpl
                val listener = third as SurfaceUpdateListener
                // Cancellation must run on the main thread; checkState fails otherwise, before the
                // flag is set or any listener is removed.
                AppUtils.checkState(ConcurrencyUtils.isMainThread(), "Surface update cancellation should only occur on main thread.")
                // The flag is set before the listener is removed from both the owner's update
                // listeners and the output's pending listeners.
                target.set(true)
                output.owner.updateListeners.remove(listener)
                output.pendingListeners.remove(listener)
            }

            8 -> {
                val target = first as AudioInput
                val executor = second as Executor
                val callback = third as MultiCallback
                // Registration happens only in state 0; states 1 and 2 raise an illegal-state
                // error, and any other state leaves the callback unregistered without an error.
                val state = StateOrdinal.of(target.state)
                if (state == 0) {
                    target.callbackExecutor = executor
                    target.audioSourceCallback = callback
                } else if (state == 1 || state == 2) {
                    Checks.illegalState("The audio recording callback must be registered before the audio source is started.")
                }
            }

            9 -> {
                val target = first as AudioSourceTask
                val callback = second as AudioStreamCallback
                val executor = third as SerialExecutor
                val audioStream = target.stream
                // The callback may only be replaced before the stream starts and while it is not
                // released; both checks run before any field changes.
                AppUtils.checkState(
                    !audioStream.started.get(), "AudioStream can not be started when setCallback."
                )
                audioStream.checkNotReleased()
                audioStream.callback = callback
                audioStream.callbackExecutor = executor
                // On API 29 and above, any earlier recording callback is first passed to f0_2.E
                // with the AudioRecord, then the stream's callback is passed with the new executor
                // to f0_2.t.
                if (Build.VERSION.SDK_INT >= 29) {
                    val previousCallback = audioStream.recordingCallback
                    if (previousCallback != null) {
                        f0_2.E(audioStream.audioRecord, previousCallback)
                    }
                    // The RecordingCallback is created once and reused, so repeated calls hand the
                    // same instance to the AudioRecord again.
                    if (audioStream.recordingCallback == null) {
                        audioStream.recordingCallback = RecordingCallback(audioStream)
                    }
                    f0_2.t(audioStream.audioRecord, executor, audioStream.recordingCallback)
                }
            }

            10 -> {
                val target = first as ListenerEntry
                val sink = second as EventSink
                val event = third as MediaEvent
                // The event is paired with the entry's listener so that the sink receives both
                // together.
                val listener = target.listener
                sink.accept(EventWrapper(event, listener))
            }

            11 -> {
                val target = first as Callback
                val completion = second as Callback
                val map = third as LinkedHashMap<*, *>
                // The target is invoked with 1.0 before the completion receives the map, so the
                // completion always runs second.
                target.invoke(1.0)
                completion.invoke(map)
            }

            12 -> {
                val target = first as WebViewClientProxy
                val webView = second as WebView
                val clientCertRequest = third as ClientCertRequest
                val callbackHandler = target.api

                val fieldExtractor = FieldValueExtractor(20)

                val registrar = callbackHandler.registrar
                // The Dart side is called only when the instance manager holds this proxy;
                // otherwise no message is sent.
                val save = (registrar.instanceManager as InstanceRegistry).containsInstance(target)
                if (!save) {
                    ChannelError(
                        "missing-instance-error",
                        "Callback to `WebViewClient.onReceivedClientCertRequest` failed because native instance was not in the instance manager.", "",
                    )
                } else {
                    val pigeonVar_binaryMessenger = registrar.binaryMessenger as BinaryMessenger
                    val pigeonVar_codec = registrar.codec()
                    // The arguments are sent in the order proxy, WebView, request to the handler
                    // registered under this channel name, and the reply goes to ReplyHandler (id
                    // 2) with the field extractor.
                    BasicMessageChannel<Any?>(
                        pigeonVar_binaryMessenger,
                        "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedClientCertRequest",
                        pigeonVar_codec
                    ).send(
                        Lists.of(target, webView, clientCertRequest),
                        ReplyHandler(fieldExtractor, 2),
                    )
                }
            }

            13 -> {
                val target = first as WebViewClientProxy
                val webView = second as WebView
                val request = third as WebResourceRequest
                val callbackHandler = target.api

                val fieldExtractor = FieldValueExtractor(20)

                val registrar = callbackHandler.registrar
                val save = (registrar.instanceManager as InstanceRegistry).containsInstance(target)
                if (!save) {
                    // The missing-instance path mirrors the client-certificate branch, and nothing
                    // is sent over the channel.
                    ChannelError("missing-instance-error", "Callback to `WebViewClient.requestLoading` failed because native instance was not in the instance manager.", "")
                } else {
                    val pigeonVar_binaryMessenger = registrar.binaryMessenger as BinaryMessenger
                    val pigeonVar_codec = registrar.codec()
                    // Same pattern as the client-certificate callback, but on the requestLoading
                    // channel with WebResourceRequest as the third argument and ReplyHandler id 3.
                    BasicMessageChannel<Any?>(
                        pigeonVar_binaryMessenger,
                        "dev.flutter.pigeon.webview_flutter_android.WebViewClient.requestLoading",
                        pigeonVar_codec
                    )
                        .send(
                            Lists.of(target, webView, request),
                            ReplyHandler(fieldExtractor, 3),
                        )
                }
            }

            // The request code comes from the IntentRequest, so the matching result can be routed
            // back to that request.
            14 -> {
                (first as Activity).startActivityForResult(second as Intent, (third as IntentRequest).requestCode)
            }

            15 -> {
                val activity = first as Activity
                val uri = second as Uri
                val request = third as EditRequest
                // Opens the URI with the EDIT action and no MIME type or flags, reporting back
                // under the EditRequest's code.
                activity.startActivityForResult(Intent("android.intent.action.EDIT", uri), request.requestCode)
            }

            16 -> {
                val target = first as AudioRouteManager
                val listener = second as RouteListener
                val preferredDevices = (third as RouteSettings).preferredDevices
                // The router is created once and cached on target.router; later runs reuse it and
                // ignore how this run would have built it.
                val localAudioTrack = target.router
                val peerConnectionAudioTrack: AudioRouter = if (localAudioTrack == null) {
                    val appContext = target.context
                    val createAudioDeviceModule = com.cloudwebrtc.webrtc.audio.b_2(1)
                    val audioDeviceModule: AudioRouter =
                        if (Build.VERSION.SDK_INT >= 31) {
                            val audioRecordErrorCallback =
                                RouteLogger(false)
                            val appContextObj =
                                appContext.getSystemService("audio") as AudioManager
                            val audioRecordInputStream =
                                AudioDeviceManager(appContext, audioRecordErrorCallback, appContextObj, createAudioDeviceModule)
                            val porter = Handler(Looper.getMainLooper())
                            val audioRecordStateCallback =
                                DeviceCallbackHelper(
                                    appContextObj,
                                    porter,
                                    audioRecordErrorCallback,
                                )
                            ModernAudioRouter(
                                appContext,
                                createAudioDeviceModule,
                                audioRecordStateCallback,
                                audioRecordErrorCallback,
                                preferredDevices,
                                audioRecordInputStream,
                            )
                        } else {
                            LegacyAudioRouter(appContext, false, createAudioDeviceModule, preferredDevices)
                        }
                    // The new router is configured with the listener before its own MultiListener
                    // (id 16) is set and before it is cached.
                    AudioRouteManager.configure(
                        audioDeviceModule,
                        listener,
                    )
                    audioDeviceModule.setListener(MultiListener(16))
                    target.router = audioDeviceModule
                    audioDeviceModule
                } else {
                    localAudioTrack
                }
                // Start and the device preference apply only on the first run. For example, a
                // second run with different preferredDevices after start leaves the router on the
                // first run's preferences.
                if (!target.started) {
                    peerConnectionAudioTrack.start()
                    peerConnectionAudioTrack.setPreferredDevices(preferredDevices)
                    target.started = true
                }
            }

            17 -> {
                val target = first as JavaAudioDeviceModule
                val handler = (second as RecordingController).handler
                val result = third as MethodChannel.Result
                // The method-channel result is always answered on the handler's thread:
                // ResultRunnable (id 4) on success, or IndexedRunnable (id 21) carrying the error
                // for any Throwable.
                try {
                    target.requestStopRecording()
                    handler.post(ResultRunnable(result, 4))
                } catch (e: Throwable) {
                    handler.post(IndexedRunnable(21, result, e))
                }
            }

            18 -> {
                val target = first as AppSettingsHandler
                val intent = second as Intent
                val result = third as MethodChannel.Result
                target.activity.startActivity(intent)
                // The result is sent with a null value only after startActivity returns; if the
                // launch throws, no result is sent.
                target.sendResult(result, null)
            }

            19 -> {
                val activity = first as Activity
                val permissions = second as Array<String>
                val request = third as PermissionRequest
                // The PermissionRequest supplies the request code used to match the permission
                // result back to this request.
                ActivityHelper.requestPermissions(activity, permissions, request.requestCode)
            }

            20 -> {
                val target = first as EncoderEvents
                val message = second as String
                val cause = third as Throwable
                // The message and cause are wrapped into one EncodeFailure before being reported
                // to the target.
                target.onEncodeError(EncodeFailure(message, cause))
            }

            21 -> {
                val target = first as MediaEncoder
                val states = second as ArrayList<*>
                val cancelResultTask = third as Runnable

                // In state 8 the codec is neither stopped nor flushed, and only the task and state
                // handling below run.
                val cancelable = target.state != 8

                if (cancelable) {
                    if (!states.isEmpty()) {
                        AppLog.debug(
                            target.tag,
                            "encoded data and input buffers are returned"
                        )
                    }

                    // Flushing is considered only for surface input, when skipFlush is off and the
                    // stop-after-surface-removal quirk is absent; any other case stops the codec.
                    if (target.input is EncoderSurfaceInput && !target.skipFlush
                        && VideoQuirks.quirks.get(StopCodecAfterSurfaceRemovalCrashMediaServerQuirk::class.java) == null
                    ) {
                        if (target.stopInsteadOfFlush) {
                            AppLog.debug(
                                target.tag,
                                "mMediaCodec.stop()"
                            ); target.mediaCodec.stop()
                        } else {
                            AppLog.debug(
                                target.tag,
                                "mMediaCodec.flush()"
                            ); target.mediaCodec.flush()
                        }
                        // keepCodec is set only on the surface path, and it stops resetCodec from
                        // running below.
                        target.keepCodec = true
                    } else {
                        AppLog.debug(
                            target.tag,
                            "mMediaCodec.stop()"
                        ); target.mediaCodec.stop()
                    }
                }
                // The cancel result task runs after the codec has been stopped or flushed.
                cancelResultTask.run()
                // The state is read once here, before updateState changes it
                val state = target.state
                // Because state was read before updateState(1), the restart choice follows the
                // state at cancellation. For example, 7 releases the encoder; 5 resets the codec
                // unless it is kept, moves to 1 and starts; 6 does the same and then pauses; any
                // other state just moves to 1.
                if (state == 7) {
                    target.release()
                } else {
                    if (!target.keepCodec) {
                        target.resetCodec()
                    }
                    target.updateState(1)
                    if (state == 5 || state == 6) {
                        target.start()
                        if (state == 6) {
                            target.pause()
                        }
                    }
                }
            }

            22 -> {
                val target = first as ObserverRegistry
                val observer = second as StateObserver
                val executor = third as Executor

                val observers = target.observers
                // The observer is registered before the current state is read and posted, so it
                // receives that state at once on its own executor through Runnable2 (id 14).
                observers.put(observer, executor)
                val state = target.state
                executor.execute(Runnable2(14, observer, state))
            }

            23 -> {
                val target = first as EncoderInputHandle
                val executor = second as Executor
                val callback = third as EncoderEvents
                val encoder = target.encoder
                // Nothing is posted in state 8, and if the executor rejects the task the failure
                // is logged rather than rethrown.
                if (encoder.state != 8) {
                    try {
                        executor.execute(EncoderEventRunnable(callback, 1))
                    } catch (e: RejectedExecutionException) {
                        AppLog.error(encoder.tag, "Unable to post to the supplied executor.", e)
                    }
                }
            }

            24 -> {
                val target = first as PlayerComponent
                val streamList = second as ListBuilder
                val deferrableSurface = third as PeriodId
                val loader = target.collector

                // The builder is built once, and the tracker's queue becomes a fixed copy of that
                // list.
                val surfaceList = streamList.build()

                val tracker = loader.queueTracker
                val player = loader.player

                tracker.queue = FixedList.copyOf(surfaceList)
                // The first and reading periods change only for a non-empty list; an empty list
                // keeps the previous values while the queue is still replaced.
                if (!surfaceList.isEmpty()) {
                    tracker.firstPeriod = surfaceList[0] as PeriodId?
                    tracker.readingPeriod = deferrableSurface
                }
                // The current period is computed only when it is unset, from the player, the
                // queue, the first period and the stored period.
                if (tracker.currentPeriod == null) {
                    tracker.currentPeriod = CaptureProcessor.findCurrent(
                        player,
                        tracker.queue as FixedList?,
                        tracker.firstPeriod as PeriodId?,
                        tracker.period as TimelinePeriod?,
                    )
                }
                // The timelines are refreshed from the player's current timeline on every run,
                // whether or not the periods changed.
                tracker.updateTimelines(player.currentTimeline())
            }

            25 -> {
                val target = first as Throwable?
                val delivery = second as ResultDelivery
                // A non-null error takes priority; otherwise onResult receives the list, which may
                // be null.
                val list = third as List<*>?
                if (target != null) {
                    delivery.callback.onError(target)
                } else {
                    delivery.callback.onResult(list)
                }
            }

            26 -> {
                val target = first as ArrayList<*>
                val route = second as d0_2
                val pluginKey = third as String?

                try {
                    // Finds the first adapter whose camera ID equals pluginKey; when none matches,
                    // run() returns without doing anything.
                    val conformingImpl =
                        target.find { (it as CameraInfoAdapter).getCameraId() == pluginKey }

                    val navigationPlugin: CameraInfo =
                        conformingImpl as CameraInfoAdapter? ?: return

                    // An IllegalArgumentException raised while matching or applying the route is
                    // swallowed, so the action ends silently.
                    navigationPlugin.r()?.j(route)
                } catch (e: IllegalArgumentException) {
                }
            }

            27 -> {
                // Forwards the renderer, latch and frame listener in that order to EglRenderer.f.
                EglRenderer.f(first as EglRenderer, second as CountDownLatch, third as EglRenderer.FrameListener)
            }

            28 -> {
                // Forwards the renderer, latch and render listener in that order to EglRenderer.b.
                EglRenderer.b(first as EglRenderer, second as CountDownLatch, third as EglRenderer.RenderListener)
            }

            else -> { // case 29
                // Any id not matched above lands here, including 29 as well as negative ids and
                // ids above 29.
                VideoFileRenderer.d(first as VideoFileRenderer, second as VideoFrame.I420Buffer, third as VideoFrame)
            }
        }
    }
}
