/*
 * Holds a failure's non-null cause; FAILURE is one shared instance whose cause is a CodedException
 * with code 0.
 */
package app.future;

import java.util.Objects;

public final class FailureHolder {
    public static final FailureHolder FAILURE = new FailureHolder(new CodedException("Failure occurred while trying to finish a future.", 0));
    public final Throwable cause;

    public FailureHolder(Throwable cause) {
        Objects.requireNonNull(cause);
        this.cause = cause;
    }
}
