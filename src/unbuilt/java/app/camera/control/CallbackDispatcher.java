/*
 * Each instance bundles a kind code with two captured objects, and each callback method casts
 * those objects to the types it needs and forwards the work to them. Methods that serve several
 * call sites switch on kind, and their default branch takes every kind not listed. The work ranges
 * from ranking codecs and loading or pruning stored events to building seek futures, routing task
 * outcomes and location failures to callbacks, and starting camera snapshots. The caller must pick
 * the kind and the pair of objects that the invoked method's casts expect; a mismatch fails with
 * ClassCastException only when the callback runs.
 */
package app.camera.control;

import chunks.LoadedChunk;

import app.future.CameraQuery;
import future.DirectExecutor;
import future.FutureCallback;
import future.FutureTaskImpl;
import future.ListenerWrapper;

import app.async.dispatch.SwitchRunnable;

import app.media.ResourceHolder;

import api.ApiException;
import app.media2.MediaTaskHolder;
import api.ResolvableException;

import androidx.annotation.NonNull;
import androidx.concurrent.futures.k_2;
import androidx.concurrent.futures.l_2;
import androidx.concurrent.futures.n_2;
import androidx.concurrent.futures.q_2;

import com.google.firebase.remoteconfig.internal.ConfigFetchHandler;
import com.google.firebase.remoteconfig.internal.ConfigRealtimeHttpClient;
import com.google.firebase.remoteconfig.internal.b_2;

import capture.CameraDevice;
import capture.PictureRequest;

import mediasource.Binding;
import mediasource.Payload;
import mediasource.Target;

import media.MediaFilter;
import media.Response;
import media.Timeline;

import encoder.EncoderCallback;
import encoder.EncoderConfig;
import encoder.EncoderTask;

import core.CameraConfig;
import core.Diagnostics;
import core.SurfaceListener;
import core.SurfaceRequest;

import events.EventConsumer;
import events.OutputListener;
import events.ResponseWrapper;
import events.SettingsListener;

import priority.Priority;

import io.flutter.plugin.common.MethodChannel;

import queue.TaskQueue;

import transport.EventBuilder;
import transport.TransportBuilder;
import transport.TransportRow;

import executors.HandlerExecutor;

import player.Player;

import config.CameraSurface;
import config.ImageSettings;
import config.SurfaceEvent;

import app.playback.session.LoadContext;
import app.playback.session.ResponseListener;
import session.SessionBinding;

import drops.DropReason;

import scheduling.StoreTask;

import concurrency.CloseUtils;
import concurrency.Scheduler;

import persistence.EventQuery;
import persistence.EventRecord;
import persistence.EventStore;
import persistence.KeyValue;
import persistence.Limits;
import persistence.StoredEvent;

import device.CameraHolder;
import device.ErrorFactory;

import results.AsyncTransform;
import results.FailedResult;
import results.FutureResults;

import values.ValueHolder;

import synchronization.Logger2;

import tasks.OnCompleteListener;
import tasks.OnFailureListener;
import tasks.TaskContinuation;
import tasks.TaskResult;

import seek.SeekController;
import seek.SeekTarget;
import seek.SeekTask;

import codec.AudioPipeline;
import codec.CodecFilter;
import codec.CodecMatcher;
import codec.CompleterCallback;
import codec.StreamConfig;
import codec.StreamListener;
import codec.StreamSpec;

import streams.Gate;
import streams.Outcome;
import streams.Sink;

import camera.SnapshotTask;

import processor.PipelineState;
import processor.SnapshotRequest;
import processor.SurfacePipeline;

import surface.ImageFormat;
import surface.Surfaces;

import location.LocationHandler;

import handlers.FailureHandler;

import callbacks.ResultCallback;

import outcomes.ResultKt;
import outcomes.Unit;

import android.app.Activity;
import android.content.IntentSender;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaCodecInfo;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

/**
 * All three fields are final, and kind is read only by the methods that switch on it; the other
 * methods ignore it.
 */
public final class CallbackDispatcher implements
        AsyncTransform, TaskContinuation, EventConsumer, l_2, CameraSurface, OutputListener,
        SettingsListener, Logger2, EventQuery, FutureCallback, CodecFilter,
        SurfaceListener, OnFailureListener, OnCompleteListener {
    /**
     * Branch selector for the switch-based methods; for example dispatch handles 9 on its own and
     * sends every other value to its default branch.
     */
    public final    int    kind;
    /**
     * Its type depends on the method invoked: getPriority expects the codec name String here,
     * loadEvents an EventStore, and onComplete a ResultCallback.
     */
    public final    Object first;
    public final    Object second;

    public CallbackDispatcher(int kind, Object first, Object second) {
        this.kind   = kind;
        this.first  = first;
        this.second = second;
    }

    @Override  // CodecFilter
    public int getPriority(MediaCodecInfo codecInfo) {
        // Only two values come out: 0 when CodecMatcher accepts the codec for this name and
        // filter, Integer.MAX_VALUE otherwise.
        String   codecName  = (String) first;
        MediaFilter criteria = (MediaFilter) second;
        return CodecMatcher.matches(codecInfo, codecName, criteria) ? 0 : Integer.MAX_VALUE;
    }

    @Override  // EventConsumer
    public void accept(@NonNull Object message) {
        // The incoming message must be a Target; it is bound to the captured Binding's key and
        // value together with the captured LoadedChunk.
        Binding object = (Binding) first;
        LoadedChunk              ordererStatus = (LoadedChunk) second;
        ((Target) message).bind(object.key, object.value, ordererStatus);
    }

    @Override  // EventQuery
    public Object loadEvents(Object object) {
        EventStore       store = (EventStore) first;
        TransportRow  transport = (TransportRow) second;
        SQLiteDatabase db = (SQLiteDatabase) object;
        Limits   limits = store.limits;
        // The transport's own priority is read first with the full limit, so it gets first claim;
        // for example, maxEvents 100 with 70 found leaves 30 for the next priority.
        ArrayList<StoredEvent> events = store.queryEvents(db, transport, limits.maxEvents);

        // Top the list up from the other priorities, one priority at a time,
        // until the load limit is reached.
        for (Priority currentPriority : Priority.values()) {
            // The transport's own priority was already loaded above, so the loop skips it.
            if (currentPriority != transport.getPriority()) {
                // The remaining room is recomputed on each pass; once it reaches 0, all later
                // priorities are skipped.
                int remaining = limits.maxEvents - events.size();
                if (remaining <= 0) {
                    break;
                }
                TransportBuilder transportBuilder = new TransportBuilder();
                transportBuilder.priority = Priority.DEFAULT;
                String backendName = transport.getBackendName();
                // A null backend name or a null priority makes the whole method return null, so
                // the events gathered so far are not returned.
                if (backendName != null) {
                    transportBuilder.backendName = backendName;
                    if (currentPriority != null) {
                        transportBuilder.priority = currentPriority;
                        transportBuilder.extras   = transport.getExtras();
                        events.addAll(store.queryEvents(
                            db, transportBuilder.build(), remaining));
                        // Moves straight on to the next priority and skips the logging and the
                        // null return below.
                        continue;
                    }
                    Diagnostics.log("Null priority");
                } else {
                    Diagnostics.log("Null backendName");
                }
                return null;
            }
        }

        // Get event metadata for all the events in a single second query.
        HashMap<Long, Set<KeyValue>> metadata =
                new HashMap<>();
        // Builds a clause such as event_id IN (4,7,9) for ids 4, 7 and 9, so one query covers
        // every loaded event.
        StringBuilder builder = new StringBuilder("event_id IN (");
        for (int index = 0; index < events.size(); index++) {
            builder.append(events.get(index).getId());
            // A comma goes only between ids, never after the last one.
            if (index < events.size() - 1) {
                builder.append(',');
            }
        }
        builder.append(')');
        Cursor cursor =
                db.query("event_metadata",
                        new String[]{"event_id", "name", "value"}, builder.toString(),
                        null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                // A set is created the first time an event id shows up, and each later row for
                // that id joins the same set.
                Set<KeyValue> keyValues = metadata.get(id);
                if (keyValues == null) {
                    keyValues = new HashSet<>();
                    metadata.put(id, keyValues);
                }
                keyValues.add(new KeyValue(
                        cursor.getString(1), cursor.getString(2)));
            }
        } finally {
            // The finally block closes the cursor even if reading a row throws.
            cursor.close();
        }

        // Rebuild the events with the metadata.
        ListIterator<StoredEvent> iterator = events.listIterator();
        while (iterator.hasNext()) {
            StoredEvent event = iterator.next();
            if (metadata.containsKey(event.getId())) {
                EventBuilder eventBuilder = event.getEvent().toBuilder();
                for (KeyValue keyValue : metadata.get(event.getId())) {
                    eventBuilder.add(keyValue.key, keyValue.value);
                }
                // The replacement keeps the stored id and transport and carries the event rebuilt
                // with its metadata pairs.
                iterator.set(new EventRecord(
                        event.getId(), event.getTransport(), eventBuilder.build()));
            }
        }
        return events;
    }

    @Override  // CameraSurface
    public void dispatch(SurfaceEvent request) {
        // Kind 9 expects first to be a Payload and every other kind a ResponseWrapper; either one
        // is passed to the CameraSurface held in second.
        switch (kind) {
            case 9: {
                Payload result   = (Payload) first;
                CameraSurface publisher = (CameraSurface) second;
                publisher.dispatch(result);
            }
            break;
            default: {
                ResponseWrapper result   = (ResponseWrapper) first;
                CameraSurface publisher = (CameraSurface) second;
                publisher.dispatch(result);
            }
            break;
        }
    }

    public void handleResult(Outcome result) {
        Gate sink = (Gate) first;
        Sink appender = (Sink) second;
        // The ready flag is cleared before the push, so anything the push triggers already reads
        // the gate as not ready.
        sink.ready = false;
        appender.push(result);
    }

    @Override  // FutureCallback
    public CameraQuery call() {
        SeekController controller = (SeekController) first;
        SeekTarget target =
                (SeekTarget) second;
        long positionMs = target.timeUs;
        Player player   = controller.player;
        boolean seekToTimeline;
        if (player != null) {
            player.checkThread();
            // A timeline seek is needed when there is no player, a seek is still pending, or the
            // target index differs from the controller's last index.
            seekToTimeline = player.state.pendingSeek != null
                    || target.index != controller.lastIndex;
        } else {
            seekToTimeline = true;
        }
        boolean isNewMediaItem;
        if (!seekToTimeline) {
            Timeline timeline = controller.player.getCurrentTimeline();
            // With no timeline seek, the target counts as a new item only if its format differs
            // from the current window's format, and an empty timeline compares against null.
            isNewMediaItem = !target.format.equals(timeline.isEmpty() ? null
                    : timeline.getWindow(controller.player.getCurrentWindowIndex(),
                            controller.player.window, 0L).format);
        } else {
            isNewMediaItem = true;
        }
        // The value compared here is Long.MIN_VALUE + 1; the flag records whether the target
        // carried it.
        boolean setDynamicInitPosition = (positionMs == -9223372036854775807L);
        if (isNewMediaItem) {
            // For a new item the seek goes to time 0 first, and the original target and the flag
            // go to the b_2 transform that runs after that seek.
            SeekTarget startTarget = target.atTime(0L);
            n_2 future = CloseUtils.wrap(
                    new SeekTask(controller, startTarget, seekToTimeline, true));
            b_2 transform = new b_2(controller, setDynamicInitPosition, target);
            Handler handler = controller.handler;
            Objects.requireNonNull(handler);
            HandlerExecutor handlerExecutor = new HandlerExecutor(handler, 2);
            Executor executor = handlerExecutor;
            // The transform runs once the future completes, on the controller's handler.
            FutureTaskImpl task = new FutureTaskImpl();
            task.inputFuture = future;
            task.function = transform;
            // Because handlerExecutor is freshly created it is never the DirectExecutor instance,
            // so the listener is registered through a ListenerWrapper around it.
            future.addListener(task, executor != DirectExecutor.INSTANCE
                    ? new ListenerWrapper(handlerExecutor, task) : executor);
            // Callers get the outer task, not the inner seek future.
            return task;
        } else {
            SeekController.validate(controller.player.getContentPosition());
            // A target carrying the value checked above takes the controller's defaultPosition,
            // and if that is the same value the seek uses 0; for example, a default of 5000 gives
            // 5000.
            if (setDynamicInitPosition) {
                positionMs = controller.defaultPosition;
                if (positionMs == -9223372036854775807L) {
                    positionMs = 0;
                }
            }
            return CloseUtils.wrap(
                    new SeekTask(controller, target.atTime(positionMs), seekToTimeline, false));
        }
    }

    @Override  // SettingsListener
    public void deliver(@NonNull Object message, Response collectionResult) {
        SessionBinding observer      = (SessionBinding) first;
        Player owner         = (Player) second;
        ResponseListener listener = (ResponseListener) message;
        // The raw Response is wrapped with the observer's mode before the listener sees it, and
        // the captured Player is passed as the owner.
        ResponseWrapper result = new ResponseWrapper(collectionResult, observer.mode);
        listener.onResponse(owner, result);
    }

    @Override  // TaskContinuation
    public Object execute(TaskResult remoteConfig) {
        // Kind 2 passes the captured Date, kind 3 the captured HashMap, and any other kind a
        // captured TaskResult, each with the incoming result, to a static helper whose return
        // value is handed back unchanged.
        switch (kind) {
            case 2: {
                ConfigFetchHandler callbackContext = (ConfigFetchHandler) first;
                Date fetchTime        = (Date) second;
                return ConfigFetchHandler.c(
                        callbackContext, fetchTime, remoteConfig);
            }
            case 3: {
                ConfigFetchHandler context = (ConfigFetchHandler) first;
                HashMap fetchedConfigsCache = (HashMap) second;
                return ConfigFetchHandler.d(
                        context, fetchedConfigsCache, remoteConfig);
            }
            default: {
                ConfigRealtimeHttpClient task        = (ConfigRealtimeHttpClient) first;
                TaskResult entity = (TaskResult) second;
                return ConfigRealtimeHttpClient.a(
                        task, entity, remoteConfig);
            }
        }
    }

    @Override  // Logger2
    public Object cleanup() {
        // Both branches return null; kind 14 deletes rows and every other kind marks entries as
        // dropped.
        switch (kind) {
            case 14: {
                StoreTask      raw = (StoreTask) first;
                Iterable dropped = (Iterable) second;
                EventStore       eventStore = (EventStore) raw.store;
                // Calling getClass() only forces a NullPointerException if the store is null.
                eventStore.getClass();
                // An empty dropped collection skips the statement entirely, so no DELETE is
                // compiled with an empty id list.
                if (dropped.iterator().hasNext()) {
                    String idList = EventStore.buildIdList(dropped);
                    eventStore.getDatabase()
                            .compileStatement("DELETE FROM events WHERE _id in ".concat(idList))
                            .execute();
                }
            }
            break;
            default: {
                StoreTask         raw = (StoreTask) first;
                HashMap<String, Integer> decodingErrorCodeMap = (HashMap<String, Integer>) second;
                // Each map entry becomes one markDropped call, with the Integer value widened to
                // long and the key passed as the third argument; an empty map does nothing.
                for (Map.Entry<String, Integer> entry : decodingErrorCodeMap.entrySet()) {
                    EventStore          task = (EventStore) raw.eventStoreTask;
                    task.markDropped(
                            (long) entry.getValue(), DropReason.INVALID_PAYLOD, entry.getKey());
                }
            }
            break;
        }
        return null;
    }

    @Override  // SurfaceListener
    public void onConfigChanged(CameraConfig config) {
        SurfacePipeline processor = (SurfacePipeline) first;
        SurfaceRequest  request   = (SurfaceRequest) second;
        // YUV is chosen only when the request's info supports it and the config asks for it;
        // support without the request still gives DEFAULT.
        ImageFormat format = request.info.hasYuvSupport() && config.yuvRequested
                ? ImageFormat.YUV : ImageFormat.DEFAULT;
        PipelineState                surfaceProcessorInternal =
                processor.state;
        // The enabled and default settings are applied on every change, but applyFormat runs only
        // when the format actually differs from the stored one.
        Surfaces.setEnabled(surfaceProcessorInternal.enabled, true);
        Surfaces.setDefault(surfaceProcessorInternal.defaultSetting);
        if (surfaceProcessorInternal.format != format) {
            surfaceProcessorInternal.format = format;
            surfaceProcessorInternal.applyFormat(surfaceProcessorInternal.surface);
        }
    }

    @Override  // l_2
    public Object i(k_2 completer) {
        // Kind 7 starts the encoder work and returns a fixed string; every other kind only stores
        // the completer and returns a string built from the request's hash code.
        switch (kind) {
            case 7: {
                EncoderTask self = (EncoderTask) first;
                EncoderConfig config = (EncoderConfig) second;
                String label = "audioEncodingFuture";
                EncoderCallback callback =
                        new EncoderCallback(0, self, completer);
                TaskQueue queue = self.taskQueue;
                Scheduler scheduler = self.scheduler;
                MediaTaskHolder holder = new MediaTaskHolder(
                        20, self, callback, false);
                // One SwitchRunnable goes onto the queue's executor, and a ResourceHolder with the
                // same completer and callback is scheduled separately, so both pieces of work
                // share one completer.
                queue.executor.execute(new SwitchRunnable(queue, scheduler, holder, 8));
                self.resources.schedule(new ResourceHolder(
                        self, completer, callback, config, 4, false),
                        scheduler);
                return label;
            }
            default: {
                SurfaceRequest surfaceRequest = (SurfaceRequest) first;
                AtomicReference<k_2> callbackRef = (AtomicReference<k_2>) second;
                // Storing the completer lets code holding the same AtomicReference reach it after
                // this method returns.
                callbackRef.set(completer);
                return "SurfaceRequest-surface-recreation(" + surfaceRequest.hashCode() + ")";
            }
        }
    }

    @Override  // OutputListener
    public void invoke(Object message) {
        // Kind 12 expects a ResponseListener message and every other kind a StreamListener.
        switch (kind) {
            case 12: {
                LoadContext loadContext = (LoadContext) first;
                LoadedChunk item = (LoadedChunk) second;
                ((ResponseListener) message).onLoaded(loadContext, item);
            }
            break;
            default: {
                ValueHolder queueHolder      = (ValueHolder) first;
                StreamConfig config           = (StreamConfig) second;
                StreamListener                 session = (StreamListener) message;
                AudioPipeline controller           = (AudioPipeline) queueHolder.value;
                StreamSpec      streamtypev = controller.streamSpec;
                // This getClass() call throws if the pipeline has no stream spec, before configure
                // is reached.
                streamtypev.getClass();
                session.configure(streamtypev, config);
            }
            break;
        }
    }

    @Override  // OnCompleteListener
    public void onComplete(@NonNull TaskResult task) {
        // Every kind routes failures to FailureHandler.notifyFailure with the task's exception; on
        // success kind 27 wraps task.getResult() and every other kind wraps Unit.INSTANCE.
        switch (kind) {
            case 24: {
                ResultCallback callback      = (ResultCallback) first;
                FailureHandler failureHandler = (FailureHandler) second;
                task.getClass();
                if (task.isSuccessful()) {
                    callback.invoke(new ResultKt(Unit.INSTANCE));
                } else {
                    Exception exception  = task.getException();
                    failureHandler.getClass();
                    FailureHandler.notifyFailure(
                            callback, exception);
                }
            }
            break;
            case 25: {
                ResultCallback callback      = (ResultCallback) first;
                FailureHandler failureHandler = (FailureHandler) second;
                task.getClass();
                if (task.isSuccessful()) {
                    callback.invoke(new ResultKt(Unit.INSTANCE));
                } else {
                    Exception exception = task.getException();
                    failureHandler.getClass();
                    FailureHandler.notifyFailure(
                            callback, exception);
                }
            }
            break;
            case 26: {
                ResultCallback callback      = (ResultCallback) first;
                FailureHandler failureHandler = (FailureHandler) second;
                task.getClass();
                if (task.isSuccessful()) {
                    callback.invoke(new ResultKt(Unit.INSTANCE));
                } else {
                    Exception exception = task.getException();
                    failureHandler.getClass();
                    FailureHandler.notifyFailure(
                            callback, exception);
                }
            }
            break;
            case 27: {
                ResultCallback callback      = (ResultCallback) first;
                FailureHandler failureHandler = (FailureHandler) second;
                task.getClass();
                if (task.isSuccessful()) {
                    Object result = task.getResult();
                    callback.invoke(new ResultKt(result));
                } else {
                    Exception exception = task.getException();
                    failureHandler.getClass();
                    FailureHandler.notifyFailure(
                            callback, exception);
                }
            }
            break;
            default: {
                ResultCallback callback      = (ResultCallback) first;
                FailureHandler failureHandler = (FailureHandler) second;
                task.getClass();
                if (task.isSuccessful()) {
                    callback.invoke(new ResultKt(Unit.INSTANCE));
                } else {
                    Exception exception = task.getException();
                    failureHandler.getClass();
                    FailureHandler.notifyFailure(callback, exception);
                }
            }
            break;
        }
    }

    @Override  // OnFailureListener
    public void onFailure(@NonNull Exception exception) {
        // Kind 22 reports through a LocationHandler and every other kind through a
        // MethodChannel.Result.
        switch (kind) {
            case 22: {
                Activity activity       = (Activity) first;
                LocationHandler locationHandler = (LocationHandler) second;
                // The ResolvableException test comes first, so such an exception never reaches the
                // ApiException branches below; a resolvable status other than 6 leads to no action
                // here.
                if (exception instanceof ResolvableException) {
                    int statusCode = ((ResolvableException) exception).status.statusCode;
                    if (statusCode == 6) {
                        try {
                            ((ResolvableException) exception).status.startResolution(activity, 1);
                        } catch (IntentSender.SendIntentException sendEx) {
                            Log.i("FlutterLocation", "PendingIntent unable to execute request.");
                        }
                    }
                } else if (exception instanceof ApiException
                        && ((ApiException) exception).status.statusCode == 8502) {
                    locationHandler.stopUpdates();
                    locationHandler.restartUpdates();
                } else {
                    ApiException apiException = (exception instanceof ApiException)
                            ? (ApiException) exception : null;
                    if (apiException != null) {
                        int statusCode = apiException.status.statusCode;
                        switch (statusCode) {
                            case 9:
                            case 1:
                            case 3:
                            case 2:
                            case 17:
                                // For these status codes the handler moves to the framework
                                // provider and returns early, so no error is reported.
                                Log.i("FlutterLocation", "Google Play services location API unavailable, using framework provider.");
                                locationHandler.stopUpdates();
                                locationHandler.useFrameworkProvider();
                                return;
                            default:
                                break;
                        }
                    }
                    String message = exception.getMessage();
                    // A null exception message is replaced so reportError always receives text.
                    if (message == null) {
                        message = "Unexpected error";
                    }
                    locationHandler.reportError("UNEXPECTED_ERROR", message);
                }
            }
            break;
            default: {
                Activity       activity      = (Activity) first;
                MethodChannel.Result result        = (MethodChannel.Result) second;
                // Only a failed resolution, status 8502, or a non-resolvable exception sends an
                // error; other resolvable statuses and a successful startResolution leave the
                // result unanswered here.
                if (exception instanceof ResolvableException) {
                    int statusCode = ((ResolvableException) exception).status.statusCode;
                    if (statusCode == 6) {
                        try {
                            ((ResolvableException) exception).status.startResolution(
                                    activity, 4097);
                        } catch (IntentSender.SendIntentException e) {
                            result.error("SERVICE_STATUS_ERROR", "Could not resolve location request", null);
                        }
                    } else if (statusCode == 8502) {
                        result.error("SERVICE_STATUS_DISABLED", "Failed to get location. Location services disabled", null);
                    }
                } else {
                    result.error("SERVICE_STATUS_ERROR", "Unexpected error type received", null);
                }
            }
            break;
        }
    }

    @Override  // AsyncTransform
    public CameraQuery apply(Object data) {
        PictureRequest                imageReceiver     = (PictureRequest) first;
        ArrayList<ImageSettings> settings         = (ArrayList<ImageSettings>) second;
        Void nothing      = (Void) data;
        CameraHolder executor     = (CameraHolder) imageReceiver.cameraHolder;
        // Only the first ImageSettings entry is read, so an empty list throws
        // IndexOutOfBoundsException; 100 is passed as the fallback here, and 0 for rotation below.
        Integer quality =
                (Integer) settings.get(0).options.get(ImageSettings.KEY_JPEG_QUALITY, 100);
        // A null value fails here, before the unboxing to int.
        Objects.requireNonNull(quality);
        int resolvedQuality = quality;
        Integer rotation =
                (Integer) settings.get(0).options.get(ImageSettings.KEY_ROTATION, 0);
        Objects.requireNonNull(rotation);
        int resolvedRotation = rotation;
        ResourceHolder result      =
                ((CameraDevice) executor.camera).pendingPicture;
        // Without a pending picture the method returns a failed result at once and builds no
        // completer.
        if (result != null) {
            SurfacePipeline surfaceProcessor = (SurfacePipeline) result.first;

            // Set up the completer and the future it resolves.
            k_2 completer = new k_2();
            completer.c = new q_2();
            n_2 nFuture = new n_2(completer);
            completer.b = nFuture;
            completer.a = ErrorFactory.class;
            try {
                SnapshotRequest nRequest =
                        new SnapshotRequest(
                                resolvedQuality, resolvedRotation,
                                completer);
                SnapshotTask sTask =
                        new SnapshotTask(
                                2, surfaceProcessor, nRequest);
                surfaceProcessor.process(
                        sTask, new CompleterCallback(completer, 4));
                // This field is overwritten only after process returns without throwing.
                completer.a = "DefaultSurfaceProcessor#snapshot";
            } catch (Exception exception) {
                // Any exception thrown while building or submitting the snapshot is handed to
                // nFuture, and nFuture is returned in both outcomes.
                nFuture.a(exception);
            }
            return FutureResults.of(nFuture);
        } else {
            return new FailedResult(new Exception("Failed to take picture: pipeline is not ready."), 1);
        }
    }
}
