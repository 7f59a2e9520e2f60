/*
 * Runs one deferred action, chosen by an integer kind, by casting the stored target and argument
 * to the types that kind expects and calling into the matching component. A caller builds an
 * instance with a kind and two operands and hands it to whatever thread or handler should run it.
 * Kind 6 posts a new instance with kind 7 to a handler, and kind 19 runs a nested instance while
 * holding a lock. The cases keep no state of their own; each reads and changes fields of its
 * target. A kind with no case of its own goes to the default, which forwards a session event.
 */
package app.playback.session;

import android.app.job.JobParameters;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.hardware.camera2.CameraCaptureSession;
import android.media.AudioDeviceInfo;
import android.media.AudioRouting;
import android.media.MediaFormat;
import android.media.metrics.NetworkEvent;
import android.media.metrics.PlaybackErrorEvent;
import android.media.metrics.PlaybackMetrics;
import android.media.metrics.PlaybackStateEvent;
import android.net.Uri;
import android.os.Handler;

import app.analysis.AnalysisResult;
import app.analysis.CoroutineUtils;
import app.async.ResultFuture;
import app.bridge.BridgeTask;
import app.cache.CacheEntry;
import app.cache.LoadTask;
import app.callbacks.Callback;
import app.cameras.CameraHolder;
import app.capture.CaptureCallbackHolder;
import app.capture.ThrowableMapper;
import app.closing.CloseUtils;
import app.common.ListenerRegistry;
import app.common.OutputSink;
import app.common.ResultWriter;
import app.continuation.ContinuationResume;
import app.events.SessionCallback;
import app.events.SessionEvent;
import app.export.ExportJob;
import app.fonts.TypefaceReceiver;
import app.format.ClippingConfig;
import app.format.MediaInfo;
import app.futures.CameraUtils;
import app.helper.ToStringHelper;
import app.images.ImageHolder;
import app.locking.AsyncState;
import app.locking.LockHolder;
import app.locking.LockedTask;
import app.logsink.LogSinkState;
import app.media.ResourceHolder;
import app.observe.ObservableHolder;
import app.pairs.ContactSource;
import app.payload.Payload;
import app.payload.PayloadBuilder;
import app.queue.ChunkWriter;
import app.queue.QueueHolder;
import app.queue.QueueItem;
import app.recording.RecordTask;
import app.recording.Recorder;
import app.recordstate.RecordEvent;
import app.reference.ReferenceCounter;
import app.requests.ExportFrame;
import app.requests.ExportRequest;
import app.requests.ExportResult;
import app.requests.PreparedRequest;
import app.resume.ResumeValue;
import app.sinks.EventSinkHolder;
import app.streams.StreamController;
import app.streams.StreamInfo;
import app.streams.StreamSource;
import app.streams.StreamState;
import app.tasks2.AudioRouteHolder;
import app.tasks2.AudioRouteState;
import app.tasks2.RouteUtils;
import app.tasks2.RoutingChangeListener;
import app.timeline.TimelineUtils;
import app.tracking.StateKey;
import app.tracks.BitmapSink;
import app.tracks.ComplexTrack;
import app.tracks.MediaSource;
import app.tracks.MediaTimeline;
import app.tracks.PlayerState;
import app.tracks.SimpleTrack;
import app.tracks.TaskSource;
import app.tracks.TrackEntry;
import app.tracks.TrackHandler;
import app.tracks.TrackInfo;
import app.tracks.TrackState;
import app.wake.WakeDeviceHandler;

import camera.factory.CameraRequest;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;

/**
 * Runs one of several deferred actions; {@code kind} selects the action,
 * {@code target} and {@code argument} are its operands.
 */
public final class TaskRunnable
   implements Runnable {
   /**
    * Picks the branch in run(). Kinds 0 to 28 each have a case, and any other value takes the
    * default branch.
    */
   public final int kind;
   /**
    * Receiver of the action. Its runtime type must match the cast in the case for the kind, or
    * run() throws ClassCastException.
    */
   public final Object target;
   /**
    * Operand for the action. Depending on the kind it is an event, a collection, a latch, a uri or
    * another TaskRunnable.
    */
   public final Object argument;

   public TaskRunnable(int kind, Object target, Object argument) {
      this.kind = kind;
      this.target = target;
      this.argument = argument;
   }

   /**
    * Shortcut for kind 1, which forwards a playback error event to the reporter.
    */
   public TaskRunnable(MetricsReporter reporter, PlaybackErrorEvent event) {
      this.kind = 1;
      this.target = reporter;
      this.argument = event;
   }

   @Override
   public final void run() {
      switch(this.kind) {
         case 0:
            // Kinds 0 to 3 each forward one metrics event to the matching static method of the
            // reporter.
            MetricsReporter.onNetworkEvent((MetricsReporter)this.target, (NetworkEvent)this.argument);
            return;
         case 1:
            MetricsReporter.onPlaybackError((MetricsReporter)this.target, (PlaybackErrorEvent)this.argument);
            return;
         case 2:
            MetricsReporter.onPlaybackMetrics((MetricsReporter)this.target, (PlaybackMetrics)this.argument);
            return;
         case 3:
            MetricsReporter.onPlaybackState((MetricsReporter)this.target, (PlaybackStateEvent)this.argument);
            return;
         case 4: {
            ExportJob job = (ExportJob)this.target;
            synchronized((ExportResult)this.argument){}

            ExportRequest request = job.request;
            String tag = OutputSink.TAG;
            PreRenderedAudio renderer = request.pipeline.renderer;
            // Reports error code 1013 through the pipeline's renderer, with a state built from the
            // value in the renderer's holder.
            renderer.reportError(renderer.createState((StateKey)renderer.holder.value), 1013, new ErrorTask(15));
            break;
         }
         case 5: {
            ExportJob job = (ExportJob)this.target;
            ExportFrame frame = (ExportFrame)this.argument;
            ExportRequest request = job.request;
            String tag = OutputSink.TAG;
            ResultWriter.write(request.pipeline.output, frame);
            break;
         }
         case 6: {
            ResourceHolder holder = (ResourceHolder)this.target;
            // Reads the device the audio is routed to. When there is one, the work is posted as
            // kind 7 to the holder's handler, so the route update runs on that handler's thread; a
            // null device posts nothing.
            AudioDeviceInfo device = ((AudioRouting)this.argument).getRoutedDevice();
            if (device != null) {
               ((Handler)holder.third).post(new TaskRunnable(7, holder, device));
            }
            break;
         }
         case 7: {
            ResourceHolder holder = (ResourceHolder)this.target;
            AudioDeviceInfo device = (AudioDeviceInfo)this.argument;
            // The new device is applied only when a routing listener is present and the device
            // differs from the stored one. Repeated callbacks for the same device therefore do not
            // rebuild the route.
            if ((RoutingChangeListener)holder.fourth != null) {
               AudioRouteState state = ((AudioRouteHolder)((ReferenceCounter)holder.second).target).state;
               if (state != null && !device.equals(state.device)) {
                  state.device = device;
                  Context context = state.context;
                  MediaInfo mediaInfo = state.mediaInfo;
                  List outputs = state.getOutputs();
                  Payload payload = RouteUtils.payload;
                  // Registering a null receiver returns the last sticky HDMI audio plug broadcast
                  // without subscribing to it. That intent, the media info, the device and the
                  // current outputs then build the new route.
                  state.update(RouteUtils.createRoute(context, context.registerReceiver(null, new IntentFilter("android.media.action.HDMI_AUDIO_PLUG")), mediaInfo, device, outputs));
               }
            }
            break;
         }
         case 8: {
            EventSinkHolder holder = (EventSinkHolder)this.target;
            ArrayList items = (ArrayList)this.argument;
            // Sends the whole list to the sink as a single event.
            holder.sink.success(items);
            break;
         }
         case 9: {
            BridgeTask task = (BridgeTask)this.target;
            CountDownLatch latch = (CountDownLatch)this.argument;

            try {
               task.run();
               return;
            } finally {
               // Counting down in finally releases a thread waiting on the latch even when the
               // task throws. The exception still leaves run().
               latch.countDown();
            }
         }
         case 10: {
            JobInfoSchedulerService service = (JobInfoSchedulerService)this.target;
            JobParameters parameters = (JobParameters)this.argument;
            int ignored = JobInfoSchedulerService.x;
            // Marks the job finished; false asks the scheduler not to reschedule it.
            service.jobFinished(parameters, false);
            break;
         }
         case 11:
            ((Callback)this.target).accept((AnalysisResult)this.argument);
            break;
         case 12: {
            StreamController controller = (StreamController)this.target;
            StreamInfo info = (StreamInfo)this.argument;
            StreamState sourceState = controller.source;
            Uri uri = info.uri;
            // Looks up the cache entry keyed by the stream's uri and updates it. A uri with no
            // entry is ignored.
            CacheEntry entry = (CacheEntry)((StreamSource)sourceState.target).cache.entries.get(uri);
            if (entry != null) {
               CacheEntry.update(entry, uri, true);
            }
            break;
         }
         case 13: {
            LoadTask task = (LoadTask)this.target;
            Uri uri = (Uri)this.argument;
            task.loading = false;
            task.load(uri);
            break;
         }
         case 14: {
            QueueHolder holder = (QueueHolder)this.target;
            QueueItem item = (QueueItem)this.argument;
            holder.queue.add(item);
            // While the index is negative, the item only stays queued; flush runs once the index
            // is zero or more.
            if (holder.index >= 0) {
               holder.flush();
            }
            break;
         }
         case 15: {
            LogSinkState state = (LogSinkState)this.target;
            String key = (String)this.argument;
            state.pending.remove(key);
            break;
         }
         case 16: {
            LogSinkState state = (LogSinkState)this.target;
            Map values = (Map)this.argument;
            EventChannel.EventSink sink = state.sink;
            // With no sink attached, the values are dropped rather than buffered.
            if (sink != null) {
               sink.success(values);
            }
            break;
         }
         case 17:
            ((MethodChannel.Result)this.target).success((Map)this.argument);
            break;
         case 18: {
            ImageHolder holder = (ImageHolder)this.target;
            Bitmap bitmap = (Bitmap)this.argument;
            // getClass() throws NullPointerException for a null bitmap, so a null never reaches
            // the listener.
            bitmap.getClass();
            holder.listener.onImage(bitmap);
            break;
         }
         case 19: {
            LockedTask task = (LockedTask)this.target;
            TaskRunnable next = (TaskRunnable)this.argument;
            // begin is called before the lock is taken. prepare and the nested runnable then run
            // while holding the lock's monitor, and the return inside the block still releases
            // that monitor.
            task.scheduler.begin();
            LockHolder lock = task.lock;
            synchronized(lock.monitor) {
               lock.prepare();
               next.run();
               return;
            }
         }
         case 20: {
            AsyncState state = (AsyncState)this.target;
            PreparedRequest request = (PreparedRequest)this.argument;
            // Computes the request synchronously on this thread, using the state's unit and a
            // third argument of zero, and stores the value in the result.
            state.result.set(state.compute(request, state.unit, 0));
            break;
         }
         case 21:
            ((TypefaceReceiver)this.target).onTypefaceRetrieved((Typeface)this.argument);
            break;
         case 22: {
            ObservableHolder holder = (ObservableHolder)this.target;
            TaskSource source = (TaskSource)this.argument;
            ((ListenerRegistry)holder.target).dispatch(-1, new WakeDeviceHandler(holder, source));
            break;
         }
         case 23:
            ((BitmapSink)this.target).onBitmap((Bitmap)this.argument);
            break;
         case 24: {
            TrackHandler handler = (TrackHandler)this.target;
            PayloadBuilder builder = (PayloadBuilder)this.argument;
            StreamState state = handler.state;
            // The payload is built once. The payload and the second and third names are applied to
            // the track info before anything is delivered.
            Payload payload = builder.build();
            ToStringHelper names = handler.names;
            String second = (String)names.second;
            String third = (String)names.third;
            // State kind 11 means a simple track, which delivers its info at once. Every other
            // kind is handled as a complex track, and what happens depends on its stage.
            switch(state.kind) {
               case 11: {
                  SimpleTrack track = (SimpleTrack)state.target;
                  TrackInfo info = track.info;
                  CloseUtils.closeResources(info, payload, second, third);
                  track.callback.deliver(info.build());
                  return;
               }
               default: {
                  ComplexTrack track = (ComplexTrack)state.target;
                  StreamState callback = track.callback;
                  TrackInfo info = track.info;
                  CloseUtils.closeResources(info, payload, second, third);
                  track.pending = null;
                  int stage = track.stage;
                  // Stage 1 moves to stage 2 and resubmits to the player with an updated timeline,
                  // delivering nothing yet. Stage 2 clears the track state, sets status 1 and
                  // delivers. Any other stage delivers the info unchanged.
                  if (stage == 1) {
                     track.stage = 2;
                     MediaTimeline timeline = track.timeline;
                     timeline.getClass();
                     // Only the first source of the first timeline entry supplies the clipping
                     // bounds.
                     MediaSource source = (MediaSource)((TrackEntry)timeline.entries.get(0)).sources.get(0);
                     TrackState trackState = track.trackState;
                     trackState.getClass();
                     ClippingConfig clipping = source.item.clipping;
                     long startPosition = clipping.startPosition;
                     long endPosition = clipping.endPosition;
                     MediaTimeline updated = TimelineUtils.updateMediaItem(track.timeline, trackState.position, endPosition, trackState.target, true, true);
                     track.playerState.getClass();
                     PlayerState playerState = track.playerState;
                     boolean ready;
                     // ready is true only when the player is in mode 1. It is passed to
                     // checkArgument before the mode is set to 2.
                     if (playerState.mode != 1) {
                        ready = false;
                     } else {
                        ready = true;
                     }

                     CoroutineUtils.checkArgument(ready);
                     playerState.mode = 2;
                     // The offset is measured from the clip start. For example, a position of 5000
                     // with a start position of 2000 gives 3000.
                     track.submit(updated, track.playerState, trackState.position - startPosition);
                  } else if (stage == 2) {
                     track.trackState = null;
                     info.status = 1;
                     callback.deliver(info.build());
                  } else {
                     callback.deliver(info.build());
                  }
                  break;
               }
            }
            break;
         }
         case 25: {
            RecordTask task = (RecordTask)this.target;
            CountDownLatch latch = (CountDownLatch)this.argument;
            Recorder recorder = null;
            ChunkWriter writer = null;

            try {
               // Runs the whole recording loop on the calling thread until the task stops
               // recording.
               ContactSource selection = ThrowableMapper.createEncoder(task.config, task);
               // The writer is handed to cleanup as soon as it exists, so a recorder that fails to
               // be built or started does not leak it.
               writer = (ChunkWriter)selection.first;
               MediaFormat format = (MediaFormat)selection.second;
               recorder = new Recorder(task.config, format);
               // The recorder is stored and the start is announced only after both the audio
               // record and the writer have started.
               recorder.audioRecord.startRecording();
               writer.start();
               task.recorder = recorder;
               task.notifyStarted();
               // The latch is released here once setup succeeds, and again in finally. A countDown
               // on a latch already at zero has no effect, and the call in finally also frees the
               // waiter when setup fails.
               latch.countDown();

               while (task.isRecording()) {
                  // While paused, a PAUSE event is sent and the thread blocks on the resume
                  // signal. It then rechecks the loop condition instead of reading.
                  if (task.pauseState != null && task.paused.get()) {
                     task.listener.events.send(RecordEvent.PAUSE);
                     task.resumeSignal.acquire();
                     continue;
                  }

                  byte[] chunk = recorder.read();
                  // Empty reads are skipped, so the writer only receives non-empty chunks.
                  if (chunk.length == 0) {
                     continue;
                  }

                  writer.write(chunk);
               }
            } catch (Exception e) {
               // Any exception from setup or recording goes to the listener and is not rethrown.
               task.listener.onError(e);
            } finally {
               latch.countDown();
               // The recorder reference is cleared before cleanup. recorder or writer can still be
               // null here if setup failed before they were created.
               task.recorder = null;
               task.cleanup(recorder, writer);
            }
            break;
         }
         case 26: {
            ResultFuture future = (ResultFuture)this.target;
            CameraRequest request = (CameraRequest)this.argument;

            try {
               // get() blocks until the camera holder is ready. An interruption or a failed future
               // is reported to the request as an error instead of a result.
               CameraUtils.setResult((CameraHolder)future.get(), request);
            } catch (InterruptedException e) {
               CameraUtils.setError(e, request);
               return;
            } catch (ExecutionException e) {
               CameraUtils.setError(e, request);
               return;
            }
            break;
         }
         case 27: {
            ContinuationResume continuation = (ContinuationResume)this.target;
            ResumeValue value = (ResumeValue)this.argument;
            continuation.resume(value);
            break;
         }
         case 28: {
            CaptureCallbackHolder holder = (CaptureCallbackHolder)this.target;
            CameraCaptureSession session = (CameraCaptureSession)this.argument;
            // Reports the capture sequence as aborted, passing -1 as the sequence id.
            holder.callback.onCaptureSequenceAborted(session, -1);
            break;
         }
         // Any kind without its own case lands here, so its target must be a session callback and
         // its argument a session event.
         default:
            ((SessionCallback)this.target).onSessionEvent((SessionEvent)this.argument);
      }

   }
}
