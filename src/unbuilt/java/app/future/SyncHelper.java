/*
 * Wraps a TaskBody in an AbstractOwnableSynchronizer; the static setOwnerThread exposes the
 * protected owner setter, and toString delegates to the task.
 */
package app.future;

import java.util.concurrent.locks.AbstractOwnableSynchronizer;

public final class SyncHelper extends AbstractOwnableSynchronizer implements Runnable {
    public final TaskBody task;

    public SyncHelper(TaskBody taskBody) {
        this.task = taskBody;
    }

    public static void setOwnerThread(SyncHelper syncHelper, Thread thread) {
        syncHelper.setExclusiveOwnerThread(thread);
    }

    @Override
    public final void run() {
    }

    @Override
    public final String toString() {
        return this.task.toString();
    }
}
