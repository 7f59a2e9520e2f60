/*
 * Action with two unrelated jobs, chosen by the constructor. One reports a CancellationException
 * with the message Split canceled through CacheUtils.reportFailure. The other sets a flag and
 * posts an AsyncTaskRunner to the main handler. The untyped fields first to fourth are filled
 * differently by each constructor, so execute casts them according to mode.
 */
package video.split;

import android.os.Handler;

import androidx.lifecycle.s0_2;

import app.bridge.AsyncTaskRunner;
import camera.factory.CacheUtils;
import session.SplitSession;
import functions.Action;
import callback.ErrorCallback;
import core.Unit;

import java.io.File;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class SplitStartTask implements Action {

    public final int mode;
    public final AtomicBoolean running;
    public final Handler handler;
    public final Object first;
    public final Object second;
    public final Object third;
    public final AtomicReference reference;
    public final Object fourth;
    /**
     * The seven arguments reach reportFailure in exactly this order, even though they are stored
     * in differently named fields.
     */
    public SplitStartTask(AtomicBoolean canceled,
                   AtomicBoolean finished,
                   AtomicReference onErrorCallback,
                   ErrorCallback errorCallback,
                   AtomicReference reference,
                   Handler handler,
                   AtomicBoolean done) {
        mode = 0;

        this.running = canceled;
        this.first = finished;
        this.reference = onErrorCallback;
        this.fourth = errorCallback;
        this.third = reference;
        this.handler = handler;
        this.second = done;
    }
    public SplitStartTask(AtomicBoolean finished,
                   Handler mainHandler,
                   CacheUtils cacheUtils,
                   s0_2 lifecycleOwner,
                   SplitSession session,
                   AtomicReference onErrorCallback,
                   File cacheRoot) {
        mode = 1;

        running = finished;
        handler = mainHandler;
        first = cacheUtils;
        second = lifecycleOwner;
        third = session;
        reference = onErrorCallback;
        fourth = cacheRoot;
    }

    @Override
    public final Object execute() {
        // Each cast below matches what the constructor for that mode stored, so the branch and the
        // stored types always agree.
        switch(mode) {
            case 0:
                AtomicBoolean canceled = (AtomicBoolean) this.first;
                ErrorCallback errorCallback = (ErrorCallback) this.fourth;
                AtomicReference onErrorCallback = (AtomicReference) this.third;
                AtomicBoolean finished = (AtomicBoolean) this.second;
                // The cancellation is reported as a failure, so it travels the same reportFailure
                // path as a real error.
                CancellationException exception = new CancellationException("Split canceled");

                CacheUtils.reportFailure(
                        running, canceled, reference, errorCallback,
                        onErrorCallback, this.handler, finished, exception);

                return Unit.INSTANCE;
            default:

                CacheUtils cacheUtils = (CacheUtils) first;
                s0_2 lifecycleOwner = (s0_2) second;
                SplitSession snapshot = (SplitSession) third;
                File cacheRoot = (File) fourth;

                // The flag is set before the runner is posted, so it is already true when the
                // runner starts.
                running.set(true);
                AsyncTaskRunner r = new AsyncTaskRunner(cacheUtils, lifecycleOwner, snapshot, reference, cacheRoot);
                handler.post(r);
                return Unit.INSTANCE;
        }
    }
}
