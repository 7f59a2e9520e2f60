/*
 * Reports cancellation whenever the stored value is a Cancellation instance.
 */
package app.future;

public abstract class FutureBase extends FutureState implements FutureRef {
    @Override
    public final boolean isCancelled() {
        return this.value instanceof Cancellation;
    }
}
