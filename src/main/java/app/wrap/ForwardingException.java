/*
 * Checked exception with no message that may wrap another throwable as its cause.
 */
package app.wrap;

public final class ForwardingException extends Exception {
    public ForwardingException() {
        super();
    }

    public ForwardingException(Throwable e) {
        super(e);
    }
}
