/*
 * Checks a requested split point against the probed duration. When the split is valid and the
 * export has not been canceled, it queues the start-half SplitExportTask. An out-of-range split is
 * reported through CacheUtils.reportFailure with the same shared flags and callbacks, and nothing
 * is queued. SplitStartPoster builds this guard after probing the duration and posts it to the
 * handler.
 */
package video.split;

import android.os.Handler;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import camera.factory.CacheUtils;
import queue.TaskQueue;
import callback.ErrorCallback;

public final class SplitStartGuard implements Runnable {

    public final AtomicBoolean canceled;
    /**
     * Duration in microseconds as probed by SplitStartPoster. Zero or below means unknown and
     * disables the range check.
     */
    public final long durationUs;
    public final long splitUs;
    public final AtomicBoolean done;
    public final AtomicReference reference;
    public final ErrorCallback contCallBack;
    public final AtomicReference errorRef;
    public final Handler handler;
    public final AtomicBoolean finished;
    public final CacheUtils cacheUtils;
    public final String path;
    public final String startLabel;
    public final String endLabel;
    public final Integer limit;
    public final boolean enableAudio;
    public final long startTimeUs;
    public final long endTimeUs;
    public final ErrorCallback progressCallback;
    public final String mimeType;
    public final ErrorCallback completeCallback;
    public SplitStartGuard(AtomicBoolean canceled, long durationUs, long splitUs, AtomicBoolean done, AtomicReference reference, ErrorCallback contCallBack, AtomicReference errorRef, Handler handler, AtomicBoolean finished, CacheUtils cacheUtils, String path, String startLabel, String endLabel, Integer limit, boolean enableAudio, long startTimeUs, long endTimeUs, ErrorCallback progressCallback, String mimeType, ErrorCallback completeCallback) {
        this.canceled = canceled;
        this.durationUs = durationUs;
        this.splitUs = splitUs;
        this.done = done;
        this.reference = reference;
        this.contCallBack = contCallBack;
        this.errorRef = errorRef;
        this.handler = handler;
        this.finished = finished;
        this.cacheUtils = cacheUtils;
        this.path = path;
        this.startLabel = startLabel;
        this.endLabel = endLabel;
        this.limit = limit;
        this.enableAudio = enableAudio;
        this.startTimeUs = startTimeUs;
        this.endTimeUs = endTimeUs;
        this.progressCallback = progressCallback;
        this.mimeType = mimeType;
        this.completeCallback = completeCallback;
    }

    @Override
    public final void run() {
        // A cancel that arrived before this ran skips both the check and the export, and nothing
        // is reported.
        if (canceled.get()) {
            return;
        }
        long splitTimeUs = splitUs;
        if (durationUs > 0L) {
            // A split equal to the duration is also rejected. With a duration of 4000000us, a
            // split of 4000000us fails while 3999999us proceeds.
            if (splitTimeUs >= durationUs) {
                StringBuilder sb = new StringBuilder();
                sb.append("Split position ");
                sb.append(splitTimeUs);
                sb.append("us is outside the video duration (");
                sb.append(durationUs);
                sb.append("us)");
                String msg = sb.toString();
                IllegalArgumentException exception = new IllegalArgumentException(msg);
                // The failure reaches contCallBack through reportFailure; this is the same
                // callback the start task would otherwise receive as its errorCallback.
                CacheUtils.reportFailure(
                        canceled, done, reference, contCallBack, errorRef, handler, this.finished, exception);
                return;
            }
        }
        // The constructor with done right after endTimeUs is chosen, so this builds the start
        // half. Here finished and canceled keep their own roles, unlike in the end-half wiring.
        SplitExportTask task = new SplitExportTask(
                finished,
                canceled,
                cacheUtils,
                this.path,
                splitTimeUs,
                this.startLabel,
                this.endLabel,
                this.limit,
                this.enableAudio,
                handler,
                this.startTimeUs,
                this.endTimeUs,
                done,
                reference,
                errorRef,
                this.progressCallback,
                this.mimeType,
                this.completeCallback,
                contCallBack);
        TaskQueue.enqueue(task);
    }
}
