/*
 * Cancels an audio extraction by setting the shared `cancelled` and `stopped` flags and then
 * posting a `SwitchTask` to the handler with the shared pipeline reference, request and output
 * file. Because the flags are set before posting, a mode 0 `ExtractAudioTask` still waiting on the
 * handler returns at its first check.
 */
package app.audio;

import android.os.Handler;

import app.extraction.Cancellable;
import app.extraction.ExtractionRequest;
import app.tasks2.SwitchTask;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Cancellable implementation for stopping audio extraction.
 * Posts the cancellation work to the handler asynchronously.
 */
public final class ExtractionCanceller implements Cancellable {
    public final AtomicBoolean cancelled;
    public final AtomicBoolean stopped;
    public final Handler mainHandler;
    public final AtomicReference extractionTask;
    public final ExtractionRequest request;
    public final File outputFile;

    public ExtractionCanceller(AtomicBoolean cancelled, AtomicBoolean stopped
            , Handler mainHandler, AtomicReference extractionTask, ExtractionRequest request
            , File outputFile) {
        this.cancelled = cancelled;
        this.stopped = stopped;
        this.mainHandler = mainHandler;
        this.extractionTask = extractionTask;
        this.request = request;
        this.outputFile = outputFile;
    }

    @Override
    public final void cancel() {
        // Both flags are set synchronously before anything is posted, so later checks on any
        // thread see them.
        cancelled.set(true);
        stopped.set(true);
        // Schedule cancellation on the handler without blocking
        mainHandler.post(new SwitchTask(extractionTask, request, outputFile, 9));
    }
}
