/*
 * Runs one of eight short suspend blocks, picked by kind, each on a single captured receiver:
 * marking a session running, clearing a shared reference, closing graph resources, notifying a
 * config release listener, naming a cache file, closing a graph session, clearing a screen flash,
 * or starting a camera graph and setting up its surfaces. The create method rebuilds an instance
 * with the same receiver and kind. The invoke method calls create and then runs invokeSuspend at
 * once with a successful Unit result. Only kind 4 hands a value back through invoke; every other
 * kind yields Unit there.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package app.capture

import app.bridge.SurfaceFailureAction
import adapter.GraphStateListenerWrapper
import adapter.SurfaceSetup
import android.content.Context
import android.os.Trace
import android.util.Log
import app.async.dispatch.ActionDispatcher
import core.CameraGraphHolder
import core.Logging
import impl.DeferrableSurface
import impl.GraphCloseState
import impl.SessionConfig
import impl.StateValue
import impl.SurfaceClosedException
import app.util.AppUtils
import app.util.CameraGraph
import app.util.NoOpCallback
import app.util.ScreenFlashHolder
import app.util.SurfaceManager
import app.util.UseCaseCameraHolder
import java.io.File
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import logging.CameraLogger
import model.GraphState
import model.SurfaceSpec
import surface.SurfaceSetupAction

// One suspend block per kind; the receiver carries that block's captured object.
class CaptureLambda(val receiver: Any?, completion: Continuation<Any?>?, val kind: Int) : SuspendLambda(2, completion), Function2<Any?, Any?, Any?> {
	/**
	 * Takes the continuation first and forwards the same values to the primary constructor; create
	 * uses it for kinds 5 and 7.
	 */
	constructor(completion: Continuation<Any?>?, receiver: Any?, kind: Int) : this(receiver, completion, kind)

	/**
	 * Casts the receiver to the type each kind expects, so a non-null receiver of the wrong type
	 * throws ClassCastException here; the value argument is ignored, and any kind other than 0 to
	 * 6 becomes 7.
	 */
	public override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> = when (kind) {
        0 -> CaptureLambda(receiver as CameraSession?, completion as Continuation<Any?>, 0)
        1 -> CaptureLambda(receiver as Ref.ObjectRef<Any?>?, completion as Continuation<Any?>, 1)
        2 -> CaptureLambda(receiver as CameraGraphHolder?, completion as Continuation<Any?>, 2)
        3 -> CaptureLambda(receiver as SessionConfig?, completion as Continuation<Any?>, 3)
        4 -> CaptureLambda(receiver as Context?, completion as Continuation<Any?>, 4)
        5 -> CaptureLambda(completion as Continuation<Any?>, receiver as CameraGraph?, 5)
        6 -> CaptureLambda(receiver as ScreenFlashHolder?, completion as Continuation<Any?>, 6)
        else -> CaptureLambda(completion as Continuation<Any?>, receiver as UseCaseCameraHolder?, 7)
    }

	/**
	 * The p2 argument must be a Continuation; p1 goes only to create, which discards it.
	 */
	override fun invoke(p1: Any?, p2: Any?): Any? {
		val l = create(p1, p2 as Continuation<*>) as CaptureLambda
        return when (kind) {
            // Kind 4 returns the File built in invokeSuspend, while the other branches drop their
            // result, including the null from kind 7.
            4 -> l.invokeSuspend(Result.success(Unit))
            else -> { l.invokeSuspend(Result.success(Unit)); Unit }
        }
	}

	public override fun invokeSuspend(result: Result<Any?>): Any? {
		when (kind) {
            0 -> {
                // Rethrows a failure carried in the incoming result before the receiver is
                // touched; every branch opens with this guard.
                result.getOrThrow()
                (receiver as CameraSession).running = true
            }
            1 -> {
                // Clears the shared reference, so other code holding the same ObjectRef sees null
                // afterwards.
                result.getOrThrow()
                (receiver as Ref.ObjectRef<Any?>).element = null
            }
            2 -> {
                result.getOrThrow()
                ((receiver as CameraGraphHolder).resource as GraphResource).close()
            }
            3 -> {
                result.getOrThrow()
                // Skips both a null config and a config that has no release listener.
                val cfg = receiver as SessionConfig?
                if (cfg != null) cfg.releaseListener?.onConfigReleased(cfg)
            }
            4 -> {
                result.getOrThrow()
                val timestamp = System.currentTimeMillis()
                // Builds a path in the context's cache directory; for example, a timestamp of 1000
                // gives video_trimmer_1000.mp4.
                val outputFile = File((receiver as Context).cacheDir, "video_trimmer_$timestamp.mp4")
                // Deletes any file already at that name, so the returned path refers to no
                // existing file, and no new file is created here.
                if (outputFile.exists()) {
                    outputFile.delete()
                }
                return outputFile
            }
            5 -> {
                result.getOrThrow()
                val value = (receiver as CameraGraph).graphSession
                // A null graph session is left alone, and the branch yields Unit.
                value?.run { close() } ?: Unit
            }
            6 -> {
                result.getOrThrow()
                (receiver as ScreenFlashHolder).screenFlash?.clear()
                if (Logging.isLoggable("CXCP")) Log.d("CXCP", "screenFlashPostCapture: ScreenFlash.clear() invoked")
            }
            else -> {
                result.getOrThrow()
                val receiver = receiver as UseCaseCameraHolder
                // Stops before any graph or surface work once the use-case camera is closed.
                if (receiver.closeState.isClosed) {
                    if (Logging.isLoggable("CXCP")) Log.d("CXCP", "UseCaseCamera is closed before starting the CameraGraph, skipping setup.")
                    return Unit
                }
                // This graph, read before graphRef is updated, is the one started further down.
                val previousCameraGraph = receiver.graphConfig.cameraGraph()
                val manager = receiver.graphConfig
                manager.graphRef.graph = manager.cameraGraph()
                val closeHolder = manager.closeHolder
                val newCameraGraph = manager.cameraGraph()
                // Under the close holder's lock, a graph not yet CLOSED goes through CLOSING and
                // then CLOSED; the holder then records the new graph and stays CLOSED.
                synchronized(closeHolder.lock) {
                    if (Logging.isLoggable("CXCP")) Log.d("CXCP", "Camera graph updated from " + closeHolder.cameraGraph + " to " + newCameraGraph)
                    if (closeHolder.state != GraphCloseState.CLOSED) {
                        closeHolder.updateState(GraphCloseState.CLOSING, null)
                        closeHolder.updateState(GraphCloseState.CLOSED, null)
                    }
                    closeHolder.cameraGraph = newCameraGraph
                    closeHolder.state = GraphCloseState.CLOSED
                }
                val cameraGraph = previousCameraGraph
                // A graph that was already closed is not started, and the branch returns null.
                if (cameraGraph.closeState.isClosed) {
                    CameraLogger.log("Cannot start ", cameraGraph, " after calling close()")
                    return null
                }
                // The trace section covers the state change, the listener calls and the processor
                // start, and ends after processing begins.
                Trace.beginSection("$cameraGraph#start")
                Log.i("CXCP", "Starting $cameraGraph")
                val cameraGraphExtension = cameraGraph.lifecycleManager
                val tag = "CXCP"
                val message = cameraGraphExtension.toString() + " onGraphStarting"
                Log.d(tag, message)
                // Sets the state before the listeners are told, so a listener that reads
                // graphState sees STARTING.
                cameraGraphExtension.graphState.setState(GraphState.STARTING)
                (cameraGraphExtension.listeners as List<GraphStateListenerWrapper>).forEach { wrapper ->
                    wrapper.listener.onGraphStateUpdated(wrapper.graph(), GraphState.STARTING)
                }
                val tracing = cameraGraph.processor
                synchronized(tracing.lock) {
                    tracing.startProcessing()
                }
                Trace.endSection()
                // The stream config map is handed to the surface setup action below.
                val configToSurfaceMap = receiver.graphConfig.streamConfigMap.value as Map<*, *>
                val resolvedOutputConfig = (receiver.surfaceSetup.value as SurfaceSetup)
                // The session config is used only when the surface setup validates; otherwise both
                // it and the derived spec stay null.
                val sessionConfig = if ((resolvedOutputConfig.validation.value as StateValue).isValid())
                    resolvedOutputConfig.sessionConfig.value as SessionConfig
                else null
                val resolvedOutputConfigSpec = if (sessionConfig != null) {
                    val configIds = java.util.Collections.unmodifiableList(sessionConfig.repeatingCaptureConfig.surfaces)
                    // Picks the first session surface not in the repeating request and maps it to
                    // its SurfaceSpec; for surfaces A, B and C with A and B repeating, C is
                    // chosen.
                    val activeOutput = sessionConfig.allSurfaces().firstOrNull { it !in configIds }
                    if (activeOutput != null) receiver.graphConfig.surfaceSpecsFor(listOf(activeOutput)).first() as SurfaceSpec
                    else null
                } else null
                if (Logging.isLoggable("CXCP")) {
                    Log.d("CXCP", "Setting up Surfaces with UseCaseSurfaceManager")
                }
                val surfaceSetup2 = receiver.surfaceSetup.value as SurfaceSetup
                // Surfaces are set up only when validation passes; otherwise an error is logged if
                // error logging is enabled.
                if ((surfaceSetup2.validation.value as StateValue).isValid()) {
                    val surfaceManager = receiver.surfaceManager.value as SurfaceManager
                    val surfaceSetup3 = receiver.surfaceSetup.value as SurfaceSetup
                    // With the manager lock held, these checks keep setup to a single run, never
                    // after a stop and never while another job is pending; each broken rule throws
                    // IllegalStateException out of invokeSuspend.
                    synchronized(surfaceManager.lock) {
                        if (surfaceManager.setupJob != null)
                            throw IllegalStateException("Surfaces should only be set up once!")
                        if (surfaceManager.stopSignal != null)
                            throw IllegalStateException("Surfaces being setup after stopped!")
                        if (surfaceManager.pendingJob != null) throw IllegalStateException("Check failed.")
                        val surfaces = surfaceSetup3.surfaces.value as List<DeferrableSurface>
                        try {
                            // A SurfaceClosedException thrown inside this try skips the async
                            // setup and goes to the catch below.
                            AppUtils.runWithRollback(surfaces)
                            // Runs the setup in the manager's scope and attaches a completion
                            // handler. The job is stored as setupJob, so a second call fails the
                            // first check.
                            val setupFuture = surfaceManager.threads.scope.async(
                                block = SurfaceSetupAction(surfaceSetup3, surfaceManager, surfaces, configToSurfaceMap, cameraGraph, null)
                                    as suspend CoroutineScope.() -> Any?
                            )
                            setupFuture.invokeOnCompletion(
                                ActionDispatcher(surfaces, 27)
                            )
                            surfaceManager.setupJob = setupFuture
                            setupFuture
                        } catch (ex: SurfaceClosedException) {
                            if (Logging.isWarnEnabled()) {
                                Log.w("CXCP", "Failed to increment DeferrableSurfaces: Surfaces closed")
                            }
                            // When surfaces are closed, the failure action is launched in the same
                            // scope instead.
                            surfaceManager.threads.scope.launch(
                                block = SurfaceFailureAction(surfaceSetup3, ex, null, 15)
                                    as suspend CoroutineScope.() -> Unit
                            )
                            // An already finished deferred of false gives the trailing
                            // invokeOnCompletion a job to attach to.
                            CompletableDeferred(false)
                        }
                    }.invokeOnCompletion(NoOpCallback.INSTANCE)
                } else if (Logging.isErrorEnabled()) {
                    Log.e("CXCP", "Unable to create capture session due to conflicting configurations")
                }
            }
        }
		// Every branch that does not return early ends here with Unit.
		return Unit
	}
}
