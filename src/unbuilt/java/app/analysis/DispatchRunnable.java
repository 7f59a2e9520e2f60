/*
 * Bundles a numeric kind, a target and an argument so that one Runnable type can carry many
 * unrelated small tasks, such as work handed to executors, handlers or threads. run() switches on
 * kind (0 to 28, with a default branch), casts target and argument to the types that branch
 * expects and performs one short call chain. Examples are updating a state holder and posting a
 * notice, classifying the active network, releasing a wake lock, tearing down an audio source,
 * forwarding session metadata or tracks, or routing a playback error to a listener. If a kind is
 * paired with target or argument objects of the wrong types, run() throws ClassCastException. Some
 * branches schedule further work; for example, kind 5 starts a thread that runs a kind 6 instance.
 */
package app.analysis;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.PowerManager;

import androidx.concurrent.futures.CallbackToFutureAdapter;

import app.bridge.ContextHolder;
import app.bridge.PlayerHolder;
import app.camera.CameraSurface;
import app.channel.Listener;
import app.codec.MessageEncoder;
import app.contacts.PickRequest;
import app.diagnostics.Logger2;
import app.events.Dispatcher;
import app.events.Event;
import app.functions.FieldValueExtractor;
import app.logging.Logger;
import app.media.Metadata;
import app.media.PlaybackError;
import app.media.Tracks;
import app.media2.MediaTaskHolder;
import app.pipeline.Controller;
import app.pipeline.ErrorHolder;
import app.pipeline.ListenerHolder;
import app.pipeline.PlayerController;
import app.pipeline.Request;
import app.pipeline.Requester;
import app.playback.session.EventCallback;
import app.playback.session.LoadContext;
import app.playback.session.SessionEvents;
import app.player.ExportCallbacks;
import app.player.ExportRequest;
import app.player.ExportResult;
import app.player.ExportSession;
import app.player.MetadataEvent;
import app.player.PositionInfo;
import app.receivers.NetworkReceiver;
import app.recorder.AudioPlayer;
import app.recorder.ErrorConsumer;
import app.source.MediaPeriodId;
import app.tasks.AudioSourceException;
import app.tasks.AudioSourceTask;
import app.tasks.ReleaseRunnable;
import app.tasks.Releaser;
import app.util.EventHandler;
import app.util.NetworkListener;
import app.util.NetworkTypeUpdater;
import app.util.OutputSink;
import app.util.Pair;
import app.util.SourceException;
import app.util.StateHolder;
import app.util.StateUpdate;
import app.util.WakeLockManager;
import app.util.WakeLockTask;
import app.video.SessionContext;
import app.video.SessionHandler;
import app.video.SessionUpdater;
import app.wake.WakeDeviceHandler;
import app.wake.WakeSource;
import app.webview.ApiError;
import app.webview.ApiHolder;
import app.webview.InstanceManager;
import app.webview.JavaScriptChannel;
import app.webview.Transform;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MessageCodec;
import io.flutter.plugin.common.MethodChannel;

import java.util.LinkedHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs one of several small callbacks, chosen by {@link #kind}, on a target with an argument.
 */
public final class DispatchRunnable implements Runnable
{
    /**
     * Selects the branch in run(). Values 0 to 28 have their own cases, and every other value,
     * including negatives, falls to the default branch.
     */
    public final int kind;
    /**
     * Receiver of the work, stored untyped and cast in run() to the type the chosen kind expects.
     */
    public final Object target;
    /**
     * Second operand, cast in run() per kind, for example a Context, an AtomicBoolean, a Metadata
     * or a PlaybackError.
     */
    public final Object argument;

    /**
     * Fixed to kind 14, so run() stores these tracks on the handler's export session and notifies
     * the session listeners.
     */
    public DispatchRunnable(SessionHandler target, Tracks argument, ExportCallbacks callbacks) {
        this.kind = 14;
        this.target = target;
        this.argument = argument;
    }
    
    /**
     * General form: the caller must pair kind with target and argument objects of the types that
     * branch casts to, or run() throws ClassCastException.
     */
    public DispatchRunnable(int kind, Object target, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    /**
     * Runs exactly one branch per call and returns. Exceptions are not caught, except in kind 8,
     * which reports them through its completer.
     */
    @Override
    public final void run()
    {
        switch (kind) {
            case 0: /* SurfaceRequest & CameraSurface */
                SurfaceRequest surfaceRequest = (SurfaceRequest)target;
                CameraSurface cameraSurface = (CameraSurface)argument;
                cameraSurface.provide(surfaceRequest);
                break;
            case 1: /* PlayerEvent */
                EventDispatcher self = (EventDispatcher)target;
                PlayerEvent event = (PlayerEvent)argument;
                self.dispatch(event);
                break;
            case 2: /* StateHolder.setState() */
                StateHolder self2 = (StateHolder)target;
                Transform state = (Transform)argument;
                // Read, transform and write: the transform receives the previous state, and its
                // result replaces it before any notice is sent.
                Object prevState = self2.state;
                Object nextState = state.apply(prevState);
                self2.state = nextState;
                // The notice carries the holder and the new state. The state is already stored, so
                // it stays updated even when the thread check below drops the notice.
                StateUpdate notification = new StateUpdate(self2, nextState, 1);
                EventHandler eventHandler = (EventHandler)self2.stateListener;
                //  Only post while the handler's thread is still running
                if (eventHandler.handler.getLooper().getThread().isAlive()) {
                    eventHandler.post(notification);
                }
                break;
            case 3: /* NetworkListener & NetworkReceiver */
                NetworkListener boundListener = (NetworkListener)target;
                Context context = (Context)argument;
                // Each run registers a new NetworkReceiver for connectivity-change broadcasts, so
                // running this kind twice registers two receivers.
                IntentFilter filter = new IntentFilter();
                filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                // The receiver is built with kind 2 around the same listener, so broadcasts reach
                // that listener through the receiver.
                NetworkReceiver dependent = new NetworkReceiver(boundListener, 2);
                context.registerReceiver(dependent, filter);
                break;
            case 4: /* NetworkReceiver & Context */
                NetworkReceiver self4 = (NetworkReceiver)target;
                Context context1 = (Context)argument;
                NetworkListener listener4 = (NetworkListener)self4.listener;
                ConnectivityManager cm = (ConnectivityManager)context1.getSystemService("connectivity");
                // 0 is the result when there is no ConnectivityManager or the active-network query
                // is refused with SecurityException. In either case the listener is still notified
                // with 0.
                int networkType = 0;
                if (cm != null) {
                    NetworkInfo activeNetworkInfo = null;
                    boolean permitted = true;
                    try {
                        activeNetworkInfo = cm.getActiveNetworkInfo();
                    }
                    catch (SecurityException exception6) {
                        permitted = false;
                    }
                    if (permitted) {
                        // A missing or disconnected active network yields 1, and the type and
                        // subtype are not examined.
                        if (activeNetworkInfo == null || !activeNetworkInfo.isConnected()) {
                            networkType = 1;
                        } else {
                            // Maps the platform connection type to the listener's codes. For
                            // example, type 1 gives 2, type 6 gives 5 and type 9 gives 7, and any
                            // type without its own case gives 8.
                            switch (activeNetworkInfo.getType()) {
                                case 1:
                                    networkType = 2;
                                    break;
                                case 6:
                                    networkType = 5;
                                    break;
                                case 9:
                                    networkType = 7;
                                    break;
                                case 0:
                                case 4:
                                case 5:
                                    //  Mobile connection: classify by the network subtype
                                    switch (activeNetworkInfo.getSubtype()) {
                                        // Worked example: type 0 with subtype 13 gives 5, and
                                        // subtype 2 gives 3. A subtype without its own case gives
                                        // 6.
                                        case 1:
                                        case 2:
                                            networkType = 3;
                                            break;
                                        case 3:
                                        case 4:
                                        case 5:
                                        case 6:
                                        case 7:
                                        case 8:
                                        case 9:
                                        case 10:
                                        case 11:
                                        case 12:
                                        case 14:
                                        case 15:
                                        case 17:
                                            networkType = 4;
                                            break;
                                        case 13:
                                            networkType = 5;
                                            break;
                                        case 18:
                                            networkType = 2;
                                            break;
                                        case 20:
                                            // Subtype 20 maps to 9 only on Android Q or later.
                                            // Older releases get 0, the same value as an unknown
                                            // or unavailable network.
                                            networkType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? 9 : 0;
                                            break;
                                        default:
                                            networkType = 6;
                                            break;
                                    }
                                    break;
                                default:
                                    networkType = 8;
                                    break;
                            }
                        }
                    }
                }

                // Worked example: type 0, subtype 13 gives 5. On Android S or later, that value
                // goes to NetworkTypeUpdater instead of being reported here, so the listener is
                // not called directly for it. On older releases, or for any other value,
                // onNetworkType receives the code at once.
                boolean postUpdate = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                                    networkType == 5;
                if (postUpdate) {
                    NetworkTypeUpdater.update(context1, listener4);
                } else {
                    listener4.onNetworkType(networkType);
                }
                break;
            case 5: /* WakeLockTask & AtomicBoolean */
                // Only schedules work: if the flag is set, kind 6 runs on a new named thread, and
                // if it is clear, nothing happens.
                WakeLockTask task = (WakeLockTask)target;
                AtomicBoolean held = (AtomicBoolean)argument;
                WakeLockManager manager = task.manager;
                if (held.get()) {
                    // The same AtomicBoolean goes to the new thread, which checks it again under
                    // the manager's lock. A flag cleared in between therefore stops the release.
                    new Thread(new DispatchRunnable(6, manager, held), "ExoPlayer:WakeLockManager").start();
                }
                break;
            case 6: /* WakeLockManager & AtomicBoolean, releases the wake lock if still requested */
                WakeLockManager self6 = (WakeLockManager)target;
                AtomicBoolean held2 = (AtomicBoolean)argument;
                // The flag check and the release both run under the manager's monitor, so they do
                // not interleave with other code synchronized on the same manager.
                synchronized (self6) {
                    if (held2.get()) {
                        // In this kind the manager's holder is read as a WakeLock, and a null
                        // holder means there is nothing to release.
                        PowerManager.WakeLock lockHolder = (PowerManager.WakeLock)self6.holder;
                        if (lockHolder != null) {
                            lockHolder.release();
                        }
                    }
                }
                break;
            case 7: /* AudioSourceTask & WakeSource */
                AudioSourceTask self7 = (AudioSourceTask)target;
                WakeSource source = (WakeSource)argument;
                var state2 = self7.state;
                // The source changes only in state kinds 0 and 1, and only when it differs from
                // the current one. State kind 2 logs a warning, and any other value is ignored.
                int kind2 = AudioStates.stateOf(state2);
                switch (kind2) {
                    case 0:
                    case 1:
                        if (self7.source != source) {
                            self7.setSource(source);
                        }
                        break;
                    case 2:
                        Logger2.warn("AudioSource is released");
                        break;
                    default:
                        break;
                }
                break;
            case 8: /* AudioSourceTask & Completer<Boolean> */
                AudioSourceTask self8 = (AudioSourceTask)target;
                CallbackToFutureAdapter.Completer<Boolean> completer = (CallbackToFutureAdapter.Completer<Boolean>)argument;
                // The completer is always finished: set(null) after the switch, or setException
                // with any Throwable thrown by the teardown. Waiters on the future therefore never
                // hang on this path.
                try {
                    var state81 = self8.state;
                    int stateKind = AudioStates.stateOf(state81);
                    switch (stateKind) {
                        case 0,
                             1 -> {
                            // Teardown order: detach the source, mark the session stopped, run the
                            // releaser once, then release this task and move to state 3.
                            self8.setSource(null);
                            self8.session.stopped.getAndSet(true);
                            Releaser releaser = self8.releaser;
                            // getAndSet makes this step happen once: a later run finds released
                            // already true and does not queue another ReleaseRunnable.
                            if (!releaser.released.getAndSet(true)) {
                                var releaseTask = new ReleaseRunnable(releaser, 3);
                                releaser.executor.execute(releaseTask);
                            }
                            self8.release();
                            self8.setState(3);
                        }
                        default -> {
                            //  Released, nothing to do
                        }
                    }
                    completer.set(null);
                }
                catch (Throwable ex) {
                    completer.setException(ex);
                }
                break;
            case 9: /* AudioSourceTask & MediaTaskHolder */
                AudioSourceTask self9 = (AudioSourceTask)target;
                MediaTaskHolder holder = (MediaTaskHolder)argument;
                // Copies the task's current volume into the audio player held as the holder's
                // payload. A payload of another type throws ClassCastException.
                double volume = self9.volume;
                ((AudioPlayer)holder.payload).volume = volume;
                break;
            case 10: /* MediaTaskHolder & Throwable */
                MediaTaskHolder self10 = (MediaTaskHolder)target;
                Throwable ex = (Throwable)argument;
                // Every error is logged, but only AudioSourceException instances go on to the
                // delegate. Others stop after the log entry.
                Logger.log("Recorder", "Error occurred after audio source started.", ex);
                if (ex instanceof AudioSourceException) {
                    ((ErrorConsumer)self10.delegate).accept(ex);
                }
                break;
            case 11: /* WakeLockManager & Metadata */
                WakeLockManager self11 = (WakeLockManager)target;
                Metadata medaata = (Metadata)argument;
                // Here the same holder field is read as a SessionContext, while kind 6 reads it as
                // a WakeLock. The cast only works if the manager was built with that kind of
                // holder.
                SessionContext holder2 = (SessionContext)self11.holder;
                holder2.dispatcher.dispatch(medaata);
                break;
            case 12: /* SessionUpdater & Metadata */
                SessionUpdater self12 = (SessionUpdater)target;
                Metadata meta = (Metadata)argument;
                self12.update(meta);
                break;
            case 13: /* SessionHandler & Metadata */
                SessionHandler self13 = (SessionHandler)target;
                Metadata metadata = (Metadata)argument;
                ExportRequest request = self13.request;
                String TAG = OutputSink.TAG;
                ExportSession session = request.session;
                // The metadata is stored on the session before event 25 is queued with it, so the
                // session's latest value is already set when the event is queued.
                session.latestMetadata = metadata;
                session.eventQueue.queueEvent(25, new MetadataEvent(metadata));
                break;
            case 14: /* SessionHandler & Tracks */
                SessionHandler self14 = (SessionHandler)target;
                Tracks tracks = (Tracks)argument;
                ExportRequest request1 = self14.request;
                String TAG1 = OutputSink.TAG;
                ExportSession session1 = request1.session;
                // Stores the tracks on the session, then notifies every listener with event code
                // 1017 through an EventCallback built with 16.
                session1.tracks = tracks;
                SessionEvents events = session1.events;
                LoadContext loadingContext 
                        = events.createLoadContext();
                events.notifyListeners(loadingContext, 1017, 
                                       new EventCallback(16));
                break;
            case 15: /* SessionHandler & ExportResult */
                SessionHandler self15 = (SessionHandler)target;
                ExportResult result = (ExportResult)argument;
                //  Empty block: only acquires and releases the result's monitor
                synchronized (result) {}
                ExportRequest request2 = self15.request;
                String TAG2 = OutputSink.TAG;
                ExportSession session2 = request2.session;
                SessionEvents events2 = session2.events;
                // The load context is built for the period currently being read, taken from the
                // session's period queue.
                LoadContext loadingContext2 
                        = events2.createPeriodLoadContext((MediaPeriodId)events2.periodQueue.readingPeriod);
                events2.notifyListeners(loadingContext2, 1020, 
                                        new WakeDeviceHandler(loadingContext2, result, 14));
                // Tracks are cleared only after the event 1020 notification call has returned.
                session2.tracks = null;
                break;
            case 16: /* SessionHandler & PositionInfo */
                SessionHandler self16 = (SessionHandler)target;
                PositionInfo positionInfo = (PositionInfo)argument;
                ExportRequest request3 = self16.request;
                String TAG3 = OutputSink.TAG;
                ExportSession session3 = request3.session;
                // Copies the position info into the session's position object through the static
                // helper, not by replacing the field.
                WakeLockManager.setPosition(session3.position, positionInfo);
                break;
            case 17: /* JavaScriptChannel & String */
                JavaScriptChannel self17 = (JavaScriptChannel)target;
                String param1 = (String)argument;
                ApiHolder apiHolder = self17.apiHolder;
                FieldValueExtractor handler1 = new FieldValueExtractor(18);
                ContextHolder infoStorage = apiHolder.context;
                InstanceManager instanceManager = (InstanceManager)infoStorage.instances;
                // Only an instance still known to the instance manager sends a message. Otherwise
                // no message goes out on the channel.
                boolean success = instanceManager.containsInstance(self17);
                if (!success) {
                    new ApiError("missing-instance-error", "Callback to `JavaScriptChannel.postMessage` failed because native instance was not in the instance manager.", "");
                } else {
                    BinaryMessenger binaryMessenger = (BinaryMessenger)infoStorage.messenger;
                    MessageCodec messageChannelCodec = infoStorage.messageCodec();
                    // Encodes this channel together with the string and sends it on the named
                    // BasicMessageChannel. The reply is handled by a wrapper around a
                    // FieldValueExtractor built with 18.
                    new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.JavaScriptChannel.postMessage", messageChannelCodec).send(MessageEncoder.encode(self17, param1), new io.flutter.plugin.editing.a_2(handler1, 11));
                }
                break;
            case 18: /* Activity & PickRequest, new contacts request */
                Activity self18 = (Activity)target;
                PickRequest request4 = (PickRequest)argument;
                // Opens the system contact picker. The pick result returns to this activity's
                // onActivityResult with the request's requestCode.
                Intent intent = new Intent("android.intent.action.PICK");
                intent.setType("vnd.android.cursor.dir/contact");
                self18.startActivityForResult(intent, request4.requestCode);
                break;
            case 19: /* EventSink & LinkedHashMap */
                EventChannel.EventSink self19 = (EventChannel.EventSink)target;
                LinkedHashMap<String, Object> payload = (LinkedHashMap<String, Object>)argument;
                // Delivers the whole map as one successful event to the Flutter event stream.
                self19.success(payload);
                break;
            case 20: /* Dispatcher & Event */
                Dispatcher dispatcher3 = (Dispatcher)target;
                Event event2 = (Event)argument;
                Listener listener2 = dispatcher3.listener;
                // With no listener attached, the event is dropped without error.
                if (listener2 != null) {
                    Object result2 = event2.value;
                    listener2.notify(result2);
                }
                break;
            case 21: /* Result.error(String, String, Object) */
                MethodChannel.Result result4 = (MethodChannel.Result)target;
                Throwable throwable = (Throwable)argument;
                String message = throwable.getMessage();
                // Reports the throwable's message under the fixed error code, with null details.
                // The message itself may be null.
                result4.error("stopLocalRecording", message, null);
                break;
            case 22: /* Requester & Request */
                Requester requester = (Requester)target;
                Request request6 = (Request)argument;
                // Only the request's info value is queued, not the Request object itself.
                requester.queue.enqueue(request6.info.value);
                break;
            case 23: /* Controller & Pair */
                Controller controller = (Controller)target;
                Pair pair = (Pair)argument;
                // Unpacks the pair so the listener receives its two elements as separate
                // arguments.
                controller.listener.onChanged(pair.first, pair.second);
                break;
            case 24: /* Controller & InterruptedException */
                Controller controller2 = (Controller)target;
                InterruptedException error = (InterruptedException)argument;
                // Kinds 24, 25 and 28 pass this same constant as the first argument of
                // PlaybackError.create to wrap their exception, while kinds 26, 27 and the default
                // forward an existing PlaybackError unchanged.
                long timestamp1 = -9223372036854775807L;
                PlaybackError errStatus = PlaybackError.create(timestamp1, error);
                controller2.listener.onError(errStatus);
                break;
            case 25: /* Controller & SourceException */
                Controller controller3 = (Controller)target;
                SourceException error3 = (SourceException)argument;
                long timestamp2 = -9223372036854775807L;
                PlaybackError playbackError = PlaybackError.create(timestamp2, error3);
                controller3.listener.onError(playbackError);
                break;
            case 26: /* Controller & PlaybackError */
                Controller controller4 = (Controller)target;
                PlaybackError error2 = (PlaybackError)argument;
                controller4.listener.onError(error2);
                break;
            case 27: /* ErrorHolder & PlaybackError */
                ErrorHolder holder7 = (ErrorHolder)target;
                PlaybackError error6 = (PlaybackError)argument;
                holder7.listener.onError(error6);
                break;
            case 28: /* ListenerHolder & PlaybackError */
                ListenerHolder holder8 = (ListenerHolder)target;
                PlaybackError playbackError8 = (PlaybackError)argument;
                long position = -9223372036854775807L;
                PlaybackError outerException = PlaybackError.create(position, playbackError8);
                holder8.listener.onError(outerException);
                break;
            default: /* PlayerHolder & PlaybackError */
                PlayerHolder self22 = (PlayerHolder)target;
                PlaybackError error7 = (PlaybackError)argument;
                ((PlayerController)self22.player).errorListener.onError(error7);
                break;
        }
    }
}
