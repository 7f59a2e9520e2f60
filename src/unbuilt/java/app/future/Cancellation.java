/*
 * Pairs a cancelled flag with an optional cause; the shared NOT_CANCELLED and CANCELLED instances
 * are built only when FutureCore.USE_UNSAFE is false, and otherwise stay null.
 */
package app.future;

public final class Cancellation {
    public static Cancellation NOT_CANCELLED;
    public static Cancellation CANCELLED;
    public final boolean cancelled;
    public final Throwable cause;

    static {
        if (FutureCore.USE_UNSAFE) {
            NOT_CANCELLED = null;
            CANCELLED = null;
        } else {
            NOT_CANCELLED = new Cancellation(null, false);
            CANCELLED = new Cancellation(null, true);
        }
    }

    public Cancellation(Throwable cause, boolean cancelled) {
        this.cancelled = cancelled;
        this.cause = cause;
    }
}
