/*
 * Adapts a CountDownLatch to a Flutter MethodChannel.Result so a waiting thread wakes once the
 * Dart side answers; success, error and notImplemented each count down once and discard the reply.
 */
package app.worker;

import io.flutter.plugin.common.MethodChannel;

import java.util.concurrent.CountDownLatch;

public final class LatchResult implements MethodChannel.Result {
    public final CountDownLatch latch;

    public LatchResult(CountDownLatch latch) {
        this.latch = latch;
    }

    @Override
    public final void error(String errorCode, String errorMessage, Object errorDetails) {
        this.latch.countDown();
    }

    @Override
    public final void notImplemented() {
        this.latch.countDown();
    }

    @Override
    public final void success(Object result) {
        this.latch.countDown();
    }
}
