/*
 * First step in starting a split export. It probes the source's duration on the thread that runs
 * it. It then posts a SplitStartGuard, carrying that duration and every shared flag, reference and
 * callback, to the handler. The range check and the queueing of the start half happen there.
 */
package video.split;

import android.os.Handler;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import camera.factory.CacheUtils;
import callback.ErrorCallback;

public final class SplitStartPoster implements Runnable {
    public final CacheUtils cacheUtils;
    public final String path;
    public final Handler handler;
    public final AtomicBoolean canceled;
    public final long splitUs;
    public final AtomicBoolean done;
    public final AtomicReference reference;
    public final ErrorCallback contCallBack;
    public final AtomicReference errorRef;
    public final AtomicBoolean finished;
    public final String startLabel;
    public final String endLabel;
    public final Integer limit;
    public final boolean enableAudio;
    public final long startTimeUs;
    public final long endTimeUs;
    public final ErrorCallback progressCallback;
    public final String mimeType;
    public final ErrorCallback completeCallback;
    /**
     * Parameter order differs from both the field order and SplitStartGuard's: contCallBack comes
     * before mimeType and progressCallback after it, so callers must follow this order.
     */
    public SplitStartPoster(AtomicBoolean cancelled,
                     AtomicBoolean done,
                     CacheUtils cacheUtils,
                     String path,
                     long splitUs,
                     String startLabel,
                     String endLabel,
                     Integer limit,
                     boolean enableAudio,
                     Handler handler,
                     long startTimeUs,
                     long endTimeUs,
                     AtomicBoolean finished,
                     AtomicReference reference,
                     AtomicReference errorRef,
                     ErrorCallback contCallBack,
                     String mimeType,
                     ErrorCallback progressCallback,
                     ErrorCallback completeCallback) {
        this.cacheUtils = cacheUtils;
        this.path = path;
        this.handler = handler;
        this.canceled = cancelled;
        this.splitUs = splitUs;
        this.done = done;
        this.reference = reference;
        this.contCallBack = contCallBack;
        this.errorRef = errorRef;
        this.finished = finished;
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
        // The probe runs before posting, so the guard already holds the value when the handler
        // runs it. A result of zero or less makes the guard skip its range check.
        long duration = CacheUtils.probeDurationUs(this.path);
        AtomicBoolean canceled = this.canceled;
        long splitUs = this.splitUs;
        AtomicBoolean done = this.done;
        AtomicReference reference = this.reference;
        ErrorCallback contCallBack = this.contCallBack;
        AtomicReference errorRef = this.errorRef;
        Handler handler = this.handler;
        AtomicBoolean finished = this.finished;
        CacheUtils cacheUtils = this.cacheUtils;
        String startLabel = this.startLabel;
        String endLabel = this.endLabel;
        Integer limit = this.limit;
        boolean enableAudio = this.enableAudio;
        long startTimeUs = this.startTimeUs;
        long endTimeUs = this.endTimeUs;
        ErrorCallback progressCallback = this.progressCallback;
        String mimeType = this.mimeType;
        ErrorCallback completeCallback = this.completeCallback;
        // The guard receives contCallBack as its failure callback and passes it on as the start
        // task's errorCallback.
        SplitStartGuard guard = new SplitStartGuard(canceled, duration, splitUs, done, reference, contCallBack, errorRef,
                handler, finished, cacheUtils, this.path, startLabel, endLabel, limit, enableAudio, startTimeUs, endTimeUs,
                progressCallback, mimeType, completeCallback);
        // Only the guard runs via the handler, and nothing here waits for it.
        this.handler.post(guard);
    }
}
