/*
 * Future that, when run, adopts its delegate's outcome through setFuture and drops the delegate
 * reference once done.
 */
package app.future;

public final class FutureDelegate extends FutureBase implements Runnable {
    public InputFuture delegate;

    @Override
    public final void afterDone() {
        this.delegate = null;
    }

    @Override
    public final String pendingToString() {
        InputFuture adapterFuture = this.delegate;
        if (adapterFuture != null) {
            return "delegate=[" + adapterFuture + "]";
        }
        return null;
    }

    @Override
    public final void run() {
        InputFuture adapterFuture = this.delegate;
        if (adapterFuture != null) {
            setFuture(adapterFuture);
        }
    }
}
