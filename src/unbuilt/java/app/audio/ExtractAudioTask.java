/*
 * Extracts the audio of the request's input file into an `audio/mp4a-latm` output file, clipped
 * when start or end times are given and with the request's speed applied. A mode 1 task probes the
 * input with a `MediaExtractor` and posts an error to the handler if that fails or no audio track
 * is found. Otherwise it posts a mode 0 task to the same handler. Mode 0 builds the source and
 * pipeline, stores the pipeline in the shared `extractionTask` reference and starts it, then posts
 * a `ProgressPoller`. The `cancelled` and `stopped` flags and that reference are shared with
 * `ExtractionCanceller`.
 */
package app.audio;

import android.media.MediaExtractor;
import android.net.Uri;
import android.os.Handler;

import app.async.dispatch.DispatchTask;
import app.extraction.ExtractionRequest;
import app.log.RendererLog;
import app.notify.CallbackTask;
import camera.factory.CacheUtils;
import lib.audio.AacEncoder;
import lib.checks.Checks;
import lib.collect.ListWrapper;
import lib.collect.RegularList;
import lib.functions.Callback;
import lib.media.AudioConfigBuilder;
import lib.media.AudioFormat;
import lib.media.ClippingConfig;
import lib.media.ClippingConfigBuilder;
import lib.media.MimeTypes;
import lib.transform.AudioPipeline;
import lib.transform.AudioPipelineBuilder;
import lib.transform.EffectSet;
import lib.transform.MediaSource;
import lib.transform.MediaSourceRequestBuilder;
import lib.transform.ProgressTracker;
import lib.util.StringUtils;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Mode 0 runs the extraction; mode 1 first probes the input for an audio track
 * and then posts a mode 0 task.
 */
public final class ExtractAudioTask implements Runnable {
    /**
     * Set only by the constructor used: 0 for the extraction constructor, 1 for the probe
     * constructor; `run()` treats any value other than 0 as the probe.
     */
    public final int mode;
    public final AtomicBoolean cancelled;
    public final ExtractionRequest request;
    public final CacheUtils cacheHelper;
    /**
     * Filled with the pipeline once mode 0 builds it, so cancel code holding the same reference
     * can reach a pipeline created after the cancel was requested.
     */
    public final AtomicReference extractionTask;
    public final File outputFile;
    public final Callback onProgress;
    public final Handler mainHandler;
    public final Callback onError;
    public final AtomicBoolean stopped;
    public final Callback onComplete;

    /**
     * Mode 0 constructor; its first parameter is an `AtomicBoolean` while the mode 1 constructor's
     * first is an `ExtractionRequest`, so the argument order alone picks the mode.
     */
    public ExtractAudioTask(AtomicBoolean cancelled, ExtractionRequest request, CacheUtils cacheHelper, AtomicReference extractionTask
            , File outputFile, Callback onProgress
            , Handler mainHandler, Callback onError
            , AtomicBoolean stopped, Callback onComplete) {
        this.mode = 0;
        this.cancelled = cancelled;
        this.request = request;
        this.cacheHelper = cacheHelper;
        this.extractionTask = extractionTask;
        this.outputFile = outputFile;
        this.onProgress = onProgress;
        this.mainHandler = mainHandler;
        this.onError = onError;
        this.stopped = stopped;
        this.onComplete = onComplete;
    }

    /**
     * Mode 1 constructor; the probe posts a mode 0 task built from these same shared objects.
     */
    public ExtractAudioTask(ExtractionRequest request, CacheUtils cacheHelper, Handler mainHandler, Callback onError
            , AtomicBoolean cancelled, AtomicReference extractionTask, File outputFile
            , Callback onProgress, AtomicBoolean stopped, Callback onComplete) {
        this.mode = 1;
        this.request = request;
        this.cacheHelper = cacheHelper;
        this.mainHandler = mainHandler;
        this.onError = onError;
        this.cancelled = cancelled;
        this.extractionTask = extractionTask;
        this.outputFile = outputFile;
        this.onProgress = onProgress;
        this.stopped = stopped;
        this.onComplete = onComplete;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                // Check if cancelled before starting work
                if (cancelled.get()) return;

                try {
                    // Build the media item for the input file, clipped if requested
                    AudioConfigBuilder configBuilder = new AudioConfigBuilder();
                    String inputPath = request.inputPath;
                    Number endMs = request.endMs;
                    Number startMs = request.startMs;
                    configBuilder.uri = Uri.fromFile(new File(inputPath));
                    // Clipping is set up only when at least one bound is given; for example
                    // startMs 1000 with endMs null sets only the start on the builder.
                    if (startMs != null || endMs != null) {
                        ClippingConfigBuilder clippingBuilder = new ClippingConfigBuilder();
                        if (startMs != null) {
                            clippingBuilder.setStartMs(startMs.longValue());
                        }
                        if (endMs != null) {
                            clippingBuilder.setEndMs(endMs.longValue());
                        }
                        configBuilder.clippingConfig = new ClippingConfig(clippingBuilder).build();
                    }

                    // Create audio processor with specified speed
                    AacEncoder aacEncoder = new AacEncoder();
                    // The requested speed goes to the encoder, which becomes the single audio
                    // effect below.
                    aacEncoder.setSpeed(request.speed);

                    // Create media source without video and with the speed effect
                    AudioFormat audioConfig = configBuilder.build();
                    MediaSourceRequestBuilder sourceBuilder = new MediaSourceRequestBuilder(audioConfig);
                    // Video is removed so only audio goes into the pipeline.
                    sourceBuilder.removeVideo = true;
                    // The encoder is the only entry in the first list; the second list is empty.
                    sourceBuilder.effects = new EffectSet(ListWrapper.of(aacEncoder), RegularList.EMPTY);
                    MediaSource mediaSource = new MediaSource(sourceBuilder);

                    // Create audio pipeline
                    AudioPipelineBuilder pipelineBuilder = new AudioPipelineBuilder(cacheHelper.context);
                    String mimeType = MimeTypes.normalize("audio/mp4a-latm");
                    // A failed check throws, and the catch below then logs it, cleans up and
                    // reports through `onError`.
                    Checks.requireArgument(MimeTypes.isAudio(mimeType), "Not an audio MIME type: %s", mimeType);
                    pipelineBuilder.audioMimeType = mimeType;
                    // Completion and errors from the running pipeline reach the callers through
                    // this listener, not through this method.
                    pipelineBuilder.listeners.add(new ExtractionListener(stopped, onProgress, request, onComplete, outputFile, onError));
                    AudioPipeline pipeline = pipelineBuilder.build();

                    // Store extraction task reference for potential cancellation
                    extractionTask.set(pipeline);

                    // Check cancellation before starting pipeline
                    if (cancelled.get()) {
                        // The pipeline is built but not started, so cancelling it and cleaning up
                        // ends the task with no output.
                        pipeline.cancel();
                        // Clean up file if cancelled
                        CacheUtils.cleanUp(request, outputFile);
                        return;
                    }

                    // Delete output file if it exists
                    if (outputFile.exists()) {
                        //noinspection ResultOfMethodCallIgnored
                        outputFile.delete();
                    }

                    // Report zero progress before the transformation starts
                    onProgress.invoke(0.0);

                    // Start transformation
                    pipeline.start(mediaSource, outputFile.getAbsolutePath());

                    // Create progress tracker for polling
                    ProgressTracker progressTracker = new ProgressTracker();

                    // Start polling progress using ProgressTracker
                    mainHandler.post(new ProgressPoller(stopped, pipeline, progressTracker, onProgress, mainHandler));
                } catch (Exception e) {
                    // Any failure while building or starting is logged, cleaned up and passed to
                    // `onError` directly on the thread running this task, not posted.
                    RendererLog.error("ExtractAudio", "Error extracting audio with speed: " + e.getMessage(), e);
                    // Clean up file on error
                    CacheUtils.cleanUp(request, outputFile);
                    // Call error callback
                    onError.invoke(e);
                }
                // Mode 0 ends here; results arrive later through the listener and poller.
                return;
            }
            default: {
                // Probe the input for an audio track before starting extraction
                MediaExtractor extractor = null;
                boolean hasAudioTrack;
                try {
                    try {
                        extractor = new MediaExtractor();
                        extractor.setDataSource(request.inputPath);
                        // A non-negative result is a track index; a negative one means no audio
                        // track.
                        hasAudioTrack = CacheUtils.findAudioTrack(extractor) >= 0;
                    } catch (Exception e) {
                        // Returning here still runs the finally block, so the extractor is
                        // released on this path too.
                        mainHandler.post(new DispatchTask(onError, e, 3));
                        return;
                    }
                } finally {
                    if (extractor != null) {
                        try {
                            extractor.release();
                        } catch (Exception e) {
                            // A release failure is only logged; the probe result still decides
                            // what happens next.
                            StringUtils.logMessage("Error releasing probe extractor: ", e.getMessage(), "ExtractAudio");
                        }
                    }
                }

                if (!hasAudioTrack) {
                    // No audio track is reported through the handler, and no extraction task is
                    // posted.
                    mainHandler.post(new CallbackTask(2, onError));
                    return;
                }
                // Extraction runs as a new mode 0 task on the handler's thread, with the same
                // flags and reference, so an earlier cancel is still seen when it starts.
                mainHandler.post(new ExtractAudioTask(cancelled, request, cacheHelper, extractionTask, outputFile
                        , onProgress, mainHandler, onError, stopped, onComplete));
                return;
            }
        }
    }
}
