/*
 * Runs one deferred action picked by an integer kind against a single target object, so one
 * Runnable type can be posted to handlers, executors and futures for many unrelated jobs. The
 * constructor pairs a kind with a target, and run() casts the target to the type that kind
 * expects, so a mismatched pair fails with ClassCastException only when run. Many branches are one
 * delegating call. The longer ones load an emoji typeface, release collected WebView references,
 * refresh an audio session ID, deliver a player message, recreate an Activity and count down codec
 * work.
 */
package app.tasks;

import actions.Action;
import actions.ActionTask;

import analytics.EventCollector;
import analytics.EventInvoker;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Trace;

import audio.OutputStage;
import audio.SinkState;
import audio.TrackMonitor;

import bindings.Binding;

import checks.Conditions;
import checks.Failures;

import codec.CodecCallback;

import compat.TypefaceBuilder;

import connectivity.ConnectivityStream;

import control.StageOwner;

import core.CaptureCallback;
import core.CaptureRequest;
import core.NetworkStates;

import deferred.DeferredTask;

import emoji.FontHelper;
import emoji.FontLoader;
import emoji.LoadCallback;

import emojidata.MetadataBundle;

import eventcalls.EventCall;

import fonts.FontResult;

import futures.Completion;

import holders.Holder;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MessageCodec;

import java.lang.reflect.Method;
import java.nio.MappedByteBuffer;

import jobs.SyncJob;

import kotlin.jvm.internal.TypeIntrinsics;

import listeners.ReleaseListener;

import lists.ListUtil;

import mediautil.ListenerQueue;
import mediautil.LooperHandler;
import mediautil.MediaUtil;
import mediautil.PlatformInfo;
import mediautil.ThreadBoundValue;
import mediautil.ValueUpdate;

import parsing.MetadataParser;

import player.PlaybackFailure;
import player.PlayerCore;
import player.PlayerInternal;
import player.TargetMessage;

import posting.PostedTask;

import progress.ProgressCallback;

import recreation.ActivityRecreation;
import recreation.RecreationCallbacks;

import replies.ReplyCallback;

import requests.RequestSlot;

import results.Result;

import streams.StatusStream;

import support.SupportUtil;

import systemservices.Services;

import threads.Threads;

import traceinfo.TraceInfo;

import tracing.Tracing;

import typefaces.TypefaceFactory;

import ui.ViewBinder;

import videograph.FrameSink;
import videograph.GraphController;
import videograph.GraphInput;
import videograph.GraphInputHandle;
import videograph.GraphSignal;
import videograph.GraphTask;
import videograph.MultiInputGraph;

import views.BitmapTarget;
import views.ViewRefresher;

import webview.ReferenceApi;
import webview.ReferenceTracker;
import webview.RemovalReply;
import webview.TrackedReference;

import widgets.Controller;
import widgets.PendingCounter;
import widgets.ViewUpdater;

/* Runnable that performs one of several deferred actions, selected by kind. */
public final class DispatchTask implements Runnable {

    /**
     * Selects the branch in run(); values 0 through 28 have their own case and any other value
     * reaches the default bitmap branch.
     */
    public final int kind;

    /**
     * The object the chosen branch acts on; its runtime type must match the cast used by that
     * kind.
     */
    public final Object target;

    /**
     * General constructor; the other constructors fix the kind for particular targets.
     */
    public DispatchTask(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * A success calls onLoaded and any Throwable calls onFailed, and both paths then call
     * cleanUp(). If no callback is registered at the start, nothing is fetched at all.
     */
    private void loadEmojiTypeface() {
        FontLoader loader = (FontLoader) this.target;
        // The callback is read under loader.lock, the same lock held when it is invoked below.
        synchronized (loader.lock) {
            if (loader.callback == null) {
                return;
            }
        }
        try {
            FontResult font = loader.fetchFont();
            int statusCode = font.statusCode;
            if (statusCode == 2) {
                synchronized (loader.lock) {
                }
            }
            // Any status other than 0 becomes an exception, which the catch below routes to
            // onFailed.
            if (statusCode != 0) {
                throw new RuntimeException("fetchFonts result is not OK. (" + statusCode + ")");
            }
            MetadataBundle metadata;
            try {
                int traceState = TraceInfo.state;
                Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface");
                FontHelper fontHelper = loader.fontHelper;
                Context context = loader.context;
                // getClass() throws NullPointerException here if fontHelper is null, before any
                // typeface work starts.
                fontHelper.getClass();
                FontResult[] fonts = new FontResult[]{font};
                TypefaceBuilder builder = TypefaceFactory.impl;
                Tracing.beginSection("TypefaceCompat.createFromFontInfo");
                Typeface typeface;
                try {
                    typeface = TypefaceFactory.impl.build(context, fonts, 0);
                } finally {
                    Trace.endSection();
                }
                // Both the mapped font file and the built typeface are required; a null from
                // either becomes an exception handled like any other failure.
                MappedByteBuffer buffer = SupportUtil.mapFile(loader.context, font.source);
                if (buffer == null || typeface == null) {
                    throw new RuntimeException("Unable to open file.");
                }
                try {
                    Trace.beginSection("EmojiCompat.MetadataRepo.create");
                    // The bundle pairs the typeface with the parsed contents of the same mapped
                    // file.
                    metadata = new MetadataBundle(typeface, MetadataParser.parse(buffer));
                } finally {
                    Trace.endSection();
                }
            } finally {
                Trace.endSection();
            }
            // The callback is read again under the lock, so one cleared while loading ran is not
            // called.
            synchronized (loader.lock) {
                LoadCallback callback = loader.callback;
                if (callback != null) {
                    callback.onLoaded(metadata);
                }
            }
            loader.cleanUp();
        } catch (Throwable th) {
            synchronized (loader.lock) {
                LoadCallback callback = loader.callback;
                if (callback != null) {
                    callback.onFailed(th);
                }
            }
            loader.cleanUp();
        }
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                // The staged task is always marked ready, but it advances only when its stage is
                // already 2; otherwise it just records readiness.
                StagedTask stagedTask = ((StageOwner) this.target).task;
                stagedTask.ready = true;
                if (stagedTask.stage == 2) {
                    stagedTask.advance();
                    return;
                }
                return;
            case 1:
                Controller controller = (Controller) this.target;
                controller.delegate.refresh();
                return;
            case 2:
                PendingCounter counter = (PendingCounter) this.target;
                counter.pending--;
                return;
            case 3:
                ViewUpdater.update((ViewUpdater) this.target);
                return;
            case 4:
                ReferenceTracker tracker = (ReferenceTracker) this.target;
                // A closed tracker ends the cleanup cycle: nothing is polled and the task is not
                // posted again.
                if (tracker.closed) {
                    return;
                }
                // Drains every reference the garbage collector has enqueued. When the queue is
                // empty, the release task is posted again after cleanupDelayMs, so the sweep
                // repeats until the tracker is closed.
                while (true) {
                    TrackedReference reference = (TrackedReference) tracker.referenceQueue.poll();
                    if (reference == null) {
                        tracker.handler.postDelayed((DispatchTask) tracker.releaseTask, tracker.cleanupDelayMs);
                        return;
                    }
                    // A reference with no recorded identifier is skipped. Otherwise, for example
                    // for identifier 7, entry 7 leaves both the weak and strong maps and the list
                    // [7] is sent on the pigeon channel asking the Flutter side to drop its strong
                    // reference.
                    Long identifier = (Long) TypeIntrinsics.asMutableMap(tracker.identifiers).remove(reference);
                    if (identifier != null) {
                        tracker.weakInstances.remove(identifier);
                        tracker.strongInstances.remove(identifier);
                        ReleaseListener listener = (ReleaseListener) tracker.listener;
                        long longValue = identifier;
                        ReferenceApi api = (ReferenceApi) listener.api;
                        RemovalReply reply = new RemovalReply(longValue, 0);
                        new BasicMessageChannel<>(api.messenger,
                                "dev.flutter.pigeon.webview_flutter_android.PigeonInternalInstanceManager.removeStrongReference",
                                (MessageCodec) ReferenceApi.codec.getValue()).send(ListUtil.listOf(identifier), new ReplyCallback(reply, 22));
                    }
                }
            case 5:
                StatusStream statusStream = (StatusStream) this.target;
                EventChannel.EventSink eventSink = statusStream.sink;
                // The status is emitted only once a listener has attached a sink; with no sink it
                // is dropped, not queued.
                if (eventSink != null) {
                    eventSink.success(statusStream.status);
                    return;
                }
                return;
            case 6:
                GraphInput graphInput = (GraphInput) this.target;
                graphInput.listener.onInputEnded();
                return;
            case 7:
                ((ViewBinder) this.target).bind();
                return;
            case 8:
                GraphController graphController = (GraphController) this.target;
                // The graph work is handed to the controller's executor instead of running on this
                // thread.
                graphController.executor.submit(new GraphTask(graphController, 0), true);
                return;
            case 9:
                MultiInputGraph multiInputGraph = (MultiInputGraph) this.target;
                // A failure to release the GL objects is logged and swallowed, so this branch
                // never throws.
                try {
                    multiInputGraph.glObjectsProvider.release(MediaUtil.defaultDisplay());
                    return;
                } catch (Exception e) {
                    MediaUtil.logError("MultiInputVG", "Error releasing GlObjectsProvider", e);
                    return;
                }
            case 10:
                MultiInputGraph graph = ((GraphInputHandle) this.target).graph;
                // Reports the end of output with the graph's final timestamp.
                graph.outputListener.onEnded(graph.finalTimestamp);
                return;
            case 11:
                Binding binding = (Binding) this.target;
                ((FrameSink) binding.owner).listener.accept(binding.value);
                return;
            case 12:
                CaptureRequest request = (CaptureRequest) ((Holder) ((RequestSlot) this.target).holder).value;
                // The holder may be empty; a null request does nothing.
                if (request != null) {
                    SupportUtil.logDebug("ProcessingRequest", "onCaptureStarted: request ID = " + request.requestId);
                    CaptureCallback captureCallback = request.callback;
                    captureCallback.getClass();
                    // The callback's flags are touched only on the main thread. An aborted or
                    // already started callback is left as is, so started changes at most once.
                    Threads.checkMainThread();
                    if (!captureCallback.aborted && !captureCallback.started) {
                        captureCallback.started = true;
                    }
                    return;
                }
                return;
            case 13:
                ((Action) this.target).perform();
                return;
            case 14:
                PlayerCore playerCore = (PlayerCore) this.target;
                ThreadBoundValue sessionIdState = playerCore.sessionIdState;
                Context context = playerCore.context;
                String platformLabel = PlatformInfo.label;
                int generateAudioSessionId = Services.audioManager(context).generateAudioSessionId();
                // generateAudioSessionId returns AudioManager.ERROR (-1) when no ID can be made,
                // and that case is treated as 0.
                if (generateAudioSessionId == -1) {
                    generateAudioSessionId = 0;
                }
                sessionIdState.getClass();
                Looper myLooper = Looper.myLooper();
                Object currentValue;
                // The value seen depends on which of the two handler threads is asking.
                if (myLooper == ((LooperHandler) sessionIdState.primaryHandler).handler.getLooper()) {
                    currentValue = sessionIdState.primaryValue;
                } else {
                    // Any thread other than the two handler loopers fails this check.
                    Conditions.checkState(myLooper == ((LooperHandler) sessionIdState.secondaryHandler).handler.getLooper());
                    currentValue = sessionIdState.secondaryValue;
                }
                // Nothing is written or sent when the current value already equals the new ID. For
                // example, with current 0 and generated 42, secondaryValue becomes 42, an update
                // carrying 42 is posted to the primary thread and both renderer groups receive 42.
                if (((Integer) currentValue).intValue() != generateAudioSessionId) {
                    Integer sessionId = (Integer) (sessionIdState.secondaryValue = generateAudioSessionId);
                    ValueUpdate update = new ValueUpdate(sessionIdState, sessionId, 0);
                    LooperHandler primaryHandler = (LooperHandler) sessionIdState.primaryHandler;
                    // The update is posted only while the primary thread is alive; a dead primary
                    // thread keeps its old value.
                    if (primaryHandler.handler.getLooper().getThread().isAlive()) {
                        primaryHandler.post(update);
                    }
                    playerCore.sendToRenderers(1, 10, generateAudioSessionId);
                    playerCore.sendToRenderers(2, 10, generateAudioSessionId);
                }
                return;
            case 15:
                EventCollector eventCollector = ((PlayerInternal) this.target).eventCollector;
                eventCollector.send(eventCollector.currentEventTime(), 1034, new EventCall(23));
                return;
            case 16:
                TargetMessage message = (TargetMessage) this.target;
                // Waits for any thread still holding the message's monitor.
                synchronized (message) {
                }
                try {
                    try {
                        message.target.handle(message.type, message.payload);
                    } finally {
                        // markProcessed runs in finally, so the message is marked even when the
                        // handler throws.
                        message.markProcessed(true);
                    }
                    return;
                } catch (PlaybackFailure e) {
                    MediaUtil.logError("ExoPlayerImplInternal", "Unexpected error delivering message on external thread.", e);
                    Failures.propagate(e);
                    return;
                }
            case 17:
                EventCollector collector = (EventCollector) this.target;
                collector.send(collector.currentEventTime(), 1028, new EventCall(28));
                // The event is sent before the listeners are released, so they still receive it.
                collector.listeners.release();
                return;
            case 18:
                ((OutputStage) this.target).finish();
                return;
            case 19:
                ListenerQueue listenerQueue = (ListenerQueue) this.target;
                listenerQueue.getClass();
                // The event is sent only on the queue's own thread; a call from any other thread
                // does nothing.
                if (Thread.currentThread() == listenerQueue.thread) {
                    listenerQueue.send(-1, new EventInvoker(10));
                    return;
                }
                return;
            case 20:
                TrackMonitor trackMonitor = (TrackMonitor) this.target;
                // Once elapsedMs reaches the threshold, the sink is flagged stalled and the
                // counter restarts at zero. For example, 300000 triggers it and 299999 does not.
                if (trackMonitor.elapsedMs >= 300000L) {
                    ((SinkState) trackMonitor.owner.sink).stalled = true;
                    trackMonitor.elapsedMs = 0L;
                    return;
                }
                return;
            case 21:
                ConnectivityStream connectivityStream = (ConnectivityStream) this.target;
                // Unlike case 5, the sink is used without a null check. The state pushed is
                // derived from the capabilities of whichever network is active at this moment.
                EventChannel.EventSink events = connectivityStream.events;
                ConnectivityManager connectivityManager = (ConnectivityManager) connectivityStream.monitor.service;
                events.success(NetworkStates.fromCapabilities(connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork())));
                return;
            case 22:
                MetadataBundle bundle = (MetadataBundle) this.target;
                ((Completion) ((Result) bundle.pendingResult)).addListener(new ActionTask(bundle, 21));
                return;
            case 23:
                loadEmojiTypeface();
                return;
            case 24:
                Activity activity = (Activity) this.target;
                // A finishing activity is left alone.
                if (!activity.isFinishing()) {
                    Handler handler = ActivityRecreation.mainHandler;
                    Method relaunchMethod = ActivityRecreation.relaunchMethod;
                    int sdkInt = Build.VERSION.SDK_INT;
                    // From SDK 28 onward, recreate() is used directly.
                    if (sdkInt >= 28) {
                        activity.recreate();
                        return;
                    }
                    // On SDK 26 and 27, the reflective relaunch method must exist. Every SDK below
                    // 28 also needs at least one of the two stop methods, or the plain recreate()
                    // fallback is used.
                    boolean legacyRelaunch = sdkInt == 26 || sdkInt == 27;
                    boolean recreated = false;
                    if ((!legacyRelaunch || relaunchMethod != null)
                            && (ActivityRecreation.stopMethod != null || ActivityRecreation.legacyStopMethod != null)) {
                        try {
                            // The token and activity thread are read by reflection; if either is
                            // null, this falls through to a plain recreate().
                            Object token = ActivityRecreation.tokenField.get(activity);
                            if (token != null) {
                                Object activityThread = ActivityRecreation.mainThreadField.get(activity);
                                if (activityThread != null) {
                                    Application application = activity.getApplication();
                                    RecreationCallbacks callbacks = new RecreationCallbacks(activity);
                                    // The callbacks are registered before relaunching, and the
                                    // task carrying the token is posted to the main handler ahead
                                    // of the relaunch call.
                                    application.registerActivityLifecycleCallbacks(callbacks);
                                    handler.post(new PostedTask(7, callbacks, token));
                                    try {
                                        if (legacyRelaunch) {
                                            relaunchMethod.invoke(activityThread, token, null, null, 0, Boolean.FALSE, null, null, Boolean.FALSE, Boolean.FALSE);
                                        } else {
                                            activity.recreate();
                                        }
                                    } finally {
                                        // The follow-up task with the application and callbacks is
                                        // posted even if the relaunch throws.
                                        handler.post(new DeferredTask(8, application, callbacks));
                                    }
                                    recreated = true;
                                }
                            }
                        } catch (Throwable unused) {
                        }
                    }
                    // Each path that did not finish the reflective route ends with a plain
                    // recreate().
                    if (!recreated) {
                        activity.recreate();
                    }
                }
                return;
            case 25:
                ((SyncJob) this.target).runPending();
                return;
            case 26:
                CodecCallback codecCallback = (CodecCallback) this.target;
                synchronized (codecCallback.lock) {
                    // A shut-down callback ignores the signal entirely.
                    if (!codecCallback.shutdown) {
                        // For example, a count of 1 becomes 0 and drain() runs, while a count of 0
                        // becomes -1 and an IllegalStateException is stored as the error without
                        // draining. The inner lock is the same monitor and is reentrant.
                        long pendingCount = codecCallback.pendingCount - 1L;
                        codecCallback.pendingCount = pendingCount;
                        if (pendingCount <= 0L) {
                            if (pendingCount < 0L) {
                                IllegalStateException error = new IllegalStateException();
                                synchronized (codecCallback.lock) {
                                    codecCallback.error = error;
                                }
                            } else {
                                codecCallback.drain();
                            }
                        }
                    }
                }
                return;
            case 27:
                ((ViewRefresher) this.target).refresh();
                return;
            case 28:
                ((ProgressCallback) this.target).invoke(0.0);
                return;
            default:
                // A single opaque black pixel.
                ((BitmapTarget) this.target).setBitmap(Bitmap.createBitmap(new int[]{-16777216}, 1, 1, Bitmap.Config.ARGB_8888));
                return;
        }
    }

    /**
     * The signal is not stored; this always builds the kind 6 input-ended task.
     */
    public DispatchTask(GraphInput graphInput, GraphSignal signal) {
        this.kind = 6;
        this.target = graphInput;
    }

    /**
     * The int argument is ignored; the kind is fixed at 15.
     */
    public DispatchTask(PlayerInternal player, int ignored) {
        this.kind = 15;
        this.target = player;
    }

    /**
     * Only the message is kept as the target; the player is not stored.
     */
    public DispatchTask(PlayerInternal player, TargetMessage message) {
        this.kind = 16;
        this.target = message;
    }
}
