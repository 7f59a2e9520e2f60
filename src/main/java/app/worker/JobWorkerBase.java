/*
 * Base for intent-driven work tied to a component; it latches the first job ID it is given, and
 * subclasses supply onHandleWork and may override the empty stop, destroy and cancel hooks.
 */
package app.worker;

import android.content.ComponentName;
import android.content.Intent;

public abstract class JobWorkerBase {
    public final ComponentName component;
    public boolean started;
    public int jobId;

    public JobWorkerBase(ComponentName component) {
        this.component = component;
    }

    /**
     * The first call stores the ID; later calls must repeat it, so 5 then 5 passes while 5 then 6
     * throws.
     */
    public final void ensureJobId(int jobId) {
        if (!started) {
            started = true;
            this.jobId = jobId;
        } else if (this.jobId != jobId) {
            throw new IllegalArgumentException("Given job ID " + jobId + " is different than previous " + this.jobId);
        }
    }

    public abstract void onHandleWork(Intent intent);

    public void onStopCurrentWork() {}

    public void onDestroy() {}

    public void onCancel() {}
}
