/*
 * Exposes a Source as a Session: length, info and listener registration pass straight to the
 * wrapped source, while kind is fixed and state is remapped.
 */
package adapter;

import analysis.Converter;
import analysis.Session;

import model.Info;
import model.Source;
import event.Listener;

public final class StateAdapter implements Session {

    public final Source delegate;

    public StateAdapter(final Source delegate) {
        this.delegate = delegate;
    }

    @Override
    public final long length() {
        return this.delegate.length();
    }

    @Override
    public final int kind() {
        // Reports kind 0 for every wrapped source.
        return 0;
    }

    @Override
    public final Info info() {
        return this.delegate.info();
    }

    @Override
    public final int state() {
        // Translates the source's converted state code into this session's state code
        final int value = switch (Converter.convert(this.delegate.state())) {
            // A converted code of 1 yields 2 and 2 yields 3, while 3 wraps back to 1; any other
            // code becomes 0.
            case 1 -> 2;
            case 2 -> 3;
            case 3 -> 1;
            default -> 0;
        };
        return value;
    }

    @Override
    public final void listen(final Listener listen) {
        this.delegate.listen(listen);
    }
}
