/*
 * Runs one of many small, unrelated actions chosen by the integer kind, casting the untyped target
 * and argument to whatever that case expects. A mismatched pair therefore fails with
 * ClassCastException when run, not when the task is built. Being a Runnable lets the chosen action
 * be handed to an executor or thread and run later. The cases range from delivering results and
 * errors to callbacks, through task and route bookkeeping under a registry lock, to diffing
 * presence counts and tearing down camera capture resources.
 */
package app.bridge

import app.async.dispatch.ActionDispatcher
import activity.ActivityObserver
import activity.ComponentActivityHolder
import activity.LifecycleOwnerHolder
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import androidx.concurrent.futures.k_2
import audio.AudioHelper
import callbacks.ErrorCallback
import camera.CameraStateHolder
import camera.ChangeHolder
import camera.WorkerExecutor
import capture.CaptureController
import capture.CaptureState
import channels.ChannelScope
import com.cloudwebrtc.webrtc.audio.AudioSwitchManager
import com.cloudwebrtc.webrtc.utils.AnyThreadResult
import com.cloudwebrtc.webrtc.utils.AnyThreadSink
import com.google.firebase.remoteconfig.ConfigUpdate
import com.google.firebase.remoteconfig.`RemoteConfigKt$configUpdates$1$registration$1`
import com.hiennv.flutter_callkit_incoming.FlutterCallkitIncomingPlugin
import common.LazyValue
import coroutines.Coroutines
import coroutines.TaskScope
import counting.ReferenceCounter
import devices.CameraHolder
import executors.ExecutorHolder
import functions.Callback
import holders.ArgHolder
import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingBackgroundService
import java.io.IOException
import java.util.HashSet
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.v_2
import media.Acceptor
import media.AudioHolder
import pipeline.ChannelEvent
import pipeline.ChannelHolder
import pipeline.ServiceHolder
import pipeline.SessionHolder
import playback.ConfigHost
import playback.ReleaseTarget
import presence.ChangeEvent
import presence.ChangeKind
import presence.PresenceHolder
import results.ConfigResult
import routing.RouteState
import routing.TaskFuture
import routing.TaskHolder
import routing.TaskRegistry
import state.SetHolder
import storage.SurfaceStore
import store.PresenceStore
import support.ResourceHandle
import surfaces.CameraSurface
import surfaces.PendingSurface
import surfaces.Registry
import surfaces.RegistryHolder

/** Runs one of several small tasks, chosen by [kind], on [target] with [argument]. */
class DispatchTask(
    val kind: Int,
    val target: Any?,
    val argument: Any?,
) : Runnable {

    override fun run() {
        // Kinds 0 through 27 have their own branches; every other value, negative ones included,
        // falls through to else and releases the target.
        when (kind) {
            // Uri.path may be null, and that null is passed on as the saved path.
            0 -> (target as FileSaver).finishWithSuccess((argument as Uri).path)
            1 -> (target as FileSaver).finishWithError("Error while saving file", (argument as IOException).message)
            2 -> {
                val success = target as MainThreadResult
                val data = argument
                try {
                    // An OutOfMemoryError raised while handing over the data is turned into an
                    // out_of_memory error on the same delegate, so the call still gets an answer.
                    success.delegate.success(data)
                } catch (_: OutOfMemoryError) {
                    success.delegate.error(
                        "out_of_memory",
                        "Selected files are too large to load into memory.",
                        null
                    )
                }
            }
            3 -> {

                val receiver = target as Intent
                val result = argument as CountDownLatch

                FlutterFirebaseMessagingBackgroundService.F.a(receiver, result)
            }
            4 -> AudioSwitchManager.a(target as AudioSwitchManager, argument as Class<*>?)
            5 -> AnyThreadResult.b(target as AnyThreadResult, argument)
            6 -> AnyThreadSink.a(target as AnyThreadSink, argument)
            7 -> `RemoteConfigKt$configUpdates$1$registration$1`.a(target as ChannelScope, argument as ConfigUpdate)
            8 -> FlutterCallkitIncomingPlugin.EventCallbackHandler.a(
                target as FlutterCallkitIncomingPlugin.EventCallbackHandler,
                argument as Map<*, *>?
            )
            9 -> {
                val componentActivity = target as ComponentActivityHolder
                val lifecycleOwner = argument as LifecycleOwnerHolder

                componentActivity.getLifecycle().a(ActivityObserver(0, lifecycleOwner, componentActivity))
            }
            10 -> {

                val intentService = target as v_2
                val service = argument as v_2

                Coroutines.cancel(intentService.x as TaskScope, null)
                Coroutines.cancel(service.x as TaskScope, null)
            }
            11 -> (target as Acceptor).accept(argument)
            12 -> (target as ConfigHost).handleResult(argument as ConfigResult)
            13 -> {
                val packet = target as ArgHolder
                val listener = argument as ReferenceCounter

                listener.update(packet.value)
            }
            // The argument becomes the exception message; a null string gives an exception with no
            // message.
            14 -> (target as Callback).invoke(IllegalStateException(argument as String?))
            15 -> {
                val oldValues = target as SetHolder?
                val addListener = argument as ChangeHolder

                // The copy gives the observer its own set, so later changes to the holder's items
                // do not show through. A null holder yields an empty set, while a missing observer
                // makes the !! below throw.
                val newValues = HashSet<Any?>().also { copy ->
                    oldValues?.let { copy.addAll(it.items) }
                }

                addListener.observer!!.onChanged(newValues)
            }
            16 -> (target as ErrorCallback).invoke(argument as Exception)
            17 -> {
                val capabilities = target as TaskHolder
                val audioConfig = argument as TaskFuture

                // onStart runs before the future is stored and onChanged runs after, so whatever
                // onChanged reads already sees the new future.
                audioConfig.onStart.run()
                capabilities.future = audioConfig
                capabilities.onChanged.run()
            }
            18 -> {

                val tasksLock = target as TaskRegistry
                val task = argument as TaskHolder

                // Holding the registry's lock keeps pending, waiting and routeMap consistent while
                // the task moves from pending to waiting.
                synchronized(tasksLock) {
                    // The waiting set is copied before task is added, so the loop below revisits
                    // only tasks that were already waiting. If task was among them, it is
                    // processed a second time there.
                    val oldWaitingTasks = HashSet(tasksLock.waiting)

                    tasksLock.pending.remove(task)
                    tasksLock.waiting.add(task)

                    val routes = task.future?.routes
                    // The route entry is removed when the future has no routes or its route state
                    // is inactive. With no future the key is null and nothing is removed.
                    if (routes == null || !(routes.payload as RouteState).isActive()) {
                        val route = task.future?.routeKey()
                        if (route != null) {
                            tasksLock.routeMap.remove(task.future?.routeKey())
                        }
                    }

                    tasksLock.process(task)

                    for (waitingTask in oldWaitingTasks) {
                        tasksLock.process(waitingTask as TaskHolder)
                    }
                }
            }
            19 -> (target as Executor).execute(argument as Runnable)
            20 -> {

                val filter = target as ChannelHolder
                val result = argument as ChannelEvent

                filter.consumer.accept(result)
            }
            21 -> {
                val sessionRuntime = target as SessionHolder
                // The comparison is by identity: the session restarts only when the argument is
                // the very surface it still holds, both possibly null. A stale surface is ignored.
                val configRepository = argument as PendingSurface?

                if (configRepository === sessionRuntime.surface) sessionRuntime.restart()
            }
            22 -> {
                val layer = target as ServiceHolder
                val surfaceResources: Registry = argument as RegistryHolder

                // The layer is detached from both the parent's listener list and the user list.
                surfaceResources.parent.listeners.remove(layer)
                surfaceResources.users.remove(layer)
            }
            23 -> {
                val context = target as Context
                val audioEngine = argument as AudioHolder

                // getSystemService may return null, and that null is stored; refresh is called
                // only after the static field is set.
                AudioHelper.audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager?
                audioEngine.refresh()
            }
            24 -> {
                val ctx = target as ExecutorHolder
                val statement = argument as Runnable

                // finally makes scheduleNext run even when statement throws, so the next item is
                // still scheduled; the exception still propagates.
                try {
                    statement.run()
                } finally {
                    ctx.scheduleNext()
                }
            }
            25 -> {
                val message = target as PresenceHolder
                val results = argument as Map<*, *>

                // Diffs the store's current counts against the previous counts in argument.
                // Example: previous {a=1, b=2, d=4} and current {a=1, b=3, c=1} give UPDATED b,
                // ADDED c and REMOVED d, while a is unchanged.
                val flow = message.store.value as PresenceStore
                val handler = ActionDispatcher(message, 13)
                val snapshot = flow.counts()

                val changes = buildSet {

                    snapshot.forEach { (newKey, newValue) ->

                        val key = newKey as String
                        val count = (newValue as Number).toInt()

                        if (!results.containsKey(key)) {
                            add(ChangeEvent(ChangeKind.ADDED, key))
                        } else {

                            // A key present with a null value counts as updated.
                            val oldValue = results[key] as Int?

                            if (oldValue == null || oldValue != count) {
                                add(ChangeEvent(ChangeKind.UPDATED, key))
                            }
                        }
                    }

                    results.keys.forEach { key ->
                        if (!snapshot.containsKey(key as String)) {
                            add(ChangeEvent(ChangeKind.REMOVED, key))
                        }
                    }

                }.takeIf { it.isNotEmpty() }

                // The handler is called only when at least one change exists, but lastCounts is
                // replaced every time.
                if (changes != null) {
                    handler.invoke(changes)
                }

                message.lastCounts = snapshot
            }
            26 -> {
                val json = target as PresenceHolder
                // With no event sink the value is dropped.
                val value = argument as String?
                json.eventSink?.success(value)
            }
            27 -> {
                val failure = target as CameraHolder
                val request = argument as CameraSurface

                request.attach(failure)
            }
            28 -> {
                val surfaces = target as CameraStateHolder
                val frame = argument as k_2

                val stream = surfaces.resources

                // getAndSet(true) lets only the first run release the capture resources, so
                // running this case again skips straight to the thread cleanup.
                if (!(stream.released as AtomicBoolean).getAndSet(true)) {
                    val state = stream.captureState as CaptureState
                    state.callback = null
                    state.active = false
                    // The request and collections are cleared under the state's lock; callback and
                    // active are reset just before it, outside the lock.
                    synchronized(state.lock) {
                        state.request = null
                        state.keys = emptySet()
                        state.items = emptyList()
                        state.count = 0
                        state.pending.clear()
                    }
                    (stream.controller as CaptureController).stop()

                    val lazyStore = stream.store as LazyValue
                    if (lazyStore.isInitialized()) {
                        val store = lazyStore.value as SurfaceStore
                        // check throws IllegalStateException if the store was already closed.
                        // Otherwise the owner's current handle is released and the store is marked
                        // closed, all under the store's lock.
                        synchronized(store.lock) {
                            check(!store.closed)
                            (store.owner.current.get() as ResourceHandle).release()
                            store.closed = true
                        }
                    }
                }

                // Executor shutdown and thread quit happen only when a handler thread exists. Only
                // a WorkerExecutor is shut down, and that step is skipped if its delegate is
                // already shut down.
                if (surfaces.handlerThread != null) {
                    val executor = surfaces.executor

                    if (executor is WorkerExecutor) {
                        synchronized(executor.lock) {
                            if (!executor.delegate.isShutdown) {
                                executor.delegate.shutdown()
                            }
                        }
                    }

                    surfaces.handlerThread.quit()
                }

                frame.a(null)
            }
            else -> {
                // The target is always released; the argument is released too when it is not null.
                val newTarget = target as ReleaseTarget
                val newSurface = argument as ReleaseTarget?

                newTarget.release()
                newSurface?.release()
            }
        }
    }
}
