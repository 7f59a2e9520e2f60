/*
 * Performs one small deferred action per instance, chosen by the kind fixed at construction and
 * applied to a single untyped target that each case casts to the type it expects. Instances are
 * built elsewhere and posted to a Handler, as MainThreadResult does for notImplemented; run then
 * branches through one switch and returns. The cases forward a Flutter reply, send process
 * lifecycle pause and stop events, shut down executors, notify connections, drain queues, analyze
 * frames, reset a bandwidth meter on network change and stop audio capture. Checked interrupts
 * from executor waits are rethrown unwrapped.
 */
package app.bridge;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import app.analysis.FrameAnalyzer;
import app.analysis.FrameProcessor;
import app.analysis.ImageFrame;
import app.analysis.RequestInfo;
import app.analysis.States;

import app.async.dispatch.SwitchRunnable;
import app.async.worker.BackgroundWorker;

import app.audio.AudioInput;

import app.connection.Connection;
import app.connection.ConnectionKey;
import app.connection.ConnectionManager;
import app.connection.ConnectionTask;

import app.coroutines.CoroutineLauncher;

import app.flow.DrainState;

import app.jobs.ScopeOwner;
import app.jobs.SessionScopeOwner;
import app.jobs.SuspendAction;

import app.logging.ContactsWriter;

import app.media.common.Consumer;
import app.media.common.OutputSink;

import app.media2.MediaTaskHolder;

import app.network.BandwidthMeter;
import app.network.NetworkListener;
import app.network.PercentileWindow;

import app.queue.TaskQueue;
import app.queued.QueuedTask;

import app.receiver.ReceiverRegistration;
import app.receiver.StateReceiver;

import app.recorder.RecordingHandle;
import app.recorder.RecordingSession;
import app.recorder.SetupRetry;
import app.recorder.VideoRecorder;

import app.state.StateHolder;

import app.tasks.PendingTask;

import app.text.Casing;

import app.ui.OneShotRunnable;
import app.ui.UiCallbacks;

import app.video.SourceConfig;

import com.cloudwebrtc.webrtc.record.FrameCapturer;
import com.google.firebase.installations.FirebaseInstallations;
import com.hiennv.flutter_callkit_incoming.FlutterCallkitIncomingPlugin;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.platform.PlatformViewsController;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

public final class TaskRunnable implements Runnable {
    /**
     * Selects the case in run and is fixed per instance, so one object always performs the same
     * action.
     */
    public final int kind;
    /**
     * Each case casts this receiver, so a kind paired with the wrong target type fails with
     * ClassCastException only when run.
     */
    public final Object target;

    public TaskRunnable(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * The boolean is not read; the result always has kind 29, which falls to the default case in
     * run.
     */
    public TaskRunnable(MediaTaskHolder mediaTaskHolder, boolean flag) {
        this.kind = 29;
        this.target = mediaTaskHolder;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        try {
            switch (kind) {
                // Forwards notImplemented, which MainThreadResult posts here so the delegate is
                // answered on the main thread.
                case 0:
                    ((MainThreadResult) this.target).delegate.notImplemented();
                    return;
                case 1:
                    ProcessLifecycleOwner lifecycleOwner = (ProcessLifecycleOwner) this.target;
                    LifecycleRegistry registry = lifecycleOwner.registry;
                    int resumedCounter = lifecycleOwner.resumedCounter;
                    // With nothing resumed, ON_PAUSE is marked and sent; ON_STOP follows only when
                    // nothing is started and a pause has been sent, on this run or an earlier one,
                    // so stop never goes out before pause.
                    if (resumedCounter == 0) {
                        lifecycleOwner.pauseSent = true;
                        registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
                    }
                    if (lifecycleOwner.startedCounter == 0 && lifecycleOwner.pauseSent) {
                        registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
                        lifecycleOwner.stopSent = true;
                        return;
                    }
                    return;
                case 2:
                    ((PendingTask) this.target).execute();
                    return;
                case 3:
                    // Cancels the owner's coroutine scope without a cause; kind 4 does the same
                    // for a session scope.
                    CoroutineLauncher.cancel(((ScopeOwner) this.target).scope, null);
                    return;
                case 4:
                    CoroutineLauncher.cancel(((SessionScopeOwner) this.target).scope, null);
                    return;
                case 5:
                    FrameCapturer.a((FrameCapturer) this.target);
                    return;
                case 6:
                    ((EventChannel.EventSink) this.target).endOfStream();
                    return;
                case 7:
                    FirebaseInstallations.d((FirebaseInstallations) this.target);
                    return;
                case 8:
                    FlutterCallkitIncomingPlugin.Companion.a((Bundle) this.target);
                    return;
                case 9:
                    FlutterCallkitIncomingPlugin.Companion.b(this.target);
                    return;
                case 10:
                    OneShotRunnable oneShot = (OneShotRunnable) this.target;
                    Runnable runnable = oneShot.action;
                    // Runs the action at most once, because it is cleared after running, so later
                    // runs of the same holder do nothing.
                    if (runnable != null) {
                        runnable.run();
                        oneShot.action = null;
                        return;
                    }
                    return;
                case 11:
                    UiCallbacks.dispatch((UiCallbacks) this.target);
                    return;
                case 12:
                    ArrayList executors = (ArrayList) this.target;
                    int size = executors.size();
                    int awaited = 0;
                    // Every executor is interrupted first and then each is awaited in turn for up
                    // to one second, so they wind down together; with three executors the total
                    // wait is at most about three seconds, and a timeout result is ignored.
                    for (int shutdown = 0; shutdown < size; shutdown++) {
                        ((ExecutorService) executors.get(shutdown)).shutdownNow();
                    }
                    int remaining = executors.size();
                    while (awaited < remaining) {
                        ((ExecutorService) executors.get(awaited)).awaitTermination(1L, TimeUnit.SECONDS);
                        awaited++;
                    }
                    return;
                case 13:
                    ExecutorService executorService = (ExecutorService) this.target;
                    executorService.shutdownNow();
                    // Waits at most one second, and the result of the wait is not checked.
                    executorService.awaitTermination(1L, TimeUnit.SECONDS);
                    return;
                case 14:
                    ConnectionTask connectionTask = (ConnectionTask) this.target;
                    // Acts only on a pending task and clears the flag first, so a second run of
                    // the same task does nothing.
                    if (connectionTask.isPending()) {
                        connectionTask.clearPending();
                        ConnectionManager manager = connectionTask.manager;
                        manager.getClass();
                        Set<ConnectionKey> keys = connectionTask.keys;
                        Object lock = manager.lock;
                        synchronized (lock) {
                            // A null key set means every known connection; keys with no connection
                            // in the map are skipped, and the manager's lock is held while
                            // notifying.
                            Iterator it = (keys == null ? manager.connections.keySet() : keys).iterator();
                            while (it.hasNext()) {
                                ConnectionKey key = (ConnectionKey) it.next();
                                if (manager.connections.containsKey(key)) {
                                    manager.notifyConnection((Connection) manager.connections.get(key));
                                }
                            }
                            break;
                        }
                    }
                    return;
                case 15:
                    TaskQueue queue = (TaskQueue) this.target;
                    ArrayList pending = queue.pending;
                    // Runs tasks from the head and removes each only after its action returns;
                    // once the queue records a failure the loop stops and the remaining tasks stay
                    // pending.
                    while (!pending.isEmpty() && queue.failure == null) {
                        ((QueuedTask) pending.get(0)).action.run();
                        pending.remove(0);
                    }
                    return;
                case 16:
                    CoroutineLauncher.launch(new SuspendAction((StateHolder) this.target, null, 10));
                    return;
                case 17:
                    SetupRetry retry = (SetupRetry) ((MediaTaskHolder) this.target).payload;
                    // A finished retry is skipped; otherwise the attempt number is logged and
                    // video setup is rerun once the recorder's ready future completes, on the
                    // recorder's executor.
                    if (!retry.done) {
                        ContactsWriter.debug("Recorder", "Retry setupVideo #" + retry.retryCount);
                        RequestInfo request = retry.request;
                        SourceConfig config = retry.config;
                        VideoRecorder recorder = retry.recorder;
                        recorder.getReadyFuture().addListener(new SwitchRunnable(retry, request, config, 6), recorder.executor);
                        return;
                    }
                    return;
                case 18:
                    ((RecordingSession) this.target).finish();
                    return;
                case 19:
                    ((RecordingHandle) this.target).completer.set(null);
                    return;
                case 20:
                    ReceiverRegistration registration = (ReceiverRegistration) this.target;
                    ((Context) registration.context).unregisterReceiver((StateReceiver) registration.receiver);
                    return;
                case 21:
                    StateReceiver receiver = (StateReceiver) this.target;
                    // Changes the player state only while the receiver's settings are enabled.
                    if (receiver.settings.enabled) {
                        receiver.host.player.setState(3, false);
                        return;
                    }
                    return;
                case 22:
                    ((BackgroundWorker) this.target).runPending();
                    return;
                case 23:
                    DrainState drainState = (DrainState) this.target;
                    // Starts a drain only if one was requested and none is running; the request is
                    // cleared and busy is set before drain runs, so a run that arrives while busy
                    // does nothing.
                    if (!drainState.busy && drainState.requested) {
                        drainState.requested = false;
                        drainState.busy = true;
                        drainState.drain();
                        return;
                    }
                    return;
                case 24:
                    FrameAnalyzer analyzer = (FrameAnalyzer) this.target;
                    synchronized (analyzer.lock) {
                        // Under the analyzer's lock, the scheduled task is cleared and the latest
                        // pending frame, if any, is taken and analyzed while the lock is still
                        // held; emptying the slot first means a frame is analyzed only once.
                        analyzer.pendingTask = null;
                        ImageFrame imageFrame = analyzer.pendingFrame;
                        if (imageFrame != null) {
                            analyzer.pendingFrame = null;
                            analyzer.analyze(imageFrame);
                        }
                    }
                    return;
                case 25:
                    ((FrameProcessor) this.target).flush();
                    return;
                case 26:
                    final Consumer consumer = (Consumer) this.target;
                    // The listener is held through a reference that can return null, in which case
                    // nothing happens.
                    NetworkListener listener = (NetworkListener) consumer.listenerRef.get();
                    if (listener != null) {
                        final int networkType = consumer.observer.getNetworkType();
                        final BandwidthMeter meter = listener.meter;
                        synchronized (meter) {
                            int previousType = meter.networkType;
                            // Returns early when the meter already has a type and does not reset
                            // on network changes, or when the type is unchanged and the country is
                            // known. Otherwise the new type is stored before the checks for 1, 0
                            // and 8, so going from type 0 to 1 leaves networkType at 1 with no
                            // reset.
                            if ((previousType != 0 && !meter.resetOnNetworkChange) || ((previousType == networkType && meter.countryCode != null) || (meter.networkType = networkType) == 1 || networkType == 0 || networkType == 8)) {
                                return;
                            }
                            // The country is resolved once: the telephony network country if it is
                            // non-empty, else the default locale's country, both passed through
                            // Casing.normalize.
                            if (meter.countryCode == null) {
                                Context context = meter.context;
                                String info = OutputSink.info;
                                String countryCode;
                                TelephonyManager telephonyManager;
                                String networkCountryIso;
                                if (context != null
                                        && (telephonyManager = (TelephonyManager) context.getSystemService("phone")) != null
                                        && !TextUtils.isEmpty(networkCountryIso = telephonyManager.getNetworkCountryIso())) {
                                    countryCode = Casing.normalize(networkCountryIso);
                                } else {
                                    countryCode = Casing.normalize(Locale.getDefault().getCountry());
                                }
                                meter.countryCode = countryCode;
                            }
                            // Closes the current sample before resetting; its elapsed time counts
                            // only while transfers are active, so a sample started at 1000 ms and
                            // closed at 1500 ms reports 500 ms with a transfer running and 0 ms
                            // with none.
                            meter.estimate = meter.initialEstimate(networkType);
                            meter.clock.getClass();
                            long elapsedRealtime = SystemClock.elapsedRealtime();
                            long activeTransfers = meter.activeTransfers;
                            meter.reportSample(activeTransfers > 0 ? (int) (elapsedRealtime - meter.sampleStartMs) : 0, meter.sampleBytes, meter.estimate);
                            // Restarts sampling from now and clears the byte and time totals and
                            // the percentile window, so later estimates build only on samples
                            // taken after the change.
                            meter.sampleStartMs = elapsedRealtime;
                            meter.sampleBytes = 0L;
                            meter.totalBytes = 0L;
                            meter.totalElapsedMs = 0L;
                            PercentileWindow window = meter.percentile;
                            window.samples.clear();
                            window.sortOrder = -1;
                            window.nextIndex = 0;
                            window.totalWeight = 0;
                            return;
                        }
                    }
                    return;
                case 27:
                    PlatformViewsController.b((PlatformViewsController) this.target);
                    return;
                case 28:
                    AudioInput audioInput = (AudioInput) this.target;
                    // State index 1 sets state 1 and then stops capture, index 2 only logs that
                    // the source is released, and any other index does nothing.
                    int state = States.indexOf(audioInput.state);
                    if (state != 1) {
                        if (state != 2) {
                            return;
                        }
                        ContactsWriter.warn("AudioSource", "AudioSource is released. Calling stop() is a no-op.");
                        return;
                    } else {
                        audioInput.setState(1);
                        audioInput.stopCapture();
                        return;
                    }
                default:
                    ((MediaTaskHolder) this.target).getClass();
                    return;
            }
        } catch (InterruptedException e) {
            // Only the executor waits in kinds 12 and 13 throw InterruptedException, and it leaves
            // run unwrapped even though Runnable declares no checked exceptions.
            throw rethrowUnchecked(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast is erased, so the original exception itself is thrown; the RuntimeException
        // return type only lets callers write throw, and no value is ever returned.
        throw (T) thrown;
    }
}
