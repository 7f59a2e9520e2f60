/*
 * Throwable with an int code whose fillInStackTrace returns itself, so no stack trace is captured.
 */
package app.future;

public final class CodedException extends Throwable {
    public final int code;

    public CodedException(String message, int code) {
        super(message);
        this.code = code;
    }

    @Override
    public final Throwable fillInStackTrace() {
        return this;
    }
}
