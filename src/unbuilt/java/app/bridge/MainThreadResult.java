/*
 * Wraps a MethodChannel.Result so each reply is posted to the main looper rather than handled on
 * the caller's thread; notImplemented is posted as TaskRunnable kind 0, and error and success as
 * other deferred calls.
 */
package app.bridge;

import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.MethodChannel;

public final class MainThreadResult implements MethodChannel.Result {
    public final MethodChannel.Result delegate;
    public final Handler handler;

    public MainThreadResult(MethodChannel.Result result) {
        this.delegate = result;
        this.handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public final void error(final String errorCode, final String errorMessage, final Object errorDetails) {
        // A null error code throws NullPointerException right here, before anything is posted.
        errorCode.getClass();
        this.handler.post(new DeferredCall((Object) this, (Object) errorCode, (Object) errorMessage, errorDetails, 0));
    }

    @Override
    public final void notImplemented() {
        this.handler.post(new TaskRunnable(this, 0));
    }

    @Override
    public final void success(final Object obj) {
        this.handler.post(new DispatchTask(2, this, obj));
    }
}
