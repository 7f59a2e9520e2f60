/*
 * FutureBase cancelled, without interruption, by its own constructor; CANCELLED_FUTURE exists only
 * when FutureCore.USE_UNSAFE is false.
 */
package app.future;

public final class CancelledFuture extends FutureBase {
    public static final CancelledFuture CANCELLED_FUTURE;

    static {
        CANCELLED_FUTURE = FutureCore.USE_UNSAFE ? null : new CancelledFuture();
    }

    public CancelledFuture() {
        cancel(false);
    }
}
