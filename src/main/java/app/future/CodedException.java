package app.future;

public final class CodedException extends Throwable {
    public final int code;

    public CodedException(String str, int code) {
        super(str);
        this.code = code;
    }

    /**
     * Returns without capturing a stack trace, which keeps construction cheap.
     */
    @Override
    public final Throwable fillInStackTrace() {
        int code = this.code;
        return this;
    }
}
