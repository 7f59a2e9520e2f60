package app.bridge;

import io.flutter.plugin.common.EventChannel;

/**
 * EventChannel StreamHandler that keeps the current event sink on its owner.
 */
public final class EventStreamHandler implements EventChannel.StreamHandler {
    /**
     * While a listener is attached, owner.sink holds its sink; otherwise it is null.
     */
    public final SinkOwner owner;

    public EventStreamHandler(SinkOwner owner) {
        this.owner = owner;
    }

    @Override
    public final void onListen(Object arguments, EventChannel.EventSink events) {
        owner.sink = events;
    }

    @Override
    public final void onCancel(Object arguments) {
        // Clearing the sink makes later sends skip delivery instead of writing to a cancelled
        // stream.
        owner.sink = null;
    }
}
