/*
 * A single Runnable that performs one of many unrelated jobs, chosen by the integer kind fixed at
 * construction. The three untyped slots receiver, argument and payload carry whatever that job
 * needs, and run() casts them to the types its branch expects, so a task built with mismatched
 * objects fails with ClassCastException only when it runs. Most constructors let the caller pick
 * the kind, while three of them pin it to 2, 15 or 18. The branches are independent, except that
 * kind 5 builds and posts a kind-6 task to report a handler failure. Any kind not listed in the
 * switch falls through to the default branch, which pushes custom signals to Firebase Remote
 * Config.
 */
package app.tasks2;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioTrack;
import android.os.Handler;

import app.analysis.PendingWork;
import app.analysis.Strings;
import app.media.ResourceHolder;
import app.tasks.DispatchTask;
import app.transport.TransportBackend;
import app.util.Executors2;
import app.util.RequestConverters;
import app.worker.CursorCollector;

import audio.ReleaseCallback;

import backends.DefaultBackend;

import callbacks.CallbackSwitch;

import calls.PendingCall;

import camera.factory.CacheUtils;

import capture.CaptureRequest;

import capturesession.CaptureSession;

import capturing.CaptureHandler;

import closing.CloseUtils;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import dispatch.EventDispatcher;

import downloads.DownloadHandle;

import emoji.FontLoader;
import emoji.FontLoaderInfo;
import emoji.LoadCallbackAdapter;
import emoji.LoaderCallback;

import engine.AudiophilePlayer;
import engine.BitmapRelay;
import engine.DownloadRetry;
import engine.DownloadSession;
import engine.RequestState;
import engine.ResultStatus;
import engine.SourceSession;

import events.BackendEvent;
import events.TransportEvent;
import events.TransportRow;

import extraction.ExtractionRequest;
import extraction.PendingReply;

import fontprovider.FontProviderHelper;

import frames.FrameTarget;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicReference;

import jobs.CompletionHandle;
import jobs.ResumeCallback;

import launcher.LaunchHandler;

import listeners.RequestListener;

import opener.OpenHandler;

import persistence.EventStore;

import pluginbase.PluginHandler;

import preview.OutputChannel;
import preview.PreviewSession;

import replies.ReplyCallback;

import results.Failure;
import results.ResultKt;
import results.Unit;

import routes.RouteClient;
import routes.RouteInfo;
import routes.RouteSelection;

import sinks.ErrorCallback;
import sinks.LogSinkState;

public final class SwitchTask implements Runnable {
    /**
     * Selects the branch in run(); values 0 to 21 have their own case and every other value
     * reaches the default branch.
     */
    public final int kind;
    /**
     * Second slot; its type depends on kind and is cast in run(), for example an Intent for kinds
     * 1 and 4 or a String id for kinds 7 and 8.
     */
    public final Object argument;
    /**
     * Third slot, usually the reply, callback or completer that the branch reports to.
     */
    public final Object payload;
    /**
     * First slot, the object the branch acts on.
     */
    public final Object receiver;
    /** Kind 2's completion handle, told of the scheduling's success or failure. */
    public CompletionHandle response;

    /**
     * Pins kind to 15, so run() passes the work to this preview session's processor and reports
     * the outcome to the completer.
     */
    public SwitchTask(PreviewSession receiverOwner, PendingWork work, androidx.concurrent.futures.k_2 completer) {
        kind = 15;
        Map target = Collections.EMPTY_MAP;
        this.receiver = receiverOwner;
        this.argument = work;
        this.payload = completer;
    }

    /**
     * The kind comes from id and must be 13 or 14, the two branches that expect a CaptureHandler
     * receiver; the payload is then cast to RequestListener for 13 or to ResumeCallback for 14.
     */
    public SwitchTask(CaptureHandler owner, RequestConverters font, CaptureRequest plurals, Object listener, int id) {
        this.kind = id;
        this.receiver = owner;
        this.argument = plurals;
        this.payload = listener;
    }

    /**
     * The only constructor that sets response, so the kind-2 branch can report the scheduling
     * outcome through it.
     */
    public SwitchTask(EventDispatcher transportContext, TransportRow transport, CompletionHandle response, TransportEvent params) {
        kind = 2;
        this.response = response;
        this.receiver = transportContext;
        this.argument = transport;
        this.payload = params;
    }

    /**
     * General form in which the caller chooses the kind; target, arg and extra become receiver,
     * argument and payload in that order.
     */
    public SwitchTask(Object target, Object arg, Object extra, int value) {
        this.kind = value;
        this.receiver = target;
        this.argument = arg;
        this.payload = extra;
    }

    /**
     * Pins kind to 18, the CaptureSession counterpart of the kind-15 constructor.
     */
    public SwitchTask(CaptureSession receiverOwner, PendingWork work, androidx.concurrent.futures.k_2 completer) {
        kind = 18;
        Map target = Collections.EMPTY_MAP;
        this.receiver = receiverOwner;
        this.argument = work;
        this.payload = completer;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                var track = (AudioTrack) receiver;
                var handler = (Handler) argument;
                var latch = (ReleaseCallback) payload;

                try {
                    // Flush comes before release so that queued audio is discarded before the
                    // track's resources are freed.
                    track.flush();
                    track.release();
                } finally {
                    // A posted task would never run on a looper whose thread has died, so the
                    // latch task is posted only while that thread is alive.
                    if (handler.getLooper().getThread().isAlive()) {
                        handler.post(new DispatchTask(latch, 19));
                    }
                    // The pending counter and the shared release executor are changed under one
                    // lock, so two tasks finishing together cannot both see zero or miss it. With
                    // two releases pending, the first finisher drops the count to 1 and leaves the
                    // executor running, and the second drops it to 0 and shuts the executor down.
                    synchronized (AudioTrackReleaser.releaseLock) {
                        AudioTrackReleaser.pendingReleases--;
                        if (AudioTrackReleaser.pendingReleases == 0) {
                            // getClass() throws NullPointerException if the static executor
                            // reference has already been cleared, before shutdown is attempted.
                            AudioTrackReleaser.releaseExecutor.getClass();
                            var executor = AudioTrackReleaser.releaseExecutor;
                            executor.shutdown();
                            AudioTrackReleaser.releaseExecutor = null;
                        }
                    }
                }
                return;
            }
            case 1: {
                var plugin = (LaunchHandler) receiver;
                var intent = (Intent) argument;
                var result = (MethodChannel.Result) payload;
                // If startActivity throws, reply is skipped and the exception propagates out of
                // run().
                plugin.context.startActivity(intent);
                plugin.reply(result, null);
                return;
            }
            case 2: {
                var collector = (EventDispatcher) receiver;
                var transport = (TransportRow) argument;
                var event = (TransportEvent) payload;
                // getClass() throws NullPointerException for a null dispatcher; that exception is
                // caught below and reported through response.
                collector.getClass();
                // Every failure, including an unknown backend, is logged and handed to the completion
                // handle rather than thrown to the executor.
                try {
                    // The backend is looked up by the transport's backend name; a name with no
                    // entry yields null.
                    TransportBackend factory = collector.backendRegistry.get(transport.backendName());

                    if (factory == null) {

                        String message = "Transport backend '" + transport.backendName() + "' is not registered";
                        EventDispatcher.LOGGER.warning(message);
                        response.onSchedule(new IllegalArgumentException(message));
                        return;
                    }

                    // A registered backend that is not a DefaultBackend fails this cast, and the
                    // catch block reports that failure through response.
                    BackendEvent convertedEvent = ((DefaultBackend) factory).convert(event);

                    // Hand the converted event to the event store
                    ((EventStore) collector.eventStore).runCritical(new CursorCollector(collector, transport, convertedEvent, 8));
                    // Success is reported once the store's runCritical call has returned without
                    // throwing.
                    response.onSchedule(null);
                } catch (Exception e) {
                    EventDispatcher.LOGGER.warning("Error scheduling event " + e.getMessage());
                    response.onSchedule(e);
                }

                return;
            }
            case 3: {
                var executor = ((CacheUtils) receiver);
                var callback = (LoaderCallback) argument;
                var requestedEmojis = ((ThreadPoolExecutor) payload);

                try {
                    // The font is queried using the context held by the CacheUtils receiver; a
                    // null result means no provider was found and becomes the failure below.
                    final FontLoaderInfo font = FontProviderHelper.queryFont(
                            executor.context);
                    if (font == null) {
                        throw new RuntimeException(
                                "EmojiCompat font provider not available on this device.");
                    }
                    FontLoader font1 = (FontLoader) font.loader;
                    // The executor is stored on the loader while holding the loader's lock, and
                    // before load starts, so the loader has it when loading begins.
                    synchronized (font1.lock) {
                        font1.executor = requestedEmojis;
                    }
                    font.loader.load(new LoadCallbackAdapter(callback, requestedEmojis));
                    return;
                } catch (final Throwable throwable) {
                    callback.onFailed(throwable);
                    requestedEmojis.shutdown();
                    return;
                }
            }
            case 4: {
                // Same steps as kind 1, but with an OpenHandler receiver.
                var plugin = (OpenHandler) receiver;
                var intent = (Intent) argument;
                var result = (MethodChannel.Result) payload;
                plugin.context.startActivity(intent);
                plugin.reply(result, null);
                return;
            }
            case 5: {
                var observer = (PluginHandler) receiver;
                var call = (MethodCall) argument;
                var result = (MethodChannel.Result) payload;
                Object outcome;

                // Any throwable from the handler, including Errors, is captured as a Failure value
                // instead of escaping run().
                try {
                    observer.handle(call, result);
                    outcome = Unit.VALUE;
                } catch (Throwable throwable) {
                    outcome = new Failure(throwable);
                }

                // errorOf yields the captured throwable, or null when the handler succeeded. For
                // example, if handle throws for a method "get", a kind-6 task is posted with the
                // result, call and throwable, and that task sends the error reply through the main
                // handler.
                Throwable error = ResultKt.errorOf(outcome);
                if (error != null) {
                    observer.mainHandler.post(new SwitchTask(result, call, error, 6));
                }
                return;
            }
            case 6: {
                MethodChannel.Result observer = (MethodChannel.Result) receiver;
                var call = (MethodCall) argument;
                var error = (Throwable) payload;

                // The message is built from "Failed to handle ", the method name, ": " and the
                // throwable's message; the details argument is always null.
                observer.error(
                        "flutter_contacts_error",
                        Strings.concat(
                                "Failed to handle ",
                                call.method,
                                ": ",
                                error.getMessage()
                        ),
                        null
                );
                return;
            }
            case 7: {
                LogSinkState collector = (LogSinkState) receiver;
                String callbackId = (String) argument;
                var contacts = (List<Map<String, Object>>) payload;

                // Progress is set to 1.0 before the future completes.
                collector.reportProgress(callbackId, 1.0);

                // Complete pending Dart future
                PendingCall pending = (PendingCall) collector.pendingLists.remove(callbackId);
                // Removing the entry means a second completion for the same id finds nothing, and
                // the compareAndSet lets success run at most once even if another path holds the
                // same PendingCall.
                if (pending != null && pending.completed.compareAndSet(false, true)) {
                    pending.result.success(contacts);
                }
                return;
            }
            case 8: {
                var collector = (LogSinkState) receiver;
                String callbackId = (String)argument;
                Map<String, Object> result = (Map<String, Object>) payload;

                collector.reportProgress(callbackId, 1.0);

                // Complete pending Dart future
                PendingReply pending = (PendingReply) collector.pendingMaps.remove(callbackId);
                // This branch has no completed flag; a duplicate reply instead shows up as an
                // IllegalStateException from success, which is swallowed.
                if (pending != null) {
                    try {
                        pending.result.success(result);
                    } catch (IllegalStateException e) {
                        // Reply already sent, ignore
                    }
                }
                return;
            }
            case 9: {
                AtomicReference<AudiophilePlayer> audiophilePlayer = (AtomicReference) receiver;
                var request = (ExtractionRequest) argument;
                var targetFile = (File) payload;
                // The running player, if any, is cancelled before the file is written, but the
                // reference itself is left in place.
                var player = audiophilePlayer.get();

                if (player != null) {
                    player.cancel();
                }

                CacheUtils.save(request, targetFile);
                return;
            }
            case 10: {
                var progressTracker = ((ErrorCallback) receiver);
                var onSuccess = ((ErrorCallback) argument);
                var onError = (Object) payload;

                // The tracker is driven to 1.0 first; the payload object is then passed unchanged
                // to the argument callback.
                progressTracker.invoke(1.0);
                onSuccess.invoke(onError);
                return;
            }
            case 11: {
                var value = (BitmapRelay) receiver;
                var bitmap = (Bitmap) argument;
                var target = (FrameTarget) payload;

                // Forwards the bitmap and frame target to the relay's delegate; it adds nothing of
                // its own.
                value.delegate.deliver(bitmap, target);
                return;
            }
            case 12: {
                DownloadRetry trackDownload = (DownloadRetry) receiver;
                DownloadHandle download = (DownloadHandle) argument;
                var progress = (ResultStatus) payload;

                var pipeline = trackDownload.callbacks;
                var scope = download.scope();
                // keys is a pair whose first element is the tag and whose second is the pssh key,
                // and both are recorded with the download scope.
                var tag = (String) trackDownload.keys.first;
                var psshKey = (String) trackDownload.keys.second;

                // A pipeline kind of 11 means the target is a SourceSession; every other kind
                // treats the target as a DownloadSession.
                switch (pipeline.kind) {
                    case 11: {
                        SourceSession mediaSource =
                                (SourceSession) pipeline.target;

                        RequestState request = mediaSource.state;
                        CloseUtils.record(request, scope, tag, psshKey);

                        CallbackSwitch source = mediaSource.callbacks;

                        // The last result is stored on the request before the snapshot is taken,
                        // so the delivered snapshot and the progress agree.
                        request.lastResult = progress;
                        source.deliver(request.snapshot(), progress);
                        break;
                    }
                    default: {
                        DownloadSession downloadManager =
                                (DownloadSession) pipeline.target;

                        RequestState request =
                                downloadManager.state;
                        CloseUtils.record(request, scope, tag, psshKey);

                        // A status code of 7003 restarts the download instead of reporting it. The
                        // active task and listener are cleared and the request is reset with
                        // status 6 before restart, so nothing is delivered for that code. Any
                        // other code is stored and delivered like the source-session branch.
                        if (progress.code == 7003) {
                            downloadManager.activeTask = null;
                            downloadManager.activeListener = null;

                            request.reset();
                            request.status = 6;

                            DownloadSession.restart(downloadManager);
                        } else {
                            CallbackSwitch source = downloadManager.callbacks;

                            request.lastResult = progress;
                            source.deliver(request.snapshot(), progress);
                        }
                        break;
                    }
                }
                return;
            }
            case 13: {
                var handler = (CaptureHandler) receiver;
                var request = (CaptureRequest) argument;
                var listener = (RequestListener) payload;
                // The capture request is converted before being passed on; kind 14 follows the
                // same steps but completes through a ResumeCallback.
                handler.handle(RequestConverters.convert(request), listener);
                return;
            }
            case 14: {
                var holder = (CaptureHandler) receiver;
                var request = (CaptureRequest) argument;
                var callback = (ResumeCallback) payload;
                holder.handleWithCallback(RequestConverters.convert(request), callback);
                return;
            }
            case 15: {
                var cacheOwner = (PreviewSession) receiver;
                var work = (PendingWork) argument;

                Map options = Collections.EMPTY_MAP;
                var promise = (androidx.concurrent.futures.k_2) payload;

                // Only RuntimeException is caught; if the processor throws it, c is called with
                // the throwable instead of a with null. An Error propagates out of run() and
                // neither method is called.
                try {
                    cacheOwner.processor.process(work);
                    promise.a(null);
                } catch (RuntimeException throwable) {
                    promise.c(throwable);
                }
                return;
            }
            case 16: {
                var connection = (PreviewSession) receiver;
                var onConnected = (Runnable) argument;
                var onDisconnected = (Runnable) payload;

                // The active flag is read when the task runs, not when it is built, and exactly
                // one of the two runnables is run.
                if (connection.active) {
                    onConnected.run();
                } else {
                    onDisconnected.run();
                }
                return;
            }
            case 17: {
                var resolver = (ResourceHolder) receiver;
                var channel = (OutputChannel) argument;
                var connection = (Map.Entry) payload;
                // Passes the output channel and map entry to the holder's linkOutputEdge
                // unchanged.
                resolver.linkOutputEdge(channel, connection);
                return;
            }
            case 18: {
                var invalidator = (CaptureSession) receiver;
                var table = (PendingWork) argument;

                Map cleanup = Collections.EMPTY_MAP;
                var promise = (androidx.concurrent.futures.k_2) payload;

                // Same pattern as kind 15, with the CaptureSession's processor.
                try {
                    invalidator.processor.process(table);
                    promise.a(null);
                } catch (RuntimeException throwable) {
                    promise.c(throwable);
                }
                return;
            }
            case 19: {
                var connection = (CaptureSession) receiver;
                var onConnected = (Runnable) argument;
                var onDisconnected = (Runnable) payload;

                // Same choice as kind 16, made on the CaptureSession's active flag.
                if (connection.active) {
                    onConnected.run();
                } else {
                    onDisconnected.run();
                }
                return;
            }
            case 20: {
                var mostRecentState = ((RouteSelection) receiver);
                var selectionId = (String) argument;
                var route = ((RouteInfo) payload);
                var client = (RouteClient) mostRecentState.controller.client;
                var tracker = client.tracker;

                // The selected id is set even when the route has no descriptor.
                client.selectedId = selectionId;

                var info = route.descriptor();
                // Only a route with a descriptor is stored by its id and marks the tracker
                // changed, but publish is called in both cases.
                if (info != null) {
                    var holder = tracker.holder;
                    int routeId = route.id();
                    holder.registry.routesById.put(routeId, info);
                    tracker.changed = true;
                }

                tracker.publish();
                return;
            }
            case 21: {
                var plugin = (MethodChannel.Result) receiver;
                var errorCode = (String) argument;
                var description = (String) payload;

                // A null result is allowed, and in that case no error is sent.
                if (plugin != null) {
                    plugin.error(
                            errorCode,
                            description,
                            null
                    );
                }
                return;
            }
            default: {
                var values = (Map) receiver;
                var remoteConfig = (FirebaseRemoteConfig) argument;
                var callback = (ReplyCallback) payload;

                try {
                    var builder = new com.google.firebase.remoteconfig.CustomSignals.Builder();
                    // Each entry is put with the typed overload that matches its value's class.
                    // Values of any other type are skipped without an error; for example,
                    // {"tier":"gold","age":30,"beta":true} puts tier and age and drops beta.
                    for (Map.Entry entry : (Set<Map.Entry>) values.entrySet()) {
                        String key = (String) entry.getKey();
                        Object value = entry.getValue();

                        if (value instanceof String) {
                            builder.put(key, (String) value);
                        } else if (value instanceof Long) {
                            builder.put(key, ((Number) value).longValue());
                        } else if (value instanceof Integer) {
                            builder.put(key, ((Number) value).intValue());
                        } else if (value instanceof Double) {
                            builder.put(key, ((Number) value).doubleValue());
                        } else if (value == null) {
                            builder.put(key, null);
                        }
                    }

                    com.google.firebase.remoteconfig.CustomSignals customSignals = builder.build();
                    // The task from setCustomSignals is passed to Executors2.await, and any
                    // exception from it or from the builder goes to callback.failure instead of
                    // success.
                    Executors2.await(remoteConfig.setCustomSignals(customSignals));
                    callback.success(null);
                } catch (Exception e) {
                    callback.failure(e);
                }
            }
        }
    }
}
