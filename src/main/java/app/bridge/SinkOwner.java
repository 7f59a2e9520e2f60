package app.bridge;

import io.flutter.plugin.common.EventChannel;

/** Holds the event sink that EventStreamHandler sets while a listener is attached. */
public class SinkOwner {
    public EventChannel.EventSink sink;
}
