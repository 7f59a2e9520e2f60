/*
 * Carries a target object and one boolean, and when run applies the boolean according to kind. It
 * can emit the value on an event sink, toggle a recorder's silenced state, set a task queue's
 * paused flag, switch an export session on or off, or answer a method channel result. Cases 1 and
 * 3 act only when the value differs from the current state.
 */
package app.bridge;

import app.media2.MediaTaskHolder;

import app.tasks.TaskQueue;

import common.OutputSink;

import export.ExportEvent;
import export.ExportRequest;
import export.ExportSession;

import exporting.ExportHolder;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import logging.Logger;

import recording.AudioRecorder;
import recording.TaskHolder;

/**
 * Runnable that delivers a boolean value to one of several targets, chosen by kind.
 */
public final class ChannelReplyTask implements Runnable {
    public final Object target;
    public final boolean value;
    /**
     * Values 0 to 3 have their own cases. Any other kind treats target as a MethodChannel.Result
     * and sends the value as success.
     */
    public final int kind;

    public ChannelReplyTask(int kind, Object target, boolean value) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                EventChannel.EventSink sink = ((SinkOwner) target).sink;
                // A null sink means no listener, and the value is dropped.
                if (sink != null) {
                    sink.success(value);
                }
                break;
            case 1:
                AudioRecorder recorder = (AudioRecorder) ((MediaTaskHolder) target).payload;
                // Repeating the current value only logs a warning, so applyState(true) runs only
                // on a real change.
                if (recorder.silenced != value) {
                    recorder.silenced = value;
                    recorder.applyState(true);
                } else {
                    Logger.warn("Recorder", "Audio source silenced transitions to the same state " + value);
                }
                break;
            case 2:
                TaskQueue taskQueue = ((TaskHolder) target).task;
                taskQueue.paused = value;
                // The queue is started only when its state equals 2; in any other state, only the
                // paused flag changes.
                if (taskQueue.state == 2) {
                    taskQueue.start();
                }
                break;
            case 3:
                ExportRequest request = ((ExportHolder) target).request;
                String str = OutputSink.tag;
                ExportSession exportSession = request.session;
                boolean z = exportSession.enabled;
                // Event 23 is posted only when enabled actually flips, so sending the same value
                // twice posts nothing the second time.
                if (z != value) {
                    exportSession.enabled = value;
                    exportSession.dispatcher.post(23, new ExportEvent(value));
                }
                break;
            default:
                ((MethodChannel.Result) target).success(value);
                break;
        }
    }
}
