/*
 * Adapts a Stream to the Source interface: snapshot, offset and callback calls pass straight to
 * the wrapped stream, state is remapped from the stream's status index, and kind is always zero.
 */
package app.wrap;

import callback.Callback;
import source.Ordinals;
import source.Source;

import stream.Snapshot;
import stream.Stream;

public final class ForwardingSource implements Source {
    public final Stream delegate;

    public ForwardingSource(Stream delegate) {
        this.delegate = delegate;
    }

    // Maps the delegate's status index to this source's state code.
    @Override
    public int getState() {
        // Index 1 yields 2, 2 yields 3 and 3 yields 1, while any other index, such as 0, yields 0.
        return switch (Ordinals.indexOf(delegate.getStatus())) {
            case 1 -> 2;
            case 2 -> 3;
            case 3 -> 1;
            default -> 0;
        };
    }

    @Override
    public Snapshot getSnapshot() {
        return delegate.getSnapshot();
    }

    @Override
    public long getOffset() {
        return delegate.getOffset();
    }

    @Override
    public int getKind() {
        return 0;
    }

    @Override
    public void setCallback(Callback callback) {
        delegate.setCallback(callback);
    }
}
