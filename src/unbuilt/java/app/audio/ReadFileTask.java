package app.audio;

import app.extraction.ExtractionRequest;
import lib.functions.Callback;
import lib.io.FileUtils;

import java.io.File;

/**
 * Background task to read the output file and queue completion.
 * When the request has its own output path, the callback gets null and the file is kept.
 */
public final class ReadFileTask implements Runnable {
    public final int mode;
    public final ExtractionRequest request;
    public final Callback callback;
    public final File outputFile;
    public final Callback onError;

    public ReadFileTask(ExtractionRequest request, Callback callback, File outputFile, Callback onError, int mode) {
        this.mode = mode;
        this.request = request;
        this.callback = callback;
        this.outputFile = outputFile;
        this.onError = onError;
    }

    @Override
    public final void run() {
        // Decided before the try so the temporary file is deleted even when reading it or invoking
        // the callback throws.
        boolean shouldDeleteFile = request.outputPath == null;
        try {
            byte[] fileBytes = null;
            if (request.outputPath != null) {
                // Output was written to the requested path, signal completion without data
                callback.invoke(null);
            } else {
                // Otherwise read the temporary file and provide byte array
                fileBytes = FileUtils.readBytes(outputFile);
                callback.invoke(fileBytes);
            }
        } catch (Exception e) {
            // Also reached when the callback itself throws, after it may already have acted.
            onError.invoke(e);
        } finally {
            // Clean up the temporary file
            if (shouldDeleteFile) {
                // A file at the caller's own output path is never deleted here, and a failed
                // delete is ignored.
                outputFile.delete();
            }
        }
    }
}
