/*
 * Builds and logs a message when a split export phase times out or stalls. It then posts the
 * message, with the callback, to the handler through a DispatchTask. The source duration is probed
 * again so the message can show the segment and total lengths.
 */
package video.split;

import android.os.Handler;

import app.bridge.DispatchTask;
import app.log.RendererLog;
import camera.factory.CacheUtils;
import functions.Callback;

public final class SplitTimeoutReporter implements Runnable {
    public final boolean stalled;
    public final long timeoutSeconds;
    public final double progress;
    public final Handler handler;
    public final String path;
    public final Long startUs;
    public final long trimUs;
    public final long splitUs;
    public final String half;
    public final String mimeType;
    public final boolean enableAudio;
    public final Callback callback;
    public SplitTimeoutReporter(boolean stalled,
                         long timeoutSeconds,
                         double progress,
                         Handler handler,
                         CacheUtils cacheUtils,
                         String path,
                         Long startUs,
                         long trimUs,
                         String type,
                         long splitUs,
                         String mimeType,
                         boolean enableAudio,
                         Callback contCallBackArg) {
        this.stalled = stalled;
        this.timeoutSeconds = timeoutSeconds;
        this.progress = progress;
        this.handler = handler;
        this.path = path;
        this.startUs = startUs;
        this.trimUs = trimUs;
        this.half = type;
        this.splitUs = splitUs;
        this.mimeType = mimeType;
        this.enableAudio = enableAudio;
        this.callback = contCallBackArg;
    }

    @Override
    public final void run() {
        long totalUs = CacheUtils.probeDurationUs(path);
        long segmentUs;
        // With startUs 10000000 and trimUs 4000000, the segment is 6000000us. Without startUs it
        // runs from trimUs to the probed end, or is -1 when the duration is unknown, which prints
        // as ?.
        if (startUs != null) {
            segmentUs = startUs - trimUs;
        } else {
            segmentUs = (totalUs > 0) ? totalUs - trimUs : -1L;
        }
        // A null MIME type prints as source, which also keeps SplitExportDiagnostics.equals from
        // receiving null.
        String mime = (mimeType != null) ? mimeType : "source";
        SplitExportDiagnostics diagnostics = new SplitExportDiagnostics(half, segmentUs, splitUs, totalUs, mime, enableAudio);
        // stalled selects the no-progress wording. Both wordings carry the timeout in seconds and
        // the diagnostics block.
        String reason = stalled
                ? "Split export stalled after " + timeoutSeconds + "s with no progress " + diagnostics.describeProgress(progress)
                : "Split export timed out after " + timeoutSeconds + "s " + diagnostics.describeProgress(progress);

        RendererLog.error("SplitVideo", reason);
        DispatchTask t = new DispatchTask(14, callback, reason);
        handler.post(t);
    }
}
