/*
 * Runs one of sixteen coroutine bodies chosen by kind: 0 to 14 each have a branch, and any other
 * value runs the last one. The bodies cover re-emitting a flow through a producer channel,
 * shutting down and opening cameras, a pruning processing queue, data store reads and updates,
 * forwarding layout changes, camera presence updates, sharing an intent, session requests, and
 * starting a shared flow. A constructor stores each body's inputs in primary, secondary and
 * receiver. For each start, create copies them into a fresh instance, and invoke runs that copy's
 * invokeSuspend with Unit. Each body is a resumable state machine: label records which suspension
 * it waits on, and receiver and primary carry the locals a resumed call must reload.
 */
package app.camera.tasks

import actors.SimpleActor
import android.app.Activity
import android.content.Intent
import android.util.Log
import boxes.FlowBox
import branches.WhenBranches
import calls.CallContext
import app.capture.CameraErrorCode
import cameraids.CameraIdFormat
import camerapipe.ActiveCamera
import camerapipe.AwaitLambda
import app.capture.CameraBackend
import camerapipe.CameraError
import app.capture.CameraOpener
import app.capture.CloseAllRequest
import camerapipe.ErrorSource
import camerapipe.FlowLambda
import app.capture.OpenCallback
import camerapipe.OpenParams
import camerapipe.OpenRequestCollector
import camerapipe.SelectLambda
import capture.CameraControlSession
import capture.CaptureQueue
import capture.CaptureTarget
import capture.PendingCapture
import channelbuilders.ChannelFactory
import channels.BufferOverflow
import channels.BufferedChannel
import channels.ChannelClosed
import channels.ChannelFailed
import channels.ChannelResult
import channels.ProducerCoroutine
import channels.ProducerScope
import channels.SendChannel
import checks.Errors
import closing.ChannelClosedException
import collections.ArrayQueue
import collections.CollectionFunctions
import consumers.ChannelConsumer
import core.Failure
import core.Results
import core.Unit
import coroutines.Continuation
import coroutines.EmptyContext
import datastore.DataState
import datastore.DataStoreFlowLambda
import datastore.DataStoreImpl
import datastore.DataStoreTaskLambda
import datastore.FinalState
import datastore.ReadExceptionState
import datastore.State
import datastore.UnInitializedState
import datastore.UpdateMessage
import executors.DirectExecutor
import flows.Flow
import flows.FlowCollector
import flows.FlowOps
import flows.LatestTransform
import flows.ReplaySharedFlow
import flows.SharedEventFlow
import flows.SharingCommand
import flows.SharingCommandMapper
import flows.SharingModes
import flows.SharingStarted
import flows.ThrowingCollector
import functions.Function2
import handlers.HandlerLambda
import intrinsics.CoroutineSingletons
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import jobs.AwaitableResult
import jobs.Builders
import jobs.CoroutineScope
import jobs.CoroutineStart
import jobs.DeferredValue
import jobs.Dispatcher
import kotlin.jvm.internal.Ref
import lambdas.SuspendLambda
import layout.LayoutTracker
import layout.UnregisterAction
import layoutbackend.LayoutBackend
import locks.Mutex
import operators.FlowOperator
import options.OptionSet
import presence.CameraUtils
import presence.PipePresenceSource
import processing.PruningProcessingQueue
import producers.Producers
import selects.RegisteredClause
import selects.SelectImpl
import share.ShareTask
import support.CaptureException
import support.ResultChecks

/**
 * Suspend lambda shared by several coroutine bodies; [kind] selects which body runs.
 */
class CameraTaskLambda : SuspendLambda, Function2<Any?, Any?, Any?> {
    /**
     * Resume point of the running body. It is 0 on first entry; otherwise it is the value set just
     * before the suspension the body is waiting on. A value that a branch never sets makes that
     * branch report "call to 'resume' before 'invoke'".
     */
    @JvmField
    var label: Int = 0

    /**
     * Fixed at construction. It decides both which create branch copies the instance and which
     * invokeSuspend body runs. The store-and-transform constructor always sets it to 6.
     */
    @JvmField
    val kind: Int

    /**
     * Never reassigned after construction, so create can pass it straight into the copy. It
     * usually holds the body's main input, for example the backend for kind 1 or the processing
     * queue for kind 4.
     */
    @JvmField
    val secondary: Any?

    @JvmField
    var primary: Any? = null

    /**
     * For kinds 0, 4, 5, 6, 7, 8, 13 and 14, create binds the first invoke argument here: a scope,
     * collector, producer scope, camera list or sharing command. Several bodies then reuse the
     * field to keep a local across a suspension, such as the camera iterator in kind 1 or the
     * mutex in kind 12.
     */
    @JvmField
    var receiver: Any? = null

    /**
     * Always builds a kind 6 instance, with the store in primary and the update transform in
     * secondary. The cast requires the transform to be a SuspendLambda.
     */
    constructor(store: DataStoreImpl, transform: Function2<Any?, Any?, Any?>, completion: Continuation<Any?>?) : super(2, completion) {
        kind = 6
        primary = store
        secondary = transform as SuspendLambda
    }

    /**
     * Two-input form; receiver stays null until create binds the invoke argument into it.
     */
    constructor(first: Any?, second: Any?, completion: Continuation<Any?>?, kind: Int) : super(2, completion) {
        this.kind = kind
        primary = first
        secondary = second
    }

    /**
     * Three-input form for bodies whose context object is given at construction; create uses it
     * for kinds 2, 3, 9 and the last branch.
     */
    constructor(receiver: Any?, first: Any?, second: Any?, completion: Continuation<Any?>?, kind: Int) : super(2, completion) {
        this.kind = kind
        this.receiver = receiver
        primary = first
        secondary = second
    }

    /**
     * Only secondary is set, so primary and receiver start out null; create builds kinds 1, 4, 5
     * and 12 this way.
     */
    constructor(second: Any?, completion: Continuation<Any?>?, kind: Int) : super(2, completion) {
        this.kind = kind
        secondary = second
    }

    /**
     * Same three inputs as the receiver-first form, but with the completion placed second; create
     * uses it for kinds 10 and 11.
     */
    constructor(session: CameraControlSession, completion: Continuation<Any?>?, first: Any?, second: Any?, kind: Int) : super(2, completion) {
        this.kind = kind
        receiver = session
        primary = first
        secondary = second
    }

    /**
     * Returns a fresh instance with the same kind and inputs, so every start gets its own label
     * and saved locals. Kinds 0, 4, 5, 6, 7, 8, 13 and 14 store value in the new instance's
     * receiver; all other kinds ignore value.
     */
    override fun create(value: Any?, completion: Continuation<Any?>?): Continuation<Any?> {
        return when (kind) {
            0 -> {
                val task = CameraTaskLambda(primary as FlowCollector, secondary as ChannelFlowBase, completion, 0)
                task.receiver = value
                task
            }
            // Only the backend is carried over; the body later uses receiver and primary for the
            // camera iterator and the current camera.
            1 -> CameraTaskLambda(secondary as CameraBackend, completion, 1)
            2 -> CameraTaskLambda(receiver as SimpleActor, primary as String, secondary as OpenParams, completion, 2)
            3 -> CameraTaskLambda(receiver as CameraOpener, primary as String, secondary as OpenCallback, completion, 3)
            4 -> {
                val task = CameraTaskLambda(secondary as PruningProcessingQueue, completion, 4)
                task.receiver = value
                task
            }
            5 -> {
                val task = CameraTaskLambda(secondary as DataStoreImpl, completion, 5)
                task.receiver = value
                task
            }
            6 -> {
                // The transform is cast back through SuspendLambda to fit the kind 6 constructor,
                // which checks the same type.
                val task = CameraTaskLambda(
                    primary as DataStoreImpl,
                    secondary as SuspendLambda as Function2<Any?, Any?, Any?>,
                    completion
                )
                task.receiver = value
                task
            }
            7 -> {
                val task = CameraTaskLambda(primary as LayoutTracker, secondary as Activity, completion, 7)
                task.receiver = value
                task
            }
            8 -> {
                val task = CameraTaskLambda(primary as PipePresenceSource, secondary as Ref.BooleanRef, completion, 8)
                task.receiver = value
                task
            }
            9 -> CameraTaskLambda(receiver as ShareTask, primary as CallContext, secondary as Map<*, *>, completion, 9)
            10 -> CameraTaskLambda(receiver as CameraControlSession, completion, primary as Map<*, *>, secondary as OptionSet, 10)
            11 -> CameraTaskLambda(receiver as CameraControlSession, completion, primary as CaptureTarget, secondary as Map<*, *>, 11)
            12 -> CameraTaskLambda(secondary as CaptureQueue, completion, 12)
            13 -> {
                val task = CameraTaskLambda(primary as SendChannel, secondary, completion, 13)
                task.receiver = value
                task
            }
            14 -> {
                val task = CameraTaskLambda(primary as Flow, secondary as ReplaySharedFlow, completion, 14)
                task.receiver = value
                task
            }
            else -> CameraTaskLambda(receiver as SharingStarted, primary as Flow, secondary as ReplaySharedFlow, completion, 15)
        }
    }

    /**
     * Each branch makes a new instance with p1 bound and runs its body at once by passing Unit to
     * invokeSuspend, so the body starts at label 0. The casts show what each kind expects as p1: a
     * CoroutineScope for most kinds, a FlowCollector for 5, a ProducerScope for 7, a camera list
     * for 8 and a SharingCommand for 14. A p1 of the wrong type fails the cast before the body
     * runs.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        return when (kind) {
            0 -> (create(p1 as CoroutineScope, p2 as Continuation<Any?>) as CameraTaskLambda).invokeSuspend(Unit.INSTANCE)
            1 -> (create(p1 as CoroutineScope, p2 as Continuation<Any?>) as CameraTaskLambda).invokeSuspend(Unit.INSTANCE)
            2 -> (create(p1 as CoroutineScope, p2 as Continuation<Any?>) as CameraTaskLambda).invokeSuspend(Unit.INSTANCE)
            3 -> (create(p1 as CoroutineScope, p2 as Continuation<Any?>) as CameraTaskLambda).invokeSuspend(Unit.INSTANCE)
            4 -> (create(p1 as CoroutineScope, p2 as Continuation<Any?>) as CameraTaskLambda).invokeSuspend(Unit.INSTANCE)
            5 -> (create(p1 as FlowCollector, p2 as Continuation<Any?>) as CameraTaskLambda).invokeSuspend(Unit.INSTANCE)
            6 -> (create(p1 as CoroutineScope, p2 as Continuation<Any?>) as CameraTaskLambda).invokeSuspend(Unit.INSTANCE)
            7 -> (create(p1 as ProducerScope, p2 as Continuation<Any?>) as CameraTaskLambda).invokeSuspend(Unit.INSTANCE)
            8 -> (create(p1 as List<*>, p2 as Continuation<Any?>) as CameraTaskLambda).invokeSuspend(Unit.INSTANCE)
            9 -> (create(p1 as CoroutineScope, p2 as Continuation<Any?>) as CameraTaskLambda).invokeSuspend(Unit.INSTANCE)
            10 -> (create(p1 as CoroutineScope, p2 as Continuation<Any?>) as CameraTaskLambda).invokeSuspend(Unit.INSTANCE)
            11 -> (create(p1 as CoroutineScope, p2 as Continuation<Any?>) as CameraTaskLambda).invokeSuspend(Unit.INSTANCE)
            12 -> (create(p1 as CoroutineScope, p2 as Continuation<Any?>) as CameraTaskLambda).invokeSuspend(Unit.INSTANCE)
            13 -> (create(p1 as CoroutineScope, p2 as Continuation<Any?>) as CameraTaskLambda).invokeSuspend(Unit.INSTANCE)
            14 -> (create(p1 as SharingCommand, p2 as Continuation<Any?>) as CameraTaskLambda).invokeSuspend(Unit.INSTANCE)
            else -> (create(p1 as CoroutineScope, p2 as Continuation<Any?>) as CameraTaskLambda).invokeSuspend(Unit.INSTANCE)
        }
    }

    /**
     * Returns COROUTINE_SUSPENDED when a body parks; the caller later calls this again with the
     * resumed value, or a failure, in result. Otherwise it returns the body's final value. Most
     * branches pass result to throwOnFailure so that a failure is rethrown where the body was
     * waiting. Kinds 3, 4, 9 and 13 catch it instead and handle it themselves.
     */
    override fun invokeSuspend(result: Any?): Any? {
        val kind = this.kind
        when (kind) {
            // Produces the flow into a channel and emits everything received from it.
            0 -> {
                val unit = Unit.INSTANCE
                val scope = receiver as CoroutineScope
                val suspended = CoroutineSingletons.COROUTINE_SUSPENDED
                val state = label
                if (state != 0) {
                    if (state != 1) {
                        Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    ResultChecks.throwOnFailure(result)
                } else {
                    ResultChecks.throwOnFailure(result)
                    val collector = primary as FlowCollector
                    val flow = secondary as ChannelFlowBase
                    val context = flow.context
                    val capacity = flow.capacity
                    // A capacity of -3 is handed to the channel as -2; any other value, for
                    // example 64, is used unchanged.
                    val produceCapacity = if (capacity == -3) -2 else capacity
                    val overflow = flow.onBufferOverflow
                    val start = CoroutineStart.ATOMIC
                    // The body the producer coroutine runs, built from the flow; what it does is
                    // defined by FlowTaskLambda.
                    val producer = FlowTaskLambda(flow, null, 0)
                    val channel = ChannelFactory.create(produceCapacity, overflow, null, 4)
                    // The producer's context combines the collecting scope's context with the
                    // flow's own context.
                    val producerContext = Builders.newCoroutineContext(scope, context)
                    val coroutine = ProducerCoroutine(producerContext, channel)
                    // Started with ATOMIC, so the producer body starts running even if the scope
                    // is cancelled before it is dispatched.
                    coroutine.start(start, coroutine, producer)
                    // The scope is not needed after this point, so it is dropped before the body
                    // suspends; resuming at label 1 only returns Unit.
                    receiver = null
                    label = 1
                    // Re-emits into the collector whatever the producer sends; the body ends when
                    // this call returns, either directly or through a resume at label 1.
                    if (FlowOps.emitAll(collector, coroutine, true, this) === suspended) {
                        return suspended
                    }
                }
                return unit
            }
            // Waits for every active camera to close, then asks to close all cameras.
            1 -> {
                val suspended = CoroutineSingletons.COROUTINE_SUSPENDED
                val state = label
                // Declared outside both paths so that the loop below continues from the same
                // position after a resume.
                val cameras: Iterator<*>
                if (state != 0) {
                    if (state != 1) {
                        if (state == 2) {
                            ResultChecks.throwOnFailure(result)
                            return Unit.INSTANCE
                        }
                        Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    // On resume, the camera and iterator saved before suspending are restored;
                    // result says whether that camera reported closure.
                    val camera = primary as ActiveCamera
                    cameras = receiver as Iterator<*>
                    ResultChecks.throwOnFailure(result)
                    if (!(result as Boolean)) {
                        Log.w("CXCP", "Failed to await closure from " + camera + "!")
                    }
                } else {
                    ResultChecks.throwOnFailure(result)
                    val backend = secondary as CameraBackend
                    // Only the read of activeCameras happens under the backend's lock; the
                    // iteration below runs without holding it.
                    val active = synchronized(backend.lock) {
                        backend.activeCameras
                    }
                    cameras = active.iterator()
                }
                // Cameras are awaited one after another. A false result is logged and does not end
                // the loop, so a camera that fails to close does not block shutdown of the rest.
                while (cameras.hasNext()) {
                    val camera = cameras.next() as ActiveCamera
                    Log.d("CXCP", "Camera2Backend#shutdownAsync: Awaiting closure from " + camera)
                    // The iterator and current camera are saved so that a resume after awaitClosed
                    // carries on with the next camera.
                    receiver = cameras
                    primary = camera
                    label = 1
                    val closed = camera.awaitClosed(this)
                    if (closed === suspended) {
                        return suspended
                    }
                    if (!(closed as Boolean)) {
                        Log.w("CXCP", "Failed to await closure from " + camera + "!")
                    }
                }
                Log.d("CXCP", "Camera2Backend#shutdownAsync: Closing all cameras (if any)")
                val devices = (secondary as CameraBackend).cameraDevices
                val unit = Unit.INSTANCE
                // The close signal is completed before the close-all request is offered to the
                // device request queue.
                devices.owner.state.closeSignal.complete(unit)
                val request = CloseAllRequest()
                val done = request.result
                // If the queue refuses the request, its result is completed here, so the await
                // below returns at once instead of waiting on a request that was never queued.
                if (!devices.requests.offer(request)) {
                    Log.e("CXCP", "Camera close all request failed!")
                    done.complete(unit)
                }
                // Saved locals are cleared before the last suspension; resuming at label 2 returns
                // Unit straight away.
                receiver = null
                primary = null
                label = 2
                if (done.await(this) === suspended) {
                    return suspended
                }
                return Unit.INSTANCE
            }
            // Collects open requests for the camera.
            2 -> {
                val suspended = CoroutineSingletons.COROUTINE_SUSPENDED
                val state = label
                if (state != 0) {
                    if (state != 1) {
                        Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    ResultChecks.throwOnFailure(result)
                } else {
                    ResultChecks.throwOnFailure(result)
                    // The actor's payload is the event flow that is collected. Each element goes
                    // to an OpenRequestCollector built from this camera id and open parameters,
                    // and the body ends only when collect returns.
                    val flow = (receiver as SimpleActor).payload as SharedEventFlow
                    val collector = OpenRequestCollector(0, primary as String, secondary as OpenParams)
                    label = 1
                    if (flow.collect(collector, this) === suspended) {
                        return suspended
                    }
                }
                return Unit.INSTANCE
            }
            // Opens the camera and reports a failure to the callback.
            3 -> {
                val callback = secondary as OpenCallback
                val cameraId = primary as String
                val state = label
                // Holds the exception from either the open call or a failed resume; every path
                // that reaches the log below has one.
                val failure: Exception
                if (state != 0) {
                    if (state != 1) {
                        Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    // A successful resume ends the body with null; only a failure result falls
                    // through to logging and reporting.
                    failure = try {
                        ResultChecks.throwOnFailure(result)
                        return null
                    } catch (e: Exception) {
                        e
                    }
                } else {
                    ResultChecks.throwOnFailure(result)
                    failure = try {
                        // label is set before openCamera so that a resume takes the state-1 path.
                        // Any exception thrown by the call itself is caught below.
                        val cameraManager = (receiver as CameraOpener).cameraManager
                        label = 1
                        cameraManager.openCamera(cameraId, callback)
                        return null
                    } catch (e: Exception) {
                        e
                    }
                }
                Log.w("CXCP", "Failed to open " + CameraIdFormat.format(cameraId), failure)
                val errorCode = CameraUtils.errorCodeOf(failure)
                // Only a nonzero error code is reported to the callback, as a CameraError carrying
                // the code and the exception; with code 0 the failure is only logged.
                if (errorCode != 0) {
                    callback.onFailure(null, CameraError(ErrorSource.CAMERA2_EXCEPTION, CameraErrorCode(errorCode), failure, 2))
                }
                CameraUtils.errorCodeOf(failure)
                return null
            }
            // Processes queued items one at a time while the scope is active.
            4 -> {
                val processingQueue = secondary as PruningProcessingQueue
                // Items waiting to be processed. Only the head is ever started, and only while no
                // job is current.
                val pending = processingQueue.queue as ArrayQueue<*>
                val suspended = CoroutineSingletons.COROUTINE_SUSPENDED
                val state = label
                val scope: CoroutineScope
                // Its element holds the job processing the current item, or null when none is
                // running. It lives in a Ref so the select handlers can reach it.
                val current: Ref.ObjectRef<Any?>
                var failure: Throwable? = null
                // Set when processing ends early: scope cancelled, a failure, or a job cancelled on start.
                var stopped = false
                if (state != 0) {
                    if (state != 1) {
                        Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    current = primary as Ref.ObjectRef<Any?>
                    scope = receiver as CoroutineScope
                    try {
                        ResultChecks.throwOnFailure(result)
                    } catch (e: CancellationException) {
                        Log.d("CXCP", "PruningProcessingQueue: Scope cancelled")
                        stopped = true
                    } catch (e: Throwable) {
                        Log.e("CXCP", "Encountered exception during processing", e)
                        failure = e
                        stopped = true
                    }
                    // After a clean resume, starts the next item if one is waiting and no job is
                    // running, the same step the loop takes after a select that did not suspend.
                    if (!stopped && !pending.isEmpty() && current.element == null) {
                        val item = pending.first()
                        // The item is processed in its own async job in the queue's scope. It is
                        // removed from the queue only if that job is not already cancelled, so an
                        // item whose job was cancelled stays at the head.
                        val job = Builders.async(scope, null, FlowTaskLambda(processingQueue, item, null), 3)
                        if (job.isCancelled) {
                            Log.i("CXCP", "Unable to process " + item + " due to Job cancellation")
                            stopped = true
                        } else {
                            pending.removeFirst()
                            current.element = job
                        }
                    }
                } else {
                    ResultChecks.throwOnFailure(result)
                    scope = receiver as CoroutineScope
                    current = Ref.ObjectRef()
                }
                // Each pass ends either when a new item is received from the channel or when the
                // current job completes, whichever comes first.
                while (!stopped) {
                    if (!Builders.isActive(scope)) {
                        break
                    }
                    val selected: Any?
                    try {
                        // A new select for every pass. The join clause is added only while a job
                        // is current, so with no job running the select waits on the channel
                        // alone.
                        val select = SelectImpl(context)
                        select.register((processingQueue.channel as BufferedChannel).onReceive(), HandlerLambda(processingQueue, null, 6))
                        val job = current.element as DeferredValue?
                        if (job != null) {
                            select.register(job.onJoin(), SelectLambda(current, null, 1))
                        }
                        // The scope and job holder are saved so that a select which suspends can
                        // resume into the state-1 path.
                        receiver = scope
                        primary = current
                        label = 1
                        // If registration already selected a clause, the select completes without
                        // suspending; otherwise it goes through the suspending path.
                        selected = if (SelectImpl.STATE.get(select) is RegisteredClause) select.doSelect(this) else select.doSelectSuspend(this)
                    } catch (e: CancellationException) {
                        Log.d("CXCP", "PruningProcessingQueue: Scope cancelled")
                        break
                    } catch (e: Throwable) {
                        Log.e("CXCP", "Encountered exception during processing", e)
                        failure = e
                        break
                    }
                    if (selected === suspended) {
                        return suspended
                    }
                    // Same start step as after a resume; a job cancelled at creation ends the loop
                    // and leaves its item queued.
                    if (!pending.isEmpty() && current.element == null) {
                        val item = pending.first()
                        val job = Builders.async(scope, null, FlowTaskLambda(processingQueue, item, null), 3)
                        if (job.isCancelled) {
                            Log.i("CXCP", "Unable to process " + item + " due to Job cancellation")
                            break
                        }
                        pending.removeFirst()
                        current.element = job
                    }
                }
                // Reached whenever the loop ends without suspending. Any recorded failure is
                // passed to finish and then rethrown; a cancellation ends with no failure.
                PruningProcessingQueue.finish(processingQueue, failure)
                if (failure != null) {
                    throw failure
                }
                return null
            }
            // Emits the current data, then the cached updates that follow it.
            5 -> {
                val unit = Unit.INSTANCE
                val store = secondary as DataStoreImpl
                val suspended = CoroutineSingletons.COROUTINE_SUSPENDED
                val state = label
                val collector: FlowCollector
                val current: State
                // Label 2 means the emit of the current value has finished. The state and
                // collector saved before it are restored, and the body moves on to the cached
                // updates.
                if (state == 2) {
                    current = primary as DataState
                    collector = receiver as FlowCollector
                    ResultChecks.throwOnFailure(result)
                } else {
                    val loaded: Any?
                    if (state != 0) {
                        if (state != 1) {
                            if (state == 3) {
                                ResultChecks.throwOnFailure(result)
                                return unit
                            }
                            Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                            return null
                        }
                        collector = receiver as FlowCollector
                        ResultChecks.throwOnFailure(result)
                        // When the read suspended, its value arrives here as the resume result.
                        loaded = result
                    } else {
                        ResultChecks.throwOnFailure(result)
                        collector = receiver as FlowCollector
                        receiver = collector
                        label = 1
                        // The current state is read on the store's own coroutine context, not the
                        // collector's, and the collector is saved first so a resume can restore
                        // it.
                        loaded = Builders.withContext(store.scope.coroutineContext(), DataStoreTaskLambda(store, null, 2), this)
                        if (loaded === suspended) {
                            return suspended
                        }
                    }
                    current = loaded as State
                    // Only a DataState value is emitted. A read exception is rethrown, a final
                    // state ends the flow without emitting, and an uninitialized state is reported
                    // as an illegal state.
                    if (current is DataState) {
                        receiver = collector
                        primary = current
                        label = 2
                        if (collector.emit(current.value, this) === suspended) {
                            return suspended
                        }
                    } else {
                        if (current is UnInitializedState) {
                            Errors.illegalState("This is a bug in DataStore. Please file a bug at: https://issuetracker.google.com/issues/new?component=907884&template=1466542")
                            return null
                        }
                        if (current is ReadExceptionState) {
                            throw current.readException
                        }
                        if (current is FinalState) {
                            return unit
                        }
                    }
                }
                // The update flow is assembled from the inside out: the cache's flow, the read
                // lambda, the filter lambda, a handler built from the state already emitted, a
                // box, and then the completion lambda. Each stage wraps the previous one.
                val cachedFlow = store.inMemoryCache.cachedFlow
                val readLambda = DataStoreTaskLambda(store, null, 0)
                val startedFlow = FlowOperator(23, readLambda, cachedFlow)
                val filterLambda = FlowLambda(2, null, 4)
                val filteredFlow = FlowOperator(26, startedFlow, filterLambda)
                val dropLambda = HandlerLambda(current, null, 8)
                val droppedFlow = FlowOperator(filteredFlow, dropLambda)
                val boxedFlow = FlowBox(droppedFlow, 5)
                val completionLambda = DataStoreFlowLambda(store, null)
                val dataFlow = FlowOperator(22, boxedFlow, completionLambda)
                // Nothing needs restoring after this collection, so the saved locals are cleared;
                // label 3 resumes straight to returning Unit.
                receiver = null
                primary = null
                label = 3
                // A ThrowingCollector's stored error is thrown instead of collecting.
                if (collector is ThrowingCollector) {
                    throw collector.error
                }
                if (dataFlow.collect(collector, this) === suspended) {
                    return suspended
                }
                return unit
            }
            // Queues an update message and waits for its result.
            6 -> {
                val store = primary as DataStoreImpl
                val suspended = CoroutineSingletons.COROUTINE_SUSPENDED
                val state = label
                var value: Any? = null
                if (state != 0) {
                    if (state == 1) {
                        ResultChecks.throwOnFailure(result)
                        value = result
                    } else {
                        Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                    }
                } else {
                    ResultChecks.throwOnFailure(result)
                    val scope = receiver as CoroutineScope
                    // The write actor completes this with the outcome of the transform; this body
                    // returns whatever the await yields.
                    val ack = AwaitableResult()
                    // The state seen now and the caller's coroutine context travel with the
                    // message together with the transform.
                    val lastState = store.inMemoryCache.currentState()
                    val message = UpdateMessage(secondary as SuspendLambda as Function2<Any?, Any?, Any?>, ack, lastState, scope.coroutineContext())
                    val actor = store.writeActor
                    // trySend never suspends. A closed queue throws its close cause, or a
                    // ChannelClosedException when it closed without one.
                    val sent = (actor.queue as BufferedChannel).trySend(message)
                    if (sent is ChannelClosed) {
                        throw sent.cause ?: ChannelClosedException("Channel was closed normally")
                    }
                    if (sent !is ChannelFailed) {
                        // The counter is incremented once per accepted message, and only the
                        // increment from 0 launches the actor's consumer. For example, three sends
                        // in a row see 0, 1 and 2, so only the first one launches it.
                        if (((actor.payload as FlowBox).counter as AtomicInteger).getAndIncrement() == 0) {
                            Builders.launch(actor.scope as CoroutineScope, null, null, FlowTaskLambda(actor, null, 14), 3)
                        }
                        label = 1
                        // label 1 is set first, so if the await suspends, the resume returns the
                        // acknowledged value.
                        value = ack.await(this)
                    } else {
                        Errors.illegalState("Check failed.")
                    }
                }
                return value
            }
            // Forwards layout changes of the activity until the channel closes.
            7 -> {
                val tracker = primary as LayoutTracker
                val suspended = CoroutineSingletons.COROUTINE_SUSPENDED
                val state = label
                if (state != 0) {
                    if (state != 1) {
                        Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    ResultChecks.throwOnFailure(result)
                } else {
                    ResultChecks.throwOnFailure(result)
                    val scope = receiver as ProducerScope
                    // Layout changes reported for the activity are forwarded to the producer scope
                    // through this consumer, which is registered on a direct executor.
                    val consumer = ChannelConsumer(scope, 3)
                    (tracker.backend as LayoutBackend).registerLayoutChangeCallback(secondary as Activity, DirectExecutor(0), consumer)
                    // awaitClose suspends until the producer's channel is closed or cancelled, and
                    // then runs this action with the tracker and consumer.
                    val unregister = UnregisterAction(0, tracker, consumer)
                    label = 1
                    if (Producers.awaitClose(scope, unregister, this) === suspended) {
                        return suspended
                    }
                }
                return Unit.INSTANCE
            }
            // Handles a new camera set; the first one triggers a fresh query.
            8 -> {
                // Shared across emissions; it is true until the first camera set has been handled.
                val firstSet = secondary as Ref.BooleanRef
                val source = primary as PipePresenceSource
                val suspended = CoroutineSingletons.COROUTINE_SUSPENDED
                val state = label
                if (state != 0) {
                    if (state != 1) {
                        Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    ResultChecks.throwOnFailure(result)
                    // A resume after the fresh query also clears the flag, so the query is
                    // triggered once, for the first set handled while monitoring.
                    firstSet.element = false
                } else {
                    ResultChecks.throwOnFailure(result)
                    val cameras = receiver as List<*>
                    Log.d("PipePresenceSrc",
                        "Flow emitted new camera set: ".plus(CollectionFunctions.joinToString(cameras, null, null, null, null, 63)))
                    // While monitoring is stopped, sets are dropped and the flag stays as it is,
                    // so the first set that arrives once monitoring is on still triggers the
                    // query.
                    if (!source.monitoring.get()) {
                        Log.d("PipePresenceSrc",
                            "Ignoring camera update because monitoring is stopped.")
                    } else if (!firstSet.element) {
                        // Sets after the first are passed straight to updateCameras.
                        source.updateCameras(cameras, null)
                    } else {
                        Log.i("PipePresenceSrc", "Handling first camera set, triggering fresh query.")
                        // For the first set the emitted list itself is not applied; the body
                        // awaits the query's result and then clears the flag.
                        val query = source.queryCameras()
                        label = 1
                        if (CameraUtils.await(query, this) === suspended) {
                            return suspended
                        }
                        firstSet.element = false
                    }
                }
                return Unit.INSTANCE
            }
            // Builds the share intent on the dispatcher, starts sharing and reports failures.
            9 -> {
                val unit = Unit.INSTANCE
                val call = primary as CallContext
                val methodResult = call.result as MethodChannel.Result
                val share = call.share as ShareCall
                val task = receiver as ShareTask
                val suspended = CoroutineSingletons.COROUTINE_SUSPENDED
                val state = label
                // Holds an exception from building the intent or from starting the share. A
                // cancellation is always rethrown rather than stored.
                var failure: Throwable? = null
                var intent: Any? = null
                if (state != 0) {
                    if (state != 1) {
                        Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    try {
                        ResultChecks.throwOnFailure(result)
                        intent = result
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Throwable) {
                        failure = e
                    }
                } else {
                    ResultChecks.throwOnFailure(result)
                    try {
                        val dispatcher = task.dispatcher as Dispatcher
                        // The intent is built on the task's dispatcher from the argument map.
                        val builder = HandlerLambda(task, secondary as Map<*, *>, null, 11)
                        label = 1
                        // label is set first, so a suspended build resumes through the state-1
                        // path with the intent, or the failure, in result.
                        intent = Builders.withContext(dispatcher, builder, this)
                        if (intent === suspended) {
                            return suspended
                        }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Throwable) {
                        failure = e
                    }
                }
                if (failure == null) {
                    try {
                        ShareTask.startShare(task, intent as Intent)
                        val error = Results.exceptionOrNull(unit) ?: return unit
                        val shareState = share.state
                        shareState.replied.set(true)
                        shareState.pendingResult = null
                        methodResult.error("Share failed", error.message, error)
                        return unit
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Throwable) {
                        failure = e
                    }
                }
                val error = Results.exceptionOrNull(Failure(failure)) ?: return unit
                // The call is marked as replied and its pending result cleared before the error is
                // sent. Every reported failure uses the code "Share failed" with the exception's
                // message and the exception itself.
                val shareState = share.state
                shareState.replied.set(true)
                shareState.pendingResult = null
                methodResult.error("Share failed", error.message, error)
                return unit
            }
            // Submits the options and awaits the result.
            10 -> {
                val state = label
                if (state != 0) {
                    if (state == 1) {
                        ResultChecks.throwOnFailure(result)
                        return result
                    }
                    Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                    return null
                }
                ResultChecks.throwOnFailure(result)
                // The session's request handler submits the options and gives back a deferred. Its
                // await result is returned as is: either the final value, or COROUTINE_SUSPENDED,
                // in which case the state-1 resume returns the value.
                val deferred = CameraControlSession.requestsOf(receiver as CameraControlSession).submitOptions(primary as Map<*, *>, secondary as OptionSet)
                label = 1
                return (deferred as AwaitableResult).await(this)
            }
            // Submits the capture and awaits the result.
            11 -> {
                val state = label
                if (state != 0) {
                    if (state == 1) {
                        ResultChecks.throwOnFailure(result)
                        return result
                    }
                    Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                    return null
                }
                ResultChecks.throwOnFailure(result)
                // Same shape as the options request, with a capture target and its parameter map.
                val deferred = CameraControlSession.requestsOf(receiver as CameraControlSession).submitCapture(primary as CaptureTarget, secondary as Map<*, *>)
                label = 1
                return (deferred as AwaitableResult).await(this)
            }
            // Fails every pending capture while holding the queue's lock.
            12 -> {
                val suspended = CoroutineSingletons.COROUTINE_SUSPENDED
                val state = label
                val queue: CaptureQueue
                val mutex: Mutex
                if (state != 0) {
                    if (state != 1) {
                        Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    queue = primary as CaptureQueue
                    mutex = receiver as Mutex
                    ResultChecks.throwOnFailure(result)
                } else {
                    ResultChecks.throwOnFailure(result)
                    queue = secondary as CaptureQueue
                    // The queue's mutex is held for the whole drain. It and the queue are saved so
                    // that a resume after lock can reach them.
                    mutex = queue.lock
                    receiver = mutex
                    primary = queue
                    label = 1
                    if (mutex.lock(this) === suspended) {
                        return suspended
                    }
                }
                try {
                    // The loop runs until the queue reports empty and skips any null poll. Each
                    // pending capture is completed exceptionally with a CaptureException of code 3
                    // carrying a reset message.
                    while (!queue.requests.isEmpty()) {
                        val capture = queue.requests.poll() as PendingCapture?
                        if (capture != null) {
                            capture.result.completeExceptionally(CaptureException(3, "Capture request is cancelled due to a reset", null))
                        }
                    }
                } finally {
                    // Released in finally, so the lock is freed even if completing a capture
                    // throws.
                    mutex.unlock(null)
                }
                return Unit.INSTANCE
            }
            // Sends the element and wraps the outcome in a channel result.
            13 -> {
                // Unit on success; it is replaced by a ChannelClosed carrying the cause when
                // sending fails.
                var outcome: Any? = Unit.INSTANCE
                val suspended = CoroutineSingletons.COROUTINE_SUSPENDED
                val state = label
                val sent: Any?
                if (state != 0) {
                    if (state != 1) {
                        Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    sent = try {
                        ResultChecks.throwOnFailure(result)
                        outcome
                    } catch (e: Throwable) {
                        Failure(e)
                    }
                } else {
                    ResultChecks.throwOnFailure(result)
                    val channel = primary as SendChannel
                    val element = secondary
                    sent = try {
                        receiver = null
                        label = 1
                        // send takes the continuation first and the element second. Any throwable
                        // from it, including one delivered on resume, becomes a Failure instead of
                        // escaping the body.
                        if (channel.send(this, element) === suspended) {
                            return suspended
                        }
                        outcome
                    } catch (e: Throwable) {
                        Failure(e)
                    }
                }
                if (sent is Failure) {
                    outcome = ChannelClosed(Results.exceptionOrNull(sent))
                }
                // A failed send yields a ChannelResult wrapping ChannelClosed rather than an
                // exception.
                return ChannelResult(outcome)
            }
            // Applies a sharing command to the shared flow.
            14 -> {
                val shared = secondary as ReplaySharedFlow
                val command = receiver as SharingCommand
                val suspended = CoroutineSingletons.COROUTINE_SUSPENDED
                val state = label
                if (state != 0) {
                    if (state != 1) {
                        Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    ResultChecks.throwOnFailure(result)
                } else {
                    ResultChecks.throwOnFailure(result)
                    // Ordinal 0 collects upstream into the shared flow and suspends until that
                    // ends; ordinal 1 does nothing; ordinal 2 resets the replay cache; any other
                    // ordinal goes to noBranchMatched.
                    val ordinal = command.ordinal
                    if (ordinal != 0) {
                        if (ordinal != 1) {
                            if (ordinal != 2) {
                                WhenBranches.noBranchMatched()
                                return null
                            }
                            // Drops the replay cache by moving the replay start to the end of the buffer.
                            synchronized(shared) {
                                // Done under the shared flow's lock. With head 5, bufferSize 3 and
                                // queueSize 2, the call passes 8, the current minimum collector
                                // index, 8 and 10.
                                shared.updateBuffer(
                                    shared.head() + shared.bufferSize,
                                    shared.minCollectorIndex,
                                    shared.head() + shared.bufferSize,
                                    shared.head() + shared.bufferSize + shared.queueSize
                                )
                            }
                        }
                    } else {
                        val upstream = primary as Flow
                        // The command is no longer needed, so it is dropped before suspending;
                        // resuming at label 1 returns Unit.
                        receiver = null
                        label = 1
                        if (upstream.collect(shared, this) === suspended) {
                            return suspended
                        }
                    }
                }
                return Unit.INSTANCE
            }
            // Collects upstream into the shared flow according to how sharing is started.
            else -> {
                val unit = Unit.INSTANCE
                val upstream = primary as Flow
                val started = receiver as SharingStarted
                val shared = secondary as ReplaySharedFlow
                val suspended = CoroutineSingletons.COROUTINE_SUSPENDED
                val state = label
                // Labels 1, 3 and 4 each mark a finished collection and return Unit. Label 2 means
                // the wait for a subscriber has ended, and the body falls through to collect
                // upstream.
                if (state != 0) {
                    if (state == 1) {
                        ResultChecks.throwOnFailure(result)
                        return unit
                    }
                    if (state != 2) {
                        if (state != 3 && state != 4) {
                            Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                            return null
                        }
                        ResultChecks.throwOnFailure(result)
                        return unit
                    }
                    ResultChecks.throwOnFailure(result)
                } else {
                    ResultChecks.throwOnFailure(result)
                    // Eager mode collects upstream at once without looking at subscribers.
                    if (started === SharingModes.EAGERLY) {
                        label = 1
                        if (upstream.collect(shared, this) === suspended) {
                            return suspended
                        }
                        return unit
                    }
                    if (started !== SharingModes.LAZILY) {
                        // Any mode other than eager and lazy is driven by the subscription count.
                        // The mode's command mapper turns counts into commands, the command flow
                        // passes through a comparison step and two deduplicate calls, and each
                        // command is handed to a kind 14 task built for this upstream and shared
                        // flow.
                        val subscriptions = shared.subscriptionCount()
                        val commands = SharingCommandMapper(started, null)
                        val context = EmptyContext.INSTANCE
                        val overflow = BufferOverflow.SUSPEND
                        val commandFlow = TransformLatestFlow(commands, subscriptions, context, -2, overflow)
                        val compareLambda = FlowLambda(2, null, 5)
                        val distinctFlow = FlowOps.deduplicate(FlowOps.deduplicate(FlowOperator(commandFlow, compareLambda)))
                        // Built with no completion; here it is only the per-command action that
                        // the latest transform runs.
                        val action = CameraTaskLambda(upstream, shared, null, 14)
                        label = 4
                        val transform = LatestTransform(action, null)
                        // The command chain is buffered with capacity 0 and collected into a no-op
                        // collector, so all the work happens inside the transform and the
                        // collected values are discarded.
                        val collected = FlowOps.buffer(TransformLatestFlow(transform, distinctFlow, context, -2, overflow), 0)
                            .collect(NoOpCollector.INSTANCE, this)
                        if (collected === suspended) {
                            return suspended
                        }
                        return unit
                    }
                    // Lazy mode waits until first finds a subscription count accepted by the
                    // predicate, then falls through to collect upstream once.
                    val subscriptions = shared.subscriptionCount()
                    val predicate = AwaitLambda(2, null, 1)
                    label = 2
                    if (FlowOps.first(subscriptions, predicate, this) === suspended) {
                        return suspended
                    }
                }
                // Shared tail for lazy mode. It is reached directly when first returns without
                // suspending, or through a resume at label 2.
                label = 3
                if (upstream.collect(shared, this) === suspended) {
                    return suspended
                }
                return unit
            }
        }
    }
}
