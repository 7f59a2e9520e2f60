/*
 * Turns camera-pipeline callbacks into suspend functions. It opens a named session and waits on
 * its state flow, and runs an action under a source's collector lock. It submits capture requests
 * through an acquired graph session, awaits the deferreds returned by the start, submit and
 * shutdown calls, and answers a permission confirmation. The functions share no state, and the
 * object imposes no call order.
 */
package app.capture

import android.util.Log
import app.analysis.CoroutineUtils
import app.functions.ResultCallbackLambda
import app.capture.ShutdownTaskLambda
import camera.factory.ReplyHolder
import e0.CameraSource
import e0.ContactsWriter
import h6.ReplyUtils
import app.analysis.CaptureRequestError
import app.codec.CodecSession
import app.codec.PendingCall
import o0.CameraGraphConfig
import r0.RawContactWriter
import app.util.CameraGraph
import app.util.CaptureParams
import app.util.CapturePipelineState
import app.util.GraphSessionController
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.withLock

object CapturePipelineCoroutine {

    suspend fun openSession(thisRef: SessionOpener, name: String, params: OpenCallback): OpenResult {
        val result = thisRef.open(name, params, ShutdownTaskLambda(13))

        val session = result.session
        // A null session is logged and yields an OpenResult with both fields null, the same value
        // the failure branch below returns.
        if (session == null) {
            Log.e("CXCP", "Failed to open ${CoroutineUtils.nameOf(name)}!")
            return OpenResult(null, null)
        }

        val flow = session.slotZ
        // Waits for the first session state accepted by the predicate lambda.
        @Suppress("UNCHECKED_CAST")
        val awaited = flow.first(SessionLambda(2, null, 3) as suspend (SessionState) -> Boolean)
        // Only a SessionOk state yields its value together with the session; any other accepted
        // state counts as a failure.
        return if (awaited is SessionOk) {
            Log.i("CXCP", "${CoroutineUtils.nameOf(name)} opened successfully.")
            OpenResult(awaited.value, session)
        } else {
            Log.e("CXCP", "Failed to open ${CoroutineUtils.nameOf(name)}!")
            OpenResult(null, null)
        }
    }

    suspend fun runCollector(scope: CoroutineScope, source: CameraSource, action: suspend CoroutineScope.() -> Unit) {
        // This throws CancellationException if the scope is already cancelled, so the lock is
        // never taken.
        scope.coroutineContext.ensureActive()
        // The lock serializes actions on one source, and coroutineScope holds it until every child
        // that action launched has finished.
        source.collector.withLock {
            coroutineScope(action)
        }
    }

    suspend fun acquireAndSubmit(
        pipeline: CapturePipelineState,
        requests: List<CompletableDeferred<Any?>>,
        payload: List<Any?>
    ) {
        if (ContactsWriter.isLoggable("CXCP")) {
            Log.d("CXCP", "CapturePipeline#submitRequestInternal: Acquiring session for submitting requests")
        }

        // This flag is set inside the use block and read after it to decide whether to wait on the
        // requests.
        var cancelAll = false
        try {
            // use closes the acquired session scope whether the block finishes or throws.
            pipeline.sessionFactory.get().acquire().use { sessionScope ->
                cancelAll = RawContactWriter.isCancelled(payload)
                if (cancelAll) {
                    // The payload is still submitted below after this cancel.
                    sessionScope.cancel()
                }

                if (ContactsWriter.isLoggable("CXCP")) {
                    Log.d("CXCP", "CapturePipeline#submitRequestInternal: Submitting $payload")
                }
                sessionScope.submit(payload)
            }
        } catch (e: CancellationException) {
            if (ContactsWriter.isEnabled()) {
                Log.i("CXCP", "CapturePipeline#submitRequestInternal: CameraGraph.Session could not be acquired, requests may need re-submission")
            }
            for (req in requests) {
                req.completeExceptionally(
                    CaptureRequestError(3, "Capture request is cancelled because camera is closed", null)
                )
            }
            return
        }

        // Without a cancel, the requests are left to complete on their own and nothing waits for
        // them.
        if (!cancelAll) {
            return
        }
        // Suspend until all requests have completed.
        requests.awaitAll()
        pipeline.pendingTask.run()
    }

    suspend fun openCameraFlow(
        graph: CameraGraph,
        options: Map<String, Any?>,
        params: CaptureParams,
        config: CameraGraphConfig
    ): Any? {
        return graph.controller.start(options, params, config).await()
    }

    suspend fun batchSubmit(
        graph: CameraGraph,
        requests: List<Any?>,
        moreRequests: List<Any?>,
        extraRequests: List<Any?>
    ): Any? {
        return graph.controller.submit(requests, moreRequests, extraRequests).await()
    }

    suspend fun shutdownGraph(
        graph: GraphSessionController,
        options: Map<String, Any?>,
        params: CaptureParams,
        config: CameraGraphConfig
    ) {
        // params and options are passed in swapped order relative to this function's parameters.
        val deferred = graph.shutdown(params, options, config)
        deferred.await()
    }

    suspend fun handleConfirm(
        codecSession: CodecSession,
        args: List<Any?>,
        pendingCall: PendingCall,
        callback: ReplyHolder
    ) {
        // The !! operator throws NullPointerException when activity is null, here and in the
        // request branch.
        if (codecSession.permissions.hasPermissions(codecSession.activity!!, args)) {
            // pendingCall is stored only when permissions are already held; otherwise it is handed
            // to the result callback.
            codecSession.pendingCall = pendingCall
            val result = Result.success(true)
            val channelReply = callback.reply
            val error = result.exceptionOrNull()
            if (error != null) {
                channelReply.reply(ReplyUtils.wrapError(error))
            } else {
                // The reply is a one-element list holding true.
                channelReply.reply(listOf(true))
            }
        } else {
            // The callback gets the session, pending call and reply holder so it can answer once
            // the permission result arrives.
            codecSession.permissions.requestPermissions(
                codecSession.activity!!,
                args,
                560,
                ResultCallbackLambda(codecSession, pendingCall, callback, 3)
            )
        }
    }
}
