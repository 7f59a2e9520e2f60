/*
 * Performs one deferred action selected by kind, each pairing an untyped owner and value with a
 * long. Kind 0 continues the background startup begun by ActionRunnable kind 0: it creates a
 * FlutterEngine from the shared app context, resolves the Dart callback from the long handle,
 * opens a method channel handled by the executor and runs that callback. Kinds 2 to 4 report
 * export errors built from the long and a failure to a stage listener; the others post player
 * events, forward a capture completion or deliver a stage to a Pipeline.
 */
package app.worker;

import android.content.res.AssetManager;
import android.hardware.camera2.CameraCaptureSession;
import android.util.Log;

import app.camera.CaptureSessionCallback;
import app.errors.ExportError;
import app.events.EventAction;
import app.export.ExportRequest;
import app.export.PlayerCore;
import app.media.common.OutputSink;
import app.media.common.PlaybackFailure;
import app.pipeline.Pipeline;
import app.pipeline.Stage;
import app.playback.session.LoadContext;
import app.playback.session.SessionEvents;
import app.player.PlayerHost;
import app.transform.AudioStage;
import app.transform.MuxerStage;
import app.transform.VideoStage;
import app.wake.WakeDeviceHandler;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.loader.FlutterLoader;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.FlutterCallbackInformation;

public final class EngineRunnable implements Runnable {
    public final int kind;
    public final Object owner;
    /**
     * Read differently per kind: a Dart callback handle, the first argument of ExportError.create,
     * a frame number, or a value passed along with a stage.
     */
    public final long argument;
    public final Object value;

    public EngineRunnable(Object owner, Object value, long argument, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.value = value;
        this.argument = argument;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        long argument = this.argument;
        Object value = this.value;
        Object target = owner;
        switch (kind) {
            case 0:
                BackgroundExecutor executor = (BackgroundExecutor) target;
                FlutterLoader flutterLoader = (FlutterLoader) value;
                executor.getClass();
                String appBundlePath = flutterLoader.findAppBundlePath();
                AssetManager assets = AppContextHolder.appContext.getAssets();
                // Does nothing if the executor has already started; this case does not set that
                // flag itself.
                if (!executor.started.get()) {
                    Log.i("FLTFireBGExecutor", "Creating background FlutterEngine instance.");
                    executor.engine = new FlutterEngine(AppContextHolder.appContext);
                    FlutterCallbackInformation callbackInformation = FlutterCallbackInformation.lookupCallbackInformation(argument);
                    // An unknown handle is logged and ends startup with the engine already
                    // assigned but no channel set and no Dart code run.
                    if (callbackInformation == null) {
                        Log.e("FLTFireBGExecutor", "Failed to find registered callback");
                        return;
                    }
                    DartExecutor dartExecutor = executor.engine.getDartExecutor();
                    MethodChannel methodChannel = new MethodChannel(dartExecutor, "plugins.flutter.io/firebase_messaging_background");
                    executor.channel = methodChannel;
                    // The handler is set before the Dart callback runs, so calls the Dart side
                    // makes on the channel during startup reach the executor.
                    methodChannel.setMethodCallHandler(executor);
                    dartExecutor.executeDartCallback(new DartExecutor.DartCallback(assets, appBundlePath, callbackInformation));
                    return;
                }
                return;
            case 1:
                ExportRequest exportRequest = ((PlayerHost) target).request;
                String info = OutputSink.info;
                PlayerCore core = exportRequest.core;
                SessionEvents events = core.events;
                LoadContext loadContext = events.createContext();
                events.send(loadContext, 26, new WakeDeviceHandler(loadContext, value, argument));
                // The session event is sent either way; the listener event follows only if value
                // is still the core's current output.
                if (core.currentOutput == value) {
                    core.listeners.dispatch(26, new EventAction(16));
                    return;
                }
                return;
            case 2:
                ((AudioStage) target).listener.onError(ExportError.create(argument, (Exception) value));
                return;
            case 3:
                ((VideoStage) target).listener.onError(ExportError.create(argument, (Exception) value));
                return;
            case 4:
                ((MuxerStage) target).listener.onError(ExportError.create(argument, (PlaybackFailure) value));
                return;
            case 5:
                ((CaptureSessionCallback) target).delegate.onCaptureSequenceCompleted((CameraCaptureSession) value, -1, argument);
                return;
            default:
                ((Pipeline) target).deliver((Stage) value, argument);
                return;
        }
    }
}
