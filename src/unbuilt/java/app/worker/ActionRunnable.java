/*
 * Performs one of several deferred actions selected by kind, using three untyped references and a
 * long whose role depends on the case. Kind 0 begins background engine startup: it initializes the
 * Flutter loader and, when that completes on the given handler, continues in EngineRunnable kind 0
 * with the same long. Kind 1 sends a callback a map describing one output file; kind 2 hands a
 * stage result to a Pipeline, and every other kind hands a job result to the Pipeline's callback
 * delivery.
 */
package app.worker;

import android.os.Handler;

import app.binder.BinderProxy;
import app.callback.ErrorCallback;
import app.cancel.CancelToken;
import app.collections.ListWrapper;
import app.collections.Maps;
import app.contacts.ContactSource;
import app.jobs.JobResult;
import app.pipeline.Pipeline;
import app.pipeline.Stage;
import app.pipeline.StageConfig;
import app.pipeline.StageResult;

import io.flutter.embedding.engine.loader.FlutterLoader;

import java.util.List;

public final class ActionRunnable implements Runnable {
    public final int kind;
    public final Object owner;
    public final Object loader;
    public final Object handler;
    public final long timestamp;

    /**
     * Typed entry for the Pipeline cases; it fills the same slots as the general constructor
     * below.
     */
    public ActionRunnable(Pipeline owner, Stage loader, long timestamp, StageConfig handler, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.loader = loader;
        this.timestamp = timestamp;
        this.handler = handler;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                BackgroundExecutor holder = (BackgroundExecutor) owner;
                FlutterLoader loader = (FlutterLoader) this.loader;
                Handler handler = (Handler) this.handler;
                holder.getClass();
                // startInitialization must come before ensureInitializationCompleteAsync;
                // completion is reported on the given handler, which then runs EngineRunnable kind
                // 0 with the timestamp as its long.
                loader.startInitialization(AppContextHolder.appContext);
                loader.ensureInitializationCompleteAsync(AppContextHolder.appContext, null, handler, new EngineRunnable(holder, loader, timestamp, 0));
                return;
            }
            case 1: {
                ErrorCallback callback = (ErrorCallback) owner;
                BinderProxy proxy = (BinderProxy) loader;
                ContactSource[] items = new ContactSource[3];
                // Builds the reply map; a timestamp of 5000000 gives totalDurationUs 5000000 and a
                // one-segment list with outputStartUs 0 and outputDurationUs 5000000, so the
                // single segment always spans the whole output.
                String outputPath = ((CancelToken) handler).path;
                // A null proxy throws NullPointerException here, before the callback is invoked.
                proxy.getClass();
                items[0] = new ContactSource("outputPath", outputPath);
                ContactSource[] inner = new ContactSource[2];
                long timestamp = this.timestamp;
                Long totalUs = timestamp;
                ContactSource durationItem = new ContactSource("totalDurationUs", totalUs);
                Long startUs = 0L;
                inner[0] = new ContactSource("outputStartUs", startUs);
                Long durationUs = timestamp;
                inner[1] = new ContactSource("outputDurationUs", durationUs);
                items[1] = durationItem;
                List list = ListWrapper.of(Maps.of(inner));
                items[2] = new ContactSource("segments", list);
                callback.invoke(Maps.of(items));
                return;
            }
            case 2: {
                ((Pipeline) owner).deliverResult((Stage) this.loader, timestamp, (StageResult) handler);
                return;
            }
            default: {
                ((Pipeline) owner).deliverCallback((Stage) loader, timestamp, (JobResult) this.handler);
                return;
            }
        }
    }

    public ActionRunnable(Object owner, Object loader, Object handler, long timestamp, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.loader = loader;
        this.handler = handler;
        this.timestamp = timestamp;
    }
}
