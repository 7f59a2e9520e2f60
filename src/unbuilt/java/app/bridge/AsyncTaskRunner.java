/*
 * Bundles a small integer kind with up to four untyped values and, when run, casts them back and
 * performs one deferred action for that kind. The actions include reporting errors on channel
 * results, stopping an audio pipeline and cleaning up a file, forwarding WebView client events
 * over message channels, writing bytes before replying, opening a URL or ringtone picker,
 * prewarming recording, emitting waveform events, reading a track duration, and forwarding camera
 * capture callbacks. The constructor arguments must match the kind, because each case casts the
 * fields to the types it expects, and a mismatch throws ClassCastException at run time. All state
 * lives in the five final fields.
 */
package app.bridge;

import android.app.Activity;
import android.content.Intent;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.lifecycle.s0_2;

import app.analysis.AnalysisEngine;
import app.analysis.AnalysisListener;

import app.audio.NoAudioException;

import app.media2.MediaTaskHolder;

import app.worker.ActionRunnable;

import callbacks.IntentConstants;
import callbacks.ResultRunnable;

import camera.factory.CacheUtils;

import capture.CaptureCallbackHolder;

import collect.ListBuilder;
import collect.MapBuilder;

import com.cloudwebrtc.webrtc.utils.AnyThreadResult;
import com.cloudwebrtc.webrtc.utils.AnyThreadSink;

import decoding.WaveformExtractor;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MessageCodec;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

import org.webrtc.audio.AudioProcessingOptions;
import org.webrtc.audio.JavaAudioDeviceModule;

import outcomes.RecordingResult;

import pipeline.AudioPipeline;

import plugin.PluginState;

import registrar.ContextHolder;

import replies.ResultReplier;

import requests.WaveformRequest;

import ringtone.RingtoneRequest;

import sources.CancelToken;

import storage.BrowserHandler;
import storage.ByteStore;

import thumbnail.ThumbnailConfig;

import tuples.KeyValuePair;

import app.functions.FieldValueExtractor;

import waveform.ErrorCallback;
import waveform.LogSinkState;

import webview.FlutterError;
import webview.InstanceManager;
import webview.ReplyHandler;
import webview.WebViewClientHost;
import webview.WebViewFlutterApi;

/**
 * Runnable that performs one of several deferred actions, selected by kind, on up to four captured values.
 */
public final class AsyncTaskRunner implements Runnable {
    /**
     * Role depends on kind: usually the object acted on, such as a channel result, WebView client
     * host, store, activity or audio module.
     */
    public final Object owner;
    public final Object first;
    public final Object second;
    public final Object extra;
    /**
     * Selects the branch in run(). Values 0 through 18 have their own cases, and any other value,
     * including negatives, falls to the default, which treats the fields as a failed camera
     * capture.
     */
    public final int kind;

    /**
     * Fixes kind to 4, so this task stops the pipeline held in opusRef and then cleans up based on
     * the recording result. The cacheUtils argument is not stored.
     */
    public AsyncTaskRunner(CacheUtils cacheUtils, s0_2 activity, RecordingResult result, AtomicReference opusRef, File resultFile) {
        this.kind = 4;
        this.owner = activity;
        this.first = result;
        this.second = opusRef;
        this.extra = resultFile;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                ResultHolder holder = (ResultHolder) this.owner;
                String httpCode = (String) this.first;
                String body = (String) this.second;
                Object details = this.extra;
                // Case 0 forwards the HTTP code, body and details to the holder's result as an
                // error.
                holder.result.error(httpCode, body, details);
                break;
            }
            case 1: {
                MethodChannel.Result error = (MethodChannel.Result) this.owner;
                String type = (String) this.first;
                String permissions = (String) this.second;
                StringBuilder innerRuntimeException = (StringBuilder) this.extra;
                Uri uri = IntentConstants.emptyUri;
                // The StringBuilder is turned into text only now, at run time, so anything
                // appended between construction and run is included in the error details.
                error.error(type, permissions, innerRuntimeException.toString());
                break;
            }
            case 2:
                // Cases 2 and 3 pass the result or sink and the three captured values straight to
                // static helpers on those classes.
                AnyThreadResult.a((AnyThreadResult) this.owner, (String) this.first, (String) this.second, this.extra);
                break;
            case 3:
                AnyThreadSink.b((AnyThreadSink) this.owner, (String) this.first, (String) this.second, this.extra);
                break;
            case 4: {
                s0_2 holder = (s0_2) this.owner;
                RecordingResult result = (RecordingResult) this.first;
                AtomicReference opusRef = (AtomicReference) this.second;
                File resultFile = (File) this.extra;
                try {
                    // The pipeline is read from the AtomicReference when the task runs, so a value
                    // set after construction is still seen. A null reference skips the stop.
                    AudioPipeline pipeline = (AudioPipeline) opusRef.get();
                    if (pipeline != null) {
                        // Any error from stop is swallowed, so holder.b() and the file cleanup
                        // below still run.
                        pipeline.stop();
                    }
                } catch (Throwable th) {
                }
                holder.b();
                // The result file is deleted only when the recording result has no error; with an
                // error it stays on disk. A failed delete is ignored.
                if (result.error == null) {
                    try {
                        resultFile.delete();
                    } catch (Throwable ignored) {
                    }
                }
                break;
            }
            case 5:
                ((AnalysisEngine) this.owner).analyze((MediaTaskHolder) this.first, (Executor) this.second, (AnalysisListener) this.extra);
                break;
            case 6: {
                WebViewClientHost client = (WebViewClientHost) this.owner;
                WebView webView = (WebView) this.first;
                Message dontResend = (Message) this.second;
                Message resend = (Message) this.extra;
                WebViewFlutterApi flutterApi = client.api;
                FieldValueExtractor callback = new FieldValueExtractor(20);
                ContextHolder contextHolder = flutterApi.contextHolder;
                // Cases 6 to 9 share one shape. The client must still be registered in the
                // instance manager; if it is not, nothing is sent, and the callback never runs.
                if (!((InstanceManager) contextHolder.instanceManager).containsInstance(client)) {
                    new FlutterError("missing-instance-error",
                            "Callback to `WebViewClient.onFormResubmission` failed because native instance was not in the instance manager.",
                            "");
                } else {
                    BinaryMessenger messenger = (BinaryMessenger) contextHolder.binaryMessenger;
                    MessageCodec codec = contextHolder.codec();
                    // The list order client, view, then the two event values is the wire format
                    // for this channel. Its receiver reads the items by position, so reordering
                    // them changes their meaning.
                    new BasicMessageChannel<>(messenger,
                            "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onFormResubmission", codec)
                            .send(ListBuilder.listOf(client, webView, dontResend, resend), new ReplyHandler(callback, 8));
                }
                break;
            }
            case 7: {
                WebViewClientHost client2 = (WebViewClientHost) this.owner;
                WebView webView2 = (WebView) this.first;
                SslErrorHandler handler = (SslErrorHandler) this.second;
                SslError error2 = (SslError) this.extra;
                WebViewFlutterApi flutterApi3 = client2.api;
                FieldValueExtractor callback2 = new FieldValueExtractor(20);
                ContextHolder contextHolder2 = flutterApi3.contextHolder;
                if (!((InstanceManager) contextHolder2.instanceManager).containsInstance(client2)) {
                    new FlutterError("missing-instance-error",
                            "Callback to `WebViewClient.onReceivedSslError` failed because native instance was not in the instance manager.",
                            "");
                } else {
                    BinaryMessenger messenger2 = (BinaryMessenger) contextHolder2.binaryMessenger;
                    MessageCodec codec2 = contextHolder2.codec();
                    // Same flow as case 6, for the SSL error event; the handler goes third and the
                    // error fourth.
                    new BasicMessageChannel<>(messenger2,
                            "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedSslError", codec2)
                            .send(ListBuilder.listOf(client2, webView2, handler, error2), new ReplyHandler(callback2, 9));
                }
                break;
            }
            case 8: {
                WebViewClientHost client3 = (WebViewClientHost) this.owner;
                WebView webView3 = (WebView) this.first;
                WebResourceRequest request2 = (WebResourceRequest) this.second;
                WebResourceError error3 = (WebResourceError) this.extra;
                WebViewFlutterApi flutterApi5 = client3.api;
                FieldValueExtractor callback3 = new FieldValueExtractor(20);
                ContextHolder contextHolder3 = flutterApi5.contextHolder;
                if (!((InstanceManager) contextHolder3.instanceManager).containsInstance(client3)) {
                    new FlutterError("missing-instance-error",
                            "Callback to `WebViewClient.onReceivedRequestError` failed because native instance was not in the instance manager.",
                            "");
                } else {
                    BinaryMessenger messenger3 = (BinaryMessenger) contextHolder3.binaryMessenger;
                    MessageCodec codec3 = contextHolder3.codec();
                    // Same flow for a failed resource request, sending the request and its
                    // WebResourceError.
                    new BasicMessageChannel<>(messenger3,
                            "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedRequestError", codec3)
                            .send(ListBuilder.listOf(client3, webView3, request2, error3), new ReplyHandler(callback3, 5));
                }
                break;
            }
            case 9: {
                WebViewClientHost client4 = (WebViewClientHost) this.owner;
                WebView webView4 = (WebView) this.first;
                WebResourceRequest request3 = (WebResourceRequest) this.second;
                WebResourceResponse response = (WebResourceResponse) this.extra;
                WebViewFlutterApi flutterApi7 = client4.api;
                FieldValueExtractor callback4 = new FieldValueExtractor(20);
                ContextHolder contextHolder4 = flutterApi7.contextHolder;
                if (!((InstanceManager) contextHolder4.instanceManager).containsInstance(client4)) {
                    new FlutterError("missing-instance-error",
                            "Callback to `WebViewClient.onReceivedHttpError` failed because native instance was not in the instance manager.",
                            "");
                } else {
                    BinaryMessenger messenger4 = (BinaryMessenger) contextHolder4.binaryMessenger;
                    MessageCodec codec4 = contextHolder4.codec();
                    // Same flow for an HTTP error response, but the reply is routed through a
                    // different handler class with code 28.
                    new BasicMessageChannel<>(messenger4,
                            "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedHttpError", codec4)
                            .send(ListBuilder.listOf(client4, webView4, request3, response),
                                    new io.flutter.plugin.editing.a_2(callback4, 28));
                }
                break;
            }
            case 10: {
                ByteStore store = (ByteStore) this.owner;
                MethodChannel.Result channelResult = (MethodChannel.Result) this.second;
                String key = (String) this.first;
                byte[] bytes = (byte[]) this.extra;
                try {
                    // A write failure is swallowed, so the reply below is sent for the key whether
                    // or not the bytes were stored.
                    store.write(key, bytes);
                } catch (Throwable ex) {
                }
                store.reply(channelResult, key);
                break;
            }
            case 11: {
                Activity activity = (Activity) this.owner;
                Uri href = (Uri) this.first;
                ResultReplier browserSwitch = (BrowserHandler) this.second;
                MethodChannel.Result result2 = (MethodChannel.Result) this.extra;
                // Opens href with an ACTION_VIEW intent. If no activity can handle it,
                // startActivity throws ActivityNotFoundException, and the reply below is not sent.
                activity.startActivity(new Intent("android.intent.action.VIEW", href));
                // Replies with a null value only after the launch call returns.
                browserSwitch.reply(result2, null);
                break;
            }
            case 12: {
                JavaAudioDeviceModule audioDeviceModule = (JavaAudioDeviceModule) this.owner;
                AudioProcessingOptions audioProcessingOptions = (AudioProcessingOptions) this.first;
                Handler handler2 = ((PluginState) this.second).handler;
                MethodChannel.Result result3 = (MethodChannel.Result) this.extra;
                try {
                    // Prewarming runs on the thread executing this task. Only the outcome is
                    // posted to the plugin's handler, with code 5 on success and 6 on failure, so
                    // the result is answered either way.
                    audioDeviceModule.prewarmRecording(audioProcessingOptions);
                    handler2.post(new ResultRunnable(result3, 5));
                } catch (Throwable th3) {
                    Log.w("LiveKitPlugin", "Failed to prewarm local recording, continuing without it", th3);
                    handler2.post(new ResultRunnable(result3, 6));
                }
                break;
            }
            case 13: {
                Activity activity2 = (Activity) this.owner;
                RingtoneRequest ringtoneRequest = (RingtoneRequest) this.second;
                String type = (String) this.first;
                MethodCall call = (MethodCall) this.extra;
                Intent intent = new Intent("android.intent.action.RINGTONE_PICKER");
                // Lower-casing with Locale.ROOT makes the match case-insensitive and independent
                // of the device locale; for example "ALARM" becomes "alarm" and yields 4.
                String lowerCase = type.toLowerCase(Locale.ROOT);
                lowerCase.getClass();
                // Ringtone picker types: ringtone 1, notification 2, alarm 4, anything else 7 (all)
                int ringtoneType = 7;
                // Switch on the string's hashCode, with an equals check in each case, so a
                // different string with a colliding hash still keeps the default 7. For example,
                // "Ringtone" lowers to "ringtone" and gives 1.
                switch (lowerCase.hashCode()) {
                    case -1236583518:
                        if (lowerCase.equals("ringtone")) {
                            ringtoneType = 1;
                        }
                        break;
                    case 92895825:
                        if (lowerCase.equals("alarm")) {
                            ringtoneType = 4;
                        }
                        break;
                    case 595233003:
                        if (lowerCase.equals("notification")) {
                            ringtoneType = 2;
                        }
                        break;
                }
                intent.putExtra("android.intent.extra.ringtone.TYPE", ringtoneType);
                // A missing existingUri argument leaves existing null, so the EXISTING_URI extra
                // is set to null rather than omitted.
                String existingUri = (String) call.argument("existingUri");
                Uri existing = null;
                if (existingUri != null) {
                    existing = Uri.parse(existingUri);
                }
                intent.putExtra("android.intent.extra.ringtone.EXISTING_URI", existing);
                intent.putExtra("android.intent.extra.ringtone.SHOW_DEFAULT", true);
                intent.putExtra("android.intent.extra.ringtone.SHOW_SILENT", true);
                // The chosen ringtone comes back through the activity's result callback under
                // ringtoneRequest.requestCode; this case sends no channel reply itself.
                activity2.startActivityForResult(intent, ringtoneRequest.requestCode);
                break;
            }
            case 14:
                ((MethodChannel.Result) this.owner).error((String) this.first, (String) this.second, this.extra);
                break;
            case 15: {
                LogSinkState sinkState = (LogSinkState) this.owner;
                ThumbnailConfig thumbnailConfig = (ThumbnailConfig) this.first;
                MethodChannel.Result result4 = (MethodChannel.Result) this.second;
                List list = (List) this.extra;
                // Case 15 records 1.0 for the thumbnail id through sinkState.update before the
                // caller receives the list.
                sinkState.update(thumbnailConfig.thumbnailId, 1.0d);
                result4.success(list);
                break;
            }
            case 16: {
                LogSinkState sinkState2 = (LogSinkState) this.owner;
                String id = (String) this.first;
                WaveformRequest request = (WaveformRequest) this.second;
                Throwable error4 = (Throwable) this.extra;
                // The id leaves pending before reporting, even when no sink is listening.
                sinkState2.pending.remove(id);
                // Cancellation takes precedence over the error type. A canceled request that
                // failed with NoAudioException still reports CANCELED; an uncanceled
                // NoAudioException gives NO_AUDIO, and any other error gives WAVEFORM_ERROR.
                String errorCode = request.canceled ? "CANCELED" : error4 instanceof NoAudioException ? "NO_AUDIO" : "WAVEFORM_ERROR";
                KeyValuePair[] entries = new KeyValuePair[3];
                entries[0] = new KeyValuePair("id", id);
                // getMessage() can be null for exceptions built without a message, in which case
                // the error entry carries null.
                entries[1] = new KeyValuePair("error", error4.getMessage());
                entries[2] = new KeyValuePair("errorCode", errorCode);
                Map errorEvent = MapBuilder.mapOf(entries);
                EventChannel.EventSink sink = sinkState2.sink;
                // With no listener attached, the error event is dropped.
                if (sink != null) {
                    sink.success(errorEvent);
                }
                break;
            }
            case 17: {
                WaveformExtractor waveformExtractor = (WaveformExtractor) this.owner;
                CancelToken cancelToken = (CancelToken) this.first;
                Handler handler3 = (Handler) this.second;
                ErrorCallback errorCallback = (ErrorCallback) this.extra;
                String path = cancelToken.path;
                MediaExtractor extractor = new MediaExtractor();
                // Stays 0 when the source cannot be opened, when no audio track is found (an index
                // below 0), or when the format has no durationUs key.
                long durationUs = 0L;
                try {
                    extractor.setDataSource(path);
                    int findAudioTrack = WaveformExtractor.findAudioTrack(extractor);
                    if (findAudioTrack >= 0) {
                        MediaFormat trackFormat = extractor.getTrackFormat(findAudioTrack);
                        trackFormat.getClass();
                        if (trackFormat.containsKey("durationUs")) {
                            durationUs = trackFormat.getLong("durationUs");
                        }
                    }
                } catch (Exception e) {
                } finally {
                    // Released in finally, so the extractor is freed whether or not opening the
                    // source threw.
                    extractor.release();
                }
                // The duration, possibly 0, is posted to handler3's thread along with the
                // callback, extractor and token. This case never reports the failure itself.
                handler3.post(new ActionRunnable(errorCallback, waveformExtractor, cancelToken, durationUs, 1));
                break;
            }
            case 18:
                ((CaptureCallbackHolder) this.owner).callback.onCaptureCompleted((CameraCaptureSession) this.first, (CaptureRequest) this.second, (TotalCaptureResult) this.extra);
                break;
            default:
                ((CaptureCallbackHolder) this.owner).callback.onCaptureFailed((CameraCaptureSession) this.first, (CaptureRequest) this.second, (CaptureFailure) this.extra);
                break;
        }
    }

    /**
     * General constructor. The caller picks the kind and must pass values of the types that kind's
     * case casts to.
     */
    public AsyncTaskRunner(Object owner, Object first, Object second, Object extra, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.first = first;
        this.second = second;
        this.extra = extra;
    }

    /**
     * Takes second before first, with first typed as String; the fields end up the same as with
     * the five-Object constructor.
     */
    public AsyncTaskRunner(Object owner, Object second, String first, Object extra, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.second = second;
        this.first = first;
        this.extra = extra;
    }
}
