/*
 * Callback that hands a Throwable from a split-export phase to CacheUtils.reportFailure, together
 * with the seven shared state objects it was built with, passed in constructor order. Both mode
 * values lead to the same call, and each returns Unit.INSTANCE.
 */
package video.split;

import android.os.Handler;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import camera.factory.CacheUtils;
import functions.Callback;
import callback.ErrorCallback;
import core.Unit;

public final class SplitCancelAction implements Callback {

    /**
     * SplitExportTask passes 1 for the start phase's handler and 0 for the end phase's, but the
     * branches below make identical calls.
     */
    public final int mode;
    public final AtomicBoolean finished;
    public final AtomicBoolean cancelled;
    public final AtomicReference onErrorCallback;
    public final ErrorCallback errorCallback;
    public final AtomicReference reference;
    public final Handler handler;
    public final AtomicBoolean done;
    public SplitCancelAction(AtomicBoolean finished,
                      AtomicBoolean cancelled,
                      AtomicReference onErrorCallback,
                      ErrorCallback errorCallback,
                      AtomicReference reference,
                      Handler handler,
                      AtomicBoolean done,
                      int mode) {

        this.mode = mode;
        this.finished = finished;
        this.cancelled = cancelled;
        this.onErrorCallback = onErrorCallback;
        this.errorCallback = errorCallback;
        this.reference = reference;
        this.handler = handler;
        this.done = done;
    }

    @Override
    public final Object invoke(Object argument) {
        switch(this.mode) {
            case 0:
                // The cast requires a Throwable argument, and getClass throws NullPointerException
                // on null before reportFailure is reached.
                Throwable it = (Throwable)argument;
                it.getClass();

                CacheUtils.reportFailure(
                        this.finished,
                        this.cancelled,
                        this.onErrorCallback,
                        this.errorCallback,
                        this.reference,
                        this.handler,
                        this.done,
                        it);
                return Unit.INSTANCE;
            default:
                Throwable cause = (Throwable)argument;
                cause.getClass();

                CacheUtils.reportFailure(
                        this.finished, this.cancelled, this.onErrorCallback,
                        this.errorCallback, this.reference, this.handler, this.done, cause);

                return Unit.INSTANCE;
        }
    }
}
