/*
 * Runs one half of a split export through CacheUtils.runPhase, and the start half builds the end
 * half as its continuation. The start half first marks its finished flag; if the canceled flag is
 * already set, it releases the TaskQueue instead of exporting. Otherwise it passes runPhase a
 * first-half progress mapper, an end-half task and a failure handler. The end half returns early
 * when its finished flag is set, clears its canceled flag, and starts the end phase with a
 * second-half mapper, a SplitFinishTask and a failure handler. The atomic flags and references are
 * shared by every task and handler in this chain.
 */
package video.split;

import android.os.Handler;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import camera.factory.CacheUtils;
import queue.TaskQueue;
import functions.Action;
import callback.ErrorCallback;
import core.Unit;

// Runs the first ("start", mode 0) or second ("end", mode 1) half of a split export.
public final class SplitExportTask implements Action {
    /**
     * Set only by which constructor runs. The two constructors take the same types and differ only
     * in where the AtomicBoolean done parameter sits, which is how overload resolution tells them
     * apart.
     */
    public final int mode;

    public final AtomicBoolean finished;
    public final AtomicBoolean canceled;
    public final CacheUtils cacheUtils;
    public final String path;
    public final long splitUs;
    public final String startLabel;
    public final String endLabel;
    public final Integer limit;
    public final boolean enableAudio;
    public final Handler handler;
    public final long startTimeUs;
    public final long endTimeUs;
    public final AtomicBoolean done;
    public final AtomicReference reference;
    public final AtomicReference errorRef;
    public final ErrorCallback progressCallback;
    public final String mimeType;
    public final ErrorCallback completeCallback;
    public final ErrorCallback errorCallback;

    /**
     * This constructor, with done after onCompleteCallback, builds the end half.
     */
    public SplitExportTask(AtomicBoolean finished,
                    AtomicBoolean cancelled,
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
                    AtomicReference reference,
                    AtomicReference onErrorCallback,
                    ErrorCallback progressCallback,
                    String mimeType,
                    ErrorCallback onCompleteCallback,
                    AtomicBoolean done,
                    ErrorCallback errorCallback) {
        mode = 1;

        this.finished = finished;
        this.canceled = cancelled;
        this.cacheUtils = cacheUtils;
        this.path = path;
        this.splitUs = splitUs;
        this.startLabel = startLabel;
        this.endLabel = endLabel;
        this.limit = limit;
        this.enableAudio = enableAudio;
        this.handler = handler;
        this.startTimeUs = startTimeUs;
        this.endTimeUs = endTimeUs;
        this.reference = reference;
        this.errorRef = onErrorCallback;
        this.progressCallback = progressCallback;
        this.mimeType = mimeType;
        this.completeCallback = onCompleteCallback;
        this.done = done;
        this.errorCallback = errorCallback;
    }
    /**
     * This constructor, with done straight after endTimeUs, builds the start half, and
     * SplitStartGuard uses it.
     */
    public SplitExportTask(AtomicBoolean finished,
                    AtomicBoolean cancelled,
                    CacheUtils cacheUtils, String path, long splitUs, String startLabel, String endLabel, Integer limit, boolean enableAudio, Handler handler, long startTimeUs, long endTimeUs, AtomicBoolean done, AtomicReference reference, AtomicReference onErrorCallback, ErrorCallback progressCallback, String mimeType, ErrorCallback onCompleteCallback, ErrorCallback errorCallback) {
        mode = 0;

        this.finished = finished;
        this.canceled = cancelled;
        this.cacheUtils = cacheUtils;
        this.path = path;
        this.splitUs = splitUs;
        this.startLabel = startLabel;
        this.endLabel = endLabel;
        this.limit = limit;
        this.enableAudio = enableAudio;
        this.handler = handler;
        this.startTimeUs = startTimeUs;
        this.endTimeUs = endTimeUs;
        this.done = done;
        this.reference = reference;
        this.errorRef = onErrorCallback;
        this.progressCallback = progressCallback;
        this.mimeType = mimeType;
        this.completeCallback = onCompleteCallback;
        this.errorCallback = errorCallback;
    }

    @Override
    public final Object execute() {
        switch(mode) {
            case 0:
                // The release runs only if finished is still true when the compareAndSet executes,
                // and that call also resets finished to false.
                finished.set(true);
                if (canceled.get()) {
                    if (finished.compareAndSet(true, false)) {
                        TaskQueue.release();
                    }
                    break;
                }
                // The split time serves as both the phase end and the segment length for the first
                // half.
                Long splitTimeUs = splitUs;
                long totalSegmentUs = splitTimeUs;
                SplitProgressCallback firstHalfCallback = new SplitProgressCallback(progressCallback, 0);
                // Arguments land in rearranged slots of the end-half constructor. That task's
                // finished is this task's canceled, its cancelled is done and its done is
                // finished, while the startLabel and mimeType values trade places.
                SplitExportTask secondTask = new SplitExportTask(
                        canceled,
                        done,
                        cacheUtils,
                        path,
                        splitTimeUs,
                        mimeType,
                        endLabel,
                        limit,
                        enableAudio,
                        handler,
                        startTimeUs,
                        endTimeUs,
                        reference,
                        errorRef,
                        progressCallback,
                        startLabel,
                        completeCallback,
                        finished,
                        errorCallback);
                // Uses the same flag rotation as the end-half task: canceled fills the finished
                // slot, done the cancelled slot and finished the done slot. reference and errorRef
                // also trade places.
                SplitCancelAction cancelHandler =
                        new SplitCancelAction(
                                canceled,
                                done,
                                reference,
                                errorCallback,
                                errorRef,
                                handler,
                                finished,
                                1);
                // The start phase gets 0 and the split time where the end phase gets the split
                // time and null. Its flag argument is done.
                cacheUtils.runPhase(path, "start", 0L, splitTimeUs,
                        totalSegmentUs, startLabel, endLabel, limit,
                        enableAudio, handler, startTimeUs, endTimeUs, done, reference,
                        errorRef, firstHalfCallback, secondTask, cancelHandler);
                break;
            default:
                // When this task was built by the start half, finished is that task's canceled
                // flag, so a cancellation set there stops this half before it exports.
                if (finished.get()) {
                    return Unit.INSTANCE;
                }
                // Under that wiring, canceled is the start half's done flag.
                canceled.set(false);

                SplitProgressCallback secondHalfCallback = new SplitProgressCallback(this.progressCallback, 1);
                SplitFinishTask task = new SplitFinishTask(
                        mimeType,
                        startLabel,
                        finished,
                        canceled,
                        progressCallback,
                        completeCallback,
                        errorRef,
                        handler,
                        done
                );
                // Unlike the start half's handler, this one receives the flags in the order this
                // task holds them, with reference and errorRef still traded.
                SplitCancelAction failureHandler = new SplitCancelAction(
                        finished,
                        canceled,
                        reference,
                        errorCallback,
                        errorRef,
                        handler,
                        done, 0);
                // canceled fills the flag position that the start phase fills with done.
                cacheUtils.runPhase(path, "end", splitUs, null, splitUs, startLabel, endLabel,
                        limit, enableAudio, handler, startTimeUs, endTimeUs, canceled,
                        reference, errorRef, secondHalfCallback, task, failureHandler);
                break;
        }
        return Unit.INSTANCE;
    }
}
